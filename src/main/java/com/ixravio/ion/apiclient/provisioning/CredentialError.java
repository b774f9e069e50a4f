package com.ixravio.ion.apiclient.provisioning;

/**
 * Error body of a provisioning request (Gson model). The code is numeric text mapped by
 * {@link ProvisioningApiClient#translateErrorCode}.
 */
public class CredentialError {

    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }
}
