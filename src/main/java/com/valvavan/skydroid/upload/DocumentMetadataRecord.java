/*
 * Describes a local document for upload and provides static helpers that read a URI's display name
 * and MIME type. fromFile builds a record from an existing file, using its name as both display
 * name and desired file name and its last-modified time as both dates. getFileCategory sorts the
 * record into a category using the content type guessed from the desired file name.
 */
package com.valvavan.skydroid.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.File;
import java.net.URLConnection;

import valvavan.activityfeed.ActivityContext;

public class DocumentMetadataRecord extends MetadataRecord
{
   private static final String TAG = DocumentMetadataRecord.class.getSimpleName();

   private static final String[] DISPLAY_NAME_PROJECTION = {OpenableColumns.DISPLAY_NAME};

   /**
    * Fails through Preconditions when file is null, does not exist, or is a directory.
    */
   public static DocumentMetadataRecord fromFile(File file)
   {
      Preconditions.checkNotNull(file);
      Preconditions.checkTrue(file.exists() && file.isFile(), "file must exist");
      long lastModified = file.lastModified();

      DocumentMetadataRecord result = new DocumentMetadataRecord();
      result.setDisplayName(file.getName());
      result.setDesiredFilename(result.getDisplayName());
      result.setFile(file);
      result.setDateModified(lastModified);
      // There is no default date taken for Documents. Set date taken == date modified.
      result.setDateTaken(lastModified);

      return result;
   }

   public static String getDisplayName(Context context, Uri uri)
   {
      String displayName = null;

      Cursor cursor = context.getContentResolver().query(uri, DISPLAY_NAME_PROJECTION, null, null, null);
      if (cursor != null)
      {
         try
         {
            // An empty cursor leaves the name null.
            if (cursor.moveToFirst())
            {
               int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
               displayName = cursor.getString(nameIndex);
            }
         }
         catch (IllegalArgumentException e)
         {
            // getColumnIndexOrThrow throws IllegalArgumentException when the provider lacks the
            // column; that case returns null.
            UpLog.logError(DocumentMetadataRecord.class, "Could not retreive display name for file", e);
            displayName = null;
         }
         finally
         {
            cursor.close();
         }
      }
      else
      {
         // A null cursor falls back to the URI's last path segment, so a path ending in
         // /docs/report.pdf gives report.pdf.
         displayName = uri.getLastPathSegment();
      }

      return displayName;
   }

   public static String getMimeType(Context context, Uri uri)
   {
      return context.getContentResolver().getType(uri);
   }

   /**
    * A file URI gets its type from its extension through MimeTypeMap, and a content URI asks the
    * content resolver; any other scheme returns null.
    */
   public static String resolveMimeType(Context context, Uri uri)
   {
      String mimeType = null;

      if ("file".equals(uri.getScheme()))
      {
         String extension = DocumentItemHelper.getExtensionFromName(uri.getLastPathSegment());
         MimeTypeMap mime = MimeTypeMap.getSingleton();
         // replaceFirst takes a regular expression, so "." removes the first character, whatever
         // it is, before the extension is lower-cased.
         mimeType = mime.getMimeTypeFromExtension(extension.replaceFirst(".", "").toLowerCase());
      }
      else if ("content".equals(uri.getScheme()))
      {
         mimeType = DocumentMetadataRecord.getMimeType(context.getApplicationContext(), uri);
      }

      return mimeType;
   }

   @Override
   public ActivityContext.FileCategory getFileCategory()
   {
      // The type is guessed from the file name alone, so photo.jpg gives image/jpeg and maps to
      // PHOTO, while an unrecognised extension gives null and falls to FILE.
      String type = URLConnection.guessContentTypeFromName(getDesiredFilename());
      if (TextUtils.isEmpty(type))
      {
         return ActivityContext.FileCategory.FILE;
      }
      else if (type.startsWith("image/"))
      {
         return ActivityContext.FileCategory.PHOTO;
      }
      else if (type.startsWith("video/"))
      {
         return ActivityContext.FileCategory.VIDEO;
      }
      else if (type.startsWith("audio/"))
      {
         return ActivityContext.FileCategory.MUSIC;
      }
      else if (type.startsWith("text/"))
      {
         return ActivityContext.FileCategory.PLAINTEXT;
      }
      else
      {
         return ActivityContext.FileCategory.DOCUMENT;
      }
   }
}
