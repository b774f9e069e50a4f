package com.ixravio.ion.security;

/**
 * Handles an HTTP status code on behalf of an activity.
 */
public interface IonResponseHandler {
    /**
     * @return true if the status was handled
     */
    boolean handleStatus(int statusCode, IonActivity activity);
}
