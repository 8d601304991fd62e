/*
 * Stand-in for Buckminster's component identifier (Buckminster is not served by any registry).
 */
package org.eclipse.buckminster.core.cspec.model;

/**
 * The name of a component.
 */
public class ComponentIdentifier {

    private final String m_name;

    /**
     * @param name the component's name
     */
    public ComponentIdentifier(final String name) {
        m_name = name;
    }

    /** @return the component's name */
    public String getName() {
        return m_name;
    }
}
