package com.ixravio.ion.request;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;

/**
 * A base implementation of the CernResponseListener interface.  It provides logging-only implementations
 * for all methods that can be overriden by a child class.
 * 
 * @param <T> A generic object mapped by the response listener callback.
 */
public class CernResponseListenerImpl<T> implements CernResponseListener<T>
{
    /** A string tag used by the logging to provide context about the message */
    private static final String TAG = CernResponseListener.class.getSimpleName();
    
    /* (non-Javadoc)
     * @see com.ixravio.ion.request.CernResponseListener#onErrorResponse(com.android.volley.VolleyError)
     */
    @Override
    public void onErrorResponse(VolleyError error)
    {
        // When called through CernRequest, onRequestFinished follows.
        Logger.d(TAG, "Base class onErrorResponse()");
    }

    /* (non-Javadoc)
     * @see com.ixravio.ion.request.CernResponseListener#onNoContent(java.lang.Object)
     */
    @Override
    public void onNoContent(T response)
    {
        Logger.d(TAG, "Base class onNoContent()");
    }

    /* (non-Javadoc)
     * @see com.ixravio.ion.request.CernResponseListener#onRequestFinished()
     */
    @Override
    public void onRequestFinished()
    {
        Logger.d(TAG, "Base class onRequestFinished()");
    }

    /* (non-Javadoc)
     * @see com.ixravio.ion.request.CernResponseListener#onRequestInterrupted(com.ixravio.ion.request.CernRequest)
     */
    @Override
    public void onRequestInterrupted(CernRequest request)
    {
        Logger.d(TAG, "Base class onRequestInterrupted()");
    }

    /* (non-Javadoc)
     * @see com.ixravio.ion.request.CernResponseListener#onRequestRestarted(com.ixravio.ion.request.CernRequest)
     */
    @Override
    public void onRequestRestarted(CernRequest request)
    {
        // An override that skips super keeps the old Ixravio-Correlation-ID on the restarted
        // request.
        Logger.d(TAG, "Base class onRequestRestarted()");
        
        // Just regen the correlation ID.  This makes the request a new request.
        request.regenerateCorrelationId();
    }

    /* (non-Javadoc)
     * @see com.ixravio.ion.request.CernResponseListener#onResponse(java.lang.Object)
     */
    @Override
    public void onResponse(T response)
    {
        Logger.d(TAG, "Base class onResponse()");
    }

}
