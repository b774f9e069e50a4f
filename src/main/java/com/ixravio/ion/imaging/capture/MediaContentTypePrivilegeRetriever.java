package com.ixravio.ion.imaging.capture;

import strutil.StringBuilders;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonAuthnApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for retrieving MediaContentTypePrivilege from an endpoint.
 */
public class MediaContentTypePrivilegeRetriever {
    /**
     * Registered listeners here only ever hear about failures; a successful result goes only to
     * the initiating callback.
     */
    private final List<MediaContentTypePrivilegeRetrieverListener> listeners = new ArrayList<MediaContentTypePrivilegeRetrieverListener>();

    private static final String PERSON_PHOTO_CONTENT_TYPE_KEY = "%s/content_types/PERSON_PHOTO";


    /**
     * MediaContentTypePrivilegeRetrieverListener interface definition for listeners to implement.
     */
    public interface MediaContentTypePrivilegeRetrieverListener {

        /**
         * Notifies listener that the MediaContentTypePrivilege was successfully received.
         * @param response a MediaContentTypeResponse.
         */
        void contentTypePrivilegeRetrieved(MediaContentTypeResponse response);

        /**
         * Notifies listener that the MediaContentTypePrivilege was not successfully received.
         */
        void contentTypePrivilegeRetrievalFailed();
    }

    /**
     * Notify the specific listener given, and all listeners that have been added.
     *
     * @param listener
     *        The listener who initiated this request (not necessarily the same listener added via
     *        {@link #addMediaContentTypePrivilegeRetrieverListener(MediaContentTypePrivilegeRetrieverListener)}
     */
    private void notifyFailedRetrieval(final MediaContentTypePrivilegeRetrieverListener listener) {

        // Notify the directly passed listener.
        if (listener != null) {
            // The initiating listener is told first. A listener that was also registered is told
            // twice.
            listener.contentTypePrivilegeRetrievalFailed();
        }

        // Notify all listeners added.
        for (MediaContentTypePrivilegeRetrieverListener registeredListener : listeners) {
            registeredListener.contentTypePrivilegeRetrievalFailed();
        }
    }

    /**
     * Add another listener.
     *
     * @param listener
     *        The listener to add.
     */
    public void addMediaContentTypePrivilegeRetrieverListener(final MediaContentTypePrivilegeRetrieverListener listener) {
        // Listeners can only be added. Adding one twice means it is notified twice.
        listeners.add(listener);
    }

    /**
     * Retrieve the person photo content type privilege.
     *
     * @param contentTypePrivilegeRetrievedCallback
     *        The listener who initiated the request, may be null.
     */
    public void retrieveContentTypePrivilege(final MediaContentTypePrivilegeRetrieverListener contentTypePrivilegeRetrievedCallback) {

        // The initiating callback is captured by every handler below and may be null in each of
        // them.
        CernResponseListenerImpl cernResponseListener = new CernResponseListenerImpl<CernResponse<MediaContentTypeResponse>>() {

            @Override
            public void onNoContent(CernResponse<MediaContentTypeResponse> response) {
                // An empty response counts as a failure, the same as an error.
                notifyFailedRetrieval(contentTypePrivilegeRetrievedCallback);
            }

            /**
             * Handle a MediaContentTypePrivilege being received. Notify the listener who started the retrieval.
             */
            @Override
            public void onResponse(CernResponse<MediaContentTypeResponse> response) {

                // Notify the listener who started the retrieval.
                if (contentTypePrivilegeRetrievedCallback != null) {
                    // With a null callback a successful result reaches no one.
                    contentTypePrivilegeRetrievedCallback.contentTypePrivilegeRetrieved(response.data);
                }
            }

            /**
             * Handle an MediaContentTypePrivilege that failed to be retrieved. Notify all the listeners.
             */
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure path goes through notifyFailedRetrieval, so all listeners hear
                // about it.
                notifyFailedRetrieval(contentTypePrivilegeRetrievedCallback);
            }
        };

        // Create the endpoint URL used to retrieve an MediaContentTypePrivilege.
        final String endpoint =
                StringBuilders.concatPlain(IonAuthnApplication.getInstance().getBaseUrl(), "/content_types/PERSON_PHOTO");

        // Create a request to perform a GET of type MediaContentTypeResponse.
        CernRequest<MediaContentTypeResponse> request =
                new IonJsonRequest<MediaContentTypeResponse>(getClass().getSimpleName(), Method.GET, endpoint, cernResponseListener, null,
                        MediaContentTypeResponse.class, IonAuthnApplication.getInstance().getApplicationContext());

        // Add the authentication token to the header.
        request.addHeader("Cookie", "_ion_server_session=" + IonSecurityRequestHelper.getSessionId());

        // Submit the request.
        IonAuthnApplication.getInstance().getQueue().add(request);
    }
}
