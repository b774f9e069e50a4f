package com.ixravio.ion.request;

import com.android.volley.VolleyError;

/**
 * Callbacks of a {@link CernRequest}. Exactly one of onResponse, onNoContent or onErrorResponse
 * is called, followed by onRequestFinished.
 *
 * @param <T> the response type delivered to the callbacks
 */
public interface CernResponseListener<T> {

    void onResponse(T response);

    void onErrorResponse(VolleyError error);

    void onNoContent(T response);

    void onRequestFinished();

    void onRequestInterrupted(CernRequest request);

    void onRequestRestarted(CernRequest request);
}
