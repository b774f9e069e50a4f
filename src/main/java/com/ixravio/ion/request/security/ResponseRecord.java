package com.ixravio.ion.request.security;

import com.ixravio.ion.gson.IonModel;

import java.util.Map;

/**
 * Represents a record of a response: its status code, URL, and the request and response headers.
 */
public class ResponseRecord extends IonModel {
    public final int statusCode;
    public final String url;
    public final Map<String, String> requestHeaders;
    /**
     * Unlike the other fields, this one is package-private. The maps are stored as passed, so
     * later changes by the caller show through.
     */
    final Map<String, String> responseHeaders;

    public ResponseRecord(int statusCode, String url, Map<String,String> requestHeaders, Map<String,String> responseHeaders) {
        this.statusCode = statusCode;
        this.url = url;
        this.requestHeaders = requestHeaders;
        this.responseHeaders = responseHeaders;
    }
}
