/*
 * Adapts Volley's success and error callbacks to CernRequest's static dispatch methods, passing
 * along the request given at construction with each call.
 */
package com.ixravio.ion.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Dispatches {@link CernRequest} responses.
 */
final public class CernRequestCallbacks implements Response.ErrorListener, Response.Listener
{
    public final CernRequest request;

    public CernRequestCallbacks(final CernRequest request)
    {
        this.request = request;
    }

    @Override
    public void onErrorResponse(
            final VolleyError error
    )
    {
        CernRequest.dispatchError(request, error);
    }

    @Override
    public void onResponse(
            final Object response
    )
    {
        // The cast assumes the delivered object is a CernResponse; any other type throws
        // ClassCastException here.
        CernRequest.dispatchResponse(request, (CernResponse) response);
    }
}
