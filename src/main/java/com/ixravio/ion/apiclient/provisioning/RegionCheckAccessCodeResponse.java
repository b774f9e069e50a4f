package com.ixravio.ion.apiclient.provisioning;

/**
 * One region an access code belongs to (Gson model); the region look-up answers a JSON array of
 * these.
 */
public class RegionCheckAccessCodeResponse {

    /**
     * The region id, as the build settings name the region.
     */
    private String id;

    public String getId() {
        return id;
    }
}
