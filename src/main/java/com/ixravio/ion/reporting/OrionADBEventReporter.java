/*
 * Writes exceptions and events to the local debug log through Logger.d, tagged with the simple
 * class name; none of the three methods reads the params map.
 */
package com.ixravio.ion.reporting;

import com.ixravio.ion.log.Logger;

import java.util.Map;

public class OrionADBEventReporter implements  OrionEventReporter {
    private static final String TAG = OrionADBEventReporter.class.getSimpleName();
    public OrionADBEventReporter() {
    }

    /**
     * Log exceptions via local logger
     */
    @Override
    public void reportException(Exception e, Map<String, Object> params) {
        // Only the message is logged, so an exception with a null message logs "Exception: null".
        Logger.d(TAG, "Exception: " + e.getMessage());
    }

    @Override
    public void reportException(Throwable t, Map<String, Object> params) {
        Logger.d(TAG, "Exception: " + t.getMessage());
    }

    @Override
    public void reportEvent(String event, String category, Map<String, Object> params) {
        // Event and category are joined by one space.
        Logger.d(TAG, "Event: " + event + " " + category);
    }
}
