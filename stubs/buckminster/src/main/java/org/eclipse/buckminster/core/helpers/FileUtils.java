/*
 * Stand-in for Buckminster's file helpers (Buckminster is not served by any registry).
 */
package org.eclipse.buckminster.core.helpers;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes a file or a folder with all its contents; a missing file is no error.
     *
     * @param file the file or folder
     * @param monitor a progress monitor
     */
    public static void deleteRecursive(final File file, final IProgressMonitor monitor) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteRecursive(child, monitor);
            }
        }
        file.delete();
    }
}
