// Stand-in for the HintCase library (com.joanfuentes:HintCase), which is not served. A HintCase
// covers a parent view with a tinted layer and shows a content block in the largest free space
// beside a target view; a tap on the layer closes it.
package com.joanfuentes.hintcase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class HintCase {
    public static final int HINT_BLOCK_POSITION_LEFT = 0;
    public static final int HINT_BLOCK_POSITION_TOP = 1;
    public static final int HINT_BLOCK_POSITION_RIGHT = 2;
    public static final int HINT_BLOCK_POSITION_BOTTOM = 3;
    public static final int HINT_BLOCK_POSITION_CENTER = 4;

    public interface OnClosedListener {
        void onClosed();
    }

    private final Context context;
    private final View parent;
    private final FrameLayout hintView;
    private final Shape shape = new Shape();
    private View target;
    private int offset;
    private ContentHolder hintBlock;
    private ContentHolderAnimator showAnimator;
    private ContentHolderAnimator hideAnimator;
    private View hintBlockView;
    private OnClosedListener onClosedListener;
    private int hintBlockPosition = HINT_BLOCK_POSITION_CENTER;
    private boolean shown;

    public HintCase(View parent) {
        this.parent = parent;
        this.context = parent.getContext();
        // Unlike the library, which draws the target's shape as a see-through highlight in the
        // layer, this stub's layer is a plain FrameLayout that only takes a background colour, so
        // nothing is cut out around the target.
        hintView = new FrameLayout(context);
        hintView.setClickable(true);
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public HintCase setTarget(View target) {
        this.target = target;
        return this;
    }

    /** Target whose shape is widened by the given dimension resource on every side. */
    public HintCase setTarget(View target, int offsetResId) {
        this.target = target;
        this.offset = context.getResources().getDimensionPixelSize(offsetResId);
        return this;
    }

    public HintCase setBackgroundColor(int color) {
        hintView.setBackgroundColor(color);
        return this;
    }

    public HintCase setBackgroundColorByResourceId(int resourceId) {
        return setBackgroundColor(context.getResources().getColor(resourceId));
    }

    public HintCase setHintBlock(ContentHolder contentHolder) {
        return setHintBlock(contentHolder, null, null);
    }

    public HintCase setHintBlock(ContentHolder contentHolder, ContentHolderAnimator showAnimator,
                                 ContentHolderAnimator hideAnimator) {
        this.hintBlock = contentHolder;
        this.showAnimator = showAnimator;
        this.hideAnimator = hideAnimator;
        return this;
    }

    public HintCase setOnClosedListener(OnClosedListener onClosedListener) {
        this.onClosedListener = onClosedListener;
        return this;
    }

    public Shape getShape() {
        return shape;
    }

    public View getView() {
        return hintView;
    }

    public int getBlockInfoPosition() {
        return hintBlockPosition;
    }

    public boolean isShown() {
        return shown;
    }

    public void show() {
        if (!(parent instanceof ViewGroup) || shown) {
            return;
        }
        shown = true;
        ((ViewGroup) parent).addView(hintView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shape.setShapeInfo(target, parent, offset);
        hintBlockPosition = target == null ? HINT_BLOCK_POSITION_CENTER : findLargestFreeSide();
        if (hintBlock != null) {
            hintBlockView = hintBlock.getView(context, this, hintView);
            hintView.addView(hintBlockView);
            hintBlockView.post(new Runnable() {
                @Override
                public void run() {
                    hintBlock.onLayout();
                }
            });
            if (showAnimator != null) {
                showAnimator.animate(hintBlockView, null);
            }
        }
    }

    public void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        if (hintBlockView != null && hideAnimator != null) {
            hideAnimator.animate(hintBlockView, new ContentHolderAnimator.OnFinishListener() {
                @Override
                public void onFinish() {
                    removeHintView();
                }
            });
        } else {
            removeHintView();
        }
    }

    private void removeHintView() {
        if (hintView.getParent() instanceof ViewGroup) {
            ((ViewGroup) hintView.getParent()).removeView(hintView);
        }
        if (onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    /** The side of the target, within the parent, with the most room. */
    private int findLargestFreeSide() {
        float left = shape.getLeft();
        float top = shape.getTop();
        float right = parent.getWidth() - shape.getRight();
        float bottom = parent.getHeight() - shape.getBottom();
        int side = HINT_BLOCK_POSITION_LEFT;
        float largest = left;
        if (top > largest) {
            largest = top;
            side = HINT_BLOCK_POSITION_TOP;
        }
        if (right > largest) {
            largest = right;
            side = HINT_BLOCK_POSITION_RIGHT;
        }
        if (bottom > largest) {
            side = HINT_BLOCK_POSITION_BOTTOM;
        }
        return side;
    }
}
