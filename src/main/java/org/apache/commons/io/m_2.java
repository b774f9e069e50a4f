/*
 * Carries a flag, a file list, a filename filter, a directory and a second list, so that each File
 * given to accept reaches FileUtils.h together with all five stored values.
 */
package org.apache.commons.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class m_2 implements Consumer {

    public final boolean a;
    public final List b;
    public final FilenameFilter c;
    public final File d;
    public final List e;

    public m_2(
        final boolean flag,
        final ArrayList files,
        final FilenameFilter filter,
        final File directory,
        final List collected
    ) {
        this.a = flag;
        this.b = files;
        this.c = filter;
        this.d = directory;
        this.e = collected;
    }

    @Override
    public void accept(final Object obj) {
        // The first list is taken as an ArrayList in the constructor and cast back here, and the
        // received object must be a File.
        FileUtils.h(
            a, (ArrayList) b, c, d, e, (File) obj
        );
    }
}
