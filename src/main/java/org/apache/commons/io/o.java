/*
 * Applies one of three actions to the received object. Kind 0 closes a Closeable through
 * IOUtils.closeQuietly, kind 1 makes a FileAlterationObserver check and notify, and any other kind
 * passes a FailableRunnable to Failable.j.
 */
package org.apache.commons.io;

import java.io.Closeable;
import java.util.function.Consumer;

import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableRunnable;

public final class o implements Consumer {

    public final int a;

    public o(final int kind) {
        this.a = kind;
    }

    @Override
    public void accept(final Object obj) {
        switch (a) {
            case 0:
                // closeQuietly ignores an IOException from close, so kind 0 never reports a failed
                // close.
                IOUtils.closeQuietly((Closeable) obj);
                break;
            case 1:
                ((FileAlterationObserver) obj).checkAndNotify();
                break;
            default:
                Failable.j((FailableRunnable) obj);
        }
    }
}
