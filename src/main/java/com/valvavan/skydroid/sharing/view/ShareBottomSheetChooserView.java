/*
 * Shows a grid of share targets for the selected documents, either inside a bottom sheet run by a
 * CoordinatorLayout or standalone. A caller attaches the sheet with attachBottomSheet, then passes
 * documents through updateDocuments or bindDocuments. Binding switches between the grid and an
 * empty-selection text, and creates the ShareChooserAdapter lazily when the context is an
 * AppCompatActivity. show and hide move the sheet between collapsed and hidden, register or remove
 * the back-press listener, and notify the Delegate. The adapter's Controller reads the shared
 * documents, category group and flags to build a public link or to close the sheet once sharing
 * finishes.
 */
package com.valvavan.skydroid.sharing.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.ShareButtonAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.sharing.adapter.ShareChooserAdapter;
import com.valvavan.skydroid.sharing.util.SharingHelper;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.SelectionActionBarView;
import com.valvavan.skydroid.util.DisplayHelper;

import java.util.Collections;
import java.util.List;

import valvavan.views.ViewId;

/**
 * Container for sharing options when acting on multiple items.
 */
public class ShareBottomSheetChooserView extends LinearLayout implements SelectionActionBarView {

  private static final String TAG = "ShareBottomSheetChooser";

  /**
   * Callbacks to the host: onShow fires from show, onHidden when the sheet reaches STATE_HIDDEN,
   * and onInviteRequested when the adapter asks for the share sheet.
   */
  public interface Delegate {
    void onInviteRequested();

    void onShow();
    void onHidden();
  }

  /**
   * Current selection, null after bindDocuments(null); the back handler and showPublicLink both
   * read it.
   */
  private List<DocumentItem> documents;
  /**
   * Passed to the adapter through Controller.canShare; defaults to true.
   */
  private boolean includeValvavanSharing = true;
  /**
   * Passed to the adapter as isPublicCollection and into createViewFromItems when a public link is
   * built.
   */
  private boolean consumingSearchResult;

  private final GridLayoutManager layoutManager;
  private final RecyclerView recyclerView;
  private final UpTextView emptySelectionText;

  private final FrameLayout contentContainer;
  /**
   * Null until attachBottomSheet runs; every sheet state change in this class is skipped while it
   * is null.
   */
  private BottomSheetBehavior sheetBehavior;

  @Nullable private Delegate delegate;
  private CategoryGroup categoryGroup;

  @Nullable
  private ShareChooserAdapter adapter;

  /**
   * Registered in show and removed in hide, and only when this view sits in a bottom sheet;
   * returning true consumes the Back press.
   */
  private AbstractSkydroidBaseActivity.OnBackPressedListener backPressedListener = new AbstractSkydroidBaseActivity.OnBackPressedListener() {
    @Override
    public boolean handleBackPressed(AbstractSkydroidBaseActivity activity) {
      if (isSheetOpen()) {
        // The abort step records whether anything was picked: a null or empty selection counts as
        // still choosing, any other selection as items selected.
        ShareButtonAnalyticsEvent.abortShare(
            AbstractAnalyticsEvent.Source.fromCategoryGroup(categoryGroup),
            documents == null || documents.size() == 0 ? ShareButtonAnalyticsEvent.AbortShareStep.CHOOSE_STUFF
                                                       : ShareButtonAnalyticsEvent.AbortShareStep.ITEMS_SELECTED);
        hide();
        return true;
      }
      return false;
    }
  };

  private SkydroidOrientationListener.OrientationListener orientationListener = new SkydroidOrientationListener.OrientationListener() {
    @Override
    public void onOrientationChanged(int newOrientation) {
      ShareBottomSheetChooserView.this.updateLayout();
    }
  };

  /**
   * Bridge the adapter calls back through; it reads this view's fields at call time, so setters
   * take effect without rebinding.
   */
  private ShareChooserAdapter.Controller controller = new ShareChooserAdapter.Controller() {
    @Override
    public void onShareFinished() {
      ShareBottomSheetChooserView.this.hide();
    }

    @Override
    public void showShareSheet() {
      if (delegate != null) {
        delegate.onInviteRequested();
      }
    }

    @Override
    public void showPublicLink() {
      // Builds a view from the selected documents inside the session; a null ViewId shows a retry
      // toast and leaves the sheet open, otherwise the sheet closes before the link is shared.
      ViewId viewId = SkydroidValvavan.doWithSession((session, args) -> session.getOperationsManager()
          .createViewFromItems(documents, getCategoryGroup(), consumingSearchResult), new Object[0]);
      if (viewId != null) {
        hide();
        String url = SharingHelper.getPublicShareUrl(viewId);
        String text = getContext().getString(R.string.share_link_confirmation);
        SharingHelper.shareText(getContext(), url, text);
      } else {
        Toast.makeText(getContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public CategoryGroup getCategoryGroup() {
      // Falls back to COLLECTION when no group has been set.
      return categoryGroup == null ? CategoryGroup.COLLECTION : categoryGroup;
    }

  @Override public boolean isPublicCollection() {
    return consumingSearchResult;
  }

  @Override public boolean canShare() {
    return includeValvavanSharing;
  }
};

  public ShareBottomSheetChooserView(Context context) {
    this(context, null);
  }

  public ShareBottomSheetChooserView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ShareBottomSheetChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(context, R.layout.view_share_chooser, this);
    contentContainer = (FrameLayout) findViewById(R.id.contentContainer);
    emptySelectionText = (UpTextView) findViewById(R.id.emptySelectionText);
    // A click listener makes the empty-selection text consume taps so they don't pass through to
    // views beneath it.
    emptySelectionText.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // intentionally no-op
        }
      });
    // Span count comes from screen width; onConfigurationChanged recomputes it later.
    layoutManager = new GridLayoutManager(context, getNumColumnsForShareAdapter());
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(layoutManager);

    // Starts in the empty state. With an AppCompatActivity context the first bind only creates the
    // adapter; later binds push the list into it.
    bindDocuments(Collections.<DocumentItem>emptyList());

    setOrientation(LinearLayout.VERTICAL);
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams params) {
    // isStandalone depends on the layout params, so padding must be recomputed whenever they
    // change.
    super.setLayoutParams(params);
    updateLayout();
  }

  public BottomSheetBehavior<View> attachBottomSheet(View target) {
    // Starts hidden and hideable, with a peek height of triple_up; the returned behavior is the
    // one show and hide drive.
    sheetBehavior = BottomSheetBehavior.from(target);
    sheetBehavior.setHideable(true);
    sheetBehavior.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.triple_up));
    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onStateChanged(@NonNull View bottomSheet, int newState) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN && delegate != null) {
          delegate.onHidden();
        }
      }

      @Override public void onSlide(@NonNull View sheet, float progress) {
        // Grow the top padding along with the slide offset
        if (!isStandalone() && progress >= 0 && progress <= 1) {
          // Top padding scales from 0 when collapsed to the full status-bar height when expanded;
          // for example progress 0.5 with a 24 px bar gives 12 px. Negative offsets, which occur
          // while sliding toward hidden, are ignored.
          setPadding(getPaddingLeft(),
              Math.round(progress * DisplayHelper.getInstance().getStatusBarHeight(getContext())),
              getPaddingRight(),
              getPaddingBottom());
        }
      }
    });

    return sheetBehavior;
  }

  /**
   * Binds the new selection, then opens the sheet.
   */
  public void updateDocuments(List<DocumentItem> documents) {
    bindDocuments(documents);
    show();
  }

  public void show() {
    if (!isStandalone() && getContext() instanceof AbstractSkydroidBaseActivity) {
      ((AbstractSkydroidBaseActivity) getContext()).addOnBackPressedListener(backPressedListener);
    }
    if (sheetBehavior != null) {
      sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    if (delegate != null) {
      delegate.onShow();
    }
  }

  /**
   * Does not call delegate.onHidden itself; that comes from the sheet callback once the state
   * reaches HIDDEN.
   */
  public void hide() {
    if (!isStandalone() && getContext() instanceof AbstractSkydroidBaseActivity) {
      ((AbstractSkydroidBaseActivity) getContext()).removeOnBackPressedListener(backPressedListener);
    }
    if (sheetBehavior != null) {
      sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
  }


  public boolean isSheetOpen() {
    // With no sheet attached the view counts as open, so the back handler would still act.
    return sheetBehavior == null || sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
  }

  public void bindDocuments(@Nullable List<DocumentItem> documents) {
    this.documents = documents;

    // A null list shows the empty state and leaves the adapter untouched.
    if (null == documents) {
      setSelectionCount(0);
      return;
    }

    setSelectionCount(documents.size());
    if (getContext() instanceof AppCompatActivity) {
      if (adapter == null) {
        adapter = new ShareChooserAdapter((AppCompatActivity) getContext());
        recyclerView.setAdapter(adapter);
      } else {
        adapter.setDocuments(documents);
        // Return to the first target when the selection changes.
        layoutManager.scrollToPosition(0);
      }

      // The controller is set again on every bind, including the first one that creates the
      // adapter.
      adapter.setController(controller);
    }
  }

  @Override public void addAction(String label, OnClickListener click) {
    // Deliberate no-op
  }

  @Override public void showActionItem(int action) {
    // Deliberate no-op
  }

  @Override public void setTitle(String title) {
    // Deliberate no-op
  }

  @Override public void setSelectionCount(int count) {
    // A count of zero or less shows the empty text. A positive count also moves an attached sheet
    // to collapsed, even if it was hidden, without registering the back listener or calling
    // onShow.
    if (count <= 0) {
      recyclerView.setVisibility(View.GONE);
      emptySelectionText.setVisibility(View.VISIBLE);
    } else {
      if (sheetBehavior != null) {
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
      }
      recyclerView.setVisibility(View.VISIBLE);
      emptySelectionText.setVisibility(View.GONE);
    }

    if (adapter != null) {
      adapter.setSelectionCount(count);
    }
  }

  @Override
  public View getView() {
    return this;
  }

  private int getNumColumnsForShareAdapter() {
    // Integer division truncates: for example, a 1080 px screen and a 144 px double_up give 7
    // columns.
    return DisplayHelper.getInstance().getScreenSize(getContext()).x / getResources().getDimensionPixelSize(R.dimen.double_up);
  }

  public void clearActions() {}

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Screen width can change with configuration, so the grid column count is recomputed before
    // the padding.
    layoutManager.setSpanCount(getNumColumnsForShareAdapter());
    updateLayout();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Orientation changes reach updateLayout only while the view is attached; the listener is
    // removed on detach.
    SkydroidOrientationListener.getInstance().addListener(orientationListener);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    SkydroidOrientationListener.getInstance().removeListener(orientationListener);
  }

  public void updateLayout() {
    // Only inside a bottom sheet. A bottom navigation bar pads the content container, and a side
    // bar pads this view on that side. Every other padding is set to 0, which also clears the top
    // padding onSlide applied.
    if (!isStandalone()) {
      switch (DisplayHelper.getInstance().getSoftwareNavLocation(getContext())) {
        case NONE:
          contentContainer.setPadding(0, 0, 0, 0);
          setPadding(0, 0, 0, 0);
          break;
        case BOTTOM:
          contentContainer.setPadding(0, 0, 0, DisplayHelper.getInstance().getNavigationBarHeight(getContext()));
          setPadding(0, 0, 0, 0);
          break;
        case LEFT:
          contentContainer.setPadding(0, 0, 0, 0);
          setPadding(DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0, 0, 0);
          break;
        case RIGHT:
          contentContainer.setPadding(0, 0, 0, 0);
          setPadding(0, 0, DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0);
          break;
      }
    }
  }

  private boolean isStandalone() {
    // Returns true if the current view isn't controlled by a CoordinatorLayout, aka, isn't in a BottomSheet.
    return !(getLayoutParams() instanceof CoordinatorLayout.LayoutParams);
  }

  public void setDelegate(@Nullable Delegate delegate) {
    this.delegate = delegate;
  }

  public void setCategoryGroup(CategoryGroup categoryGroup) {
    this.categoryGroup = categoryGroup;
  }

  public void setConsumingSearchResult(boolean consumingSearchResult) {
    this.consumingSearchResult = consumingSearchResult;
  }

  public void setIncludeValvavanSharing(boolean includeValvavanSharing) {
    this.includeValvavanSharing = includeValvavanSharing;
  }
}
