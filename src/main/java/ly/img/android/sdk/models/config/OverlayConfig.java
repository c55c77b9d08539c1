package ly.img.android.sdk.models.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;

import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.OverlayConfigInterface;
import ly.img.android.sdk.models.constant.BlendMode;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.BackdropViewHolder;

/**
 * Configuration of a overlay usable in the PESDK
 *
 * @see AbstractConfig
 * @see OverlayConfigInterface
 */
public class OverlayConfig extends AbstractConfig implements OverlayConfigInterface {

    /**
     * This instance represent the no overlay choice
     *
     * @see ImageSource#create(int)
     * @see ly.img.android.R.drawable#imgly_icon_option_overlay_none
     */
    public static final OverlayConfig NONE = new OverlayConfig(null, R.string.imgly_overlay_name_none,
            ImageSource.create(R.drawable.imgly_icon_option_overlay_none), null, BlendMode.NORMAL, 1f
    );

    /**
     * The parcelable creator to implement the parcelable protocol.
     */
    public static final Parcelable.Creator<OverlayConfig> CREATOR = new Parcelable.Creator<OverlayConfig>() {
        @Override
        public OverlayConfig createFromParcel(final Parcel source) {
            return new OverlayConfig(source);
        }

        @Override
        public OverlayConfig[] newArray(final int size) {
            return new OverlayConfig[size];
        }
    };

    /**
     * Null for NONE. Because equals compares only this field, NONE equals any overlay whose image
     * is null.
     */
    private final ImageSource overlayImage;
    /**
     * Every constructor overwrites this default. NONE uses 1.
     */
    private float intensity = .5f;
    /**
     * This can be null after unparceling when -1 was stored.
     */
    private BlendMode blendMode = BlendMode.NORMAL;

    /**
     * Main constructor
     * Create a overlay config based on a resource id.
     *
     * @param identifier         Identifier of the config. This is used to store the user selection.
     * @param titleResource      String resource id of title
     * @param iconResource       Drawable resource id of icon
     * @param overlayImageSource Drawable resource id of overlay image
     * @param blendMode          {@link BlendMode} to use to draw this overlay
     * @param intensity          how strong the overlay should be visible
     */
    public OverlayConfig(@Nullable final String identifier,
                         @StringRes final int titleResource,
                         @DrawableRes final int iconResource,
                         @DrawableRes final int overlayImageSource,
                         final BlendMode blendMode,
                         final float intensity) {
        super(titleResource, iconResource);
        this.identifier = identifier;
        // The image source is built from the resource id here, once, when the config is
        // constructed.
        overlayImage = ImageSource.create(overlayImageSource);
        this.blendMode = blendMode;
        this.intensity = intensity;
    }

    /**
     * Secondary to main constructor
     * Create a overlay config based on an ImageSource
     *
     * @param identifier    Identifier of the config. This is used to store the user selection.
     * @param titleResource String resource id of title
     * @param iconImage     the ImageSource as icon
     * @param overlayImage  ImageSource of the image of the overlay
     * @param blendMode     {@link BlendMode} to use to draw this overlay
     * @param intensity     how strong the overlay should be visible
     */
    public OverlayConfig(@Nullable final String identifier,
                         @StringRes final int titleResource,
                         final ImageSource iconImage,
                         final ImageSource overlayImage,
                         final BlendMode blendMode,
                         final float intensity) {
        super(titleResource, iconImage);
        this.identifier = identifier;
        this.overlayImage = overlayImage;
        this.blendMode = blendMode;
        this.intensity = intensity;
    }

    /**
     * Secondary to main constructor
     * Create a overlay config based on an ImageSource
     *
     * @param identifier    Identifier of the config. This is used to store the user selection.
     * @param titleResource The title string
     * @param iconImage     The ImageSource as icon
     * @param overlayImage  ImageSource of the image of the overlay
     * @param blendMode     {@link BlendMode} to use to draw this overlay
     * @param intensity     how strong the overlay should be visible
     */
    public OverlayConfig(@Nullable final String identifier,
                         final String titleResource,
                         final ImageSource iconImage,
                         final ImageSource overlayImage,
                         final BlendMode blendMode,
                         final float intensity) {
        // The title is given as a string, so no resource lookup takes place.
        super(titleResource, iconImage);
        this.identifier = identifier;
        this.overlayImage = overlayImage;
        this.blendMode = blendMode;
        this.intensity = intensity;
    }

    /**
     * @return the overlay Image
     */
    @Override
    public ImageSource getOverlaySource() {
        return overlayImage;
    }

    /**
     * Return the {@link ly.img.android.R#layout} that should be used for data source list to display
     *
     * @return {@link ly.img.android.R.layout#imgly_list_item_overlay}
     */
    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_overlay;
    }

    /**
     * The intensity of the overlay
     */
    @Override
    public float getIntensity() {
        return intensity;
    }

    /**
     * The {@link BlendMode} to use to draw this overlay
     */
    @Override
    public BlendMode getBlendMode() {
        return blendMode;
    }

    /**
     * @return always {@code true}
     */
    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * Get the view holder reference for the DataSourceListAdapter.
     *
     * @param view      The view instantiated in the layout with the id used
     * @param isPrimary If this view might be displayed more detailed or lager
     * @return return the ViewHolder instance for this class type.
     * @see BackdropViewHolder#BackdropViewHolder(View)
     */
    @Override
    @NonNull
    public DataSourceListAdapter.DataSourceViewHolder<AbstractConfig.BindData> createViewHolder(@NonNull final View view, final boolean isPrimary) {
        // isPrimary is ignored, so the same holder type serves both layouts.
        return new BackdropViewHolder(view);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OverlayConfig that = (OverlayConfig) o;

        // Intensity, blend mode, identifier and title are ignored. Overlays sharing an image are
        // equal.
        return overlayImage != null ? overlayImage.equals(that.overlayImage) : that.overlayImage == null;

    }

    @Override
    public int hashCode() {
        // This hashes the single field equals uses, so equal overlays hash alike.
        return overlayImage != null ? overlayImage.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Base state, image, intensity, then blend mode. The order must match
        // OverlayConfig(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.overlayImage, flags);
        dest.writeFloat(this.intensity);
        // The blend mode is stored by ordinal, with -1 for null. Reordering BlendMode constants
        // changes how stored parcels read back.
        dest.writeInt(blendMode == null ? -1 : this.blendMode.ordinal());
    }

    protected OverlayConfig(final Parcel in) {
        super(in);
        this.overlayImage = in.readParcelable(ImageSource.class.getClassLoader());
        this.intensity = in.readFloat();
        final int tmpBlendMode = in.readInt();
        // Any value other than -1 indexes values() directly, so an out-of-range number throws
        // ArrayIndexOutOfBoundsException.
        this.blendMode = tmpBlendMode == -1 ? null : BlendMode.values()[tmpBlendMode];
    }

}
