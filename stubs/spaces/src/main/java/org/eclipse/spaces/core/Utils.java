/*
 * Replacement for the Spaces API (not served by any registry): file helpers.
 */
package org.eclipse.spaces.core;

import java.io.File;

/**
 * File helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Deletes a file, or a folder with all its contents.
     *
     * @param file the file or folder
     */
    public static void deleteFileOrFolder(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                deleteFileOrFolder(child);
            }
        }
        file.delete();
    }
}
