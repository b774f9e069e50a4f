/*
 * Turns an int into an object by forwarding it to one of four static helpers chosen by the kind.
 * Kind 0 goes to FileUtils.n, 1 to CompositeFileComparator.b, 2 to FileAlterationObserver.g, and
 * anything else to ReflectionToStringBuilder.a.
 */
package org.apache.commons.io;

import java.util.function.IntFunction;

import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public final class f implements IntFunction {

    public final int a;

    public f(final int kind) {
        this.a = kind;
    }

    @Override
    public Object apply(final int argument) {
        // The argument is passed on unchanged, and the instance keeps no state beyond the kind.
        switch (a) {
            case 0:
                return FileUtils.n(argument);
            case 1:
                return CompositeFileComparator.b(argument);
            case 2:
                return FileAlterationObserver.g(argument);
            default:
                return ReflectionToStringBuilder.a(argument);
        }
    }
}
