/*
 * Replacement for the Spaces API (not served by any registry): an artifact of a repository.
 */
package org.eclipse.spaces.osgi.repository;

/**
 * An artifact of an OSGi repository.
 */
public interface IArtifact {
}
