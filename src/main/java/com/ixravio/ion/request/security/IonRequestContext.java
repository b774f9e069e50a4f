package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernRequest;

/**
 * Something that sends requests for a screen or service and knows its context and base URL.
 */
public interface IonRequestContext {

    <T, S extends CernRequest<T>> S addRequest(S request);

    Context getIonContext();

    String getBaseUrl();
}
