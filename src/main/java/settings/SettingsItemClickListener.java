/*
 * Handles a tap on a settings list row by reading the row's text1 label and comparing it, in a
 * fixed order, with six labels supplied at construction. The three PIN actions and lock start
 * their action and then finish the activity. About opens a new screen and logout starts logout,
 * and both return without finishing. A label that matches none of the six also finishes the
 * activity.
 */
package settings;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.authentication.pin.PinManager;

public final class SettingsItemClickListener implements AdapterView.OnItemClickListener {
    public final String changePinLabel;
    public final String createPinLabel;
    public final String deletePinLabel;
    public final String aboutLabel;
    public final String lockLabel;
    public final String logoutLabel;
    public final SettingsActivity activity;

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        int defaultIndex = SettingsActivity.DEFAULT_INDEX;
        SettingsActivity settingsActivity = this.activity;
        // The row layout must contain android.R.id.text1, or findViewById returns null and this
        // throws. Matching uses the displayed text, so the labels passed in must equal what the
        // rows show.
        String label = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
        String createPin = this.createPinLabel;
        if (label.equals(createPin)) {
            // The PinManager is fetched on every click rather than kept in a field.
            PinManager.Factory.get().startCreatePin(settingsActivity);
        } else {
            String changePin = this.changePinLabel;
            if (label.equals(changePin)) {
                PinManager.Factory.get().startChangePin(settingsActivity);
            } else {
                String deletePin = this.deletePinLabel;
                if (label.equals(deletePin)) {
                    PinManager.Factory.get().startDeletePin(settingsActivity);
                } else {
                    String about = this.aboutLabel;
                    if (label.equals(about)) {
                        settingsActivity.startActivity(new Intent(settingsActivity, AboutAppActivity.class));
                        // Returns before finish, so settings stays beneath the about screen.
                        return;
                    }
                    String lock = this.lockLabel;
                    if (label.equals(lock)) {
                        settingsActivity.getAuthenticationManager().lockSession(settingsActivity);
                    } else {
                        String logout = this.logoutLabel;
                        if (label.equals(logout)) {
                            settingsActivity.getAuthenticationManager().userInitiatedLogout(settingsActivity);
                            // Logout also skips finish and leaves closing the screen to the logout
                            // flow.
                            return;
                        }
                    }
                }
            }
        }
        // Reached after the three PIN actions, after lock, and when the label matches none of the
        // six.
        settingsActivity.finish();
    }

    /**
     * Parameter order differs from field order, with create coming before change, so callers must
     * pass labels in this exact sequence.
     */
    public SettingsItemClickListener(SettingsActivity settingsActivity, String createPinLabel, String changePinLabel, String deletePinLabel, String aboutLabel, String lockLabel, String logoutLabel) {
        this.activity = settingsActivity;
        this.createPinLabel = createPinLabel;
        this.changePinLabel = changePinLabel;
        this.deletePinLabel = deletePinLabel;
        this.aboutLabel = aboutLabel;
        this.lockLabel = lockLabel;
        this.logoutLabel = logoutLabel;
    }
}
