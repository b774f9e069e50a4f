package com.ixravio.ion.security;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.util.NullCheckUtils;

/**
 * This class handles loading an internet page into a WebView. A compatible element can be started
 * from another activity using {@link WebViewActivity.Builder#build()} and starting that intent from
 * a method like 'Start Activity'. By default, this can be modified by setting a
 * <code>windowTitle</code> string and/or 'allowJavascript' flag, which can be done when creating a
 * {@link WebViewActivity.Builder} object. From there, simply supply the window title and/or allow
 * flag, if necessary, then the build() method.
 */
public class WebViewActivity extends IonActivity {

    protected String url;

    protected String windowTitle;

    protected Boolean allowJavascript;

    private static final String TAG = "WebViewActivity";

    public static final String EXTRA_TITLE = "WEBVIEW_ACTIVITY_TITLE";
    public static final String EXTRA_URL = "WEBVIEW_EXTRA_URL";
    public static final String EXTRA_ALLOW_JAVASCRIPT = "WEBVIEW_ALLOW_JAVASCRIPT";

    private WebView webView;

    /* Stop any pending requests and close any progress indicator */
    private void cleanUp() {
        // Runs before every user-driven exit (back, up, cancelled progress dialog) so a pending
        // load is stopped and the progress dialog is hidden before the activity goes.
        if (webView != null) {
            webView.stopLoading();
        }
        dialogs.hideProgressDialog();
    }

    // static accessor for cleanUp()
    public static void cleanUpFrom(WebViewActivity activity) {
        // Lets code outside this class run the same cleanup as back and up navigation.
        activity.cleanUp();
    }

    public static String getTag() {
        return TAG;
    }

    public WebView getWebView() {
        return this.webView;
    }

    /**
     * Returns the WebSettings object associated with the activity's WebView.
     *
     * @return the WebSettings object associated with the WebView.
     */
    public WebSettings getWebViewSettings() {
        // webView is null until onCreate builds it, and stays null when the URL was blank.
        if (this.webView != null) {
            return this.webView.getSettings();
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        Logger.d(TAG, "Back Button Pressed.");
        cleanUp();
        super.onBackPressed();
    }

    /**
     * Create a web view
     *
     * @param savedInstanceState
     *            the previous state if there is one
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A value already set on the field wins over the intent extra; the extra is read only
        // while the field is null. allowJavascript and windowTitle follow the same rule.
        if (url == null) {
            url = intent.getStringExtra(EXTRA_URL);
        }
        // A missing or empty URL is logged and onCreate stops here, so no WebView is created and
        // no content view is set.
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "url from intent is blank " + url);
            return;
        }

        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                dialogs.hideProgressDialog();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // showProgressDialog may return null; the page then loads with no cancel handling.
                Dialog progress = dialogs.showProgressDialog();
                if (progress != null) {
                    // Cancelling the progress dialog stops the load and finishes the activity, so
                    // the user can leave a slow page.
                    progress.setCancelable(true);
                    progress.setOnCancelListener(dialog -> {
                        Logger.d(TAG, "progress dialog was canceled");
                        cleanUp();
                        WebViewActivity.this.finish();
                    });
                }

            }

        });

        final WebSettings settings = webView.getSettings();
        if (allowJavascript == null) {
            // With no extra, JavaScript stays off.
            allowJavascript = intent.getBooleanExtra(EXTRA_ALLOW_JAVASCRIPT, false);
        }
        settings.setJavaScriptEnabled(allowJavascript);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setAllowFileAccess(false);

        if (windowTitle == null) {
            windowTitle = intent.getStringExtra(EXTRA_TITLE);
        }
        setTitle(windowTitle);
        setContentView(webView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * Close down the web view on an up selection
     *
     * @param item
     *            the selected item
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            Logger.d(TAG, "Up navigation selected.");
            cleanUp();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pause the web view
     */
    @Override
    public void onPause() {
        // super runs first here, and onResume uses the reverse order, resuming the WebView before
        // super.
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * Resume the web view
     */
    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so coming back to the activity from the background loads the
        // URL again. With a blank URL there is no WebView and nothing loads.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * A Builder class that will help in building a
     * {@link com.ixravio.ion.security.WebViewActivity}.
     */
    public static class Builder {

        private final Intent intent;

        /**
         * JavaScript stays off unless allowJavascript() is called.
         */
        private Boolean allowJavaScript = false;

        private String title;

        /**
         * This Constructor creates a {@link android.content.Intent} ready to have any additional
         * parameters needed put into it before it is able to be started.
         *
         * @param activity
         *            the Activity to be the WebView's context
         * @param url
         *            the URL of the web page the WebView should load
         */
        public Builder(final Activity activity, final String url) {
            // A null activity or a blank URL gives an intent with no target component and no URL
            // extra. build() still adds the JavaScript flag and title to it.
            if (activity == null) {
                Logger.e(TAG, "activity from Builder constructor is null");
                intent = new Intent();
                return;
            }

            if (TextUtils.isEmpty(url)) {
                Logger.e(TAG, "url from builder constructor is blank " + url);
                intent = new Intent();
                return;
            }

            this.intent = new Intent(activity, WebViewActivity.class);
            this.intent.putExtra(EXTRA_URL, url);
        }

        /**
         * Enable JavaScript in the WebView
         *
         * @return a Builder
         */
        public Builder allowJavascript() {
            this.allowJavaScript = true;
            return this;
        }

        /**
         * @return WebViewActivity's Intent
         */
        public Intent build() {
            // The flag is always written, false included, so the activity never relies on its own
            // missing-extra default.
            this.intent.putExtra(EXTRA_ALLOW_JAVASCRIPT, allowJavaScript);

            // A null or empty title is left out, so the activity reads a null title extra.
            if (!NullCheckUtils.isNullOrEmpty(title)) {
                this.intent.putExtra(EXTRA_TITLE, title);
            }
            return this.intent;
        }

        /**
         * @param title
         *            the window title to be used in the WebView
         * @return a Builder
         */
        public Builder windowTitle(final String title) {
            this.title = title;
            return this;
        }

    }
}
