/*
 * Sends a WebView's JavaScript console output to the app Logger, and decides how alert, confirm
 * and before-unload dialogs are handled. Each console message is formatted once, then logged at a
 * Logger level chosen from its message level. One build setting, read at construction, decides for
 * all three dialog callbacks whether the WebView shows its own dialog or the dialog is confirmed
 * silently.
 */
package com.ixravio.ion.util;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

/**
 * A WebChromeClient that logs console messages.
 */
public class ConsoleReportingWebChromeClient extends WebChromeClient {

    private static final String TAG = ConsoleReportingWebChromeClient.class.getSimpleName();

    /**
     * The WebViewClient that is responsible for this client.
     */
    @NonNull
    private final WebViewClient client;

    /**
     * The webView that is responsible for this client.
     */
    @NonNull
    private final WebView webView;

    private final boolean enableWebViewAlerts;


    public ConsoleReportingWebChromeClient(@NonNull WebViewClient client, @NonNull WebView webView) {
        this.client = client;
        this.webView = webView;
        // The setting is read once per client. A missing value, or any text other than "true"
        // (case ignored), means dialogs are confirmed silently.
        String enableWebViewAlertsString = IonApplication.getInstance().getBuildSettings().getValue("enableWebviewAlerts");
        enableWebViewAlerts = enableWebViewAlertsString != null && Boolean.parseBoolean(enableWebViewAlertsString);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String logMessage = consoleMessage.messageLevel() + ": " + consoleMessage.message() + " -- From JS on line " + consoleMessage.lineNumber()
                + " of " + consoleMessage.sourceId();

        switch (consoleMessage.messageLevel()) {
            case ERROR:
                Logger.e(TAG, logMessage);
                break;
            case DEBUG:
                Logger.d(TAG, logMessage);
                break;
            case LOG:
                Logger.i(TAG, logMessage);
                break;
            case TIP:
                Logger.v(TAG, logMessage);
                break;
            case WARNING:
                Logger.w(TAG, logMessage);
                break;
            // Any other level is still logged as an error, followed by a second line that names
            // the unexpected level.
            default:
                Logger.e(TAG, logMessage);
                Logger.e(TAG, "ConsoleMessage.messageLevel value: " + consoleMessage.messageLevel() + " is not a valid " +
                        "value.");
        }

        // Returning true marks the message as handled, so the WebView does not also write it to
        // its own log.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // With the setting on, returning false lets the WebView show its default dialog. With it
        // off, the result is confirmed and true is returned, so no dialog appears and the page
        // continues as if OK were pressed.
        if (enableWebViewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        }
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        if (enableWebViewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        }
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (enableWebViewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        }
        result.confirm();
        return true;
    }

}
