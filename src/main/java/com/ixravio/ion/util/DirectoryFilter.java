/*
 * Accepts only directories, so listFiles with this filter returns subdirectories alone.
 */
package com.ixravio.ion.util;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        return file.isDirectory();
    }
}
