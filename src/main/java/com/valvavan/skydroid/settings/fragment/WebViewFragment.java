/*
 * Shows one URL in a WebView, optionally with extra request headers and a fixed top padding. The
 * factory methods store the URL, headers and padding in fields before the fragment is added.
 * onCreateView then configures a new WebView, loads the page and hides the progress view when a
 * page finishes. Side padding follows the software navigation bar and is reapplied on
 * configuration and orientation changes. The loaded flag marks the span from view creation to view
 * destruction, and loadUrl and getWebView act only within it.
 */
package com.valvavan.skydroid.settings.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.view.SkydroidProgressView;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.Map;

/**
 * Fragment to display a URL through a WebView
 */
public class WebViewFragment extends Fragment {
    private static final String logTag = "WebViewFragment";

    /**
     * Lives from onCreateView until onDestroy, which is longer than the span covered by loaded.
     */
    private WebView webView;
    private String url = null;
    private Map<String, String> headers;
    /**
     * Set at the end of onCreateView and cleared in onDestroyView.
     */
    private boolean loaded;
    /**
     * Applied as the root view's top padding; applyPadding keeps it when it adjusts the sides.
     */
    private int topPadding;

    /**
     * Registered in onResume and removed in onPause, so side padding is recomputed after rotations
     * while the fragment is visible.
     */
    private SkydroidOrientationListener.OrientationListener orientationListener
            = new SkydroidOrientationListener.OrientationListener() {
        @Override
        public void onOrientationChanged(int rotation) {
            applyPadding(getView());
        }
    };

    public static WebViewFragment newInstance(String url) {
        UpLog.debug(logTag, "Creating WebViewFragment for " + url);

        WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(url);
        return fragment;
    }
    public static WebViewFragment newInstance(String url, int topPadding) {
        UpLog.debug(logTag, "Creating WebViewFragment for " + url +
                " with topPadding " + topPadding);

        WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(url);
        fragment.setTopPadding(topPadding);
        return fragment;
    }

    /**
     * Both header overloads reject null headers through Preconditions and write the header map to
     * the log.
     */
    public static WebViewFragment newInstance(String url, Map<String, String> headers,
            int topPadding) {
        Preconditions.checkNotNull(headers);
        UpLog.debug(logTag, "Creating WebViewFragment for " + url +
                " with headers " + headers.toString() +
                " with topPadding " + topPadding);

        WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(url);
        fragment.setHeaders(headers);
        fragment.setTopPadding(topPadding);
        return fragment;
    }

    public static WebViewFragment newInstance(String url, Map<String, String> headers) {
        Preconditions.checkNotNull(headers);
        UpLog.debug(logTag, "Creating WebViewFragment for " + url +
                " with headers " + headers.toString());

        WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(url);
        fragment.setHeaders(headers);
        return fragment;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout containing the web view and its progress indicator.
        View webViewFragmentRoot = inflater.inflate(R.layout.web_view_fragment, container, false);

        // The top padding is set first, because applyPadding copies the current top and bottom
        // values and changes only left and right.
        webViewFragmentRoot.setPadding(0, topPadding, 0, 0);
        applyPadding(webViewFragmentRoot);

        final SkydroidProgressView progressView =
                (SkydroidProgressView)webViewFragmentRoot.findViewById(R.id.web_view_progress);

        // A WebView kept from an earlier view of this same instance is destroyed before the field
        // is replaced.
        if (webView != null) {
            webView.destroy(); // destroy anything that was previously here
        }
        webView = (WebView)webViewFragmentRoot.findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage and database storage are all enabled for every page loaded here.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress view is hidden after the first page finishes and stays hidden for
                // later navigations.
                progressView.setVisibility(View.GONE);
            }
        });
        // Without headers, the plain load is used.
        if (headers != null) {
            webView.loadUrl(url, headers);
        }
        else {
            webView.loadUrl(url);
        }
        loaded = true;

        return webViewFragmentRoot;
    }

    /**
     * Navigate the web view to a new url
     *
     * Note that this is UI work, will only succeed
     * if loaded / not destroyed
     */
    public void loadUrl(String url) {
        // Only works while the view exists; otherwise the call just logs a warning and the stored
        // url is left unchanged.
        if (loaded) {
            WebView webView = getWebView();
            this.url = url;
            webView.loadUrl(url);
        } else {
            UpLog.warn(logTag,
                    "WebView cannot be found. " +
                            "Check that the view and fragment have been loaded.");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);

        // Pauses the WebView's own processing along with the fragment. Like onResume, this relies
        // on onCreateView having set webView.
        webView.onPause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The WebView itself is kept until onDestroy; in between, getWebView returns null.
        loaded = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Get the WebView, or null if not loaded yet
     * @return webView
     */
    public WebView getWebView() {
        if (loaded) {
            return webView;
        } else {
            return null;
        }
    }

    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyPadding(getView());
    }

    /**
     * Left or right padding takes the navigation bar width, e.g. a LEFT bar 48 wide gives (48,
     * top, 0, bottom). A bottom bar falls to the default case and leaves both sides at 0. A null
     * view, before creation, is ignored.
     */
    private void applyPadding(View view) {
        int right = 0;
        int left = 0;

        int size = DisplayHelper.getInstance().getNavigationBarWidth(getActivity());
        switch (DisplayHelper.getInstance().getSoftwareNavLocation(getActivity())) {
            case RIGHT:
                right = size;
                break;
            case LEFT:
                left = size;
                break;
            default:
                break;
        }

        if (view != null) {
            view.setPadding(left, view.getPaddingTop(), right, view.getPaddingBottom());
        }
    }
}
