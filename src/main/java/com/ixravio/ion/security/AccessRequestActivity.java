package com.ixravio.ion.security;

import android.os.Bundle;

import com.ixravio.cameracapture.production.R;

/**
 * Tells a user without an access code how to get one. Opened from the access code screen.
 */
public class AccessRequestActivity extends IonActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.access_request_screen);
    }
}
