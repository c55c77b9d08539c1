package ly.img.android.sdk.tools;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ly.img.android.sdk.models.state.HistoryState;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.manager.StateHandler;

/*
 * Stand-in for the photo-editor SDK's AbstractToolPanel (the SDK core is not served).
 * The view part of a tool: inflates its layout into the tool container, sets it up
 * (initialize / onCreateView), registers for the session's events and animates in and out.
 * The present panels use two names for several hooks; each pair is joined here (the second
 * calls the first unless overridden).
 */
public abstract class AbstractToolPanel<T extends AbstractEditorTool> {

    @Nullable
    private View attachedView;
    @Nullable
    private T tool;
    private int panelTopPosition = 0;

    /** Inflates the panel's layout into the parent. */
    public View inflate(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(getLayoutResId(), parent, false);
        parent.addView(view);
        attachedView = view;
        return view;
    }

    /**
     * Sets up the inflated panel for the tool (once the tool has its state), registers it for
     * events and starts the show animation.
     */
    public void attach(T tool) {
        this.tool = tool;
        View view = attachedView;
        if (view == null) {
            return;
        }
        initialize(view.getContext(), view, tool);
        StateHandler stateHandler = tool.getStateHandler();
        if (stateHandler != null) {
            stateHandler.registerListener(this);
        }
        registerListeners();
        Animator animator = createEnterAnimator(view);
        if (animator != null) {
            animator.start();
        }
    }

    /** Unregisters and releases the panel. */
    public void detach() {
        if (attachedView != null) {
            onBeforeHide(attachedView, true);
            onHide(attachedView, true);
        }
        if (tool != null && tool.getStateHandler() != null) {
            tool.getStateHandler().unregisterListener(this);
        }
        onDetach();
        onRelease();
    }

    @LayoutRes
    protected int getLayoutId() {
        return 0;
    }

    @LayoutRes
    protected int getLayoutResId() {
        return getLayoutId();
    }

    protected void initialize(Context context, @NonNull View panelView, T tool) {
        onCreateView(context, panelView, tool);
    }

    protected void onCreateView(Context context, @NonNull View panelView, T tool) {
    }

    protected void registerListeners() {
    }

    @Nullable
    protected Animator createShowAnimator(@NonNull View panelView) {
        return ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f).setDuration(300);
    }

    @Nullable
    protected Animator createHideAnimator(@NonNull View panelView) {
        return ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f).setDuration(300);
    }

    @Nullable
    protected Animator createEnterAnimator(@NonNull View panelView) {
        return createShowAnimator(panelView);
    }

    @Nullable
    protected Animator createExitAnimator(@NonNull View panelView) {
        return createHideAnimator(panelView);
    }

    /** Before the panel hides; returns the hide duration in ms. */
    protected int onBeforeHide(@NonNull View panelView, boolean firstRun) {
        return 300;
    }

    /** Hides the panel (at once, or with the exit animation); returns the duration in ms. */
    protected int onHide(@NonNull View panelView, boolean immediately) {
        if (!immediately) {
            Animator animator = createExitAnimator(panelView);
            if (animator != null) {
                animator.start();
                return (int) animator.getDuration();
            }
        }
        return 0;
    }

    protected void onDetach() {
    }

    protected void onRelease() {
    }

    /** The screen y of the panel's top, which the preview keeps clear. */
    protected void setPanelTopPosition(int y) {
        panelTopPosition = y;
    }

    public int getPanelTopPosition() {
        return panelTopPosition;
    }

    /** The panel's view is on screen. */
    public boolean isAttached() {
        return attachedView != null && attachedView.getParent() != null;
    }

    @Nullable
    public View getView() {
        return attachedView;
    }

    /** The history changed (undo/redo buttons follow it). */
    public void onHistoryChanged(HistoryState historyState) {
    }

    /** The tool stack changed. */
    public void onMenuStateChanged(EditorMenuState menuState) {
    }
}
