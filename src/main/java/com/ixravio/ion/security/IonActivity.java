package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;

import com.android.volley.RequestQueue;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Base activity of every Ion screen. It owns the screen's dialogs, sends its requests through the
 * application's request queue under a tag unique to this activity, starts activities for a result
 * and hands the result to {@link #onActivityWithResult(ActivityResult)}.
 */
public abstract class IonActivity extends AppCompatActivity implements IonRequestContext {
    private static final String TAG = IonActivity.class.getSimpleName();

    /**
     * True once the first activity access has been taken. Clearing it makes the next access a
     * first one again.
     */
    public static boolean isFirstActivityAccessSet = false;

    /**
     * Whether screens may be captured. While false, {@link #enableSecureWindow()} marks the
     * window secure.
     */
    public static boolean allowInsecureWindowCapability = false;

    // Unique tag associated with all requests from this activity
    private final String queueTag = getClass().getCanonicalName() + UUID.randomUUID();

    private final ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onActivityWithResult);

    private ImageView splashView;

    protected DialogController dialogs;

    /**
     * @return the current activity when it is an IonActivity, otherwise null
     */
    public static IonActivity getCurrentIONBaseActivity() {
        IonApplication application = IonApplication.getInstance();
        Activity activity = application != null ? application.getCurrentActivity() : null;
        return activity instanceof IonActivity ? (IonActivity) activity : null;
    }

    /**
     * Returns true only for the first access since start (or since the flag was cleared) and
     * marks the access as taken.
     */
    public static synchronized boolean isFirstActivityAccess() {
        if (isFirstActivityAccessSet) {
            return false;
        }
        isFirstActivityAccessSet = true;
        return true;
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(final S request) {
        request.setTag(queueTag);

        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            queue.add(request);
        }
        return request;
    }

    @Override
    public Context getIonContext() {
        return this;
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    public DialogController getDialogs() {
        return dialogs;
    }

    /**
     * Starts an activity whose result comes back through {@link #onActivityWithResult(ActivityResult)}.
     */
    public void startActivityWithResult(final Intent intent) {
        resultLauncher.launch(intent);
    }

    public void startActivityWithResult(final Intent intent, final ActivityOptionsCompat options) {
        resultLauncher.launch(intent, options);
    }

    /**
     * Receives the result of an activity started with startActivityWithResult. No-op by default.
     */
    public void onActivityWithResult(final ActivityResult result) {
    }

    /**
     * Marks the window secure unless screen capture is allowed.
     */
    public void enableSecureWindow() {
        if (allowInsecureWindowCapability) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Shows the options menu in the action bar overflow even on devices with a menu key.
     */
    protected void forceOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            Logger.d(TAG, "Unable to force the overflow menu");
        }
    }

    /**
     * Covers the screen with the splash image, e.g. while the session is checked.
     */
    public void showSplash() {
        if (splashView == null) {
            splashView = new ImageView(this);
            splashView.setImageResource(com.ixravio.ion.ui.R.drawable.splash_screen);
            splashView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Swallows touches meant for the screen below.
            splashView.setClickable(true);
        }
        // setContentView drops the views added before it, so the splash is added again then.
        if (splashView.getParent() == null) {
            addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        splashView.setVisibility(View.VISIBLE);
        splashView.bringToFront();
    }

    public void hideSplash() {
        if (splashView != null) {
            splashView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogs = new DialogController(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards to the permission screen while required permissions are missing.
        PermissionActivity.checkPermissions(this);
    }

    @Override
    public void onDestroy() {
        // Cancel active and failed requests of this activity
        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            queue.cancelAll(queueTag);
        }
        RequestHelper.cancelPendingFailedRequests(queueTag);
        if (dialogs != null) {
            dialogs.cleanup();
        }
        super.onDestroy();
    }
}
