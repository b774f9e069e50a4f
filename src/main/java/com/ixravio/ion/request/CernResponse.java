package com.ixravio.ion.request;

import com.android.volley.NetworkResponse;

import java.util.Map;

/**
 * A parsed response: the body parsed by the request, with the status, headers and raw response
 * it came from.
 *
 * @param <T> the parsed response body type
 */
public class CernResponse<T> {

    /** The parsed response body. */
    public T data;

    /** The HTTP status code. */
    public int statusCode;

    /** The response headers. */
    public Map<String, String> headers;

    /** The request that received this response. */
    public CernRequest<T> request;

    /** The raw network response. */
    public NetworkResponse response;
}
