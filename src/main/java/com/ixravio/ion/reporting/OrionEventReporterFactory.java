package com.ixravio.ion.reporting;

/**
 * Hands out the reporter used by the app.
 */
public final class OrionEventReporterFactory {

    private static final OrionEventReporter INSTANCE = new OrionADBEventReporter();

    private OrionEventReporterFactory() {
    }

    public static OrionEventReporter getInstance() {
        return INSTANCE;
    }
}
