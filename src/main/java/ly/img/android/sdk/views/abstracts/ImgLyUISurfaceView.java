/*
 * GLSurfaceView base that keeps GL work in step with the surface lifecycle. It resolves the
 * StateHandler and EditorShowState like the other editor views, and adds or removes itself as an
 * EditorShowState overlay drawer according to willDrawUi while attached. surfaceCreated and
 * surfaceDestroyed queue GL-thread tasks that bind or release the GlObject context and flip
 * surfaceReady. runOnGlThread uses that flag to run, queue, or defer work until the surface is
 * usable.
 */
package ly.img.android.sdk.views.abstracts;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.support.annotation.AnyThread;
import android.support.annotation.CallSuper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import ly.img.android.opengl.GlThreadRunner;
import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.views.UIOverlayDrawer;

/**
 * Helper base class for a GLSurfaceView that takes care of the GL thread sync.
 */
abstract public class ImgLyUISurfaceView extends GLSurfaceView implements GlThreadRunner, UIOverlayDrawer {

    protected EditorShowState editorShowState;
    protected float density;
    /**
     * Requests overlay drawing. It is applied to EditorShowState at attach time, or immediately
     * through setWillDrawUi if the view is already attached.
     */
    protected boolean willDrawUi = false;
    protected boolean attached = false;
    /**
     * Set to the helper thread created in runOnGlThread once it stops waiting. Later calls made
     * from that same thread take the direct-run path.
     */
    private Thread renderThread;

    /**
     * True when the GL surface is created and usable.
     * This value is set on the GL thread.
     */
    private volatile boolean surfaceReady = false;
    /**
     * Set to true when the surface is destroyed and reset when it is created.
     */
    private volatile boolean surfaceDestroyed = false;
    /**
     * Runs after the GLSurfaceView constructor, so the context is available and the constructor
     * body can use the handler.
     */
    private StateHandler stateHandler = getStateHandler();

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


    public ImgLyUISurfaceView(Context context) {
        this(context, null);
    }

    public ImgLyUISurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImgLyUISurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        // GLSurfaceView offers only (Context) and (Context, AttributeSet) constructors, so
        // defStyleAttr is not passed on.
        super(context, attrs);

        editorShowState = stateHandler.getStateModel(EditorShowState.class);

        density = getResources().getDisplayMetrics().density;
    }


    /**
     * While detached this only stores the flag. onStateHandlerAttached applies it later, so the
     * overlay list is changed only while the view is attached.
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

    /**
     * GLSurfaceView needs onPause and onResume forwarded from the host lifecycle to pause and
     * resume its render thread.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    @AnyThread
    public void runOnGlThread(final Runnable runnable) {
        // If the caller is renderThread, it busy-waits until the surface is ready and then runs
        // the task inline on the calling thread.
        if (Thread.currentThread() == renderThread) {
            while (!surfaceReady) {
                ;
            }
            runnable.run();

        } else if (!surfaceReady) {
            // If the surface is not ready, a new thread spins until surfaceCreated's queued task
            // sets surfaceReady, then queues the runnable. It requests a frame only if the surface
            // was not destroyed in the meantime.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!surfaceReady) {
                        ;
                    }
                    renderThread = Thread.currentThread();

                    queueEvent(runnable);
                    if (!surfaceDestroyed) {
                        requestRender();
                    }
                }
            }).start();

        } else {
            // If the surface is ready, the task is queued to the GL thread and a frame is
            // requested.
            queueEvent(runnable);
            requestRender();
        }
    }

    /**
     * Overridden only to mark it callable from any thread; GLSurfaceView.requestRender already
     * allows that.
     */
    @Override
    @AnyThread
    public void requestRender() {
        super.requestRender();
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        super.surfaceCreated(holder);

        // Cleared on the UI thread here, while surfaceReady is set only later on the GL thread.
        surfaceDestroyed = false;
        ThreadUtils.getWorker().notifySurfaceCreated();

        // surfaceReady becomes true only after GlObject is bound to this runner on the GL thread,
        // so waiting callers never queue work before the binding exists.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                GlObject.bindGlThreadRunner(ImgLyUISurfaceView.this);
                surfaceReady = true;
            }
        });
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, final int width, final int height) {
        super.surfaceChanged(holder, format, width, height);
        // On first creation surfaceReady may still be false, so the viewport update can go through
        // runOnGlThread's deferred helper thread.
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                GlObject.setViewport(0, 0, width, height);
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);

        // This is called on the UI Thread. On
        // surface Created reset the destroyed flag.
        surfaceDestroyed = true;
        ThreadUtils.getWorker().notifySurfaceDestroyed();

        // Releases GL resources on the GL thread and then clears surfaceReady, so later
        // runOnGlThread calls wait for the next surfaceCreated.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                GlObject.releaseGlContext();
                surfaceReady = false;
            }
        });
    }


    @CallSuper
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The hook applies willDrawUi before attached is set to true. A frame is then requested so
        // the view draws after attaching.
        onStateHandlerAttached(stateHandler);
        attached = true;
        stateHandler.registerListener(this);

        requestRender();
    }

    @CallSuper
    protected void onStateHandlerAttached(StateHandler stateHandler) {
        // Adds or removes this view in EditorShowState's overlay drawers to match the current
        // willDrawUi.
        if (willDrawUi) {
            editorShowState.addOverlayDrawer(this);
        } else {
            editorShowState.removeOverlayDrawer(this);
        }
    }

    @CallSuper
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // attached is cleared first, so a setWillDrawUi call during teardown no longer touches the
        // overlay list.
        attached = false;
        stateHandler.unregisterListener(this);

        onStateHandlerDetached(stateHandler);
    }

    @CallSuper
    protected void onStateHandlerDetached(StateHandler stateHandler) {
        // Always leaves the overlay list, whatever willDrawUi is.
        editorShowState.removeOverlayDrawer(this);
    }

    /**
     * Asks EditorShowState to redraw the UI overlay; it can be called from any thread.
     */
    @AnyThread
    public void refreshOverlay() {
        editorShowState.invalidateUiOverlay();
    }

}
