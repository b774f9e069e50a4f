/*
 * Static pass-through wrappers for building WindowInsets and for turning on TLS session tickets on
 * an SSLSocket, each forwarding its arguments straight to the platform call.
 */
package insets;

import android.graphics.Insets;
import android.net.ssl.SSLSockets;
import android.view.WindowInsets;

import javax.net.ssl.SSLSocket;

public abstract class WindowInsetsHelper {
    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newWindowInsetsBuilderFrom(WindowInsets windowInsets) {
        // Starts from the given insets, so only fields set on the builder afterwards differ from
        // the original.
        return new WindowInsets.Builder(windowInsets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        // Always passes true, so this helper can only enable session tickets, never turn them off.
        SSLSockets.setUseSessionTickets(socket, true);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
