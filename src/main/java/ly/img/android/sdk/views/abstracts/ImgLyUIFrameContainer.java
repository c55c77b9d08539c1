/*
 * Base FrameLayout for editor UI that finds the shared StateHandler, caches the EditorShowState
 * model and the screen density, and listens to the handler while attached to a window. Subclasses
 * extend the onStateHandlerAttached and onStateHandlerDetached hooks. Attaching runs the hook
 * before registering the listener, and detaching unregisters before running the hook.
 */
package ly.img.android.sdk.views.abstracts;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;

abstract public class ImgLyUIFrameContainer extends FrameLayout {

    protected EditorShowState editorShowState;
    protected float density = 1f;

    /**
     * Field initializers run after the FrameLayout constructor returns and before the rest of the
     * constructor body, so getContext() is usable here and the handler is ready for the
     * EditorShowState lookup.
     */
    private StateHandler stateHandler = getStateHandler();

    public ImgLyUIFrameContainer(Context context) {
        this(context, null);
    }

    public ImgLyUIFrameContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgLyUIFrameContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        editorShowState = stateHandler.getStateModel(EditorShowState.class);
    }

    /**
     * Resolves the handler once and caches it. In the layout editor preview it builds a standalone
     * StateHandler; otherwise it asks the context. If no handler is found, the exception is
     * printed and null is returned.
     */
    protected StateHandler getStateHandler() {
        if (stateHandler == null) {
            if (isInEditMode()) {
                stateHandler = new StateHandler();
            } else {
                try {
                    stateHandler = StateHandler.fromContext(getContext());
                } catch (StateHandler.StateHandlerNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return stateHandler;
    }


    @CallSuper
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The hook runs before registration, so subclass setup is done before any events arrive.
        onStateHandlerAttached(stateHandler);

        stateHandler.registerListener(this);

    }

    @CallSuper
    protected void onStateHandlerAttached(StateHandler stateHandler) {

    }

    @CallSuper
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregistering first stops events before the subclass hook tears down its state.
        stateHandler.unregisterListener(this);

        onStateHandlerDetached(stateHandler);
    }

    @CallSuper
    protected void onStateHandlerDetached(StateHandler stateHandler) {
    }

}
