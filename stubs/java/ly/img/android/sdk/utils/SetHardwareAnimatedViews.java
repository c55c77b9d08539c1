package ly.img.android.sdk.utils;

import android.animation.Animator;
import android.view.View;

/*
 * Stand-in for the photo-editor SDK's SetHardwareAnimatedViews (the SDK core is not served): puts
 * the views on a hardware layer while an animation runs.
 */
public class SetHardwareAnimatedViews implements Animator.AnimatorListener {
    private final View[] views;

    public SetHardwareAnimatedViews(View... views) {
        this.views = views;
    }

    private void setLayer(int type) {
        for (View view : views) {
            if (view != null) {
                view.setLayerType(type, null);
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        setLayer(View.LAYER_TYPE_HARDWARE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        setLayer(View.LAYER_TYPE_NONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        setLayer(View.LAYER_TYPE_NONE);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
