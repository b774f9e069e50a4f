/*
 * Executor that posts each command to the main looper's queue, so it always runs later on the UI
 * thread.
 */
package com.ixravio.ion.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs commands on the main thread.
 */
public class UIExecutor implements Executor {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
