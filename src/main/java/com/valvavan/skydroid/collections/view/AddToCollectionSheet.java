/*
 * A full-screen sheet that slides up to put a list of selected document items into an existing
 * collection or into a newly named one. show stores the items and animates the sheet in. The first
 * completed show builds the collection data array and enters SEARCH, where typing into the
 * creation view's input field filters collections by name or by member. Picking a row moves to
 * ADD_TO, and the new-collection button moves to CREATE; each setViewState call reconfigures the
 * input field and action bar, swaps in a fresh adapter and fades the list in. The action button
 * then shares the items in a session call and slides the sheet away, passing the target view id to
 * the event listener. The creation view and the Delegate must both be in place before the first
 * show completes.
 */
package com.valvavan.skydroid.collections.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.CollectionAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.adapter.ViewClusterSelectionAdapter;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.data.AbstractViewClusterArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.data.ViewClusterArray;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.recycler.CardPaddingDecorator;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.PlaceholderAdapter;
import com.valvavan.skydroid.ui.interpolator.EaseInOutInterpolator;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;

import java.util.Collections;
import java.util.List;

import valvavan.UserId;
import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewId;
import valvavan.views.ViewType;

public class AddToCollectionSheet extends FrameLayout {

  /**
   * Holds the action bar, which setupActionBar inserts at index 0 so it sits above the inflated
   * children.
   */
  private final LinearLayout container;
  private final LinearLayout collectionCreationFrame;
  private final RecyclerView listView;
  private final LinearLayoutManager layoutManager;

  /**
   * Starts as SEARCH, but no adapter exists until onShown runs setViewState for the first time.
   */
  private State viewState = State.SEARCH;
  /**
   * Non-null only after a row is picked in SEARCH; a null value is what makes CREATE mean "create
   * a new collection" in isCreateMode.
   */
  private ViewCluster selectedCollection;
  private ShareSheetActionBarView actionBarView;
  private UpMultiChoiceManager multiChoiceManager;
  private CategoryGroup categoryGroup;
  /**
   * Stays empty until show, so the creation view built in create() receives an empty preview list.
   */
  private List<DocumentItem> selectedItems = Collections.emptyList();
  private CollectionCreationView creationView;
  /**
   * Flips as soon as the show or hide animation starts, not when it finishes.
   */
  private boolean visible = false;
  /**
   * Rebuilt each time the SEARCH adapter or a filtered adapter is created, and the row index in
   * itemSelectedListener is resolved against whichever instance is current.
   */
  private ViewClusterSelectionAdapter existingCollectionAdapter;
  private AddToCollectionSheetEventListener sheetEventListener;
  /**
   * Created lazily on the first completed show and kept for the lifetime of the sheet.
   */
  private AbstractViewClusterArray dataArray;
  private Delegate addToCollectionDelegate;
  /**
   * Passed through unchanged into both analytics payloads.
   */
  private boolean sharing = false;
  /**
   * A single decorator instance, rebound to each new sticky-header adapter instead of being
   * stacked on the list.
   */
  private CardPaddingDecorator cardPaddingDecorator;

  /**
   * Factory method for constructing an {@link AddToCollectionSheet}.
   *
   * @param context             instance of {@link Context}.
   * @param multiChoiceManager  instance of {@link UpMultiChoiceManager}.
   * @param categoryGroup       instance of {@link CategoryGroup} this sheet will apply to.
   */
  public static AddToCollectionSheet create(Context context,
                                            UpMultiChoiceManager multiChoiceManager,
                                            CategoryGroup categoryGroup) {
    // The creation view is built only after construction, and setViewState, the text watcher and
    // filtering all dereference it, so sheets built without this factory or
    // setCollectionCreationView cannot be shown.
    AddToCollectionSheet sheet = new AddToCollectionSheet(context, multiChoiceManager, categoryGroup);
    sheet.createCollectionCreationView();
    return sheet;
  }

  protected AddToCollectionSheet(Context context,
                                 UpMultiChoiceManager multiChoiceManager,
                                 CategoryGroup categoryGroup) {
    this(context, null, multiChoiceManager, categoryGroup);
  }

  protected AddToCollectionSheet(Context context, AttributeSet attrs,
                                 UpMultiChoiceManager multiChoiceManager,
                                 CategoryGroup categoryGroup) {
    this(context, attrs, 0, multiChoiceManager, categoryGroup);
  }

  /**
   * Inflates the sheet layout into itself, wires the list and the action bar, and leaves the sheet
   * hidden until show is called.
   */
  protected AddToCollectionSheet(Context context, AttributeSet attrs,
                                 int defStyle,
                                 UpMultiChoiceManager multiChoiceManager,
                                 CategoryGroup categoryGroup) {
    super(context, attrs, defStyle);
    inflate(context, R.layout.view_add_to_collection_sheet, this);
    container = (LinearLayout) findViewById(R.id.container);
    collectionCreationFrame = (LinearLayout) findViewById(R.id.collectionCreationFrame);
    listView = (RecyclerView) findViewById(R.id.listView);
    layoutManager = new LinearLayoutManager(getContext());
    listView.setLayoutManager(layoutManager);
    listView.setHasFixedSize(true);
    // With clipping off, the bottom padding set in SEARCH stays scrollable space instead of a
    // clipped band.
    listView.setClipToPadding(false);
    this.multiChoiceManager = multiChoiceManager;
    this.categoryGroup = categoryGroup;
    setupActionBar();
    // Top padding equal to the status bar height keeps the action bar below the status bar while
    // the sheet covers the whole screen.
    setPadding(0, DisplayHelper.getInstance().getStatusBarHeight(context), 0 , 0);
    setBackgroundColor(getResources().getColor(R.color.white));
    // Starts GONE; animateIn makes the sheet visible when its slide-up animation begins.
    setVisibility(View.GONE);
  }

  private void setupActionBar() {
    // The null check makes repeated calls harmless, so only one action bar is ever added to the
    // container.
    if (actionBarView == null) {
      actionBarView = new ShareSheetActionBarView(getContext(), multiChoiceManager);
      actionBarView.setBackground(getResources().getDrawable(R.drawable.floating_header_bg));
      actionBarView.setActionBarLayoutParams(false);
      actionBarView.setIcon(UpActionBarCustomView.ArrowGlyph.CLOSE_DARK);
      actionBarView.getActionButton().setContentDescription(getResources().getString(R.string.add_to_action_bar_confirm));
      actionBarView.setSelectionCount(0);
      actionBarView.setOnIconClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          close();
        }
      });
      container.addView(actionBarView, 0);
    }
  }

  protected void createCollectionCreationView() {
    setCollectionCreationView(new CollectionCreationView(getContext()));
  }

  /**
   * Replaces any earlier creation view in the frame and attaches the click and text listeners to
   * the new one; the preview receives whatever selectedItems holds at that moment.
   */
  protected void setCollectionCreationView(CollectionCreationView creationView) {
    this.creationView = creationView;
    this.creationView.setPreviewFodoItems(selectedItems);
    collectionCreationFrame.removeAllViews();
    collectionCreationFrame.addView(creationView);
    bindCreationView(creationView);
  }

  /**
   * Only the action bar preview is refreshed here; the creation view keeps the list it received
   * when it was set.
   */
  private void setSelectedItems(List<DocumentItem> selectedItems) {
    this.selectedItems = selectedItems;
    actionBarView.setPreviewItems(selectedItems);
  }

  /**
   * SEARCH wraps the full collection list in a sticky-header adapter; ADD_TO and CREATE show an
   * empty placeholder in create mode, or the sections of the chosen collection otherwise.
   */
  protected RecyclerView.Adapter createAdapter(Context context,
                                               final AbstractViewClusterArray viewClusterArray,
                                               SelectionHelper.OnClusteredItemSelectedListener selectedListener) {
    switch (viewState) {
      case SEARCH: {
        StickyHeaderAdapter stickyHeaderAdapter = new StickyHeaderAdapter(null, Lists.newArrayList(), null);
        existingCollectionAdapter = new ViewClusterSelectionAdapter(context, viewClusterArray, selectedListener, getInvertedColors());
        stickyHeaderAdapter.addSection(existingCollectionAdapter);
        return stickyHeaderAdapter;
      }
      case ADD_TO:
      case CREATE: {
        // CREATE with a selectedCollection still set is not create mode, so it falls through to
        // the cluster adapter just like ADD_TO.
        return isCreateMode() ? createPlaceholderAdapter(getContext(), multiChoiceManager) : createClusterAdapter(getContext(), multiChoiceManager, selectedCollection, selectedListener);
      }
      default:
        throw new IllegalStateException("ERROR! This should never happen! Bad state in " + this.getClass().getSimpleName());
    }
  }

  protected void setExistingCollectionAdapter(ViewClusterSelectionAdapter adapter) {
    this.existingCollectionAdapter = adapter;
  }

  protected ViewClusterSelectionAdapter getExistingCollectionAdapter() {
    return existingCollectionAdapter;
  }

  protected RecyclerView.Adapter getEmptyCollectionListAdapter() {
    return com.valvavan.skydroid.ui.adapters.PlaceholderAdapter
        .createAdapter(getContext(), getResources().getString(R.string.collections_no_existing_collections));
  }

  protected RecyclerView.Adapter createPlaceholderAdapter(Context context, UpMultiChoiceManager multiChoiceManager) {
    return PlaceholderAdapter.createEmptyAdapter(context);
  }

  protected RecyclerView.Adapter createClusterAdapter(Context context,
                                                      UpMultiChoiceManager multiChoiceManager,
                                                      ViewCluster cluster,
                                                      SelectionHelper.OnClusteredItemSelectedListener selectedListener) {
    return new StickyHeaderAdapter(multiChoiceManager,
        CollectionUtils.createSectionAdapters(context, cluster, selectedListener), null);
  }

  /**
   * Builds the filtered SEARCH list: a title header, the matching collections and a new-collection
   * row prefilled with the current input text, which switches to CREATE when tapped.
   */
  protected RecyclerView.Adapter createExistingCollectionAdapter(Context context,
                                                                 ViewClusterArray viewClusterArray,
                                                                 SelectionHelper.OnClusteredItemSelectedListener selectedListener) {
    StickyHeaderAdapter adapter = new StickyHeaderAdapter(null, Lists.newArrayList(), null);
    // Replacing the field means later row taps are indexed into the filtered list, not the full
    // one.
    existingCollectionAdapter = new ViewClusterSelectionAdapter(context, viewClusterArray, selectedListener, false);
    adapter.addHeaderView(createHeaderView(getResources().getString(R.string.existing_collections_header)));
    adapter.addSection(existingCollectionAdapter);
    NewCollectionSelectionView view = new NewCollectionSelectionView(context, selectedListener, false, creationView.getNewCollectionInputField().getText().toString());
    view.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        switchToCreate();
      }
    });
    adapter.addHeaderView(view);
    return adapter;
  }

  protected View createHeaderView(String title) {
    View headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_add_to_header, null, false);
    ((UpTextView) headerView.findViewById(R.id.headerTitle)).setTinyText(title);
    headerView.setLayoutParams(new AbsListView.LayoutParams(
        AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.WRAP_CONTENT));
    return headerView;
  }

  protected void switchToCreate() {
    // Clearing the selection first is what makes isCreateMode true once the state becomes CREATE.
    selectedCollection = null;
    setViewState(State.CREATE);
  }

  /**
   * The state is stored before the field setup runs, so the text watcher triggered by
   * resetSearchFields already sees SEARCH.
   */
  public void setViewState(State newState) {
    viewState = newState;
    switch (viewState) {
      case SEARCH: {
        // In SEARCH, half the screen height is kept as bottom padding; on a 1920 px tall screen
        // that leaves 960 px of scrollable empty space below the last row.
        getListView().setPadding(0, getListView().getPaddingTop(), 0, DisplayHelper.getInstance().getScreenSize(getContext()).y / 2);
        resetSearchFields();
      } break;

      case ADD_TO:
      case CREATE: {
        if (isCreateMode()) {
          focusInputField();
        }
        configureAddToFields();
        getListView().setPadding(0, getListView().getPaddingTop(), 0, 0);
      } break;
    }

    // The title, adapter and fade-in are redone on every call, even when the new state equals the
    // old one.
    actionBarView.setText(getTitle());
    setAdapter(createAdapter(getContext(), getDataArray(), getItemSelectedListener()));
    fadeInListView();
  }

  protected void resetSearchFields() {
    selectedCollection = null;
    // Because viewState is already SEARCH here, clearing the text fires afterTextChanged, which
    // runs filterClusters with an empty term.
    creationView.getNewCollectionInputField().setText("");
    creationView.setInputFieldFont("CamphorPro-Regular.ttf");
    creationView.getNewCollectionInputField().setHint(getResources().getString(R.string.collections_search_collections));
    creationView.getNewCollectionInputField().setEnabled(true);
    creationView.getNewCollectionInputField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    creationView.getClearSelectionButton().setVisibility(View.GONE);
    creationView.getNewCollectionInputButton().setVisibility(View.VISIBLE);
    actionBarView.setDisabledActionButtonText(getResources().getString(R.string.menu_add_to_collection_short));
  }

  /**
   * Focus and keyboard are requested only in create mode; ADD_TO leaves the field unfocused.
   */
  protected void focusInputField() {
    EditText inputField = creationView.getNewCollectionInputField();
    if (isCreateMode()) {
      inputField.requestFocus();
      KeyboardHelper.showKeyboard(getContext(), inputField);
    }
  }

  protected void configureAddToFields() {
    // Create mode gets capitalised free text for the new name, while ADD_TO disables suggestions
    // because the field just displays the chosen collection's title.
    creationView.getNewCollectionInputField().setInputType(isCreateMode() ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    if (!isCreateMode()) {
      // ADD_TO without a chosen collection returns before the action button is relabelled or given
      // a new click listener.
      if (selectedCollection == null) return;
      String title = null;
      // A HOME collection is titled from the current user's first name instead of its stored name.
      if (selectedCollection.getType() == ViewType.HOME) {
        title = getCurrentUserFirstName(getContext());
      } else {
        title = selectedCollection.getName();
      }
      // Setting the title does not trigger filtering, because the text watcher acts only in
      // SEARCH.
      creationView.getNewCollectionInputField().setText(title);
    }
    creationView.setInputFieldFont("CamphorPro-Bold.ttf");
    creationView.getNewCollectionInputField().setHint(getResources().getString(R.string.collections_new_collection_hint));
    creationView.getNewCollectionInputField().setEnabled(isCreateMode());
    creationView.getClearSelectionButton().setVisibility(View.VISIBLE);
    creationView.getNewCollectionInputButton().setVisibility(View.GONE);
    actionBarView.setActionButtonText(isCreateMode() ? getResources().getString(R.string.collections_create_collection) : getResources().getString(R.string.menu_add_to_collection_short));
    // The click listener re-checks isCreateMode when tapped, so it follows the state at tap time
    // rather than the state at setup.
    actionBarView.setOnActionButtonClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isCreateMode()) {
          createCollection();
        } else {
          addToExistingCollection();
        }
      }
    });
  }

  /**
   * CREATE alone is not enough: a selected collection turns CREATE into an add-to-existing
   * operation.
   */
  protected boolean isCreateMode() {
    return viewState == State.CREATE && selectedCollection == null;
  }

  public State getViewState() {
    return viewState;
  }

  protected boolean hasItemsOwnedByOthers() {
    // Returns true as soon as one selected item has an owner different from the session user; an
    // empty selection returns false.
    Boolean doesIt = SkydroidValvavan.doWithSession((valvavan, args) -> {
      for (DocumentItem di : selectedItems) {
        if (!valvavan.getUserId().equals(di.getOwnerId())) {
          return true;
        }
      }
      return false;
    }, new Object[0]);
    // A null result from doWithSession counts as false.
    return doesIt != null ? doesIt.booleanValue() : false;
  }

  public boolean isShowing() {
    return visible;
  }

  protected void onShown() {
    // The data array is built only once, so only the first completed show forces the SEARCH state;
    // later shows keep the state left by the previous use.
    if (dataArray == null) {
      dataArray = createDataArray();
      setViewState(State.SEARCH);
    }

    // Resets sections on data-array adapters before each show; the sticky-header and placeholder
    // adapters built here are handled only if they extend AbstractDataArrayAdapter.
    if (listView.getAdapter() instanceof AbstractDataArrayAdapter) {
      ((AbstractDataArrayAdapter) listView.getAdapter()).onSectionReset();
    }

    // Each show scrolls the list back to the first row.
    layoutManager.scrollToPositionWithOffset(0, 0);
  }

  protected AbstractViewClusterArray createDataArray() {
    // The flag from hasItemsOwnedByOthers is computed from the selection present at the first
    // show, and the delegate filter is applied immediately, so the delegate must already be set.
    AbstractViewClusterArray dataArray = new ViewClusterArray(hasItemsOwnedByOthers());
    dataArray.applyFilterWithDelegate(addToCollectionDelegate);
    return dataArray;
  }

  public void show(List<DocumentItem> selectedItems) {
    show(selectedItems, false);
  }

  /**
   * The items and sharing flag must be stored before animating, because the listener callbacks and
   * onShown read them.
   */
  public void show(List<DocumentItem> selectedItems, boolean sharing) {
    setSelectedItems(selectedItems);
    this.sharing = sharing;
    animateIn();
  }

  private void animateIn() {
    // Slides the sheet from one full screen height below its resting position up to 0 over 350 ms.
    ObjectAnimator anim = ObjectAnimator.ofFloat(this, TRANSLATION_Y, DisplayHelper.getInstance().getScreenSize(getContext()).y, 0);
    anim.setInterpolator(new EaseInOutInterpolator());
    anim.setDuration(350);
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // The subclass hook runs before the sheet is made visible and before the listener hears
        // onShowing.
        onShowStart();
        setVisibility(View.VISIBLE);
        if (sheetEventListener != null) {
          sheetEventListener.onShowing();
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (sheetEventListener != null) {
          sheetEventListener.onShownComplete();
        }
        onShown();
      }
    });
    anim.start();
    // Set right after start, so isShowing reports true for the whole slide-in.
    visible = true;
  }

  protected void onShowStart() {
    // no-op, override if necessary
  }

  public void close() {
    hide(null);
  }

  /**
   * The id is handed to the listener's onHiding; close passes null, while createCollection and
   * addToExistingCollection pass the target collection's id.
   */
  public void hide(@Nullable ViewId selectedCollectionId) {
    KeyboardHelper.hideKeyboard(this);
    // Only the end value is given, so the sheet slides from its current offset down by one screen
    // height.
    ObjectAnimator anim = ObjectAnimator.ofFloat(this, TRANSLATION_Y, DisplayHelper.getInstance().getScreenSize(getContext()).y);
    anim.setInterpolator(new EaseInOutInterpolator());
    anim.setDuration(350);
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        if (sheetEventListener != null) {
          sheetEventListener.onHiding(selectedCollectionId);
        }
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // GONE is applied only after the slide-out ends, so the sheet stays drawn while it moves
        // off-screen.
        AddToCollectionSheet.this.setVisibility(View.GONE);
        if (sheetEventListener != null) {
          sheetEventListener.onHidden();
        }
      }
    });
    anim.start();
    // Set right after start, so isShowing reports false during the slide-out.
    visible = false;
  }

  /**
   * Forwards back action to this AddToCollectionSheet.
   */
  public void onBackPressed() {
    // From ADD_TO or CREATE, back returns to SEARCH, which clears the chosen collection and the
    // input text instead of closing.
    if (viewState == State.SEARCH) {
      close();
    } else {
      setViewState(State.SEARCH);
    }
  }

  protected RecyclerView getListView() {
    return listView;
  }

  protected SelectionHelper.OnClusteredItemSelectedListener getItemSelectedListener() {
    return itemSelectedListener;
  }

  protected CategoryGroup getCategoryGroup() {
    return categoryGroup;
  }

  protected UpActionBarCustomView getActionBarCustomView() {
    return actionBarView;
  }

  protected List<DocumentItem> getSelectedItems() {
    return selectedItems;
  }

  public ViewCluster getSelectedCollection() {
    return selectedCollection;
  }

  public LinearLayout getCollectionCreationFrame() {
    return collectionCreationFrame;
  }

  protected CollectionCreationView getCollectionCreationView() {
    return creationView;
  }

  /**
   * Creates a view named with the current input text, shares the selected items into it in the
   * same session call, and then hides the sheet with the new id; the result is null when
   * doWithSession yields nothing.
   */
  protected ViewId createCollection() {
    // take the new search field entry and add it to an add to collection call
    final String name = creationView.getNewCollectionInputField().getText().toString();
    ViewId viewId = null;
    if (name != null) {
      viewId = SkydroidValvavan.doWithSession((valvavan, args) -> {
        // New collections are shared with a zero count and a zero long value in the activity
        // context.
        ActivityContext.Share activityContext = valvavan.getActivityContextFactory().createShare(ActivityContext.FileCategory.FILE, 0, 0L);
        ViewId newViewId = valvavan.getOperationsManager().createView(name, activityContext).getViewId();

        // Analytics Tracking
        CollectionAnalytics.ShareData analyticsData = new CollectionAnalytics.ShareData(selectedItems,
            categoryGroup,
            true,
            !TextUtils.isEmpty(name),
            false,
            false,
            0,
            addToCollectionDelegate.shouldIncludeSource(), sharing, false);
        // The items are shared into the new view only after createView has returned its id, since
        // shareCollection needs it.
        valvavan.getOperationsManager().shareCollection(newViewId, selectedItems, activityContext, analyticsData);
        return newViewId;
      }, new Object[0]);

      // Hiding passes the new id to onHiding; if the session call produced nothing, the sheet
      // still hides with a null id.
      hide(viewId);
      KeyboardHelper.hideKeyboard(creationView.getNewCollectionInputField());
    }

    return viewId;
  }

  /**
   * Relies on selectedCollection being set, which is the case after a row was picked in SEARCH.
   */
  protected void addToExistingCollection() {
    SkydroidValvavan.doWithSession((valvavan, args) -> {
      boolean isHomeView = selectedCollection.getType() == ViewType.HOME;
      // The item count is reported only for shared collections; adding 3 items to a shared
      // collection passes 3, and to an unshared one passes 0.
      ActivityContext.Share activityContext = valvavan.getActivityContextFactory()
          .createShare(ActivityContext.FileCategory.FILE, selectedCollection.isShared() ? selectedItems.size() : 0, 0L, isHomeView);
      CollectionAnalytics.ShareData analyticsData = new CollectionAnalytics.ShareData(selectedCollection,
          selectedItems,
          getCategoryGroup(),
          addToCollectionDelegate.shouldIncludeSource(), sharing, false);
      valvavan.getOperationsManager().shareCollection(selectedCollection, selectedItems, activityContext, analyticsData);
      return null;
    }, new Object[0]);

    // The sheet hides right after the session call returns, carrying the chosen collection's id to
    // the listener.
    hide(selectedCollection.getViewId());
  }

  /**
   * Only per-item taps in SEARCH act; the cluster and child callbacks are empty.
   */
  private final SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener =
      new SelectionHelper.OnClusteredItemSelectedListener() {
        @Override
        public void onItemSelectedInArray(View view, int index, int dividerPosition, DocumentItem item, DataArray array) {
          if (viewState == State.SEARCH) {
            // The index maps into existingCollectionAdapter, which may hold a filtered list, so
            // the current adapter rather than the data array is read.
            selectedCollection = (ViewCluster) existingCollectionAdapter.getItem(index);
            setViewState(State.ADD_TO);
            KeyboardHelper.hideKeyboard(creationView.getNewCollectionInputField());
          }
        }

        @Override
        public void onClusterSelected(int index, List<? extends DocumentItem> items) {

        }

        @Override
        public void onItemSelected(View view, int index, int childIndex, DocumentItem item) {

        }
      };

  public AbstractViewClusterArray getDataArray() {
    return dataArray;
  }

  public String getTitle() {
    if (viewState == State.SEARCH) {
      return getResources().getString(R.string.collections_select_collection);
    } else {
      int itemCount = selectedItems.size();
      // The plural string gets the item count both for selection and as its argument, for example
      // 3 items yields the three-item form filled with 3.
      return getResources().getQuantityString(R.plurals.menu_add_to_collection_plural, itemCount, itemCount);
    }
  }

  /**
   * Every adapter swap fades the list from transparent to opaque over 300 ms.
   */
  protected void fadeInListView() {
    ObjectAnimator listViewAnimator = ObjectAnimator.ofFloat(getListView(), View.ALPHA, 0, 1);
    listViewAnimator.setDuration(300);
    listViewAnimator.start();
  }

  /**
   * Wires the creation view: the input button enters CREATE, the clear button returns to SEARCH,
   * and typing filters only in SEARCH.
   */
  protected void bindCreationView(CollectionCreationView creationView) {
    creationView.getNewCollectionInputButton().setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        switchToCreate();
      }
    });

    creationView.getClearSelectionButton().setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the text first means the SEARCH reset starts from an empty field.
        creationView.getNewCollectionInputField().setText("");
        setViewState(State.SEARCH);
      }
    });

    creationView.getNewCollectionInputField().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // no-op
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // no-op
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The watcher ignores changes outside SEARCH, so titles written into the field in ADD_TO
        // never trigger filtering.
        if (viewState == State.SEARCH) {
          filterClusters(s.toString());
          if (s.length() == 0) {
            creationView.getClearSelectionButton().setVisibility(View.GONE);
            creationView.getNewCollectionInputButton().setVisibility(View.VISIBLE);
            actionBarView.setDisabledActionButtonText(getResources().getString(R.string.menu_add_to_collection_short));
          } else {
            creationView.getClearSelectionButton().setVisibility(View.VISIBLE);
            creationView.getNewCollectionInputButton().setVisibility(View.GONE);

            // The count is read from the adapter just rebuilt by filterClusters; when nothing
            // matches, the action button becomes a create button that names the new collection
            // with the typed text.
            if (getExistingCollectionAdapter().getItemCount() == 0) {
              getActionBarCustomView().setActionButtonText(getResources().getString(R.string.collections_create_collection));
              getActionBarCustomView().setOnActionButtonClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                  createCollection();
                }
              });
            } else {
              actionBarView.setDisabledActionButtonText(getResources().getString(R.string.menu_add_to_collection_short));
            }
          }
        }
      }
    });
  }

  /**
   * Rebuilds the list from the loaded collections: an empty term restores the full SEARCH adapter,
   * and any other term keeps each collection that matches at least one token.
   */
  protected void filterClusters(final String filterTerm) {
    final List<ViewCluster> selectedCollections = Lists.newArrayList();
    final String lowerCasedFilterTerm = filterTerm.toLowerCase();
    // Does nothing until the data array exists and has loaded its children, so typing before then
    // leaves the list unchanged.
    if (getDataArray() != null && getDataArray().hasLoadedChildren()) {
      SkydroidValvavan.doWithSession((valvavan, args) -> {
        AbstractViewClusterArray availableViewClusterArray = getDataArray();
        if (lowerCasedFilterTerm == null || "".equals(lowerCasedFilterTerm)) {
          setAdapter(createAdapter(getContext(), availableViewClusterArray, getItemSelectedListener()));
        } else {
          for (ViewCluster viewCluster : (List<ViewCluster>) availableViewClusterArray.getChildren()) {
            boolean found = false;
            // Tokens are split on single whitespace characters. Two spaces in a row produce an
            // empty token, which is skipped.
            String[] splitNameArray = lowerCasedFilterTerm.split("\\s");
            for (String token : splitNameArray) {
              if (token.isEmpty()) {
                continue;
              }
              String lowerCasedToken = token.toLowerCase();
              // A name match is a case-insensitive substring test; for the term "ann trip", a
              // collection named "Summer Trip" matches on the token "trip".
              if (viewCluster.getName().toLowerCase().contains(lowerCasedToken)) {
                selectedCollections.add(viewCluster);
                break;
              }

              // if we don't find it by name let's see if it's in the list of users
              if (viewCluster.getUserIds() != null && !viewCluster.getUserIds().isEmpty()) {
                // Members missing from the user info cache are skipped, so they cannot cause a
                // match.
                for (UserId ownerId : viewCluster.getUserIds()) {
                  UserInfo userInfo = valvavan.getUserInfoCache().get(ownerId);
                  if (userInfo == null) {continue;}

                  // Check for matching first or last name
                  String firstName = userInfo.getFirstName();
                  String longForm = firstName != null ? firstName.toLowerCase() : "";
                  String lastName = userInfo.getLastName();
                  String lastNameLongForm = lastName != null ? lastName.toLowerCase() : "";
                  // First and last names must start with the token, so "jo" matches "John" but not
                  // "Banjo".
                  if (longForm.startsWith(lowerCasedToken) || lastNameLongForm.startsWith(lowerCasedToken)) {
                    selectedCollections.add(viewCluster);
                    found = true;
                    break;
                  }

                  // no name match, check the email
                  String shortForm = userInfo.getEmail().substring(0, userInfo.getEmail().indexOf("@")).toLowerCase();
                  if (shortForm.contains(lowerCasedToken)) {
                    selectedCollections.add(viewCluster);
                    found = true;
                    break;
                  }
                }
              }

              // The found flag exits the token loop after a member match, so each collection is
              // added at most once.
              if (found) {
                break;
              }
            }
          }
          // Matches keep the order of the loaded children and become a new array for the filtered
          // adapter.
          ViewClusterArray viewClusterArray = ViewClusterArray.fromList(selectedCollections);
          setAdapter(createExistingCollectionAdapter(getContext(), viewClusterArray, getItemSelectedListener()));
        }
        return null;
      }, new Object[0]);
    }
  }

  /**
   * Padding must be rebound before the adapter is set so the decorator works with the adapter
   * being shown.
   */
  protected void setAdapter(RecyclerView.Adapter adapter) {
    attachCardPadding(adapter);
    listView.setAdapter(adapter);
  }

  protected void attachCardPadding(RecyclerView.Adapter adapter) {
    if (adapter instanceof StickyHeaderAdapter) {
      // Removing and re-adding the one decorator keeps exactly one instance on the list; adapters
      // that are not sticky-header adapters leave any decorator already attached in place.
      if (cardPaddingDecorator != null) {
        getListView().removeItemDecoration(cardPaddingDecorator);
        cardPaddingDecorator.setHeaderAdapter((StickyHeaderAdapter) adapter);
      } else {
        cardPaddingDecorator = new CardPaddingDecorator(getContext(), (StickyHeaderAdapter) adapter);
      }
      getListView().addItemDecoration(cardPaddingDecorator);
    }
  }

  public void setSheetEventListener(AddToCollectionSheetEventListener sheetEventListener) {
    this.sheetEventListener = sheetEventListener;
  }

  /**
   * Passes the cached first name of the session user to the home-title builder, or null when there
   * is no session result or the user is not cached.
   */
  public static String getCurrentUserFirstName(Context context) {
    return CollectionUtils.buildHomeViewTitle(context, SkydroidValvavan.doWithSession((valvavan, args) -> {
      UserInfo userInfo = valvavan.getUserInfoCache().get(valvavan.getUserId());
      if (userInfo != null) {
        return userInfo.getFirstName();
      }
      return null;
    }, new Object[0]));
  }

  /**
   * SEARCH lists and filters collections, ADD_TO targets one picked collection, and CREATE takes a
   * name for a new one.
   */
  public enum State {
    SEARCH,
    ADD_TO,
    CREATE,
  }

  /**
   * onShowing and onShownComplete fire at the start and end of the slide-in, onHiding and onHidden
   * at the start and end of the slide-out.
   */
  public interface AddToCollectionSheetEventListener {
    void onShowing();

    void onHiding(@Nullable ViewId addedCollectionViewId);

    void onShownComplete();

    void onHidden();
  }

  /**
   * Empty implementations let callers override only the callbacks they need.
   */
  public static class AddToCollectionSheetEventListenerAdapter implements AddToCollectionSheetEventListener {
    @Override
    public void onShowing() {
      // no-op, do override
    }

    @Override
    public void onHiding(@Nullable ViewId addedCollectionViewId) {
      // no-op, do override
    }

    @Override
    public void onShownComplete() {
      // no-op, do override
    }

    @Override
    public void onHidden() {
      // no-op, do override
    }
  }

  /**
   * shouldIncludeSource is read for the analytics data on every add or create.
   */
  public interface Delegate {
    boolean shouldIncludeSource();

    ViewCluster getDefaultCluster();
  }

  /**
   * Must be set before the first show completes, because createDataArray applies it as the
   * collection filter.
   */
  public void setAddToCollectionDelegate(Delegate addToCollectionDelegate) {
    this.addToCollectionDelegate = addToCollectionDelegate;
  }

  protected Delegate getAddToCollectionDelegate() {
    return addToCollectionDelegate;
  }

  /**
   * Read only by the SEARCH adapter; returning true lets a subclass switch that list to inverted
   * colours.
   */
  protected boolean getInvertedColors() {
    return false;
  }
}
