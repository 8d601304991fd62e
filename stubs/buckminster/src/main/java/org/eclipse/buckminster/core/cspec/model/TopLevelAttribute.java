/*
 * Stand-in for Buckminster's top-level attribute (Buckminster is not served by any registry).
 */
package org.eclipse.buckminster.core.cspec.model;

import java.util.Map;

import org.eclipse.buckminster.core.cspec.PathGroup;
import org.eclipse.buckminster.core.metadata.model.IModelCache;

/**
 * An attribute of a component that stands for a set of path groups.
 */
public class TopLevelAttribute {

    private final PathGroup[] m_pathGroups;

    /**
     * @param pathGroups the path groups of this attribute
     */
    public TopLevelAttribute(final PathGroup... pathGroups) {
        m_pathGroups = pathGroups;
    }

    /**
     * @param ctx the model cache
     * @param properties the build properties
     * @return the path groups of this attribute
     */
    public PathGroup[] getPathGroups(final IModelCache ctx, final Map<String, ? extends Object> properties) {
        return m_pathGroups;
    }
}
