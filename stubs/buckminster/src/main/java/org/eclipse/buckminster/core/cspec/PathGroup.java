/*
 * Stand-in for Buckminster's path group (Buckminster is not served by any registry).
 */
package org.eclipse.buckminster.core.cspec;

import org.eclipse.core.runtime.IPath;

/**
 * A base folder and paths relative to it; no paths stand for the whole base.
 */
public class PathGroup {

    private final IPath m_base;

    private final IPath[] m_paths;

    /**
     * @param base the base folder
     * @param paths paths relative to the base
     */
    public PathGroup(final IPath base, final IPath[] paths) {
        m_base = base;
        m_paths = paths;
    }

    /** @return the base folder */
    public IPath getBase() {
        return m_base;
    }

    /** @return the paths relative to the base */
    public IPath[] getPaths() {
        return m_paths;
    }
}
