package com.ixravio.ion.operations;

import com.ixravio.ion.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Drains the error output of a process while its caller reads the standard output, so that the
 * process never blocks on a full error pipe. The lines read are dropped.
 */
public class DaemonReader implements Runnable {
    private static final String TAG = DaemonReader.class.getSimpleName();

    private final Process process;

    public DaemonReader(final Process process) {
        this.process = process;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            while (reader.readLine() != null) {
                // Only drained.
            }
        } catch (IOException e) {
            Logger.w(TAG, "Reading the process error output failed", e);
        }
    }
}
