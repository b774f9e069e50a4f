/*
 * A Runnable that cancels a ListenableFuture with mayInterruptIfRunning set to true. Both modes
 * make the same call, so mode does not affect the outcome.
 */
package camera.output;

import com.google.common.util.concurrent.ListenableFuture;

public final class FutureCancelTask implements Runnable {
    public final ListenableFuture future;
    public final int mode;

    public FutureCancelTask(ListenableFuture future, int mode) {
        this.mode = mode;
        this.future = future;
    }

    public final void run() {
        if (mode == 0) {
            future.cancel(true);
        } else {
             future.cancel(true);
        }
    }
}
