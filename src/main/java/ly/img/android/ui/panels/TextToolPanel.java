/*
 * Lets the user type the text of a text sticker, either changing the text of an existing sticker
 * (when the tool is a TextEditEditorTool that returns a config) or starting a new one.
 * onCreateView fills the input and starts listening to global layout passes. onGlobalLayout then
 * lifts the input and the action bar by the part of the window hidden below the visible frame, and
 * sizes the input to the lines that fit. The show animator opens the keyboard once it finishes.
 * onHide stops listening, hides the keyboard and, unless the hide is immediate, hands the trimmed
 * text to setStickerText.
 */
package ly.img.android.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.text.TextInBoundsDrawer;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.TextEditEditorTool;
import ly.img.android.sdk.tools.TextEditorTool;
import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.sdk.utils.Trace;

public class TextToolPanel extends AbstractToolPanel<TextEditorTool> implements ViewTreeObserver.OnGlobalLayoutListener, TextView.OnEditorActionListener {
    private static final int layoutId = R.layout.imgly_panel_tool_text;
    // Opaque white
    private final static int colorWhite = 0xFFFFFFFF;
    // White with zero alpha
    private final static int colorNone = 0x00FFFFFF;
    private EditText textInput;
    private View contentView;
    private TextInBoundsDrawer textBoundsDrawer;
    /**
     * Set in onCreateView when editing an existing sticker; otherwise replaced by setStickerText
     * with a newly built config.
     */
    private TextStickerConfig stickerConfig;
    /**
     * True only for a TextEditEditorTool with a non-null config; decides whether setStickerText
     * updates the config in place or builds a new one.
     */
    private boolean editingExisting = false;
    private TextEditorTool editorTool;
    private View panelView;

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    @Override
    protected void onCreateView(Context context, @NonNull View panelToolView, TextEditorTool tool) {
        super.onCreateView(context, panelToolView, tool);

        editorTool = tool;
        panelView = panelToolView;

        textInput = (EditText) panelToolView.findViewById(R.id.textInputField);
        textInput.setOnEditorActionListener(this);
        contentView = panelToolView.findViewById(R.id.rootView);

        // The assignment sits after the instanceof check in the && chain, so it runs only for a
        // TextEditEditorTool; for a plain TextEditorTool stickerConfig stays null.
        editingExisting = tool instanceof TextEditEditorTool && (stickerConfig = ((TextEditEditorTool) editorTool).getTextStickerConfig()) != null;

        textInput.setText(editingExisting ? stickerConfig.getText() : "");

        // Five lines is only the starting height; onGlobalLayout replaces it with the number of
        // lines that fit the visible frame.
        textInput.setSingleLine(false);
        textInput.setLines(5);

        // Puts the caret after any existing text so typing appends to it.
        textInput.setSelection(textInput.getText().length());
        setLayoutListening(true);

        // The paint copies the input's typeface and size, so its line height matches the input's
        // rows when onGlobalLayout counts lines.
        textBoundsDrawer = new TextInBoundsDrawer();
        TextPaint textPaint = textBoundsDrawer.getTextPaint();
        textPaint.setTypeface(textInput.getTypeface());
        textPaint.setTextSize(textInput.getTextSize());
    }

    @NonNull
    @Override
    protected Animator createShowAnimator(@NonNull View panelView) {
        AnimatorSet animatorSet = new AnimatorSet();
        // The content fades in while sliding up from one own height below its place.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(contentView, "alpha", 0, 1),
                ObjectAnimator.ofFloat(contentView, "translationY", contentView.getHeight(), 0)
        );
        animatorSet.addListener(new SetHardwareAnimatedViews(contentView));
        animatorSet.setDuration(300);
        // onAnimationEnd also fires after a cancel, so the flag keeps the keyboard closed unless
        // the animation ran to its end.
        animatorSet.addListener(new Animator.AnimatorListener() {
            boolean wasCancled = false;

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!wasCancled) {
                    toggleKeyboard(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                wasCancled = true;
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return animatorSet;
    }

    @NonNull
    @Override
    protected Animator createHideAnimator(@NonNull final View panelView) {
        AnimatorSet animatorSet = new AnimatorSet();
        // Unlike the show animator, this moves the whole panel view, not just contentView.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1, 0),
                ObjectAnimator.ofFloat(panelView, "translationY", 0, panelView.getHeight())
        );

        animatorSet.addListener(new SetHardwareAnimatedViews(panelView));
        animatorSet.setDuration(300);

        return animatorSet;
    }

    /**
     * Last animator started by onGlobalLayout; it is cancelled before translations are reset, so
     * it cannot move the views again afterwards.
     */
    private AnimatorSet runningAnimator;

    @SuppressWarnings("deprecation")
    public void setLayoutListening(boolean on) {
        if (panelView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                panelView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                panelView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            if (on) {
                panelView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            } else {
                if (runningAnimator != null) {
                    runningAnimator.cancel();
                }
                View rView = panelView.getRootView();
                View imglyActionBar = rView.findViewById(R.id.imglyActionBar);
                textInput.setTranslationY(0);
                if (imglyActionBar != null) {
                    imglyActionBar.setTranslationY(0);
                }
            }
        }
    }

    /**
     * Does nothing until onCreateView has set textInput.
     */
    public void toggleKeyboard(boolean on) {
        if (textInput != null) {
            InputMethodManager imm = (InputMethodManager) PESDK.getAppSystemService(Context.INPUT_METHOD_SERVICE);
            if (on) {
                // The input takes focus first, so the shown keyboard types into it.
                textInput.requestFocusFromTouch();

                imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);

            } else {
                imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        if (panelView != null) {
            // The rect comes from a pool and goes back at the recycle call below, once it is no
            // longer read.
            Rect r = RectRecycler.obtain();
            panelView.getWindowVisibleDisplayFrame(r);
            View rView = panelView.getRootView();
            View imglyActionBar = rView.findViewById(R.id.imglyActionBar);

            int[] location = {0, 0};
            panelView.getLocationInWindow(location);

            // Height of the area covered below the visible frame (e.g. by the soft keyboard)
            int offset = rView.getMeasuredHeight() - (r.bottom - location[1]);

            AnimatorSet animator = new AnimatorSet();
            if (textInput != null && imglyActionBar != null) {
                imglyActionBar.getLocationInWindow(location);

                // The action bar rises by the offset, but never above the window top. With offset
                // 720 and the bar at y 100, it moves 100.
                location[1] = location[1] < 0 ? 0 : location[1];
                int actionBarOffset = offset > location[1] ? location[1] : offset;

                // The input rises by half the offset (integer division), so 720 gives -360.
                animator.playTogether(
                        ObjectAnimator.ofFloat(textInput, "translationY", textInput.getTranslationY(), -offset / 2),
                        ObjectAnimator.ofFloat(imglyActionBar, "translationY", imglyActionBar.getTranslationY(), -actionBarOffset)
                );


                // Visible frame height minus the action bar height, divided by the line height and
                // truncated. Example: (1200 - 150) / 50 gives 21 lines.
                final int lines = (int) ((r.height() - imglyActionBar.getHeight()) / textBoundsDrawer.getLineHeight());

                // The change check uses getMaxLines, which exists only from API 16. Older versions
                // apply the lines unconditionally, one second after each layout pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (lines != textInput.getMaxLines()) {
                        textInput.setMinLines(lines);
                        textInput.setMaxLines(lines);
                        Trace.log("Layout", "setLines", lines);
                    }
                } else {
                    Runnable setLines = new Runnable() {
                        @Override
                        public void run() {
                            textInput.setMinLines(lines);
                            textInput.setMaxLines(lines);
                            Trace.log("Layout", "setLines", lines);
                        }
                    };
                    textInput.postDelayed(setLines, 1000);
                }
            }

            RectRecycler.recycle(r);

            // Kept so setLayoutListening(false) and onRelease can cancel it.
            runningAnimator = animator;
            animator.start();
        }

    }

    @Override
    protected int onHide(@NonNull View panel, boolean immediately) {
        super.onHide(panel, immediately);
        if (contentView != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(contentView, "translationY", contentView.getTranslationY(), contentView.getMeasuredHeight())
            );

            animatorSet.addListener(new SetHardwareAnimatedViews(panel));
            animatorSet.setDuration((300));
            animatorSet.start();
        }

        setLayoutListening(false);

        toggleKeyboard(false);
        // An immediate hide keeps the typed text from the sticker; otherwise the text is trimmed
        // and centered.
        if (!immediately && textInput != null) {
            setStickerText(textInput.getText().toString().trim(), Paint.Align.CENTER);
        }
        return 300;
    }

    @Override
    protected void onRelease() {
        View rView = panelView != null ? panelView.getRootView() : null;
        View imglyActionBar = rView != null ? rView.findViewById(R.id.imglyActionBar) : null;


        if (imglyActionBar != null) {

            if (runningAnimator != null) {
                runningAnimator.cancel();
            }

            imglyActionBar.setTranslationY(0);
        }

    }

    /**
     * Updates the existing config's text when editing. Otherwise it builds a new config and opens
     * the text options for it.
     */
    public void setStickerText(@NonNull String stickerText, Paint.Align align) {
        if (editingExisting && stickerConfig != null) {
            stickerConfig.setText(stickerText);

            editorTool.setStickerConfig((StickerConfigInterface) stickerConfig);

        } else {

            // A new sticker copies its font and colors from a text sticker config the tool already
            // has. If there is none, it uses the first configured font, white text and a
            // transparent background.
            TextStickerConfig oldTextStickerConfig = editorTool.findStickerConfig(TextStickerConfig.class);

            if (oldTextStickerConfig == null) {

                stickerConfig = new TextStickerConfig(
                        stickerText,
                        align,
                        editorTool.getConfig().getFonts().get(0),
                        colorWhite,
                        colorNone
                );
            } else {
                stickerConfig = new TextStickerConfig(
                        stickerText,
                        align,
                        oldTextStickerConfig.getFont(),
                        oldTextStickerConfig.getColor(),
                        oldTextStickerConfig.getBackgroundColor()
                );
            }

            editorTool.openTextOptions(stickerConfig);
        }
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        editorTool.getStateHandler().getStateModel(EditorMenuState.class).closeCurrentTool(false);
        return true;
    }
}
