package ly.img.android.sdk.models.state.layer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ly.img.android.sdk.layer.base.UILayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.tools.AbstractEditorTool;

/*
 * Stand-in for the photo-editor SDK's FocusLayerSettings (the SDK core is not served).
 * The focus layer of the list: the focus effect itself is drawn by the preview (GlFocusOperation); its layer only keeps the place in the list.
 */
public class FocusLayerSettings implements LayerListSettings.LayerSettings {

    /** The layer of the focus settings in the preview (it draws nothing itself). */
    static class FocusUILayer extends UILayer {
        FocusUILayer(Context context) {
            super(context);
        }

        @Override
        public void drawUiOverlay(android.graphics.Canvas canvas) {
        }

        @Override
        public void setImageRect(@NonNull android.graphics.Rect imageRect) {
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public boolean onTransformedTouch(@NonNull ly.img.android.sdk.utils.TransformedMotionEvent event) {
            return false;
        }
    }
    private WeakReference<FocusUILayer> layerRef = new WeakReference<>(null);

    public FocusLayerSettings() {
    }

    @NonNull
    @Override
    public LayerI createLayer(@NonNull Context context) {
        FocusUILayer layer = layerRef.get();
        if (layer == null) {
            layer = new FocusUILayer(context);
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

    public static final Parcelable.Creator<FocusLayerSettings> CREATOR = new Parcelable.Creator<FocusLayerSettings>() {
        @Override
        public FocusLayerSettings createFromParcel(Parcel in) {
            return new FocusLayerSettings();
        }

        @Override
        public FocusLayerSettings[] newArray(int size) {
            return new FocusLayerSettings[size];
        }
    };
}
