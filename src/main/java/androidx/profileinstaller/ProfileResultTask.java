/*
 * Carries a result code and payload to a DeviceProfileWriter's diagnostics callback when run, so
 * the report happens on whichever executor runs this task.
 */
package androidx.profileinstaller;

import java.io.Serializable;

public final class ProfileResultTask implements Runnable {
    public final DeviceProfileWriter deviceProfileWriter;
    public final Object payload;
    public final int resultCode;

    /**
     * The payload is held as given, and the diagnostics callback receives it only when run
     * executes.
     */
    public ProfileResultTask(DeviceProfileWriter deviceProfileWriter, int resultCode, Serializable payload) {
        this.deviceProfileWriter = deviceProfileWriter;
        this.resultCode = resultCode;
        this.payload = payload;
    }

    /** Reports the result code and payload to the writer's diagnostics callback. */
    @Override
    public final void run() {
        this.deviceProfileWriter.mDiagnostics.onResultReceived(this.resultCode, this.payload);
    }
}
