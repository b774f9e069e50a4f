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
import java.util.Collections;
import java.util.List;

/**
 * A class for retrieving the content types from an endpoint.
 */
public class MediaContentTypesRetriever {
    /**
     * Registered listeners here hear about both success and failure.
     */
    private final List<MediaContentTypesRetrieverListener> listeners = new ArrayList<MediaContentTypesRetrieverListener>();

    private static final String CONTENT_TYPES_RESOURCE = "%s/contentTypes?actionFilter=ADD";

    /**
     * MediaContentTypesRetrieverListener interface definition for listeners to implement.
     */
    public interface MediaContentTypesRetrieverListener {

        /**
         * Notifies listener that the MediaContentTypes was successfully received.
         * 
         * @param response
         *        a MediaContentTypesResponse.
         */
        void contentTypesRetrieved(MediaContentTypesResponse response);

        /**
         * Notifies listener that the MediaContentTypes was not successfully received.
         */
        void contentTypesRetrievalFailed();
    }

    /**
     * Notify the specific listener given, and all listeners that have been added.
     * 
     * @param listener
     *        The listener who initiated this request (not necessarily the same listener added via
     *        {@link #addMediaContentTypesRetrieverListener(MediaContentTypesRetrieverListener)}
     */
    private void notifyFailedRetrieval(final MediaContentTypesRetrieverListener listener) {

        // Notify the directly passed listener.
        if (listener != null) {
            // The initiating listener is told first. A listener that was also registered is told
            // twice.
            listener.contentTypesRetrievalFailed();
        }

        // Notify all listeners added.
        for (MediaContentTypesRetrieverListener registeredListener : listeners) {
            registeredListener.contentTypesRetrievalFailed();
        }
    }

    /**
     * Add another listener.
     * 
     * @param listener
     *        The listener to add.
     */
    public void addMediaContentTypesRetrieverListener(final MediaContentTypesRetrieverListener listener) {
        // Listeners can only be added. Adding one twice means it is notified twice.
        listeners.add(listener);
    }

    /**
     * Retrieve media content types.
     * 
     * @param contentTypesRetrievedCallback
     *        The listener who initiated the request, may be null.
     */
    public void retrieveContentTypes(final MediaContentTypesRetrieverListener contentTypesRetrievedCallback) {

        CernResponseListenerImpl cernResponseListener = new CernResponseListenerImpl<CernResponse<MediaContentTypesResponse>>() {

            @Override
            public void onNoContent(CernResponse<MediaContentTypesResponse> response) {
                // An empty response counts as a failure, the same as an error.
                notifyFailedRetrieval(contentTypesRetrievedCallback);
            }

            /**
             * Handle an MediaContentTypes being received. Notify all the listeners.
             */
            @Override
            public void onResponse(CernResponse<MediaContentTypesResponse> response) {

                // Sort the content types by the text to display them in order.
                Collections.sort(response.data.getContentType());

                // Notify the listener who started the retrieval.
                if (contentTypesRetrievedCallback != null) {
                    // The list was sorted in place, so the callback and every registered listener
                    // get the same sorted response object.
                    contentTypesRetrievedCallback.contentTypesRetrieved(response.data);
                }

                // Notify all the listeners that were added.
                for (MediaContentTypesRetrieverListener registeredListener : listeners) {
                    // Registered listeners are told after the initiating callback, in the order
                    // they were added.
                    registeredListener.contentTypesRetrieved(response.data);
                }
            }

            /**
             * Handle an MediaContentTypes that failed to be retrieved. Notify all the listeners.
             */
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors reach both the callback and all registered listeners.
                notifyFailedRetrieval(contentTypesRetrievedCallback);
            }
        };

        // Create the endpoint URL used to retrieve a MediaContentType object.
        final String endpoint = StringBuilders.concatPlain(IonAuthnApplication.getInstance().getBaseUrl(), "/contentTypes?actionFilter=ADD");

        // Create a request to perform a GET of type MediaContentTypesResponse.
        CernRequest<MediaContentTypesResponse> request =
                new IonJsonRequest<MediaContentTypesResponse>(getClass().getSimpleName(), Method.GET, endpoint, cernResponseListener, null,
                        MediaContentTypesResponse.class, IonAuthnApplication.getInstance().getApplicationContext());

        // Add the authentication token to the header.
        request.addHeader("Cookie", "_ion_server_session=" + IonSecurityRequestHelper.getSessionId());

        // Submit the request.
        IonAuthnApplication.getInstance().getQueue().add(request);
    }

    /**
     * Retrieve media content types.
     */
    public void retrieveContentTypes() {
        // With no initiating callback, only registered listeners hear the result.
        retrieveContentTypes(null);
    }

}
