package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;

/**
 * A JSON request to the Ion servers: carries the security headers of
 * {@link IonSecurityRequestHelper} and is tagged with the given tag.
 *
 * @param <T> the parsed response type
 */
public class IonJsonRequest<T> extends CernJsonRequest<T> {

    public IonJsonRequest(String tag, int method, String url, CernResponseListener<CernResponse<T>> listener,
                          byte[] body, Class<T> responseClass, Context context) {
        super(method, url, listener, body, responseClass, context);
        setTag(tag);
        IonSecurityRequestHelper.addSecurityHeaders(this);
    }
}
