package ly.img.android.sdk.utils;

import android.graphics.Typeface;
import android.support.annotation.Nullable;

import java.io.File;

import ly.img.android.PESDK;

/*
 * Stand-in for the photo-editor SDK's TypefaceLoader (the SDK core is not served): typefaces from
 * assets or files; the default typeface when there is none.
 */
public class TypefaceLoader {
    public static Typeface loadFromAsset(@Nullable String assetPath) {
        if (assetPath == null) {
            return Typeface.DEFAULT;
        }
        try {
            return Typeface.createFromAsset(PESDK.getAppContext().getAssets(), assetPath);
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }

    public static Typeface loadFromFile(@Nullable File file) {
        if (file == null || !file.isFile()) {
            return Typeface.DEFAULT;
        }
        try {
            return Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }
}
