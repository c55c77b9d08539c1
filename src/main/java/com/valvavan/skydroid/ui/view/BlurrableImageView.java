/*
 * An image view that, when selected, or while its tap animation is shrinking it and selection mode
 * is on, draws over its picture a blurred copy with a shape stroked into it. The shape can be a
 * check mark, circle, cross or plus. The overlay bitmap is kept in the image loader's shared
 * bitmap cache under a key built from the tag, the view size and the shape. onDraw rebuilds that
 * key on every frame, and each animation step evicts the entry so the shape is redrawn at its new
 * scale. Deselecting resets the scale to full size.
 */
package com.valvavan.skydroid.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;

public class BlurrableImageView extends BorderImageView {

    public static final Shape DEFAULT_SHAPE = Shape.CHECK_MARK;

    /**
     * The tap animation runs the scale from MIN_SCALE up to MAX_SCALE. Any scale below MAX_SCALE
     * counts as scaled down and makes the overlay visible in selection mode.
     */
    private static final float MAX_SCALE = 1f;
    private static final float MIN_SCALE = 0.75f;
    private static final int ANIMATION_DURATION = 100;
    private static final int ICON_SIZE = 24; // in dp
    /**
     * In dp like ICON_SIZE; toPixels converts it, and it is then multiplied by the current scale.
     */
    private static final int STROKE_WIDTH = 5;

    public enum Shape {
        CHECK_MARK,
        CIRCLE,
        CROSS,
        PLUS
    }

    /**
     * Starts from the XML attribute, but onDraw overwrites it from SelectionHelper before every
     * draw.
     */
    private Shape shape = DEFAULT_SHAPE;
    private GestureDetector gestureDetector;
    private ValueAnimator scaleAnimator;
    /**
     * Shrinks both the shape size and its stroke width.
     */
    private float scale = 1f;
    /**
     * Stays null when neither a custom tag nor a String tag is set. In that case nothing is cached
     * and the overlay is rebuilt on every draw.
     */
    private String cacheKey = null;
    /**
     * When set, it takes precedence over getTag() for the cache key.
     */
    private String customTag;


    public BlurrableImageView(final Context context) {
        this(context, null);
    }


    public BlurrableImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public BlurrableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        readStyledAttributes(context, attrs);
        initAnimationAndGesture();
    }


    public void setCustomTag(final String tag) {
        customTag = tag;
    }

    private void readStyledAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.BlurrableImageView);

        // The attribute holds the shape's ordinal and falls back to CHECK_MARK when absent. The
        // value must be 0..3, or the array lookup throws.
        shape = Shape.values()[style.getInt(R.styleable.BlurrableImageView_shape, DEFAULT_SHAPE.ordinal())];
        style.recycle();
    }

    private void initAnimationAndGesture() {
        scaleAnimator = ValueAnimator.ofFloat(MIN_SCALE, MAX_SCALE);
        scaleAnimator.setDuration(ANIMATION_DURATION);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {


            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // The cache key does not include the scale. So each frame evicts the cached
                // overlay before redrawing, or the previous frame's bitmap would be reused.
                scale = (float) animation.getAnimatedValue();
                removeCachedBitmap();
                invalidate();
            }


        });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {


            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                // Only an unselected view animates. onTouchEvent ignores this return value and
                // always passes the event on to the superclass.
                if (!isSelected()) {
                    scaleAnimator.start();
                }

                return false;
            }


        });
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Each image setter rebuilds the key from the current tag and size. For example, tag "abc"
        // at 200x150 with CIRCLE gives "abc_200_150_CIRCLE".
        this.cacheKey = getKeyFromTag();
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        this.cacheKey = getKeyFromTag();
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);
        this.cacheKey = getKeyFromTag();
    }

    @Override
    public void setImageURI(final Uri uri) {
        super.setImageURI(uri);
        this.cacheKey = getKeyFromTag();
    }

    private String getKeyFromTag() {
        // A custom tag wins over getTag(). A tag that is not a String gives a null key, which
        // turns caching off.
        if (customTag != null) {
            return buildCacheKey(customTag).toString();
        } else if (getTag() instanceof String) {
            return buildCacheKey((String) getTag()).toString();
        } else {
            return null;
        }
    }

    private StringBuilder buildCacheKey(final String key) {
        return new StringBuilder().append(key).append("_").append(getWidth()).append("_").append(getHeight()).append("_")
                .append(shape.name());
    }

    private void removeCachedBitmap() {
        if (this.cacheKey != null) {
            SkydroidImageLoader.getInstance().getBitmapCache().remove(this.cacheKey);
        }
    }


    private void cacheBitmap(final Bitmap bitmap) {
        // Stores only when the key is empty, so an existing bitmap under the same key is never
        // replaced here.
        if (this.cacheKey != null && SkydroidImageLoader.getInstance().getBitmapCache().get(cacheKey) == null)
            SkydroidImageLoader.getInstance().getBitmapCache().put(cacheKey, bitmap);
    }


    private Bitmap getBlurredBitmapFromCache() {
        if (this.cacheKey != null) {
            return (Bitmap) SkydroidImageLoader.getInstance().getBitmapCache().get(this.cacheKey);
        } else {
            return null;
        }
    }


    /**
     * Returns the cached overlay if there is one. Otherwise it renders the image through the
     * superclass onDraw, which leaves out the border drawn in draw(). It then blurs that copy,
     * washes it with translucent white, strokes the shape, and caches the result.
     */
    private Bitmap createBlurredOverlay() {
        Bitmap bitmapOverlay = getBlurredBitmapFromCache();
        if (bitmapOverlay == null) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStrokeWidth(toPixels(STROKE_WIDTH) * scale);
            paint.setStyle(Paint.Style.STROKE);

            // The view must be laid out, since createBitmap rejects a zero width or height.
            final Bitmap viewBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas viewCanvas = new Canvas(viewBitmap);

            super.onDraw(viewCanvas);
            bitmapOverlay = Blur.blur(getContext(), viewBitmap);

            // Redirects the canvas so the wash and the shape strokes land on the blurred bitmap,
            // not on the unblurred copy.
            viewCanvas.setBitmap(bitmapOverlay);
            viewCanvas.drawColor(getResources().getColor(R.color.transparent_white));

            final Path shapePath = createShapePath();

            // CLEAR first wipes the stroke area to transparent. This keeps the darkish stroke
            // drawn next from blending with the blurred pixels underneath.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            viewCanvas.drawPath(shapePath, paint);

            paint.setXfermode(null);
            paint.setColor(getResources().getColor(R.color.transparent_darkish));

            viewCanvas.drawPath(shapePath, paint);
            cacheBitmap(bitmapOverlay);
        }

        return bitmapOverlay;

    }



    /**
     * Centres the shape in the view, sized ICON_SIZE times the scale. If toPixels(24) returns 48,
     * halfSize is 24 and dx is 12, so the check mark runs from (x-36,y) to (x-12,y+24) to
     * (x+36,y-24). The circle's radius is the full size, so it spans twice the width of the cross
     * or plus.
     */
    private Path createShapePath() {
        final Path path = new Path();
        final int x = getWidth() / 2;
        final int y = getHeight() / 2;
        final int size = (int) (toPixels(ICON_SIZE) * scale);
        final int halfSize = size / 2;

        switch (shape) {
        case CHECK_MARK:
            final int dx = halfSize / 2;
            path.moveTo(x - halfSize - dx, y);
            path.lineTo(x - dx, y + halfSize);
            path.lineTo(x + size - dx, y - halfSize);
            break;
        case CIRCLE:
            path.addCircle(x, y, size, Path.Direction.CW);
            break;
        case CROSS:
            path.moveTo(x - halfSize, y - halfSize);
            path.lineTo(x + halfSize, y + halfSize);
            path.moveTo(x + halfSize, y - halfSize);
            path.lineTo(x - halfSize, y + halfSize);
            break;
        case PLUS:
            path.moveTo(x, y - halfSize);
            path.lineTo(x, y + halfSize);
            path.moveTo(x - halfSize, y);
            path.lineTo(x + halfSize, y);
            break;
        default:
            break;
        }

        return path;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        super.onDraw(canvas);

        // The key is rebuilt after the shape is read, so the cache lookup matches the current
        // shape and size.
        shape = SelectionHelper.getInstance().getShape();
        cacheKey = getKeyFromTag();

        // && binds tighter than ||. The overlay shows when the view is selected, or when it is
        // scaled down with selection enabled.
        if (isSelected() || isScaledDown() && SelectionHelper.getInstance().isSelectionEnabled()) {
            canvas.drawBitmap(createBlurredOverlay(), 0, 0, null);
        }

        // Long clicks are turned off while selection mode is on.
        if (SelectionHelper.getInstance().isSelectionEnabled()) {
            this.setLongClickable(false);
        } else {
            this.setLongClickable(true);
        }

    }

    /** Feeds touches to the tap detector; touches are ignored while disabled. */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (isEnabled()) {
            gestureDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
        return false;
    }


    private boolean isScaledDown() {
        return scale < MAX_SCALE;
    }


    private int toPixels(final int dp) {
        return DisplayHelper.getInstance().dpToPx(getContext(), dp);
    }


    @Override
    public void setSelected(boolean selected) {
        // Only deselecting resets the scale, so a later selection draws the shape at full size.
        // Selecting leaves the scale where the animation put it.
        if (!selected) {
            scale = MAX_SCALE;
        }

        super.setSelected(selected);
    }

}
