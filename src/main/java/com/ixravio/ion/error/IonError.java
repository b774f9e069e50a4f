package com.ixravio.ion.error;

import com.ixravio.cameracapture.production.R;

import java.io.Serializable;
import java.net.HttpURLConnection;

/**
 * An error to show in an {@link IonErrorFragment}: a message chosen from the HTTP status code, and
 * the code itself as detail.
 */
public class IonError implements Serializable {

    private final int statusCode;
    private final int messageId;

    private IonError(final int statusCode, final int messageId) {
        this.statusCode = statusCode;
        this.messageId = messageId;
    }

    /**
     * Codes of 0 and below (no response, web view load errors) and timeouts count as network errors.
     */
    public static IonError forHttpStatusCode(final int statusCode) {
        final int messageId;
        if (statusCode <= 0 || statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
            messageId = R.string.ion_error_network;
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            messageId = R.string.ion_error_not_authorized;
        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            messageId = R.string.ion_error_not_found;
        } else {
            messageId = R.string.ion_error_generic;
        }
        return new IonError(statusCode, messageId);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getMessageId() {
        return messageId;
    }
}
