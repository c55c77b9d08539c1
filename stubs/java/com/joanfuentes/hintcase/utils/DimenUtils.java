// Stand-in for the HintCase library (com.joanfuentes:HintCase), which is not served: screen sizes.
package com.joanfuentes.hintcase.utils;

import android.content.Context;
import android.content.res.Resources;

public class DimenUtils {
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
