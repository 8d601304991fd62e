/*
 * Stand-in for Buckminster's target platform (Buckminster is not served by any registry): the
 * components are those of PDE's target platform.
 */
package org.eclipse.buckminster.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.buckminster.core.cspec.model.ComponentIdentifier;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;

/**
 * The target platform that components are built against.
 */
public final class TargetPlatform {

    private static final TargetPlatform INSTANCE = new TargetPlatform();

    private TargetPlatform() {
    }

    /** @return the target platform */
    public static TargetPlatform getInstance() {
        return INSTANCE;
    }

    /** @return the components of PDE's target platform */
    public List<ComponentIdentifier> getComponents() {
        final List<ComponentIdentifier> components = new ArrayList<>();
        for (final IPluginModelBase model : PluginRegistry.getExternalModels()) {
            components.add(new ComponentIdentifier(model.getPluginBase().getId()));
        }
        return components;
    }
}
