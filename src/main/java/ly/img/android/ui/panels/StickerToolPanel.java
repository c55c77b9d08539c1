/*
 * Shows a horizontal list of sticker categories above an expandable grid of the stickers in the
 * chosen category, and hands each sticker pick to a StickerEditorTool. The initialize method wires
 * the category adapter to the config's sticker lists and registers this panel as a callback on
 * that list, so onDetach has to remove it again. A category click stores the category's index in
 * the editor tool, loads its stickers into the grid adapter and expands the drawer. A sticker
 * click opens image or text options and collapses the drawer. The update callbacks re-select the
 * stored category a short time after its list entry changes.
 */
package ly.img.android.ui.panels;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import ly.img.android.R;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.DataSourceInterface;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.config.interfaces.StickerListConfigInterface;
import ly.img.android.sdk.tools.AbstractToolPanel;
import ly.img.android.sdk.tools.StickerEditorTool;
import ly.img.android.sdk.utils.DataSourceArrayList;
import ly.img.android.sdk.utils.SetHardwareAnimatedViews;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.DraggableExpandView;
import ly.img.android.ui.widgets.HorizontalListView;

public class StickerToolPanel extends AbstractToolPanel<StickerEditorTool> implements DataSourceArrayList.Callback, DataSourceListAdapter.OnItemClickListener<StickerListConfigInterface> {
    private static final int layoutResId = R.layout.imgly_panel_tool_sticker;
    private HorizontalListView optionList;
    private DraggableExpandView expandView;
    private DataSourceListAdapter stickerCategoryAdapter;
    private DataSourceListAdapter stickerAdapter;
    private RecyclerView gridView;
    /**
     * Set in initialize and read later by the listeners and callbacks, so those paths assume
     * initialize has already run.
     */
    private StickerEditorTool editorTool;

    @Override
    protected int getLayoutResId() {
        return layoutResId;
    }

    @NonNull
    @Override
    protected Animator createEnterAnimator(@NonNull View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        // The option list starts its full height lower and the drawer half its height lower, and
        // both slide to 0 while fading in over 300 ms. The heights are read when the animator is
        // built, so a view that has not been laid out yet reports 0 and only fades.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(optionList, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(expandView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(optionList, "translationY", optionList.getHeight(), 0f),
                ObjectAnimator.ofFloat(expandView, "translationY", expandView.getHeight() / 2, 0f)

        );
        animatorSet.addListener(new SetHardwareAnimatedViews(optionList, expandView));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    @NonNull
    @Override
    protected Animator createExitAnimator(@NonNull View view) {
        AnimatorSet animatorSet = new AnimatorSet();
        // The whole panel view fades out, but it slides down by the option list's height rather
        // than by its own height.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "translationY", 0f, optionList.getHeight())

        );
        animatorSet.addListener(new SetHardwareAnimatedViews(view));
        animatorSet.setDuration(300);
        return animatorSet;
    }

    @Override
    protected void initialize(Context context, @NonNull View view, StickerEditorTool editorTool) {
        super.initialize(context, view, editorTool);

        optionList = (HorizontalListView) view.findViewById(R.id.optionList);
        gridView = (RecyclerView) view.findViewById(R.id.grid);
        expandView = (DraggableExpandView) view.findViewById(R.id.expandView);
        this.editorTool = editorTool;

        DataSourceArrayList<StickerListConfigInterface> stickerListPacks = editorTool.getConfig().getStickerLists();
        // Registering here sends item updates to onItemUpdated and onItemRangeUpdated; onDetach
        // unregisters the same list.
        stickerListPacks.addCallback(this);

        stickerCategoryAdapter = new DataSourceListAdapter(context);
        stickerCategoryAdapter.setData(stickerListPacks);
        stickerCategoryAdapter.setOnItemClickListener(this);
        optionList.setAdapter(stickerCategoryAdapter);

        stickerAdapter = new DataSourceListAdapter(context);
        stickerAdapter.setOnItemClickListener(stickerClickListener);

        gridView.setAdapter(stickerAdapter);

        // Restores the category index kept in the editor tool. If the adapter returns no entity
        // for that index, nothing is selected and the grid adapter never receives data.
        DataSourceInterface initialSelectedStickerListPack = stickerCategoryAdapter.getEntityAt(this.editorTool.getSelectedIndex());
        if (initialSelectedStickerListPack != null) {
            // Dispatching the click runs the category listener, which fills the grid and expands
            // the drawer. setSelection then highlights the same entry in the strip.
            stickerCategoryAdapter.dispatchOnItemClick(initialSelectedStickerListPack);
            stickerCategoryAdapter.setSelection(initialSelectedStickerListPack);
        }
    }

    /**
     * Any pick that is not an ImageStickerConfig is cast to TextStickerConfig, so another
     * implementation of StickerConfigInterface would throw a ClassCastException here. The drawer
     * collapses after every pick, whichever kind it is.
     */
    private final DataSourceListAdapter.OnItemClickListener<StickerConfigInterface> stickerClickListener = new DataSourceListAdapter.OnItemClickListener<StickerConfigInterface>() {
        @Override
        public void onItemClick(StickerConfigInterface sci) {
            if (sci instanceof ImageStickerConfig) {
                editorTool.openImageStickerOptions((ImageStickerConfig) sci);
            } else {
                editorTool.openTextOptions((TextStickerConfig) sci);
            }
            expandView.collapse();

        }
    };


    @Override
    protected void onDetach() {
        editorTool.getConfig().getStickerLists().removeCallback(this);
    }

    @Override
    public void onDataChanged(List sender) {
    }

    @Override
    public void onItemAdded(List sender, int position) {
    }

    @Override
    public void onItemRangeAdded(List sender, int position, int amount) {
    }

    @Override
    public void onItemUpdated(List sender, final int position) {
        // Refresh the selected category after a short delay so the list has settled.
        optionList.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The selected index is compared when the runnable fires, 100 ms later. For
                // example, an update at position 2 refreshes the strip only if category 2 is still
                // selected at that point.
                if (editorTool.getSelectedIndex() == position) {
                    stickerCategoryAdapter.invalidateItemAt(position);
                    stickerCategoryAdapter.selectItemAt(position);
                }
            }
        }, 100);
    }

    @Override
    public void onItemRangeUpdated(List sender, final int fromPosition, final int toPosition) {
        optionList.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The range is half-open. With fromPosition 1 and toPosition 4, selected indexes
                // 1, 2 and 3 are refreshed, but index 4 is not.
                if (editorTool.getSelectedIndex() >= fromPosition && editorTool.getSelectedIndex() < toPosition) {
                    stickerCategoryAdapter.invalidateItemAt(editorTool.getSelectedIndex());
                    stickerCategoryAdapter.selectItemAt(editorTool.getSelectedIndex());
                }
            }
        }, 100);
    }

    @Override
    public void onItemRemoved(List sender, int position) {
    }

    @Override
    public void onItemClick(@NonNull StickerListConfigInterface slci) {
        // Storing the index lets initialize restore this category the next time the panel opens.
        // Scrolling to 0 before swapping the data makes each new category start at the top of the
        // grid.
        editorTool.setSelectedIndex(stickerCategoryAdapter.getIndexOf(slci));
        gridView.scrollToPosition(0);
        stickerAdapter.setData(slci.getStickerList());
        // Posting the expand queues it behind the work already pending on the UI thread, such as
        // the grid reacting to its new data.
        expandView.post(new Runnable() {
            @Override
            public void run() {
                expandView.expand();
            }
        });

    }


}
