/*
 * Builds the list of environment and region pairs from the URL maps that IonSecurityRequestHelper
 * returns for the true and the false environment, one item per region id key.
 */
package com.ixravio.ion.security;

import com.ixravio.ion.request.security.IonSecurityRequestHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The environments and regions the build settings configure.
 */
public final class RegionUtil {
    private RegionUtil() {
    }

    /**
     * @return every configured region, production ones first
     */
    public static List<EnvRegionItem> loadSupportedRegions() {
        List<EnvRegionItem> regions = new ArrayList<>();
        // true is taken first, so its regions come first; within one environment the order follows
        // the map's key order.
        for (boolean environment : new boolean[]{true, false}) {
            Map<String, String> urls = IonSecurityRequestHelper.getEnvironmentUrls(environment);
            // An environment with no URL map adds nothing.
            if (urls != null) {
                for (String regionId : urls.keySet()) {
                    regions.add(new EnvRegionItem(environment, regionId));
                }
            }
        }
        return regions;
    }

    /**
     * An environment (true for production) and a region id.
     */
    public static final class EnvRegionItem {
        public final boolean environment;
        public final String regionId;

        public EnvRegionItem(boolean environment, String regionId) {
            this.environment = environment;
            this.regionId = regionId;
        }

        @Override
        public boolean equals(Object o) {
            // Two items are equal when flag and region id match, a null id matching only null;
            // hashCode uses the same two fields, so equal items hash alike.
            if (!(o instanceof EnvRegionItem)) {
                return false;
            }
            EnvRegionItem other = (EnvRegionItem) o;
            return environment == other.environment && Objects.equals(regionId, other.regionId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(environment, regionId);
        }
    }
}
