package com.valvavan.skydroid.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.adapters.PinnedHeaderAdapter;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.ArrayList;

/**
 * Header-only adapter for search results; every section passed in is reset once before any header
 * is bound.
 */
public class StickySearchAdapter extends StickyHeaderAdapter {
    public StickySearchAdapter(UpMultiChoiceManager upMultiChoiceManager, ArrayList<SectionAdapter> sections, PinnedHeaderAdapter.OnFloatingHeaderClickedListener clickListener) {
        super(upMultiChoiceManager, sections, clickListener);
        for (SectionAdapter section : sections) {
            section.onSectionReset();
        }
    }


    @Override
    public void bindHeaderView(final SimpleViewHolder holder, final int position) {
        final UpActionBarCustomView headerView = (UpActionBarCustomView) holder.getView();

        // findSection can return null; such a header keeps its earlier text and arrow, and only
        // the click listener is rebound.
        SectionAdapter section = findSection(position);
        if (section != null) {
            headerView.setText(section.getSectionTitle());
            // Title click listener is used to toggle the child views underneath the header.
            // If cards are not expandable, clear the drop down arrow icon.
            headerView.setIcon(UpActionBarCustomView.ArrowGlyph.GONE);
            // The arrow was cleared just above, so a section that is not an ExpandableCardAdapter,
            // or whose canExpand is false, shows no arrow, even on a recycled header view.
            if (section instanceof ExpandableCardAdapter) {
                if (SelectionHelper.getInstance().isSelectionEnabled()) {
                    // don't show the action panel when the selection box is visible
                    headerView.setActionPanelVisibility(false);
                }
                // The card can be expanded, update arrow state.
                ExpandableCardAdapter expandableSection = (ExpandableCardAdapter) section;
                if (expandableSection.canExpand()) {
                    headerView.setIcon(expandableSection.isExpanded() ? UpActionBarCustomView.ArrowGlyph.UP_ARROW : UpActionBarCustomView.ArrowGlyph.DOWN_ARROW);
                }
            }
        }

        // A new listener is set on every bind and captures that bind's position, so a recycled
        // header reports the position it now shows. With no header click listener a tap does
        // nothing.
        headerView.setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHeaderClickListener() != null) {
                    getHeaderClickListener().onHeaderClicked(headerView, position);
                }
            }
        });
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every header is bound here, so each header holder must be a SimpleViewHolder whose view
        // is an UpActionBarCustomView, or the casts throw ClassCastException.
        bindHeaderView((SimpleViewHolder) holder, position);
    }
}
