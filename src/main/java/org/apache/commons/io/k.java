/*
 * Maps a File through one of two FileUtils helpers, s for kind 0 and u otherwise, each given the
 * two stored filters first and in the same order.
 */
package org.apache.commons.io;

import java.io.File;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.function.IOFunction;

public final class k implements IOFunction {

    public final int a;
    public final IOFileFilter b;
    public final IOFileFilter c;

    public k(
        final IOFileFilter filter,
        final IOFileFilter secondFilter,
        final int kind
    ) {
        this.a = kind;
        this.b = filter;
        this.c = secondFilter;
    }

    @Override
    public Object apply(final Object obj) {
        switch (a) {
            case 0:
                // The input is cast to File, so any other type fails with ClassCastException
                // before a helper runs.
                return FileUtils.s(b, c, (File) obj);
            default:
                return FileUtils.u(b, c, (File) obj);
        }
    }
}
