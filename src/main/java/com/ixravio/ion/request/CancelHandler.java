package com.ixravio.ion.request;

/**
 * Decides whether a {@link CernRequest} may be cancelled.
 */
public interface CancelHandler {

    /**
     * @return true to let the request be cancelled
     */
    boolean cancel(CernRequest request);
}
