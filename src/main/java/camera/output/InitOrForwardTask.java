/*
 * A Runnable that schedules follow-up work on its stored executor, passing along a completer and a
 * start time. Mode 1 wraps the stored ListenableFuture in a SurfaceListTimeout. Mode 0 builds the
 * CameraX init task d_2 from the CameraX instance and its context field i. The start time is
 * passed through unchanged, so the scheduled work sees the timestamp given at construction, not
 * the moment this task runs.
 */
package camera.output;

import android.content.Context;

import androidx.camera.core.CameraX;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.timeout.SurfaceListTimeout;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class InitOrForwardTask implements Runnable {
    public final Executor executor;
    public final CallbackToFutureAdapter.Completer completer;
    public final Object target;
    public final long startTime;
    public final int mode;

    /**
     * The constructor that takes a future sets mode 1, which selects the timeout path in run.
     */
    public InitOrForwardTask(Executor executor, ListenableFuture listenableFuture, CallbackToFutureAdapter.Completer completer, long startTime) {
        mode = 1;
        this.executor = executor;
        target = listenableFuture;
        this.completer = completer;
        this.startTime = startTime;
    }

    /**
     * The constructor that takes a CameraX instance sets mode 0, which selects the init path in
     * run.
     */
    public InitOrForwardTask(CameraX cameraX, Executor executor, long startTime, CallbackToFutureAdapter.Completer completer) {
        mode = 0;
        target = cameraX;
        this.executor = executor;
        this.startTime = startTime;
        this.completer = completer;
    }

    public final void run() {
        // Any nonzero mode takes the future path, though the constructors only ever set 0 or 1.
        if (mode != 0) {
            ListenableFuture listenableFuture = (ListenableFuture) target;
            CallbackToFutureAdapter.Completer completer = this.completer;
            long l = startTime;
            SurfaceListTimeout surfaceListTimeout = new SurfaceListTimeout(listenableFuture, completer, l);
            executor.execute(surfaceListTimeout);
        } else {
            CameraX cameraX = (CameraX) target;
            Context context = cameraX.i;
            Executor executor2 = executor;
            CallbackToFutureAdapter.Completer completer2 = completer;
            long j = startTime;
            // The same executor both runs the init task and is passed into it.
            executor2.execute(new androidx.camera.core.d_2(cameraX, context, executor2, completer2, j));
        }
    }
}
