package com.valvavan.skydroid.data.cache;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonWriter;
import com.valvavan.util.UpLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.valvavan.util.Preconditions.checkNotNull;

public abstract class AbstractDiskCache<T>{

    /**
     * True while a save is pending. Puts made in the meantime are not given their own
     * timer.
     */
    private final AtomicBoolean requiresSave = new AtomicBoolean(false);
    private final File cacheFile;

    protected AbstractDiskCache(File cacheFile) {
        this.cacheFile = cacheFile;
    }

    /**
     * Loads the cacheData from the cacheFile given.
     */
    protected static final <T> T loadCacheDataFromDisk(File cacheFile, Class<T> cacheDataClass) {
        checkNotNull(cacheFile, "cacheFile");
        checkNotNull(cacheDataClass, "cacheDataClass");
        final String TAG = cacheDataClass.getSimpleName();
        UpLog.debug(TAG, "loading cache from: " + cacheFile.getAbsolutePath());
        FileReader reader = null;
        try {
            reader = new FileReader(cacheFile);

            return CacheGsonSupport.create().fromJson(reader, cacheDataClass);
        } catch (JsonParseException | IOException e) {
            // unreadable or corrupted cache file - throw away
            UpLog.warn(TAG, "cannot parse cache file: " + cacheFile, e);
            // A missing file (FileNotFoundException) or bad JSON ends here. Callers must treat
            // null as no cached data.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    UpLog.warn(cacheDataClass.getSimpleName(), "cannot close file " + cacheFile, e);
                }
            }
        }
    }

    /**
     * Saves the cacheData to disk after 5 seconds with a Timer. Data can only be stored if
     * cacheFile is not null and only one save is scheduled at a time.
     */
    protected final void scheduleSaveCacheToDisk() {
        final File finalCacheFile = cacheFile;
        if (finalCacheFile == null) {
            // no cache required - in memory only
            return;
        }
        final String TAG = cacheFile.getAbsolutePath();
        UpLog.logDebug(this, "scheduling cache save to: " + TAG);

        if (requiresSave.compareAndSet(false, true)) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    UpLog.logDebug(AbstractDiskCache.this, "saving cache to: " + TAG);
                    // Cleared before the data is read, so changes made during the write
                    // schedule another save.
                    requiresSave.set(false);
                    // The data is read when the timer fires, so one write covers every change made
                    // during the delay.
                    T cacheData = getCacheData();
                    Class<T> cacheDataClass = getCacheDataClass();
                    saveCacheToDisk(finalCacheFile, cacheData, cacheDataClass);
                    timer.cancel();
                }
            }, 5 * 1000);
        }
    }

    private void saveCacheToDisk(File cacheFile, T cacheData, Class<T> cacheDataClass) {
        if (cacheFile == null) {
            // no cache required - in memory only
            return;
        }

        BufferedWriter writer = null;

        try {
            final Gson gson = CacheGsonSupport.create();
            // FileWriter truncates the existing file first. If a write stops midway, the loader
            // later rejects the partial file and the cache starts empty.
            writer = new BufferedWriter(new FileWriter(cacheFile));
            JsonWriter jsonWriter = new JsonWriter(writer);
            // Serialization holds cacheData's monitor, so code that synchronizes on the same
            // object waits until it ends.
            synchronized (cacheData) {
                gson.toJson(cacheData, cacheDataClass, jsonWriter);
            }
            // Pushes the buffered JSON to the file. The writer itself is closed in finally.
            jsonWriter.flush();

            UpLog.logDebug(this, "cache written");

        } catch (JsonParseException | IOException e) {
            UpLog.logInfo(this, "cannot write to cache file: " + cacheFile, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    UpLog.logInfo(this, "cannot close file " + cacheFile, e);
                }
            }
        }
    }

    /**
     * Returns the live data written by the timer task.
     */
    abstract T getCacheData();

    /**
     * The class Gson serializes by, so that the registered adapter is chosen.
     */
    abstract Class<T> getCacheDataClass();

}
