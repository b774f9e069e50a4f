/*
 * Checks the build settings read under Robolectric from the shipped asset. Every key the code
 * reads must be present, and each environment's default URL and every region URL must point at the
 * local test server, for both production and non-production.
 */
package com.ixravio.ion.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BuildSettingsTest {

    /**
     * Expected base URL of every environment and region in the test build's settings.
     */
    private static final String SERVER = "http://localhost:18080/";

    private final BuildSettings settings = new BuildSettings(RuntimeEnvironment.getApplication());

    @Test
    public void shippedAssetHasEverySettingTheCodeReads() {
        for (String key : new String[] {"useSSOAuthentication", "enableDebugSettings", "localAuthenticationApp",
                "enableCEMarking", "enableWebviewAlerts", "requiredMillenniumRelease", "fallbackUpdateUrl", "buildDate"}) {
            assertNotNull(key, settings.getValue(key));
        }
        // The environments block isn't returned as a plain value; it is read through
        // getEnvironments.
        assertNull(settings.getValue("environments"));
    }

    @Test
    public void everyEnvironmentAndRegionPointsAtTheServer() {
        // Covers both production flags; an unknown region id yields null rather than the default
        // URL.
        for (boolean production : new boolean[] {true, false}) {
            assertEquals(SERVER, settings.getDefaultBaseUrl(production));
            Map<String, String> regions = settings.getEnvironments().getEnvironmentUrls(production);
            assertFalse(regions.isEmpty());
            for (String region : regions.keySet()) {
                assertEquals(SERVER, settings.getEnvironments().getRegionUrl(production, region));
            }
            assertNull(settings.getEnvironments().getRegionUrl(production, "no-such-region"));
        }
    }
}
