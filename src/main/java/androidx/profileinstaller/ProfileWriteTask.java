package androidx.profileinstaller;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Mode 0 queues a copy of itself in mode 1 on a background thread. Any other mode writes the
 * profile on the current thread.
 */
public final class ProfileWriteTask implements Runnable {
    public final Context context;
    public final int mode;

    public ProfileWriteTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Hand the actual write off to a single background thread.
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                // Mode 1 takes the default branch, so the queued task writes the profile instead
                // of queueing again.
                threadPoolExecutor.execute(new ProfileWriteTask(this.context, 1));
                return;
            default:
                // The one-argument form uses a direct executor, so its work runs on this same thread.
                ProfileInstaller.writeProfile(this.context);
                return;
        }
    }
}
