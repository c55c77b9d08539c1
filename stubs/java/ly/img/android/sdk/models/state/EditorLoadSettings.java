package ly.img.android.sdk.models.state;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import ly.img.android.sdk.decoder.ImageFileFormat;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.utils.BitmapFactoryUtils;

/*
 * Stand-in for the photo-editor SDK's EditorLoadSettings (the SDK core is not served).
 * The image the editor opens: its path, and the size, format and EXIF rotation read from the file.
 */
public class EditorLoadSettings extends Settings<EditorLoadSettings.Event> {

    public enum Event {
        STATE_REVERTED, SOURCE_PATH
    }

    @Nullable
    private static Bitmap previewBitmap;

    @Nullable
    private String imagePath;
    private boolean deleteProtected = false;
    private boolean infoRead = false;
    private int imageWidth = -1;
    private int imageHeight = -1;
    private int imageRotation = 0;
    private ImageFileFormat imageFormat = ImageFileFormat.UNSUPPORTED;

    public EditorLoadSettings() {
        super(Event.class);
    }

    protected EditorLoadSettings(Parcel in) {
        super(in);
        imagePath = in.readString();
        deleteProtected = in.readByte() != 0;
    }

    /**
     * The image to edit. deleteProtected keeps the editor from ever removing the source file.
     */
    public EditorLoadSettings setImageSourcePath(@Nullable String path, boolean deleteProtected) {
        this.imagePath = path;
        this.deleteProtected = deleteProtected;
        this.infoRead = false;
        dispatchEvent(Event.SOURCE_PATH);
        return this;
    }

    @Nullable
    public String getImagePath() {
        return imagePath;
    }

    public boolean isDeleteProtected() {
        return deleteProtected;
    }

    public boolean isSourceMissing() {
        return imagePath == null || !new File(imagePath).isFile();
    }

    /** Reads size, format and EXIF orientation of the source once. */
    private synchronized void readInfo() {
        if (infoRead) {
            return;
        }
        infoRead = true;
        if (isSourceMissing()) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactoryUtils.decodeFile(imagePath, options);
        imageFormat = ImageFileFormat.fromMimeType(options.outMimeType);
        int rotation = BitmapFactoryUtils.readExifRotation(imagePath);
        imageRotation = rotation;
        boolean turned = rotation == 90 || rotation == 270;
        imageWidth = turned ? options.outHeight : options.outWidth;
        imageHeight = turned ? options.outWidth : options.outHeight;
    }

    public boolean hasImageInfo() {
        readInfo();
        return imageWidth > 0 && imageHeight > 0;
    }

    /** Width as displayed (after the EXIF rotation); -1 while unknown. */
    public int getImageWidth() {
        readInfo();
        return imageWidth;
    }

    public int getImageHeight() {
        readInfo();
        return imageHeight;
    }

    public double getImageRatio() {
        readInfo();
        return imageHeight > 0 ? (double) imageWidth / imageHeight : 1.0;
    }

    /** The EXIF rotation of the file in degrees (0, 90, 180, 270). */
    public int getImageRotation() {
        readInfo();
        return imageRotation;
    }

    @NonNull
    public ImageFileFormat getImageFormat() {
        readInfo();
        return imageFormat;
    }

    /** The last preview picture the editor rendered. */
    public static void setPreviewBitmap(@Nullable Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    @Nullable
    public static Bitmap getPreviewBitmap() {
        return previewBitmap;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(imagePath);
        dest.writeByte((byte) (deleteProtected ? 1 : 0));
    }

    public static final Creator<EditorLoadSettings> CREATOR = new Creator<EditorLoadSettings>() {
        @Override
        public EditorLoadSettings createFromParcel(Parcel in) {
            return new EditorLoadSettings(in);
        }

        @Override
        public EditorLoadSettings[] newArray(int size) {
            return new EditorLoadSettings[size];
        }
    };
}
