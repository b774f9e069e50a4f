package com.ixravio.ion.security;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.BaseBundle;

import java.util.List;

/**
 * Basic implementation of {@link ConfigurationManager} that decouples classes from Android specific class dependencies
 * to make implementations of this class testable.
 * <p>
 * Configuration values come from the application restrictions, falling back to the defaults declared in the
 * manifest restrictions. A return value of <code>null</code> indicates the key wasn't found.
 */
public class ConfigurationManagerImpl implements ConfigurationManager {

    public static final String ENABLE_FEDERAL_POLICY = "enableFederalRestrictions";

    final Context context;
    private RestrictionsManager restrictionsManager;

    /**
     * Constructor to create an ConfigurationManager for the configuration properties for a particular Android Context.
     * @param context our application context receiving restriction updates.
     */
    public ConfigurationManagerImpl(Context context) {
        this.context = context;
        // With a null context no restrictions manager is kept, and every lookup returns null.
        if (context != null) {
            this.restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        }
    }

    /**
     * Checks a particular configuration value.
     * @param key key whose value is requested.
     * @return value of the key or null.
     */
    private Object retrieveConfigurationValue(final String key) {
        if (restrictionsManager != null) {
            List<RestrictionEntry> restrictions = restrictionsManager.getManifestRestrictions(context.getPackageName());

            // Application restrictions win. The manifest default is used only when the key is
            // absent from them.
            BaseBundle map = restrictionsManager.getApplicationRestrictions();
            if (map != null && map.containsKey(key)) {
                return map.get(key);
            } else {
                for (RestrictionEntry restriction : restrictions) {
                    if (restriction.getKey().equals(key)) {
                        return retrieveDefaultRestriction(restrictionsManager, restriction);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Checks the default value of a restriction from our manifest. Only boolean restrictions are supported.
     * @param manager container for restriction entries.
     * @param restriction restriction entry.
     * @return requested default value or null.
     */
    private Object retrieveDefaultRestriction(RestrictionsManager manager, RestrictionEntry restriction) {
        // A non-boolean manifest entry gives null, the same result as a missing key.
        if (restriction.getType() == RestrictionEntry.TYPE_BOOLEAN) {
            return Boolean.valueOf(restriction.getSelectedState());
        }
        return null;
    }

    @Override
    public boolean isFederalDevice() {
        // The cast requires the stored value to be a Boolean; any other type throws
        // ClassCastException. A missing key means false.
        Boolean bool = (Boolean) retrieveConfigurationValue(ENABLE_FEDERAL_POLICY);
        return bool == null ? false : bool.booleanValue();
    }
}
