package ly.img.android.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;

/*
 * Stand-in for the photo-editor SDK's UIOverlay (the SDK core is not served).
 * The view above the layers that lets every registered overlay drawer (editorShowState's) draw;
 * it redraws on UI_OVERLAY_INVALID (its event accessor).
 */
public class UIOverlay extends View {
    @Nullable
    private StateHandler stateHandler;

    public UIOverlay(Context context) {
        this(context, null);
    }

    public UIOverlay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        stateHandler = isInEditMode() ? null : StateHandler.lookup(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (stateHandler != null) {
            stateHandler.registerListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (stateHandler != null) {
            stateHandler.unregisterListener(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (stateHandler == null) {
            return;
        }
        EditorShowState showState = stateHandler.getStateModel(EditorShowState.class);
        for (UIOverlayDrawer drawer : new ArrayList<>(showState.getOverlayDrawers())) {
            drawer.drawUiOverlay(canvas);
        }
    }
}
