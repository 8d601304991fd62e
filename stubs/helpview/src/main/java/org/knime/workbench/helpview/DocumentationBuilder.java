/*
 * Stand-in for the documentation builder, another program that can't be had. It takes
 * -pluginPattern and -destination, writes a plugin.xml into the destination when bundles of its
 * runtime match the pattern, writes nothing otherwise, and exits 0.
 */
package org.knime.workbench.helpview;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes plugin.xml into the destination for the bundles whose symbolic names match the pattern.
 */
public class DocumentationBuilder implements IApplication {

    @Override
    public Object start(final IApplicationContext context) throws Exception {
        final List<String> args =
            Arrays.asList((String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
        final Pattern pattern = Pattern.compile(args.get(args.indexOf("-pluginPattern") + 1));
        final File destination = new File(args.get(args.indexOf("-destination") + 1));
        final StringBuilder buf = new StringBuilder();
        for (final Bundle b : FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles()) {
            if (pattern.matcher(b.getSymbolicName()).matches()) {
                buf.append("   <!-- help of ").append(b.getSymbolicName()).append(" -->\n");
            }
        }
        if (buf.length() > 0) {
            destination.mkdirs();
            Files.writeString(new File(destination, "plugin.xml").toPath(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin>\n" + buf + "</plugin>\n");
        }
        return EXIT_OK;
    }

    @Override
    public void stop() {
        // nothing to do
    }
}
