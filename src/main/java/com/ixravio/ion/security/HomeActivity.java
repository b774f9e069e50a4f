package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.ixravio.ion.imaging.capture.CameraLaunchManager;
import com.ixravio.ion.webview.IonWebView;

import java.lang.ref.WeakReference;

/**
 * This is an example of an implementation of an application specific android home activity.
 *
 * The application may extend or implement android life cycle functions; block or playful application code may be used here
 * to handle user navigation flows and activities.
 *
 * The integrator may name this class however they wish to.
 */
public class HomeActivity extends IonAuthnActivity {
    /**
     * The home screen whose camera launch receivers are registered. A relaunched home screen is
     * created before the old one is destroyed.
     */
    private static WeakReference<HomeActivity> cameraLaunchHost = new WeakReference<>(null);

    /**
     * The signed-in tenant's page. Its messages (camera, security settings, lock, logout) reach the
     * app through the bridge the view registers, and the answers go back to it.
     */
    private IonWebView homeWebView;

    /**
     * Logout is handed to the shared authentication manager with this activity.
     */
    void onLogoutButtonClick (final View view) {
        getAuthenticationManager().logout(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the button lookup returns null.
        setContentView(R.layout.home_activity_screen);

        final AppCompatButton logoutButton = findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(v -> onLogoutButtonClick(v));
        homeWebView = findViewById(R.id.homeWebView);
        // Page messages asking for the camera open it from here.
        CameraLaunchManager.getInstance().registerForCameraLaunch(this);
        cameraLaunchHost = new WeakReference<>(this);
    }

    @Override
    public void onAuthnResume() {
        super.onAuthnResume();
        // Loaded once the user is signed in, from the address the API calls use.
        if (homeWebView.getUrl() == null) {
            homeWebView.loadUrl(getBaseUrl());
        }
    }

    @Override
    public void onDestroy() {
        if (cameraLaunchHost.get() == this) {
            CameraLaunchManager.getInstance().unregisterForCameraLaunch();
        }
        homeWebView.destroy();
        super.onDestroy();
    }
}
