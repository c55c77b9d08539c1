/*
 * Base fragment for the app's screens. A subclass passes its view to setRootView, and onCreateView
 * wraps that view in a fresh CoordinatorLayout. Once the host activity is created, the title from
 * getTitleText is pushed into the action bar's custom view when that view is an
 * UpActionBarCustomView. Helpers return the host's bottom bar (only from MainActivity) and the
 * host cast to AbstractSkydroidActivity.
 */
package com.valvavan.skydroid;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.data.DrawerNavigationModelItem;
import com.valvavan.skydroid.ui.navigation.UpBottomBar;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

public class AbstractSkydroidFragment extends Fragment {

    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass can contribute options menu items.
        setHasOptionsMenu(true);
    }

    /**
     * Subclasses must call setRootView before this runs, since the stored view is what gets
     * wrapped.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // wrap the root view in a coordinator layout
        return wrapInCoordinatorLayout();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Preconditions.checkNotNull(getActivity());

        // The assert is checked only when Java assertions are enabled; getSkydroidActivity repeats
        // the type check and throws at run time.
        assert (getActivity() instanceof AbstractSkydroidActivity) : "Activity is not of type AbstractSkydroidActivity";

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Leaves the title untouched when there is no host, no action bar, or a null
        // title. Overriding getTitleText to return null opts out.
        final ActionBar supportActionBar = getHostSupportActionBar();
        if ((getActivity() == null) || (supportActionBar == null && getActivity().getActionBar() == null)) {
            return;
        }

        final String toolbarText = getTitleText();

        if (toolbarText == null) {
            return;
        }

        // The support action bar's custom view is preferred, with the framework action bar as
        // fallback; a custom view of any other type keeps its text.
        final View customTitleView = (supportActionBar != null)
                ? supportActionBar.getCustomView()
                : getActivity().getActionBar().getCustomView();
        if (customTitleView instanceof UpActionBarCustomView) {
            ((UpActionBarCustomView) customTitleView).setText(toolbarText);
        }
    }

    public UpBottomBar getBottomBar() {
        // Null while the fragment is detached.
        if (getActivity() == null) {
            return null;
        }
        if (getActivity() instanceof MainActivity){
            // MainActivity.getBottomBar returns its bottom bar. Any other host logs a warning and
            // gets null.
            return ((MainActivity)getActivity()).getBottomBar();
        } else {
            UpLog.logWarn(this, "Tried to get navigation bar for AbstractSkydroidFragment not using MainActivity");
            return null;
        }
    }

    public AbstractSkydroidActivity getSkydroidActivity() {
        if (getActivity() == null) {
            return null;
        }

        // A host of the wrong type throws rather than returning null; null means only that the
        // fragment is detached.
        if (!(getActivity() instanceof AbstractSkydroidActivity)) {
            throw new IllegalStateException("AbstractSkydroidFragment has to be used within an AbstractSkydroidActivity");
        }

        return (AbstractSkydroidActivity) getActivity();
    }

    public String getTitleText() {
        // Subclasses override this to set their own title, or return null to leave the current
        // title as it is.
        return getString(R.string.title_activity_main);
    }

    @Nullable
    protected DrawerNavigationModelItem.Type getDefaultNavigationType() {
        // Nullable so that subclasses can report no navigation type.
        return DrawerNavigationModelItem.Type.Recents;
    }

    /**
     * @return a new {@link CoordinatorLayout} which contains the {@link View} set via
     * {@link #setRootView(View)}.
     */
    public final ViewGroup wrapInCoordinatorLayout() {
        // Every call builds a new CoordinatorLayout that uses the host activity as its context.
        final CoordinatorLayout coordinatorLayout = new CoordinatorLayout(getActivity());
        coordinatorLayout.addView(rootView);
        return coordinatorLayout;
    }

    /**
     * @return the top-level {@link View} set by the subclass.
     */
    public final View getRootView() {
        return rootView;
    }

    /**
     * subclasses set their "outer"-most {@link View} here; it is wrapped by
     * {@link #wrapInCoordinatorLayout()}.
     */
    protected final void setRootView(View rootView) {
        this.rootView = rootView;
    }

    @Nullable
    private ActionBar getHostSupportActionBar() {
        // A host that is not an AppCompatActivity yields null, which sends onActivityCreated to
        // the framework action bar.
        if (getActivity() instanceof AppCompatActivity) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        return null;
    }
}
