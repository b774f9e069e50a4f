/*
 * Hosts PinEntryFragment for the change and create PIN flows. The mode comes from the static
 * PinEntryFragment.flowType, which callers set with setPinFlowType before launch. onCreate uses it
 * to decide on the up button, and onResume uses it to decide on an extra analytics event. The
 * fragment reference is captured in onAttachFragment. onStart then uses it to set up the dialog,
 * and onWindowFocusChanged uses it to enable editing.
 */
package com.ixravio.ion.security.authentication.pin;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.OrionEventReporterFactory;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.R;

public class PinEntryActivity extends IonAuthnActivity {

    private PinEntryFragment pinEntryFragment;

    private static final String TAG = PinEntryActivity.class.getSimpleName();

    /**
     * The getter and setter wrap a static field, so the value is shared by every PIN screen,
     * including PinUnlockActivity, and the last write wins.
     */
    public static PinEntryFragment.PinFlowType getPinFlowType() {
        return PinEntryFragment.flowType;
    }

    public static void setPinFlowType(PinEntryFragment.PinFlowType flowType) {
        PinEntryFragment.flowType = flowType;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Assumes any attached fragment is a PinEntryFragment; a fragment of another type throws
        // ClassCastException here.
        pinEntryFragment = (PinEntryFragment) fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class runs its
        // own onCreate.
        sSOTracking = false;
        super.onCreate(savedInstanceState);
        forceOverflowMenu();
        setContentView(R.layout.pin_activity_screen);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getSupportActionBar().setElevation(0);
            // The up arrow is shown for every flow except PinUnlock.
            getSupportActionBar().setDisplayHomeAsUpEnabled(getPinFlowType() != PinEntryFragment.PinFlowType.PinUnlock);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow takes the same path as the device back button.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        OrionEventReporterFactory.getInstance().reportEvent("PIN_PAD_DISPLAYED", "SECURITY", null);
        // The create flow reports the setup message event as well, on every resume, not only the
        // first.
        if (getPinFlowType() == PinEntryFragment.PinFlowType.PinCreate) {
            OrionEventReporterFactory.getInstance().reportEvent("PIN_SETUP_MESSAGE_WILL_DISPLAY", "SECURITY", null);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onAttachFragment having already set pinEntryFragment; without an attached
        // fragment this call throws NullPointerException.
        pinEntryFragment.setupDialog();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.d(TAG, "onWindowFocusChanged() hasFocus " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Editing is enabled only when the window gains focus; losing focus leaves the fragment as
        // it is.
        if (hasFocus) {
            pinEntryFragment.enableEditing();
        }
    }

}
