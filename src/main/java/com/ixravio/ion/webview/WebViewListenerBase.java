package com.ixravio.ion.webview;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonAuthnApplication;

import java.net.HttpURLConnection;

/**
 * Base listener for web view events; extend this class to override its hooks.
 */
public class WebViewListenerBase {
    private static final String TAG = WebViewListenerBase.class.getSimpleName();

    private boolean loadSucceeded = true;
    private IonWebView hostView;

    public void setHostView(IonWebView hostView){
        this.hostView = hostView;
    }

    public boolean isHostView(IonWebView hostView) {
        // Returns false whenever no host view is set, even when the argument is null too.
        return this.hostView != null && this.hostView.equals(hostView);
    }

    public void onHttpStatusResponse(int httpStatusCode) {
        Logger.w(TAG, "onHttpStatusResponse, httpStatusCode: " + httpStatusCode);

        // Only 408 (Request Timeout) marks the load as failed. Other status codes are only logged.
        if (httpStatusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            this.loadSucceeded = false;
            // The flag is set even when the error handler is skipped for a missing host view or a
            // background app.
            if (this.hostView != null && IonAuthnApplication.getInstance().isApplicationInForeground()) {
                this.hostView.handleError();
            }
        }
    }

    public void onPageFinished() {
        Logger.i(TAG, "onPageFinished, loadSucceeded?: " + this.loadSucceeded);
        if (this.hostView != null) {
            this.hostView.handleOnPageFinished();
        }
    }

    public boolean loadSucceeded() {
        return loadSucceeded;
    }

    /**
     * After a 408, loadSucceeded stays false until this is called.
     */
    public void resetLoadSucceeded() {
        this.loadSucceeded = true;
    }

    /**
     * Lets subclasses specify when an external link should be opened in a Custom Tab.
     * @param link The URL to be opened.
     * @return True if the URL should be opened in a Custom Tab, else false.
     */
    public boolean shouldOpenExternalLinkInCustomTab(String link) {
        return false;
    }
}
