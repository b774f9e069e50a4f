package com.ixravio.ion.webview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonResponseHandler;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.util.ConsoleReportingWebChromeClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This specialized {@link WebView} controls the lifecycle of the underlying web application, and provides
 * some basic error handling and injection hooks.
 */
@Instrumented
public class IonWebView extends WebView {
  private static final String TAG = IonWebView.class.getSimpleName();

  /**
   * Milliseconds the progress dialog stays up in showProgressAfterPause(); 2000 is two seconds.
   */
  private static final long SHOW_PROGRESS_INTERVAL = 2000;

  /**
   * Drives the retry cycle in handleError(). While false, the next error reloads once
   * automatically; while true, the next error shows the error view. It is cleared again after a
   * load that finishes without error.
   */
  boolean showManualRetryViewOnError = false;
  boolean errorOccurred = false; // set when handleError() is called, reset when a new url is loaded

  /**
   * True when the keyboard should have the dictation button enabled. Defaults to true, set to false for
   * keyboards where dictation is not appropriate, e.g. in password fields.
   */
  private boolean allowDictation = true;

  /**
   * True to show a progress dialog the next time this view gains window focus, false otherwise.
   */
  private boolean doProgressAfterPause = false;

  // tag used to identify responses that originate from this webview.
  private final String tag = UUID.randomUUID().toString();

  // loading view shown when page is loading.
  FrameLayout progressBarContainer;
  // Error view shown when error occurs when loading content in webview.
  RelativeLayout errorViewContainer;

  /**
   * Created in init(), which every constructor calls. Methods that dereference it rely on that.
   */
  IonWebViewClient webViewClient;

  private IonResponseHandler ionResponseHandler;

  public static final String ANDROID_CLIENT_HEADER = "Android-1.0.0";
  public static final String CLIENT_ID_HEADER = "IXRAVIO-CLIENT-ID";

  /**
   * Message type for capabilities.
   */
  public static final String MESSAGE_CAPABILITIES = "capabilities";

  public static final String MESSAGE_HEADERS = "headers";
  private static final String CLIENT_SOURCE = "client";
  /**
   * Calls the page's refresh handler only when window.ionErrors and its refreshHandler exist. The
   * loose != null test also passes over undefined, so pages without them do not throw.
   */
  protected static final String FOCUS_COMMAND = "if ((window.ionErrors != null) && (window.ionErrors.refreshHandler != null))" +
    " {window.ionErrors.refreshHandler();}";

  /**
   * Default constructor
   *
   * @param context The main activity context.
   */
  public IonWebView(Context context) {
    super(context);
    init();
  }

  /**
   * Default constructor.
   *
   * @param context The main activity context
   * @param attributeSet Attributes for the webview.
   */
  public IonWebView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    init();
  }

  /**
   * Initialize webview in case they did not call with a listener
   */
  @SuppressLint("addJavascriptInterface")
  public void init(){
    Logger.i(TAG, "using default WebViewListenerBase. Override with setWebViewListener(WebViewListenerBase)");
    init(new WebViewListenerBase());
  }

  /**
   * Sets up the settings for the WebView. This is called by the constructors.
   *
   * @param webViewListener The listener to setup the webview with for callbacks.
   */
  @SuppressLint("SetJavaScriptEnabled")
  public void init(WebViewListenerBase webViewListener) {
    getSettings().setJavaScriptEnabled(true); // Enable javascript support for the webview
    getSettings().setAllowFileAccess(false); // Disable file access
    getSettings().setUseWideViewPort(true); // Set to wide-viewport size mode
    getSettings().setLoadWithOverviewMode(true); // Load pages so that they are zoomed out
    getSettings().setBuiltInZoomControls(true); // Enables zoom functionality
    getSettings().setDisplayZoomControls(false); // Do not display the on screen zoom controls
    getSettings().setSupportZoom(true); // Enable zoom functionality
    getSettings().setDomStorageEnabled(true);

    if (webViewListener != null) {
      webViewListener.setHostView(this);
    }

    // If application is running within an security context, cache a reference to the response handler.
    IonApplication application = IonApplication.getInstance();
    // ionResponseHandler stays null outside an authenticated application, or when the manager has
    // no handler. httpStatusReceiver checks for null.
    if (application != null && application instanceof IonAuthnApplication) {
      AuthenticationManager manager = IonAuthnApplication.getInstance().getAuthenticationManager();
      if (manager != null && manager.getResponseHandler() != null) {
        ionResponseHandler = manager.getResponseHandler();
      }
    }

    webViewClient = new IonWebViewClient(getContext(), webViewListener);
    ConsoleReportingWebChromeClient chromeClient = new ConsoleReportingWebChromeClient(webViewClient, this);
    setWebChromeClient(chromeClient);
    setWebViewClient(webViewClient);
    // Exposes JSMessageInterface to page script as window.Android. It is given this view's tag so
    // that replies can be routed back to this view only.
    addJavascriptInterface(new JSMessageInterface(this.getContext(), tag), "Android");

    // LocalBroadcastManager keeps strong references to these receivers until destroy() unregisters
    // them.
    LocalBroadcastManager.getInstance(this.getContext())
      .registerReceiver(jsMessageResponseReceiver, new IntentFilter("com.ixravio.ion.jsMessageResponse"));
    LocalBroadcastManager.getInstance(this.getContext())
      .registerReceiver(httpStatusReceiver, new IntentFilter("com.ixravio.ion.jsMessage.httpStatusReceived"));
    LocalBroadcastManager.getInstance(this.getContext())
      .registerReceiver(capabilityDiscoverMessageReceiver, new IntentFilter("com.ixravio.ion.jsMessage.CapabilityDiscovery"));

    // The authentication receivers are registered only in an authenticated application, because
    // their handlers call IonAuthnApplication.getInstance() directly.
    if (IonApplication.getInstance() instanceof IonAuthnApplication) {
      LocalBroadcastManager.getInstance(this.getContext())
        .registerReceiver(authenticationLockMessageReceiver,
          new IntentFilter("com.ixravio.ion.jsMessage.AuthenticationLock"));
      LocalBroadcastManager.getInstance(this.getContext())
        .registerReceiver(authenticationLogoutMessageReceiver,
          new IntentFilter("com.ixravio.ion.jsMessage.AuthenticationLogout"));

      LocalBroadcastManager.getInstance(this.getContext())
        .registerReceiver(authenticationShowSecurityMessageReceiver,
          new IntentFilter("com.ixravio.ion.jsMessage.AuthenticationShowSecuritySettings"));
    }
  }

  /**
   * Loads the url with the client id header.
   *
   * @param url The url to load.
   */
  @Override
  public void loadUrl(String url) {
    loadUrl(url, Collections.singletonMap(CLIENT_ID_HEADER, ANDROID_CLIENT_HEADER));
  }

  /**
   * Loads the url, adding the client id header when it is missing, and shows the loading view
   * for urls that are not javascript urls.
   *
   * @param url The url to load.
   * @param additionalHttpHeaders The headers to send with the request.
   */
  @Override
  public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    // Clears the error from any earlier load so handleOnPageFinished() can reset the retry state
    // after this one succeeds.
    errorOccurred = false;
    // A null map is replaced. A caller's map without the client header gets it added in place. An
    // existing CLIENT_ID_HEADER value is sent unchanged.
    if (additionalHttpHeaders == null) {
      additionalHttpHeaders = Collections.singletonMap(CLIENT_ID_HEADER, ANDROID_CLIENT_HEADER);
    } else if (!additionalHttpHeaders.containsKey(CLIENT_ID_HEADER)) {
      additionalHttpHeaders.put(CLIENT_ID_HEADER, ANDROID_CLIENT_HEADER);
    }
    // Clears the listener's success state before the new load starts.
    if (webViewClient.getWebViewListener() != null) {
      webViewClient.getWebViewListener().resetLoadSucceeded();
    }
    // javascript: URLs run script in the current page without starting a page load, so no
    // onPageFinished would hide a loading view shown for them.
    if (!URLUtil.isJavaScriptUrl(url)) {
      Logger.i(TAG, "not a javascript url. Showing loading view.");
      showLoadingView();
    }
    super.loadUrl(url, additionalHttpHeaders);
  }

  /**
   * Sends the message to the web application and logs it.
   *
   * @param message The message to send.
   */
  public void sendJavaScriptMessage(JSMessage message) {
    sendJavaScriptMessage(message, true);
  }

  /**
   * Sends the message to the web application with the client as its source.
   *
   * @param message The message to send.
   * @param logFrameworkMetrics whether or not to log the message being sent.
   */
  public void sendJavaScriptMessage(JSMessage message, boolean logFrameworkMetrics) {
    // Always overwrites any source already set on the message.
    message.setSource(CLIENT_SOURCE);
    sendJavaScriptMessage(GsonInstrumentation.toJson(new Gson(), message), logFrameworkMetrics);
  }

  /**
   * Sends a JSON message to the web application through window.ionClient.messaging.
   *
   * @param json the JSON message.
   * @param logFrameworkMetrics whether or not to log the message being sent.
   */
  private void sendJavaScriptMessage(String json, boolean logFrameworkMetrics) {
    if (logFrameworkMetrics) {
      Logger.d(TAG, "Sending js response: " + json);
    }

    // The JSON is spliced in as a script object literal, so it must be a complete JSON value. The
    // page must define window.ionClient.messaging. The null callback discards the result.
    evaluateJavascript("window.ionClient.messaging.sendMessage(" + json + ");", null);
  }

  /**
   * Responds to capability discovery messages.
   */
  private final BroadcastReceiver capabilityDiscoverMessageReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // This receiver does not check the message tag, so every registered view answers each
      // discovery broadcast.
      String messageBody = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
      JSMessage message = GsonInstrumentation.fromJson(new Gson(), messageBody, JSMessage.class);
      Boolean logFrameworkMetrics = intent.getBooleanExtra("com.ixravio.ion.jsMessageShouldLog", true);
      // The reply reuses the request's messageId so the page can match it to its request.
      sendCapabilityResponse(message.getMessageId(), logFrameworkMetrics);
    }
  };

  /**
   * Responds to authentication lock broadcasts
   */
  private final BroadcastReceiver authenticationLockMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      IonActivity activity = IonActivity.getCurrentIONBaseActivity();
      IonAuthnApplication.getInstance().getAuthenticationManager().lockSession(activity);
    }
  };

  /**
   * Responds to authentication logout broadcasts
   */
  private final BroadcastReceiver authenticationLogoutMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      IonActivity activity = IonActivity.getCurrentIONBaseActivity();
      IonAuthnApplication.getInstance().getAuthenticationManager().userInitiatedLogout(activity);
    }
  };

  /**
   * Responds to authentication show security broadcasts
   */
  private final BroadcastReceiver authenticationShowSecurityMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      IonActivity activity = IonActivity.getCurrentIONBaseActivity();
      if (activity != null) {
        activity.startActivity(new Intent(activity, SecuritySettingsActivity.class));
      }
    }
  };

  /**
   * Adds the application's capabilities into the framework capabilities object. With Gson's
   * JsonObject.add, an application entry whose name already exists replaces the framework entry.
   * The whole framework object is sent as metadata.
   */
  public void sendCapabilityResponse(String messageId, Boolean logFrameworkMetrics) {
    IonApplication application = IonApplication.getInstance();
    JSMessage message;
    final JsonObject frameworkCapabilities = application.getFrameworkJSCapabilities();
    final JsonObject capabilities = (JsonObject) frameworkCapabilities.get("capabilities");

    HashMap<String, Boolean> map = application.getApplicationJSCapabilities();
    // A null map means the application adds no capabilities.
    if (map != null) {
      for (Map.Entry<String, Boolean> singleEntry : map.entrySet()) {
        capabilities.add(singleEntry.getKey(), new JsonPrimitive(singleEntry.getValue()));
      }
    }

    message = new JSMessage();
    message.setMessageId(messageId);
    message.setMessageType("CapabilityDiscovery");
    Gson gson = new Gson();
    message.setMetaData(frameworkCapabilities);
    message.setSuccess(true);
    message.setSource(CLIENT_SOURCE);

    sendJavaScriptMessage(GsonInstrumentation.toJson(gson, message), logFrameworkMetrics);
  }

  public void setAllowDictation(boolean allowDictation) {
    this.allowDictation = allowDictation;
  }

  public void setDoProgressAfterPause(boolean doProgressAfterPause) {
    this.doProgressAfterPause = doProgressAfterPause;
  }

  /**
   * Makes this view the listener's host so that showLoadingView() acts for it.
   */
  public void setWebViewListener(WebViewListenerBase listener) {
    webViewClient.setWebViewListener(listener);
    if (listener != null) {
      listener.setHostView(this);
    }
  }

  /**
   * Shows a progress dialog for 2 seconds when requested with {@link #setDoProgressAfterPause(boolean)}.
   */
  public void showProgressAfterPause() {
    // One-shot: the flag is cleared once the dialog is shown, so later focus gains do nothing
    // until it is set again.
    if(doProgressAfterPause) {
      final IonActivity activity = IonActivity.getCurrentIONBaseActivity();
      if(activity != null && activity.getDialogs() != null) {
        Logger.d(TAG, "Showing webview progress dialog");
        activity.getDialogs().showProgressDialog();

        // Only show it once per request
        setDoProgressAfterPause(false);

        // Hides the dialog after SHOW_PROGRESS_INTERVAL whether or not the page has finished
        // loading.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            Logger.d(TAG, "Hiding webview progress dialog from UI thread");
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                activity.getDialogs().hideProgressDialog();
              }
            });
          }
        }, SHOW_PROGRESS_INTERVAL);
      }
    }
  }

  /**
   * Retries the load once, and shows an error view with a retry button if it fails again.
   */
  public void handleError() {
    // The first error sets showManualRetryViewOnError and reloads. If that reload fails too, the
    // flag is cleared and the error view is shown. A failure after the manual retry button
    // therefore gets one more automatic reload before the error view returns.
    errorOccurred = true;
    if (showManualRetryViewOnError) {
      Logger.w(TAG, "handleError() showing default error handling view");
      showManualRetryViewOnError = false;
      if (errorViewContainer == null) {
        // Inflated once without attaching, added as a child, and afterwards only made visible
        // again.
        errorViewContainer = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.webview_error, IonWebView.this, false);
        errorViewContainer.findViewById(R.id.retryButton).setOnClickListener(errorRetryOnClickListener);
        addView(errorViewContainer);
      } else {
        errorViewContainer.setVisibility(View.VISIBLE);
      }
    } else {
      Logger.w(TAG, "handleError() is automatically retrying load once");
      showManualRetryViewOnError = true;
      reload();
    }
  }

  /**
   * Hides the loading view and, when no error occurred, resets the automatic retry.
   */
  public void handleOnPageFinished() {
    Logger.d(TAG, "handleOnPageFinished()");

    // page has finished loading remove progress bar
    if (progressBarContainer != null) {
      progressBarContainer.setVisibility(View.GONE);
    }

    // errorOccurred is cleared only by loadUrl(), not by reload(), so the retry state is reset
    // only after an error-free load.
    if (!errorOccurred) {
      showManualRetryViewOnError = false;
    }
  }

  /**
   * If allowDictation is false, set the private ime option "nm" (no microphone), which will hide the dictation button.
   */
  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    if (!allowDictation) {
      outAttrs.privateImeOptions = "nm";
    }
    return super.onCreateInputConnection(outAttrs);
  }

  /**
   * Sends the web application a focus event when the view gains window focus, and shows the progress
   * dialog if it was requested.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    Logger.d(TAG, "onWindowFocusChanged()");
    if(hasWindowFocus) {
      Logger.d(TAG, "onWindowFocusChanged() sending webview a focus event");
      // Notifies the page before the progress dialog check and before the superclass handles
      // focus.
      evaluateJavascript(FOCUS_COMMAND, null);
      showProgressAfterPause();
    }
    super.onWindowFocusChanged(hasWindowFocus);
  }

  /**
   * Brings up loading view if not already shown
   */
  private void showLoadingView(){
    // Only the listener's current host view shows a loading view, since a listener can be moved to
    // another view by setHostView().
    if(webViewClient.getWebViewListener() != null && webViewClient.getWebViewListener().isHostView(this)) {
      Logger.i(TAG, "showLoadingView");
      if (progressBarContainer == null) {
        progressBarContainer = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.webview_loading, IonWebView.this, false);
        addView(progressBarContainer);
      } else {
        progressBarContainer.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Unregisters the broadcast receivers before the view is destroyed.
   */
  @Override
  public void destroy() {
    // Unregistered before super.destroy() so no broadcast reaches a destroyed WebView.
    LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(jsMessageResponseReceiver);
    LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(httpStatusReceiver);
    LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(capabilityDiscoverMessageReceiver);

    LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(authenticationLockMessageReceiver);
    LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(authenticationLogoutMessageReceiver);
    LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(authenticationShowSecurityMessageReceiver);
    super.destroy();
  }

  /**
   * a listener attached to error button for to retry the page if shown
   */
  private final OnClickListener errorRetryOnClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      Logger.i(TAG, "attempting to reload page");
      // showManualRetryViewOnError is already false here, so if this reload fails, handleError()
      // retries automatically once more.
      showLoadingView();
      if(errorViewContainer != null){
        errorViewContainer.setVisibility(View.GONE);
      }
      if(webViewClient.getWebViewListener() != null){
        // reset load succeeded for the new load
        webViewClient.getWebViewListener().resetLoadSucceeded();
      }
      reload();
    }
  };

  /**
   * Responds to http status received broadcasts
   */
  private final BroadcastReceiver httpStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Logger.d(TAG, "JSMessage HTTP Status broadcast receiver");
      // to ensure that we do not get spammed with js messages for different webviews
      // we will compare the received message tag to the message tag of this webview
      // if they do not match, this is intended for another web view so ignore, else handle.
      if (intent.getStringExtra("com.ixravio.ion.jsMessageTag") != null &&
        intent.getStringExtra("com.ixravio.ion.jsMessageTag").equals(tag)) {
        // Unlike jsMessageResponseReceiver, a status message without a tag is ignored here.
        String messageBody = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
        JSMessage message = GsonInstrumentation.fromJson(new Gson(), messageBody, JSMessage.class);

        JsonElement statusCodeJsElement = message.getMetaData().get("statusCode");

        if (statusCodeJsElement != null) {
          // statusCode must be numeric; Gson's getAsInt throws for other values.
          int status = statusCodeJsElement.getAsInt();
          Logger.d(TAG, "Handling a status code of = " + status);

          // handle http status code
          if (ionResponseHandler != null && IonActivity.getCurrentIONBaseActivity() != null) {
            // Uses this view's own context when it is an IonActivity, otherwise the current
            // activity. The guard above requires a current activity in both cases.
            ionResponseHandler.handleStatus(status, (getContext() instanceof IonActivity) ? (IonActivity) getContext() : IonActivity.getCurrentIONBaseActivity());
          }

          // let the web view listener know that a status response has been received
          if (webViewClient != null) {
            WebViewListenerBase listener = webViewClient.getWebViewListener();
            if (listener != null) {
              listener.onHttpStatusResponse(status);
            }
          }
        } else {
          Logger.w(TAG, "httpStatusReceived message without statusCode");
        }
      }
    }
  };

  /**
   * This broadcast receiver receives JS messages and sends them on to the web application.
   */
  private final BroadcastReceiver jsMessageResponseReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // to ensure that we do not get spammed with js messages for different webviews
      // we will compare the received message tag to the message tag of this webview
      // if they do not match, this is intended for another web view so ignore.
      // Messages without a tag are handled.
      String messageTag = intent.getStringExtra("com.ixravio.ion.jsMessageTag");
      // Untagged messages are delivered to every registered view; tagged ones only to the view
      // whose tag matches.
      if (messageTag != null && !tag.equals(messageTag)) {
        return;
      }
      final String messageBody = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
      boolean logFrameworkMetrics = intent.getBooleanExtra("com.ixravio.ion.jsMessageShouldLog", true);
      sendJavaScriptMessage(messageBody, logFrameworkMetrics);
    }
  };
}
