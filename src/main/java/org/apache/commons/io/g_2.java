/*
 * Supplies a result from a File and an Instant, passing both to FileUtils.e when the kind is 0 and
 * to FileUtils.p for any other kind.
 */
package org.apache.commons.io;

import java.io.File;
import java.time.Instant;

import org.apache.commons.io.function.IOSupplier;

public final class g_2 implements IOSupplier {

    public final int a;
    public final File b;
    public final Instant c;

    /**
     * Arguments come in the order file, instant, kind, while the fields store the kind first.
     */
    public g_2(
        final File file,
        final Instant instant,
        final int kind
    ) {
        this.a = kind;
        this.b = file;
        this.c = instant;
    }

    @Override
    public Object get() {
        switch (a) {
            case 0:
                return FileUtils.e(b, c);
            default:
                return FileUtils.p(b, c);
        }
    }
}
