/*
 * Renders the drilldown panel: a search header on top and, below it, a scrolling area with one row
 * per current navigation node, each row listing that node's children as tappable tokens in two
 * columns. Tapping a token pushes it onto tokenStack and shows it as the single selected token in
 * the header; tapping the selected token pops it and shows the previous one. Token picks,
 * removals, text edits and the clear button are reported to one OnDrilldownStateChangedListener,
 * and the frame never rebuilds its rows itself, so setNavigationState must be called for that.
 * Event bus listeners for search status, SIV and multi-selection events are registered and removed
 * with window attachment and visibility.
 */
package com.valvavan.skydroid.drilldown.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.drilldown.model.NavigationState;
import com.valvavan.skydroid.drilldown.model.Node;
import com.valvavan.skydroid.drilldown.model.NodeCountry;
import com.valvavan.skydroid.events.MultiSelectionModeEvent;
import com.valvavan.skydroid.events.SIVEvent;
import com.valvavan.skydroid.events.SearchEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.ui.UpEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;

import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class DrilldownFrame extends LinearLayout {

    /**
     * Prefix of drawable names for country flags; flagResourceId appends the lower-cased node
     * value.
     */
    private static final String FLAG_PREFIX = "flag_";

    /**
     * Holds the rows built by buildNavigationView; setNavigationState swaps its single child.
     */
    private FrameLayout container;

    /** The search field and hierarchy indicators are displayed here. */
    private SearchHeaderView searchHeader;

    /**
     * Selected nodes in pick order; only the top one is displayed in the header, and removeToken
     * and popToken always work from the top.
     */
    private Stack<Node> tokenStack = new Stack<>();

    /**
     * Single listener that a later set replaces; without one, picks, removals and text edits only
     * change the frame itself and the clear button does nothing.
     */
    private OnDrilldownStateChangedListener stateListener;

    public interface OnDrilldownStateChangedListener {

        void onNodeSelected(Node node);
        void onNodeRemoved(Node node);

        void onQueryChanged(String query);

        void onSearchCleared();

    }

    /**
     * Registered while attached to a window; re-checks the navigation bar side when the
     * orientation changes.
     */
    private SkydroidOrientationListener.OrientationListener orientationListener = new SkydroidOrientationListener.OrientationListener() {
        @Override
        public void onOrientationChanged(int currentOrientation) {
            updatePadding();
        }
    };

    public DrilldownFrame(Context context) {
        this(context, null);
    }

    public DrilldownFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrilldownFrame(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        setOrientation(VERTICAL);
        initViews();
    }

    /**
     * Keeps existing layout params so their other settings survive, and creates MATCH_PARENT
     * params only when the view has none yet, such as before it is added to a parent.
     */
    public void setFixedHeight(int height) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams == null) {
            this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            layoutParams.height = height;
            this.setLayoutParams(layoutParams);
        }
    }

    private void initViews() {
        searchHeader = new SearchHeaderView(getContext());
        searchHeader.getClearSelection().setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClearClicked();
                    }
                });
        // Shows the keyboard when the search field gains focus and hides it when focus leaves.
        searchHeader.getSearchField().setOnFocusChangeListener(
                new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            KeyboardHelper.showKeyboard(getContext(), v);
                        } else {
                            KeyboardHelper.hideKeyboard(v);
                        }
                    }
                }
        );
        searchHeader.getSearchField().addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every edit, including the empty text set by clearSearchText, is
                        // forwarded as the full field text, so the listener sees each keystroke.
                        String query = s.toString();
                        if (stateListener != null) {
                            stateListener.onQueryChanged(query);
                        }
                        // The clear button stays visible while there is text or a selected token,
                        // and hides only when both are gone.
                        if (!query.isEmpty() || searchHeader.getSelectedTokenContainer().getChildCount() > 0){
                            searchHeader.getClearSelection().setVisibility(VISIBLE);
                        } else {
                            searchHeader.getClearSelection().setVisibility(GONE);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
        });

        setBackground(this.getResources().getDrawable(R.drawable.edit_text_background));
        addView(searchHeader);

        // fillViewport stretches the container to the scroll view's height even when there are few
        // rows.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setFillViewport(true);

        container = new FrameLayout(getContext());
        scrollView.addView(container);

        addView(scrollView);
    }

    public void setNavigationState(NavigationState state) {
        // Replaces the previous rows entirely; nodes are read from the state once, so later
        // changes to the state need another call.
        container.removeAllViews();
        container.addView(buildNavigationView(state));
    }

    public void clearAll() {
        // Removes the selected tokens before emptying the text, so the text watcher that fires on
        // setText finds no token and hides the clear button.
        resetTokens();
        clearSearchText();
    }

    public void resetTokens(){
        hideSelectedTokens();
        tokenStack.clear();
    }

    public void clearSearchText(){
        // Goes through the text watcher, which reports an empty query to the listener.
        searchHeader.getSearchField().setText("");
        searchHeader.getClearSelection().setVisibility(GONE);
    }

    public void showSelectedToken(Node node) {
        // Replaces whatever token was shown, so the header holds at most one selected token.
        searchHeader.getClearSelection().setVisibility(VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View tokenContainer = inflater.inflate(R.layout.view_drilldown_selected_token, null);
        ((TextView) tokenContainer.findViewById(R.id.selectedTokenLabel)).setText(node.toString());
        // The node is kept as the view tag so TokenRemovedClickListener can pass it to
        // removeToken.
        tokenContainer.setTag(node);
        tokenContainer.setOnClickListener(new TokenRemovedClickListener());
        searchHeader.getSelectedTokenContainer().removeAllViews();
        searchHeader.getSelectedTokenContainer().addView(tokenContainer);
        searchHeader.getSelectedTokenContainer().setVisibility(VISIBLE);
    }

    public void hideSelectedTokens() {
        searchHeader.getSelectedTokenContainer().removeAllViews();
        searchHeader.getSelectedTokenContainer().setVisibility(GONE);
    }

    private class TokenRemovedClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Node node = (Node) v.getTag();
            removeToken(node);
        }

    }

    /**
     * Does nothing without a state listener; the frame empties its own text and tokens first, then
     * notifies the listener, and hides the keyboard last.
     */
    private void onClearClicked(){
        if (stateListener != null) {
            searchHeader.getSearchField().setText("");
            clearAll();
            stateListener.onSearchCleared();
            KeyboardHelper.hideKeyboard(searchHeader.getSearchField());
        }
    }

    public void setOnDrilldownStateChangedListener(OnDrilldownStateChangedListener listener) {
        this.stateListener = listener;
    }

    private LinearLayout buildNavigationView(NavigationState tree) {
        LinearLayout rootContainer = new LinearLayout(getContext());
        rootContainer.setOrientation(LinearLayout.VERTICAL);

        int rowCount = 0;
        // One header row per current node; a state with no current nodes yields an empty
        // container.
        for (Node node : tree.getCurrentNodes()) {
            View header = createHeaderItem(node, rowCount++);
            rootContainer.addView(header);
        }
        return rootContainer;
    }

    private View createHeaderItem(Node node, int rowCount) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup headerContainer = (ViewGroup) inflater.inflate(R.layout.view_drilldown_header_item, null, false);

        LinearLayout tokenContainer = (LinearLayout) headerContainer.findViewById(R.id.tokenContainer);
        // The row's tokens are the node's children.
        fillTokenColumns(tokenContainer, node.getChildren());

        return headerContainer;
    }

    private Node rootNode(Node node) {
        while (node.getParent() != null){
            node = node.getParent();
        }
        return node;
    }

    private void fillTokenColumns(LinearLayout tokenContainer, List<Node> tokens) {
        // Cleared first so a reused container keeps no old tokens; a null list leaves it empty,
        // while an empty list still adds two empty columns.
        tokenContainer.removeAllViews();
        if (tokens == null) return;

        int tokenCount = 0 ;
        LinearLayout leftColumn = createColumn();
        LinearLayout rightColumn = createColumn();

        tokenContainer.addView(leftColumn);
        tokenContainer.addView(rightColumn);

        View tokenHolder;
        for (Node token : tokens){
            tokenHolder = createTokenView(token);
            // The first ceil(n/2) tokens go left, because the post-increment compares the old
            // count: for 5 tokens the limit is (5 - 1) / 2 = 2, so counts 0, 1 and 2 go left and 3
            // and 4 right; for 4 tokens the limit is 1, giving two and two.
            if (tokenCount++ <= (tokens.size() - 1) / 2){
                leftColumn.addView(tokenHolder);
            } else {
                rightColumn.addView(tokenHolder);
            }
        }
    }

    private LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the two columns share the row width equally.
        LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;
        column.setLayoutParams(params);
        return column;
    }

    private View createTokenView(Node node) {
        View tokenContainer = LayoutInflater.from(getContext()).inflate(R.layout.view_drilldown_token, null);
        UpTextView label = (UpTextView) tokenContainer.findViewById(R.id.tokenLabel);
        label.setTextColor(normalTextColor(getContext()));
        label.setText(node.getDisplayName());
        // Non-country nodes get resource id 0, which sets no left drawable.
        label.setCompoundDrawablesWithIntrinsicBounds(flagResourceId(getContext(), node), 0, 0, 0);
        tokenContainer.setOnClickListener(new TokenClickListener());
        tokenContainer.setTag(node);
        return tokenContainer;
    }

    private static int normalTextColor(Context context) {
        return context.getResources().getColor(R.color.normal_text_color_light_bg);
    }

    private static int flagResourceId(Context context, Node node) {
        if (!(node instanceof NodeCountry)) return 0;
        // Locale.ROOT keeps the lower-casing independent of the device language; getIdentifier
        // returns 0 when no such drawable exists, so a country without a flag shows plain text.
        String drawableName = FLAG_PREFIX + node.getValue().toLowerCase(Locale.ROOT);
        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    private class TokenClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            Node node = (Node) v.getTag();
            // Pushed before notifying, so the stack already holds the new node when the listener
            // drills down.
            tokenStack.push(node);
            showSelectedToken(node);
            if (stateListener != null) {
                stateListener.onNodeSelected(node);
            }
        }
    }

    public UpEditText getSearchField(){
        return searchHeader.getSearchField();
    }

    private void removeToken(Node node){
        // Pops the top entry, not a search for the given node, which only goes to the listener;
        // the displayed token is the top one, so clicking it removes itself.
        if (!tokenStack.isEmpty()) {
            tokenStack.pop();
        }
        if (!tokenStack.isEmpty()){
            Node previous = tokenStack.peek();
            hideSelectedTokens();
            showSelectedToken(previous);
        } else {
            // Last token gone: the header's token area is hidden and the stack cleared.
            resetTokens();
        }
        if (stateListener != null) {
            // Notified after the header already shows the new selection.
            stateListener.onNodeRemoved(node);
        }
    }

    public void popToken() {
        // Does nothing on an empty stack; otherwise removes the top node exactly as a click on its
        // token would.
        if (!tokenStack.isEmpty()) {
            removeToken(tokenStack.peek());
        }
    }

    /**
     * Checks for software navigation bars and adjusts the padding
     * according to the nav bar's location.
     */
    private void updatePadding() {
        // Pads the side where a software navigation bar sits by the bar's width; no bar or a
        // bottom bar needs no side padding.
        switch (DisplayHelper.getInstance().getSoftwareNavLocation(getContext())) {
            case NONE:
            case BOTTOM:
                setPadding(0, 0, 0, 0);
                break;
            case LEFT:
                setPadding(DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0, 0, 0);
                break;
            case RIGHT:
                setPadding(0, 0, DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0);
                break;
        }
    }

    /**
     * Re-applies the navigation bar padding after a configuration change.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePadding();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Padding is applied at attach as well, since orientation changes are only heard while
        // attached.
        updatePadding();
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
        // Search status events are heard for the whole attached period, while the SIV and
        // multi-selection listeners follow visibility instead.
        SkydroidEventBus.getInstance().register(searchEventListener, SearchEvent.class);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
        // Unregisters all three bus listeners, including the two that setVisibility manages, so
        // none stay registered after detach.
        SkydroidEventBus.getInstance().unregister(searchEventListener, SearchEvent.class);
        SkydroidEventBus.getInstance().unregister(sivEventListener, SIVEvent.class);
        SkydroidEventBus.getInstance().unregister(multiSelectionListener, MultiSelectionModeEvent.class);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            // Becoming visible moves focus to the search field, whose focus listener then brings
            // up the keyboard.
            searchHeader.getSearchField().requestFocus();
            SkydroidEventBus.getInstance().register(sivEventListener, SIVEvent.class);
            SkydroidEventBus.getInstance().register(multiSelectionListener, MultiSelectionModeEvent.class);
        } else {
            SkydroidEventBus.getInstance().unregister(sivEventListener, SIVEvent.class);
            SkydroidEventBus.getInstance().unregister(multiSelectionListener, MultiSelectionModeEvent.class);
        }
    }

    /**
     * status true dismisses the keyboard; false returns focus to the search field and shows the
     * keyboard.
     */
    private void focusSearchField(boolean status) {
        if (status) {
            KeyboardHelper.dismissKeyboard(getSearchField());
        } else {
            getSearchField().requestFocus();
            KeyboardHelper.showKeyboard(getContext(), getSearchField());
        }
    }

    private final SkydroidEventListener searchEventListener = new SkydroidEventListener() {
        @Override
        public void onEvent(SkydroidEvent event) {
            handleSearchEvent((SearchEvent) event);
        }

        public void handleSearchEvent(SearchEvent event) {
            // Shows the loader only for STARTED; every other status hides it with INVISIBLE, so it
            // keeps its space in the header.
            searchHeader.getLoaderView().setVisibility(
                    event.getStatus() == SearchEvent.SearchStatus.STARTED
                    ? View.VISIBLE
                    : View.INVISIBLE
            );
        }
    };

    private final SkydroidEventListener<SIVEvent> sivEventListener =
        new SkydroidEventListener() {
            @Override
            public void onEvent(SkydroidEvent event) {
                handleSivEvent((SIVEvent) event);
            }

            public void handleSivEvent(SIVEvent event) {
                // Dismisses the keyboard while the event reports shown, and refocuses the search
                // field otherwise.
                focusSearchField(event.getShown());
            }
        };

    private final SkydroidEventListener<MultiSelectionModeEvent> multiSelectionListener =
        new SkydroidEventListener() {
            @Override
            public void onEvent(SkydroidEvent event) {
                handleMultiSelectionEvent((MultiSelectionModeEvent) event);
            }

            public void handleMultiSelectionEvent(MultiSelectionModeEvent event) {
                // Entering multi-selection mode dismisses the keyboard; leaving it refocuses the
                // search field.
                focusSearchField(event.getMultiSelectionMode());
            }
        };
}
