package ly.img.android.sdk.models.state;

import android.graphics.Color;
import android.os.Parcel;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.R;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.BlendModeConfig;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.sdk.models.config.FontConfig;
import ly.img.android.sdk.models.config.FrameConfig;
import ly.img.android.sdk.models.config.interfaces.AspectConfigInterface;
import ly.img.android.sdk.models.config.interfaces.ColorConfigInterface;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.config.interfaces.StickerListConfigInterface;
import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.constant.BlendMode;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.tools.TransformEditorTool;
import ly.img.android.sdk.utils.DataSourceArrayList;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.viewholder.ColorViewHolder;

/*
 * Stand-in for the photo-editor SDK's PESDKConfig (the SDK core is not served).
 * The editor's configuration: its tools and the option lists (crop ratios, frames, blend modes,
 * colours, fonts, stickers). The app sets none of them, so these are the defaults the editor
 * starts with: the transform (crop / rotate / flip) tool and the usual crop ratios.
 */
public class PESDKConfig extends Settings<PESDKConfig.Event> {

    public enum Event {
        STATE_REVERTED, CONFIG
    }

    /** A plain colour entry. */
    static class ColorEntry extends AbstractConfig implements ColorConfigInterface {
        @ColorInt
        private final int color;

        ColorEntry(@ColorInt int color) {
            super((String) null, null);
            this.color = color;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.imgly_list_item_color;
        }

        @NonNull
        @Override
        public DataSourceListAdapter.DataSourceViewHolder<BindData> createViewHolder(@NonNull View view, boolean isPrimary) {
            return new ColorViewHolder(view);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(color);
        }

        public static final Creator<ColorEntry> CREATOR = new Creator<ColorEntry>() {
            @Override
            public ColorEntry createFromParcel(Parcel in) {
                in.readString();
                in.readString();
                in.readInt();
                in.readInt();
                in.readParcelable(ColorEntry.class.getClassLoader());
                return new ColorEntry(in.readInt());
            }

            @Override
            public ColorEntry[] newArray(int size) {
                return new ColorEntry[size];
            }
        };
    }

    private final List<ToolConfigInterface> tools = new ArrayList<>();
    private final List<AspectConfigInterface> aspectConfigs = new ArrayList<>();
    private final List<FrameConfigInterface> frameConfigs = new ArrayList<>();
    private final List<BlendModeConfig> blendModes = new ArrayList<>();
    private final List<ColorConfigInterface> colors = new ArrayList<>();
    private final List<FontConfigInterface> fonts = new ArrayList<>();
    private final DataSourceArrayList<StickerListConfigInterface> stickerLists = new DataSourceArrayList<>();
    @Nullable
    private CropAspectConfig landscapeAspect;
    @Nullable
    private CropAspectConfig portraitAspect;

    public PESDKConfig() {
        super(Event.class);
        fillDefaults();
    }

    protected PESDKConfig(Parcel in) {
        super(in);
        fillDefaults();
    }

    private void fillDefaults() {
        tools.add(new TransformEditorTool(R.string.imgly_tool_name_crop, R.drawable.imgly_icon_tool_transform));
        aspectConfigs.add(new CropAspectConfig("imgly_crop_free", R.string.imgly_crop_free));
        aspectConfigs.add(new CropAspectConfig("imgly_crop_1_1", "1:1", 1, 1));
        aspectConfigs.add(new CropAspectConfig("imgly_crop_16_9", "16:9", 16, 9));
        aspectConfigs.add(new CropAspectConfig("imgly_crop_9_16", "9:16", 9, 16));
        aspectConfigs.add(new CropAspectConfig("imgly_crop_4_3", "4:3", 4, 3));
        aspectConfigs.add(new CropAspectConfig("imgly_crop_3_4", "3:4", 3, 4));
        frameConfigs.add(FrameConfig.create(0, 0));
        for (BlendMode mode : BlendMode.values()) {
            blendModes.add(new BlendModeConfig(mode.name(), mode));
        }
        for (int color : new int[]{Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW}) {
            colors.add(new ColorEntry(color));
        }
        fonts.add(new FontConfig("imgly_font_default", "Default", (String) null));
    }

    public List<ToolConfigInterface> getTools() {
        return tools;
    }

    public List<AspectConfigInterface> getAspectConfigs() {
        return aspectConfigs;
    }

    @Nullable
    public CropAspectConfig getLandscapeAspect() {
        return landscapeAspect;
    }

    @Nullable
    public CropAspectConfig getPortraitAspect() {
        return portraitAspect;
    }

    public List<FrameConfigInterface> getFrameConfigs() {
        return frameConfigs;
    }

    public List<BlendModeConfig> getBlendModes() {
        return blendModes;
    }

    public List<ColorConfigInterface> getStickerColors() {
        return colors;
    }

    public List<ColorConfigInterface> getTextForegroundColors() {
        return colors;
    }

    public List<ColorConfigInterface> getTextBackgroundColors() {
        return colors;
    }

    public List<FontConfigInterface> getFonts() {
        return fonts;
    }

    public DataSourceArrayList<StickerListConfigInterface> getStickerLists() {
        return stickerLists;
    }

    public static final Creator<PESDKConfig> CREATOR = new Creator<PESDKConfig>() {
        @Override
        public PESDKConfig createFromParcel(Parcel in) {
            return new PESDKConfig(in);
        }

        @Override
        public PESDKConfig[] newArray(int size) {
            return new PESDKConfig[size];
        }
    };
}
