package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernStringRequest;

/**
 * A request to the Ion servers whose response is read as text: carries the security headers of
 * {@link IonSecurityRequestHelper} and is tagged with the given tag.
 */
public class IonStringRequest extends CernStringRequest {

    public IonStringRequest(String tag, int method, String url, CernResponseListener<CernResponse<String>> listener,
                            byte[] body, Context context) {
        super(method, url, listener, body, context);
        setTag(tag);
        IonSecurityRequestHelper.addSecurityHeaders(this);
    }
}
