/*
 * Replacement for the Spaces API (not served by any registry): publishing areas, each a folder of
 * its space.
 */
package org.eclipse.spaces.core;

import java.io.File;

import org.eclipse.spaces.core.provider.spi.ISpace;
import org.eclipse.spaces.osgi.repository.OSGiPublishingArea;

/**
 * An area of a space that artifacts are published to.
 */
public abstract class PublishingArea {

    private final File m_folder;

    /**
     * @param folder the folder that holds the area
     */
    protected PublishingArea(final File folder) {
        m_folder = folder;
    }

    /** @return the folder that holds the area */
    protected File getFolder() {
        return m_folder;
    }

    /**
     * Creates the area of the given type in the space.
     *
     * @param type the type of the area; "org.eclipse.updatesite" is an OSGi repository
     * @param space the space
     * @param name the area's name, its folder in the space
     * @param create whether the folder is created if it does not exist
     * @param clear whether what the area holds is deleted
     * @return the area
     */
    public static PublishingArea createArea(final String type, final ISpace space, final String name,
        final boolean create, final boolean clear) {
        if (!"org.eclipse.updatesite".equals(type)) {
            throw new IllegalArgumentException("Unknown publishing area type " + type);
        }
        final File folder = new File(((Spaces.LocalSpace)space).m_folder, name);
        if (clear) {
            Utils.deleteFileOrFolder(folder);
        }
        if (create) {
            folder.mkdirs();
        }
        return new OSGiPublishingArea(folder);
    }
}
