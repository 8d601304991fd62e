/*
 * Stand-in for Buckminster's model cache (Buckminster is not served by any registry); nothing of it
 * is called.
 */
package org.eclipse.buckminster.core.metadata.model;

/**
 * The cache of resolved models that attributes are evaluated in.
 */
public interface IModelCache {
}
