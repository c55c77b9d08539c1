/*
 * Adds a single-row section to the activity feed that shows local upload progress in an
 * UploadItemView. The row's view is handed to the shared LocalUploadProgressPresenter both when it
 * is created and when it is bound, so the presenter writes to the latest view given to it.
 * detachView removes that view when the row goes off screen.
 */
package com.valvavan.skydroid.activityfeed.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.upload.view.UploadItemView;
import com.valvavan.util.Preconditions;

import java.util.List;

/**
 * Allows integration of local upload progress into activity feed.
 */
public class LocalUploadAdapter extends SectionAdapter {

    private final Context context;
    private final LocalUploadProgressPresenter presenter;

    public LocalUploadAdapter(Context context, LocalUploadProgressPresenter presenter) {
        // The section is constructed with -1 rather than a section index, and both arguments are
        // checked for null before being stored.
        super(-1);

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(presenter);

        this.context = context;
        this.presenter = presenter;
    }

    @Override
    public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
        UploadItemView uploadItemView = new UploadItemView(getContext());
        uploadItemView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The presenter takes the new view right away and pushes its current state to it.
        presenter.setView(uploadItemView);
        return new SimpleViewHolder<View>(uploadItemView);
    }

    public void addToSections(List<SectionAdapter> sections) {
        // Appends this section at the end of the given list.
        sections.add(this);
    }

    /**
     * Detaching stops updates to an off-screen view.
     */
    public void detachView() {
        presenter.setView(null);
    }

    @Override
    public void bindItem(SimpleViewHolder<? extends View> viewHolder, int position) {
        View view = viewHolder.getView();
        if (view instanceof UploadItemView) {
            // Binding reattaches the view, which also refreshes it with the presenter's latest
            // state; UploadItemView must implement LocalUploadProgressView for this cast.
            presenter.setView((LocalUploadProgressPresenter.LocalUploadProgressView) view);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public String getSectionTitle() {
        return SkydroidApplication.getInstance().getString(R.string.activity_feed_title);
    }

    @Override
    public void onSectionReset() {
        // do nothing
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isFooterEnabled() {
        return true;
    }

    private Context getContext() {
        return context;
    }
}
