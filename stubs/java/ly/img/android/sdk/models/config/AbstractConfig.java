package ly.img.android.sdk.models.config;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.DataSourceInterface;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.DefaultViewHolder;

/*
 * Stand-in for the photo-editor SDK's AbstractConfig (the SDK core is not served).
 * The base of the option entries shown in the editor lists: a name, a thumbnail (resource or image
 * source), an identifier, and the bind data its view holder shows.
 */
public abstract class AbstractConfig implements DataSourceInterface<AbstractConfig.BindData> {

    /** What a view holder shows for a config: the config itself and an optional generated thumbnail. */
    public static class BindData {
        public final AbstractConfig config;
        @Nullable
        public final Bitmap thumbnailBitmap;

        public BindData(AbstractConfig config, @Nullable Bitmap thumbnailBitmap) {
            this.config = config;
            this.thumbnailBitmap = thumbnailBitmap;
        }
    }

    @Nullable
    protected String identifier;
    @Nullable
    private String name;
    @StringRes
    private int nameRes = 0;
    @DrawableRes
    private int iconRes = 0;
    @Nullable
    private ImageSource thumbnailSource;

    protected AbstractConfig(@StringRes int nameRes) {
        this.nameRes = nameRes;
    }

    protected AbstractConfig(@StringRes int nameRes, @DrawableRes int iconRes) {
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.thumbnailSource = iconRes != 0 ? ImageSource.create(iconRes) : null;
    }

    protected AbstractConfig(@StringRes int nameRes, @Nullable ImageSource thumbnailSource) {
        this.nameRes = nameRes;
        this.thumbnailSource = thumbnailSource;
    }

    protected AbstractConfig(@Nullable String name, @Nullable ImageSource thumbnailSource) {
        this.name = name;
        this.thumbnailSource = thumbnailSource;
    }

    protected AbstractConfig(Parcel in) {
        this.identifier = in.readString();
        this.name = in.readString();
        this.nameRes = in.readInt();
        this.iconRes = in.readInt();
        this.thumbnailSource = in.readParcelable(ImageSource.class.getClassLoader());
    }

    @Nullable
    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        if (name == null && nameRes != 0) {
            return PESDK.getAppResource().getString(nameRes);
        }
        return name;
    }

    public boolean hasStaticThumbnail() {
        return thumbnailSource != null || iconRes != 0;
    }

    @Nullable
    public ImageSource getThumbnailSource() {
        return thumbnailSource;
    }

    @DrawableRes
    public int getThumbnailResId() {
        return iconRes;
    }

    @DrawableRes
    public int getIconResource() {
        return iconRes;
    }

    /** A thumbnail made from the config at the given width; none by default. */
    @Nullable
    public Bitmap getBitmap(int width) {
        return null;
    }

    @Nullable
    public Bitmap getDefaultBitmap() {
        return thumbnailSource != null ? thumbnailSource.getBitmap() : null;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isTitleVisible() {
        return true;
    }

    @LayoutRes
    public int getLayoutResource() {
        return R.layout.imgly_list_item_option;
    }

    @Override
    @LayoutRes
    public int getLayout() {
        return getLayoutResource();
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @NonNull
    @Override
    public Object generateBindData() {
        return new BindData(this, null);
    }

    @Nullable
    @Override
    public Object generateOptionalBindData() {
        return null;
    }

    @NonNull
    @Override
    public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(@NonNull View view, boolean isPrimary) {
        return new DefaultViewHolder(view);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeInt(nameRes);
        dest.writeInt(iconRes);
        dest.writeParcelable(thumbnailSource, flags);
    }
}
