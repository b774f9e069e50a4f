/*
 * Builds a POST multipart request that uploads a JPEG byte stream together with a JSON description
 * of it. buildRequest gathers the content type, name, person id and optional encounter id into a
 * JSON object, forms the store URL from the application's base URL, and hands a body made by
 * buildRequestBody to MultipartRequest. buildRequestBody writes the image part and then the
 * attributes part. The image part opens with the boundary and the attributes part ends with the
 * closing boundary, so the two writers must run in that order against the same stream.
 */
package com.ixravio.ion.imaging.capture;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonAuthnApplication;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.output.TeeOutputStream;
import org.json.JSONObject;

/**
 * Helper class to build a Clinical Image Request object.
 *
 */
@Instrumented
public final class ClinicalImageRequestBuilder {

    /**
     * String.format fills this with the base URL and the URL-encoded content type, so a content
     * type of "a b" gives the base URL followed by "/a%20b/store".
     */
    private static final String STORE_RESOURCE = "%s/%s/store";

    /**
     * Generated once when the class loads, so every request built here shares this boundary. The
     * same value goes to MultipartRequest and into each body, and the two must match.
     */
    public static final String FORM_BOUNDARY = MultipartRequest.generateBoundary();

    private ClinicalImageRequestBuilder() {
    }

    /**
     * Builds a request object for the stream.
     *
     * @param stream              The stream.
     * @param streamName          The stream name.
     * @param streamContentType   The stream content type.
     * @param personId            The person id.
     * @param encounterId         The encounter id, omitted when empty or "0".
     * @param responseListener    The request response listener.
     * @param context             The context.
     * @return The multipart request, or null if it could not be built.
     */
    public static MultipartRequest buildRequest(
            ByteArrayOutputStream stream,
            final String streamName,
            final String streamContentType,
            final String personId,
            final String encounterId,
            final CernResponseListener<CernResponse<String>> responseListener,
            Context context) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("contentTypeKey", streamContentType);
        attributes.put("name", streamName);
        attributes.put("personId", personId);
        // An encounterId that is null, blank or "0" is left out of the JSON entirely. So "  " and
        // "0" both produce no encounterId key, while "42" is sent as given.
        if(encounterId != null && !encounterId.trim().isEmpty() && !"0".equals(encounterId)) {
            attributes.put("encounterId", encounterId);
        }
        // The JSON text built here becomes the body of the media_attributes part.
        String streamAttributesString = JSONObjectInstrumentation.toString(new JSONObject(attributes));
        // Any exception from building the URL, the body or the request, including an IOException
        // from buildRequestBody, is logged and turned into a null return, so callers must check
        // for null.
        try {
            String url = String.format(STORE_RESOURCE, IonAuthnApplication.getInstance().getBaseUrl(), Uri.encode(streamContentType));
            MultipartRequest request = new MultipartRequest(
                   FORM_BOUNDARY,
                    "ClinicalImageRequestBuilder",
                    Request.Method.POST,
                    url,
                    responseListener, buildRequestBody(stream, streamAttributesString), context);
            // The session id travels as the _ion_server_session cookie, and caching is turned off
            // so each upload reaches the server.
            request.addHeader("Cookie", "_ion_server_session=" + IonSecurityRequestHelper.getSessionId());
            request.setShouldCache(false);
            return request;
        } catch (Exception e) {
            Logger.e("ClinicalImageRequestBuilder", "Error generating request: " + e);
            return null;
        }
    }

    private static byte[] buildRequestBody(final ByteArrayOutputStream stream, final String streamAttributesString) throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream bodyOutputStream = new DataOutputStream(new TeeOutputStream(byteArrayOutputStream, new ByteArrayOutputStream()));
        // The image part is written first because it emits the opening boundary and ends with the
        // boundary that separates it from the attributes part.
        ClinicalImageRequestBuilder.writeMultipartMediaContent(stream.toByteArray(), "media_content", "media_content.jpg", "image/jpeg", bodyOutputStream);
        // getBytes encodes the JSON text with the platform default charset.
        ClinicalImageRequestBuilder.writeMultipartMediaAttributes(streamAttributesString.getBytes(), "media_attributes", "meta.json", "application/json", bodyOutputStream);
        bodyOutputStream.flush();
        // Closing a ByteArrayOutputStream has no effect on its buffer, so its contents can still
        // be read after this close.
        bodyOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    private static void writeMultipartMediaAttributes(
            final byte[] streamAttributes,
            final String streamName,
            final String streamFileName,
            final String streamContentType,
            final DataOutputStream out) throws IOException {
        // Writes no opening boundary of its own; it relies on the boundary line that
        // writeMultipartMediaContent wrote last.
        out.writeBytes("Content-Disposition: form-data; name=\"" + streamName + "\"; filename=\"" + streamFileName + "\"\r\n");
        out.writeBytes("Content-Type: " + streamContentType + "\r\n");
        out.writeBytes("\r\n");
        out.write(streamAttributes);
        out.writeBytes("\r\n");
        // The trailing "--" marks the end of the multipart body, so nothing may be written after
        // this part.
        out.writeBytes("--" + FORM_BOUNDARY + "--" + "\r\n");
    }

    private static void writeMultipartMediaContent(
            final byte[] stream,
            final String streamName,
            final String streamFileName,
            final String streamContentType,
            final DataOutputStream out) throws IOException {
        // writeBytes keeps only the low byte of each char, so these header strings must use
        // single-byte characters.
        out.writeBytes("--" + FORM_BOUNDARY + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + streamName + "\"; filename=\"" + streamFileName + "\"\r\n");
        out.writeBytes("Content-Type: " + streamContentType + "\r\n");
        out.writeBytes("\r\n");
        out.write(stream);
        out.writeBytes("\r\n");
        // Ends with the boundary that opens the next part, so another part must follow before the
        // body is complete.
        out.writeBytes("--" + FORM_BOUNDARY + "\r\n");
    }

}
