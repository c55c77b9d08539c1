/*
 * Shows either a URL or the text of a document in an inflated WebView that sits inside a content
 * page. The URL constructors start loading at once. The bare constructor loads nothing until
 * loadHtmlPreview or loadPlainTextPreview is called. Each preview method checks the MIME type,
 * reads the content on the background executor, decodes it as UTF-8, and hands the string or null
 * to its display step, which loads the string or the error text. The progress view is hidden when
 * a page finishes loading.
 */
package com.valvavan.skydroid.preview.page;

import android.animation.Animator;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.PayloadDownloader;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.view.SkydroidProgressView;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class WebViewPageView extends AbstractContentPageView {
    private static final String LOG_TAG = WebViewPageView.class.getSimpleName();

    /**
     * Assigned in initViews from the inflated layout, which also enables JavaScript and DOM
     * storage. A URL passed to a constructor therefore loads with both of them on.
     */
    private WebView webView;
    private String url = null;
    private SkydroidProgressView progressView;

    /**
     * initViews has to run first because it is what assigns webView. A null extraHeaders map falls
     * through to the plain loadUrl overload.
     */
    public WebViewPageView(Context context, String url, Map<String, String> extraHeaders) {
        super(context);
        initViews();
        this.url = url;
        if (extraHeaders != null) {
            webView.loadUrl(url, extraHeaders);
        } else {
            webView.loadUrl(this.url);
        }
    }

    public WebViewPageView(Context context, String url) {
        this(context, url, null);
    }

    public WebViewPageView(Context context) {
        super(context);
        initViews();
    }

    public void loadHtmlPreview(final DocumentItem document) {
        // The type is lower-cased before the check, so "TEXT/HTML" passes. A null type or a type
        // that is not "text/" is rejected by Preconditions.checkTrue.
        Preconditions.checkTrue(
                document.getMimeType() != null
                        && document.getMimeType().toLowerCase().startsWith("text/"),
                "not valied mime type");
        new SkydroidAsyncTask() {
            @Override
            protected Object doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] params) {
                // Runs on the background executor given to executeOnExecutor. The returned string,
                // or null, is what onPostExecute receives.
                return fetchHtml(valvavan, (Void[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                displayHtml((String) result);
            }

            protected String fetchHtml(SkydroidValvavan valvavan, Void... params) {
                try {
                    InputStream is =
                            valvavan
                                    .getUpFs()
                                    .openHtml(document.getUpDocument(), document.getViewId());
                    try {
                        return new String(ByteStreams.toByteArray(is), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        UpLog.error(LOG_TAG, "Wrong encoding for plaintext html preview", e);
                    } finally {
                        // Because close sits in finally, it runs both on success and after the
                        // encoding error. If close itself throws an IOException, that is caught
                        // below and the result becomes null, even when the string was already
                        // built.
                        if (is != null) {
                            is.close();
                        }
                    }
                } catch (IOException e) {
                    UpLog.error(
                            LOG_TAG,
                            "Failed to download plain text html preview for " + document.getName());
                }
                return null;
            }

            public void displayHtml(String html) {
                if (html != null) {
                    // JavaScript, which initViews enabled, is switched off before the fetched
                    // markup loads. Nothing in this class switches it back on for this WebView.
                    webView.getSettings().setJavaScriptEnabled(false);
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                } else {
                    // On failure the error string is loaded as plain text, so it is shown
                    // literally rather than parsed as HTML.
                    webView.loadDataWithBaseURL(null, WebViewPageView.this.getContext().getString(
                            R.string.single_file_plaintext_error_text), "text/plain", "UTF-8", null);
                }
            }
        }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor(), new Void[0]);
    }

    public void loadPlainTextPreview(final DocumentItem document) {
        Preconditions.checkTrue(
                document.getMimeType() != null
                        && document.getMimeType().toLowerCase().startsWith("text/"),
                "not valied mime type");
        new SkydroidAsyncTask() {
            @Override
            protected Object doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] params) {
                return fetchPlainText(valvavan, (Void[]) params);
            }

            @Override
            public void onPostExecute(Object result) {
                displayPlainText((String) result);
            }

            protected String fetchPlainText(SkydroidValvavan valvavan, Void... params) {
                try {
                    // Unlike the HTML preview, this downloads the raw payload through
                    // PayloadDownloader with a null third argument. The same UTF-8 decoding, close
                    // and null-on-failure handling then follow.
                    InputStream is =
                            PayloadDownloader.downloadPayload(valvavan, document, null);
                    try {
                        return new String(ByteStreams.toByteArray(is), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        UpLog.error(LOG_TAG, "Wrong encoding for plaintext file", e);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                } catch (IOException e) {
                    UpLog.error(LOG_TAG, "Failed to download plain text payload for " + document
                            .getName());
                }
                return null;
            }

            public void displayPlainText(String html) {
                // Avoid loading 'big' text file.
                boolean success = false;
                // Compares the string's character count, integer-divided down to whole mebi-units,
                // against a third of the memory class. For example, a memory class of 96 gives a
                // limit of 32: 10,000,000 chars counts as 9 and loads, while 40,000,000 chars
                // counts as 38 and falls through to the error text. Anything under 1,048,576 chars
                // counts as 0.
                if (html != null && html.length() / 1024 / 1024 < getMemoryClassMb() / 3) {
                    try {
                        webView.loadDataWithBaseURL(null, html, "text/plain", "UTF-8", null);
                        success = true;
                    } catch (OutOfMemoryError e) {
                        UpLog.warn(LOG_TAG, "Not able to load data to WebView", e);
                    }
                }

                // Reached for null text, text over the limit, and a load that threw
                // OutOfMemoryError.
                if (!success) {
                    webView.loadDataWithBaseURL(null, WebViewPageView.this.getContext().getString(
                            R.string.single_file_plaintext_error_text), "text/plain", "UTF-8", null);
                }
            }

            private int getMemoryClassMb() {
                // The memory class is the per-app heap budget in megabytes, as reported by
                // ActivityManager.
                return ((ActivityManager) WebViewPageView.this.getContext()
                        .getSystemService(Context.ACTIVITY_SERVICE))
                        .getMemoryClass();
            }
        }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor(), new Void[0]);
    }

    private void initViews() {
        inflate(getContext(), R.layout.web_view_fragment, this);
        progressView = (SkydroidProgressView) findViewById(R.id.web_view_progress);
        if (webView != null) {
            webView.destroy();
        }
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressView.setVisibility(View.GONE);
            }
        });
        // canStartShrink evaluates isAtTop() || isAtBottom(). Both are hard-wired to false, so it
        // always returns false, while consumesTouch always returns true.
        webView.setOnTouchListener(new PageViewOnTouchListener(getContext(), new
                PageViewOnTouchListener.ScrollingPageViewCallback() {
                    @Override
                    public boolean canStartShrink() {
                        return isAtTop() || isAtBottom();
                    }

                    @Override
                    public boolean consumesTouch() {
                        return true;
                    }

                    @Override
                    public boolean isAtTop() {
                        return false;
                    }

                    @Override
                    public boolean isAtBottom() {
                        return false;
                    }
                }));
    }

    @Override
    public List<Animator> createAnimators(float x, float y) {
        // Returns a fresh empty list, so this page contributes no animators.
        return Lists.newArrayList();
    }

    @Override
    protected void updatePadding() {
        // Pads the side where the software navigation bar sits by the bar's width; a 48 px left
        // bar, for example, gives a left padding of 48. A bottom bar or no bar resets all padding
        // to zero.
        switch (DisplayHelper.getInstance().getSoftwareNavLocation(getContext())) {
            case LEFT:
                setPadding(DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0, 0, 0);
                break;
            case RIGHT:
                setPadding(0, 0, DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0);
                break;
            case BOTTOM:
            case NONE:
                setPadding(0, 0, 0, 0);
                break;
        }
    }

    @Override
    public void setCustomPivot(float toPivotX, float toPivotY) {
    }

    @Override
    public void setChildrenTouchEnabled(boolean enabled) {
    }
}
