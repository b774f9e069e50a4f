package com.ixravio.ion.apiclient.provisioning;

/**
 * Reply of a successful access code claim (Gson model). An empty username means the badge is
 * shared (userless).
 */
public class ClaimAccessCodeResponse {

    private String username;
    private String idsp;
    private String idspDisplay;

    public String getUsername() {
        return username;
    }

    public String getIdsp() {
        return idsp;
    }

    public String getIdspDisplay() {
        return idspDisplay;
    }
}
