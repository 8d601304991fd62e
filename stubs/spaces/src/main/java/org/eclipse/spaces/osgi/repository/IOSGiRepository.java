/*
 * Replacement for the Spaces API (not served by any registry): an OSGi repository.
 */
package org.eclipse.spaces.osgi.repository;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.osgi.framework.Version;

/**
 * The bundles, bundle groups and categories of a publishing area.
 */
public interface IOSGiRepository {

    /** @return the bundle groups */
    Collection<IArtifact> getBundleGroups();

    /** @return the bundles */
    Collection<IArtifact> getBundles();

    /** @return the categories */
    Collection<IArtifact> getCategories();

    /**
     * @param bundleJar a bundle jar
     * @return the bundle artifact of the jar, not yet added
     * @throws IOException if the jar's manifest cannot be read
     */
    IArtifact createBundle(File bundleJar) throws IOException;

    /** @param bundle a bundle to add */
    void addBundle(IArtifact bundle);

    /**
     * @param name a symbolic name
     * @param version a version
     * @return the artifact with that name and version, or <code>null</code>
     */
    IArtifact getArtifact(String name, Version version);

    /** @param artifact an artifact to remove */
    void removeArtifact(IArtifact artifact);
}
