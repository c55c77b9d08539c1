package ly.img.android.sdk.models.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.annotation.StringRes;

import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;

/**
 * A sticker drawn from a single ImageSource. optionMode tells the UI what follows once the sticker
 * is picked.
 */
public class ImageStickerConfig extends AbstractConfig implements StickerConfigInterface {
    public static final Parcelable.Creator<ImageStickerConfig> CREATOR = new Parcelable.Creator<ImageStickerConfig>() {
        @Override
        public ImageStickerConfig createFromParcel(final Parcel source) {
            return new ImageStickerConfig(source);
        }

        @Override
        public ImageStickerConfig[] newArray(final int size) {
            return new ImageStickerConfig[size];
        }
    };
    private final ImageSource imageSource;
    /**
     * Every constructor overwrites this default. A null mode passed in stays null and is parceled
     * as -1.
     */
    private OPTION_MODE optionMode = OPTION_MODE.NON_OPTIONS;

    /**
     * Main constructor
     * Create a sticker config by resource ids
     *
     * @param identifier  Identifier of the config. This is used to store the user selection.
     * @param titleRes    String resource id of title
     * @param iconRes     Drawable or RAW resource id of icon
     * @param imageRes    Drawable or RAW resource id of sticker image
     * @param optionsMode Use it if the selection of the config will show the user a options
     */
    public ImageStickerConfig(
            @Nullable String identifier,
            @StringRes final int titleRes,
            @DrawableRes @RawRes final int iconRes,
            @DrawableRes @RawRes final int imageRes,
            final OPTION_MODE optionsMode
    ) {
        super(titleRes, iconRes);
        this.identifier = identifier;
        this.imageSource = ImageSource.create(imageRes);
        this.optionMode = optionsMode;
    }

    /**
     * Main constructor
     * Create a sticker config by a image
     *
     * @param identifier  Identifier of the config. This is used to store the user selection.
     * @param title       String of title
     * @param icon        ImageSource of the icon
     * @param image       ImageSource of the sticker image
     * @param optionsMode Use it if the selection of the config will show the user a options
     */
    public ImageStickerConfig(
            @Nullable String identifier,
            String title,
            ImageSource icon,
            ImageSource image,
            OPTION_MODE optionsMode) {
        // The title is given as a string, so no resource lookup takes place.
        super(title, icon);
        this.identifier = identifier;
        this.imageSource = image;
        this.optionMode = optionsMode;
    }


    /**
     * Main constructor
     * Create a sticker config by a image
     *
     * @param identifier  Identifier of the config. This is used to store the user selection.
     * @param titleRes    String resource id of title
     * @param icon        ImageSource of the icon
     * @param image       ImageSource of the sticker image
     * @param optionsMode Use it if the selection of the config will show the user a options
     */
    public ImageStickerConfig(@Nullable final String identifier,
                              @StringRes final int titleRes,
                              ImageSource icon,
                              ImageSource image,
                              final OPTION_MODE optionsMode) {
        super(titleRes, icon);
        this.identifier = identifier;
        this.imageSource = image;
        this.optionMode = optionsMode;
    }


    /**
     * Secondary to main constructor
     * Create a sticker config by a image
     *
     * @param identifier Identifier of the config. This is used to store the user selection.
     * @param title      String of title
     * @param icon       ImageSource of the icon
     * @param image      ImageSource of the sticker image
     */
    public ImageStickerConfig(@Nullable final String identifier,
                              final String title,
                              ImageSource icon,
                              ImageSource image
    ) {
        // Defaults to NON_OPTIONS, so picking the sticker triggers no follow-up options.
        this(identifier, title, icon, image, OPTION_MODE.NON_OPTIONS);
    }


    /**
     * Secondary to main constructor
     * Create a sticker config by a image
     *
     * @param identifier Identifier of the config. This is used to store the user selection.
     * @param titleRes   String resource id of title
     * @param icon       ImageSource of the icon
     * @param image      ImageSource of the sticker image
     */
    public ImageStickerConfig(@Nullable final String identifier,
                              @StringRes final int titleRes,
                              ImageSource icon,
                              ImageSource image) {
        this(identifier, titleRes, icon, image, OPTION_MODE.NON_OPTIONS);
    }

    /**
     * Secondary to main constructor
     * Create a sticker config by resource ids
     *
     * @param identifier Identifier of the config. This is used to store the user selection.
     * @param titleRes   String resource id of title
     * @param iconRes    Drawable or RAW resource id of icon
     * @param imageRes   Drawable or RAW resource id of sticker image
     */
    public ImageStickerConfig(
            @Nullable final String identifier,
            @StringRes final int titleRes,
            @DrawableRes @RawRes final int iconRes,
            @DrawableRes @RawRes final int imageRes
    ) {
        this(identifier, titleRes, iconRes, imageRes, OPTION_MODE.NON_OPTIONS);
    }

    /**
     * Return the ImageSource of the sticker
     *
     * @return ImageSource of the sticker
     */
    @Override
    public ImageSource getStickerSource() {
        return imageSource;
    }

    /**
     * What the UI should do after select a sticker config
     *
     * @return OPTION_MODE what the UI should do
     */
    public OPTION_MODE getOptionMode() {
        return optionMode;
    }

    /**
     * What type of sticker this config instance defines
     *
     * @return STICKER_TYPE.IMAGE
     */
    @NonNull
    @Override
    public StickerConfigInterface.STICKER_TYPE getStickerType() {
        return StickerConfigInterface.STICKER_TYPE.IMAGE;
    }

    /**
     * Return the {@link ly.img.android.R#layout} that should be used for data source list to display
     *
     * @return {@link ly.img.android.R.layout#imgly_list_item_sticker}
     */
    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_sticker;
    }

    // Parcelable method

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isSelectable() {
        // Stickers are never selectable, unlike fonts and overlays.
        return false;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Base state first, then the image, then the mode. The order must match
        // ImageStickerConfig(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.imageSource, flags);
        // The mode is stored by ordinal. Reordering or inserting OPTION_MODE constants changes how
        // stored parcels read back.
        dest.writeInt(optionMode == null ? -1 : this.optionMode.ordinal());
    }

    protected ImageStickerConfig(final Parcel in) {
        super(in);
        this.imageSource = in.readParcelable(ImageSource.class.getClassLoader());
        final int tmpOptionMode = in.readInt();
        // -1 restores null. Any other value indexes values() directly, so an out-of-range number
        // throws ArrayIndexOutOfBoundsException.
        this.optionMode = tmpOptionMode == -1 ? null : OPTION_MODE.values()[tmpOptionMode];
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageStickerConfig that = (ImageStickerConfig) o;

        // Identifier, title and icon are ignored. Two configs with the same image and mode are
        // equal.
        if (imageSource != null ? !imageSource.equals(that.imageSource) : that.imageSource != null)
            return false;
        return optionMode == that.optionMode;

    }

    @Override
    public int hashCode() {
        int result = imageSource != null ? imageSource.hashCode() : 0;
        // This combines the same two fields that equals compares, so equal configs hash alike.
        result = 31 * result + (optionMode != null ? optionMode.hashCode() : 0);
        return result;
    }

    /**
     * What the UI should do after select a sticker config
     */
    public enum OPTION_MODE {
        /**
         * Nothing should happen
         */
        NON_OPTIONS,
        /**
         * After select this sticker it should be an ink sticker
         */
        INK_STICKER,
        /**
         * After select this sticker it should be an tint sticker
         */
        TINT_STICKER,
        /**
         * After select this sticker the ui should some adjustment options
         */
        ADJUSTMENT_OPTIONS
    }
}
