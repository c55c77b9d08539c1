/*
 * Serves as an abstract base for event sets. It extends WeakCallSet<Object>, implements
 * EventSetInterface, and declares integer event id constants from 0 to 132 for subclasses. Calling
 * init stores a StateHandler and a boolean flag array, and it must run before any getter does,
 * because each getter dereferences the stored handler. The getters give subclasses state model
 * objects; each model is fetched from the handler by its class on first use and then kept in a
 * private field. Each set therefore shares one flag array with whoever passed it to init and holds
 * at most one cached model per state class.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventSetInterface;
import ly.img.android.sdk.models.state.CameraSettings;
import ly.img.android.sdk.models.state.CameraState;
import ly.img.android.sdk.models.state.ColorAdjustmentSettings;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.HistoryState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.OverlaySettings;
import ly.img.android.sdk.models.state.PESDKConfig;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.layer.ImageStickerLayerSettings;
import ly.img.android.sdk.models.state.layer.TextLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.WeakCallSet;

public abstract class $EventSet extends WeakCallSet<Object> implements EventSetInterface {
    /**
     * Each constant's value equals the number in its name. Because they are static final ints with
     * literal initializers, they are compile-time constants that subclasses can use as switch case
     * labels. They are declared in blocks rather than in numeric order: 25 to 50, 77 to 102, 51 to
     * 76, 0, 129 to 132, 103 to 128, then 1 to 24. Together they cover 0 through 132 with no gap
     * and no duplicate, so an added id must not reuse any of those values.
     */
    protected static final int EVENT_ID_25 = 25;
    protected static final int EVENT_ID_26 = 26;
    protected static final int EVENT_ID_27 = 27;
    protected static final int EVENT_ID_28 = 28;
    protected static final int EVENT_ID_29 = 29;
    protected static final int EVENT_ID_30 = 30;
    protected static final int EVENT_ID_31 = 31;
    protected static final int EVENT_ID_32 = 32;
    protected static final int EVENT_ID_33 = 33;
    protected static final int EVENT_ID_34 = 34;
    protected static final int EVENT_ID_35 = 35;
    protected static final int EVENT_ID_36 = 36;
    protected static final int EVENT_ID_37 = 37;
    protected static final int EVENT_ID_38 = 38;
    protected static final int EVENT_ID_39 = 39;
    protected static final int EVENT_ID_40 = 40;
    protected static final int EVENT_ID_41 = 41;
    protected static final int EVENT_ID_42 = 42;
    protected static final int EVENT_ID_43 = 43;
    protected static final int EVENT_ID_44 = 44;
    protected static final int EVENT_ID_45 = 45;
    protected static final int EVENT_ID_46 = 46;
    protected static final int EVENT_ID_47 = 47;
    protected static final int EVENT_ID_48 = 48;
    protected static final int EVENT_ID_49 = 49;
    protected static final int EVENT_ID_50 = 50;
    protected static final int EVENT_ID_77 = 77;
    protected static final int EVENT_ID_78 = 78;
    protected static final int EVENT_ID_79 = 79;
    protected static final int EVENT_ID_80 = 80;
    protected static final int EVENT_ID_81 = 81;
    protected static final int EVENT_ID_82 = 82;
    protected static final int EVENT_ID_83 = 83;
    protected static final int EVENT_ID_84 = 84;
    protected static final int EVENT_ID_85 = 85;
    protected static final int EVENT_ID_86 = 86;
    protected static final int EVENT_ID_87 = 87;
    protected static final int EVENT_ID_88 = 88;
    protected static final int EVENT_ID_89 = 89;
    protected static final int EVENT_ID_90 = 90;
    protected static final int EVENT_ID_91 = 91;
    protected static final int EVENT_ID_92 = 92;
    protected static final int EVENT_ID_93 = 93;
    protected static final int EVENT_ID_94 = 94;
    protected static final int EVENT_ID_95 = 95;
    protected static final int EVENT_ID_96 = 96;
    protected static final int EVENT_ID_97 = 97;
    protected static final int EVENT_ID_98 = 98;
    protected static final int EVENT_ID_99 = 99;
    protected static final int EVENT_ID_100 = 100;
    protected static final int EVENT_ID_101 = 101;
    protected static final int EVENT_ID_102 = 102;
    protected static final int EVENT_ID_51 = 51;
    protected static final int EVENT_ID_52 = 52;
    protected static final int EVENT_ID_53 = 53;
    protected static final int EVENT_ID_54 = 54;
    protected static final int EVENT_ID_55 = 55;
    protected static final int EVENT_ID_56 = 56;
    protected static final int EVENT_ID_57 = 57;
    protected static final int EVENT_ID_58 = 58;
    protected static final int EVENT_ID_59 = 59;
    protected static final int EVENT_ID_60 = 60;
    protected static final int EVENT_ID_61 = 61;
    protected static final int EVENT_ID_62 = 62;
    protected static final int EVENT_ID_63 = 63;
    protected static final int EVENT_ID_64 = 64;
    protected static final int EVENT_ID_65 = 65;
    protected static final int EVENT_ID_66 = 66;
    protected static final int EVENT_ID_67 = 67;
    protected static final int EVENT_ID_68 = 68;
    protected static final int EVENT_ID_69 = 69;
    protected static final int EVENT_ID_70 = 70;
    protected static final int EVENT_ID_71 = 71;
    protected static final int EVENT_ID_72 = 72;
    protected static final int EVENT_ID_73 = 73;
    protected static final int EVENT_ID_74 = 74;
    protected static final int EVENT_ID_75 = 75;
    protected static final int EVENT_ID_76 = 76;
    /**
     * Zero is the only id here that equals the default value of an int field or array element, so
     * a zero read from storage that was never written cannot be told apart from this id.
     */
    protected static final int EVENT_ID_0 = 0;
    protected static final int EVENT_ID_129 = 129;
    protected static final int EVENT_ID_130 = 130;
    protected static final int EVENT_ID_131 = 131;
    protected static final int EVENT_ID_132 = 132;
    protected static final int EVENT_ID_103 = 103;
    protected static final int EVENT_ID_104 = 104;
    protected static final int EVENT_ID_105 = 105;
    protected static final int EVENT_ID_106 = 106;
    protected static final int EVENT_ID_107 = 107;
    protected static final int EVENT_ID_108 = 108;
    protected static final int EVENT_ID_109 = 109;
    protected static final int EVENT_ID_110 = 110;
    protected static final int EVENT_ID_111 = 111;
    protected static final int EVENT_ID_112 = 112;
    protected static final int EVENT_ID_113 = 113;
    protected static final int EVENT_ID_114 = 114;
    protected static final int EVENT_ID_115 = 115;
    protected static final int EVENT_ID_116 = 116;
    protected static final int EVENT_ID_117 = 117;
    protected static final int EVENT_ID_118 = 118;
    protected static final int EVENT_ID_119 = 119;
    protected static final int EVENT_ID_120 = 120;
    protected static final int EVENT_ID_121 = 121;
    protected static final int EVENT_ID_122 = 122;
    protected static final int EVENT_ID_123 = 123;
    protected static final int EVENT_ID_124 = 124;
    protected static final int EVENT_ID_125 = 125;
    protected static final int EVENT_ID_126 = 126;
    protected static final int EVENT_ID_127 = 127;
    protected static final int EVENT_ID_128 = 128;
    protected static final int EVENT_ID_1 = 1;
    protected static final int EVENT_ID_2 = 2;
    protected static final int EVENT_ID_3 = 3;
    protected static final int EVENT_ID_4 = 4;
    protected static final int EVENT_ID_5 = 5;
    protected static final int EVENT_ID_6 = 6;
    protected static final int EVENT_ID_7 = 7;
    protected static final int EVENT_ID_8 = 8;
    protected static final int EVENT_ID_9 = 9;
    protected static final int EVENT_ID_10 = 10;
    protected static final int EVENT_ID_11 = 11;
    protected static final int EVENT_ID_12 = 12;
    protected static final int EVENT_ID_13 = 13;
    protected static final int EVENT_ID_14 = 14;
    protected static final int EVENT_ID_15 = 15;
    protected static final int EVENT_ID_16 = 16;
    protected static final int EVENT_ID_17 = 17;
    protected static final int EVENT_ID_18 = 18;
    protected static final int EVENT_ID_19 = 19;
    protected static final int EVENT_ID_20 = 20;
    protected static final int EVENT_ID_21 = 21;
    protected static final int EVENT_ID_22 = 22;
    protected static final int EVENT_ID_23 = 23;
    protected static final int EVENT_ID_24 = 24;
    /**
     * Assigned only by init, and it holds the caller's array itself rather than a copy, so a write
     * made through either reference is visible through the other. It stays null until init runs.
     */
    protected boolean[] stateFlags;
    /**
     * Source of every model the getters return. It is null until init runs, so a getter whose
     * cache field is still null throws NullPointerException if it is called before init.
     */
    private StateHandler stateHandler;
    /**
     * Each of these fields caches one model from the handler. A null value means the model has not
     * been fetched yet, or that the handler returned null; a getter that sees null asks the
     * handler again.
     */
    private ProgressState progressState = null;
    private CameraSettings cameraSettings = null;
    private TextLayerSettings textLayerSettings = null;
    private FrameSettings frameSettings = null;
    private EditorSaveSettings editorSaveSettings = null;
    private TransformSettings transformSettings = null;
    private EditorMenuState editorMenuState = null;
    private FocusSettings focusSettings = null;
    private ImageStickerLayerSettings imageStickerLayerSettings = null;
    private BrushLayerSettings brushLayerSettings = null;
    private EditorShowState editorShowState = null;
    private CameraState cameraState = null;
    private OverlaySettings overlaySettings = null;
    private HistoryState historyState = null;
    private EditorLoadSettings editorLoadSettings = null;
    private ColorAdjustmentSettings colorAdjustmentSettings = null;
    private LayerListSettings layerListSettings = null;
    private PESDKConfig pesdkConfig = null;
    private FilterSettings filterSettings = null;

    /**
     * Stores both arguments as given, without null checks. Calling it a second time swaps in the
     * new handler and flag array but leaves already cached models in place, so getters keep
     * returning objects obtained from the earlier handler.
     */
    @Override
    public void init(StateHandler stateHandler, boolean[] stateFlags) {
        this.stateHandler = stateHandler;
        this.stateFlags = stateFlags;
    }

    /**
     * Fetches lazily: the first call asks stateHandler for the ProgressState model and stores it,
     * and later calls return the stored object without consulting the handler. For example, two
     * calls in a row make one getStateModel call if the first returns an object, or two calls if
     * it returned null.
     */
    protected ProgressState getProgressState() {
        if (progressState == null) {
            progressState = stateHandler.getStateModel(ProgressState.class);
        }
        return progressState;
    }
    /**
     * Follows the same one-time fetch, keyed by CameraSettings.class. The cached object is never
     * refreshed, so a replacement the handler makes later is not picked up here.
     */
    protected CameraSettings getCameraSettings() {
        if (cameraSettings == null) {
            cameraSettings = stateHandler.getStateModel(CameraSettings.class);
        }
        return cameraSettings;
    }
    /**
     * The handler is asked with TextLayerSettings.class exactly, so whichever instance it returns
     * for that class is the one every later caller of this set shares.
     */
    protected TextLayerSettings getTextLayerSettings() {
        if (textLayerSettings == null) {
            textLayerSettings = stateHandler.getStateModel(TextLayerSettings.class);
        }
        return textLayerSettings;
    }
    /**
     * Works like the getters above; FrameSettings is fetched at most once while the handler
     * returns non-null.
     */
    protected FrameSettings getFrameSettings() {
        if (frameSettings == null) {
            frameSettings = stateHandler.getStateModel(FrameSettings.class);
        }
        return frameSettings;
    }
    protected EditorSaveSettings getEditorSaveSettings() {
        if (editorSaveSettings == null) {
            editorSaveSettings = stateHandler.getStateModel(EditorSaveSettings.class);
        }
        return editorSaveSettings;
    }
    /**
     * The TransformSettings instance returned here is the same object on every call after the
     * first successful fetch.
     */
    protected TransformSettings getTransformSettings() {
        if (transformSettings == null) {
            transformSettings = stateHandler.getStateModel(TransformSettings.class);
        }
        return transformSettings;
    }
    protected EditorMenuState getEditorMenuState() {
        if (editorMenuState == null) {
            editorMenuState = stateHandler.getStateModel(EditorMenuState.class);
        }
        return editorMenuState;
    }
    protected FocusSettings getFocusSettings() {
        if (focusSettings == null) {
            focusSettings = stateHandler.getStateModel(FocusSettings.class);
        }
        return focusSettings;
    }
    /**
     * Keyed by ImageStickerLayerSettings.class, which is separate from the text and brush layer
     * lookups, so each layer type gets its own cache field.
     */
    protected ImageStickerLayerSettings getImageStickerLayerSettings() {
        if (imageStickerLayerSettings == null) {
            imageStickerLayerSettings = stateHandler.getStateModel(ImageStickerLayerSettings.class);
        }
        return imageStickerLayerSettings;
    }
    protected BrushLayerSettings getBrushLayerSettings() {
        if (brushLayerSettings == null) {
            brushLayerSettings = stateHandler.getStateModel(BrushLayerSettings.class);
        }
        return brushLayerSettings;
    }
    protected EditorShowState getEditorShowState() {
        if (editorShowState == null) {
            editorShowState = stateHandler.getStateModel(EditorShowState.class);
        }
        return editorShowState;
    }
    protected CameraState getCameraState() {
        if (cameraState == null) {
            cameraState = stateHandler.getStateModel(CameraState.class);
        }
        return cameraState;
    }
    protected OverlaySettings getOverlaySettings() {
        if (overlaySettings == null) {
            overlaySettings = stateHandler.getStateModel(OverlaySettings.class);
        }
        return overlaySettings;
    }
    /**
     * HistoryState is cached like the other models, so later calls keep returning the first object
     * fetched even if the handler would now hand out another.
     */
    protected HistoryState getHistoryState() {
        if (historyState == null) {
            historyState = stateHandler.getStateModel(HistoryState.class);
        }
        return historyState;
    }
    protected EditorLoadSettings getEditorLoadSettings() {
        if (editorLoadSettings == null) {
            editorLoadSettings = stateHandler.getStateModel(EditorLoadSettings.class);
        }
        return editorLoadSettings;
    }
    protected ColorAdjustmentSettings getColorAdjustmentSettings() {
        if (colorAdjustmentSettings == null) {
            colorAdjustmentSettings = stateHandler.getStateModel(ColorAdjustmentSettings.class);
        }
        return colorAdjustmentSettings;
    }
    protected LayerListSettings getLayerListSettings() {
        if (layerListSettings == null) {
            layerListSettings = stateHandler.getStateModel(LayerListSettings.class);
        }
        return layerListSettings;
    }
    /**
     * PESDKConfig is obtained through the same getStateModel call as the other models and cached
     * in the same way.
     */
    protected PESDKConfig getPESDKConfig() {
        if (pesdkConfig == null) {
            pesdkConfig = stateHandler.getStateModel(PESDKConfig.class);
        }
        return pesdkConfig;
    }
    /**
     * Last of the cached getters. Like each one above, it throws NullPointerException if it is
     * called before init while its field is still null.
     */
    protected FilterSettings getFilterSettings() {
        if (filterSettings == null) {
            filterSettings = stateHandler.getStateModel(FilterSettings.class);
        }
        return filterSettings;
    }
}
