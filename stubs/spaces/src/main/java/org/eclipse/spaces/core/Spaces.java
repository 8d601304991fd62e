/*
 * Replacement for the Spaces API (not served by any registry): local spaces, each a folder.
 */
package org.eclipse.spaces.core;

import java.io.File;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.spaces.core.provider.spi.ISpace;

/**
 * Creates spaces from their addresses.
 */
public final class Spaces {

    private Spaces() {
    }

    /**
     * Creates the space at an address of the form spaces:local://user@host/path, a folder at the path.
     *
     * @param address the space's address
     * @param monitor a progress monitor, may be <code>null</code>
     * @return the space
     */
    public static ISpace createSpace(final URI address, final IProgressMonitor monitor) {
        final URI location = URI.create(address.getSchemeSpecificPart());
        if (!"spaces".equals(address.getScheme()) || !"local".equals(location.getScheme())) {
            throw new IllegalArgumentException("Not a local space: " + address);
        }
        final File folder = new File(location.getPath());
        folder.mkdirs();
        return new LocalSpace(folder);
    }

    /** A space in a local folder. */
    static final class LocalSpace implements ISpace {

        final File m_folder;

        LocalSpace(final File folder) {
            m_folder = folder;
        }

        @Override
        public boolean exists(final IProgressMonitor monitor) {
            return m_folder.isDirectory();
        }
    }
}
