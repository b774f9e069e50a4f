package com.ixravio.ion.security;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.util.UUID;

/**
 * Base fragment for Ion fragments. It must be hosted by an IonActivity and sends its requests
 * through the application's request queue under a tag unique to this fragment.
 */
@Instrumented
public abstract class IonFragment extends Fragment implements IonRequestContext, TraceFieldInterface {

    // Unique tag associated with all requests from this fragment
    private final String queueTag = getClass().getCanonicalName() + UUID.randomUUID();

    private IonActivity ionActivity;

    @Override
    public <T, S extends CernRequest<T>> S addRequest(S request) {
        // The tag lets onPause cancel this fragment's requests and onDetach drop its failed ones.
        // With a null queue the request is tagged and returned but never sent.
        request.setTag(queueTag);

        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            queue.add(request);
        }

        return request;
    }

    @Override
    public Context getIonContext() {
        return getActivity();
    }

    /**
     * Returns the IonActivity associated with this fragment.
     *
     * @return the current Ion IonActivity or null if not attached
     */
    public @Nullable
    IonActivity getIonActivity() {
        return ionActivity;
    }

    /**
     * Returns the dialogs controller object associated with this fragment.
     *
     * @return this fragment's activity's dialogs, or null if not attached to an activity
     */
    public @Nullable
    DialogController getDialogs() {
        return (null != ionActivity) ? ionActivity.getDialogs() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to any host that is not an IonActivity fails immediately.
        if (context instanceof IonActivity) {
            ionActivity = (IonActivity) context;
        } else {
            throw new IllegalStateException("Host Activity of IonFragment must be an IonActivity");
        }
    }

    @Override
    public void onDetach() {
        ionActivity = null;

        // Failed requests with this tag that are held for the retry dialog are canceled once the
        // fragment detaches.
        RequestHelper.cancelPendingFailedRequests(queueTag);

        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Cancel the requests tagged by this fragment
        RequestQueue queue = IonApplication.getInstance().getQueue();
        if (queue != null) {
            // Every request from this fragment is canceled on pause, so none still in flight
            // delivers after the fragment leaves the foreground.
            queue.cancelAll(queueTag);
        }

        super.onPause();
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    @Override
    public void _nr_setTrace(Trace trace) {
        try {
            this._nr_trace = trace;
        } catch (Exception e) {
        }
    }

    public Trace _nr_trace;
}
