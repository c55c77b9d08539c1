/*
 * Standalone activity whose support action bar shows a custom UpActionBarCustomView carrying the
 * app name, with no arrow icon and no action panel. Once content is initialised, the launch intent
 * goes to routeIntent, and the Home item goes back to MainActivity.
 */
package com.valvavan.skydroid;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;

/**
 * Activity that provides a custom action bar view.
 */
public abstract class AbstractSkydroidStandaloneActivity extends AbstractSkydroidActivity{
    private UpActionBarCustomView actionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate has returned, so the action bar view exists only from then
        // on.
        setupActionBarView();
    }

    @Override
    public void initContentView() {
        routeIntent(getIntent());
    }

    protected void setupActionBarView() {
        actionBarView = new UpActionBarCustomView(this, getMultiChoiceManager(), CategoryGroup.PHOTOS_AND_VIDEOS);
        actionBarView.setIcon(UpActionBarCustomView.ArrowGlyph.GONE);
        actionBarView.setBackground(getResources().getDrawable(R.drawable.floating_header_bg));
        actionBarView.setActionBarLayoutParams(true);
        actionBarView.setText(getString(R.string.app_name));
        actionBarView.setActionPanelVisibility(false);

        // MATCH_PARENT in both directions makes the custom view fill the toolbar; the built-in
        // title is turned off so that only the custom view's text shows.
        getSupportActionBar().setCustomView(actionBarView, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().show();

    }

    /**
     * Returns the view built in setupActionBarView, or null before onCreate has run.
     */
    public UpActionBarCustomView getActionBarView() {
        return actionBarView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // return to the main activity
                returnToMainActivity();
                // Consuming Home here stops the default up handling; every other item id goes to
                // the superclass.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
