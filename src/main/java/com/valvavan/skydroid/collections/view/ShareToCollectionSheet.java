/*
 * Drives a bottom sheet for sharing the selected items, either into a new shared collection with
 * invited recipients or, through the parent sheet, into an existing one. Text typed into the
 * invite field reaches the search-result listener, which filters the collection list and turns the
 * Share action on or off. Recipient chips move the sheet between SEARCH and CREATE, and each list
 * rebuild in createExistingCollectionAdapter picks the sections to show from that state. Share
 * calls createCollection, which runs shareSelection: it checks the e-mail addresses, creates the
 * view on the session, then on a background executor adds the items and sends the invites. hide
 * logs an abort when no view id came back.
 */
package com.valvavan.skydroid.collections.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chips.BaseRecipientAdapter;
import com.chips.RecipientEntry;
import com.chips.recipientchip.DrawableRecipientChip;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.CollectionAnalytics;
import com.valvavan.skydroid.analytics.OnboardingAnalytics;
import com.valvavan.skydroid.analytics.ShareButtonAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.adapter.ViewClusterSelectionAdapter;
import com.valvavan.skydroid.data.AbstractViewClusterArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.SharedViewClusterArray;
import com.valvavan.skydroid.data.ViewClusterArray;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.recycler.ContactsAdapter;
import com.valvavan.skydroid.recycler.ExpandableRowItemDecoration;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.runtimepermissions.ForegroundPermissionsChecker;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.sharing.adapter.UpRecipientAdapter;
import com.valvavan.skydroid.sharing.view.ShareCollectionTokenizedTextView;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.ui.UpEditText;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.util.List;

import valvavan.activityfeed.ActivityContext;
import valvavan.tasks.BatchTaskObserver;
import valvavan.views.ViewId;

/**
 * Sharing version of AddToCollectionSheet; it overrides the parent's hooks for titles, fields,
 * list adapters and view state, and uses the parent's view state as the single switch between
 * SEARCH and CREATE.
 */
public class ShareToCollectionSheet extends AddToCollectionSheet {

    /**
     * Log tag used when one item in the share batch fails.
     */
    private static final String TAG = "ShareToCollectionSheet";

    /**
     * Created for the first StickyHeaderAdapter and then kept, so only one instance is ever
     * attached to the list; it is pointed at each new header adapter rather than rebuilt.
     */
    private ExpandableRowItemDecoration rowDecoration;
    /**
     * Null until getCollectionNameField first runs; after that the same field is reused and only
     * its visibility changes.
     */
    private UpEditText nameField;

    public static ShareToCollectionSheet createShareSheet(Context context,
            UpMultiChoiceManager choiceManager, CategoryGroup currentCategory) {
        // The constructors do not install the invitation view, so this factory sets it right after
        // construction, before the sheet is returned.
        final ShareToCollectionSheet sheet = new ShareToCollectionSheet(context, choiceManager, currentCategory);
        sheet.createCollectionCreationView();
        return sheet;
    }

    protected ShareToCollectionSheet(Context context, UpMultiChoiceManager choiceManager,
            CategoryGroup currentCategory) {
        this(context, null, choiceManager, currentCategory);
    }

    protected ShareToCollectionSheet(Context context, AttributeSet attrs, UpMultiChoiceManager choiceManager,
                                     CategoryGroup currentCategory) {
        this(context, attrs, 0, choiceManager, currentCategory);
    }

    protected ShareToCollectionSheet(Context context, AttributeSet attrs, int defStyle, UpMultiChoiceManager choiceManager,
                                     CategoryGroup currentCategory) {
        super(context, attrs, defStyle, choiceManager, currentCategory);
    }

    @Override
    protected void attachCardPadding(RecyclerView.Adapter previousAdapter)
    {
        // The parent's padding runs first. After that, a sticky-header adapter gets the shared row
        // decoration.
        super.attachCardPadding(previousAdapter);
        if (previousAdapter instanceof StickyHeaderAdapter) {
            // be sure to clear the old here
            if (rowDecoration != null) {
                // The old decoration is removed before it is added again below; otherwise each
                // adapter swap would stack another copy on the list and headers would draw more
                // than once.
                getListView().removeItemDecoration(rowDecoration);
                rowDecoration.setHeaderAdapter((StickyHeaderAdapter) previousAdapter);
            } else {
                rowDecoration = new ExpandableRowItemDecoration(
                        (StickyHeaderAdapter) previousAdapter);
            }
            getListView().addItemDecoration(rowDecoration);
        }
    }


    @Override
    protected AbstractViewClusterArray createDataArray() {
        // The delegate's filter is applied before the array is handed back, so the list never
        // shows clusters the delegate excludes.
        final SharedViewClusterArray array = new SharedViewClusterArray();
        array.applyFilterWithDelegate(getAddToCollectionDelegate());
        return array;
    }

    @Override
    protected void createCollectionCreationView() {
        setCollectionCreationView(new CollectionInvitationView(getContext()));
    }

    protected UpEditText getCollectionNameField() {
        // Lazy creation: the first call adds the field to the creation frame, so that frame must
        // already exist; later calls only return it.
        if (nameField == null) {
            nameField = new UpEditText(getContext());
            // Caps the name length at the loop_name_limit integer resource. Extra typed characters
            // are dropped by the filter, not reported.
            nameField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(getResources().getInteger(R.integer.loop_name_limit))});
            nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            nameField.setBackgroundColor(getResources().getColor(R.color.transparent));
            int padding = getResources().getDimensionPixelSize(R.dimen.large_padding);
            nameField.setPadding(padding, 0, padding, 0);
            nameField.setHint(R.string.collections_new_collection_hint);
            // The height is a raw 300 pixels, not a density-scaled size, and the weight of 1 lets
            // the field take the remaining space in the frame's linear layout.
            nameField.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    300,
                    1f));
            getCollectionCreationFrame().addView(nameField);
        }
        return nameField;
    }

    @Override
    public String getTitle() {
        // In SEARCH the title asks for recipients. In any other state it is a plural string chosen
        // by the selection count, so 1 item uses the singular form and 3 items the plural form
        // with 3 filled in.
        if (getViewState() == State.SEARCH) {
            return getResources().getString(R.string.sharing_select_recipients);
        }

        final int numberOfItems = getSelectedItems().size();
        return getResources().getQuantityString(
                R.plurals.menu_share_to_collection_plural,
                numberOfItems,
                numberOfItems
        );
    }

    @Override
    protected void resetSearchFields() {
        // On top of the parent reset, this greys the invite text, hides the new-collection button
        // and the name field, and leaves Share disabled until a valid recipient is entered.
        super.resetSearchFields();
        getCollectionCreationView().getInviteInputField()
                .setHint(this.getResources().getString(R.string.sharing_to_hint));
        getCollectionCreationView().getInviteInputField()
                .setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
        getCollectionCreationView().getNewCollectionInputButton().setVisibility(View.GONE);
        getActionBarCustomView().setDisabledActionButtonText(
                getResources().getString(R.string.menu_share));

        getCollectionNameField().setVisibility(View.GONE);
    }

    @Override
    protected void focusInputField() {
        final EditText field = getCollectionCreationView().getNewCollectionInputField();
        // Focus and the keyboard go to the new-collection field only in create mode while it is
        // still empty, so text already entered is not interrupted; the name field is shown in
        // every case.
        if (isCreateMode() && field.getText().length() == 0) {
            field.requestFocus();
            KeyboardHelper.showKeyboard(getContext(), field);
        }
        getCollectionNameField().setVisibility(View.VISIBLE);
    }

    @Override
    protected void configureAddToFields() {
        super.configureAddToFields();

        // Once the parent has set up the add-to fields, the action button becomes an active Share
        // button and the invite text switches to the normal colour.
        getActionBarCustomView().setActionButtonText(
                getResources().getString(R.string.menu_share));

        getCollectionCreationView().getInviteInputField()
                .setTextColor(getResources()
                        .getColor(R.color.normal_text_color_light_bg));
    }

    @Override
    protected void bindCreationView(final CollectionCreationView creationView) {
        // The new-collection button is hidden and its listener cleared, so a new collection can
        // only be started from the action bar's Share button.
        creationView.getNewCollectionInputButton().setVisibility(View.GONE);
        creationView.getNewCollectionInputButton().setOnClickListener(null);
        creationView.getInviteInputField()
                .setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));

        creationView.getClearSelectionButton().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing empties the invite field and goes back to SEARCH, which brings
                        // back the existing-collections section.
                        creationView.getInviteInputField().setText("");
                        setViewState(AddToCollectionSheet.State.SEARCH);
                    }
                }
        );

        creationView.getInviteInputField().setImeActionLabel(getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);
        creationView.getInviteInputField().setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // The Done key turns the pending text into a recipient chip, and returning
                        // true consumes the key. Any other action returns false and keeps its
                        // default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            creationView.getInviteInputField().commitDefault();
                            return true;
                        }
                        return false;
                    }
                }
        );

        // Hooks the list-selection and chip-change listeners below into the invitation view; the
        // third argument is left null.
        creationView.initialize(clusteredItemListener, tokenChangedListener, null,
                getInvertedColors());

        // A drop-down height of 0 hides the suggestion popup. Matching contacts are shown instead
        // as a list section built from the same adapter in createExistingCollectionAdapter.
        creationView.getInviteInputField().setDropDownHeight(0);
        creationView.getInviteInputField().setSearchResultListener(
                new UpRecipientAdapter.SearchResultListener() {
                    @Override
                    public void onSearchResult(CharSequence constraint) {
                        // A null constraint counts as empty text, so clearing the field behaves
                        // the same either way.
                        final String text = constraint == null ? "" : (constraint.toString());
                        // The state is read once, before the switch just below. For example, in
                        // CREATE with empty text the sheet moves to SEARCH, but the SEARCH branch
                        // further down does not run on this call.
                        final State state = getViewState();

                        if (state != State.SEARCH && text.length() == 0) {
                            setViewState(State.SEARCH);
                        }

                        // Filtering is done only in SEARCH and CREATE, the two states where the
                        // list shows collections or contacts.
                        if (state == State.SEARCH || state == State.CREATE) {
                            filterClusters(text.toString());
                        }

                        if (state == State.SEARCH) {
                            if (text.length() == 0) {
                                creationView.getClearSelectionButton().setVisibility(View.GONE);
                                getActionBarCustomView().setDisabledActionButtonText(
                                        getResources().getString(R.string.menu_share));
                            } else {
                                creationView.getClearSelectionButton().setVisibility(View.VISIBLE);
                                if (getListView().getAdapter().getItemCount() == 0 && Patterns.EMAIL_ADDRESS.matcher(
                                        getCollectionCreationView().getInviteInputField().getText()).matches()) {
                                    getActionBarCustomView().setActionButtonText(getResources().getString(R.string.menu_share));
                                    getActionBarCustomView().setOnActionButtonClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            createCollection();
                                        }
                                    });
                                } else {
                                    getActionBarCustomView().setDisabledActionButtonText(
                                            getResources().getString(R.string.menu_share));
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Optionally warns about invalid addresses first, then creates the shared
     * collection, adds the selected items and invites the recipients.
     */
    protected @Nullable ViewId shareSelection(boolean validateEmail) {
        // The pending text is committed first so a half-typed address counts as a recipient before
        // the lists are read.
        final CollectionCreationView creationView = getCollectionCreationView();
        creationView.getInviteInputField().commitDefault();
        final List recipients = creationView.getInviteInputField().getInviteAddresses();
        if (validateEmail) {
            // Entries that cannot be invited; any of them stops the share here and shows a dialog.
            List<String> invalidEmails = creationView.getInviteInputField().getNonInviteRecipients();
            if (!invalidEmails.isEmpty()) {
                final Resources resources = getResources();

                // canSendInvite is true when at least one valid address remains. canSendSelf is
                // true when the current user entered their own address.
                final boolean canSendInvite = !recipients.isEmpty();
                final boolean canSendSelf = creationView.getInviteInputField().containsCurrentUser();

                final String title = resources.getQuantityString(R.plurals.invalid_email, invalidEmails.size());
                final String invalidRecipientFirst = invalidEmails.get(0);
                // With one invalid entry, the message depends on whether it is the user's own
                // address; if it isn't, that address is named in the text. Two or more invalid
                // entries get a generic message. For example, two bad entries plus one good
                // address select can_send_multi_invalid.
                final String message = invalidEmails.size() == 1 ?
                        canSendSelf ?
                                resources.getString(canSendInvite ?
                                        R.string.share_invalid_email_message_multi_only_own_email
                                        : R.string.share_invalid_email_message_single_own_email)
                                : resources.getString(canSendInvite ?
                                        R.string.share_invalid_email_message_can_send_single_invalid
                                        : R.string.share_invalid_email_message_error_single,
                                        invalidRecipientFirst)
                        : resources.getString(canSendInvite ?
                                R.string.share_invalid_email_message_can_send_multi_invalid
                                : R.string.share_invalid_email_message_error_multi);

                // When some valid recipients remain, the dialog's Share button runs
                // shareSelection(false), which skips this check and shares with the valid ones.
                // Otherwise only OK is offered. Both paths return null and leave the sheet open.
                if (canSendInvite) {
                    AlertHelper.showDialogInFrame(getContext(), this, title, message,
                            resources.getString(R.string.menu_share), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    shareSelection(false);
                                }
                            });
                } else {
                    AlertHelper.showDialogInGroup(getContext(), this, title, message,
                            resources.getString(android.R.string.ok), (Runnable) null);
                }
                return null;
            }
        }

        final String collectionName = getCollectionNameField().getText().toString();
        if (collectionName != null) {
            // The share context records how many items and recipients are involved, and it is
            // reused for view creation, item sharing and the invites.
            final ActivityContext.Share shareContext = createShareContext(recipients.size());

            final boolean collectionNameInputIsEnabled = !TextUtils.isEmpty(collectionName);
            // An empty name field produces an empty collection name; in that case the analytics
            // below record that the user did not set a name.
            final String finalCollectionName = collectionNameInputIsEnabled ?
                    collectionName
                    : "";
            // The view is created on the calling thread inside a session call. A null id skips all
            // background work but still reaches hide below.
            final ViewId shareId = SkydroidValvavan.doWithSession((valvavan, params) ->
                    valvavan.getOperationsManager().createView(finalCollectionName, shareContext).getViewId());

            if (shareId != null) {
                // The items are added off the main thread; the invites wait for that batch in the
                // observer's onDone.
                new SkydroidAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackgroundWithValvavan(final SkydroidValvavan valvavan, Void... params) {
                        // These analytics flags are fixed for this path; only the user-set-name
                        // flag depends on what was typed.
                        final boolean collectionNameIsRenamed = true;
                        final boolean collectionNameWasSetByUser = collectionNameInputIsEnabled;
                        final boolean collectionNameMarkedAsShared = true;
                        final boolean emptyCollectionNameInInput = false;
                        final CollectionAnalytics.ShareData shareData = new CollectionAnalytics.ShareData(
                                getSelectedItems(),
                                getCategoryGroup(),
                                collectionNameIsRenamed,
                                collectionNameWasSetByUser,
                                collectionNameMarkedAsShared,
                                emptyCollectionNameInInput,
                                recipients.size(),
                                getAddToCollectionDelegate().shouldIncludeSource(),
                                false,
                                false);

                        valvavan.getOperationsManager().shareCollection(
                                shareId,
                                getSelectedItems(),
                                shareContext,
                                shareData,
                                new BatchTaskObserver() {
                                    // Invites go out only from onDone, after the item batch
                                    // finishes. onError only logs the failing content id, and
                                    // the start of the batch does nothing.
                                    @Override
                                    public void onDone() {
                                        valvavan.getOperationsManager().inviteUsersToView(shareId, recipients, shareContext);
                                    }

                                    @Override
                                    public void onError(String contentId, Throwable error) {
                                        UpLog.error(TAG, contentId, error);
                                    }

                                    @Override
                                    public void onStart() { }
                                });
                        return null;
                     }
                }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
            }
            // The first-share onboarding event is sent once; it is marked true here for a new
            // shared collection, while addToExistingCollection sends false with zero recipients.
            if (!SkydroidSettings.getInstance().isFirstShareCompleted()) {
                OnboardingAnalytics.firstShareComplete(getSelectedItems().size(), recipients.size(), true);
                SkydroidSettings.getInstance().setFirstShareCompleted();
            }

            // hide runs even when shareId is null, so a failed creation is logged as an aborted
            // share.
            hide(shareId);
            return shareId;
        }
        return null;
    }

    @Override
    protected @Nullable ViewId createCollection() { return shareSelection(true); }

    @Override
    public void hide(@Nullable ViewId shareId) {
        // A null id means nothing was shared. The abort is logged as PICK_PEOPLE when no
        // collection was picked, and as CONFIRM_SHARE otherwise.
        if (shareId == null) {
            ShareButtonAnalyticsEvent.AbortShareStep step = getSelectedCollection() == null ?
                    ShareButtonAnalyticsEvent.AbortShareStep.PICK_PEOPLE :
                    ShareButtonAnalyticsEvent.AbortShareStep.CONFIRM_SHARE;
            ShareButtonAnalyticsEvent.abortShare(
                    AbstractAnalyticsEvent.Source.fromCategoryGroup(getCategoryGroup()),
                    step);
        }

        super.hide(shareId);
    }

    @Override
    protected void addToExistingCollection() {
        super.addToExistingCollection();
        // Adding to an existing collection counts as the first share too, with no recipients and
        // false for the new-collection flag.
        if (!SkydroidSettings.getInstance().isFirstShareCompleted()) {
            OnboardingAnalytics.firstShareComplete(getSelectedItems().size(), 0, false);
            SkydroidSettings.getInstance().setFirstShareCompleted();
        }
    }

    protected ActivityContext.Share createShareContext(final int recipientSize) {
        // Builds a FILE-category share context from the current selection count and the given
        // recipient count; the session call's result is returned unchanged.
        return SkydroidValvavan.doWithSession((valvavan, params) -> valvavan.getActivityContextFactory()
                .createShare(ActivityContext.FileCategory.FILE, getSelectedItems().size(), recipientSize));
    }

    /**
     * Builds the sticky-header adapter with the existing collections and the
     * contacts or e-mail address matching the current input.
     */
    @Override
    protected RecyclerView.Adapter createExistingCollectionAdapter(Context context,
            ViewClusterArray dataArray, SelectionHelper.OnClusteredItemSelectedListener listener) {
        // The state is read once so every section below is chosen against the same value.
        State state = getViewState();

        // A new sticky-header adapter is built on each call, and the existing-collection adapter
        // is replaced with it.
        StickyHeaderAdapter adapter = new StickyHeaderAdapter(null, Lists.newArrayList(), null);
        setExistingCollectionAdapter(new ViewClusterSelectionAdapter(context, dataArray, listener, false));
        ExpandableCardAdapter expandableAdapter = ExpandableCardAdapter.wrap(getExistingCollectionAdapter());
        expandableAdapter.setCollapsible(false);

        // Existing collections are listed only in SEARCH, and only when at least one exists; in
        // CREATE the list holds only recipient options.
        if (state == State.SEARCH && getExistingCollectionAdapter().getItemCount() > 0) {
            adapter.addHeaderView(createHeaderView(
                    getResources().getString(R.string.existing_collections_header)));
            adapter.addSection(expandableAdapter);
        }

        boolean expandNewCollection = true;
        final BaseRecipientAdapter inviteeAdapter = getCollectionCreationView().getInviteInputField().getAdapter();

        // Any contact suggestion collapses the existing-collections card and, once the token is
        // complete, shows contacts in place of the e-mail invite row.
        if (inviteeAdapter.getCount() > 0) {
            expandNewCollection = false;
        }

        expandableAdapter.setExpanded(expandNewCollection);
        final boolean tokenComplete = getCollectionCreationView().getInviteInputField().isTokenComplete();
        if (state == State.SEARCH || state == State.CREATE) {
            // With a complete token the name field is hidden. Contact suggestions become their own
            // section; with none, a pending valid e-mail gets a single invite row, and any other
            // text adds nothing.
            if (tokenComplete) {
                getCollectionNameField().setVisibility(View.GONE);
                if (!expandNewCollection) {
                    final String title = getResources().getString(R.string.new_shared_collection_with_header);

                    final ContactsAdapter contactsAdapter = new ContactsAdapter(0, inviteeAdapter);
                    adapter.addHeaderView(createHeaderView(title));
                    adapter.addSection(contactsAdapter);
                } else { // not a contact, show send invite option.
                    String token = getCollectionCreationView().getInviteInputField().getPendingText();
                    final boolean isEmail = Patterns.EMAIL_ADDRESS.matcher(token).matches();
                    if (isEmail) {
                        final String title = getResources().getString(R.string.new_shared_collection_with_header);
                        final NewCollectionSelectionView newCollectionView =
                                new NewCollectionSelectionView(context, listener, false, token);
                        newCollectionView.setEmailInvitationName(getCollectionCreationView()
                                .getInviteInputField()
                                .getPendingText());
                        newCollectionView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the invite row commits the typed address as a recipient,
                                // just as the Done key does.
                                getCollectionCreationView().getInviteInputField().commitDefault();
                            }
                        });
                        adapter.addHeaderView(createHeaderView(title));
                        adapter.addHeaderView(newCollectionView);
                    }
                }
            } else if (state == State.CREATE) {
                // In CREATE, while a token is still being typed, the name field stays visible so
                // the collection can be named.
                getCollectionNameField().setVisibility(View.VISIBLE);
            }
        }
        return adapter;
    }

    @Override
    protected void onShown() {
        super.onShown();
        // The contacts permission check runs each time the sheet is shown, after the parent's
        // setup.
        ForegroundPermissionsChecker.Builder.of(getContext()).buildAndCheckContactPermission();
    }

    private SelectionHelper.OnClusteredItemSelectedListener clusteredItemListener =
            new SelectionHelper.OnClusteredItemSelectedListener() {
                @Override
                public void onItemSelectedInArray(View view, int clusterPosition, int itemPosition,
                        DocumentItem item, DataArray dataArray) {
                    // Only selections in SEARCH and CREATE do anything. clusterPosition is used as
                    // an index into the invite field's suggestion adapter, and only RecipientEntry
                    // items become chips before the sheet moves to CREATE.
                    State state = getViewState();
                    switch(state) {
                        case SEARCH:
                        case CREATE:
                            final Object entry = getCollectionCreationView().getInviteInputField().getAdapter().getItem(clusterPosition);
                            if (entry instanceof RecipientEntry) {
                                getCollectionCreationView().getInviteInputField().onItemClick(
                                        null, view, clusterPosition, 0);
                                setViewState(State.CREATE);
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onItemSelected(View view, int clusterPosition,
                        int itemPosition, DocumentItem item) {}

                @Override
                public void onClusterSelected(int location, List<? extends DocumentItem> items) {}
            };

    private ShareCollectionTokenizedTextView.TokenChangedListener tokenChangedListener =
            new ShareCollectionTokenizedTextView.TokenChangedListener() {
                @Override
                public void onRecipientsChanged(DrawableRecipientChip[] recipients) {
                    // Removing the last chip goes back to SEARCH unless the sheet is already
                    // there; any chips at all put it in CREATE.
                    if (recipients.length == 0 && getViewState() != State.SEARCH) {
                        setViewState(State.SEARCH);
                    } else if (recipients.length > 0) {
                        setViewState(State.CREATE);
                    }
                }
            };

    @Override
    public void setViewState(State state) {
        super.setViewState(state);
        // Until the first share is completed, every move to a non-SEARCH state sends an onboarding
        // event: CREATE is reported as CONTACT and any other state as LOOP. It can fire several
        // times before the first share finishes.
        if (!SkydroidSettings.getInstance().isFirstShareCompleted() && state != State.SEARCH) {
            OnboardingAnalytics.firstShareSelectRecipients(
                    state == State.CREATE ?
                            OnboardingAnalytics.FirstShareSelectRecipientsEvent.Selection.CONTACT :
                            OnboardingAnalytics.FirstShareSelectRecipientsEvent.Selection.LOOP);
        }
    }
}
