package ly.img.android.sdk.models.state;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ly.img.android.sdk.exif.modes.ExifMode;
import ly.img.android.sdk.models.state.manager.Settings;

/*
 * Stand-in for the photo-editor SDK's EditorSaveSettings (the SDK core is not served).
 * Where and how the editor writes its result: output folder and name prefix, what happens to the
 * source, format (1 JPEG, 2 PNG), JPEG quality and the EXIF handling.
 */
public class EditorSaveSettings extends Settings<EditorSaveSettings.Event> {

    public enum Event {
        STATE_REVERTED, OUTPUT_PATH
    }

    /** What saving does with the source and the output. */
    public enum SavePolicy {
        /** Keep the source; write an output even when nothing was changed. */
        KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT,
        /** Keep the source; write an output only for a changed image. */
        KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY,
        /** Replace the source with the output. */
        OVERWRITE_SOURCE
    }

    private static final int FORMAT_JPEG = 1;
    private static final int FORMAT_PNG = 2;

    @Nullable
    private String exportDir;
    private String exportPrefix = "";
    private SavePolicy savePolicy = SavePolicy.KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY;
    private int format = FORMAT_JPEG;
    private int quality = 90;
    private boolean forceTiled = false;
    @Nullable
    private String outputPath;
    private transient ExifMode exifMode;

    public EditorSaveSettings() {
        super(Event.class);
    }

    protected EditorSaveSettings(Parcel in) {
        super(in);
        exportDir = in.readString();
        exportPrefix = in.readString();
        savePolicy = SavePolicy.values()[in.readInt()];
        format = in.readInt();
        quality = in.readInt();
        forceTiled = in.readByte() != 0;
        outputPath = in.readString();
    }

    public EditorSaveSettings setExportDir(String exportDir) {
        this.exportDir = exportDir;
        this.outputPath = null;
        dispatchEvent(Event.OUTPUT_PATH);
        return this;
    }

    public EditorSaveSettings setExportPrefix(String exportPrefix) {
        this.exportPrefix = exportPrefix != null ? exportPrefix : "";
        this.outputPath = null;
        dispatchEvent(Event.OUTPUT_PATH);
        return this;
    }

    public EditorSaveSettings setSavePolicy(@NonNull SavePolicy savePolicy) {
        this.savePolicy = savePolicy;
        return this;
    }

    public SavePolicy getSavePolicy() {
        return savePolicy;
    }

    @Nullable
    public String getExportDir() {
        return exportDir;
    }

    public String getExportPrefix() {
        return exportPrefix;
    }

    public int getFormat() {
        return format;
    }

    public int getQuality() {
        return quality;
    }

    public boolean isForceTiled() {
        return forceTiled;
    }

    /**
     * The file the export writes: the source itself for OVERWRITE_SOURCE, else a new file
     * "<prefix><time>.<ext>" in the export folder (the source's folder when none is set). It
     * stays the same for this settings object once made.
     */
    public synchronized String getOutputPath() {
        if (outputPath == null) {
            String source = isAttached() ? getSettingsModel(EditorLoadSettings.class).getImagePath() : null;
            if (savePolicy == SavePolicy.OVERWRITE_SOURCE && source != null) {
                outputPath = source;
            } else {
                String dir = exportDir;
                if (dir == null && source != null) {
                    dir = new File(source).getParent();
                }
                String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
                String name = exportPrefix + stamp + (format == FORMAT_PNG ? ".png" : ".jpg");
                outputPath = new File(dir != null ? dir : ".", name).getAbsolutePath();
            }
        }
        return outputPath;
    }

    @NonNull
    public ExifMode getExifMode() {
        if (exifMode == null) {
            exifMode = new ExifMode();
        }
        return exifMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(exportDir);
        dest.writeString(exportPrefix);
        dest.writeInt(savePolicy.ordinal());
        dest.writeInt(format);
        dest.writeInt(quality);
        dest.writeByte((byte) (forceTiled ? 1 : 0));
        dest.writeString(outputPath);
    }

    public static final Creator<EditorSaveSettings> CREATOR = new Creator<EditorSaveSettings>() {
        @Override
        public EditorSaveSettings createFromParcel(Parcel in) {
            return new EditorSaveSettings(in);
        }

        @Override
        public EditorSaveSettings[] newArray(int size) {
            return new EditorSaveSettings[size];
        }
    };
}
