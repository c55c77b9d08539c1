package ly.img.android.sdk.models.config;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ly.img.android.R;
import ly.img.android.sdk.decoder.ImageSource;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;

/*
 * Stand-in for the photo-editor SDK's TextStickerConfig (the SDK core is not served).
 * A text sticker: the text, its alignment, font, text colour and background (outline) colour.
 */
public class TextStickerConfig extends AbstractConfig implements StickerConfigInterface {

    private String text;
    private Paint.Align align;
    @Nullable
    private FontConfigInterface font;
    @ColorInt
    private int color;
    @ColorInt
    private int backgroundColor;

    public TextStickerConfig(String text, Paint.Align align, @Nullable FontConfigInterface font, @ColorInt int color, @ColorInt int backgroundColor) {
        super(text, null);
        this.text = text;
        this.align = align;
        this.font = font;
        this.color = color;
        this.backgroundColor = backgroundColor;
    }

    protected TextStickerConfig(Parcel in) {
        super(in);
        text = in.readString();
        align = Paint.Align.values()[in.readInt()];
        font = in.readParcelable(FontConfigInterface.class.getClassLoader());
        color = in.readInt();
        backgroundColor = in.readInt();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Paint.Align getAlign() {
        return align;
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
    }

    @Nullable
    public FontConfigInterface getFont() {
        return font;
    }

    public void setFont(@Nullable FontConfigInterface font) {
        this.font = font;
    }

    @Nullable
    public Typeface getTypeface() {
        return font != null ? font.getTypeface() : Typeface.DEFAULT;
    }

    @ColorInt
    public int getColor() {
        return color;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    @ColorInt
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** The colour behind the text (its box); the tools call it the outline colour. */
    public void setOutlineColor(@ColorInt int color) {
        this.backgroundColor = color;
    }

    @NonNull
    @Override
    public STICKER_TYPE getStickerType() {
        return STICKER_TYPE.TEXT;
    }

    @Nullable
    @Override
    public ImageSource getStickerSource() {
        return null;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.imgly_list_item_sticker;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(text);
        dest.writeInt(align.ordinal());
        dest.writeParcelable(font, flags);
        dest.writeInt(color);
        dest.writeInt(backgroundColor);
    }

    public static final Creator<TextStickerConfig> CREATOR = new Creator<TextStickerConfig>() {
        @Override
        public TextStickerConfig createFromParcel(Parcel in) {
            return new TextStickerConfig(in);
        }

        @Override
        public TextStickerConfig[] newArray(int size) {
            return new TextStickerConfig[size];
        }
    };
}
