/*
 * Shows the camera preview in a GL surface view through a PreviewRenderer, which draws only when a
 * render is requested. onSizeChanged records the view size. updatePreview and refreshPreview both
 * lead to redrawPreview, which queues work on the GL thread to attach the camera at that size,
 * start the preview and dispatch preview-ready. Each call also posts a layout request to the UI
 * thread. Releasing the renderer and setting the viewport also run on the GL thread.
 */
package ly.img.android.sdk.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import ly.img.android.acs.Camera;
import ly.img.android.acs.CameraView;
import ly.img.android.opengl.ConfigChooser;
import ly.img.android.opengl.ContextFactory;
import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.sdk.models.state.CameraState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.renderer.PreviewRenderer;
import ly.img.android.sdk.views.abstracts.ImgLyUISurfaceView;

public class GlCameraPreview extends ImgLyUISurfaceView implements CameraView.Preview, PreviewRenderer.RendererCallback {
    private final Camera camera;
    final boolean enabled = true;

    @NonNull
    protected final PreviewRenderer renderer;

    public GlCameraPreview(@NonNull Context context) {
        this(context, null);
    }

    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    public GlCameraPreview(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        camera = Camera.getInstance();

        setEGLConfigChooser(new ConfigChooser(false, 2));
        setEGLContextFactory(new ContextFactory(2));

        // If no StateHandler is found for the context, the exception is printed and the renderer
        // is built with null.
        StateHandler stateHandler = null;
        try {
            stateHandler = StateHandler.fromContext(getContext());
        } catch (StateHandler.StateHandlerNotFoundException e) {
            e.printStackTrace();
        }
        renderer = new PreviewRenderer(this, stateHandler);

        setRenderer(renderer);
        // Frames are drawn only after requestRender, not in a continuous loop.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void updatePreview() {
        redrawPreview();
    }

    @Override
    public void releasePreview() {
        // Renderer release runs on the GL thread, where its GL context is current.
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                renderer.release();
            }
        });
    }

    @Override
    public synchronized void refreshPreview() {
        redrawPreview();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Stored before the super call; redrawPreview checks surfaceWidth and its GL runnable
        // reads both fields when it runs.
        surfaceWidth = w;
        surfaceHeight = h;

        super.onSizeChanged(w, h, oldW, oldH);
    }

    // Until the view has a size, retries after each layout pass.
    private synchronized void redrawPreview() {
        // Only the width is checked; a zero height with a nonzero width still attaches the camera.
        if (surfaceWidth != 0) {
            runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    // The size is read when the GL runnable runs, so a size change that happens
                    // before then is used.
                    renderer.attachCamera(camera, true, surfaceWidth, surfaceHeight);
                    camera.startPreview();
                    getStateHandler().getStateModel(CameraState.class).dispatchPreviewReady();
                }
            });
        }
        // Posted on every call, including when the camera was just attached, so each redraw also
        // requests a layout.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                if (surfaceWidth == 0) {
                    // The retry goes back through redrawPreview and posts again, once per pass,
                    // until onSizeChanged sets a nonzero width.
                    redrawPreview();
                }
            }
        });
    }

    @Override
    public synchronized void startCameraPreview() {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                camera.startPreview();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void requestRender() {
        super.requestRender();
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // The viewport is set on the GL thread because GL calls need the GL context
                // current.
                GlObject.setViewport(0, 0, width, height);
            }
        });

    }
}
