package com.valvavan.skydroid.preview;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.preview.page.ContainerPageView;
import com.valvavan.util.UpLog;

import java.util.List;

/**
 * Pager adapter whose page object is the ContainerPageView itself. Each page is tagged with its
 * DocumentItem so MediaViewPager.getCurrentItem() can find it with findViewWithTag().
 */
public class MediaPagerAdapter extends PagerAdapter {

    private static final String LOG_TAG = MediaPagerAdapter.class.getSimpleName();
    private List<DocumentItem> items;
    private MediaPagerEventListener listener;
    private boolean shrunk;
    private float contentShrinkScale = 0.58f;
    private boolean fullScreen;


    public interface MediaPagerEventListener {
        void onContentTapped(View view);

        void onPageChanged(int position);
    }

    public MediaPagerAdapter(List<DocumentItem> items, MediaPagerEventListener listener, boolean fullScreen) {
        this.items = Lists.newArrayList(items);
        this.listener = listener;
        this.fullScreen = fullScreen;
    }

    public MediaPagerAdapter(List<DocumentItem> items, MediaPagerEventListener listener) {
        this(items, listener, false);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes ViewPager drop the page and instantiate a new one. That
        // happens for foreign objects, removed items, and pages whose item was replaced.
        if (object instanceof ContainerPageView) {
            int index = positionOf(((ContainerPageView) object).getDocumentItem());

            return index < 0 ? PagerAdapter.POSITION_NONE : index;
        }
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Returns POSITION_NONE if any item shares doc and branch id with the given item but is not
     * equal to it. A page holding an older item for the same document is then rebuilt even if its
     * own item is still listed.
     */
    private int positionOf(DocumentItem documentItem) {
        int index = items.indexOf(documentItem);
        for (DocumentItem item : items) {
            if (item.isSameDocAndBranchId(documentItem) && !item.equals(documentItem)) {
                return PagerAdapter.POSITION_NONE;
            }
        }
        return index;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The view returned by instantiateItem is the object itself, so identity by equals is
        // enough.
        if (view == null) {
            return false;
        }
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        UpLog.info(LOG_TAG, "instantiating item of position: " + position);

        DocumentItem item = items.get(position);
        ContainerPageView containerPageView = new ContainerPageView(container.getContext(), item,
                position, listener, fullScreen);

        // Shrink state and scale are read only here, so setShrunk() and setContentShrinkScale()
        // reach only pages instantiated after the call.
        containerPageView.setChildrenTouchEnabled(!shrunk);
        containerPageView.setContentShrinkScale(contentShrinkScale);
        containerPageView.setShrunk(shrunk);
        if (shrunk) {
            containerPageView.setCustomPivot(1.0f, contentShrinkScale);
        } else {
            containerPageView.setCustomPivot(0, contentShrinkScale);
        }
        // MediaViewPager.getCurrentItem() looks pages up by this tag.
        containerPageView.setTag(item);

        container.addView(containerPageView, 0);

        return containerPageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        UpLog.info(LOG_TAG, "Destroying item of position: " + position);
        View page = (View) object;

        container.removeView(page);
    }

    public DocumentItem getItem(int position) {
        // Out-of-range positions, including -1, give null instead of throwing.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    void setShrunk(boolean shrunk) {
        this.shrunk = shrunk;
    }

    public void setContentShrinkScale(float contentShrinkScale) {
        this.contentShrinkScale = contentShrinkScale;
    }

    /**
     * The list entry is removed before notifyDataSetChanged(), so the count has already dropped
     * when ViewPager re-queries positions.
     */
    void removeCurrentItem(ViewPager viewPager, View view) {
        items.remove(viewPager.getCurrentItem());
        destroyItem(viewPager, viewPager.getCurrentItem(), view);
        notifyDataSetChanged();
    }

    public void setItems(List<DocumentItem> items) {
        this.items = Lists.newArrayList(items);
        notifyDataSetChanged();
    }
}
