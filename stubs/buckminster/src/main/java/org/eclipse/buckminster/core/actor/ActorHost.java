/*
 * Stand-in for the part of Buckminster, the build host, that runs an actor (Buckminster is not
 * served by any registry). Arguments:
 *   -actor id -productBase path [-component name] [-group name=base[,path...]]...
 *   [-property key=value]... [-actorProperty key=value]...
 */
package org.eclipse.buckminster.core.actor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.buckminster.core.cspec.PathGroup;
import org.eclipse.buckminster.core.cspec.model.Action;
import org.eclipse.buckminster.core.cspec.model.CSpec;
import org.eclipse.buckminster.core.cspec.model.ComponentIdentifier;
import org.eclipse.buckminster.core.cspec.model.TopLevelAttribute;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Creates the actor registered under the given id, asks whether its products are up to date and
 * performs it if not. The exit code is 1 on an error status.
 */
public class ActorHost implements IApplication {

    @Override
    public Object start(final IApplicationContext context) throws Exception {
        final String[] args = (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        String actorId = null;
        String productBase = null;
        String component = "";
        final Map<String, List<PathGroup>> groups = new LinkedHashMap<>();
        final Map<String, String> properties = new HashMap<>();
        final Map<String, String> actorProperties = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            final String value = args[i + 1];
            final String[] keyValue = value.split("=", 2);
            switch (args[i]) {
                case "-actor" -> actorId = value;
                case "-productBase" -> productBase = value;
                case "-component" -> component = value;
                case "-property" -> properties.put(keyValue[0], keyValue[1]);
                case "-actorProperty" -> actorProperties.put(keyValue[0], keyValue[1]);
                case "-group" -> {
                    final String[] paths = keyValue[1].split(",");
                    final IPath[] relative = new IPath[paths.length - 1];
                    for (int p = 1; p < paths.length; p++) {
                        relative[p - 1] = new Path(paths[p]);
                    }
                    groups.computeIfAbsent(keyValue[0], k -> new ArrayList<>())
                        .add(new PathGroup(new Path(paths[0]), relative));
                }
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        if (actorId == null || productBase == null) {
            System.err.println("Usage: -actor id -productBase path [-component name] [-group name=base[,path...]]..."
                + " [-property key=value]... [-actorProperty key=value]...");
            return 1;
        }

        final AbstractActor actor = createActor(actorId);
        actor.m_actorProperties = actorProperties;
        final Map<String, PathGroup[]> named = new LinkedHashMap<>();
        final List<PathGroup> all = new ArrayList<>();
        groups.forEach((name, list) -> {
            named.put(name, list.toArray(new PathGroup[0]));
            all.addAll(list);
        });
        final Action action = new Action(new Path(productBase), properties,
            new TopLevelAttribute(all.toArray(new PathGroup[0])));
        // The model cache passed here is null and both times are 0, unlike Buckminster, which
        // passes its model cache and the timestamps of the prerequisites and products; an actor
        // that reads them gets no real ages in this stub.
        if (actor.isUpToDate(action, null, 0, 0)) {
            System.out.println("Actor " + actorId + ": products are up to date");
            return EXIT_OK;
        }
        // This CSpec holds only the component's name, taken from -component and empty when that
        // argument is absent; Buckminster's CSpec also carries the component's attributes and
        // dependencies.
        final CSpec cspec = new CSpec(new ComponentIdentifier(component));
        final IActionContext ctx = new IActionContext() {
            @Override
            public Action getAction() {
                return action;
            }

            @Override
            public Map<String, ? extends Object> getProperties() {
                return properties;
            }

            @Override
            public Map<String, PathGroup[]> getNamedPathGroupArrays() {
                return named;
            }

            @Override
            public CSpec getCSpec() {
                return cspec;
            }
        };
        IStatus status;
        try {
            status = actor.internalPerform(ctx, new NullProgressMonitor());
        } catch (final CoreException ex) {
            status = ex.getStatus();
        }
        System.out.println("Actor " + actorId + ": " + status);
        if (status.getException() != null) {
            status.getException().printStackTrace();
        }
        return status.getSeverity() == IStatus.ERROR ? 1 : EXIT_OK;
    }

    private static AbstractActor createActor(final String id) throws Exception {
        for (final IConfigurationElement element : Platform.getExtensionRegistry()
            .getConfigurationElementsFor("org.eclipse.buckminster.core.actors")) {
            if (id.equals(element.getAttribute("id"))) {
                return (AbstractActor)element.createExecutableExtension("class");
            }
        }
        throw new IllegalArgumentException("No actor registered under the id " + id);
    }

    @Override
    public void stop() {
        // nothing to do
    }
}
