/*
 * Asks the server, through UpFsDedup, whether content with given hashes already exists, and
 * reports each answer to a DuplicateCheckCallback. checkDuplicates sends one request for a whole
 * set with no retry, while checkDuplicate sends a single hash and retries on I/O failure, blocking
 * the calling thread while it waits. The static helpers recognise an UpError with the
 * mutations-duplicate domain and code. From its details they build the same
 * DuplicateRevisionRecord shape that a lookup returns.
 */
package com.valvavan.skydroid.upload;

import com.google.common.base.Optional;
import com.valvavan.fw.Variant;
import com.valvavan.fw.collections.StringValuesMap;
import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvavan.core.UpError;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.hapi.ContentHash;
import valvavan.unhapi.DuplicateRevisionRecord;
import valvavan.unhapi.UpFsDedup;

public class DuplicateDetector
{
   private static final String TAG = DuplicateDetector.class.getSimpleName();

   // Retry settings for checking a single content hash.
   private static final int MAX_ATTEMPTS = 5;
   private static final int RETRY_DELAY_MILLIS = 2 * 1000;


   private final UpFs upFs;

   public DuplicateDetector(UpFs upFs)
   {
      Preconditions.checkNotNull(upFs, "upFs");
      this.upFs = upFs;
   }

   /**
    * On success, onResult fires once for each input hash, with absent when the response has no
    * entry for it. On IOException, only onError fires, once, and no per-hash results are
    * delivered.
    */
   public void checkDuplicates(Set<ContentHash> hashes, DuplicateCheckCallback callback)
   {
      try
      {
         Map<ContentHash, DuplicateRevisionRecord> duplicates = UpFsDedup.findDuplicateRevisions(
               hashes, upFs);

         for (ContentHash hash : hashes)
         {
            callback.onResult(hash, Optional.fromNullable(duplicates.get(hash)));
         }
      }
      catch (IOException e)
      {
         UpLog.warn(TAG, "Dedup request failed, assuming evertyhing gets scheduled");
         callback.onError("Dedup request failed, assuming evertyhing gets scheduled", e);
      }
   }

   /**
    * Extracts {@link DuplicateRevisionRecord} from exception.
    * @param e the exception to inspect
    * @return the duplicate record, or absent if the exception does not describe a duplicate
    */
   public static Optional<DuplicateRevisionRecord> extractDuplicateRecord(Exception e)
   {
      if (e instanceof UpError)
      {
         UpError ue = (UpError)e;
         if (isDuplicateError(ue))
         {
            StringValuesMap details = ue.getDetails();
            Variant did = details.get("dup_did");
            Variant rid = details.get("dup_rid");
            Variant brid = details.get("dup_brid");
            // All three ids must be present; a duplicate error that lacks any of them yields
            // absent.
            if (did != null && rid != null && brid != null)
            {
               DocumentId documentId = did.asDocumentId();
               RevisionId revisionId = rid.asRevisionId();
               BranchId branchId = brid.asBranchId();
               UpDocument document = new UpDocument(documentId, revisionId, branchId);
               // The first constructor argument is null because the error details supply only the
               // document, revision and branch ids.
               return Optional.of(new DuplicateRevisionRecord(null, document));
            }
         }
      }

      return Optional.absent();
   }

   /**
    * Checks if HAPI error corresponding to item being duplicate.
    * @param e the error to inspect
    * @return true if the error is a duplicate mutation error
    */
   public static boolean isDuplicateError(UpError e)
   {
      // Both the domain and the code must match; a duplicate code from another domain returns
      // false.
      return UpError.ErrorDomain.MUTATIONS.matches(e.getDomain()) &&
            UpError.MutationErrorCode.DUPLICATE.matches(e.getCode());
   }

   /**
    * A null hash reports onError with a null exception and sends no request.
    */
   public void checkDuplicate(ContentHash hash, DuplicateCheckCallback callback)
   {
      if (hash == null)
      {
         callback.onError("No content hash present", null);
         return;
      }

      List<ContentHash> hashes = new ArrayList<>();
      hashes.add(hash);

      int attempts = 0;
      // Makes up to five attempts, sleeping two seconds after each failure. onError is called
      // after the fifth failure, after about ten seconds of sleep in total, or when interrupted.
      while (attempts++ < MAX_ATTEMPTS)
      {
         try
         {
            Map<ContentHash, DuplicateRevisionRecord> duplicates = UpFsDedup.findDuplicateRevisions(
                  hashes, upFs);

            // A successful attempt delivers exactly one onResult and ends the retries.
            callback.onResult(hash, Optional.fromNullable(duplicates.get(hash)));
            break;
         }
         catch (IOException ioe)
         {
            UpLog.warn(TAG, "Failed in checking that context exist. Checked hash: " + hash, ioe);
            try
            {
               Thread.sleep(RETRY_DELAY_MILLIS);
            }
            catch (InterruptedException ie)
            {
               // Restores the interrupt flag so that code after the callback can still see the
               // interruption.
               Thread.currentThread().interrupt();
               callback.onError("Cannot detect whether content exists", ioe);
               return;
            }

            // attempts was already incremented by the loop test, so this is true on the fifth
            // failure, after that failure's two-second sleep; the loop then exits without another
            // try.
            if (attempts >= MAX_ATTEMPTS)
            {
               callback.onError("Cannot detect whether content exists", ioe);
            }
         }
      }

   }

   /**
    * Both methods are called on the thread that started the check.
    */
   public interface DuplicateCheckCallback
   {
      void onResult(ContentHash hash, Optional<DuplicateRevisionRecord> duplicate);

      void onError(String message, Exception e);
   }
}
