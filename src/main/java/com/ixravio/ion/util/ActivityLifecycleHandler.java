/*
 * Turns activity lifecycle changes into notification messages for a web view. Both methods build a
 * JSMessage of type "notification" whose metadata holds a "lifecycle" value of "active" or
 * "inactive", then send it through the given IonWebView.
 */
package com.ixravio.ion.util;

import android.util.Log;

import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessage;
import com.google.gson.JsonObject;

public class ActivityLifecycleHandler {

    private static final String TAG = ActivityLifecycleHandler.class.getSimpleName();
    /**
     * Both methods share these keys, so their messages differ only in the lifecycle value.
     */
    private static final String NOTIFICATION_TYPE = "notification";
    private static final String NOTIFICATION_PROPERTY = "lifecycle";

    public static void onActive(IonWebView ionWebView) {
        Log.d(TAG, "Activity Active");

        JSMessage jsMessage = new JSMessage();
        jsMessage.setMessageType(NOTIFICATION_TYPE);

        JsonObject metaData = new JsonObject();
        metaData.addProperty(NOTIFICATION_PROPERTY, "active");
        jsMessage.setMetaData(metaData);

        // The message is built and logged even when the web view is null. Only the send is
        // skipped, so no notification goes out.
        if (ionWebView != null) {
            ionWebView.sendJavaScriptMessage(jsMessage);
        }
    }

    public static void onInactive(IonWebView ionWebView) {
        Log.d(TAG, "Activity Inactive");

        JSMessage jsMessage = new JSMessage();
        jsMessage.setMessageType(NOTIFICATION_TYPE);

        JsonObject metaData = new JsonObject();
        metaData.addProperty(NOTIFICATION_PROPERTY, "inactive");
        jsMessage.setMetaData(metaData);

        if (ionWebView != null) {
            ionWebView.sendJavaScriptMessage(jsMessage);
        }
    }
}
