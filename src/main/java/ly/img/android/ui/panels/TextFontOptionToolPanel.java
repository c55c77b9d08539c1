/*
 * Lets the user choose a font for a text sticker from two lists built over the same font configs:
 * a horizontal strip and a full-size vertical list inside an expandable view. A pick in either
 * list ends in onItemClick, which collapses the drawer, updates the vertical list's selection,
 * passes the font to the TextFontSelectionEditorTool and scrolls the strip to it. A pick in the
 * vertical list also updates the strip's selection before that handler runs. The initialize method
 * also sets the static preview text to the current sticker's text.
 */
package ly.img.android.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import ly.img.android.R;
import ly.img.android.sdk.models.config.FontConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.FontConfigInterface;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.TextFontSelectionEditorTool;
import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.DraggableExpandView;
import ly.img.android.ui.widgets.HorizontalListView;
import ly.img.android.ui.widgets.VerticalListView;

public class TextFontOptionToolPanel extends AbstractToolPanel<TextFontSelectionEditorTool> implements DataSourceListAdapter.OnItemClickListener<FontConfigInterface> {
    private static final int layoutResId = R.layout.imgly_panel_tool_font;
    private TextFontSelectionEditorTool editorTool;
    private DataSourceListAdapter fontAdapter;
    private DataSourceListAdapter bigFontAdapter;
    private DraggableExpandView expandView;
    private HorizontalListView optionList;
    private VerticalListView bigFontList;

    @Override
    protected int getLayoutResId() {
        return layoutResId;
    }

    @Override
    protected void initialize(Context context, @NonNull View view, TextFontSelectionEditorTool fontSelectionTool) {
        super.initialize(context, view, fontSelectionTool);
        optionList = (HorizontalListView) view.findViewById(R.id.optionList);
        bigFontList = (VerticalListView) view.findViewById(R.id.bigFontList);
        this.editorTool = fontSelectionTool;
        expandView = (DraggableExpandView) view.findViewById(R.id.expandView);
        expandView.setFullSize(true);

        bigFontAdapter = new DataSourceListAdapter(context);
        fontAdapter = new DataSourceListAdapter(context);

        fontAdapter.setData(fontSelectionTool.getConfig().getFonts());
        bigFontAdapter.setData(fontSelectionTool.getConfig().getFonts());
        // Both lists open with the tool's current font highlighted, because each adapter is given
        // the same selection.
        fontAdapter.setSelection(editorTool.getFontConfig());
        bigFontAdapter.setSelection(editorTool.getFontConfig());

        fontAdapter.setOnItemClickListener(this);
        // The shared handler only updates the vertical list's selection, so this listener sets the
        // strip's selection before delegating to it.
        bigFontAdapter.setOnItemClickListener(new DataSourceListAdapter.OnItemClickListener<FontConfigInterface>() {
            @Override
            public void onItemClick(FontConfigInterface fci) {
                fontAdapter.setSelection(fci);
                TextFontOptionToolPanel.this.onItemClick(fci);

            }
        });
        fontAdapter.setUseVerticalLayout(false);
        bigFontAdapter.setUseVerticalLayout(true);
        optionList.setAdapter(fontAdapter);
        bigFontList.setAdapter(bigFontAdapter);

        TextStickerConfig textSticker = editorTool.getTextConfig();
        if (textSticker != null) {
            // previewText is static on FontConfig, so the value is shared by every FontConfig.
            // When there is no text sticker config, the previous value is kept.
            FontConfig.previewText = textSticker.getText();
        }
    }

    @NonNull
    @Override
    protected Animator createEnterAnimator(@NonNull View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(optionList, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(bigFontList, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(optionList, "translationY", optionList.getHeight(), 0f)

        );
        animatorSet.addListener(new SetHardwareAnimatedViews(optionList, bigFontList));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    @NonNull
    @Override
    protected Animator createExitAnimator(@NonNull View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "translationY", 0f, optionList.getHeight())

        );
        animatorSet.addListener(new SetHardwareAnimatedViews(view));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    @Override
    protected int onBeforeHide(@NonNull View view, boolean firstRun) {
        // The drawer collapses when the panel starts to hide, and the parent's animation duration
        // is returned unchanged.
        final int aDuration = super.onBeforeHide(view, firstRun);
        expandView.collapse();
        return aDuration;
    }

    /**
     * Nothing is registered on shared objects in initialize, only listeners on this panel's own
     * adapters, so there is nothing to unregister here.
     */
    @Override
    protected void onDetach() {
    }

    @Override
    public void onItemClick(FontConfigInterface fci) {
        expandView.collapse();
        bigFontAdapter.setSelection(fci);
        editorTool.setFont(fci);
        // Keeps the chosen font visible in the strip, including when it was picked from the
        // vertical list.
        optionList.scrollToItem(fci);
    }
}
