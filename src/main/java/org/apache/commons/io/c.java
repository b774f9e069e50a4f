/*
 * Supplies a result computed from one File. The kind picks the FileUtils helper: kinds 0 to 3 call
 * q, b, r and f, and any other kind calls i.
 */
package org.apache.commons.io;

import java.io.File;

import org.apache.commons.io.function.IOSupplier;

public final class c implements IOSupplier {

    public final int a;
    public final File b;

    public c(
        final File file,
        final int kind
    ) {
        this.a = kind;
        this.b = file;
    }

    @Override
    public Object get() {
        // Kinds are not checked, so a negative or larger value falls to the default branch and
        // calls i.
        switch (a) {
            case 0:
                return FileUtils.q(b);
            case 1:
                return FileUtils.b(b);
            case 2:
                return FileUtils.r(b);
            case 3:
                return FileUtils.f(b);
            default:
                return FileUtils.i(b);
        }
    }
}
