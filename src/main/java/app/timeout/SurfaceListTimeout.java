package app.timeout;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeoutException;

/**
 * If the surface list is not ready yet, ends the wait with a timeout error and cancels the future.
 */
public final class SurfaceListTimeout implements Runnable {

    public final ListenableFuture future;
    public final CallbackToFutureAdapter.Completer completer;
    public final long timeoutMillis;

    public SurfaceListTimeout(
        final ListenableFuture future,
        final CallbackToFutureAdapter.Completer completer,
        final long timeoutMillis
    ) {
        this.future = future;
        this.completer = completer;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Runs after the timeout delay. If the future has already finished, nothing happens, so a run
     * that comes too late has no effect.
     */
    @Override
    public void run() {
        if (!future.isDone()) {
            // The completer gets the TimeoutException before cancel(true) interrupts the pending
            // work. The message holds only the bare millisecond count: 5000 gives "Cannot complete
            // surfaceList within 5000".
            completer.setException(
                new TimeoutException("Cannot complete surfaceList within " + timeoutMillis)
            );
            future.cancel(true);
        }
    }
}
