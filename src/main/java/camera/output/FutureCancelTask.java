package camera.output;

import androidx.camera.core.ImageCapture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Future;

/**
 * Cancels the stored future with interruption allowed. On a future that has already finished,
 * cancel has no effect.
 */
public final class FutureCancelTask implements Runnable {
    public final ListenableFuture future;
    public final int mode;

    public FutureCancelTask(ListenableFuture listenableFuture, int i1) {
        mode = i1;
        future = listenableFuture;
    }

    public final void run() {
        Future future = this.future;
        if (mode == 0) {
            ImageCapture.Defaults defaults = ImageCapture.DEFAULT_CONFIG;
            future.cancel(true);
        } else {
             future.cancel(true);
        }
    }
}
