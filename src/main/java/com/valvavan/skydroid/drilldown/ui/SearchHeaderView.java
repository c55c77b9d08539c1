/*
 * Builds a horizontal search header by inflating its layout into itself. It exposes the search
 * field, the clear button, the token container and the loader for callers to wire up. Layout
 * transitions animate children being added or removed, both in the header and in the token row.
 */
package com.valvavan.skydroid.drilldown.ui;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpEditText;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.skydroid.util.DisplayHelper;

/**
 * View containing search functionality header.
 *
 */
public class SearchHeaderView extends LinearLayout {
    private UpEditText searchField;
    private ImageView clearSelection;
    private LinearLayout selectedTokenContainer;
    private LoaderView loaderView;


    public SearchHeaderView(Context context) {
        // Each constructor delegates to the three-argument one, so the views are always inflated.
        this(context, null);
    }

    public SearchHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    private void initViews() {
        // Inflates with this view as parent, so the layout's children are attached directly to the
        // header.
        inflate(getContext(), R.layout.view_search_header, this);

        setOrientation(HORIZONTAL);
        setBackground(getResources().getDrawable(R.drawable.edit_text_background));
        setGravity(Gravity.CENTER_VERTICAL);
        // Full width, with a height taken from the display helper for the current context.
        setLayoutParams(
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayHelper.getInstance().getUpSize(getContext())));

        // Child views are looked up once here, and the getters return these cached references.
        searchField = (UpEditText) findViewById(R.id.searchField);
        clearSelection = (ImageView) findViewById(R.id.clearSelection);
        selectedTokenContainer = (LinearLayout) findViewById(R.id.selectedTokenContainer);
        loaderView = (LoaderView) findViewById(R.id.loaderView);
        // Separate transitions make token additions and removals animate inside their row as well
        // as in the header.
        setLayoutTransition(new LayoutTransition());
        selectedTokenContainer.setLayoutTransition(new LayoutTransition());
    }

    public UpEditText getSearchField() {
        return searchField;
    }

    public ImageView getClearSelection() {
        return clearSelection;
    }

    public LinearLayout getSelectedTokenContainer() {
        return selectedTokenContainer;
    }

    public LoaderView getLoaderView() {
        return loaderView;
    }
}
