package com.ixravio.ion.apiclient.versioning;

/**
 * Reply of the application version check (Gson model).
 */
public class VersioningResponse {

    private boolean latestVersion;
    /**
     * Days until this version stops being accepted; 0 or less when it already is not.
     */
    private int daysTillExpired;
    private String updateUrl;

    public boolean isLatestVersion() {
        return latestVersion;
    }

    public int getDaysTillExpired() {
        return daysTillExpired;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    @Override
    public String toString() {
        return "VersioningResponse{latestVersion=" + latestVersion + ", daysTillExpired=" + daysTillExpired
                + ", updateUrl='" + updateUrl + "'}";
    }
}
