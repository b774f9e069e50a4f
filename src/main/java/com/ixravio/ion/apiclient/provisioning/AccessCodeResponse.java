package com.ixravio.ion.apiclient.provisioning;

/**
 * Result of a provisioning request: the HTTP status with either the parsed body (200) or the
 * credential error of any other status.
 */
public class AccessCodeResponse<T> {

    private final int status;
    private T responseObject;
    private CredentialError credentialErrorResponse;

    public AccessCodeResponse(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public T getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(T responseObject) {
        this.responseObject = responseObject;
    }

    public CredentialError getCredentialErrorResponse() {
        return credentialErrorResponse;
    }

    public void setCredentialErrorResponse(CredentialError credentialErrorResponse) {
        this.credentialErrorResponse = credentialErrorResponse;
    }
}
