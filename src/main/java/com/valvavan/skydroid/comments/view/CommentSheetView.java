/*
 * Shows the comments on one document in a view as a list, with a text field and send button for
 * posting new ones. setData (called by newInstance) builds a CommentDataArray and CommentsAdapter
 * for a view and document pair. start then attaches a one-shot analytics listener, and onShow
 * fills the hint, optionally opens the keyboard and starts a background analytics subscription.
 * adapterObserver switches the sheet between loader, empty placeholder and list as adapter data
 * changes. Posting and deleting run through SkydroidValvavan.doWithSession, and a posted comment
 * is also announced on the event bus as an OptimisticCommentEvent. start throws unless setData has
 * run first.
 */
package com.valvavan.skydroid.comments.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanfuentes.hintcase.HintCase;
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeInContentHolderAnimator;
import com.joanfuentes.hintcaseassets.contentholderanimators.FadeOutContentHolderAnimator;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.CommentAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.comments.OptimisticCommentEvent;
import com.valvavan.skydroid.comments.adapter.CommentsAdapter;
import com.valvavan.skydroid.comments.adapter.CommentsItemSwipeCallback;
import com.valvavan.skydroid.comments.model.Comment;
import com.valvavan.skydroid.comments.model.CommentDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.data.SimpleOnDataChangedListener;
import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.recycler.UpLinearLayoutManager;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.ui.UpEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.ImageLoaderButton;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;

import java.util.List;

import valvavan.comment.CommentId;
import valvavan.views.ViewId;

public class CommentSheetView extends LinearLayout {

    /**
     * Read from resources when the view is built. isOverLengthLimit compares it with the byte
     * length of the trimmed input, so the limit counts bytes, not characters.
     */
    private final int commentMsgLimit = getResources().getInteger(R.integer.comment_msg_limit);
    /**
     * Set only by newInstance. When true, onShow focuses the field and opens the keyboard, and
     * adapterObserver schedules an extra scroll to position 0.
     */
    private boolean focusOnOpen;
    /**
     * Used only to derive the analytics source in the logging methods; set only by newInstance.
     */
    private CategoryGroup categoryGroup;

    /**
     * Whenever the list's bounds change, such as when the sheet is resized to the visible frame,
     * it jumps back to position 0, the end this reversed list treats as newest.
     */
    final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            recyclerView.getLayoutManager().scrollToPosition(0);
        }
    };

    /**
     * On every global layout, matches the sheet's height to the visible window frame, which
     * shrinks while a soft keyboard covers part of the window. For example, a 1920px frame with
     * 800px of keyboard gives 1120. Params are set only when the height differs, because
     * setLayoutParams causes another layout pass and would otherwise re-trigger this listener
     * endlessly.
     */
    final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            recyclerView.getWindowVisibleDisplayFrame(r);
            int newHeight = r.height();

            ViewGroup.LayoutParams params = getLayoutParams();
            if (params.height != newHeight) {
                params.height = newHeight;
                setLayoutParams(params);
            }
        }
    };
    private View headerView;
    private RecyclerView recyclerView;
    private UpLinearLayoutManager layoutManager;
    private FrameLayout placeholderView;
    private LoaderView loaderView;
    private LinearLayout emptyLayout;
    private UpTextView lengthBanner;
    private UpEditText inputField;
    private ImageLoaderButton sendButton;

    /**
     * viewId, document, comments and adapter are always replaced together in setData; start
     * refuses to run while any of them is null.
     */
    private ViewId viewId;
    private DocumentItem document;
    private CommentDataArray comments;
    private CommentsAdapter adapter;

    /**
     * Kept so setData can detach the previous helper before attaching one built for the new
     * adapter.
     */
    private ItemTouchHelper touchHelper;

    public CommentSheetView(Context context) {
        this(context, null);
    }

    public CommentSheetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_comment_sheet_view, this);
        headerView = findViewById(R.id.headerView);
        ((UpTextView) headerView.findViewById(R.id.headerText)).setText(getResources().getString(R.string.comment_header_title));
        recyclerView = (RecyclerView) findViewById(R.id.listView);
        // Tells RecyclerView that adapter changes never change the list's own size, so item
        // updates skip re-measuring the list.
        recyclerView.setHasFixedSize(true);
        // The true flag is the reverse-layout argument, so position 0 sits at the bottom. That is
        // why every "show newest" step in this class scrolls to position 0.
        layoutManager = new UpLinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        layoutManager.setScrollEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        placeholderView = (FrameLayout) findViewById(R.id.placeholderView);
        loaderView = (LoaderView) findViewById(R.id.loaderView);
        emptyLayout = (LinearLayout) findViewById(R.id.emptyLayout);
        lengthBanner = (UpTextView) findViewById(R.id.lengthBanner);
        inputField = (UpEditText) findViewById(R.id.commentInputField);
        sendButton = (ImageLoaderButton) findViewById(R.id.progressImageButton);
        sendButton.setImageButtonResource(R.drawable.post);
        // Only afterTextChanged does work. Over the byte limit it shows the banner and forces the
        // button off; otherwise updateSendButton decides, since it checks network and emptiness
        // but not length.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isOverLengthLimit()) {
                    lengthBanner.setVisibility(VISIBLE);
                    sendButton.setEnabled(false);
                } else {
                    lengthBanner.setVisibility(GONE);
                    updateSendButton();
                }
            }
        });
        // Options are cleared first. The action label is then tied to IME_ACTION_DONE, so the
        // keyboard's action key shows the send label and reports DONE to editorActionListener.
        inputField.setImeOptions(0);
        inputField.setImeActionLabel(context.getString(R.string.comment_send_button), EditorInfo.IME_ACTION_DONE);
        inputField.setOnEditorActionListener(editorActionListener);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // These checks are repeated here because callOnClick from the keyboard path runs
                // this listener even while the button is disabled.
                if (!isInputEmpty() &&!isOverLengthLimit() && NetworkStateReceiver.isNetworkConnected(getContext())) {
                    // Trimmed, matching the form that isInputEmpty and isOverLengthLimit measured.
                    final String text = inputField.getText().toString().trim();
                    // The operations manager's result supplies the new comment's id; a null id
                    // only skips the optimistic event below.
                    CommentId commentId =
                            SkydroidValvavan.doWithSession(
                                    (valvavan, args) -> valvavan.getOperationsManager().addComment(viewId, document, text).getCommentId()
                            );
                    // Clearing the field fires the TextWatcher, which disables the send button
                    // because the input is now empty.
                    inputField.setText("");
                    KeyboardHelper.hideKeyboard(inputField);

                    if (commentId != null) {
                        SkydroidEventBus.getInstance().publishAsync(new OptimisticCommentEvent(
                                commentId,
                                document,
                                text
                        ));
                    }

                    // Scroll to bottom
                    recyclerView.getLayoutManager().scrollToPosition(0);
                    // Logged whether or not an id came back; the length passed on is in
                    // characters.
                    logCommentPosted(text);
                }
            }
        });
        // The field starts empty, so this leaves the button disabled until text is typed and the
        // network is up.
        updateSendButton();
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.light_gray));

        // Both listeners are removed in onDetachedFromWindow, and no other method adds them back.
        addGlobalLayoutListener();
        registerLayoutListener();
    }

    private void registerLayoutListener() {
        recyclerView.addOnLayoutChangeListener(layoutChangeListener);
    }

    private void unregisterLayoutListener() {
        recyclerView.removeOnLayoutChangeListener(layoutChangeListener);
    }

    private void addGlobalLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private void removeGlobalLayoutListener() {
        getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Always clears the progress state first, then enables only when connected and the trimmed
     * input is non-empty. The length limit is left to the TextWatcher, which checks it before
     * calling here.
     */
    private void updateSendButton() {
        sendButton.setProgress(false);
        if (!NetworkStateReceiver.isNetworkConnected(getContext()) || isInputEmpty()) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
        }
    }

    /**
     * Offline, it shows the fixed offline hint. Online, it builds a hint naming the view, falling
     * back to a generated collection name when the view has none. If the view info is not cached,
     * the hint is left unchanged.
     */
    private void updateHint() {
        if (!NetworkStateReceiver.isNetworkConnected(getContext())) {
            inputField.setHint(getResources().getString(R.string.comment_field_offline_placeholder));
        } else {
            SkydroidValvavan.doWithSession((valvavan, args) -> {
                ViewInfoItem view = valvavan.getViewInfoCache().getViewInfo(viewId);
                if (view == null) {
                    return null;
                }

                String name = view.getName();
                if (TextUtils.isEmpty(name)) {
                    // The fallback name is built from the shared and public flags, the view's
                    // users sorted by first name, and the modification date.
                    name = CollectionUtils.buildCollectionName(
                            view.isShared(),
                            view.isPublic(),
                            UserInfoCache.sortUsersByFirstName(valvavan.getUserInfoCache().get(view.getUserIds())),
                            view.getDateModified()
                    );
                }

                String hint = getContext().getString(R.string.comment_field_placeholder_loop_name, name);
                // cutAmount counts how many trailing characters of the full hint had to be
                // dropped; iterations caps the search at 50.
                int iterations = 0;
                int cutAmount = 0;

                // The hint may use 80% of the field width. Before the field is laid out the width
                // is 0: nothing fits until the measured range is empty, so the loop stops at the
                // smaller of the hint length and 50.
                float width = inputField.getWidth() * 0.80f;

                // Shorten the name until the hint fits into most of the field
                while (iterations < 50) {
                    // Measures only the first length minus cutAmount characters of the hint. For
                    // example, a 400px budget and a 460px hint at about 10px per character stops
                    // near cutAmount 6.
                    if (inputField.getPaint().measureText(hint, 0, (hint.length() - cutAmount)) <= width) {
                        break;
                    }
                    cutAmount++;
                    iterations++;
                }

                // The cut found on the hint is applied to the end of the name. Math.min keeps the
                // end index from going negative: an 8-character name with cutAmount 12 becomes
                // empty.
                String nameString = name.substring(0, name.length() - Math.min(cutAmount, name.length()));
                String smartHint = getContext().getString(R.string.comment_field_placeholder_loop_name, nameString);
                inputField.setHint(smartHint);
                return null;
            });
        }
    }

    /**
     * Whitespace-only input counts as empty, because of the trim.
     */
    boolean isInputEmpty() {
        return inputField.getText().toString().trim().length() == 0;
    }

    /**
     * getBytes uses the default charset, UTF-8 on Android, so multibyte characters count more than
     * once. The test is >=, so reaching the limit exactly already counts as over. With a limit of
     * 10, ten ASCII letters or five two-byte letters are both over.
     */
    private boolean isOverLengthLimit() {
        return (inputField.getText().toString().trim().getBytes().length) >= commentMsgLimit;
    }

    /**
     * DONE is turned into a send click and consumed by returning true. Any other action returns
     * false, so the field's default handling applies.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                sendButton.callOnClick();
                return true;
            }
            return false;
        }
    };

    /**
     * categoryGroup and focusOnOpen can only be assigned here, and they are set before setData
     * builds the adapter. The caller still has to call start and onShow.
     */
    public static CommentSheetView newInstance(Context context,
                                               ViewId viewId,
                                               DocumentItem document,
                                               CategoryGroup categoryGroup,
                                               boolean focusOnOpen) {
        CommentSheetView view = new CommentSheetView(context);
        view.categoryGroup = categoryGroup;
        view.focusOnOpen = focusOnOpen;
        view.setData(viewId, document);
        return view;
    }

    public void setOnHeaderClickListener(OnClickListener listener) {
        headerView.setOnClickListener(listener);
    }

    /**
     * Rebuilds only when the view id or the document and branch differ; the same pair keeps the
     * current data, adapter and scroll position. On the first call this.viewId is null, so the
     * first test is true and the second, which would receive a null document, is short-circuited.
     */
    public void setData(ViewId viewId, DocumentItem document) {
        if (!viewId.equals(this.viewId) || !document.isSameDocAndBranchId(this.document)) {
            this.viewId = viewId;
            this.document = document;

            comments = new CommentDataArray(viewId, document);
            adapter = new CommentsAdapter(getContext(), comments, clusteredItemListener, adapterDelegate);
            CommentsItemSwipeCallback callback = new CommentsItemSwipeCallback(adapter);

            // Attaching the old helper to null detaches it from the list, so swipes stop reaching
            // the previous adapter's callback.
            if (touchHelper != null) {
                touchHelper.attachToRecyclerView(null);
            }

            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);

            // The observer is registered before the adapter is set on the list. While the sheet
            // is detached, onAttachedToWindow registers it instead.
            if (getWindowToken() != null) {
                adapter.registerAdapterDataObserver(adapterObserver);
            }
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Throws if setData has not run. dataChangedListener goes only on the current comments array,
     * so after a later setData the new array has no such listener unless start is called again.
     */
    public void start() {
        if (viewId == null || document == null || comments == null || adapter == null) {
            throw new IllegalStateException("Cannot load CommentSheetView without data being set");
        }

        comments.addOnDataChangedListener(dataChangedListener);
        adapter.onSectionReset();
    }

    /**
     * updateHint runs here rather than in setData because its trimming needs the field's width,
     * which is 0 before layout.
     */
    public void onShow() {
        updateHint();
        if (focusOnOpen) {
            inputField.requestFocus();
            KeyboardHelper.showKeyboard(getContext(), inputField);
        }

        subscribeToComments();
    }


    /**
     * Picks one of three states. If data is not loaded yet, the loader shows. If loaded and empty,
     * the empty layout shows. If loaded with items, the list shows, scrolled to position 0.
     */
    private RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            if (comments.hasLoadedChildren()) {
                if (comments.childrenCount() > 0) {
                    placeholderView.setVisibility(GONE);
                    recyclerView.setVisibility(VISIBLE);
                    recyclerView.getLayoutManager().scrollToPosition(0);
                    // With focusOnOpen, after 500 ms a one-shot global layout listener scrolls to
                    // position 0 again at the next layout and then removes itself, so the list
                    // also lands on the newest item after that later layout.
                    if (focusOnOpen) {
                        recyclerView.postDelayed(new Runnable() {
                            public void run() {
                                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                recyclerView.getLayoutManager().scrollToPosition(0);
                                                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            }
                                        });
                            }
                        }, 500);
                    }
                } else {
                    placeholderView.setVisibility(VISIBLE);
                    emptyLayout.setVisibility(VISIBLE);
                    loaderView.setVisibility(GONE);
                    recyclerView.setVisibility(GONE);
                }
            } else {
                placeholderView.setVisibility(VISIBLE);
                emptyLayout.setVisibility(GONE);
                loaderView.setVisibility(VISIBLE);
                recyclerView.setVisibility(GONE);
            }
        }

        // Any insertion shows the list without checking load state or count.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            placeholderView.setVisibility(GONE);
            recyclerView.setVisibility(VISIBLE);
        }

        // Rechecks the count after a removal: deleting the last comment switches to the empty
        // state, not the loader.
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (comments.childrenCount() > 0) {
                placeholderView.setVisibility(GONE);
                recyclerView.setVisibility((VISIBLE));
            } else {
                placeholderView.setVisibility(VISIBLE);
                loaderView.setVisibility(GONE);
                emptyLayout.setVisibility(VISIBLE);
                recyclerView.setVisibility(GONE);
            }
        }
    };

    /**
     * Registers the observer here whenever an adapter exists, and setData registers it only while
     * attached, so each adapter gets it once per attachment. onChanged is called at once to sync
     * visibility with data that may have loaded while the sheet was detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SkydroidEventBus.getInstance().register(networkOfflineListener, NetworkOfflineEvent.class);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
            adapterObserver.onChanged();
        }
    }

    /**
     * Undoes the attach-time registrations and also removes both layout listeners from the
     * constructor, which a later attach does not restore.
     */
    @Override
    protected void onDetachedFromWindow() {
        SkydroidEventBus.getInstance().unregister(networkOfflineListener, NetworkOfflineEvent.class);
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }

        removeGlobalLayoutListener();
        unregisterLayoutListener();
        super.onDetachedFromWindow();
    }

    /**
     * Raw listener type; the cast in onEvent holds because it is registered only for
     * NetworkOfflineEvent. Going offline switches the hint to the offline text and disables
     * sending.
     */
    private SkydroidEventListener<NetworkOfflineEvent> networkOfflineListener =
            new SkydroidEventListener() {
                @Override
                public void onEvent(SkydroidEvent event) {
                    onNetworkOffline((NetworkOfflineEvent) event);
                }

                public void onNetworkOffline(NetworkOfflineEvent event) {
                    updateHint();
                    updateSendButton();
                }
            };

    /**
     * Given to the adapter in setData. Tapping a comment hides the keyboard and opens a popover
     * anchored on the tapped row with copy and delete actions.
     */
    private SelectionHelper.OnClusteredItemSelectedListener clusteredItemListener = new SelectionHelper.OnClusteredItemSelectedListener() {
        @Override
        public void onItemSelectedInArray(View view,
                                          int clusterIndex, int itemIndex, DocumentItem item, DataArray array) {
            KeyboardHelper.hideKeyboard(inputField);
        }

        @Override
        public void onClusterSelected(int clusterIndex, List<? extends DocumentItem> cluster) {

        }

        @Override
        public void onItemSelected(final View anchorView, final int clusterIndex, final int itemIndex, DocumentItem item) {
            // itemIndex is used both as the index into comments and, below, as the adapter
            // position for notifyItemChanged.
            final Comment selectedComment = comments.getDataItem(itemIndex);

            final HintCase hintCase = new HintCase(CommentSheetView.this.getRootView())
                    .setBackgroundColorByResourceId(R.color.transparent)
                    .setTarget(anchorView, R.dimen.zero);

            hintCase.setHintBlock(
                    new CommentActionsPopoverContentHolder(selectedComment, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The comment text serves as both the clip label and the clip content;
                            // the popover closes before the toast appears.
                            ClipboardManager clipboard =
                                    (ClipboardManager) getContext()
                                            .getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip =
                                    ClipData.newPlainText(selectedComment.getText(), selectedComment.getText());
                            clipboard.setPrimaryClip(clip);
                            hintCase.hide();
                            Toast.makeText(getContext(), R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popover is hidden right after the dialog is requested, not after
                            // it is confirmed. On OK, the comment is marked deleted and its row
                            // redrawn before the delete is sent through the session.
                            adapterDelegate.showDeleteOptions(selectedComment, null, new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedComment.setDeleted(true);
                                    if (recyclerView.getAdapter() != null) {
                                        recyclerView.getAdapter().notifyItemChanged(itemIndex);
                                    }
                                    SkydroidValvavan.doWithSession(
                                            (valvavan, args) -> {
                                                valvavan.getOperationsManager().deleteComment(
                                                        selectedComment.getViewId(),
                                                        selectedComment.getCommentId()
                                                );
                                                return null;
                                            }
                                    );
                                }
                            });
                            hintCase.hide();
                        }
                    }),
                    new FadeInContentHolderAnimator(350),
                    new FadeOutContentHolderAnimator(350))
                    .show();
        }
    };

    /**
     * Shows the delete dialog only when the context is an AppCompatActivity; any other context
     * shows nothing, so neither the delete nor its analytics runs.
     */
    private CommentsAdapter.CommentsAdapterDelegate adapterDelegate = new CommentsAdapter.CommentsAdapterDelegate() {
        @Override
        public void showDeleteOptions(final Comment selectedComment, final OnClickListener optionalOnCancel, final OnClickListener onOkListener) {
            String title = getContext().getString(R.string.comment_delete_dialog_title);
            String msg = getContext().getString(R.string.comment_delete_dialog_msg);
            if (getContext() instanceof AppCompatActivity) {
                AlertHelper.showConfirmationDialog((AppCompatActivity) getContext(),
                        title,
                        msg,
                        getResources().getString(R.string.menu_delete_short),
                        getResources().getString(android.R.string.cancel),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Logged before onOkListener runs, so the count it reports is
                                // taken before the local delete.
                                logCommentDeleted();
                                onOkListener.onClick(v);
                            }
                        },
                        optionalOnCancel);
            }
        }

        @Override
        public void setPendingState(boolean pending) {
            // Lets the adapter drive the send button's progress state; updateSendButton always
            // clears it again.
            sendButton.setProgress(pending);
        }
    };

    /**
     * The first onAdded logs a view-comment analytics event and then removes this listener, so it
     * fires once per start. After that, onInserted no longer arrives either.
     */
    private OnDataChangedListener<Comment> dataChangedListener = new OnDataChangedListener<Comment>() {
        @Override
        public void onAdded(List<Comment> items) {
            if (getContext() != null) {
                SkydroidValvavan.doWithSession(
                        (valvavan, args) -> {
                            ViewInfoItem viewInfo = valvavan.getViewInfoCache().getViewInfo(document.getViewId());

                            int collectionMemberCount = 0;
                            if (viewInfo != null) {
                                // Members are the view's user ids plus one, or 0 when the view
                                // info is not cached; 3 user ids give 4.
                                collectionMemberCount = viewInfo.getUserIds().size() + 1;
                            }

                            int commentCount = comments.childrenCount();
                            CommentAnalytics.logViewComment(
                                    document,
                                    commentCount,
                                    collectionMemberCount,
                                    AbstractAnalyticsEvent.Source.fromCategoryGroup(categoryGroup)
                            );

                            return null;
                        }
                );
                comments.removeOnDataChangedListener(dataChangedListener);
            }
        }

        @Override
        public void onInserted(List<Comment> items) {
            // Forwarded to onAdded for logging, then the list jumps to position 0 so the inserted
            // comments are visible.
            onAdded(items);
            recyclerView.getLayoutManager().scrollToPosition(0);
        }

        @Override
        public void onRemoved(List<Comment> items) {

        }

        @Override
        public void onUpdated(List<Comment> item) {

        }

        @Override
        public void onError(Exception e) {

        }
    };

    /**
     * Reports the message length in characters along with the current comment and member counts.
     */
    private void logCommentPosted(String commentMsg) {
        SkydroidValvavan.doWithSession(
                (valvavan, args) -> {
                    ViewInfoItem viewInfo = valvavan.getViewInfoCache().getViewInfo(document.getViewId());

                    int collectionMemberCount = 0;
                    if (viewInfo != null) {
                        collectionMemberCount = viewInfo.getUserIds().size() + 1;
                    }

                    int commentCount = comments.childrenCount();
                    CommentAnalytics.logAddComment(
                            document,
                            commentMsg.length(),
                            commentCount,
                            collectionMemberCount,
                            AbstractAnalyticsEvent.Source.fromCategoryGroup(categoryGroup)
                    );

                    return null;
                }
        );
    }

    /**
     * Runs from the dialog's OK handler before the comment is marked deleted.
     */
    private void logCommentDeleted() {
        SkydroidValvavan.doWithSession(
                (valvavan, args) -> {
                    ViewInfoItem viewInfo = valvavan.getViewInfoCache().getViewInfo(document.getViewId());

                    int collectionMemberCount = 0;
                    if (viewInfo != null) {
                        collectionMemberCount = viewInfo.getUserIds().size() + 1;
                    }

                    int commentCount = comments.childrenCount();
                    CommentAnalytics.logDeleteComment(
                            document,
                            commentCount,
                            collectionMemberCount,
                            AbstractAnalyticsEvent.Source.fromCategoryGroup(categoryGroup)
                    );
                    return null;
                }
        );
    }

    /**
     * On the background executor, a separate CommentDataArray keyed by the document's own view id
     * is built and subscribed with a limit of 100. Its first change logs a view-comment event with
     * that array's count. This runs on each onShow, alongside the one-shot log from start.
     */
    private void subscribeToComments() {
        new SkydroidAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackgroundWithValvavan(SkydroidValvavan valvavan, Void... params) {
                ViewInfoItem viewInfo = valvavan.getViewInfoCache().getViewInfo(document.getViewId());
                int collectionMemberCount = 0;
                if (viewInfo != null) {
                    collectionMemberCount = viewInfo.getUserIds().size() + 1;
                }

                CommentDataArray commentData = new CommentDataArray(document.getViewId(), document);

                commentData.setSubscriptionLimit(100);

                // collectionMemberCount is reassigned above, so it is not effectively final; this
                // copy is what the anonymous listener can capture.
                final int count = collectionMemberCount;
                commentData.subscribe(new SimpleOnDataChangedListener() {
                    @Override
                    public void onDataChanged() {
                        if (getContext() != null) {
                            CommentAnalytics.logViewComment(
                                    document,
                                    commentData.childrenCount(),
                                    count,
                                    AbstractAnalyticsEvent.Source.fromCategoryGroup(categoryGroup)
                            );
                        }

                        // The subscription is closed after the first callback, so each call logs
                        // at most one event.
                        commentData.closeSubscription();
                    }
                });

                return null;
            }
        }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
    }
}
