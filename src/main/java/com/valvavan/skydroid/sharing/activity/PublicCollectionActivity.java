/*
 * Opens a public collection link received as a VIEW intent. When the URL path yields a view id it
 * shows a native collection screen, otherwise an embedded web page. onLaunchIntent rejects an
 * unusable intent with a toast, parseIntentPath takes the view id from the path, and
 * openCollection shows the matching fragment and sets the action bar. Both the title and the home
 * button lead back to the main activity.
 */
package com.valvavan.skydroid.sharing.activity;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.valvavan.skydroid.AbstractSkydroidStandaloneActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.settings.fragment.WebViewFragment;
import com.valvavan.skydroid.sharing.fragment.PublicCollectionFragment;
import com.valvavan.skydroid.util.DisplayHelper;

import java.util.List;

public class PublicCollectionActivity extends AbstractSkydroidStandaloneActivity {

    private static final String PATH_PREFIX_WEB = "w";
    private static final String PATH_SEGMENT_SHARE = "share";
    private static final String PATH_SEGMENT_LOOP = "loop";

    @Override
    protected void onLaunchIntent(final Intent intent) {

        // A missing intent, a non-VIEW action, no data or no path segments all end the activity
        // with an error toast.
        if (intent == null
                || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null
                || intent.getData().getPathSegments() == null) {
            Toast.makeText(this, getString(R.string.collections_loading_error), Toast.LENGTH_SHORT).show();
            finish();

        } else {
            parseIntentPath(intent);
        }
    }

    private void parseIntentPath(final Intent intent) {
        List<String> pathSegments = intent.getData().getPathSegments();

        // For a path such as /w/share/abc the third segment, abc, is the view id. For /loop/abc it
        // is the second segment, again abc.
        if (pathSegments.size() > 2
                && PATH_PREFIX_WEB.equals(pathSegments.get(0))
                && PATH_SEGMENT_SHARE.equals(pathSegments.get(1))) {
            // Render the collection if there's a viewId
            final String viewId = pathSegments.get(2);
            String url = intent.getDataString();
            openCollection(url, viewId);

        } else if (pathSegments.size() > 1
                && PATH_SEGMENT_LOOP.equals(pathSegments.get(0))) {
            // Render the collection if there's a viewId
            final String viewId = pathSegments.get(1);
            String url = intent.getDataString();
            openCollection(url, viewId);

        } else {
            // Any other path, including /w/share with nothing after it, falls back to showing the
            // whole URL in a web view.
            openCollection(intent.getDataString(), null);
        }
    }

    private void openCollection(final String url, final String viewId) {
        // The action bar is shown on the collection path and hidden on the web path, so each
        // launch sets it explicitly.
        if (viewId != null) {
            showFragment(PublicCollectionFragment.newInstance(viewId, url), false);
            getSupportActionBar().show();
        } else {
            // The web fragment's second argument is the action bar size plus the status bar
            // height, taken from DisplayHelper.
            showFragment(WebViewFragment.newInstance(url,
                    DisplayHelper.getInstance().getUpSize(this) + DisplayHelper.getInstance().getStatusBarHeight(this)), false);
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void setupActionBarView() {
        super.setupActionBarView();
        getActionBarView().setOnTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToMainActivity();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                returnToMainActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
