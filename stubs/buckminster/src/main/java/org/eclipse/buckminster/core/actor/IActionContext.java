/*
 * Stand-in for Buckminster's action context (Buckminster is not served by any registry).
 */
package org.eclipse.buckminster.core.actor;

import java.util.Map;

import org.eclipse.buckminster.core.cspec.PathGroup;
import org.eclipse.buckminster.core.cspec.model.Action;
import org.eclipse.buckminster.core.cspec.model.CSpec;

/**
 * What an actor is given: its action, the build properties, the path groups of its prerequisites
 * by name, and the component specification.
 */
public interface IActionContext {

    /** @return the action that is performed */
    Action getAction();

    /** @return the build properties */
    Map<String, ? extends Object> getProperties();

    /** @return the prerequisites' path groups by name */
    Map<String, PathGroup[]> getNamedPathGroupArrays();

    /** @return the component specification */
    CSpec getCSpec();
}
