/*
 * Replacement for the Spaces API (not served by any registry): a space.
 */
package org.eclipse.spaces.core.provider.spi;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A space that publishing areas live in.
 */
public interface ISpace {

    /**
     * @param monitor a progress monitor, may be <code>null</code>
     * @return whether the space exists
     */
    boolean exists(IProgressMonitor monitor);
}
