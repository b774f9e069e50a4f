package com.ixravio.ion.operations;

import android.net.NetworkInfo;

/**
 * Network state as it is written into reports.
 */
public final class CheckpointService {

    private CheckpointService() {
    }

    /**
     * Gives the network type, its subtype if any, and its state, e.g. "MOBILE LTE CONNECTED" or
     * "WIFI DISCONNECTED"; "NONE" when there is no active network.
     */
    public static String getNetworkStatus(final NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return "NONE";
        }
        final String subtype = networkInfo.getSubtypeName();
        final String type = subtype == null || subtype.isEmpty()
                ? networkInfo.getTypeName() : networkInfo.getTypeName() + " " + subtype;
        return type + " " + networkInfo.getState();
    }
}
