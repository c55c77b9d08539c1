/*
 * Holds the ordered list of layer settings the editor draws, the selected layer and an RGBA
 * background color, and announces each change through dispatchEvent. initLayers builds the default
 * layer stack around whatever list a parcel restored, resolving StaticLayerReferance placeholders
 * back into the live models held by the StateHandler. writeToParcel is the counterpart that turns
 * layers needing a static reference into such placeholders. createPreviewScreenshot runs on a
 * worker thread, hands one step to the GL thread and one to the main thread, and waits on volatile
 * flags after each, combining the picture pixels with the drawing of every View-based layer.
 */
package ly.img.android.sdk.models.state;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.sdk.layer.PictureGlLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.constant.RevertStrategy;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.layer.FocusLayerSettings;
import ly.img.android.sdk.models.state.layer.PictureLayerSettings;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.SettingsHolderInterface;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.Operator;
import ly.img.android.sdk.tools.AbstractEditorTool;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.Trace;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;
import ly.img.sdk.android.annotations.StateEvents;

public class LayerListSettings extends Settings<LayerListSettings.Event> {


    /**
     * Index order is drawing order: after initLayers entry 0 is the picture layer and later
     * entries lie above it. Structural changes in this class happen under lock, and getLayers
     * hands out this same list.
     */
    @RevertibleField(strategy = RevertStrategy.SETTINGS_LIST_REVERT)
    @NonNull
    private List<LayerSettings> layers = new ArrayList<>();

    @Nullable
    private LayerSettings selectedLayer;

    /**
     * Red, green, blue and alpha as floats in 0..1, starting as opaque black.
     */
    private float[] backgroundColor = new float[]{0, 0, 0, 1};
    /**
     * Hand-off slot for createPreviewScreenshot: holds the GL capture, then the composited bitmap,
     * and is cleared before the method returns.
     */
    private Bitmap previewBitmap = null;
    private Lock lock = new ReentrantLock();
    /**
     * Kept so createPreviewScreenshot can reach the GL picture layer directly.
     */
    private LayerSettings pictureLayerSettings;

    public LayerListSettings() {
        super(Event.class);
    }

    /**
     * Converts each 0..255 channel to 0..1, e.g. red 255 becomes 1.0 and green 128 about 0.502;
     * the alpha entry is not touched.
     */
    public LayerListSettings setBackgroundColor(@ColorInt int color) {
        backgroundColor[0] = (float) Color.red(color) / 255F;
        backgroundColor[1] = (float) Color.green(color) / 255F;
        backgroundColor[2] = (float) Color.blue(color) / 255F;
        dispatchEvent(Event.BACKGROUND_COLOR);
        return this;

    }

    /**
     * Accepts 3 or 4 values but copies only the first three, so backgroundColor[3] keeps its
     * previous value.
     */
    public LayerListSettings setBackgroundColor(float[] backgroundColor) {
        if (backgroundColor.length != 3 && backgroundColor.length != 4) {
            throw new IllegalArgumentException("BackgroundColor array must have size 3 for RGB or size 4 RGBA, in range of 0f - 1f");
        }
        this.backgroundColor[0] = backgroundColor[0];
        this.backgroundColor[1] = backgroundColor[1];
        this.backgroundColor[2] = backgroundColor[2];
        dispatchEvent(Event.BACKGROUND_COLOR);
        return this;
    }

    /**
     * Returns the backing array itself, so changes made through it reach this object without any
     * event.
     */
    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    @ColorInt
    public int getBackgroundColorArgb() {
        // Each 0..1 component is scaled and rounded, e.g. 0.5 gives round(127.5) = 128 and an
        // alpha of 1.0 gives 255.
        return Color.argb(
                Math.round(backgroundColor[3] * 255),
                Math.round(backgroundColor[0] * 255),
                Math.round(backgroundColor[1] * 255),
                Math.round(backgroundColor[2] * 255)
        );
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initLayers(StateHandler stateHandler) {

        super.initLayers(stateHandler);

        // The picture and focus layers are created fresh and put at indices 0 and 1, ahead of any
        // entries a parcel restored.
        pictureLayerSettings = new PictureLayerSettings();
        LayerSettings frameLayerSettings = stateHandler.getModel(FrameSettings.class);
        LayerSettings focusLayerSettings = new FocusLayerSettings();
        LayerSettings brushLayerSettings = stateHandler.getModel(BrushLayerSettings.class);
        LayerSettings transformLayerSettings = stateHandler.getSettingsModel(TransformSettings.class);
        LayerSettings overlaySettings = stateHandler.getSettingsModel(OverlaySettings.class);

        addLayer(0, pictureLayerSettings);
        addLayer(1, focusLayerSettings);

        List<LayerSettings> layers = getLayers();

        boolean hasFrameSetting = false;
        boolean hasBrushSetting = false;
        boolean hasOverlaySetting = false;

        int overlayIndex = 0;
        // Scans from index 2, past the two layers just inserted, swapping each static reference
        // for the live model and noting which of brush, frame and overlay already exist; it stops
        // once all three are found.
        for (int i = 2; i < layers.size(); i++) {
            LayerSettings layer = layers.get(i);
            if(layer instanceof StaticLayerReferance){
                // resolve the static layer referance
                layers.set(i, layer = ((StaticLayerReferance) layer).resolve(stateHandler));
            }

            if (layer instanceof BrushLayerSettings) {
                hasBrushSetting = true;
            } else if (layer instanceof FrameSettings) {
                hasFrameSetting = true;
            } else if (layer instanceof OverlaySettings) {
                overlayIndex = i;
                hasOverlaySetting = true;
            }

            if (hasBrushSetting && hasFrameSetting && hasOverlaySetting) {
                break;
            }
        }


        // Insertion point for layers that belong on top; every insertion below increments it, so
        // it stays equal to the list size.
        int frontLayerIndex = layers.size();

        // A missing overlay goes directly above the focus layer.
        if (!hasOverlaySetting) {
            addLayer(2, overlaySettings);
            frontLayerIndex++;
        }

        if (!hasFrameSetting) {
            int frameIndex = frontLayerIndex;
            // With an existing overlay the frame goes right above it, otherwise on top. Example on
            // an empty restored list: picture 0, focus 1, overlay 2, frame 3, brush 4, transform
            // 5.
            if (hasOverlaySetting) {
                frameIndex = overlayIndex + 1;
            }
            addLayer(frameIndex, frameLayerSettings);
            frontLayerIndex++;
        }

        if (!hasBrushSetting) {
            addLayer(frontLayerIndex, brushLayerSettings);
            frontLayerIndex++;
        }

        // The transform layer is always added last, so it ends on top even when the other layers
        // were restored.
        addLayer(frontLayerIndex, transformLayerSettings);

        // Comes after every insertion above, so it sees the complete default stack.
        saveInitState();
    }


    /**
     * The list is changed under lock, and both events go out after unlocking, ADD_LAYER first and
     * then LAYER_LIST.
     */
    public LayerListSettings addLayer(int index, LayerSettings layerSettings) {
        this.lock.lock();
        layers.add(index, layerSettings);
        this.lock.unlock();
        dispatchEvent(Event.ADD_LAYER);
        dispatchEvent(Event.LAYER_LIST);
        return this;
    }

    public LayerListSettings addLayer(LayerSettings layerSettings) {
        this.lock.lock();
        layers.add(layerSettings);
        this.lock.unlock();
        dispatchEvent(Event.ADD_LAYER);
        dispatchEvent(Event.LAYER_LIST);
        return this;
    }

    /**
     * REMOVE_LAYER is sent while the layer is still in the list; a selected layer is deselected
     * first, which sends SELECTED_LAYER, and LAYER_LIST follows the removal.
     */
    public LayerListSettings removeLayer(LayerSettings layerSettings) {
        dispatchEvent(Event.REMOVE_LAYER);
        if (selectedLayer == layerSettings) {
            setSelectedLayer(null);
        }
        this.lock.lock();
        layers.remove(layerSettings);
        this.lock.unlock();
        dispatchEvent(Event.LAYER_LIST);
        return this;
    }

    @Nullable
    public LayerSettings getSelectedLayer() {
        return selectedLayer;
    }

    public LayerListSettings setSelectedLayer(@Nullable LayerSettings selectedLayer) {
        // Compares by identity; the old layer is unselected before the new one is selected, and
        // SELECTED_LAYER fires only on an actual change. Passing null just clears the selection.
        if (this.selectedLayer != selectedLayer) {
            if (this.selectedLayer != null) {
                this.selectedLayer.setSelected(false);
            }
            this.selectedLayer = selectedLayer;
            if (this.selectedLayer != null) {
                this.selectedLayer.setSelected(true);
            }
            dispatchEvent(Event.SELECTED_LAYER);
        }
        return this;
    }

    public LayerListSettings bringToFront(LayerSettings layerSettings) {
        // BRING_TO_FRONT is sent before the check, even when the layer is already last; LAYER_LIST
        // fires only when it was moved.
        dispatchEvent(Event.BRING_TO_FRONT);
        lock.lock();
        // lastIndexOf and remove both match by equals; remove drops the first equal entry, which
        // is then appended at the end.
        if (layers.lastIndexOf(layerSettings) != layers.size() - 1) {

            layers.remove(layerSettings);
            layers.add(layerSettings);
            lock.unlock();
            dispatchEvent(Event.LAYER_LIST);
        } else {
            lock.unlock();
        }
        return this;
    }

    /**
     * Completion flags set by the worker thread and cleared by the GL and main thread tasks;
     * volatile so the waiting loops see the other thread's write.
     */
    private volatile boolean uiLayerPending = false;
    private volatile boolean renderPending = false;

    @WorkerThread
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public Bitmap createPreviewScreenshot() {
        EditorShowState editorShowState = getStateModel(EditorShowState.class);
        Trace.log("Test", "createPreviewScreenshot wait");
        while (!editorShowState.isFullyReady()) {
        }

        Trace.log("Test", "createPreviewScreenshot start pull");
        // Capture image pixel data
        final PictureGlLayer pictureLayer = (PictureGlLayer) pictureLayerSettings.getLayer();
        // The flag is set before posting, so the wait below cannot pass before the GL task has
        // run; that task stores the captured bitmap in previewBitmap and then clears the flag.
        renderPending = true;
        pictureLayer.runOnGlThread(new Runnable() {
            @Override
            public void run() {
                previewBitmap = pictureLayer.captureBitmap();
                renderPending = false;
            }
        });

        while (renderPending) {
        }
        Trace.log("Test", "createPreviewScreenshot render ui layer");

        uiLayerPending = true;
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                // Runs on the main thread: the result starts as a copy of the captured pixels in a
                // new ARGB_8888 bitmap of the same size.
                Bitmap output = Bitmap.createBitmap(previewBitmap.getWidth(), previewBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                final Canvas canvas = new Canvas(output);

                canvas.drawBitmap(previewBitmap, 0, 0, null);
                canvas.saveLayer(0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), null, Canvas.ALL_SAVE_FLAG);

                MultiRect localImageRect = MultiRect.obtain();
                // A freshly obtained MultiRect is mapped through the current transformation;
                // translating by the negative top-left of the resulting bounds lets the views draw
                // relative to the image, and both rects go back to their pools once the offset is
                // applied.
                Rect imageBounds = editorShowState.transformRectWith(editorShowState.getTransformation(), localImageRect).obtainRect();

                localImageRect.recycle();
                canvas.translate(-imageBounds.left, -imageBounds.top);
                RectRecycler.recycle(imageBounds);

                // Starts at 1 because entry 0 is the picture layer, whose pixels are already in
                // the bitmap; only layers implemented as a View get drawn.
                for (int i = 1; i < layers.size(); i++) {
                    LayerSettings layerSettings = layers.get(i);
                    View view = null;
                    if (layerSettings.getLayer() instanceof View) {
                        view = ((View) layerSettings.getLayer());
                    }
                    if (view != null) {
                        view.draw(canvas);
                    }
                }

                canvas.restore();
                // Replaces the capture with the composite before clearing the flag, so the waiting
                // worker reads the finished bitmap.
                previewBitmap = output;
                uiLayerPending = false;
            }
        });
        Trace.log("Test", "createPreviewScreenshot wait for ui layer");
        while (uiLayerPending) {
        }
        Trace.log("Test", "createPreviewScreenshot created");

        // The field is cleared so this object does not keep the returned bitmap.
        Bitmap output = previewBitmap;
        previewBitmap = null;
        return output;
    }


    public int indexOfLayer(LayerSettings layerSettings) {
        return layers.indexOf(layerSettings);
    }

    public List<LayerSettings> getLayers() {
        return layers;
    }

    @Override
    public boolean equals(Object o) {
        // After the superclass check, equality follows the layer lists; only this object's lock is
        // held while they are compared.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LayerListSettings settings = (LayerListSettings) o;
        try {
            lock.lock();
            return layers.equals(settings.layers);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the superclass hash with the layer list hash using the usual factor 31.
        result = 31 * result + layers.hashCode();
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Settings that can not be parceled are written as static references
        List<LayerSettings> parcelableVersion = new ArrayList<>(layers.size());
        for (int i = 0; i < layers.size(); i++) {
            LayerSettings layerSettings = layers.get(i);
            // The placeholder carries only the class, and initLayers swaps it back for the live
            // model through the StateHandler.
            if (layerSettings.needsStaticReference() && layerSettings instanceof Settings) {
                parcelableVersion.add(new StaticLayerReferance((Settings) layerSettings));
            } else {
                parcelableVersion.add(layerSettings);
            }
        }

        // The write order is layers, selected layer, background color, and the Parcel constructor
        // reads in the same order.
        dest.writeList(parcelableVersion);
        dest.writeParcelable(selectedLayer, flags);
        dest.writeFloatArray(this.backgroundColor);
    }

    @Override
    @MainThread
    public boolean isBusy() {
        // True as soon as any layer reports busy; an empty list is never busy.
        for (LayerSettings layerSettings : layers) {
            if (layerSettings.isBusy()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected LayerListSettings(Parcel in) {
        super(in);
        // Reads into the existing empty field list, which may now hold StaticLayerReferance
        // entries until initLayers resolves them.
        in.readList(this.layers, LayerSettings.class.getClassLoader());
        this.selectedLayer = in.readParcelable(LayerSettings.class.getClassLoader());
        this.backgroundColor = in.createFloatArray();
    }

    public static final Creator<LayerListSettings> CREATOR = new Creator<LayerListSettings>() {
        @Override
        public LayerListSettings createFromParcel(Parcel source) {
            return new LayerListSettings(source);
        }

        @Override
        public LayerListSettings[] newArray(int size) {
            return new LayerListSettings[size];
        }
    };

    @StateEvents
    public enum Event {
        STATE_REVERTED,
        ADD_LAYER,
        LAYER_LIST,
        REMOVE_LAYER,
        SELECTED_LAYER,
        BACKGROUND_COLOR,
        BRING_TO_FRONT
    }


    /**
     * Contract for entries of the layer list: each can build its drawing layer, track selection
     * and busy state, name an editing tool class, and decide how it is parceled.
     */
    public interface LayerSettings extends Parcelable {

        void setSelected(boolean selected);

        @NonNull
        LayerI createLayer(@NonNull Context context);

        boolean isBusy();

        @Nullable
        Class<? extends AbstractEditorTool> getToolClass();

        boolean isSelected();

        /**
         * True makes writeToParcel store a StaticLayerReferance in place of this object.
         */
        boolean needsStaticReference();

        @Nullable
        LayerI getLayer();
    }

    /**
     * Parcelable placeholder that stores only a Settings class. Its LayerSettings methods are
     * no-ops or return false or null; resolve fetches the live model of that class from a
     * SettingsHolderInterface and casts it to LayerSettings.
     */
    public static class StaticLayerReferance implements LayerSettings {
        private Class<? extends Settings> aClass;

        @SuppressWarnings("unchecked")
        StaticLayerReferance(Settings s) {
            // Stores the runtime class, so a subclass instance resolves to the model of that
            // subclass.
            aClass = (Class<? extends Settings>) s.getClass();
        }

        public LayerSettings resolve(SettingsHolderInterface stateHandler) {
            return (LayerSettings) stateHandler.getSettingsModel(aClass);
        }

        @Override
        public void setSelected(boolean selected) {
        }

        @NonNull
        @Override
        public LayerI createLayer(@NonNull Context context) {
            // The returned layer does nothing, is never ready and creates no view or operator.
            return new LayerI() {
                @Override
                public void setImageRect(@NonNull Rect canvasRect) {
                }

                @Nullable
                @Override
                public View asView(Context context) {
                    return null;
                }

                @Override
                public boolean isReady() {
                    return false;
                }

                @Override
                public void setTransformation(@NonNull Transformation transformation) {
                }

                @Override
                public void onTouch(@NonNull TransformedMotionEvent transformedEvent) {

                }

                @Override
                public boolean onTransformedTouch(@NonNull TransformedMotionEvent transformedEvent) {
                    return false;
                }

                @Override
                public boolean consumeChanged() {
                    return false;
                }

                @Override
                public void setSourceAnswer(SourceRequestAnswerI sourceRequestAnswer) {
                }

                @Override
                public void setLayerContainerCallback(LayerView layer) {
                }

                @Nullable
                @Override
                public Operator createOperator(@NonNull StateHandler stateHandler) {
                    return null;
                }
            };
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
        public boolean isSelected() {
            return false;
        }

        @Override
        public boolean needsStaticReference() {
            // False, so a placeholder that is parceled again is written as itself.
            return false;
        }

        @Nullable
        @Override
        public LayerI getLayer() {
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the Class object is written, as a Serializable, and the Parcel constructor
            // reads it back.
            dest.writeSerializable(this.aClass);
        }

        @SuppressWarnings("unchecked")
        protected StaticLayerReferance(Parcel in) {
            this.aClass = (Class<? extends Settings>) in.readSerializable();
        }

        public static final Creator<StaticLayerReferance> CREATOR = new Creator<StaticLayerReferance>() {
            @Override
            public StaticLayerReferance createFromParcel(Parcel source) {
                return new StaticLayerReferance(source);
            }

            @Override
            public StaticLayerReferance[] newArray(int size) {
                return new StaticLayerReferance[size];
            }
        };

    }
}
