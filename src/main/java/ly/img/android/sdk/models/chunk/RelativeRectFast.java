/*
 * Holds a rectangle as four double edges relative to a source area, where 0 is the source's left
 * or top edge and 1 its right or bottom edge, and converts between these and pixel Rect/RectF
 * values. Each pixel conversion first calls initFromRect or initFromRectF, which store the source
 * origin, size and aspect ratio in fields shared by the toRelative and toView helpers, so those
 * fields hold the last bounds given. The remaining methods work on the edges alone: intersecting,
 * uniting, moving, scaling and containment tests. The object is parceled as nine serialized
 * doubles in a fixed order.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.PrintWriter;

/**
 * Represents a relative rectangle
 */
public class RelativeRectFast implements Parcelable {

    @NonNull
    protected double left = 0.0;
    @NonNull
    protected double top = 0.0;
    @NonNull
    protected double right = 0.0;
    @NonNull
    protected double bottom = 0.0;
    /**
     * Pixel position of the source's top-left corner. Together with sourceWidth and sourceHeight
     * it is overwritten by each initFromRect/initFromRectF call, so converting to pixels also
     * changes this object's state.
     */
    protected double originX = 0;
    protected double originY = 0;
    /**
     * The defaults of 1 keep the divisions in toRelativeX/toRelativeY defined when no bounds have
     * been set. initFromRectF also uses 1 in place of a zero dimension.
     */
    protected double sourceWidth = 1;
    protected double sourceHeight = 1;
    /**
     * Width divided by height of the source bounds, or the value passed to a constructor or
     * setAspectRatio.
     */
    protected double aspectRatio = 1;

    public RelativeRectFast() {
    }

    /**
     * Takes edges that are already relative. Origin and source size stay at 0 and 1, so pixel
     * conversions need bounds passed in later.
     */
    public RelativeRectFast(@NonNull double left, @NonNull double top, @NonNull double right, @NonNull double bottom, @NonNull double aspectRatio) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.aspectRatio = aspectRatio;
    }

    /**
     * Converts pixel edges into relative ones against sourceBounds. With bounds left 100 and width
     * 200, l = 150 gives (150 - 100) / 200 = 0.25.
     */
    public RelativeRectFast(@NonNull Rect sourceBounds, float l, float t, float r, float b) {
        initFromRect(sourceBounds);
        this.left = toRelativeX(l);
        this.top = toRelativeY(t);
        this.right = toRelativeX(r);
        this.bottom = toRelativeY(b);
    }

    /**
     * A null from gives an all-zero rectangle, while the source fields are still taken from
     * sourceBounds.
     */
    public RelativeRectFast(Rect sourceBounds, Rect from) {
        initFromRect(sourceBounds);
        if (from == null) {
            left = top = right = bottom = 0;
        } else {
            left = toRelativeX(from.left);
            top = toRelativeY(from.top);
            right = toRelativeX(from.right);
            bottom = toRelativeY(from.bottom);
        }
    }

    public RelativeRectFast(Rect sourceBounds, RectF from) {
        initFromRect(sourceBounds);
        if (from == null) {
            left = top = right = bottom = 0;
        } else {
            left = toRelativeX(from.left);
            top = toRelativeY(from.top);
            right = toRelativeX(from.right);
            bottom = toRelativeY(from.bottom);
        }
    }

    public RelativeRectFast(@NonNull RectF sourceBounds, float l, float t, float r, float b) {
        initFromRectF(sourceBounds);
        this.left = toRelativeX(l);
        this.top = toRelativeY(t);
        this.right = toRelativeX(r);
        this.bottom = toRelativeY(b);
    }

    public RelativeRectFast(RectF sourceBounds, Rect from) {
        initFromRectF(sourceBounds);
        if (from == null) {
            left = top = right = bottom = 0;
        } else {
            left = toRelativeX(from.left);
            top = toRelativeY(from.top);
            right = toRelativeX(from.right);
            bottom = toRelativeY(from.bottom);
        }
    }

    public RelativeRectFast(RectF sourceBounds, RectF from) {
        initFromRectF(sourceBounds);
        if (from == null) {
            left = top = right = bottom = 0;
        } else {
            left = toRelativeX(from.left);
            top = toRelativeY(from.top);
            right = toRelativeX(from.right);
            bottom = toRelativeY(from.bottom);
        }
    }

    /**
     * Reads the nine values in exactly the order writeToParcel writes them. Each readSerializable
     * result is cast and unboxed to double.
     */
    protected RelativeRectFast(Parcel in) {
        left = (double) in.readSerializable();
        top = (double) in.readSerializable();
        right = (double) in.readSerializable();
        bottom = (double) in.readSerializable();

        originX = (double) in.readSerializable();
        originY = (double) in.readSerializable();
        sourceWidth = (double) in.readSerializable();
        sourceHeight = (double) in.readSerializable();
        aspectRatio = (double) in.readSerializable();
    }

    /**
     * Converts each edge and the aspect ratio of the accurate variant with doubleValue(). Origin
     * and source size keep their defaults. A null argument gives an all-zero rectangle with aspect
     * 1.
     */
    public RelativeRectFast(RelativeRectAccurate mSourceRect) {
        if (mSourceRect == null) {
            left = top = right = bottom = 0;
        } else {
            top = mSourceRect.top.doubleValue();
            left = mSourceRect.left.doubleValue();
            right = mSourceRect.right.doubleValue();
            bottom = mSourceRect.bottom.doubleValue();
            aspectRatio = mSourceRect.aspectRatio.doubleValue();
        }

    }

    /**
     * Copies the edges and aspect ratio but not the origin or source size, so the copy maps to
     * pixels only after new bounds are given.
     */
    public RelativeRectFast(RelativeRectFast parentRelativeRect) {
        if (parentRelativeRect == null) {
            left = top = right = bottom = 0;
        } else {
            top = parentRelativeRect.top;
            left = parentRelativeRect.left;
            right = parentRelativeRect.right;
            bottom = parentRelativeRect.bottom;
            aspectRatio = parentRelativeRect.aspectRatio;
        }

    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public double getAspectRatio() {
        return aspectRatio;
    }

    /**
     * A null RectF leaves every source field unchanged. A zero width or height is stored as 1, and
     * a zero height gives aspect ratio 1, so toRelativeX/toRelativeY never divide by zero.
     */
    protected void initFromRectF(RectF from) {

        if (from != null) {
            originX = from.left;
            originY = from.top;
            sourceWidth = from.width() == 0 ? 1 : from.width();
            sourceHeight = from.height() == 0 ? 1 : from.height();

            aspectRatio = from.height() == 0 ? 1 : (double) from.width() / from.height();
        }

    }

    /**
     * Unlike initFromRectF, a null Rect, or one whose width or height is zero or negative, is
     * ignored as a whole. The previous origin, size and aspect ratio then stay in use.
     */
    protected void initFromRect(Rect from) {
        if (from != null && from.width() > 0 && from.height() > 0) {
            originX = from.left;
            originY = from.top;
            sourceWidth = from.width() == 0 ? 1 : from.width();
            sourceHeight = from.height() == 0 ? 1 : from.height();

            aspectRatio = (double) from.width() / (double) from.height();
        }

    }

    @NonNull
    public double getTop() {
        return top;
    }

    @NonNull
    public double getLeft() {
        return left;
    }

    @NonNull
    public double getRight() {
        return right;
    }

    @NonNull
    public double getBottom() {
        return bottom;
    }

    /**
     * Maps a pixel x to a relative x using the last stored bounds. It is the inverse of toViewX.
     */
    private double toRelativeX(float v) {
        return (v - originX) / sourceWidth;
    }

    private double toRelativeY(float v) {
        return (v - originY) / sourceHeight;
    }

    /**
     * Maps a relative x back to pixels and narrows the result to float. With origin 100 and width
     * 200, 0.25 gives 0.25 * 200 + 100 = 150.
     */
    private float toViewX(double v) {
        return (float) (v * sourceWidth + originX);
    }

    private float toViewY(double v) {
        return (float) (v * sourceHeight + originY);
    }

    /**
     * Same mapping as toViewX but kept in double, so toAbsoluteRect rounds the value before any
     * narrowing.
     */
    private double toViewXExact(double v) {
        return (v * sourceWidth + originX);
    }

    private double toViewYExact(double v) {
        return (v * sourceHeight + originY);
    }

    /**
     * Re-expresses this rectangle in the space of parent, whose edges are relative to the same
     * source. With parent left 0.2 and width 0.5, a left of 0.3 becomes (0.3 - 0.2) / 0.5 = 0.2.
     * The aspect ratio is divided by the parent's width-to-height ratio. A parent with zero width
     * or height yields an all-zero rectangle with aspect 1 instead of a division by zero.
     */
    public RelativeRectFast relativeTo(RelativeRectFast parent) {
        final double pw = parent.getWidth();
        // These locals shadow the fields, which is why this rectangle's own edges are read through
        // this.left and this.top below.
        final double left = parent.left;
        final double ph = parent.getHeight();
        final double top = parent.top;
        if (pw == 0 || ph == 0) {
            return new RelativeRectFast(0, 0, 0, 0, 1);
        }
        return new RelativeRectFast(
                (this.left - left) / pw,
                (this.top - top) / ph,
                (this.right - left) / pw,
                (this.bottom - top) / ph,
                this.aspectRatio / (parent.getWidth() / parent.getHeight())
        );
    }

    /**
     * Uses strict comparisons, so two rectangles that only share an edge do not intersect.
     */
    public static boolean intersects(RelativeRectFast first, RelativeRectFast other) {
        return  first.left < other.right && other.left < first.right
                && first.top < other.bottom && other.top < first.bottom;
    }

    public static final Creator<RelativeRectFast> CREATOR = new Creator<RelativeRectFast>() {
        @Override
        public RelativeRectFast createFromParcel(Parcel in) {
            return new RelativeRectFast(in);
        }

        @Override
        public RelativeRectFast[] newArray(int size) {
            return new RelativeRectFast[size];
        }
    };

    /**
     * Swaps top and bottom, so a normal rectangle ends with top greater than bottom. isEmpty then
     * reports true until normalize swaps the edges back.
     */
    public void flipVertical() {
        setRaw(left, bottom, right, top);
    }

    /**
     * Swaps left and right. As with flipVertical, normalize restores the usual order.
     */
    public void flipHorizontal() {
        setRaw(right, top, left, bottom);
    }

    /**
     * Compares only the four edges with Double.compare, so origin, source size and aspect ratio
     * are ignored. Under this comparison NaN equals NaN, while 0.0 and -0.0 differ. hashCode uses
     * the same four edges.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RelativeRectFast that = (RelativeRectFast) o;

        if (Double.compare(that.left, left) != 0) return false;
        if (Double.compare(that.top, top) != 0) return false;
        if (Double.compare(that.right, right) != 0) return false;
        return Double.compare(that.bottom, bottom) == 0;

    }

    /**
     * Each edge must lie within 0.001 of the given value. The float epsilon is widened to double.
     * A NaN on either side fails, because the comparison is negated.
     */
    public boolean approximatelyEquals(double left, double top, double right, double bottom) {
        float epsilon = 0.001f;
        if (!(Math.abs(left - this.left) <= epsilon)) {
            return false;
        }
        if (!(Math.abs(top - this.top) <= epsilon)) {
            return false;
        }
        if (!(Math.abs(right - this.right) <= epsilon)) {
            return false;
        }
        if (!(Math.abs(bottom - this.bottom) <= epsilon)) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same tolerance to another object of exactly this class. A subclass instance
     * never matches.
     */
    public boolean approximatelyEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RelativeRectFast that = (RelativeRectFast) o;
        float epsilon = 0.001f;
        if (!(Math.abs(that.left - this.left) <= epsilon)) {
            return false;
        }
        if (!(Math.abs(that.top - this.top) <= epsilon)) {
            return false;
        }
        if (!(Math.abs(that.right - this.right) <= epsilon)) {
            return false;
        }
        if (!(Math.abs(that.bottom - this.bottom) <= epsilon)) {
            return false;
        }
        return true;
    }

    /**
     * Folds the 64-bit pattern of each edge into 32 bits and combines the four with factor 31,
     * matching the fields equals compares.
     */
    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(left);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(top);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(right);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(bottom);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "RelativeRect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
    }

    public String toCompactString() {
        return formatTo(new StringBuilder(32));
    }

    /**
     * Clears sb before writing, so a reused builder yields only this rectangle, in the form
     * [left,top][right,bottom].
     */
    public String formatTo(StringBuilder sb) {
        sb.setLength(0);
        sb.append('[');
        sb.append(left);
        sb.append(',');
        sb.append(top);
        sb.append("][");
        sb.append(right);
        sb.append(',');
        sb.append(bottom);
        sb.append(']');
        return sb.toString();
    }

    /**
     * Writes the same layout as formatTo straight to the writer, without building a String.
     */
    public void printTo(PrintWriter pw) {
        pw.print('[');
        pw.print(left);
        pw.print(',');
        pw.print(top);
        pw.print("][");
        pw.print(right);
        pw.print(',');
        pw.print(bottom);
        pw.print(']');
    }

    /**
     * True when the width or height is zero or negative, which includes flipped rectangles.
     */
    public final boolean isEmpty() {
        return left >= right || top >= bottom;
    }

    public final double getWidth() {
        return right - left;
    }

    public final double getHeight() {
        return bottom - top;
    }

    /**
     * The float 0.5f widens exactly to 0.5 in double, so no precision is lost.
     */
    public final double getCenterX() {
        return (left + right) * 0.5f;
    }

    public final double getCenterY() {
        return (top + bottom) * 0.5f;
    }

    public void clear() {
        bottom = top = right = left = 0;
    }

    public void intersect(double left, double top, double right, double bottom) {
        intersect(left, top, right, bottom, true);
    }

    /**
     * Pulls each edge toward the given one without checking for overlap. Disjoint inputs therefore
     * leave right below left or bottom above top, which isEmpty reports.
     */
    public void intersect(double l, double t, double r, double b, boolean fullCheck) {
        if (fullCheck) {
            //noinspection ResultOfMethodCallIgnored
            new RelativeRectFast(l, t, r, b, this.aspectRatio).getWidth();
            //noinspection ResultOfMethodCallIgnored
            getWidth();
        }

        this.top = Math.max(t, this.top);
        this.left = Math.max(l, this.left);
        this.right = Math.min(r, this.right);
        this.bottom = Math.min(b, this.bottom);
    }

    /**
     * Stores new bounds, then re-derives all four edges from pixel values. The aspect ratio
     * follows the bounds.
     */
    public void setFromRectF(RectF sourceBounds, float l, float t, float r, float b) {
        initFromRectF(sourceBounds);
        this.left = toRelativeX(l);
        this.top = toRelativeY(t);
        this.right = toRelativeX(r);
        this.bottom = toRelativeY(b);
    }

    /**
     * With a null or zero-sized Rect, the previous bounds stay in use for the conversion.
     */
    public void setFromRect(Rect sourceBounds, float l, float t, float r, float b) {
        initFromRect(sourceBounds);
        this.left = toRelativeX(l);
        this.top = toRelativeY(t);
        this.right = toRelativeX(r);
        this.bottom = toRelativeY(b);
    }

    public void setRaw(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Copies the edges only. This object's aspect ratio and source fields are kept.
     */
    public void copyFrom(RelativeRectFast other) {
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
    }

    /**
     * Passes the float edges of mDstRect through setFromRectF.
     */
    public void setFromRectFBounds(RectF sourceBounds, RectF mDstRect) {
        setFromRectF(sourceBounds, mDstRect.left, mDstRect.top, mDstRect.right, mDstRect.bottom);
    }

    public void setFromRectFBounds(RectF sourceBounds, Rect mSrcRect) {
        setFromRectF(sourceBounds, mSrcRect.left, mSrcRect.top, mSrcRect.right, mSrcRect.bottom);
    }

    public void setFromRectBounds(Rect sourceBounds, Rect mSrcRect) {
        setFromRect(sourceBounds, mSrcRect.left, mSrcRect.top, mSrcRect.right, mSrcRect.bottom);
    }

    public void setFromRectBounds(Rect sourceBounds, RectF mSrcRect) {
        setFromRect(sourceBounds, mSrcRect.left, mSrcRect.top, mSrcRect.right, mSrcRect.bottom);
    }

    /**
     * Writes nine boxed doubles in the order the Parcel constructor reads them. Changing the order
     * on one side breaks the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(left);
        dest.writeSerializable(top);
        dest.writeSerializable(right);
        dest.writeSerializable(bottom);
        dest.writeSerializable(originX);
        dest.writeSerializable(originY);
        dest.writeSerializable(sourceWidth);
        dest.writeSerializable(sourceHeight);
        dest.writeSerializable(aspectRatio);
    }

    public void translate(double dx, double dy) {
        left += dx;
        top += dy;
        right += dx;
        bottom += dy;
    }

    /**
     * Shifts right and bottom before overwriting left and top, because the deltas need the old
     * left and top. Width and height are kept.
     */
    public void moveTo(double newLeft, double newTop) {
        right += newLeft - left;
        bottom += newTop - top;
        left = newLeft;
        top = newTop;
    }

    /**
     * Positive values shrink the rectangle from both sides and negative values grow it. For
     * example, inset(0.1, 0) on 0..1 gives 0.1..0.9.
     */
    public void inset(double dx, double dy) {
        left += dx;
        top += dy;
        right -= dx;
        bottom -= dy;
    }

    /**
     * Uses half-open ranges: points on the left and top edges count as inside, points on the right
     * and bottom edges do not.
     */
    public boolean contains(double x, double y) {
        return !isEmpty()  // check for empty first
                && x >= left && x < right && y >= top && y < bottom;
    }

    /**
     * Inclusive on all sides, so a rectangle contains itself. An empty rectangle contains nothing.
     */
    public boolean containsRect(double left, double top, double right, double bottom) {
        // check for empty first
        return !isEmpty()
                // now check for containment
                && this.left <= left && this.top <= top && this.right >= right
                && this.bottom >= bottom;
    }

    public boolean containsRect(RelativeRectFast other) {
        return containsRect(other.left, other.top, other.right, other.bottom);
    }

    public boolean intersectInPlace(RelativeRectFast other) {
        return intersectInPlace(other.left, other.top, other.right, other.bottom);
    }

    /**
     * Edges are clamped and true is returned only when the rectangles strictly overlap. Otherwise
     * this rectangle stays unchanged and false is returned.
     */
    public boolean intersectInPlace(double left, double top, double right,
                                    double bottom) {
        if (this.left < right && left < this.right
                && this.top < bottom && top < this.bottom) {
            if (this.left < left) {
                this.left = left;
            }
            if (this.top < top) {
                this.top = top;
            }
            if (this.right > right) {
                this.right = right;
            }
            if (this.bottom > bottom) {
                this.bottom = bottom;
            }
            return true;
        }
        return false;
    }

    /**
     * Writes the overlap of a and b into this rectangle. When they do not strictly overlap, this
     * rectangle is left as it was.
     */
    public boolean setIntersection(RelativeRectFast a, RelativeRectFast b) {
        if (a.left < b.right && b.left < a.right
                && a.top < b.bottom && b.top < a.bottom) {
            left = Math.max(a.left, b.left);
            top = Math.max(a.top, b.top);
            right = Math.min(a.right, b.right);
            bottom = Math.min(a.bottom, b.bottom);
            return true;
        }
        return false;
    }

    public boolean overlaps(double left, double top, double right, double bottom) {
        return this.left < right && left < this.right
                && this.top < bottom && top < this.bottom;
    }

    /**
     * Stores sourceBounds as the source. Each edge is then rounded with Math.round, passed through
     * toRelativeX/toRelativeY and truncated to int. The Rect comes from RectRecycler.obtain.
     */
    public Rect toRelativeRect(RectF sourceBounds) {
        initFromRectF(sourceBounds);
        return RectRecycler.obtain((int) toRelativeX(Math.round(left)),
                (int) toRelativeY(Math.round(top)),
                (int) toRelativeX(Math.round(right)),
                (int) toRelativeY(Math.round(bottom)));
    }

    public Rect toRelativeRect(Rect sourceBounds) {
        initFromRect(sourceBounds);
        return RectRecycler.obtain((int) toRelativeX(Math.round(left)),
                (int) toRelativeY(Math.round(top)),
                (int) toRelativeX(Math.round(right)),
                (int) toRelativeY(Math.round(bottom)));
    }

    /**
     * Maps each relative edge to pixels in double and rounds to the nearest integer. With origin
     * 100 and width 200, 0.25 becomes 150.
     */
    public Rect toAbsoluteRect(RectF sourceBounds) {
        initFromRectF(sourceBounds);
        return RectRecycler.obtain(
                (int) Math.round(toViewXExact(left)),
                (int) Math.round(toViewYExact(top)),
                (int) Math.round(toViewXExact(right)),
                (int) Math.round(toViewYExact(bottom))
        );
    }

    public Rect toAbsoluteRect(Rect sourceBounds) {
        initFromRect(sourceBounds);
        return RectRecycler.obtain(
                (int) Math.round(toViewXExact(left)),
                (int) Math.round(toViewYExact(top)),
                (int) Math.round(toViewXExact(right)),
                (int) Math.round(toViewYExact(bottom))
        );
    }

    /**
     * Maps the edges to float pixels and puts them into a MultiRect from MultiRect.obtain.
     */
    public MultiRect toMultiRect(Rect sourceBounds) {
        initFromRect(sourceBounds);
        return MultiRect.obtain(
                toViewX(left),
                toViewY(top),
                toViewX(right),
                toViewY(bottom)
        );
    }

    /**
     * Fills the caller's MultiRect instead of obtaining one, and returns it for chaining.
     */
    public MultiRect fillMultiRect(MultiRect multiRect, Rect sourceBounds) {
        initFromRect(sourceBounds);
        multiRect.set(
                toViewX(left),
                toViewY(top),
                toViewX(right),
                toViewY(bottom)
        );
        return multiRect;
    }

    /**
     * Allocates a new RectF on each call, holding the float pixel edges.
     */
    public RectF toRectF(Rect sourceBounds) {
        initFromRect(sourceBounds);
        return new RectF(
                toViewX(left),
                toViewY(top),
                toViewX(right),
                toViewY(bottom)
        );
    }

    public RectF toRectF(RectF sourceBounds) {
        initFromRectF(sourceBounds);
        return new RectF(
                toViewX(left),
                toViewY(top),
                toViewX(right),
                toViewY(bottom)
        );
    }

    /**
     * Scales about the relative origin 0,0 rather than the center, so the position changes as well
     * as the size.
     */
    public void scale(double scale) {
        top *= scale;
        left *= scale;
        right *= scale;
        bottom *= scale;
    }

    /**
     * Keeps the center fixed. (0, 0, 1, 1) with scale 0.5 has center 0.5 and half-size 0.5, giving
     * (0.25, 0.25, 0.75, 0.75).
     */
    public void scaleAroundCenter(double scale) {
        double cx = getCenterX();
        double cy = getCenterY();
        double w = getWidth() / 2.0f;
        double h = getHeight() / 2.0f;

        left = cx - w * scale;
        top = cy - h * scale;
        right = cx + w * scale;
        bottom = cy + h * scale;
    }

    public void unionWith(RelativeRectFast other) {
        unionWith(other.left, other.top, other.right, other.bottom);
    }

    /**
     * An empty input changes nothing, and an empty rectangle is replaced by the input. Otherwise
     * each edge widens to cover both rectangles.
     */
    public void unionWith(double left, double top, double right, double bottom) {
        if (left < right && top < bottom) {
            if (this.left < this.right && this.top < this.bottom) {
                if (this.left > left) {
                    this.left = left;
                }
                if (this.top > top) {
                    this.top = top;
                }
                if (this.right < right) {
                    this.right = right;
                }
                if (this.bottom < bottom) {
                    this.bottom = bottom;
                }
            } else {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
        }
    }

    /**
     * Because of the else-if, each axis grows on one side only, which holds while left <= right.
     * From (0, 0, 0, 0), the point (0.5, 0.2) moves right to 0.5 and bottom to 0.2.
     */
    public void includePoint(double x, double y) {
        if (x < left) {
            left = x;
        } else if (x > right) {
            right = x;
        }
        if (y < top) {
            top = y;
        } else if (y > bottom) {
            bottom = y;
        }
    }

    /**
     * Swaps edges so that left <= right and top <= bottom, which undoes flipVertical and
     * flipHorizontal.
     */
    public void normalize() {
        if (left > right) {
            double temp = left;
            left = right;
            right = temp;
        }
        if (top > bottom) {
            double temp = top;
            top = bottom;
            bottom = temp;
        }
    }

    /**
     * Centers a source of the given size inside the target while keeping its aspect ratio, and
     * returns the result relative to the target. For source 100x50 and target 200x200, the scales
     * are 2 and 4, so the scaled size is 200x100 at y = 50, giving (0, 0.25, 1, 0.75) with aspect
     * 1. Any zero dimension returns (0, 0, 1, 1).
     */
    @NonNull
    public static RelativeRectFast fitCentered(float sourceWidth, float sourceHeight, float targetWidth, float targetHeight) {
        // Preserve the aspect ratio and center the source rect so that it forms a subrect of the
        // destination.

        if (sourceWidth == 0f || sourceHeight == 0f ||
                targetWidth == 0f || targetHeight == 0f) {
            return new RelativeRectFast(0.0, 0.0, 1.0, 1.0, 1.0);
        }

        double destWidth = targetWidth;
        double destHeight = targetHeight;
        double horizontalScale = destWidth / sourceWidth;
        double verticalScale = destHeight / sourceHeight;
        double finalScaledWidth = destWidth;
        double finalScaledHeight = destHeight;

        if (!(sourceWidth == 0 && sourceHeight == 0)) {
            // The smaller scale decides which side fills the target, and the other side follows
            // the source's width-to-height ratio.
            if (horizontalScale <= verticalScale) {
                finalScaledWidth = destWidth;
                finalScaledHeight = destWidth * sourceHeight / sourceWidth;
            } else {
                finalScaledHeight = destHeight;
                finalScaledWidth = destHeight * sourceWidth / sourceHeight;
            }
        }

        double subrectX;
        double subrectY;
        double subrectWidth;
        double subrectHeight;
        // Exact double equality picks the axis that fills the target. The last branch centers on
        // both axes when neither matches exactly.
        if (finalScaledWidth == destWidth) {
            subrectX = 0;
            subrectY = (destHeight - finalScaledHeight) / 2;
            subrectWidth = destWidth;
            subrectHeight = finalScaledHeight;
        } else if (finalScaledHeight == destHeight) {
            subrectX = (destWidth - finalScaledWidth) / 2;
            subrectY = 0;
            subrectWidth = finalScaledWidth;
            subrectHeight = destHeight;
        } else {
            subrectX = (destWidth - finalScaledWidth) / 2;
            subrectY = (destHeight - finalScaledHeight) / 2;
            subrectWidth = finalScaledWidth;
            subrectHeight = finalScaledHeight;
        }
        return new RelativeRectFast(
                subrectX / targetWidth,
                subrectY / targetHeight,
                (subrectX + subrectWidth) / targetWidth,
                (subrectY + subrectHeight) / targetHeight,
                destWidth / destHeight
        );
    }

    /**
     * Nothing special such as a file descriptor is written, so this returns 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Divides this aspect ratio by another one, so 2.0 over 1.0 gives 2.0.
     */
    public double divideAspect(double otherAspectRatio) {
        return this.aspectRatio / otherAspectRatio;
    }

}
