package ly.img.android.sdk.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.manager.StateHandler;

/*
 * Stand-in for the photo-editor SDK's ProgressView (the SDK core is not served).
 * Covers the editor while it exports and shows the export progress (its event accessor calls it).
 */
public class ProgressView extends FrameLayout {
    private final ProgressBar progressBar;
    @Nullable
    private final StateHandler stateHandler;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
        setClickable(true);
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

    public void updateExportState(ProgressState state) {
        setVisibility(state.isExporting() ? VISIBLE : GONE);
    }

    public void updateExportProgress(ProgressState state) {
        progressBar.setProgress(Math.round(state.getProgress() * 1000));
    }
}
