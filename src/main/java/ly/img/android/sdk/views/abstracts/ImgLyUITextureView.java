/*
 * TextureView base that resolves the shared StateHandler and its EditorShowState and keeps this
 * view in EditorShowState's overlay drawers while attached and willDrawUi is true. Attaching
 * applies the overlay flag and then registers as a listener. Detaching unregisters and then always
 * removes the drawer. setWillDrawUi applies changes immediately only while attached.
 */
package ly.img.android.sdk.views.abstracts;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.AnyThread;
import android.support.annotation.CallSuper;
import android.util.AttributeSet;
import android.view.TextureView;

import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.views.UIOverlayDrawer;

abstract public class ImgLyUITextureView extends TextureView implements UIOverlayDrawer {

    protected EditorShowState editorShowState;
    protected boolean willDrawUi = false;
    protected float density;

    protected boolean attached = false;

    /**
     * Initialized after the TextureView constructor has set the context, so the constructor body
     * can fetch EditorShowState from it.
     */
    private StateHandler stateHandler = getStateHandler();

    public ImgLyUITextureView(Context context) {
        this(context, null);
    }

    public ImgLyUITextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgLyUITextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        editorShowState = stateHandler.getStateModel(EditorShowState.class);

        density = getResources().getDisplayMetrics().density;
    }

    /**
     * While detached only the flag is stored. onStateHandlerAttached applies it on the next
     * attach.
     */
    public void setWillDrawUi(boolean willDrawUi) {
        this.willDrawUi = willDrawUi;
        if (attached) {
            if (willDrawUi) {
                editorShowState.addOverlayDrawer(this);
            } else {
                editorShowState.removeOverlayDrawer(this);
            }
        }
    }

    @Override
    @CallSuper
    public void drawUiOverlay(Canvas canvas) {

    }

    @AnyThread
    public void refreshOverlay() {
        editorShowState.invalidateUiOverlay();
    }

    /**
     * Looks up the handler once: in the layout editor preview a standalone StateHandler is
     * created, otherwise it comes from the context. A lookup failure is printed and leaves null.
     */
    @AnyThread
    protected final StateHandler getStateHandler() {
        if (stateHandler == null) {
            try {
                if (isInEditMode()) {
                    stateHandler = new StateHandler();
                } else {
                    stateHandler = StateHandler.fromContext(getContext());
                }
            } catch (StateHandler.StateHandlerNotFoundException e) {
                e.printStackTrace();
            }
        }
        return stateHandler;
    }

    /**
     * Removing when willDrawUi is false keeps a previously registered drawer from staying in the
     * list.
     */
    @CallSuper
    protected void onStateHandlerAttached(StateHandler stateHandler) {

        if (willDrawUi) {
            editorShowState.addOverlayDrawer(this);
        } else {
            editorShowState.removeOverlayDrawer(this);
        }
    }

    @CallSuper
    protected void onStateHandlerDetached(StateHandler stateHandler) {
        editorShowState.removeOverlayDrawer(this);
    }

    @CallSuper
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The hook runs while attached is still false, then the flag is set and events are
        // registered.
        onStateHandlerAttached(stateHandler);
        attached = true;
        stateHandler.registerListener(this);
    }

    @CallSuper
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Events stop before the hook removes the drawer.
        attached = false;
        stateHandler.unregisterListener(this);
        onStateHandlerDetached(stateHandler);
    }
}
