/*
 * Stand-in for Buckminster's component specification (Buckminster is not served by any registry).
 */
package org.eclipse.buckminster.core.cspec.model;

/**
 * The specification of the component whose action is performed.
 */
public class CSpec {

    private final ComponentIdentifier m_id;

    /**
     * @param id the component's identifier
     */
    public CSpec(final ComponentIdentifier id) {
        m_id = id;
    }

    /** @return the component's identifier */
    public ComponentIdentifier getComponentIdentifier() {
        return m_id;
    }
}
