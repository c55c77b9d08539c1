/*
 * Keeps an in-memory index of media metadata records, grouped by the year and month they were
 * taken and then by file name; subclasses fill it through addRecord. The getters read the same
 * nested map, and getAllRecords flattens it into one list. dump and toString walk the map in the
 * same year, month, name order to produce log text. hasColumn is a separate static helper that
 * runs a content provider query to find out whether the result exposes a given column.
 */
package com.valvavan.skydroid.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @param <T> the type of {@link MetadataRecord} that are accessed from this database
 */
public abstract class AbstractLocalContentDatabase<T extends MetadataRecord>
{
   private static final String TAG = AbstractLocalContentDatabase.class.getSimpleName();

   /**
    * A directory on Android where media files are stored.
    */
   protected final static String DCIM_MEDIA_FOLDER = "100MEDIA";

   /**
    * A directory on Android where photos and videos are stored.
    */
   protected final static String CAMERA_FOLDER = "Camera";

   private final Context context;

   /**
    * Maps year to month (1-12) to file name to record. Inner maps are created only when a record
    * arrives for that year or month, so no inner map is ever empty.
    */
   @SuppressLint("UseSparseArrays")
   private Map<Integer, Map<Integer, Map<String, T>>> recordsByDate;

   protected AbstractLocalContentDatabase(Context context)
   {
      this.recordsByDate = new HashMap<>();
      this.context = context;
   }

   protected final Context getContext()
   {
      return context;
   }

   @SuppressLint("UseSparseArrays")
   protected final void addRecord(T record)
   {
      Map<String, T> photosByFilename;
      // The date taken is bucketed with the device's default calendar and time zone, so a record
      // taken near midnight on the last day of a month can land in different months depending on
      // device settings.
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(record.getDateTaken());
      int year = calendar.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based; adding one stores months as 1-12, so a March photo goes
      // under key 3.
      int month = calendar.get(Calendar.MONTH) + 1;
      Map<Integer, Map<String, T>> photosByYear = getRecordsForYear(year);
      if (photosByYear == null)
      {
         photosByYear = new HashMap<Integer, Map<String, T>>();
         this.recordsByDate.put(year, photosByYear);
      }

      photosByFilename = photosByYear.get(month);
      if (photosByFilename == null)
      {
         photosByFilename = new HashMap<String, T>();
         photosByYear.put(month, photosByFilename);
      }

      // Keyed by file name only, so a later record with the same name in the same month replaces
      // the earlier one, even if it comes from a different folder.
      photosByFilename.put(record.getFile().getName(), record);
   }

   public final Map<Integer, Map<String, T>> getRecordsForYear(int year)
   {
      return recordsByDate.get(year);
   }

   /**
    * This is the map's live key set, so records added later through addRecord show up in it.
    */
   public final Set<Integer> getYears()
   {
      return recordsByDate.keySet();
   }

   public final Set<Integer> getMonths(int year)
   {
      Map<Integer, Map<String, T>> photosForYear = getRecordsForYear(year);
      if (photosForYear != null)
      {
         return photosForYear.keySet();
      }
      // An unknown year gives an empty set rather than null, so callers can loop over the result
      // without a check.
      return Collections.<Integer>emptySet();
   }

   /**
    * Returns null when the year or the month has no records.
    */
   public final Map<String, T> getRecordsForMonth(int year, int month)
   {
      Map<Integer, Map<String, T>> photosByYear = getRecordsForYear(year);
      if (photosByYear != null)
      {
         return photosByYear.get(month);
      }
      else
      {
         return null;
      }
   }

   /**
    * The list follows HashMap iteration order, not date order.
    */
   public final List<T> getAllRecords()
   {
      List<T> records = new ArrayList<T>();
      for (int year : getYears())
      {
         for (int month : getMonths(year))
         {
            // Never null here, because each month comes from the existing key set of that year.
            Map<String, T> photos = getRecordsForMonth(year, month);
            records.addAll(photos.values());
         }
      }
      return records;
   }

   public final void dump()
   {
      UpLog.logDebug("LocalPhotoDatabase dunmp");
      for (int year : getYears())
      {
         UpLog.logDebug("-year: " + year);
         for (int month : getMonths(year))
         {
            UpLog.logDebug("--- month: " + month);
            Map<String, T> photos = getRecordsForMonth(year, month);
            for (String photoName : photos.keySet())
            {
               UpLog.logDebug("      " + photoName);
            }
         }
      }
      UpLog.logDebug("---- dump done");
   }

   @Override
   public String toString()
   {
      StringBuilder result = new StringBuilder();
      result.ensureCapacity(10000);
      result.append("AbstractLocalContentDatabase: \n");
      for (int year : getYears())
      {
         result.append("-year: ");
         result.append(year);
         result.append("\n");
         for (int month : getMonths(year))
         {
            result.append("--- month: ");
            result.append(month);
            result.append("\n");
            Map<String, T> photos = getRecordsForMonth(year, month);
            for (String photoName : photos.keySet())
            {
               result.append("      ");
               result.append(photoName);
               result.append("\n");
            }
         }
      }
      result.append("----");

      return result.toString();
   }

   /**
    * Runs a query on uri with the given projection and checks whether the cursor has columnName.
    * Any exception is logged and counts as the column being absent, and the cursor is closed in
    * every case.
    */
   protected static boolean hasColumn(Context context, Uri uri, String[] projection,
                                      String columnName)
   {
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(uri);

      Cursor c = null;
      int colIndex = -1;
      try
      {
         c = context.getContentResolver().query(uri, projection, null, null, null);
         if (c != null)
         {
            colIndex = c.getColumnIndex(columnName);
         }
      }
      catch (Exception ex)
      {
         UpLog.warn(TAG, "not able to get info about uri [" + uri + "]", ex);
      }
      finally
      {
         if (c != null)
         {
            c.close();
         }
      }

      // colIndex stays -1 when the query returns null or throws, and getColumnIndex also returns
      // -1 for a missing column.
      return (colIndex >= 0);
   }


}
