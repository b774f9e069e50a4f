/*
 * Bridges JavaScript in a web view to local broadcasts within the app. Incoming JSON is parsed
 * into a JSMessage, and the raw text is broadcast under an action built from the message type,
 * along with this instance's tag and a log flag. Responses travel back on one fixed action, with
 * the message serialized as JSON. Both directions go through LocalBroadcastManager, and each
 * intent's package is set to this app.
 */
package com.ixravio.ion.webview;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class JSMessageInterface {
    public static final String TAG = JSMessageInterface.class.getSimpleName();

    public static final String JS_MESSAGE = "com.ixravio.ion.jsMessage.";
    public static final String JS_MESSAGE_BODY = "com.ixravio.ion.jsMessageBody";
    public static final String JS_MESSAGE_TAG = "com.ixravio.ion.jsMessageTag";
    public static final String CAPABILITY_MESSAGE = "CapabilityDiscovery";
    public static final String STATUS_CODE_MESSAGE = "httpStatusReceived";
    public static final String LOCK_MESSAGE = "AuthenticationLock";
    public static final String LOGOUT_MESSAGE = "AuthenticationLogout";
    public static final String SECURITY_SETTINGS_MESSAGE = "AuthenticationShowSecuritySettings";
    public static final String JS_MESSAGE_RESPONSE = "com.ixravio.ion.jsMessageResponse";
    public static final String STATUS_CODE_KEY = "statusCode";
    public static final String JS_MESSAGE_SHOULD_LOG = "com.ixravio.ion.jsMessageShouldLog";

    private final Context context;
    private final String tag;

    /**
     * When JavaScript calls with a single argument, logging defaults to on.
     */
    @JavascriptInterface
    public void sendMessage(final String jsonMessage) {
        sendMessage(jsonMessage, true);
    }

    @JavascriptInterface
    public void sendMessage(final String jsonMessage, final boolean shouldLog) {
        if (shouldLog) {
            Logger.d(TAG, "Received js message: " + jsonMessage);
        }
        // A fresh Gson with the custom deserializer is built on every call; nothing is cached
        // between messages.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(JSMessage.class, new NullSafeJSMessageDeserializer());
        final JSMessage message = GsonInstrumentation.fromJson(gsonBuilder.create(), jsonMessage, JSMessage.class);
        // When parsing yields null, no broadcast is sent. Malformed JSON instead throws from
        // fromJson before this check is reached.
        if (message == null) {
            return;
        }

        // The action is the prefix plus the message type, so a type of "AuthenticationLock" gives
        // "com.ixravio.ion.jsMessage.AuthenticationLock". Receivers must register for that full
        // action string.
        final Intent intent = new Intent(JS_MESSAGE + message.getMessageType());
        // The body is the original JSON text, not a re-serialized message, so receivers must parse
        // it themselves.
        intent.putExtra(JS_MESSAGE_BODY, jsonMessage);
        intent.putExtra(JS_MESSAGE_TAG, tag);
        intent.setPackage(context.getPackageName());
        // The log flag travels with the intent, so receivers see the same choice the caller made.
        intent.putExtra(JS_MESSAGE_SHOULD_LOG, shouldLog);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public JSMessageInterface(final Context context, final String tag) {
        this.context = context;
        this.tag = tag;
    }

    public static void sendResponse(final Context context, final String tag, final JSMessage message) {
        sendResponse(context, tag, message, true);
    }

    public static void sendResponse(final Context context, final String tag, final JSMessage message, final boolean shouldLog) {
        // Every response shares this one action, so receivers tell responses apart by the tag
        // extra.
        final Intent intent = new Intent(JS_MESSAGE_RESPONSE);
        intent.putExtra(JS_MESSAGE_TAG, tag);
        // Unlike incoming messages, the response is serialized with a plain Gson that has no
        // custom adapter.
        intent.putExtra(JS_MESSAGE_BODY, GsonInstrumentation.toJson(new Gson(), message));
        intent.setPackage(context.getPackageName());
        intent.putExtra(JS_MESSAGE_SHOULD_LOG, shouldLog);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
