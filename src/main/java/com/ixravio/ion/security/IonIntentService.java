/*
 * An IntentService base that tags each request it queues with a per-instance tag, so that
 * destroying the service cancels only its own active and failed-pending requests.
 */
package com.ixravio.ion.security;

import android.app.IntentService;
import android.content.Context;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;

import java.util.UUID;

abstract class IonIntentService extends IntentService implements IonRequestContext {

    private final String queueTag;

    public IonIntentService(String name) {
        super(name);
        // The random UUID keeps two instances of the same subclass from sharing a tag and
        // cancelling each other's requests.
        this.queueTag = getClass().getCanonicalName() + UUID.randomUUID();
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(final S request) {
        // The tag is set before queueing so that cancelAll in onDestroy matches this request.
        request.setTag(queueTag);

        IonApplication.getInstance().getQueue().add(request);

        return request;
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    @Override
    public Context getIonContext() {
        return this;
    }

    @Override
    public void onDestroy() {
        // Cancel active requests
        IonApplication.getInstance().getQueue().cancelAll(queueTag);
        // Cancel failed requests
        RequestHelper.cancelPendingFailedRequests(queueTag);

        super.onDestroy();
    }
}
