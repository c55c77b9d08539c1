package ly.img.android.sdk.tools;

import android.content.Context;
import android.os.Parcel;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;

import ly.img.android.Feature;
import ly.img.android.PESDK;
import ly.img.android.sdk.models.config.interfaces.ToolConfigInterface;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.HistoryState;
import ly.img.android.sdk.models.state.PESDKConfig;
import ly.img.android.sdk.models.state.manager.Settings;
import ly.img.android.sdk.models.state.manager.StateHandler;

/*
 * Stand-in for the photo-editor SDK's AbstractEditorTool (the SDK core is not served).
 * A tool of the editor: a name, an icon, the panel class it shows, the settings it edits. When it
 * is opened (onCreateView) it makes its panel in the given container; history levels let a tool
 * keep its changes as one undo step (saveToHistory / commitChanges).
 */
public abstract class AbstractEditorTool implements ToolConfigInterface {

    @StringRes
    private final int nameRes;
    @DrawableRes
    private final int iconRes;
    @Nullable
    private final Class<? extends AbstractToolPanel> panelClass;
    @Nullable
    private StateHandler stateHandler;
    @Nullable
    private AbstractToolPanel panel;
    @Nullable
    private View panelView;
    private boolean active = false;
    /** The history level this tool writes (one above the menu's). */
    protected int historyLevel = 1;
    /** The settings the history keeps for this tool. */
    protected Class<? extends Settings>[] historySettings;
    /** The history state stored when the tool was opened. */
    @Nullable
    protected HistoryState.SaveState historySnapshot;

    protected AbstractEditorTool(@StringRes int nameRes, @DrawableRes int iconRes, @Nullable Class<? extends AbstractToolPanel> panelClass) {
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.panelClass = panelClass;
        this.historySettings = getSettingsClasses();
    }

    @SuppressWarnings("unchecked")
    protected AbstractEditorTool(Parcel in) {
        this.nameRes = in.readInt();
        this.iconRes = in.readInt();
        Class<? extends AbstractToolPanel> read = null;
        String className = in.readString();
        if (className != null) {
            try {
                read = (Class<? extends AbstractToolPanel>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                read = null;
            }
        }
        this.panelClass = read;
        this.historySettings = getSettingsClasses();
    }

    // ---- description ----

    @Override
    public String getTitle() {
        return nameRes != 0 ? PESDK.getAppResource().getString(nameRes) : "";
    }

    @Override
    @DrawableRes
    public int getIconResource() {
        return iconRes;
    }

    @Nullable
    public Feature getFeature() {
        return null;
    }

    /** Whether the tool may be opened while it is already on the tool stack. */
    public boolean allowsMultiple() {
        return false;
    }

    /** Whether the tool stays enabled whatever the licence features. */
    public boolean isAlwaysEnabled() {
        return false;
    }

    public boolean isEnabled() {
        return isAlwaysEnabled() || getFeature() == null || PESDK.hasFeature(getFeature());
    }

    /** 0: shown over the preview; 1: the preview is resized to leave room for the panel. */
    protected int getDisplayMode() {
        return 0;
    }

    /** The settings this tool changes; kept by its history level. */
    @NonNull
    @SuppressWarnings("unchecked")
    protected Class<? extends Settings>[] getSettingsClasses() {
        return new Class[0];
    }

    @NonNull
    protected Class<? extends Settings>[] getRequiredSettings() {
        return getSettingsClasses();
    }

    @Nullable
    public Class<? extends AbstractToolPanel> getPanelClass() {
        return panelClass;
    }

    // ---- session ----

    @Nullable
    public StateHandler getStateHandler() {
        return stateHandler;
    }

    /** The session's state handler (listeners are registered with it). */
    @Nullable
    public StateHandler getEventHandler() {
        return stateHandler;
    }

    @Nullable
    protected HistoryState getHistoryState() {
        return stateHandler != null ? stateHandler.getStateModel(HistoryState.class) : null;
    }

    public PESDKConfig getConfig() {
        return stateHandler.getSettingsModel(PESDKConfig.class);
    }

    @Nullable
    public View getPanelView() {
        return panelView;
    }

    @Nullable
    public AbstractToolPanel getPanel() {
        return panel;
    }

    /**
     * Opens the tool in the container: its panel (if any) is made and added (attachPanel sets it up
     * afterwards), and the present state of its settings is stored as the tool's history start.
     */
    @SuppressWarnings("unchecked")
    public View onCreateView(@NonNull ViewGroup parent, @NonNull StateHandler stateHandler) {
        this.stateHandler = stateHandler;
        if (historySettings == null || historySettings.length == 0) {
            historySettings = getRequiredSettings();
        }
        HistoryState history = getHistoryState();
        if (history != null && historySettings.length > 0) {
            history.addHistoryStateIfMissing(historyLevel - 1, historySettings);
            historySnapshot = history.getCurrentState(historyLevel - 1);
        }
        if (panelClass != null) {
            try {
                panel = panelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot create panel " + panelClass.getName(), e);
            }
            Context context = parent.getContext();
            panelView = panel.inflate(context, parent);
        }
        return panelView;
    }

    /** Sets up the tool's panel; called once onCreateView (of the tool and its subclasses) is done. */
    @SuppressWarnings("unchecked")
    public void attachPanel() {
        if (panel != null) {
            panel.attach(this);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
        if (panelView != null) {
            panelView.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isActive() {
        return active;
    }

    /** Stores the settings state in the tool's history level. */
    protected void saveState() {
        HistoryState history = getHistoryState();
        if (history != null && historySettings != null && historySettings.length > 0) {
            history.createHistory(historyLevel, historySettings);
        }
    }

    protected void onSaveHistory() {
        saveState();
    }

    public void saveToHistory() {
        onSaveHistory();
    }

    /** The user finished a change: it becomes an undo step. */
    public void commitChanges() {
        onSaveHistory();
    }

    /** Leaves the tool: the panel is removed. */
    public void detach() {
        onDetach();
        if (panel != null) {
            panel.detach();
        }
        if (panelView != null && panelView.getParent() instanceof ViewGroup) {
            ((ViewGroup) panelView.getParent()).removeView(panelView);
        }
        panel = null;
        panelView = null;
    }

    protected void onDetach() {
    }

    /** The tool was cancelled: its changes are undone (its history level is dropped). */
    public void release() {
        onRelease();
    }

    protected void onRelease() {
        HistoryState history = getHistoryState();
        if (history != null && historySnapshot != null) {
            history.undoToStart(historyLevel);
        }
    }

    /** Redraws the preview and its layers after a change of the tool's layer. */
    public void refreshLayer() {
        if (stateHandler != null) {
            EditorShowState showState = stateHandler.getStateModel(EditorShowState.class);
            showState.invalidatePreview();
            showState.invalidateUiOverlay();
        }
    }

    public void undo() {
        HistoryState history = getHistoryState();
        if (history != null) {
            history.undo(historyLevel);
        }
    }

    public void redo() {
        HistoryState history = getHistoryState();
        if (history != null) {
            history.redo(historyLevel);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nameRes);
        dest.writeInt(iconRes);
        dest.writeString(panelClass != null ? panelClass.getName() : null);
    }
}
