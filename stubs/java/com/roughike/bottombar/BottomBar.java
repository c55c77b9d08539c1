// Stand-in for the unserved com.roughike:bottom-bar library: written from the app's callers.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of tabs along the bottom of the screen. The tabs come from the XML resource named by the
 * layout attribute {@code bb_tabXmlResource}: {@code <tabs><tab id="@+id/.." icon="@drawable/.."
 * title="@string/.."/></tabs>}. Setting the select listener reports the current tab at once.
 */
public class BottomBar extends LinearLayout implements View.OnClickListener {
    private final FrameLayout outerContainer;
    private final LinearLayout tabContainer;
    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int currentTabPosition;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        outerContainer = new FrameLayout(context);
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(HORIZONTAL);
        outerContainer.addView(tabContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(outerContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int xmlRes = tabXmlResource(context, attrs);
        if (xmlRes != 0) {
            setItems(xmlRes);
        }
    }

    private static int tabXmlResource(Context context, AttributeSet attrs) {
        int attr = context.getResources().getIdentifier("bb_tabXmlResource", "attr", context.getPackageName());
        if (attrs == null || attr == 0) {
            return 0;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Reads the tabs from an XML resource. */
    public void setItems(int xmlRes) {
        tabs.clear();
        tabContainer.removeAllViews();
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    int id = parser.getAttributeResourceValue(null, "id", View.NO_ID);
                    int iconRes = parser.getAttributeResourceValue(null, "icon", 0);
                    int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                    Drawable icon = iconRes != 0 ? getResources().getDrawable(iconRes) : null;
                    CharSequence title = titleRes != 0 ? getResources().getText(titleRes) : parser.getAttributeValue(null, "title");
                    BottomBarTab tab = new BottomBarTab(getContext(), id, icon, title);
                    tab.setOnClickListener(this);
                    tabs.add(tab);
                    tabContainer.addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad bottom bar tab resource", e);
        } finally {
            parser.close();
        }
        updateSelectedState();
    }

    @Override
    public void onClick(View v) {
        selectTabAtPosition(tabs.indexOf(v));
    }

    protected ViewGroup getOuterContainer() {
        return outerContainer;
    }

    protected ViewGroup getTabContainer() {
        return tabContainer;
    }

    /** Recomputes the bar's size, e.g. after the navigation bar moved. */
    protected void resizeForNavigation() {
    }

    public int getTabCount() {
        return tabs.size();
    }

    public BottomBarTab getTabAtPosition(int position) {
        return tabs.get(position);
    }

    public int findPositionForTabWithId(int tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getId() == tabId) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentTabPosition() {
        return currentTabPosition;
    }

    public int getCurrentTabId() {
        return tabs.isEmpty() ? View.NO_ID : tabs.get(currentTabPosition).getId();
    }

    public void setDefaultTabPosition(int position) {
        if (position >= 0 && position < tabs.size()) {
            currentTabPosition = position;
            updateSelectedState();
        }
    }

    public void setTabTitleTypeface(String fontPath) {
        setTabTitleTypeface(Typeface.createFromAsset(getContext().getAssets(), fontPath));
    }

    public void setTabTitleTypeface(Typeface typeface) {
        for (BottomBarTab tab : tabs) {
            tab.setTitleTypeface(typeface);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && !tabs.isEmpty()) {
            listener.onTabSelected(getCurrentTabId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    public void selectTabWithId(int tabId) {
        selectTabAtPosition(findPositionForTabWithId(tabId));
    }

    public void selectTabAtPosition(int position) {
        // This stub ignores a position out of range, including the -1 that
        // findPositionForTabWithId returns for an unknown id; the library throws
        // IndexOutOfBoundsException instead.
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        int tabId = tabs.get(position).getId();
        if (position == currentTabPosition) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(tabId);
            }
            return;
        }
        currentTabPosition = position;
        updateSelectedState();
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tabId);
        }
    }

    private void updateSelectedState() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setSelected(i == currentTabPosition);
        }
    }
}
