/*
 * Holds a rectangle as four BigDecimal edges given as fractions of a reference area, and converts
 * between that relative form and absolute Android Rect, RectF and MultiRect values. The
 * constructors that take a reference, and setRelativeBounds, call setReference first. It stores
 * the reference origin, size and width-to-height ratio in fields; toRelativeX/Y then subtract the
 * origin and divide by the size. The to*Rect methods reverse that mapping with the reference
 * passed to them, overwriting the stored one. Geometry methods (intersection, clamping, scaling,
 * moving) work only on the relative edges, and most products and quotients are rounded to seven
 * significant digits.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import ly.img.android.sdk.utils.Is;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RelativeRectAccurate implements Parcelable {
    // Only the rounding mode of these two contexts is read, by toOuterRect through setScale;
    // precision 0 in a MathContext means unlimited digits.
    private static final MathContext FLOOR_CONTEXT = new MathContext(0, RoundingMode.FLOOR);
    private static final MathContext CEILING_CONTEXT = new MathContext(0, RoundingMode.CEILING);
    // DECIMAL32 keeps 7 significant digits with half-even rounding; every rounded product and
    // quotient in this class uses it, so 1 divided by 3 becomes 0.3333333.
    public static final MathContext DIVISION_CONTEXT = MathContext.DECIMAL32;
    public static final BigDecimal ZERO = new BigDecimal("0");
    public static final BigDecimal HALF = new BigDecimal("0.5");
    public static final BigDecimal ONE = new BigDecimal("1");
    public static final BigDecimal TWO = new BigDecimal("2");

    // Edges are fractions of the reference size measured from the reference origin: 0 is the
    // reference's left or top and 1 its right or bottom, so values outside 0..1 lie outside the
    // reference.
    @NonNull
    protected BigDecimal top = ZERO;
    @NonNull
    protected BigDecimal left = ZERO;
    @NonNull
    protected BigDecimal right = ZERO;
    @NonNull
    protected BigDecimal bottom = ZERO;

    // Reference origin and size written by setReference; with the defaults of 0 and 1, toRelativeX
    // and toFloatX pass coordinates through apart from seven-digit rounding until a reference is
    // set.
    protected BigDecimal originX = ZERO;
    protected BigDecimal originY = ZERO;
    protected BigDecimal referenceWidth = ONE;
    protected BigDecimal referenceHeight = ONE;

    // Width divided by height of the reference or, for the BigDecimal constructor, whatever the
    // caller passes; it takes no part in equals or hashCode.
    protected BigDecimal aspectRatio = ONE;

    // Parcelable factory; createFromParcel delegates to the Parcel constructor, which reads fields
    // in the order writeToParcel writes them.
    public static final Creator<RelativeRectAccurate> CREATOR = new Creator<RelativeRectAccurate>() {
        @Override
        public RelativeRectAccurate createFromParcel(Parcel in) {
            return new RelativeRectAccurate(in);
        }

        @Override
        public RelativeRectAccurate[] newArray(int size) {
            return new RelativeRectAccurate[size];
        }
    };

    // Leaves all four edges at ZERO with the default reference of origin 0 and size 1.
    public RelativeRectAccurate() {
    }

    // setReference must run before the conversions, because toRelativeX and toRelativeY read the
    // origin and size it stores. Example: reference Rect(0, 0, 200, 100) and absLeft 50 give left
    // = 50 / 200 = 0.25. If the Rect is null or not positive in both sizes, the defaults stay and
    // the floats are stored as they are, rounded to seven digits.
    public RelativeRectAccurate(@NonNull Rect reference, float absLeft, float absTop, float absRight, float absBottom) {
        setReference(reference);
        this.left = toRelativeX(absLeft);
        this.top = toRelativeY(absTop);
        this.right = toRelativeX(absRight);
        this.bottom = toRelativeY(absBottom);
    }

    public RelativeRectAccurate(Rect reference, Rect bounds) {
        setReference(reference);
        // A null bounds yields an all-zero rect while the reference from the first argument is
        // still kept.
        if (bounds == null) {
            this.bottom = this.right = this.top = this.left = RelativeRectAccurate.ZERO;
        } else {
            this.left = toRelativeX(bounds.left);
            this.top = toRelativeY(bounds.top);
            this.right = toRelativeX(bounds.right);
            this.bottom = toRelativeY(bounds.bottom);
        }
    }

    public RelativeRectAccurate(Rect reference, RectF bounds) {
        setReference(reference);
        if (bounds == null) {
            this.bottom = this.right = this.top = this.left = RelativeRectAccurate.ZERO;
        } else {
            this.left = toRelativeX(bounds.left);
            this.top = toRelativeY(bounds.top);
            this.right = toRelativeX(bounds.right);
            this.bottom = toRelativeY(bounds.bottom);
        }
    }

    // The RectF variant of setReference accepts empty references: a zero width or height is
    // replaced by ONE as the divisor, so the coordinate on that axis is then only offset by the
    // origin.
    public RelativeRectAccurate(@NonNull RectF reference, float absLeft, float absTop, float absRight, float absBottom) {
        setReference(reference);
        this.left = toRelativeX(absLeft);
        this.top = toRelativeY(absTop);
        this.right = toRelativeX(absRight);
        this.bottom = toRelativeY(absBottom);
    }

    public RelativeRectAccurate(RectF reference, Rect bounds) {
        setReference(reference);
        if (bounds == null) {
            this.bottom = this.right = this.top = this.left = RelativeRectAccurate.ZERO;
        } else {
            this.left = toRelativeX(bounds.left);
            this.top = toRelativeY(bounds.top);
            this.right = toRelativeX(bounds.right);
            this.bottom = toRelativeY(bounds.bottom);
        }
    }

    public RelativeRectAccurate(RectF reference, RectF bounds) {
        setReference(reference);
        if (bounds == null) {
            this.bottom = this.right = this.top = this.left = RelativeRectAccurate.ZERO;
        } else {
            this.left = toRelativeX(bounds.left);
            this.top = toRelativeY(bounds.top);
            this.right = toRelativeX(bounds.right);
            this.bottom = toRelativeY(bounds.bottom);
        }
    }

    // Reads the nine values in exactly the order writeToParcel writes them; changing either order
    // without the other mixes up fields.
    protected RelativeRectAccurate(Parcel in) {
        left = (BigDecimal) in.readSerializable();
        top = (BigDecimal) in.readSerializable();
        right = (BigDecimal) in.readSerializable();
        bottom = (BigDecimal) in.readSerializable();

        originX = (BigDecimal) in.readSerializable();
        originY = (BigDecimal) in.readSerializable();
        referenceWidth = (BigDecimal) in.readSerializable();
        referenceHeight = (BigDecimal) in.readSerializable();

        aspectRatio = (BigDecimal) in.readSerializable();
    }


    // Stores the given instances directly; origin and reference size stay at their defaults, so
    // absolute results depend on a reference later passed to a to*Rect method or
    // setRelativeBounds.
    public RelativeRectAccurate(@NonNull BigDecimal left, @NonNull BigDecimal top, @NonNull BigDecimal right,
                                @NonNull BigDecimal bottom, @NonNull BigDecimal aspectRatio) {

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.aspectRatio = aspectRatio;
    }

    // Copies edges and aspect ratio but not the reference fields, which stay at their defaults;
    // the same BigDecimal instances are shared. A null source gives an all-zero rect with aspect
    // ratio ONE.
    public RelativeRectAccurate(RelativeRectAccurate from) {
        if (from == null) {
            this.top = this.left = this.right = this.bottom = RelativeRectAccurate.ZERO;
        } else {
            this.top = from.top;
            this.left = from.left;
            this.right = from.right;
            this.bottom = from.bottom;

            this.aspectRatio = from.aspectRatio;
        }

    }

    // Each value is turned into a BigDecimal through new BigDecimal, which for a binary
    // floating-point input keeps its exact expansion rather than its shortest decimal form.
    public RelativeRectAccurate(RelativeRectFast from) {
        if (from == null) {
            this.top = this.left = this.right = this.bottom = RelativeRectAccurate.ZERO;
        } else {
            this.top = new BigDecimal(from.top);
            this.left = new BigDecimal(from.left);
            this.right = new BigDecimal(from.right);
            this.bottom = new BigDecimal(from.bottom);

            this.aspectRatio = new BigDecimal(from.aspectRatio);
        }
    }

    public void setAspectRatio(BigDecimal aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public BigDecimal getAspectRatio() {
        return aspectRatio;
    }

    // Does nothing for a null reference, so the previous reference stays in effect. Example:
    // RectF(10, 20, 110, 70) stores origin (10, 20), size 100 by 50 and aspect ratio 100 / 50 = 2.
    protected void setReference(RectF reference) {
        if (reference != null) {
            this.originX = new BigDecimal(reference.left);
            this.originY = new BigDecimal(reference.top);
            this.referenceWidth = reference.width() == 0 ? ONE : new BigDecimal(reference.width());
            this.referenceHeight = reference.height() == 0 ? ONE : new BigDecimal(reference.height());
            this.aspectRatio = reference.height() == 0
                    ? ONE
                    : new BigDecimal(reference.width()).divide(new BigDecimal(reference.height()), DIVISION_CONTEXT);
        }
    }

    // Rejects a null reference or one without positive width and height, keeping the earlier
    // values; conversions against such a Rect therefore use the stored or default reference.
    protected void setReference(Rect reference) {
        if (reference != null && reference.width() > 0 && reference.height() > 0) {
            this.originX = new BigDecimal(reference.left);
            this.originY = new BigDecimal(reference.top);
            this.referenceWidth = reference.width() == 0 ? ONE : new BigDecimal(reference.width());
            this.referenceHeight = reference.height() == 0 ? ONE : new BigDecimal(reference.height());
            this.aspectRatio = new BigDecimal(reference.width()).divide(new BigDecimal(reference.height()), DIVISION_CONTEXT);
        }
    }

    @NonNull
    public BigDecimal getTop() {
        return top;
    }

    @NonNull
    public BigDecimal getLeft() {
        return left;
    }

    @NonNull
    public BigDecimal getRight() {
        return right;
    }

    @NonNull
    public BigDecimal getBottom() {
        return bottom;
    }


    // Maps an absolute x to a fraction: (x - originX) / referenceWidth at seven digits. With
    // origin 10 and width 100, x = 60 gives 0.5.
    private BigDecimal toRelativeX(float x) {
        return new BigDecimal(x).subtract(originX).divide(referenceWidth, DIVISION_CONTEXT);
    }

    private BigDecimal toRelativeY(float y) {
        return new BigDecimal(y).subtract(originY).divide(referenceHeight, DIVISION_CONTEXT);
    }

    // Inverse of toRelativeX: the product is rounded to seven digits, the origin added exactly,
    // and the sum narrowed to float.
    private float toFloatX(BigDecimal x) {
        return x
                .multiply(referenceWidth, DIVISION_CONTEXT)
                .add(originX)
                .floatValue();
    }

    private float toFloatY(BigDecimal y) {
        return y
                .multiply(referenceHeight, DIVISION_CONTEXT)
                .add(originY)
                .floatValue();
    }

    // Same mapping as toFloatX but keeps the BigDecimal result without narrowing.
    private BigDecimal toAbsoluteX(BigDecimal x) {
        return x
                .multiply(referenceWidth, DIVISION_CONTEXT)
                .add(originX);
    }

    private BigDecimal toAbsoluteY(BigDecimal y) {
        return y
                .multiply(referenceHeight, DIVISION_CONTEXT)
                .add(originY);
    }

    // Re-expresses this rect in the coordinate space of child, so child's left/top become 0 and
    // its right/bottom 1. Example: this (0.25, 0.25, 0.75, 0.75) and child (0, 0, 0.5, 0.5) give
    // (0.5, 0.5, 1.5, 1.5). The aspect ratio is divided by the child's width-to-height ratio.
    public RelativeRectAccurate relativeTo(RelativeRectAccurate child) {
        BigDecimal childWidth = child.getWidth();
        BigDecimal childLeft = child.left;
        BigDecimal childHeight = child.getHeight();
        BigDecimal childTop = child.top;

        // The Is checks against ZERO come before the divisions by the child's width and height,
        // which BigDecimal would reject with ArithmeticException for a zero divisor; such a child
        // yields an all-zero rect with aspect ratio ONE.
        if (Is.value(childWidth).equalTo(ZERO) || Is.value(childHeight).equalTo(ZERO)) {
            return new RelativeRectAccurate(ZERO, ZERO, ZERO, ZERO, ONE);
        }

        return new RelativeRectAccurate(left.subtract(childLeft).divide(childWidth, DIVISION_CONTEXT),
                top.subtract(childTop).divide(childHeight, DIVISION_CONTEXT),
                right.subtract(childLeft).divide(childWidth, DIVISION_CONTEXT),
                bottom.subtract(childTop).divide(childHeight, DIVISION_CONTEXT),
                aspectRatio.divide(child.getWidth().divide(child.getHeight(), DIVISION_CONTEXT), DIVISION_CONTEXT)
        );

    }

    // Compares each edge of one rect with the opposite edge of the other in four pairs through Is;
    // neither argument is changed.
    public static boolean intersects(RelativeRectAccurate a, RelativeRectAccurate b) {
        return Is.value(a.left).lessThan(b.right) && Is.value(b.left).lessThan(a.right)
                && Is.value(a.top).lessThan(b.bottom) && Is.value(b.top).lessThan(a.bottom);
    }

    // Uses only the four edges, matching equals; BigDecimal hash codes depend on scale, so 0.5 and
    // 0.50 hash differently, consistent with equals.
    @Override
    public int hashCode() {
        int result = left.hashCode();
        result = 31 * result + top.hashCode();
        result = 31 * result + right.hashCode();
        result = 31 * result + bottom.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RelativeRectAccurate that = (RelativeRectAccurate) o;

        if (!left.equals(that.left)) {
            return false;
        }
        if (!top.equals(that.top)) {
            return false;
        }
        if (!right.equals(that.right)) {
            return false;
        }
        return bottom.equals(that.bottom);

    }

    @Override
    public String toString() {
        return "RelativeRect(" + left + ", " + top + ", " + right + ", " + bottom + ')';
    }

    // Gives "[left,top][right,bottom]" with each BigDecimal in its toString form.
    public String toCompactString() {
        return toCompactString(new StringBuilder(32));
    }

    // Clears the builder first so one builder can be reused across calls; its earlier content is
    // lost.
    public String toCompactString(StringBuilder stringBuilder) {
        stringBuilder.setLength(0);
        stringBuilder.append('[');
        stringBuilder.append(left);
        stringBuilder.append(',');
        stringBuilder.append(top);
        stringBuilder.append("][");
        stringBuilder.append(right);
        stringBuilder.append(',');
        stringBuilder.append(bottom);
        stringBuilder.append(']');
        return stringBuilder.toString();
    }

    // Writes the same layout as toCompactString directly to the writer, without a line break or
    // flush.
    public void printTo(PrintWriter printWriter) {
        printWriter.print('[');
        printWriter.print(left);
        printWriter.print(',');
        printWriter.print(top);
        printWriter.print("][");
        printWriter.print(right);
        printWriter.print(',');
        printWriter.print(bottom);
        printWriter.print(']');
    }

    public final boolean isInverted() {
        return Is.value(left).greaterOrEqual(right) || Is.value(top).greaterOrEqual(bottom);
    }

    // Exact subtraction without rounding; the result is negative when right lies before left.
    public final BigDecimal getWidth() {
        return right.subtract(left);
    }

    public final BigDecimal getHeight() {
        return bottom.subtract(top);
    }

    // Midpoint (left + right) * 0.5 rounded to seven digits; edges 0.2 and 0.6 give 0.4.
    public final BigDecimal getCenterX() {
        return left.add(right).multiply(HALF, DIVISION_CONTEXT);
    }

    public final BigDecimal getCenterY() {
        return top.add(bottom).multiply(HALF, DIVISION_CONTEXT);
    }

    // Resets only the edges; reference fields and aspect ratio keep their values.
    public void reset() {
        this.bottom = this.right = this.top = this.left = new BigDecimal("0");
    }


    // Delegates to intersectWith, so the stored edges become the overlap of old and new bounds and
    // can only shrink: from (0, 0, 1, 1), setBounds(0.2, 0.1, 1.5, 0.8) leaves (0.2, 0.1, 1, 0.8).
    public void setBounds(BigDecimal left,
                          BigDecimal top,
                          BigDecimal right,
                          BigDecimal bottom) {
        intersectWith(left, top, right, bottom, true);
    }

    public void intersectWith(BigDecimal left,
                              BigDecimal top,
                              BigDecimal right,
                              BigDecimal bottom, boolean performSafeCheck) {
        if (performSafeCheck) {
            BigDecimal newWidth = (new RelativeRectAccurate(left, top,
                    right, bottom, aspectRatio)).getWidth();
            BigDecimal oldWidth = this.getWidth();
            Is.value(newWidth).greaterOrEqual(oldWidth);
        }
        // BigDecimal max keeps the larger top and left and min the smaller right and bottom; when
        // the areas do not overlap, the result ends with left greater than right or top greater
        // than bottom.
        this.top = top.max(this.top);
        this.left = left.max(this.left);
        this.right = right.min(this.right);
        this.bottom = bottom.min(this.bottom);
    }

    // Replaces the stored reference before converting; a null relativTo keeps the previously
    // stored origin and size for the conversion.
    public void setRelativeBounds(RectF relativTo,
                                  float left,
                                  float top,
                                  float right,
                                  float bottom) {
        setReference(relativTo);
        this.left = toRelativeX(left);
        this.top = toRelativeY(top);
        this.right = toRelativeX(right);
        this.bottom = toRelativeY(bottom);
    }

    // Stores the values directly, without the overlap step that setBounds applies.
    public void setBoundsUnchecked(BigDecimal left,
                                   BigDecimal top,
                                   BigDecimal right,
                                   BigDecimal bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    // Copies only the four edges; aspect ratio and reference of this instance stay as they were.
    public void copyFrom(RelativeRectAccurate otherRect) {
        this.left = otherRect.left;
        this.top = otherRect.top;
        this.right = otherRect.right;
        this.bottom = otherRect.bottom;
    }

    public void setRelativeBounds(RectF relativTo, RectF bounds) {
        setRelativeBounds(relativTo, bounds.left, bounds.top,
                bounds.right, bounds.bottom);
    }

    public void setRelativeBounds(RectF relativTo, Rect bounds) {
        setRelativeBounds(relativTo, bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    // Exact additions on both edges of each axis, so width and height are unchanged.
    public void translate(BigDecimal dx, BigDecimal dy) {
        this.left = this.left.add(dx);
        this.top = this.top.add(dy);
        this.right = this.right.add(dx);
        this.bottom = this.bottom.add(dy);
    }

    // Right and bottom are shifted by the distance from the old left and top before those are
    // overwritten; in the other order the distance would be measured against the new values and be
    // zero. Example: (0.1, 0.2, 0.5, 0.6) moved to (0.3, 0.3) becomes (0.3, 0.3, 0.7, 0.7).
    public void moveTo(BigDecimal newLeft, BigDecimal newTop) {
        this.right = this.right.add(newLeft.subtract(left));
        this.bottom = this.bottom.add(newTop.subtract(top));
        this.left = newLeft;
        this.top = newTop;
    }

    // Positive values shrink the rect from both sides and negative ones grow it; width changes by
    // twice dx, so dx = 0.1 turns 0 to 1 into 0.1 to 0.9.
    public void inset(BigDecimal dx, BigDecimal dy) {
        this.left = this.left.add(dx);
        this.top = this.top.add(dy);
        this.right = this.right.subtract(dx);
        this.bottom = this.bottom.subtract(dy);
    }

    // Checks isInverted first, then tests x against left and right and y against top and bottom
    // through Is.
    public boolean containsPoint(BigDecimal x, BigDecimal y) {
        return !isInverted()
                && Is.value(x).greaterOrEqual(left) && Is.value(x).lessThan(right)
                && Is.value(y).greaterOrEqual(top) && Is.value(y).lessThan(bottom);
    }

    /**
     * Checks if the calling rectangle covers the given bounds.
     * An inverted calling rectangle never does.
     *
     * @param otherLeft   left of the bounding rectangle
     * @param otherTop    top of the bounding rectangle
     * @param otherRight  right of the bounding rectangle
     * @param otherBottom bottom of the bounding rectangle
     * @return true if the rectangle covers the bounds, false otherwise
     */

    public boolean isInside(BigDecimal otherLeft, BigDecimal otherTop, BigDecimal otherRight, BigDecimal otherBottom) {
        // The isInverted test applies only to this rect; the given bounds are compared edge by
        // edge without any order check of their own.
        return !isInverted()
                && Is.value(left).lessOrEqual(otherLeft) && Is.value(top).lessOrEqual(otherTop)
                && Is.value(right).greaterOrEqual(otherRight) && Is.value(bottom).greaterOrEqual(otherBottom);

    }


    public boolean isInside(RelativeRectAccurate bounds) {
        return isInside(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    // Delegates with the other rect's edges; other is not modified.
    public boolean tryIntersect(RelativeRectAccurate other) {
        return tryIntersect(other.left, other.top, other.right, other.bottom);
    }

    public boolean tryIntersect(BigDecimal left,
                                BigDecimal top,
                                BigDecimal right,
                                BigDecimal bottom) {
        // The four overlap tests run first, and only when all pass is any edge changed, so a false
        // return leaves this rect as it was.
        if (Is.value(this.left).lessThan(right)
                && Is.value(left).lessThan(this.right)
                && Is.value(this.top).lessThan(bottom)
                && Is.value(top).lessThan(this.bottom)) {

            // Each edge is replaced by the given value only when its own comparison passes, so
            // edges are updated independently of each other.
            if (Is.value(this.left).lessThan(left)) {
                this.left = left;
            }
            if (Is.value(this.top).lessThan(top)) {
                this.top = top;
            }
            if (Is.value(this.right).greaterThan(right)) {
                this.right = right;
            }
            if (Is.value(this.bottom).greaterThan(bottom)) {
                this.bottom = bottom;
            }
            return true;
        }

        return false;
    }

    // Writes the overlap of a and b into this rect with BigDecimal max and min. Each assignment
    // reads only the matching edges of a and b, so passing this as a or b still yields their
    // overlap; when the tests fail, this rect is untouched.
    public boolean setToIntersection(RelativeRectAccurate a, RelativeRectAccurate b) {
        if (Is.value(a.left).lessThan(b.right)
                && Is.value(b.left).lessThan(a.right)
                && Is.value(a.top).lessThan(b.bottom)
                && Is.value(b.top).lessThan(a.bottom)) {

            this.left = a.left.max(b.left);
            this.top = a.top.max(b.top);
            this.right = a.right.min(b.right);
            this.bottom = a.bottom.min(b.bottom);

            return true;
        }

        return false;
    }

    // Same four tests as tryIntersect, without changing anything.
    public boolean overlaps(BigDecimal left,
                            BigDecimal top,
                            BigDecimal right,
                            BigDecimal bottom) {

        return Is.value(this.left).lessThan(right)
                && Is.value(left).lessThan(this.right)
                && Is.value(this.top).lessThan(bottom)
                && Is.value(top).lessThan(this.bottom);

    }


    // Overwrites the stored reference with relativTo (a null keeps the old one), rounds each edge
    // to seven digits, maps it back and casts to int, which truncates toward zero. Example: left
    // 0.33333333 on width 100 from origin 0 becomes 0.3333333, then 33.33333, then 33.
    public Rect toRect(RectF relativTo) {
        setReference(relativTo);
        return new Rect((int) toFloatX(this.left.round(DIVISION_CONTEXT)),
                (int) toFloatY(this.top.round(DIVISION_CONTEXT)),
                (int) toFloatX(this.right.round(DIVISION_CONTEXT)),
                (int) toFloatY(this.bottom.round(DIVISION_CONTEXT)));
    }

    // Uses the Rect variant of setReference, so an empty or null relativTo keeps the earlier
    // reference.
    public Rect toRect(Rect relativTo) {
        setReference(relativTo);
        return new Rect((int) toFloatX(this.left.round(DIVISION_CONTEXT)),
                (int) toFloatY(this.top.round(DIVISION_CONTEXT)),
                (int) toFloatX(this.right.round(DIVISION_CONTEXT)),
                (int) toFloatY(this.bottom.round(DIVISION_CONTEXT)));
    }

    /**
     * Converts this relative rect to an absolute rect.
     *
     * @param relativTo the reference rect
     * @return the absolute rect
     */
    public Rect toOuterRect(RectF relativTo) {
        // Left and top are floored and right and bottom ceiled, so the integer rect encloses the
        // exact area. Example: with reference width 10 from origin 0, left 0.125 maps to 1.25 and
        // floors to 1, and right 0.875 maps to 8.75 and ceils to 9.
        setReference(relativTo);
        BigDecimal l = this.left.multiply(referenceWidth, DIVISION_CONTEXT).add(originX).setScale(0, FLOOR_CONTEXT.getRoundingMode());
        BigDecimal t = this.top.multiply(referenceHeight, DIVISION_CONTEXT).add(originY).setScale(0, FLOOR_CONTEXT.getRoundingMode());
        BigDecimal r = this.right.multiply(referenceWidth, DIVISION_CONTEXT).add(originX).setScale(0, CEILING_CONTEXT.getRoundingMode());
        BigDecimal b = this.bottom.multiply(referenceHeight, DIVISION_CONTEXT).add(originY).setScale(0, CEILING_CONTEXT.getRoundingMode());

        // The values already have scale 0, so for magnitudes up to 2^24 the float conversion and
        // int cast return the same whole number.
        return new Rect((int) l.floatValue(), (int) t.floatValue(), (int) r.floatValue(), (int) b.floatValue());

    }

    /**
     * Converts this relative rect to an absolute rect.
     *
     * @param relativTo the reference rect
     * @return the absolute rect
     */
    public Rect toOuterRect(Rect relativTo) {
        // Same as the RectF overload, but an empty or null Rect is ignored by setReference and the
        // earlier reference applies.
        setReference(relativTo);
        BigDecimal l = this.left.multiply(referenceWidth, DIVISION_CONTEXT).add(originX).setScale(0, FLOOR_CONTEXT.getRoundingMode());
        BigDecimal t = this.top.multiply(referenceHeight, DIVISION_CONTEXT).add(originY).setScale(0, FLOOR_CONTEXT.getRoundingMode());
        BigDecimal r = this.right.multiply(referenceWidth, DIVISION_CONTEXT).add(originX).setScale(0, CEILING_CONTEXT.getRoundingMode());
        BigDecimal b = this.bottom.multiply(referenceHeight, DIVISION_CONTEXT).add(originY).setScale(0, CEILING_CONTEXT.getRoundingMode());

        return new Rect((int) l.floatValue(), (int) t.floatValue(), (int) r.floatValue(), (int) b.floatValue());

    }

    // Unlike toRect, the edges are not rounded before mapping and are passed as floats to
    // MultiRect.create.
    public MultiRect toMultiRect(Rect relativTo) {
        setReference(relativTo);
        return MultiRect.create(toFloatX(this.left), toFloatY(this.top),
                toFloatX(this.right), toFloatY(this.bottom));
    }

    // Float result without integer truncation; the stored reference is replaced by relativTo as in
    // toRect.
    public RectF toRectF(Rect relativTo) {
        setReference(relativTo);
        return new RectF(toFloatX(this.left), toFloatY(this.top),
                toFloatX(this.right), toFloatY(this.bottom));
    }

    public RectF toRectF(RectF relativTo) {
        setReference(relativTo);
        return new RectF(toFloatX(this.left), toFloatY(this.top),
                toFloatX(this.right), toFloatY(this.bottom));
    }

    // Scales about relative point 0, the reference's origin, not the rect's center: (0.1, 0.1,
    // 0.3, 0.3) times 2 becomes (0.2, 0.2, 0.6, 0.6).
    public void scale(BigDecimal scale) {
        this.bottom = this.bottom.multiply(scale, DIVISION_CONTEXT);
        this.left = this.left.multiply(scale, DIVISION_CONTEXT);
        this.right = this.right.multiply(scale, DIVISION_CONTEXT);
        this.top = this.top.multiply(scale, DIVISION_CONTEXT);

    }

    // Keeps the center and scales the half sizes: (0.2, 0.2, 0.6, 0.6) with scale 2 has center 0.4
    // and half size 0.2, giving (0, 0, 0.8, 0.8).
    public void scaleAboutCenter(BigDecimal scale) {
        BigDecimal centerX = getCenterX();
        BigDecimal centerY = getCenterY();
        BigDecimal halfWidth = getWidth().multiply(HALF, DIVISION_CONTEXT);
        BigDecimal halfHeight = getHeight().multiply(HALF, DIVISION_CONTEXT);
        left = centerX.subtract(halfWidth.multiply(scale, DIVISION_CONTEXT));
        top = centerY.subtract(halfHeight.multiply(scale, DIVISION_CONTEXT));
        right = centerX.add(halfWidth.multiply(scale, DIVISION_CONTEXT));
        bottom = centerY.add(halfHeight.multiply(scale, DIVISION_CONTEXT));

    }

    /**
     * Grows this rect to cover the given bounds; an empty or inverted rect takes them as they are.
     * Empty or inverted bounds are ignored.
     *
     * @param other bounds to cover
     */
    public void setClamped(RelativeRectAccurate other) {
        setClamped(other.left, other.top, other.right, other.bottom);
    }

    // The outer test skips bounds that fail its order checks; the inner test decides whether this
    // rect is widened edge by edge or, when it fails its own order check, replaced by the bounds
    // wholesale.
    public void setClamped(BigDecimal left, BigDecimal top, BigDecimal right, BigDecimal bottom) {
        if (Is.value(left).lessThan(right) && Is.value(top).lessThan(bottom)) {
            if (Is.value(this.left).lessThan(this.right) && Is.value(this.top).lessThan(this.bottom)) {
                if (Is.value(this.left).greaterThan(left)) {
                    this.left = left;
                }
                if (Is.value(this.top).greaterThan(top)) {
                    this.top = top;
                }
                if (Is.value(this.right).lessThan(right)) {
                    this.right = right;
                }
                if (Is.value(this.bottom).lessThan(bottom)) {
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

    // For each axis at most one edge is replaced by the coordinate: because of the else-if, the
    // right or bottom comparison runs only when the left or top one fails.
    public void clampOrigin(BigDecimal x, BigDecimal y) {
        if (Is.value(x).lessThan(this.left)) {
            this.left = x;
        } else
        if (Is.value(x).greaterThan(this.right)) {
            this.right = x;
        }

        if (Is.value(y).lessThan(this.top)) {
            this.top = y;
        } else
        if (Is.value(y).greaterThan(this.bottom)) {
            this.bottom = y;
        }
    }

    // Swaps an axis's edges when the Is comparison reports left over right or top over bottom; the
    // temporary keeps the overwritten value.
    public void normalize() {

        if(Is.value(this.left).greaterThan( this.right)) {
           BigDecimal temp = this.left;
           this.left = this.right;
           this.right = temp;
        }
        if(Is.value(this.top).greaterThan( this.bottom)) {
            BigDecimal temp = this.top;
            this.top = this.bottom;
            this.bottom = temp;
        }
    }

    /**
     * Fits the source size centered into the target area and returns the result relative to that area.
     */
    @NonNull
    public static RelativeRectAccurate fromFloats(float sourceWidth, float sourceHeight,
                                                  float targetWidth, float targetHeight) {
        // Any zero size returns the full target (0, 0, 1, 1) with aspect ratio ONE, before the
        // divisions below could throw on a zero divisor.
        if (targetWidth == 0.0f || targetHeight == 0.0f || sourceWidth == 0.0f || sourceHeight == 0.0f) {
            return new RelativeRectAccurate(ZERO, ZERO, ONE, ONE, ONE);
        }

        BigDecimal scaledWidth = new BigDecimal(sourceWidth);
        BigDecimal scaledHeight = new BigDecimal(sourceHeight);
        BigDecimal destWidth = new BigDecimal(targetWidth);
        BigDecimal destHeight = new BigDecimal(targetHeight);

        // Scale factors for fitting the source width and height into the target; the branch below
        // compares them to pick which axis is matched to the target.
        BigDecimal horizontalScale = destWidth.divide(scaledWidth, DIVISION_CONTEXT);
        BigDecimal verticalScale = destHeight.divide(scaledHeight, DIVISION_CONTEXT);

        if (Is.value(scaledWidth).notEqualTo(RelativeRectAccurate.ZERO) || Is.value(scaledHeight).notEqualTo(RelativeRectAccurate.ZERO)) {

            // The first branch sets the width to the target and the height to sourceHeight *
            // targetWidth / sourceWidth; the second does the reverse. Example: source 200 by 100
            // into 100 by 100 takes the first branch, giving width 100 and height 100 * 100 / 200
            // = 50.
            if (Is.value(horizontalScale)
                    .lessOrEqual(verticalScale)) {
                scaledHeight = scaledHeight
                        .multiply(destWidth, DIVISION_CONTEXT)
                        .divide(scaledWidth, DIVISION_CONTEXT);
                scaledWidth = destWidth;
            } else {
                scaledWidth = scaledWidth
                        .multiply(destHeight, DIVISION_CONTEXT)
                        .divide(scaledHeight, DIVISION_CONTEXT);
                scaledHeight = destHeight;
            }
        }

        BigDecimal left;
        BigDecimal top;
        // The axis that matched the target starts at 0 and the other is centered by half the
        // leftover space: continuing the example, top = (100 - 50) * 0.5 = 25.
        if (Is.value(scaledWidth).equalTo(destWidth)) {
            left = ZERO;
            top = destHeight
                    .subtract(scaledHeight)
                    .multiply(HALF, DIVISION_CONTEXT);
        } else
        if (Is.value(scaledHeight).equalTo(destHeight)) {
            left = destWidth
                    .subtract(scaledWidth)
                    .multiply(HALF, DIVISION_CONTEXT);
            top = ZERO;
        } else {
            left = destWidth
                    .subtract(scaledWidth)
                    .multiply(HALF, DIVISION_CONTEXT);
            top = destHeight
                    .subtract(scaledHeight)
                    .multiply(HALF, DIVISION_CONTEXT);
        }

        // Edges are divided by the target size for a relative result, (0, 0.25, 1, 0.75) in the
        // example, with aspect ratio 100 / 100 = 1.
        BigDecimal right = left.add(scaledWidth);
        BigDecimal bottom = top.add(scaledHeight);
        return new RelativeRectAccurate(left.divide(destWidth, DIVISION_CONTEXT), top.divide(destHeight, DIVISION_CONTEXT),
                right.divide(destWidth, DIVISION_CONTEXT), bottom.divide(destHeight, DIVISION_CONTEXT),
                destWidth.divide(destHeight, DIVISION_CONTEXT));
    }

    // Ratio of this aspect ratio to another at seven digits; a zero argument makes
    // BigDecimal.divide throw ArithmeticException.
    public BigDecimal getAspectRatioFor(BigDecimal otherAspectRatio) {
        return aspectRatio.divide(otherAspectRatio, DIVISION_CONTEXT);
    }

    // Nine values in a fixed order that the Parcel constructor mirrors; writeSerializable stores
    // each BigDecimal through Java serialization.
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(left);
        parcel.writeSerializable(top);
        parcel.writeSerializable(right);
        parcel.writeSerializable(bottom);

        parcel.writeSerializable(originX);
        parcel.writeSerializable(originY);
        parcel.writeSerializable(referenceWidth);
        parcel.writeSerializable(referenceHeight);
        parcel.writeSerializable(aspectRatio);
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so no content flags are
        // reported.
        return 0;
    }
}
