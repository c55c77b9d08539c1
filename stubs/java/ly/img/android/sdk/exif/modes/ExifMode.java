package ly.img.android.sdk.exif.modes;

import android.media.ExifInterface;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import ly.img.android.sdk.exif.Exify;

/*
 * Stand-in for the photo-editor SDK's ExifMode (the SDK core is not served).
 * Copies the EXIF data of the source into the written file, with the tags set by write(tag, value)
 * replacing the source's values.
 */
public class ExifMode {
    private static final String TAG = "ExifMode";
    private static final String[] COPIED = {
            ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_ORIENTATION};

    private final Map<String, String> overrides = new LinkedHashMap<>();

    public void write(Exify.TAG tag, Object value) {
        overrides.put(tag.getAttribute(), String.valueOf(value));
    }

    /** Writes the source's EXIF (with the overrides) into the output file (JPEG only). */
    public void write(String sourcePath, String outputPath) {
        try {
            ExifInterface target = new ExifInterface(outputPath);
            if (sourcePath != null) {
                try (InputStream in = new FileInputStream(sourcePath)) {
                    ExifInterface source = new ExifInterface(in);
                    for (String attribute : COPIED) {
                        String value = source.getAttribute(attribute);
                        if (value != null) {
                            target.setAttribute(attribute, value);
                        }
                    }
                } catch (IOException e) {
                    Log.w(TAG, "No EXIF in source " + sourcePath);
                }
            }
            for (Map.Entry<String, String> entry : overrides.entrySet()) {
                target.setAttribute(entry.getKey(), entry.getValue());
            }
            target.saveAttributes();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot write EXIF to " + outputPath, e);
        }
    }
}
