/*
 * Stand-in for Buckminster's action (Buckminster is not served by any registry).
 */
package org.eclipse.buckminster.core.cspec.model;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.buckminster.core.cspec.PathGroup;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * An action: its product base is its product, its prerequisites form a group of their own.
 */
public class Action extends TopLevelAttribute {

    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

    private final IPath m_productBase;

    private final TopLevelAttribute m_prerequisites;

    /**
     * @param productBase the product base, may hold ${property} references
     * @param properties the build properties
     * @param prerequisites the prerequisites
     */
    public Action(final IPath productBase, final Map<String, ? extends Object> properties,
        final TopLevelAttribute prerequisites) {
        super(new PathGroup(getExpandedBase(productBase, properties), new IPath[0]));
        m_productBase = productBase;
        m_prerequisites = prerequisites;
    }

    /**
     * @param base a path that may hold ${property} references
     * @param properties the build properties
     * @return the path with every known property reference replaced by its value
     */
    public static IPath getExpandedBase(final IPath base, final Map<String, ? extends Object> properties) {
        final Matcher m = PROPERTY.matcher(base.toString());
        final StringBuilder buf = new StringBuilder();
        while (m.find()) {
            final Object value = properties.get(m.group(1));
            m.appendReplacement(buf, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
        }
        m.appendTail(buf);
        return new Path(buf.toString());
    }

    /** @return the product base as declared */
    public IPath getProductBase() {
        return m_productBase;
    }

    /** @return the prerequisites of this action */
    public TopLevelAttribute getPrerequisiteGroup() {
        return m_prerequisites;
    }
}
