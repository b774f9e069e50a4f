package com.ixravio.ion.imaging.capture;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonStringRequest;

import java.util.UUID;

/**
 * A string request whose body content type is multipart form data with the given boundary.
 */
public class MultipartRequest extends IonStringRequest {

    /**
     * This must be the same boundary used to build the body bytes. This class only puts it in the
     * content type.
     */
    private String boundary;

    public static String generateBoundary() {
        // A random UUID is 36 characters, well under the 70-character limit for multipart
        // boundaries, and unlikely to occur inside image bytes.
        return UUID.randomUUID().toString();
    }

    /**
     * Creates a new request against the {@code url}.
     * @param boundary the multipart boundary used in the body content type.
     * @param uuid the identifier passed to the superclass.
     * @param method the request method.
     * @param url A String url representing the endpoint.
     * @param cernResponseListener a CernResponseListener with callbacks for success
     *        and error conditions.
     * @param body The byte array representing the body to send.
     * @param context The context that we are creating this from.
     */
    public MultipartRequest(final String boundary, final String uuid, final int method, final String url,
                               final CernResponseListener<CernResponse<String>> cernResponseListener,  final byte[] body, final Context context) {

        super(uuid, method, url, cernResponseListener, body, context);
        this.boundary = boundary;
    }

    @Override
    public String getBodyContentType() {
        // Receivers split the body on this boundary, so it must match the body exactly.
        return "multipart/form-data; boundary=" + boundary;
    }
}
