package ly.img.android.sdk.models.config;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;

import java.io.File;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.utils.TypefaceLoader;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.FontViewHolder;

/**
 * Configuration of a font usable in the PESDK
 *
 * @see FontConfigInterface
 */
public class FontConfig implements FontConfigInterface {

    /**
     * Written by nothing in this class and not part of the parcel, so a value set here is not
     * carried across writeToParcel.
     */
    public static String previewText;
    /**
     * The parcelable creator to implement the parcelable protocol.
     */
    public static final Parcelable.Creator<FontConfig> CREATOR = new Parcelable.Creator<FontConfig>() {
        @Override
        public FontConfig createFromParcel(final Parcel source) {
            return new FontConfig(source);
        }

        @Override
        public FontConfig[] newArray(final int size) {
            return new FontConfig[size];
        }
    };
    /**
     * The public constructors set at most one of assetPath and file and null the other.
     * getTypeface uses assetPath whenever it is non-null.
     */
    @Nullable
    private final String assetPath;
    @Nullable
    private final File file;
    private final String title;
    /**
     * The identifier alone decides equals and hashCode. The title, source and selection state play
     * no part.
     */
    private String identifier;
    protected boolean selected;

    /**
     * @return null
     * @see #createOptionalBindData()
     */
    @Override
    @Nullable
    public Object generateOptionalBindData() {
        return createOptionalBindData();
    }


    /**
     * @return A font bind data
     * @see #createBindData()
     */
    @Override
    @NonNull
    public Object generateBindData() {
        return createBindData();
    }

    /**
     * Create a Font by a asset path
     *
     * @param identifier  a unique identifier used to store the font choice
     * @param title       The display title of this font
     * @param assetsPath The assets path to the file
     * @see TypefaceLoader
     */
    public FontConfig(@Nullable final String identifier, final String title, final String assetsPath) {
        this.identifier = identifier;
        this.title = title;

        this.file = null;
        this.assetPath = assetsPath;
    }

    /**
     * Create a font by a file
     *
     * @param identifier  a unique identifier used to store the font choice
     * @param title       The display title of this font
     * @param file        The file of this font
     * @see TypefaceLoader
     */
    public FontConfig(@Nullable final String identifier, final String title, final File file) {
        this.identifier = identifier;
        this.title = title;

        this.file = file;
        this.assetPath = null;
    }

    /**
     * Create a Font by a asset path
     *
     * @param identifier  a unique identifier used to store the font choice
     * @param titleRes    The display title of this font res ID
     * @param assetsPath The assets path to the file
     * @see TypefaceLoader
     */
    public FontConfig(@Nullable final String identifier, @StringRes final int titleRes, final String assetsPath) {
        this.identifier = identifier;
        // The title is resolved once, here, so the stored string does not follow later resource
        // changes. PESDK.getAppResource() must already be usable when the config is constructed.
        this.title = PESDK.getAppResource().getString(titleRes);

        this.file = null;
        this.assetPath = assetsPath;
    }

    /**
     * Create a font by a file
     *
     * @param identifier  a unique identifier used to store the font choice
     * @param titleRes    The display title of this font res ID
     * @param file        The file of this font
     * @see TypefaceLoader
     */
    public FontConfig(@Nullable final String identifier, @StringRes final int titleRes, final File file) {
        this.identifier = identifier;
        this.title = PESDK.getAppResource().getString(titleRes);

        this.file = file;
        this.assetPath = null;
    }

    /**
     * Return the identifier of this font
     *
     * @return return {@link #identifier}
     */
    @Override
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Return the Typeface instance of the current font definition
     *
     * @return the typeface loaded from the asset path or else from the file
     */
    @Override
    @Nullable
    public Typeface getTypeface() {
        // A parcel carries both fields, so after unparceling the same rule holds: the asset path
        // wins and the file is only a fallback.
        if (assetPath != null) {
            return TypefaceLoader.loadFromAsset(assetPath);
        } else {
            return TypefaceLoader.loadFromFile(file);
        }
    }

    /**
     * If this font is selected
     *
     * @return the state if the font is selected
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Set the selection state of the font
     *
     * @param state true if the font is selected; otherwise false.
     */
    @Override
    public void setSelected(final boolean state) {
        selected = state;
    }

    /**
     * Return the title text of the font
     *
     * @return the text title
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * @return always true
     */
    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * Return the {@link ly.img.android.R#layout} that should be used for data source list to display
     *
     * @return the layout id
     */
    @Override
    public int getLayout() {
        return R.layout.imgly_list_item_font;
    }

    /**
     * Return the {@link ly.img.android.R#layout} that should be used for data source list to display this instance as primary element
     *
     * @return the layout id
     */
    @Override
    public int getBigLayout() {
        return R.layout.imgly_list_item_font_big;
    }

    /**
     * Create font bind data based on the current state of the font
     *
     * @return the font bind data
     */
    @NonNull
    public FontBindData createBindData() {
        return new FontBindData(this);
    }

    /**
     * @return always null
     */
    @Nullable
    public FontBindData createOptionalBindData() {
        return null;
    }

    /**
     * The BindData is used by UI elements to show data from the config model.
     *
     * @see ly.img.android.ui.viewholder.FontViewHolder
     */
    public static class FontBindData extends AbstractConfig.BindData {
        /**
         * Font config reference
         */
        public final FontConfig fontConfig;

        /**
         * Font bind data constructor
         *
         * @param fontConfig Font config reference
         */
        public FontBindData(@NonNull final FontConfig fontConfig) {
            // Both base bind-data arguments are null. Every font detail reaches the UI only
            // through the fontConfig reference.
            super(null, null);
            this.fontConfig = fontConfig;
        }
    }

    // Parcelable Methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the read order in FontConfig(Parcel) exactly. The fields are
        // read back positionally, so reordering either side shifts every later value.
        dest.writeString(this.assetPath);
        // The File goes through Java serialization, not as a path string. A null file is written
        // and read back as null.
        dest.writeSerializable(this.file);
        dest.writeString(this.title);
        dest.writeString(this.identifier);
        // Selection travels as one byte, 1 or 0. The reader treats any non-zero byte as selected.
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads in the same order as writeToParcel: asset path, file, title, identifier, selected.
     */
    protected FontConfig(final Parcel in) {
        this.assetPath = in.readString();
        this.file = (File) in.readSerializable();
        this.title = in.readString();
        this.identifier = in.readString();
        this.selected = in.readByte() != 0;
    }

    /**
     * Get the view holder reference for the DataSourceListAdapter.
     *
     * @param view      The view instantiated in the layout with the id used
     * @param isPrimary If this view might be displayed more detailed or lager
     * @return return the ViewHolder instance for this class type.
     * @see DataSourceListAdapter.DataSourceViewHolder
     */
    @Override
    @NonNull
    public DataSourceListAdapter.DataSourceViewHolder<FontBindData> createViewHolder(@NonNull final View view, boolean isPrimary) {
        return new FontViewHolder(view, isPrimary);
    }

    /**
     * Two fonts are equal if their identifiers are equal
     *
     * @param o The object to check if it is equal with this config
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FontConfig that = (FontConfig) o;

        // Two fonts that both have a null identifier compare equal, even if their titles and files
        // differ.
        return identifier != null ? identifier.equals(that.identifier) : that.identifier == null;

    }

    @Override
    public int hashCode() {
        // A null identifier hashes to 0, which matches equals treating all null identifiers as
        // equal.
        return identifier != null ? identifier.hashCode() : 0;
    }


}
