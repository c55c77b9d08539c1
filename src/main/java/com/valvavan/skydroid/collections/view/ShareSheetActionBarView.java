/*
 * Replaces the action bar's content area with one horizontal preview strip of document items,
 * hidden until items arrive. Each constructor runs the parent setup first and then builds the
 * strip, so the parent must already have inflated a view with the contentContainer id.
 * setPreviewItems then shows or hides the strip and attaches a new adapter on each non-empty call.
 */
package com.valvavan.skydroid.collections.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.SimpleDataArray;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.ui.adapters.MixedFilesHorizontalListAdapter;
import com.valvavan.skydroid.ui.menu.UpOverflowMenu;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.util.DisplayHelper;

import java.util.List;

public class ShareSheetActionBarView extends UpActionBarCustomView {

  private LinearLayout contentContainer;
  private RecyclerView previewList;
  private int previewHeight;

  public ShareSheetActionBarView(Context context, UpMultiChoiceManager multiChoiceManager) {
    super(context, multiChoiceManager);
    showSelectionActions();
  }

  public ShareSheetActionBarView(Context context, UpMultiChoiceManager multiChoiceManager,
                                 CategoryGroup group) {
    super(context, multiChoiceManager, group);
    showSelectionActions();
  }

  public ShareSheetActionBarView(Context context, UpOverflowMenu.ClickDelegate clickDelegate) {
    super(context, clickDelegate);
    showSelectionActions();
  }

  private void showSelectionActions() {
    // Cast to LinearLayout because the preview list is added below with LinearLayout.LayoutParams.
    contentContainer = (LinearLayout) findViewById(R.id.contentContainer);
    // Clears whatever the parent put in the container, so the preview list becomes its only child.
    contentContainer.removeAllViews();

    previewList = new RecyclerView(getContext());
    previewList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager
                                                             .HORIZONTAL,
                                                         false));

    int padding = getResources().getDimensionPixelSize(R.dimen.up_padding_normal);
    // The strip height is the display helper's size minus one normal padding; for example, a 56 px
    // size and 8 px padding give a 48 px strip. The same padding is also used as the left margin.
    previewHeight = DisplayHelper.getInstance().getUpSize(getContext()) - padding;
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                                                                         .MATCH_PARENT,
                                                                     previewHeight);
    params.leftMargin = padding;
    contentContainer.addView(previewList, params);
    // Stays hidden until setPreviewItems receives a non-empty list.
    previewList.setVisibility(GONE);
  }

  public void setPreviewItems(List<DocumentItem> documentItems) {
    // A null or empty list hides the strip but leaves any earlier adapter attached.
    if (documentItems == null || documentItems.isEmpty()) {
      previewList.setVisibility(GONE);
      return;
    }
    previewList.setVisibility(VISIBLE);
    SimpleDataArray previewImages = new SimpleDataArray<>(documentItems);
    // A fresh adapter is built on every call, sized to the stored previewHeight.
    MixedFilesHorizontalListAdapter previewDataAdapter = new MixedFilesHorizontalListAdapter<>(getContext(), previewImages, 0, null, previewHeight);
    previewDataAdapter.setMusicStyle(MixedFilesHorizontalListAdapter.MusicStyle.ALBUM);
    previewList.setAdapter(previewDataAdapter);
  }
}
