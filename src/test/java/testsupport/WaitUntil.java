package testsupport;

import android.app.Dialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Waits for a condition while idling the main looper, on which Volley delivers its responses.
 */
public final class WaitUntil {

    private WaitUntil() {
    }

    /** Waits up to 10 seconds. */
    public static void until(BooleanSupplier condition) {
        until(condition, 10_000);
    }

    public static void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the latest dialog to be showing with a message that matches, and returns it. */
    public static Dialog dialog(Predicate<String> message, long timeoutMs) {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
            return m != null && message.test(m.getText().toString());
        }, timeoutMs);
        return ShadowDialog.getLatestDialog();
    }
}
