package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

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
     * Logout is handed to the shared authentication manager with this activity.
     */
    private void onLogoutButtonClick (final View view) {
        getAuthenticationManager().logout(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the button lookup returns null.
        setContentView(R.layout.home_activity_screen);

        final AppCompatButton logoutButton = findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(v -> onLogoutButtonClick(v));
    }
}
