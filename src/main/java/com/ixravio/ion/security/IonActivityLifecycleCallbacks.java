/*
 * Tracks the app's current activity and its foreground state for IonApplication through activity
 * lifecycle callbacks. Each resume records the activity as current and marks the app as in the
 * foreground. A pause clears the current activity, while create and start fill it only when none
 * is held. When a stop finds no current activity, meaning no resume followed the last pause, the
 * app is marked as in the background; handleAppStateChange broadcasts only when the state actually
 * changes.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;

import java.lang.ref.WeakReference;

public class IonActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = IonActivityLifecycleCallbacks.class.getSimpleName();
    protected IonApplication ionApplication;

    public IonActivityLifecycleCallbacks(IonApplication app) {
        this.ionApplication = app;
    }

    private void log(Activity activity, String message) {
        Logger.d(activity.getClass().getSimpleName(), message);
    }

    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
        log(activity, "onActivityCreated");
        // Only an empty or collected reference is filled here, so a newly created activity does
        // not displace one that is already resumed.
        if (ionApplication.currentWeakActivity == null || ionApplication.currentWeakActivity.get() == null) {
            ionApplication.currentWeakActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "onActivityDestroyed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "onActivityPaused");
        ionApplication.currentWeakActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // appDisplayed is static, so APP_DISPLAYED is reported once per process, on the first
        // resume.
        if (!IonApplication.appDisplayed) {
            IonApplication.appDisplayed = true;
            OrionEventReporterFactory.getInstance().reportEvent("APP_DISPLAYED",
                    "GENERAL", null);
        }

        // Marks the app in the foreground and triggers background state change broadcast for authn lifecycle
        ionApplication.handleAppStateChange(false);
        log(activity, "onActivityResumed");
        // Set current activity weak reference
        ionApplication.currentWeakActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        log(activity, "onActivitySaveInstanceState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log(activity, "onActivityStarted");
        if (ionApplication.currentWeakActivity == null || ionApplication.currentWeakActivity.get() == null) {
            ionApplication.currentWeakActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log(activity, "onActivityStopped");

        // When the user moves between activities, the new one resumes before the old one stops, so
        // this value stays non-null and the app remains in the foreground.
        if (ionApplication.getCurrentActivity() == null) {
            Logger.d(TAG, "Activity is currently null, putting the app in background.");
            ionApplication.handleAppStateChange(true);
        }
    }
}
