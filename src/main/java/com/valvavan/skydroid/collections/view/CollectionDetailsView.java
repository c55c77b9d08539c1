/*
 * A bottom-sheet style panel that slides up to show one collection's settings: its name, its
 * members and pending invites, public link sharing, and a leave or delete action.
 * show(ViewCluster) snapshots the collection, binds every control to it and, once the slide-up
 * finishes, fills the member list; hide(boolean) first runs saveChanges(), which sends any rename
 * and the pending invites through one session call, then clears the lists and slides the panel
 * down. Members already in the collection and invite rows the user has added feed one shared email
 * set, which the invite field uses to filter its suggestions. Network-offline events and
 * orientation changes are subscribed to only while the panel is shown or attached, and they toggle
 * the controls and the navigation-bar padding.
 */
package com.valvavan.skydroid.collections.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chips.RecipientEntry;
import com.chips.recipientchip.DrawableRecipientChip;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.CollectionAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.RemoveUserItemSwipeCallback;
import com.valvavan.skydroid.collections.adapter.LoopContactsAdapter;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.runtimepermissions.ForegroundPermissionsChecker;
import com.valvavan.skydroid.settings.view.SettingsToggleRowView;
import com.valvavan.skydroid.sharing.util.SharingHelper;
import com.valvavan.skydroid.sharing.view.ShareCollectionTokenizedTextView;
import com.valvavan.skydroid.sharing.view.UpContactDropdownView;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.ui.UpEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.interpolator.EaseInOutInterpolator;
import com.valvavan.skydroid.ui.navigation.ShortcutHelper;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.skydroid.ui.view.UpDialogView;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.util.ThreadChecker;

import java.util.List;
import java.util.Set;

import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewType;

/**
 * Starts GONE and is only made visible by the slide-up animation in show(ViewCluster); callers
 * talk to it through show, hide, saveChanges and a LoopDetailsListener.
 */
public class CollectionDetailsView extends CoordinatorLayout {

    /**
     * Root column of the inflated layout; setHeader inserts an external header at its top.
     */
    private final LinearLayout container;

    // Rename collection
    private final UpTextView loopNameHeader;
    /**
     * Holds the user-typed name; it is left empty when the collection's name is derived, which is
     * why isNameChanged compares derived names against the empty string.
     */
    private final UpEditText renameCollectionField;
    /**
     * Only visible while the rename field has text and the controls are enabled; both the text
     * watcher and setControlsEnabled enforce this.
     */
    private final ImageView clearNameButton;

    // Invite contacts
    private final UpTextView peopleHeader;

    /** The autocomplete field for inviting people. */
    private final ShareCollectionTokenizedTextView inviteField;
    /**
     * Separates the invite field from the loader or contacts area and is hidden together with them
     * when the collection has no users.
     */
    private final View inviteDivider;

    /**
     * The collection details the view is currently showing. This is set during
     * {@link #show(ViewCluster)} and used when saving changes.
     */
    private ViewCluster cluster;

    /** The initial fields for a {@link #cluster} when it was initially retrieved. */
    private InitialViewClusterData initialData;

    /** Whether the view is currently shown. */
    private boolean shown;
    /**
     * Shown while the slide-up animation runs, until setupContacts swaps it for the member list or
     * hides the whole section.
     */
    private final LoaderView loaderView;
    /**
     * Lists existing members through a LoopContactsAdapter; nested scrolling is turned off in the
     * constructor so it scrolls with the outer coordinator layout.
     */
    private final RecyclerView listView;
    /**
     * Holds one UpContactDropdownView per address typed into the invite field; a row whose cancel
     * icon is visible counts as a pending invite for saveChanges.
     */
    private final LinearLayout contactsSection;

    /**
     * Kept so the swipe-to-remove helper from a previous collection can be detached from listView
     * before a new one is attached.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Emails of current members plus pending invite rows, rebuilt from scratch by
     * refreshFilteredEmails and emptied on hide; also used to decide whether a newly added contact
     * row starts in the pending state.
     */
    private final Set<String> filteredEmails = Sets.newHashSet();

    /**
     * Optional; every callback site checks it for null before calling it.
     */
    private LoopDetailsListener loopDetailsListener;

    private final UpTextView urlHeader;

    private final LinearLayout urlSection;


    // Publish Collection
    private final LinearLayout publishButtonPane;
    /**
     * Its checked state mirrors cluster.isPublic(), and toggling it writes straight back to the
     * cluster object and shows or hides the post-link pane.
     */
    private final SettingsToggleRowView publishSwitch;

    private final UpTextView publishPostLinkButton;

    private final View leaveButtonTopSpacing;

    private final UpTextView leaveCollectionButton;

    private final UpTextView removeCollectionHelperText;

    /**
     * Asks the user to confirm removing a member from the contacts list, wording the dialog by
     * email for ghost users and by first name for everyone else.
     */
    private LoopContactsAdapter.LoopContactsDelegate loopContactsDelegate =
            new LoopContactsAdapter.LoopContactsDelegate() {
                @Override
                public void showUserOptions(UserInfo user,
                                            final OnClickListener cancelListener,
                                            final View.OnClickListener removeListener) {

                    String title;
                    String message;

                    // Ghost users have no profile name, so both the title and the message fall
                    // back to their email address.
                    if (user.isGhostUser()) {
                        title = getResources().getString(
                                R.string.contact_remove_user_ghost_title, user.getEmail());
                    } else {
                        title = getResources().getString(R.string.contact_remove_user_title);
                    }

                    if (user.isGhostUser()) {
                        message = getResources().getString(
                                R.string.contact_remove_user_ghost_msg, user.getEmail());
                    } else {
                        message = getResources().getString(
                                R.string.contact_remove_user_msg, user.getFirstName());
                    }

                    // A FragmentActivity host gets a standard confirmation dialog; any other
                    // context gets an in-view UpDialogView added as a child of this layout.
                    if (getContext() instanceof FragmentActivity) {
                        AlertHelper.showConfirmationDialog((FragmentActivity) getContext(), title, message,
                                getResources().getString(R.string.menu_remove),
                                getResources().getString(android.R.string.cancel),
                                removeListener, cancelListener);
                    } else {
                        final UpDialogView dialog = new UpDialogView(getContext());
                        CollectionDetailsView.this.addView(dialog);
                        dialog.setConfirmContent(title, message,
                                                 getResources().getString(R.string.menu_remove),
                                                 removeListener);
                        // Whenever the inline dialog reports that it is hidden, the cancel
                        // listener is called with the dialog and the dialog is detached from this
                        // view, so it does not pile up across requests.
                        dialog.setOnHiddenCallback(new Runnable() {
                            @Override
                            public void run() {
                                cancelListener.onClick(dialog);
                                CollectionDetailsView.this.removeView(dialog);
                            }
                        });
                        dialog.show();
                    }
                }
            };

    /**
     * Any change to the member list, such as a swipe removal, rebuilds the filtered email set so
     * that a removed member can be suggested again.
     */
    private LoopContactsAdapter.LoopContactsListener loopContactsListener =
            new LoopContactsAdapter.LoopContactsListener() {
                @Override
                public void onUsersChanged(LoopContactsAdapter adapter) {
                    refreshFilteredEmails();
                }
            };

    /**
     * Runs when chips in the invite field change; each accepted address becomes a contact row in
     * contactsSection and the field is emptied again.
     */
    private ShareCollectionTokenizedTextView.TokenChangedListener tokenChangedListener =
            new ShareCollectionTokenizedTextView.TokenChangedListener() {
        @Override
        public void onRecipientsChanged(DrawableRecipientChip[] chips) {
            ThreadChecker.assertOnMainThread();
            String message;

            // If there are any chips present check if any of them is an invalid recipient
            // If an invalid recipient was found, display a dialog alerting the user that
            // they have attempted to enter an invalid email.
            if (chips.length > 0) {
                // Read before the invalid check so the alert can say whether the rejected entry
                // was the user's own address instead of naming it.
                boolean containsCurrentUser = inviteField.containsCurrentUser();
                List<String> invalidRecipients = inviteField.getNonInviteRecipients();
                // Any invalid recipient aborts the whole batch: an alert is shown, the field is
                // cleared, the keyboard is hidden and no contact row is added.
                if (!invalidRecipients.isEmpty()) {
                    Resources resources = getResources();
                    // The title is always the singular form, and only the first invalid address is
                    // named, even if several were entered.
                    String title = resources.getQuantityString(
                            R.plurals.invalid_email, 1);
                    String singleEmail = invalidRecipients.get(0);
                    if (containsCurrentUser) {
                        message = resources.getString(
                                R.string.share_invalid_email_message_single_own_email);
                    } else {
                        message = resources.getString(
                                R.string.share_invalid_email_message_error_single, singleEmail);
                    }
                    AlertHelper.showDialogInGroup(getContext(), CollectionDetailsView.this,
                            title, message, resources.getString(android.R.string.ok), null);

                    inviteField.setText("");
                    KeyboardHelper.hideKeyboard(inviteField);
                    return;
                }

                final List<String> addresses = inviteField.getInviteAddresses();
                // A null list ends processing without clearing the field, while an empty list
                // clears the field first and then returns.
                if (addresses == null) {
                    return;
                }

                inviteField.setText("");

                if (addresses.isEmpty()) {
                    return;
                }

                // Only the first chip becomes a row, so each change is expected to carry one new
                // recipient.
                RecipientEntry entry = chips[0].getEntry();

                final UpContactDropdownView contactView = new UpContactDropdownView(getContext());
                String address = entry.getDestination();
                contactView.setData(new UserInfo(entry.getDisplayName(), null, address));
                // The row is marked pending only when its address is not already a member or an
                // earlier pending row; filteredEmails is read before refreshFilteredEmails adds
                // this row's address.
                boolean pending = !filteredEmails.contains(address);
                contactView.setPendingState(pending);
                showContacts();
                // Index 0 places the newest invite at the top of the section.
                contactsSection.addView(contactView, 0);
                refreshFilteredEmails();
                // Removing a row drops it from the pending invites and refreshes the filter so the
                // address can be suggested again.
                contactView.setCloseListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contactsSection.removeView(contactView);
                        refreshFilteredEmails();
                    }
                });
            }
        }
    };

    /**
     * Registered in show and unregistered in hide, so offline events only change the controls
     * while the panel is up.
     */
    private final SkydroidEventListener<NetworkOfflineEvent> networkOfflineListener =
            new SkydroidEventListener() {

                @Override
                public void onEvent(SkydroidEvent event) {
                    onNetworkOffline((NetworkOfflineEvent) event);
                }

                public void onNetworkOffline(final NetworkOfflineEvent event) {
                    // The event's offline flag passes straight through, since setControlsEnabled
                    // takes an offline flag, not an enabled flag.
                    setControlsEnabled(event.getOffline());
                }

            };

    /**
     * Added in onAttachedToWindow and removed in onDetachedFromWindow; recomputes padding because
     * the navigation bar can move sides on rotation.
     */
    private SkydroidOrientationListener.OrientationListener orientationListener =
            new SkydroidOrientationListener.OrientationListener() {
        @Override
        public void onOrientationChanged(int i) {
            updatePadding();
        }
    };

    public CollectionDetailsView(Context context) {
        this(context, null);
    }

    public CollectionDetailsView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view, looks up every child, wires the clear button and the
     * invite tokens, and leaves the panel GONE until show is called.
     */
    public CollectionDetailsView(final Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        inflate(context, R.layout.view_collections_details, this);

        // Rename
        container = (LinearLayout)findViewById(R.id.container);
        loopNameHeader = (UpTextView)findViewById(R.id.loopNameHeader);
        renameCollectionField = (UpEditText)findViewById(R.id.renameCollectionField);
        clearNameButton = (ImageView)findViewById(R.id.clearNameButton);
        clearNameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                renameCollectionField.setText("");
            }
        });
        // Keeps the clear button visible only while the name field is non-empty.
        renameCollectionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    clearNameButton.setVisibility(View.GONE);
                } else {
                    clearNameButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Add People
        peopleHeader = (UpTextView) findViewById(R.id.peopleHeader);
        // Re-applies the header's own layout text through setTinyText.
        peopleHeader.setTinyText(peopleHeader.getText().toString());
        inviteField = (ShareCollectionTokenizedTextView) findViewById(R.id.inviteToCollectionField);
        inviteDivider = findViewById(R.id.inviteDivider);
        loaderView = (LoaderView) findViewById(R.id.loaderView);
        listView = (RecyclerView)findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setNestedScrollingEnabled(false);
        contactsSection = (LinearLayout)findViewById(R.id.contactsSection);

        // Publish
        urlSection = (LinearLayout)findViewById(R.id.urlSection);
        urlHeader = (UpTextView) findViewById(R.id.urlHeader);
        urlHeader.setTinyText(urlHeader.getText().toString());
        publishButtonPane = (LinearLayout) findViewById(R.id.publishButtonPane);
        publishSwitch = (SettingsToggleRowView) findViewById(R.id.publishCollectionSwitch);
        publishPostLinkButton = (UpTextView)findViewById(R.id.publishPostLinkButton);

        // Leave Collection
        leaveButtonTopSpacing = findViewById(R.id.leaveButtonTopSpacing);
        leaveCollectionButton = (UpTextView)findViewById(R.id.leaveCollectionButton);
        removeCollectionHelperText = (UpTextView)findViewById(R.id.removeCollectionHelperText);

        // Make sure the background color is set.
        this.setBackgroundColor(getResources().getColor(R.color.light_gray));

        // Called here so the invite field reports chip changes to tokenChangedListener from the
        // start.
        registerTokenListener();
        this.setVisibility(View.GONE);
    }

    /**
     * Inserts the header above the panel content at action-bar height; SCROLL_FLAG_ENTER_ALWAYS
     * lets it scroll away and reappear on any reverse scroll within an AppBarLayout.
     */
    public void setHeader(View header) {
        AppBarLayout.LayoutParams layout = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT,
                DisplayHelper.getInstance().getActionBarHeight(getContext()));
        layout.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        container.addView(header, 0, layout);
    }

    /**
     * Binds every control to the given collection and snapshots its name so saveChanges can tell
     * user edits apart; listeners set here capture this cluster, so calling it again replaces
     * them.
     */
    private void setCluster(final ViewCluster cluster) {
        this.cluster = cluster;
        initialData = new InitialViewClusterData(cluster);

        // Invite
        inviteField.setInvertedColors(false);

        // Rename
        loopNameHeader.setTinyText(getResources().getString(R.string.details_loop_name_header));
        urlSection.setVisibility(View.VISIBLE);

        leaveButtonTopSpacing.setVisibility(View.GONE);

        // Shares the collection's post-link URL, built from its view id, through the platform
        // share flow.
        publishPostLinkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharingHelper.shareUrl(getContext(), SharingHelper.getPostLinkUrl(cluster.getViewId()));
            }
        });

        // Publish
        publishSwitch.setTextWithToggleListener(getResources()
                .getString(R.string.share_link_toggle_title), (CompoundButton.OnCheckedChangeListener)null);
        publishSwitch.setChecked(cluster.isPublic());
        if (cluster.isPublic()) {
            publishButtonPane.setVisibility(View.VISIBLE);
        } else {
            publishButtonPane.setVisibility(View.GONE);
        }
        // The listener is cleared, the checked state applied, and only then the real listener
        // installed, so restoring the state from the cluster happens before any handler that
        // writes to the cluster is attached.
        publishSwitch.setTextWithToggleListener(getResources()
                .getString(R.string.share_link_toggle_title), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                cluster.setPublic(isChecked);
                if (isChecked) {
                    publishButtonPane.setVisibility(View.VISIBLE);
                } else {
                    publishButtonPane.setVisibility(View.GONE);
                }
            }
        });

        // Leave Collection
        if (cluster.isShared()) {
            leaveCollectionButton.setText(R.string.menu_leave_collection);
            removeCollectionHelperText.setText("");
        } else {
            leaveCollectionButton.setText(R.string.menu_delete_collection);
            removeCollectionHelperText.setText(R.string.dialog_delete_collection_helper_message);
        }

        leaveCollectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home and archive collections cannot be left or deleted, so the button does
                // nothing for them.
                if (cluster.getType() == ViewType.HOME || cluster.getType() == ViewType.ARCHIVE) {
                    return;
                }

                String title;
                String message = null;
                String confirmButton;

                if (cluster.isShared()) {
                    title = getResources().getString(R.string.dialog_leave_collection_confirmation_title);
                } else {
                    title = getResources().getString(R.string.dialog_delete_collection_confirmation_title);
                }

                // For a shared collection, checks in a session whether the current user owns any
                // of its documents; if so, the dialog warns that their content will be unshared
                // and uses a different confirm label.
                if (cluster.isShared()) {
                    Boolean resultBool = SkydroidValvavan.doWithSession((session, objects) -> {
                        for (DocumentItem item: cluster.getChildren()) {
                            if(session.getUserId().equals(item.getOwnerId())) {
                                return true;
                            }
                        }
                        return false;
                    }, new Object[0]);

                    // doWithSession can return null here, which is treated the same as owning
                    // nothing.
                    if (resultBool != null && resultBool) {
                        message = getResources().getString(R.string.dialog_leave_collection_shared_content_warning);
                        confirmButton = getResources().getString(R.string.dialog_unshare_leave_collection_confirm);
                    } else {
                        confirmButton = getResources().getString(R.string.dialog_leave_collection_confirm);
                    }
                } else {
                    // Deleting a personal collection uses no message, so message stays null.
                    confirmButton = getResources().getString(R.string.menu_delete_short);
                }

                // The confirmation needs an Activity; from any other context only a toast is shown
                // and nothing is left or deleted.
                if ((getContext() instanceof Activity)) {
                    AlertHelper.showConfirmation(((Activity) getContext()), title, message, confirmButton,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    leaveCollection(cluster);
                                }
                            });

                } else {
                    Toast.makeText(getContext(), "Not supported from here...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Initialize rename field
        if (!this.cluster.isDerivedName()) {
            renameCollectionField.setText(this.cluster.getName());
        } else {
            renameCollectionField.setText("");
        }
    }

    /**
     * Runs when the slide-up ends; a collection with no user ids hides the loader, divider and
     * lists entirely, and otherwise gets a fresh adapter and swipe-to-remove helper.
     */
    private void setupContacts(ViewCluster cluster) {
        if (cluster.getUserIds().size() > 0) {
            final LoopContactsAdapter adapter = new LoopContactsAdapter(cluster, loopContactsDelegate, loopContactsListener);
            final RemoveUserItemSwipeCallback callback = new RemoveUserItemSwipeCallback(adapter);
            // Detaching the old helper first keeps a previous adapter's swipe callback from still
            // acting on listView.
            if (itemTouchHelper != null) {
                itemTouchHelper.attachToRecyclerView(null);
            }
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(listView);
            listView.setAdapter(adapter);
            showContacts();

        } else {
            hideContacts();
        }
    }

    /**
     * Rebuilds the filter as members from the adapter plus emails of pending invite rows, then
     * hands the whole set to the invite field; e.g. two members plus one pending row yields three
     * entries.
     */
    private void refreshFilteredEmails() {
        ThreadChecker.assertOnMainThread();
        filteredEmails.clear();
        LoopContactsAdapter adapter = (LoopContactsAdapter)listView.getAdapter();
        if (adapter != null) {
            List<UserInfo> users = adapter.getUsers();
            if (users != null && users.size() > 0) {
                for (UserInfo user : users) {
                    filteredEmails.add(user.getEmail());
                }
            }
        }
        filteredEmails.addAll(getContactsSectionEmails());
        inviteField.setFilteredOutData(filteredEmails);
    }

    /**
     * The three helpers below each set the loader, divider, contact rows and member list together,
     * so exactly one of loading, showing or hidden holds at a time.
     */
    private void showLoader() {
        loaderView.setVisibility(View.VISIBLE);
        inviteDivider.setVisibility(View.VISIBLE);
        contactsSection.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    private void showContacts() {
        loaderView.setVisibility(View.GONE);
        inviteDivider.setVisibility(View.VISIBLE);
        contactsSection.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    private void hideContacts() {
        loaderView.setVisibility(View.GONE);
        inviteDivider.setVisibility(View.GONE);
        contactsSection.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Leave a collection and hide the details view.
     * @param cluster the collection details to leave.
     */
    private void leaveCollection(final ViewCluster cluster) {
        // Runs the analytics and the server call inside a session; leave analytics are only logged
        // for shared collections, and the removal always targets the current user's id on this
        // view.
        SkydroidValvavan.doWithSession((session, objects) -> {
            if (cluster.isShared()) {
                CollectionAnalytics.logLeaveCollection(cluster.getChildren());
            }
            ActivityContext activity = session.getActivityContextFactory().createContext(ActivityContext.FileCategory.FILE);
            session.getOperationsManager().removeUserFromView(cluster.getViewId(), session.getUserId(), activity);
            return null;
        }, new Object[0]);

        // Removes the home-screen shortcut and then force-hides; hide(true) still runs saveChanges
        // but closes whatever it returns.
        ShortcutHelper.getInstance().removeCollectionShortcut(cluster);
        hide(true);
        if (loopDetailsListener != null) {
            loopDetailsListener.onCollectionRemoved();
        }
    }

    public void registerTokenListener() {
        inviteField.initWithTokenListener(tokenChangedListener);
    }

    /**
     * Compares the field text with what the field would show for the given name; for a derived
     * name that is "", so an empty field counts as unchanged and "Trip" counts as changed, while
     * for a stored name "Trip" only a different text counts.
     */
    private static boolean isNameChanged(String collectionName, boolean isDerivedName, String
            originalName) {
        return !collectionName.equals(isDerivedName ? "" : originalName);
    }

    /**
     * Returns false only when the invite field holds one complete, valid email; that text is
     * committed as a chip and the caller is expected to try again, which is why hide(false) then
     * stays open.
     */
    public boolean saveChanges() {
        // Nothing has been shown yet, so there is nothing to save and hiding may proceed.
        if (cluster == null) {
            return true;
        }

        String autoCompleteText = inviteField.getText().toString();
        boolean isValidEmail = !TextUtils.isEmpty(autoCompleteText) && Patterns.EMAIL_ADDRESS
                .matcher(autoCompleteText).matches();

        if (isValidEmail) {
            inviteField.commitDefault();
            return false;
        }

        boolean hasRenamedCollection = false;
        final String collectionName = renameCollectionField.getText().toString();
        // A rename is sent only when the text differs from both the snapshot taken at show time
        // and the cluster's current name, so a name already applied to the cluster is not sent
        // twice.
        if (isNameChanged(collectionName, initialData.derivedName, initialData.name) &&
                isNameChanged(collectionName, cluster.isDerivedName(), cluster.getName())) {
            hasRenamedCollection = true;
        }

        final boolean hasPendingInvites = hasPendingInvites();
        if (hasRenamedCollection || hasPendingInvites) {
            final boolean hadRenamedCollection = hasRenamedCollection;
            // The invites and the rename go out in one session call, invites first; the member
            // total for share analytics is existing users plus new emails, e.g. 3 members and 2
            // invites gives 5.
            SkydroidValvavan.doWithSession((session, objects) -> {
                if (hasPendingInvites) {
                    List<String> emails = getContactsSectionEmails();
                    if (!emails.isEmpty()) {
                        // Send an analytics sharing request.
                        CollectionAnalytics.ShareData shareData = new CollectionAnalytics.ShareData(
                                cluster.getChildren(), CategoryGroup.COLLECTION,
                                false, !TextUtils.isEmpty(cluster.getName()), cluster.isShared(),
                                cluster.isPublic(), cluster.getUserIds().size() +
                                emails.size(), false, false, false);

                        CollectionAnalytics.InviteData inviteData = new CollectionAnalytics.InviteData(
                                cluster.getUserIds().size(), emails.size(), false,
                                cluster.isShared());
                        ActivityContext.Share activity = session.getActivityContextFactory().createShare(
                                ActivityContext.FileCategory.FILE, 0L, emails.size());
                        session.getOperationsManager().inviteUsersToView(cluster.getViewId(), emails, activity);

                        CollectionAnalytics.logInvite(inviteData);
                        CollectionAnalytics.logShare(shareData);
                    }
                }
                if (hadRenamedCollection) {
                    ActivityContext activity = session.getActivityContextFactory().createContext(ActivityContext.FileCategory.FILE);
                    session.getOperationsManager().renameView(cluster, collectionName, activity);
                    // Updates the in-memory cluster so a later save compares against the new name.
                    cluster.setName(collectionName); // Pass along changed values
                }

                return null;
            }, new Object[0]);
            // onSaved fires once the session work has been requested and only when something was
            // actually changed.
            if (loopDetailsListener != null) {
                loopDetailsListener.onSaved();
            }
        }

        // If we don't ever send an invite, we still need to clear the text token field.
        if (!hasPendingInvites) {
            // With no pending rows, leftover text in the invite field is discarded rather than
            // saved.
            inviteField.clearText();
        }

        return true;
    }

    /**
     * Collects the secondary text of every contact row whose cancel icon is visible;
     * hasPendingInvites uses the same test, so it is true exactly when this list is non-empty.
     */
    private List<String> getContactsSectionEmails() {
        List<String> emails = Lists.newArrayList();
        for (int i = 0; i < contactsSection.getChildCount(); i++) {
            View child = contactsSection.getChildAt(i);
            if (child instanceof UpContactDropdownView) {
                UpContactDropdownView contactDropdownView = (UpContactDropdownView)child;
                if (contactDropdownView.isCancelIconVisible()) {
                    emails.add(contactDropdownView.getSecondaryText());
                }
            }
        }
        return emails;
    }

    private boolean hasPendingInvites() {
        for (int i = 0; i < contactsSection.getChildCount(); i++) {
            View child = contactsSection.getChildAt(i);
            if (child instanceof UpContactDropdownView &&
                    ((UpContactDropdownView)child).isCancelIconVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the cluster, syncs the controls with the current network state, subscribes to offline
     * events, then slides the panel up from a full screen height below to its resting position
     * over 350 ms.
     */
    public void show(final ViewCluster cluster) {
        setCluster(cluster);
        shown = true;
        // check initial network state
        final boolean connected = NetworkStateReceiver.isNetworkConnected(getContext());
        setControlsEnabled(!connected);
        SkydroidEventBus.getInstance().register(networkOfflineListener, NetworkOfflineEvent.class);
        ObjectAnimator slideUpAnimator = ObjectAnimator.ofFloat(
                this,
                View.TRANSLATION_Y,
                DisplayHelper.getInstance().getScreenSize(getContext()).y,
                0);
        slideUpAnimator.setInterpolator(new EaseInOutInterpolator());
        slideUpAnimator.setDuration(350);
        slideUpAnimator.addListener(new AnimatorListenerAdapter() {
            // The loader is shown and the panel made visible as the animation starts, so it is
            // never drawn with stale contacts from an earlier collection.
            @Override
            public void onAnimationStart(Animator animation) {
                if (loopDetailsListener != null) {
                    loopDetailsListener.onOpening();
                }
                showLoader();
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Contacts are set up only after the slide finishes, and the contact-permission
                // check is started at the same point.
                setupContacts(cluster);

                //Check for Contacts Permission, enqueue Contacts Runnable
                ForegroundPermissionsChecker.Builder.of(getContext())
                        .buildAndCheckContactPermission();
            }
        });
        slideUpAnimator.start();
    }

    /**
     * Hides the view.
     *
     * @param force if the view should be hidden even if field values can't be saved
     * @return <code>true</code> if the view will hide, <code>false</code> if it cannot be hidden
     */
    public boolean hide(boolean force) {
        ThreadChecker.assertOnMainThread();
        // With force false, a pending unsaved email keeps the panel open; with force true it
        // closes regardless of the save result.
        if (!saveChanges() && !force) {
            return false;
        }

        shown = false;
        SkydroidEventBus.getInstance().unregister(networkOfflineListener, NetworkOfflineEvent.class);
        // Clear the adapter and contacts section.
        listView.setAdapter(null);
        contactsSection.removeAllViews();
        filteredEmails.clear();
        KeyboardHelper.hideKeyboard(this);
        // Slides from the current position down by a full screen height, and only becomes GONE,
        // after onClosed, once the animation ends.
        ObjectAnimator slideDownAnimator = ObjectAnimator.ofFloat(
                this,
                View.TRANSLATION_Y,
                DisplayHelper.getInstance().getScreenSize(getContext()).y);
        slideDownAnimator.setInterpolator(new EaseInOutInterpolator());
        slideDownAnimator.setDuration(350);
        slideDownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (loopDetailsListener != null) {
                    loopDetailsListener.onClosed();
                }
                setVisibility(View.GONE);
            }
        });
        slideDownAnimator.start();
        return true;
    }

    public boolean isShowing() {
        return shown;
    }

    public void setLoopDetailsListener(LoopDetailsListener loopDetailsListener) {
        this.loopDetailsListener = loopDetailsListener;
    }

    /**
     * Takes an offline flag and enables the rename field, invite field, publish switch and leave
     * button only when online; the clear button additionally requires non-empty name text.
     */
    private void setControlsEnabled(boolean offline) {
        final boolean enabled = !offline;
        renameCollectionField.setEnabled(enabled);
        clearNameButton.setVisibility((enabled &&
                0 < renameCollectionField.getText().length()) ? View.VISIBLE : View.GONE);
        inviteField.setEnabled(enabled);
        publishSwitch.setEnabled(enabled);
        leaveCollectionButton.setEnabled(enabled);
    }

    /**
     * Update the padding for the layout if there is a virtual navigation bar on screen.
     */
    private void updatePadding() {
        DisplayHelper displayHelper = DisplayHelper.getInstance();
        // Pads only the side where the software navigation bar sits, using its height at the
        // bottom and its width at the left or right, and removes padding when there is none.
        switch (displayHelper.getSoftwareNavLocation(getContext())) {
            case NONE:
                setPadding(0, 0, 0, 0);
                break;
            case BOTTOM:
                int paddingBottom = displayHelper.getNavigationBarHeight(getContext());
                setPadding(0, 0, 0, paddingBottom);
                break;
            case LEFT:
                int paddingLeft = displayHelper.getNavigationBarWidth(getContext());
                setPadding(paddingLeft, 0, 0, 0);
                break;
            case RIGHT:
                int paddingRight = displayHelper.getNavigationBarWidth(getContext());
                setPadding(0, 0, paddingRight, 0);
                break;
        }
    }

    /**
     * Configuration changes can move or resize the navigation bar, so padding is recomputed after
     * the superclass handles the change.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePadding();
    }

    /**
     * Padding is computed as soon as the view is attached, and the orientation listener is added
     * here so it is removed again in onDetachedFromWindow.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePadding();
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
    }

    /**
     * The initial state information for a collectionDetails. This is used to verify when certain
     * fields were changed locally.
     */
    private static class InitialViewClusterData {
        /**
         * Copy of the name at show time; compared in saveChanges together with derivedName.
         */
        private String name;
        private boolean derivedName;

        /**
         * Captures the name and derived flag once per setCluster, so later changes to the cluster
         * do not alter this snapshot.
         */
        private InitialViewClusterData(ViewCluster clusterDetails) {
            this.name = new String(clusterDetails.getName());
            this.derivedName = clusterDetails.isDerivedName();
        }
    }

    /**
     * Lifecycle callbacks for the panel's host: onOpening at the start of the slide-up, onSaved
     * after a rename or invite is sent, onClosed at the end of the slide-down, and
     * onCollectionRemoved after leaving or deleting.
     */
    public interface LoopDetailsListener {
        void onOpening();
        void onSaved();
        void onClosed();

        /**
         * Called when the collection view is being closed because the user left the collection.
         */
        void onCollectionRemoved();
    }

}
