package com.ixravio.ion.log;

/**
 * Receives every message logged through {@link Logger} once registered there.
 */
public interface LogHandler {

    void log(int level, String tag, String message, Throwable throwable);
}
