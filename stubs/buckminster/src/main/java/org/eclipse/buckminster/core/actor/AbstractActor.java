/*
 * Stand-in for Buckminster's actor base class (Buckminster is not served by any registry): the
 * members that the project's actors use, run by ActorHost.
 */
package org.eclipse.buckminster.core.actor;

import java.util.Map;

import org.eclipse.buckminster.core.cspec.model.Action;
import org.eclipse.buckminster.core.metadata.model.IModelCache;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Base class of all actors.
 */
public abstract class AbstractActor {

    Map<String, String> m_actorProperties = Map.of();

    /**
     * Performs the actor's work.
     *
     * @param ctx the context of the action
     * @param monitor a progress monitor
     * @return the resulting status
     * @throws CoreException if the action fails
     */
    protected abstract IStatus internalPerform(IActionContext ctx, IProgressMonitor monitor) throws CoreException;

    /**
     * @param key the name of an actor property
     * @return the property's value, or <code>null</code> if it is not set
     */
    public Object getActorProperty(final String key) {
        return m_actorProperties.get(key);
    }

    /**
     * Tells whether the products of the action are up to date; the default is that they never are.
     *
     * @param action the action
     * @param ctx the model cache
     * @param prerequisiteAge the time of the youngest prerequisite
     * @param oldestTarget the time of the oldest product
     * @return <code>true</code> if the action need not run
     * @throws CoreException if the check fails
     */
    public boolean isUpToDate(final Action action, final IModelCache ctx, final long prerequisiteAge,
        final long oldestTarget) throws CoreException {
        return false;
    }
}
