/*
 * Builds the hint bubble for a HintCase: a RelativeLayout holding a subclass-supplied content view
 * and a triangle that points toward the target. getView reads the hint block position to choose
 * alignment rules, outer gravity, the inner margin that reserves room for the triangle, and the
 * triangle's direction, then assembles the container. onLayout, which relies on the views and the
 * hint case saved by getView, slides the triangle toward the target's center. For blocks placed
 * left or right of the target, it may also slide the content so it stays near the triangle without
 * passing the available height.
 */
package com.valvavan.skydroid.ui.onboarding;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.joanfuentes.hintcase.HintCase;
import com.joanfuentes.hintcase.utils.DimenUtils;
import com.joanfuentes.hintcaseassets.hintcontentholders.HintContentHolder;
import com.valvavan.skydroid.util.DisplayHelper;

import java.util.ArrayList;

/**
 * Places a subclass's content view and a pointing triangle beside the hint target. Margins,
 * triangle size and color must be set before getView(Context, HintCase, ViewGroup), which reads them.
 */
public abstract class AbstractCustomHintContentHolder extends HintContentHolder {

    private TriangleShapeView.Direction direction;
    private int gravity;
    private float translationX;
    private float translationY;
    /**
     * Outer margins of the whole container, set by setMargins; configureFromHintCase zeroes the
     * one on the side facing the target.
     */
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    /**
     * Inner margins of the content view within the container; the side facing the target gets
     * triangleHeight, leaving a strip for the triangle.
     */
    private int leftMargin;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;
    /**
     * triangleHeight is used as the gap on the pointing side in every directional case, even for
     * left and right where the triangle's horizontal extent is its width; setTriangleSize keeps
     * the two equal.
     */
    private int triangleHeight = DEFAULT_SIZE;
    private int triangleWidth = DEFAULT_SIZE;
    private int triangleColor;
    private ArrayList<Integer> contentRules;
    private ArrayList<Integer> triangleRules;
    private HintCase hintCase;
    private static final int DEFAULT_SIZE = 50;
    private ViewGroup parentView;
    private TriangleShapeView triangleView;
    private ViewGroup contentView;
    private float availableHeight;

    protected void setTriangleColor(int color) {
        triangleColor = color;
    }

    protected void setTriangleSize(int size) {
        triangleWidth = size;
        triangleHeight = size;
    }

    /**
     * configureFromHintCase overwrites one of these with zero, and that zero stays for later
     * getView calls unless setMargins is called again.
     */
    protected void setMargins(int margins) {
        marginLeft = margins;
        marginTop = margins;
        marginRight = margins;
        marginBottom = margins;
    }

    /**
     * createTriangle must run after configureFromHintCase, because it reads the triangle rules,
     * color and direction that call sets. The content view is added before the triangle, so the
     * triangle is drawn on top of the content.
     */
    @Override
    public View getView(Context context, HintCase hintCase, ViewGroup parentView) {
        this.hintCase = hintCase;
        this.parentView = parentView;
        // This is the screen height minus the status bar. onLayout() keeps the content's bottom within
        // it.
        availableHeight = DisplayHelper.getInstance().getScreenSize(context).y
                - DisplayHelper.getInstance().getStatusBarHeight(context);
        configureFromHintCase(hintCase);
        createTriangle(context);
        FrameLayout.LayoutParams params = getParentLayoutParams(getContentWidth(),
                ViewGroup.LayoutParams.MATCH_PARENT, gravity, marginLeft, marginTop, marginRight, marginBottom);
        RelativeLayout container = new RelativeLayout(context);
        container.setLayoutParams(params);
        RelativeLayout.LayoutParams contentViewParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, getContentHeight());
        // Alignment rules from configureFromHintCase pin the content to the container side facing
        // the target.
        for (int i : contentRules) {
            contentViewParams.addRule(i);
        }
        contentViewParams.topMargin = topMargin;
        contentViewParams.bottomMargin = bottomMargin;
        contentViewParams.rightMargin = rightMargin;
        contentViewParams.leftMargin = leftMargin;
        contentView = createContentView(context);
        contentView.setLayoutParams(contentViewParams);
        container.addView(contentView);
        container.addView(triangleView);
        return container;
    }

    /**
     * Must run after getView, since it reads hintCase, parentView, triangleView and contentView,
     * all of which getView assigns.
     */
    @Override
    public void onLayout() {
        updateTranslation();
        triangleView.setTranslationX(translationX);
        triangleView.setTranslationY(translationY);
        // hint block placed right or left of the target
        if (hintCase.getBlockInfoPosition() == HintCase.HINT_BLOCK_POSITION_RIGHT ||
                hintCase.getBlockInfoPosition() == HintCase.HINT_BLOCK_POSITION_LEFT) {
            // For side positions, configureFromHintCase never resets marginBottom, so this is the
            // value from setMargins.
            float bottomMarginCase = this.marginBottom;
            // The content moves only when the triangle's bottom reaches or passes the content's
            // bottom.
            if (triangleView.getY() + triangleView.getHeight() >= contentView.getBottom()) {
                // Offset that lines up the two vertical centers; for example, a triangle at y 400
                // and 50 tall has its center at 425, content at y 100 and 200 tall has its center
                // at 200, giving 225.
                float desiredY = triangleView.getY() + triangleView.getHeight()/2 -
                        contentView.getY() - contentView.getHeight()/2;
                // Continuing the example with availableHeight 500 and marginBottom 16: 100 + 200 +
                // 225 exceeds 500, so desiredY becomes 500 - 316 = 184, leaving the content bottom
                // at 484.
                if (contentView.getY() + contentView.getHeight() + desiredY > availableHeight) {
                    desiredY = availableHeight - (contentView.getY() + contentView.getHeight() + bottomMarginCase);
                }
                contentView.setTranslationY(desiredY);
            }
        }
    }

    /**
     * The triangle's layout size is width by height, both DEFAULT_SIZE pixels unless
     * setTriangleSize was called.
     */
    private void createTriangle(final Context context) {
        RelativeLayout.LayoutParams paramsTriangle =
                new RelativeLayout.LayoutParams(triangleWidth, triangleHeight);
        for (int i : triangleRules) {
            paramsTriangle.addRule(i);
        }
        triangleView = new TriangleShapeView(context);
        triangleView.setBackgroundColor(triangleColor);
        triangleView.setDirection(direction);
        triangleView.setLayoutParams(paramsTriangle);
    }

    private void updateTranslation() {
        // The LEFT and RIGHT cases move the triangle vertically, and TOP and BOTTOM move it horizontally.
        // Example for LEFT: hintCase.getShape().getCenterY() of 300, parent height 1000 and a DimenUtils.getStatusBarHeight
        // result of 60 give 300 - 500 - 60 = -260.
        switch (hintCase.getBlockInfoPosition()) {
            case HintCase.HINT_BLOCK_POSITION_LEFT:
                translationX = 0;
                translationY = hintCase.getShape().getCenterY() - parentView.getHeight()/2 -
                        DimenUtils.getStatusBarHeight(hintCase.getView().getContext());
                break;
            case HintCase.HINT_BLOCK_POSITION_TOP:
                // The triangle is horizontally centered, so the offset is measured from the
                // parent's center; for example, a target centered at x 200 in a 1080-wide parent
                // gives -340.
                translationX = hintCase.getShape().getCenterX() - parentView.getWidth()/2;
                translationY = 0;
                break;
            case HintCase.HINT_BLOCK_POSITION_RIGHT:
                translationX = 0;
                translationY = hintCase.getShape().getCenterY() - parentView.getHeight()/2 -
                        DimenUtils.getStatusBarHeight(hintCase.getView().getContext());
                break;
            case HintCase.HINT_BLOCK_POSITION_BOTTOM:
                translationX = hintCase.getShape().getCenterX() - parentView.getWidth()/2;
                translationY = 0;
                break;
            default:
                translationX = 0;
                translationY = 0;
                break;
        }
    }

    // Hint block position relative to the target: 0 left, 1 top, 2 right, 3 bottom, otherwise centered
    private void configureFromHintCase(HintCase hintCase) {
        // Each case rebuilds both rule lists from scratch, so a second getView does not carry over
        // rules from an earlier position.
        int gravityCase = hintCase.getBlockInfoPosition();
        triangleRules = new ArrayList<>();
        contentRules = new ArrayList<>();
        switch (gravityCase) {
            case HintCase.HINT_BLOCK_POSITION_LEFT:
                // Block left of the target: content and triangle are pinned to the right edge, and
                // the triangle points right toward the target.
                contentRules.add(RelativeLayout.ALIGN_PARENT_RIGHT);
                triangleRules.add(RelativeLayout.ALIGN_PARENT_RIGHT);
                triangleRules.add(RelativeLayout.CENTER_VERTICAL);
                gravity = Gravity.RIGHT;
                rightMargin = triangleHeight;
                leftMargin = 0;
                topMargin = 0;
                bottomMargin = 0;
                direction = TriangleShapeView.Direction.RIGHT;
                marginRight = 0;
                break;
            case HintCase.HINT_BLOCK_POSITION_TOP:
                // Block above the target: content sits on the bottom edge with room below it for a
                // downward triangle.
                contentRules.add(RelativeLayout.ALIGN_PARENT_BOTTOM);
                if (hasExtraRule()) {
                    contentRules.add(RelativeLayout.CENTER_HORIZONTAL);
                }
                triangleRules.add(RelativeLayout.CENTER_HORIZONTAL);
                triangleRules.add(RelativeLayout.ALIGN_PARENT_BOTTOM);
                gravity = Gravity.BOTTOM;
                rightMargin = 0;
                leftMargin = 0;
                topMargin = 0;
                bottomMargin = triangleHeight;
                direction = TriangleShapeView.Direction.DOWN;
                marginBottom = 0;
                break;
            case HintCase.HINT_BLOCK_POSITION_RIGHT:
                // Block right of the target: the mirror of the left case, with everything pinned
                // to the left edge.
                contentRules.add(RelativeLayout.ALIGN_PARENT_LEFT);
                triangleRules.add(RelativeLayout.CENTER_VERTICAL);
                triangleRules.add(RelativeLayout.ALIGN_PARENT_LEFT);
                gravity = Gravity.LEFT;
                rightMargin = 0;
                leftMargin = triangleHeight;
                topMargin = 0;
                bottomMargin = 0;
                direction = TriangleShapeView.Direction.LEFT;
                marginLeft = 0;
                break;
            case HintCase.HINT_BLOCK_POSITION_BOTTOM:
                // Block below the target: content sits on the top edge with room above it for an
                // upward triangle.
                contentRules.add(RelativeLayout.ALIGN_PARENT_TOP);
                if (hasExtraRule()) {
                    contentRules.add(RelativeLayout.CENTER_HORIZONTAL);
                }
                triangleRules.add(RelativeLayout.CENTER_HORIZONTAL);
                triangleRules.add(RelativeLayout.ALIGN_PARENT_TOP);
                gravity = Gravity.TOP;
                rightMargin = 0;
                leftMargin = 0;
                topMargin = triangleHeight;
                bottomMargin = 0;
                direction = TriangleShapeView.Direction.UP;
                marginTop = 0;
                break;
            default:
                // Centered block: no margin is reserved, and direction is not assigned here, so it
                // keeps whatever value it had before.
                contentRules.add(RelativeLayout.CENTER_HORIZONTAL);
                triangleRules.add(RelativeLayout.CENTER_IN_PARENT);
                gravity = Gravity.CENTER;
                rightMargin = 0;
                leftMargin = 0;
                topMargin = 0;
                bottomMargin = 0;
                translationX = 0;
                translationY = 0;
                break;
        }
    }

    /**
     * Subclasses return true to also center the content horizontally, but only for top and bottom
     * positions.
     */
    protected boolean hasExtraRule() {
        return false;
    }

    /**
     * This is the width of the outer container built in getView(Context, HintCase, ViewGroup).
     */
    protected int getContentWidth() {
        return FrameLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Height of the content view inside the container; width is always WRAP_CONTENT.
     */
    protected int getContentHeight() {
        return RelativeLayout.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Called once per getView; the returned view's layout params are then replaced, so any params
     * the subclass sets on it are lost.
     */
    protected abstract ViewGroup createContentView(Context context);
}
