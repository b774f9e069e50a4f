/*
 * Plays two roles. As an IOSupplier, it passes the File target and the long to FileUtils.t for
 * kind 0 and to FileUtils.a otherwise. As a future resolver, it treats the target as a
 * Camera2CameraControlImpl and hands the control's d a CaptureFrameListener that carries the long
 * and the completer. The resolver path ignores the kind.
 */
package org.apache.commons.io;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.io.File;

import org.apache.commons.io.function.IOSupplier;

import app.camera.callbacks.CaptureFrameListener;

public final class i_2 implements IOSupplier, CallbackToFutureAdapter.Resolver {

    public final int a;
    public final Object b;
    public final long c;

    public i_2(
        final Object target,
        final long sessionId,
        final int kind
    ) {
        this.a = kind;
        this.b = target;
        this.c = sessionId;
    }

    @Override
    public String attachCompleter(final CallbackToFutureAdapter.Completer completer) {
        final Camera2CameraControlImpl control = (Camera2CameraControlImpl) b;
        // Throws NullPointerException when the target is null, before any listener is created.
        control.getClass();
        final long updateId = c;
        // The returned tag labels the future for debugging; for example, id 42 gives
        // "waitForSessionUpdateId:42".
        final String tag = "waitForSessionUpdateId:" + updateId;
        control.d(new CaptureFrameListener(updateId, completer));
        return tag;
    }

    @Override
    public Object get() {
        switch (a) {
            case 0:
                return FileUtils.t((File) b, c);
            default:
                return FileUtils.a((File) b, c);
        }
    }
}
