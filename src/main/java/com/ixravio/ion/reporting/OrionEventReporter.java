/*
 * Contract for reporting exceptions and categorized events, each call carrying a map of extra
 * parameters.
 */
package com.ixravio.ion.reporting;

import java.util.Map;

/**
 * Reports events and exceptions.
 */
public interface OrionEventReporter {

    /**
     * Java picks this overload when the argument's static type is Exception, and the Throwable one
     * otherwise.
     */
    void reportException(Exception e, Map<String, Object> params);

    void reportException(Throwable t, Map<String, Object> params);

    void reportEvent(String event, String category, Map<String, Object> params);
}
