/*
 * Bundles two stored values with a kind, so that a Consumer can forward each received object,
 * together with both values, to one of five static helpers. Those helpers are FileUtils.o,
 * FileAlterationObserver.d, DiffBuilder.a, DiffResult.a and MethodUtils.b. The constructor takes
 * the target, kind and context in that order, which differs from the field order.
 */
package org.apache.commons.io;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.io.monitor.FileEntry;
import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.reflect.MethodUtils;

public final class n_2 implements Consumer {

    public final int a;
    public final Object b;
    public final Object c;

    public n_2(
        final Object target,
        final int kind,
        final Object context
    ) {
        this.a = kind;
        this.b = target;
        this.c = context;
    }

    @Override
    public void accept(final Object obj) {
        // Kinds 0 to 3 pick named helpers, and any other kind goes to MethodUtils.b.
        switch (a) {
            case 0:
                // The target must be a List, the context a FilenameFilter, and the received object
                // a File.
                FileUtils.o(
                    (List) b, (FilenameFilter) c, (File) obj
                );
                break;
            case 1:
                // Here the received object is the listener, and the stored values are the
                // FileEntry and the File, unlike kind 0, where the received object is the File.
                FileAlterationObserver.d(
                    (FileEntry) b, (File) c, (FileAlterationListener) obj
                );
                break;
            case 2:
                DiffBuilder.a((DiffBuilder) b, (String) c, (Diff) obj);
                break;
            case 3:
                // Both stored values are ToStringBuilder instances, and the received value is a
                // Diff.
                DiffResult.a((ToStringBuilder) b, (ToStringBuilder) c, (Diff) obj);
                break;
            default:
                // The target must be a Class array and the context a TreeMap, and the received
                // object must be a Method.
                MethodUtils.b((Class[]) b, (TreeMap) c, (Method) obj);
        }
    }
}
