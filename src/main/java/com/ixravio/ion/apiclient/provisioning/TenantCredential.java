package com.ixravio.ion.apiclient.provisioning;

/**
 * The tenant credential that validating an access code answers (Gson model). regionId and prod are
 * filled in by the app from the region the code was sent to.
 */
public class TenantCredential {

    public String accessCode;
    /**
     * Identifier of this device's provision, sent back when the code is claimed.
     */
    public String id;
    public String idsp;
    public String idspDescription;
    public String adminIdsp;
    public String tenantId;
    public String regionId;
    public boolean prod;
    public String tenantDisplay;
    public String tenantDomain;
    public String tenantLocation;
    /**
     * Colour of the badge as a string Color.parseColor reads, e.g. "#1E64A0".
     */
    public String tenantColor;

    @Override
    public String toString() {
        return "TenantCredential{tenantId='" + tenantId + "', regionId='" + regionId + "', prod=" + prod
                + ", idsp='" + idsp + "'}";
    }
}
