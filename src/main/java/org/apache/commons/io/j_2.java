/*
 * A single Consumer class in which the kind selects how the received object is applied to the
 * stored target. The object can be attached as a suppressed exception, added as a file filter,
 * observer or CharSet entry, passed with the target to static helpers in lang3 and this library,
 * printed as a line, given to a Function, or appended to a StrBuilder. Each branch casts both
 * values to the types it needs, so a mismatched pair fails with ClassCastException.
 */
package org.apache.commons.io;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.ArchUtils;
import org.apache.commons.lang3.CharSet;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.arch.Processor;
import org.apache.commons.lang3.concurrent.BackgroundInitializer;
import org.apache.commons.lang3.concurrent.MultiBackgroundInitializer;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableConsumer;
import org.apache.commons.lang3.text.StrBuilder;

public final class j_2 implements Consumer {
    /**
     * The kind picks the branch in accept, and the target is reinterpreted per branch, so the same
     * field holds an exception, filter, stream, function or builder depending on the kind.
     */
    public final int a;
    public final Object b;

    public j_2(
        final int kind,
        final Object target
    ) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public void accept(final Object obj) {
        // Kinds 0 to 13 each have their own branch; every other value, negative included, appends
        // to a StrBuilder.
        switch (a) {
            case 0:
                ((Exception) b).addSuppressed((IOException) obj);
                break;
            case 1:
                ((IOException) b).addSuppressed((IOException) obj);
                break;
            case 2:
                ((AndFileFilter) b).addFileFilter((IOFileFilter) obj);
                break;
            case 3:
                ((OrFileFilter) b).addFileFilter((IOFileFilter) obj);
                break;
            case 4:
                ((FileAlterationMonitor) b).addObserver((FileAlterationObserver) obj);
                break;
            case 5:
                ArchUtils.a((Processor) b, (String) obj);
                break;
            case 6:
                ((CharSet) b).add((String) obj);
                break;
            case 7:
                // The target must be an EnumSet and the received object an Enum, both passed to
                // EnumUtils.a.
                EnumUtils.a((EnumSet) b, (Enum) obj);
                break;
            case 8:
                Functions.i((Functions.FailableConsumer) b, obj);
                break;
            case 9:
                MultiBackgroundInitializer.b((ExecutorService) b, (BackgroundInitializer) obj);
                break;
            case 10:
                ((PrintStream) b).println((String) obj);
                break;
            case 11:
                ((PrintWriter) b).println((String) obj);
                break;
            case 12:
                ((Function) b).apply(obj);
                break;
            case 13:
                // Kind 13 passes the target and object to Failable.c, while kind 8 uses
                // Functions.i with the older FailableConsumer type.
                Failable.c((FailableConsumer) b, obj);
                break;
            default:
                ((StrBuilder) b).append(obj);
        }
    }
}
