package com.ixravio.ion.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;

import java.net.HttpURLConnection;

/**
 * This WebViewClient forwards load events and errors to a {@link WebViewListenerBase} and opens
 * outside URLs in a custom tab when the listener asks for it.
 */
public class IonWebViewClient extends WebViewClient {
  /**
   * The error code that is returned in {@link WebViewListenerBase#onHttpStatusResponse(int)}
   * methods when there are errors that are by themselves unhandled.
   */
  public final static int UNHANDLED_CONNECTION_ERROR = -215;

  static final String TAG = IonWebViewClient.class.getSimpleName();

  private WebViewListenerBase webViewListener;

  private final Context context;

  /**
   * Default constructor for the web view client.
   *
   * @param context The current activity context.
   * @param webViewListener The listener to attach to the client.
   */
  public IonWebViewClient(Context context, WebViewListenerBase webViewListener) {
    this.context = context;
    this.webViewListener = webViewListener;
  }

  /**
   * Cleans up the dialogs of the current activity.
   *
   * @param dialog not used.
   * @param which not used.
   */
  public static void onDialogCleanupClick(DialogInterface dialog, int which) {
    // Static with the DialogInterface.OnClickListener signature so it can be passed as a method
    // reference. Both arguments are ignored.
    cleanupDialogs(dialog, which);
  }

  /**
   * Handles a web view error by dispatching the relevent http status response to the web view
   * listener. These responses are handled by invoking the onHttpStatusResponse call on the connected
   * web view listener.
   *
   * @param errorCode The error code recieved in the onReceivedError method.
   * @param failingUrl The url that failed.
   * @param description A description of the failure.
   */
  private void handleError(int errorCode, String failingUrl, String description) {
    Logger.w(TAG, "handleError:" + errorCode + " description: " + description + " Failing Url: " + failingUrl);

    // Timeout, host lookup and connect errors reach the listener as HTTP 408
    // (HTTP_CLIENT_TIMEOUT). Every other error code reaches it as UNHANDLED_CONNECTION_ERROR,
    // -215.
    if(webViewListener != null ){
      // there are various reasons why we may have an error. We need to handle ones that involve
      // connectivity separately from others.
      if(errorCode == WebViewClient.ERROR_TIMEOUT ||
         errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
         errorCode == WebViewClient.ERROR_CONNECT) {
        webViewListener.onHttpStatusResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
      } else {
        // report rest of the errors as unhandled connection errors.
        webViewListener.onHttpStatusResponse(UNHANDLED_CONNECTION_ERROR);
      }
    }
  }

  /**
   * All done, clean up any Progress or Alert dialogues that we have up
   *
   * @param dialog not used
   * @param which not used
   */
  private static void cleanupDialogs(DialogInterface dialog, int which) {
    // Acts on the current activity's dialogs, not on the dialog passed in.
    final IonActivity activity = IonActivity.getCurrentIONBaseActivity();
    activity.getDialogs().cleanup();
  }

  /**
   * Getter for the web view listener.
   *
   * @return the current web view listener
   */
  public WebViewListenerBase getWebViewListener() {
    return webViewListener;
  }

  /**
   * Ensures that an activity launched via a URL change in the framework uses the CustomTabs API
   * to open the URL.
   *
   * @param url The URL to prepare the customTabs for.
   */
  public void launchURL(String url) {
    // Throws ActivityNotFoundException when nothing can handle the intent;
    // shouldOverrideUrlLoading() catches it.
    CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
    intent.launchUrl(context, Uri.parse(url));
  }

  /**
   * Called when the framework attempts to load a resource.
   *
   * @param view The framework host view
   * @param url The URL to load
   */
  @Override
  public void onLoadResource(WebView view, String url) {
    Logger.d(TAG, "onLoadResource " + url);

    // Test for active network connections...
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean connected = false;
    if (connectivityManager != null) {
      NetworkInfo info = connectivityManager.getActiveNetworkInfo();
      connected = info != null && info.isConnected();
    }
    if (connected) {
      super.onLoadResource(view, url);
    } else {
      Logger.d(TAG, "no connectivity, calling onReceivedError");
      String description = "no connection"; // A generic error message
      // This class does not override the four-argument onReceivedError(), so handleError() is
      // called explicitly to report the failure to the listener as 408. The superclass handler is
      // skipped while offline.
      onReceivedError(view, WebViewClient.ERROR_CONNECT, description, url);
      handleError(WebViewClient.ERROR_CONNECT, url, description);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url){
    Logger.w(TAG, "onPageFinished");
    if(webViewListener != null) {
      // The listener hears of the finished page before the superclass does.
      webViewListener.onPageFinished();
    }
    super.onPageFinished(view, url);
  }

  /**
   * Notify the host application that a request to automatically authenticate using a
   * client certificate has been received.
   */
  @Override
  public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
    Logger.e(TAG, "onReceivedClientCertRequest");
    super.onReceivedClientCertRequest(view, request);
  }

  /**
   * Notifies the host application of an error that occured during the load of the request.
   * @param view The host view
   * @param request The request that is causing the error.
   * @param error The error in question.
   */
  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
     Logger.w(TAG, "onReceivedError called");
    // A null error skips handleError(). A missing request or URL is logged as "unknown".
    if(error != null) {
      handleError(error.getErrorCode(), request != null && request.getUrl() != null ? request.getUrl().toString() : "unknown",
        error.getDescription().toString());
    }
    super.onReceivedError(view, request, error);
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    Logger.w(TAG, "onReceivedSslError " + error);
    super.onReceivedSslError(view, handler, error);
  }

  /**
   * Sets the web view listener.
   *
   * @param newListener The listener to set.
   */
  public void setWebViewListener(WebViewListenerBase newListener) {
    webViewListener = newListener;
  }

   /**
   * Opens URLs outside the base url in a custom tab when the listener asks for it.
   *
   * @param view Host view
   * @param webResourceRequest Request to override
   * @return true when the URL was handled here, false to let the WebView load it
   */
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
    // A null request or URL leaves this null, which skips the custom tab path and returns false.
    String url = (webResourceRequest != null) ? ((webResourceRequest.getUrl() != null) ? webResourceRequest.getUrl().toString() : null ) : null;
    Logger.d(TAG, "shouldOverrideUrlLoading: " + url);

    if (webViewListener != null) {
      String baseAddress = IonApplication.getInstance().getBaseUrl();
      // For outside URL, launch URL in custom tab
      if (baseAddress != null && url != null && !url.startsWith(baseAddress)
          && webViewListener.shouldOpenExternalLinkInCustomTab(url)) {
        try {
          // Launch the chrome custom tab (some apps may override and launch a standard activity if they
          // do not want to leverage the custom tabs hosted by the chrome application.

          launchURL(url);
        } catch(ActivityNotFoundException e) {
          // The user may not have chrome
          OrionEventReporterFactory.getInstance().reportException(e, null);

          IonActivity activity = IonActivity.getCurrentIONBaseActivity();
          activity.getDialogs().showChromeMissingError((dialog, which) -> cleanupDialogs(dialog, which));
        }
        // Returns true even when the launch failed, so the WebView never loads the outside URL
        // itself.
        return true;
      }
    }
    // No listener, or an inside URL: the WebView loads it normally.
    return false;
  }
}
