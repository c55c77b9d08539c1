package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ly.img.android.sdk.layer.PictureGlLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.tools.AbstractEditorTool;

/*
 * Stand-in for the photo-editor SDK's PictureLayerSettings (the SDK core is not served).
 * The bottom layer of the list: the picture itself (its layer is the GL preview, PictureGlLayer).
 */
public class PictureLayerSettings implements LayerListSettings.LayerSettings {
    private WeakReference<PictureGlLayer> layerRef = new WeakReference<>(null);

    public PictureLayerSettings() {
    }

    @NonNull
    @Override
    public LayerI createLayer(@NonNull Context context) {
        PictureGlLayer layer = layerRef.get();
        if (layer == null) {
            layer = new PictureGlLayer(context, this);
            layerRef = new WeakReference<>(layer);
        }
        return layer;
    }

    @Nullable
    @Override
    public LayerI getLayer() {
        return layerRef.get();
    }

    @Override
    public void setSelected(boolean selected) {
    }

    @Override
    public boolean isSelected() {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Nullable
    @Override
    public Class<? extends AbstractEditorTool> getToolClass() {
        return null;
    }

    @Override
    public boolean needsStaticReference() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<PictureLayerSettings> CREATOR = new Parcelable.Creator<PictureLayerSettings>() {
        @Override
        public PictureLayerSettings createFromParcel(Parcel in) {
            return new PictureLayerSettings();
        }

        @Override
        public PictureLayerSettings[] newArray(int size) {
            return new PictureLayerSettings[size];
        }
    };
}
