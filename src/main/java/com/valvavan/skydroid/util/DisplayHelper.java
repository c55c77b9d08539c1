/*
 * Answers layout questions about the device display and handles a few view tasks: screen size, dp
 * conversion, system bar sizes, where the software navigation bar sits, circular avatar cropping,
 * hit-testing and list scrolling. Callers reach it through a lazily created shared instance. Most
 * size lookups fill a per-instance cache on their first call, where -1 or an absent Optional means
 * not yet looked up. Whether a navigation bar exists is decided once by comparing the display's
 * real metrics with its app-usable metrics, and the navigation bar size and location methods all
 * depend on that answer. No cached value is ever reset, so a value first read in one configuration
 * is returned in later ones too.
 */
package com.valvavan.skydroid.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.Px;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.google.common.base.Optional;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

public class DisplayHelper {

    /**
     * Created on the first getInstance call, with no locking around the null check.
     */
    private static DisplayHelper instance;

    /**
     * Absent until hasNavigationBar first runs; after that it holds the answer for the life of the
     * instance.
     */
    private Optional<Boolean> hasNavigationBarCache = Optional.absent();

    /**
     * Each of these size caches uses -1 to mean not yet looked up. getStatusBarHeight leaves its
     * field at -1 when the platform resource is missing, so that method retries on every call and
     * returns -1.
     */
    private int cachedUpSize = -1;
    private int cachedNavigationBarHeight = -1;
    private int cachedNavigationBarWidth = -1;
    private int cachedStatusBarHeight = -1;

    /**
     * Static buffer reused by every isViewAtPoint call to receive the view's on-screen x at index
     * 0 and y at index 1, instead of allocating an array per call.
     */
    private static int[] screenLocation = new int[2];

    /**
     * Reused out-parameter that getActionBarHeight fills when it resolves the theme attribute.
     */
    private final TypedValue typedValue = new TypedValue();

    private DisplayHelper() {}

    public static DisplayHelper getInstance() {
        if (instance == null) {
            instance = new DisplayHelper();
        }
        return instance;
    }

    /**
     * Reports the default display's size through Display.getSize, which may leave out system
     * decorations. hasNavigationBar compares those reduced metrics against the real ones.
     */
    public Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        Point screenDimens = new Point();
        display.getSize(screenDimens);

        return screenDimens;
    }

    /**
     * Get the pixel size of the "up" dimension resource, cached after the first lookup
     *
     * @return up: basic measure that represents the basic pixel width or height
     */
    @Px
    public int getUpSize(Context context) {
        // R.dimen.up is read once; later calls ignore their context and return the cached value.
        if (cachedUpSize < 0) {
            cachedUpSize = context.getResources().getDimensionPixelSize(R.dimen.up);
        }

        return cachedUpSize;
    }

    @Px
    public int dpToPx(Context context, int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    @Px
    public int getNavigationBarHeight(Context context) {
        // Looks up the platform's navigation_bar_height dimen by name; getIdentifier gives 0 when
        // it is absent. The cached result is 0 when the resource is missing or when
        // hasNavigationBar finds no bar, and that 0 is also cached, so the lookup runs only once.
        if (cachedNavigationBarHeight < 0) {
            int id =
                    context.getResources()
                            .getIdentifier("navigation_bar_height", "dimen", "android");
            cachedNavigationBarHeight = (id > 0 && hasNavigationBar()) ? context.getResources()
                    .getDimensionPixelSize(id) : 0;
        }
        return cachedNavigationBarHeight;
    }

    @Px
    public int getNavigationBarWidth(Context context) {
        // Same scheme as getNavigationBarHeight, reading the platform navigation_bar_width dimen
        // instead.
        if (cachedNavigationBarWidth < 0) {
            int id =
                    context.getResources()
                            .getIdentifier("navigation_bar_width", "dimen", "android");
            cachedNavigationBarWidth = (id > 0 && hasNavigationBar()) ? context.getResources()
                    .getDimensionPixelSize(id) : 0;
        }
        return cachedNavigationBarWidth;
    }

    /**
     * Result of getSoftwareNavLocation: no bar, or the screen edge the bar is on.
     */
    public enum SoftwareNavLocation {
        NONE,
        BOTTOM,
        RIGHT,
        LEFT
    }

    private boolean isSmallScreen(Context context) {
        // Compares the configuration's smallest width with 600 dp, so a device whose narrow side
        // is 599 dp counts as small and one at 600 dp does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public int getRotation(Context context) {
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * True only above API level N (24) and only when isSmallScreen holds.
     */
    private boolean isModernTablet(Context context) {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N && isSmallScreen(context);
    }

    private boolean isRotatedLandscape(Context context) {
        // Requires both isModernTablet and a default display rotation of ROTATION_270.
        return isModernTablet(context) && getRotation(context) == Surface.ROTATION_270;
    }

    private boolean isNotLandscapeTablet(Context context) {
        // False only when the screen is small and the configuration orientation is landscape.
        return !isSmallScreen(context)
                || context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Decision order: with no bar the result is NONE. Otherwise a large screen or any
     * non-landscape orientation gives BOTTOM. A small landscape screen gives LEFT when
     * isRotatedLandscape holds and RIGHT otherwise. For example, a 360 dp wide phone in landscape
     * at rotation 90 returns RIGHT.
     */
    public SoftwareNavLocation getSoftwareNavLocation(Context context) {
        return getInstance().hasNavigationBar() ?
                (getInstance().isNotLandscapeTablet(context) ?
                        SoftwareNavLocation.BOTTOM :
                        (getInstance().isRotatedLandscape(context) ?
                                SoftwareNavLocation.LEFT :
                                SoftwareNavLocation.RIGHT)) :
                SoftwareNavLocation.NONE;
    }

    @Px
    public int getStatusBarHeight(Context context) {
        // Unlike the navigation bar methods, this one does not check whether the bar is shown; it
        // returns the platform status_bar_height dimen whenever that resource exists.
        if (cachedStatusBarHeight < 0) {
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                cachedStatusBarHeight = context.getResources().getDimensionPixelSize(id);
            }
        }
        return cachedStatusBarHeight;
    }

    @Px
    public int getActionBarHeight(Context context) {
        // Resolves the theme's actionBarSize attribute, following references, and converts the
        // complex dimension using the display metrics. Returns 0 when the theme does not define
        // the attribute.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Uses the application context instead of a caller's. It compares getRealMetrics, the whole
     * panel, with getMetrics, the area left to apps, and treats a shortfall in either direction as
     * a navigation bar. getRealMetrics needs API 17, which the NewApi suppression covers.
     */
    @SuppressLint("NewApi")
    private boolean hasNavigationBar() {
        if (!hasNavigationBarCache.isPresent()) {
            final WindowManager windowManager = (WindowManager) SkydroidApplication.getInstance()
                    .getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            display.getRealMetrics(realDisplayMetrics);

            // Real Screen Size
            int realDisplayHeight = realDisplayMetrics.heightPixels;
            int realDisplayWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            // Screen Size (Without Navigation Bar)
            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            hasNavigationBarCache = Optional.of(Boolean.valueOf(realDisplayWidth > displayWidth
                    || realDisplayHeight > displayHeight));
        }

        return hasNavigationBarCache.get();
    }

    /**
     * Scale and crop the image into circle
     *
     * @return bitmap avatar image that is scaled to the bubble size and crop to a circular shape
     */
    public Bitmap cropToCircle(Context context, Bitmap src) {
        // A null source returns null before any resources are read.
        if (src == null) {
            return null;
        }

        // Both output dimensions come from the same bubble-size resource, so the output is square
        // and size and width start out equal.
        int size = context.getResources().getDimensionPixelSize(R.dimen.upshot_bubble_size);
        int width = context.getResources().getDimensionPixelSize(R.dimen.upshot_bubble_size);
        Bitmap output = Bitmap.createBitmap(size, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Path path = new Path();
        // The circle is centred half a pixel past the bitmap's midpoint, with a radius of half the
        // shorter side; for a 100 px bubble the centre is (50.5, 50.5) and the radius is 50.
        path.addCircle(
                ((float) size + 1) / 2f,
                ((float) width + 1) / 2f,
                (Math.min(size, width)) / 2f,
                Path.Direction.CCW);

        // Clipping before drawing confines every later draw on this canvas to the circle, which
        // produces the round crop.
        canvas.clipPath(path);

        // scale the image with the same ratio
        Bitmap sizedBitmap = Bitmap.createScaledBitmap(
                src,
                size,
                src.getHeight() * size / src.getWidth(),
                true);

        // do more scale to make the cropped image fill the circle path
        if (sizedBitmap.getWidth() > sizedBitmap.getHeight()) {
            // The source was first scaled to the bubble width keeping its aspect ratio, so a
            // 200x100 source at size 100 becomes 100x50. The short side is then stretched to the
            // bubble size so the destination covers the circle: size becomes 100*100/50 = 200,
            // giving a 200x100 rect whose left part the clip keeps.
            size = sizedBitmap.getWidth() * width / sizedBitmap.getHeight();
        } else {
            // For a portrait source, such as 100x150 after scaling, width becomes 150*100/100 =
            // 150, so the destination is 100x150 and the clip keeps its top part.
            width = sizedBitmap.getHeight() * size / sizedBitmap.getWidth();
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The whole scaled bitmap is drawn into a rect anchored at the origin, so any part past
        // the output bounds falls off the right or bottom edge.
        canvas.drawBitmap(
                sizedBitmap, new Rect(0, 0, sizedBitmap.getWidth(), sizedBitmap.getHeight()),
                new Rect(0, 0, size, width), paint);

        return output;
    }

    /**
     * @return true if the specified screen coordinates are inside the specified view
     */
    public static boolean isViewAtPoint(float x, float y, View view) {
        // Bounds are exclusive on all four edges, so a point exactly on the view's left or top
        // edge, or at left plus width, counts as outside.
        view.getLocationOnScreen(screenLocation);

        return screenLocation[0] + view.getWidth() > x &&
                screenLocation[1] + view.getHeight() > y &&
                screenLocation[0] < x &&
                screenLocation[1] < y;
    }

    /**
     * Acts only on a non-null list with a LinearLayoutManager. The position argument only chooses
     * how to scroll: above the first visible item the list jumps without animation, otherwise it
     * scrolls smoothly. In both cases the target is item 0.
     */
    public static void scrollListToPosition(@Nullable RecyclerView listView, int position) {
        if (listView != null) {
            RecyclerView.LayoutManager layoutManager = listView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                if (position < ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition()) {
                    layoutManager.scrollToPosition(0);
                } else {
                    listView.smoothScrollToPosition(0);
                }
            }
        }
    }

}
