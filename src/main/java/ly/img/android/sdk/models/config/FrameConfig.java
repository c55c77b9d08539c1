package ly.img.android.sdk.models.config;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.annotation.StringRes;

import java.math.BigDecimal;
import java.math.MathContext;

import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.ImageSize;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.chunk.RelativeRectAccurate;
import ly.img.android.sdk.models.chunk.RelativeRectFast;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.frame.CustomPatchFrameConfig;
import ly.img.android.sdk.operator.export.ChunkIntermediary;
import ly.img.android.sdk.utils.Is;

/**
 * A frame is one of three kinds: image based (single or dual), custom patch, or empty. Every
 * geometry method returns an identity result for the last two.
 */
public class FrameConfig extends AbstractConfig implements FrameConfigInterface {

    /**
     * Defines a range for comparing two aspect ratios
     * If the compared value and the aspect of this frame are within the range they will be seen as equal
     */
    public static double tolerance = 0.01;
    /**
     * The parcelable creator to implement the parcelable protocol.
     */
    public static final Parcelable.Creator<FrameConfig> CREATOR = new Parcelable.Creator<FrameConfig>() {
        @Override
        public FrameConfig createFromParcel(final Parcel source) {
            return new FrameConfig(source);
        }

        @Override
        public FrameConfig[] newArray(final int size) {
            return new FrameConfig[size];
        }
    };
    @Nullable
    private final ImageSource image;
    @Nullable
    private final ImageSource secondaryImage;
    /**
     * hashCode is just this id. Both custom patch constructors use Integer.MIN_VALUE and create()
     * uses -1, so those frames are told apart only by the other fields in equals.
     */
    private final int id;
    private final boolean dual;
    /**
     * A non-null customPatch makes isCustomPatchOrEmpty true. The rect and transformation methods
     * then return the input rect or an identity transform instead of using the frame image.
     */
    private CustomPatchFrameConfig customPatch = null;
    /**
     * Filled lazily by getFrameRect with the very Rect held in imageRect. After that call both
     * fields refer to the same object, so changing one changes the other.
     */
    @Nullable
    private Rect frameRect;
    @Nullable
    private Rect imageRect = null;
    /**
     * It is 1 for every image and empty frame, which makes hasFixedAspectRatio true for them. Only
     * custom patch frames pass their own value, and -1 means no fixed ratio.
     */
    private final float aspectRatio;
    private final AspectConfigInterface aspectConfig;

    /**
     * Create a dual frame config based on a aspect config and its drawable resources
     *
     * @param identifier             a unique identifier used to store the frame choice
     * @param titleResource          The title of the frame must be a string resource ID
     * @param iconResource           The drawable resource to display in some list as icon
     * @param imageResource          The drawable resource to display the frame
     * @param secondaryImageResource The drawable resource to display the secondary frame
     * @param aspectConfig           The aspectConfig of the frame if you wanna force a special crop ration or change it
     * @param id                     The frame id
     */
    public FrameConfig(
            @Nullable final String identifier,
            @StringRes final int titleResource,
            @DrawableRes final int iconResource,
            @DrawableRes final int imageResource,
            @DrawableRes final int secondaryImageResource,
            @Nullable final AspectConfigInterface aspectConfig,
            final int id
    ) {
        super(titleResource, iconResource);
        this.identifier = identifier;
        this.image = ImageSource.create(imageResource);
        this.secondaryImage = ImageSource.create(secondaryImageResource);
        this.frameRect = null;
        this.aspectConfig = aspectConfig;

        this.aspectRatio = 1.0f;
        this.dual = true;

        this.id = id;

        image.logErrorIfScaledResource();
    }

    /**
     * Create a frame config without any frame image.
     */
    private FrameConfig(
            @Nullable final String identifier,
            @StringRes final int titleResource,
            @DrawableRes final int iconResource,
            final int id
    ) {
        super(titleResource, iconResource);
        this.identifier = identifier;
        this.image = null;
        this.secondaryImage = null;
        this.frameRect = null;
        this.aspectConfig = null;
        this.aspectRatio = 1.f;

        this.dual = false;
        this.id = id;

    }

    /**
     * Create a frame config based on a aspect config and its drawable resource
     *
     * @param identifier    a unique identifier used to store the frame choice
     * @param titleResource The title of the frame must be a string resource ID
     * @param iconResource  The drawable resource to display in some list as icon
     * @param imageResource The drawable resource to display the frame
     * @param aspectConfig  The aspectConfig of the frame if you wanna force a special crop ration or change it
     * @param id            The frame id
     */
    public FrameConfig(
            @Nullable final String identifier,
            @StringRes final int titleResource,
            @DrawableRes final int iconResource,
            @DrawableRes final int imageResource,
            @Nullable final AspectConfigInterface aspectConfig,
            final int id
    ) {
        super(titleResource, iconResource);
        this.identifier = identifier;
        this.image = ImageSource.create(imageResource);
        this.secondaryImage = null;
        this.frameRect = null;
        this.aspectConfig = aspectConfig;
        this.aspectRatio = 1.f;

        this.dual = false;
        this.id = id;

        image.logErrorIfScaledResource();
    }

    /**
     * Create a frame config based on a custom patch frame
     *
     * @param identifier  a unique identifier used to store the frame choice
     * @param titleRes    The title of the frame must be a string resource ID
     * @param iconRes     The drawable resource to display in some list as icon
     * @param frameConfig The CustomPatchFrameConfig defining the custom patch frame.
     * @param aspectRatio The aspect ratio of this frame
     * @param id          The frame id
     */
    private FrameConfig(
            @Nullable final String identifier,
            @StringRes final int titleRes,
            @DrawableRes final int iconRes,
            final CustomPatchFrameConfig frameConfig,
            final float aspectRatio,
            final int id
    ) {
        super(titleRes, iconRes);
        this.identifier = identifier;
        this.image = null;
        this.secondaryImage = null;
        this.frameRect = null;
        this.aspectConfig = null;
        this.customPatch = frameConfig;
        this.aspectRatio = aspectRatio;

        this.dual = false;
        this.id = id;
    }

    /**
     * Create a frame config based on a custom patch frame without a fixed aspect ratio
     *
     * @param identifier  a unique identifier used to store the frame choice
     * @param titleRes    The title of the frame must be a string resource ID
     * @param iconRes     The drawable resource to display in some list as icon
     * @param frameConfig The CustomPatchFrameConfig defining the custom patch frame.
     */
    public FrameConfig(
            @Nullable final String identifier,
            @StringRes final int titleRes,
            @DrawableRes final int iconRes,
            final CustomPatchFrameConfig frameConfig
    ) {
        // The -1 ratio makes hasFixedAspectRatio false. Integer.MIN_VALUE is shared by every
        // custom patch frame, so their hash codes all collide.
        this(identifier, titleRes, iconRes, frameConfig, -1.0f, Integer.MIN_VALUE);
    }

    /**
     * Create a frame config based on a custom patch frame and a fixed aspect ratio.
     *
     * @param identifier  a unique identifier used to store the frame choice
     * @param titleRes    The title of the frame must be a string resource ID
     * @param iconRes     The drawable resource to display in some list as icon
     * @param frameConfig The CustomPatchFrameConfig defining the custom patch frame.
     * @param aspectRatio The aspect ratio of this frame
     */
    public FrameConfig(
            @Nullable final String identifier,
            @StringRes final int titleRes,
            @DrawableRes final int iconRes,
            final CustomPatchFrameConfig frameConfig,
            final float aspectRatio
    ) {
        this(identifier, titleRes, iconRes, frameConfig, aspectRatio, Integer.MIN_VALUE);
    }

    /**
     * Create a simple frame without images from a string resource id and an icon resource id.
     *
     * @param titleResource the string resource id for a name
     * @param iconRes       drawable or raw resource id of the icon
     * @return frame description
     * @see #FrameConfig(String, int, int, int)
     */
    public static FrameConfig create(
            @StringRes final int titleResource,
            @DrawableRes @RawRes int iconRes
    ) {
        // All frames made here share id -1, no images, ratio 1 and no patch. equals therefore
        // treats them as equal whatever their title or icon.
        return new FrameConfig(null, titleResource, iconRes, -1);
    }

    /**
     * Returns the main ImageSource of this frame
     *
     * @return returns the main ImageSource of this frame
     * @see #dual if false this is the only ImageSource
     */
    @Override
    @Nullable
    public ImageSource getImage() {
        return image;
    }

    /**
     * Returns the secondary ImageSource of this frame or null if the frame is not a dual frame.
     *
     * @return returns the secondary ImageSource of this frame or null
     * @see #dual if it is false this returns null
     */
    @Override
    @Nullable
    public ImageSource getSecondaryImage() {
        return secondaryImage;
    }

    /**
     * If the frame is a dual frame.
     * If a frame is dual then there are also two ImageSources.
     *
     * @return returns true if the frame is a dual frame; otherwise false.
     * @see #getSecondaryImage()
     * @see #getImage()
     */
    @Override
    public boolean isDual() {
        return dual;
    }

    /**
     * Simple check if this frame is a empty frame.
     * Empty means that this frame has neither an image nor a custom patch
     *
     * @return true if the frame is empty; otherwise false.
     */
    @Override
    public boolean isEmpty() {
        // Dual frames always hold an image, so only create() frames and custom patch frames can
        // have a null image.
        return image == null && customPatch == null;
    }

    /**
     * Get the native original frame bounds, lazily taken from {@link #getImageRect()}
     *
     * @return Returns the frame native bounds, without the scale and translate applied.
     */
    @Override
    public Rect getFrameRect() {
        // After this first assignment frameRect and imageRect are the same Rect instance.
        if (frameRect == null) {
            frameRect = getImageRect();
        }
        return frameRect;
    }

    /**
     * Get the {@link CustomPatchFrameConfig} of the frame. If the frame has no custom patch
     * the function will return null
     *
     * @return the custom patch frame configuration
     */
    @Override
    public CustomPatchFrameConfig getCustomPatchConfig() {
        return customPatch;
    }

    /**
     * Get the {@link #getUnionRect()} scaled by {@link #getScale(Rect)} and translated so that
     * the scaled {@link #getFrameRect()} is centered inside the screenRect.
     *
     * @param screenRect The outer Rect of the scaled image
     * @return the scaled and translated union rect
     */
    @Override
    public Rect getOuterRect(final Rect screenRect) {
        // A fresh copy is returned, so the caller may modify it without touching screenRect.
        if (isCustomPatchOrEmpty()) {
            return new Rect(screenRect);
        }
        Rect union = getUnionRect();
        Rect frame = getFrameRect();
        float scale = getScale(screenRect);

        RectF frameF = new RectF(frame);
        RectF unionF = new RectF(union);

        frameF = ChunkIntermediary.scaleRectF(frameF, scale);
        unionF = ChunkIntermediary.scaleRectF(unionF, scale);

        // This centers the scaled frame in screenRect and moves the union with it. Example: screen
        // 0,0,100,100 and frame 200x100 give scale 0.5 and frame 100x50, so the offset is x 0 and
        // y (100-50)/2 = 25.
        unionF.offset(
                screenRect.left - frameF.left + (screenRect.width() - frameF.width()) / 2,
                screenRect.top - frameF.top + (screenRect.height() - frameF.height()) / 2
        );

        // The variable is reused to hold the result, which is taken from RectRecycler rather than
        // from the cached frame rect. Rounding into it leaves frameRect unchanged.
        frame = RectRecycler.obtain();
        unionF.round(frame);

        return frame;
    }

    /**
     * Transforms the input RelativeRectFast into the
     * corresponding RelativeRectAccurate relative to {@link #getUnionRect()}.
     *
     * @param positionRect The scaled and translated RelativeRectFast
     * @return the RelativeRect of positionRect based on {@link #getUnionRect()}
     */
    @Override
    public RelativeRectAccurate getOuterRelativeRect(final RelativeRectFast positionRect) {
        if (isCustomPatchOrEmpty()) {
            return new RelativeRectAccurate(positionRect);
        }
        Rect union = getUnionRect();
        Rect frame = getFrameRect();

        // The frame is taken relative to itself, so its relative values describe the frame as a
        // whole.
        RelativeRectAccurate frameRel = new RelativeRectAccurate(frame, frame);
        RelativeRectAccurate result = new RelativeRectAccurate(frame, union);

        // This is the relative counterpart of getOuterRect. The shift is the left/top difference
        // plus the size difference times HALF, computed with BigDecimal in DIVISION_CONTEXT.
        result.translate(
                new BigDecimal(positionRect.getLeft())
                        .subtract(frameRel.getLeft())
                        .add(
                                new BigDecimal(positionRect.getWidth())
                                        .subtract(frameRel.getWidth())
                                        .multiply(RelativeRectAccurate.HALF, RelativeRectAccurate.DIVISION_CONTEXT)
                        ),
                new BigDecimal(positionRect.getTop())
                        .subtract(frameRel.getTop())
                        .add(
                                new BigDecimal(positionRect.getHeight())
                                        .subtract(frameRel.getHeight())
                                        .multiply(RelativeRectAccurate.HALF, RelativeRectAccurate.DIVISION_CONTEXT)
                        )
        );

        return result;
    }

    /**
     * Get the {@link #getFrameRect()} scaled by {@link #getScale(Rect)}
     * and offset by half of the size difference to the screenRect.
     *
     * @param screenRect the outer rect
     * @return the scaled and translated frame rect
     */
    @Override
    public Rect getInnerRect(final Rect screenRect) {
        if (isCustomPatchOrEmpty()) {
            return RectRecycler.obtainCopy(screenRect);
        }

        Rect frame = getFrameRect();
        float scale = getScale(screenRect);
        frame = ChunkIntermediary.scaleRect(frame, scale);

        // Integer division truncates the half difference. For example, a width difference of 25
        // gives an offset of 12, not 12.5.
        frame.offset(
                screenRect.left - frame.left + (screenRect.width() - frame.width()) / 2,
                screenRect.top - frame.top + (screenRect.height() - frame.height()) / 2
        );

        return frame;
    }

    /**
     * A float value greater then {@code 0}
     * if this frame has a fixed aspect ratio.
     *
     * @return a negative value means no aspect ratio is defined
     */
    @Override
    public float getFixedAspectRatio() {
        return aspectRatio;
    }

    /**
     * Returns true if this frame defines a fixed aspect ratio.
     *
     * @return true if {@link #getFixedAspectRatio()} is greater than 0; otherwise false.
     */
    @Override
    public boolean hasFixedAspectRatio() {
        // A ratio of 0 also counts as not fixed. Only strictly positive values do.
        return aspectRatio > 0;
    }

    /**
     * Returns true if this frame defines a free aspect ratio.
     *
     * @return true if there is no aspect config or the aspect config is free; otherwise false.
     */
    @Override
    public boolean isFreeAspect() {
        return aspectConfig == null || aspectConfig.isFreeCrop();
    }

    /**
     * @return always false
     */
    @Override
    public boolean ignoresAspect() {
        return false;
    }

    /**
     * Get the aspect ratio of the aspect config if its fixed
     * Or the aspect ratio of the frame based on the {@link #getFrameRect()}
     * If this frame has a custom patch or is empty
     * this method will always return null
     *
     * @return the aspect ratio
     */
    @Override
    public BigDecimal getAspect() {
        // Callers must handle null here for custom patch and empty frames.
        if (isCustomPatchOrEmpty()) {
            return null;
        } else if (aspectConfig == null || aspectConfig.isFreeCrop()) {
            // No fixed aspect config, use the frame aspect
            return getFrameAspect();
        } else {
            // Give the aspect config of this frame
            return aspectConfig.getAspect();
        }
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }

    /**
     * If this frame has a custom patch or is empty.
     *
     * @return true if this frame has a custom patch or is empty; otherwise false.
     */
    @Override
    public boolean isCustomPatchOrEmpty() {
        return customPatch != null || isEmpty();
    }

    /**
     * Creates a relative rect to the {@link #getFrameRect()} scaled by
     * {@link #scaleFor(RelativeRectFast)} and offset by half of the size difference.
     * <p>
     * If {@link #isCustomPatchOrEmpty()} this will return the input
     * {@code position} as RelativeRectAccurate.
     *
     * @param position The scaled and translated RelativeRectFast
     * @return the relative transformation by {@link #getFrameRect()}
     */
    @Override
    public RelativeRectAccurate getInnerRelativeRect(final RelativeRectFast position) {
        if (isCustomPatchOrEmpty()) {
            return new RelativeRectAccurate(position);
        }

        Rect frame = getFrameRect();
        BigDecimal scale = scaleFor(position);
        RelativeRectAccurate frameRel = new RelativeRectAccurate(frame, frame);
        // Scale first, then center. The centering offset uses the already scaled width and height.
        frameRel.scale(scale);
        frameRel.translate(
                new BigDecimal(position.getWidth())
                        .subtract(frameRel.getWidth())
                        .multiply(RelativeRectAccurate.HALF, RelativeRectAccurate.DIVISION_CONTEXT)
                        .negate(),

                new BigDecimal(position.getHeight())
                        .subtract(frameRel.getHeight())
                        .multiply(RelativeRectAccurate.HALF, RelativeRectAccurate.DIVISION_CONTEXT)
                        .negate()
        );
        return frameRel;
    }

    /**
     * @return The aspect ratio (width / height) of the frame based on the {@link #getFrameRect()}
     */
    @Override
    public BigDecimal getFrameAspect() {
        Rect rect = getFrameRect();
        // DECIMAL32 keeps 7 significant digits, so 1920x1080 gives 1.777778. A zero-height frame
        // rect makes BigDecimal.divide throw ArithmeticException.
        return new BigDecimal(rect.width())
                .divide(new BigDecimal(rect.height()), MathContext.DECIMAL32);
    }

    /**
     * Return the native bounds of {@link #image}
     *
     * @return the native image bounds of {@link #image}, empty if there is no image
     */
    public Rect getImageRect() {
        if (imageRect == null) {
            // With no image the bounds come from ImageSize.EMPTY. The result is cached, so a later
            // change in the image size is not picked up.
            ImageSize size = image != null ? image.getSize() : ImageSize.EMPTY;
            imageRect = RectRecycler.obtain(0, 0, size.width, size.height);
        }

        return imageRect;
    }

    /**
     * Returns the scale to fit the {@link #getFrameRect()} into the input rect {@code r}.
     * If {@code r} is relatively narrower than the frame rect it scales by width, otherwise by height.
     *
     * @param r the rect of the outer view or window the frame
     *          should fit into
     * @return the scale factor
     */
    @Override
    public float getScale(final Rect r) {
        Rect frame = getFrameRect();
        // The frame is fitted by the tighter side. A 100x100 rect and a 200x100 frame give ratios
        // 1 < 2, so the scale is 100/200 = 0.5. These are float divisions, so a zero height gives
        // Infinity or NaN instead of throwing.
        if ((float) r.width() / r.height() < (float) frame.width() / frame.height()) {
            return (float) r.width() / frame.width();
        }
        return (float) r.height() / frame.height();
    }

    /**
     * Returns the scale difference of the relativeRect and
     * the {@link #getFrameRect()}.
     *
     * @param relativeRect the relative rect which transforms the
     *                     image rect in the view.
     * @return the width or height of the relativeRect in relation to the frame rect
     */
    public BigDecimal scaleFor(final RelativeRectFast relativeRect) {
        Rect frame = getFrameRect();
        RelativeRectFast frameRelative = new RelativeRectFast(frame, frame);
        BigDecimal ratio = new BigDecimal(relativeRect.getAspectRatio());
        BigDecimal frameRatio = new BigDecimal(frameRelative.getAspectRatio());

        // This is the same fit rule as getScale, done in BigDecimal with
        // RelativeRectAccurate.DIVISION_CONTEXT.
        return Is.that(ratio).lessThan(frameRatio)
                ? new BigDecimal(relativeRect.getWidth())
                .divide(new BigDecimal(frameRelative.getWidth()), RelativeRectAccurate.DIVISION_CONTEXT)
                : new BigDecimal(relativeRect.getHeight())
                .divide(new BigDecimal(frameRelative.getHeight()), RelativeRectAccurate.DIVISION_CONTEXT);
    }

    /**
     * Returns a transformation as {@code {translateX, translateY, scale}}
     * that maps the {@link #getUnionRect()} onto the {@link #getFrameRect()}.
     * If {@link #isCustomPatchOrEmpty()} it is the identity {@code {0, 0, 1}}.
     *
     * @return the translation and scale
     */
    @Override
    public float[] getTransformation() {
        if (isCustomPatchOrEmpty()) {
            // x, y, scale
            return new float[]{0, 0, 1};
        }

        Rect union = getUnionRect();
        Rect frame = getFrameRect();

        // When the union equals the frame, the ratios are equal and the height branch gives scale
        // 1. The translation is then the frame origin, for example 0,0.
        float imageRatio = ((float) union.width()) / union.height();
        float frameRatio = ((float) frame.width()) / frame.height();

        final float scale;
        if (imageRatio < frameRatio) {
            // Scale by width
            scale = ((float) frame.width()) / union.width();
        } else {
            // Scale by height
            scale = ((float) frame.height()) / union.height();
        }

        // The translation is the frame origin multiplied by the scale, in scaled units.
        return new float[]{
                (frame.left * scale),
                (frame.top * scale),
                scale
        };
    }

    /**
     * Does this represent the same aspect ratio?
     *
     * @param config the aspect config to compare
     * @return if the aspect config represents the same aspect ratio
     */
    @Override
    public boolean hasSameAspect(@Nullable final AspectConfigInterface config) {
        // The same instance is accepted at once, before any aspect is computed.
        return this == config || config != null && Is.that(config.getAspect()).equalTo(getAspect());
    }

    /**
     * Does this represent the same aspect ratio?
     *
     * @param aspect the aspectRatio value to compare
     * @return if the value is within {@link #tolerance} of the aspect ratio
     */
    @Override
    public boolean hasAspect(@Nullable final double aspect) {
        // The tolerance is an absolute difference. 1.78 against 1.777778 differs by about 0.0022,
        // so it matches with the default 0.01.
        BigDecimal ownAspect = getAspect();
        return ownAspect != null && Math.abs(aspect - ownAspect.doubleValue()) < FrameConfig.tolerance;
    }

    /**
     * @param o The object to check if it is equal with this config
     * @see #hashCode()
     */
    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FrameConfig that = (FrameConfig) o;

        // Title, icon, identifier, aspectConfig and dual are not compared. Two frames differing
        // only in those are equal.
        return id == that.id
                && (image != null
                ? image.equals(that.image)
                : that.image == null
        ) && (secondaryImage != null
                ? secondaryImage.equals(that.secondaryImage)
                : that.secondaryImage == null
        )
                && aspectRatio == that.aspectRatio
                && (customPatch != null
                ? customPatch.equals(that.customPatch)
                : that.customPatch == null
        );
    }

    /**
     * @see #equals(Object)
     */
    @Override
    public int hashCode() {
        // This is consistent with equals, because equal frames always share an id.
        return id;
    }

    /**
     * @return {@link ly.img.android.R.layout#imgly_list_item_frame}
     */
    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_frame;
    }

    @Override
    public int getPackId() {
        return 0;
    }

    /**
     * Return the union rect of {@link #getImageRect()} and {@link #getFrameRect()}.
     *
     * @return the union rect of {@link #getImageRect()} and {@link #getFrameRect()}
     */
    public Rect getUnionRect() {
        Rect imageRect = getImageRect();
        Rect frame = getFrameRect();

        return RectRecycler.obtain(
                Math.min(imageRect.left, frame.left),
                Math.min(imageRect.top, frame.top),
                Math.max(imageRect.right, frame.right),
                Math.max(imageRect.bottom, frame.bottom)
        );
    }

    /**
     * @return the frame id
     */
    @Override
    public int getFrameId() {
        return id;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public boolean isSelectable() {
        // Frames are never selectable, unlike fonts and overlays.
        return false;
    }


    // Parcelable Methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The base class state is written first and read first by super(in). All later fields must
        // keep this exact order on both sides.
        super.writeToParcel(dest, flags);
        dest.writeByte(this.dual ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.image, flags);
        dest.writeParcelable(this.secondaryImage, flags);
        dest.writeParcelable(this.aspectConfig, flags);
        // frameRect and imageRect are written separately. After unparceling they are two distinct
        // Rect objects, no longer the same instance.
        dest.writeParcelable(this.frameRect, flags);
        dest.writeInt(this.id);
        dest.writeParcelable(this.customPatch, flags);
        dest.writeFloat(this.aspectRatio);
        dest.writeParcelable(this.imageRect, flags);
    }

    /**
     * Reads in the same order as writeToParcel, starting with the base class state.
     */
    protected FrameConfig(final Parcel in) {
        super(in);
        this.dual = in.readByte() != 0;
        this.image = in.readParcelable(ImageSource.class.getClassLoader());
        this.secondaryImage = in.readParcelable(ImageSource.class.getClassLoader());
        this.aspectConfig = in.readParcelable(AspectConfigInterface.class.getClassLoader());
        this.frameRect = in.readParcelable(Rect.class.getClassLoader());
        this.id = in.readInt();
        this.customPatch = in.readParcelable(CustomPatchFrameConfig.class.getClassLoader());
        this.aspectRatio = in.readFloat();
        this.imageRect = in.readParcelable(Rect.class.getClassLoader());
    }
}
