/*
 * Prepares a plugin for generated node help, then produces that help by running a separate
 * documentation builder launch. internalPerform first adds optional Eclipse help dependencies to
 * each MANIFEST.MF in the action's ".manifest" path groups and only then calls createHelpFiles.
 * createHelpFiles stages a launch configuration in a hidden workspace project and passes it a
 * plugin pattern and the action's output directory. It then waits for the launch to end and checks
 * that plugin.xml or fragment.xml was written there. isUpToDate lets the build skip the action by
 * comparing file times of products and prerequisites, ignoring ".svn" entries.
 */
package org.knime.build.actors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.eclipse.buckminster.core.TargetPlatform;
import org.eclipse.buckminster.core.actor.AbstractActor;
import org.eclipse.buckminster.core.actor.IActionContext;
import org.eclipse.buckminster.core.cspec.PathGroup;
import org.eclipse.buckminster.core.cspec.model.Action;
import org.eclipse.buckminster.core.cspec.model.ComponentIdentifier;
import org.eclipse.buckminster.core.cspec.model.TopLevelAttribute;
import org.eclipse.buckminster.core.helpers.FileUtils;
import org.eclipse.buckminster.core.metadata.model.IModelCache;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.osgi.framework.Bundle;

public class DocBuilderActor extends AbstractActor {
    /**
     * {@inheritDoc}
     */
    @Override
    protected IStatus internalPerform(final IActionContext ctx,
            final IProgressMonitor monitor) throws CoreException {
        Map<String, PathGroup[]> allPathGroups =
                ctx.getNamedPathGroupArrays();
        for (Map.Entry<String, PathGroup[]> entry : allPathGroups.entrySet()) {
            // Only groups whose name ends in ".manifest" are scanned, and within them only paths
            // whose last segment is exactly MANIFEST.MF; other files in those groups are ignored.
            if (entry.getKey().endsWith(".manifest")) {
                for (PathGroup pg : entry.getValue()) {
                    IPath base = pg.getBase();
                    for (IPath path : pg.getPaths()) {
                        if ("MANIFEST.MF".equals(path.lastSegment())) {
                            IPath manifest = base.append(path);
                            try {
                                updateManifest(manifest.toFile());
                            } catch (Exception ex) {
                                // Returning here, rather than throwing, ends the action with an
                                // error status and skips help generation; manifests later in the
                                // iteration are left unchanged.
                                return new Status(IStatus.ERROR,
                                        "org.knime.build",
                                        "Could not change MANIFEST.MF", ex);
                            }
                        }
                    }
                }
            }
        }

        // Help generation runs only after every matching manifest was updated without failure.
        return createHelpFiles(ctx, monitor);
    }

    /**
     * Runs the documentation builder as a separate launch and checks its output.
     */
    private IStatus createHelpFiles(final IActionContext ctx,
            final IProgressMonitor monitor) throws CoreException,
            DebugException {
        Bundle myself = Platform.getBundle("org.knime.build");
        // The launch configuration template ships inside the org.knime.build bundle itself as
        // /DocBuilder.launch.
        URL launchConfigUrl = myself.getEntry("/DocBuilder.launch");
        // The launch manager reads configurations from workspace files, so the template is copied
        // into a hidden project named ".buckminster", which is created and opened here when
        // needed.
        IProject tempProject = ResourcesPlugin.getWorkspace().
                getRoot().getProject(".buckminster");
        if (!tempProject.exists()) {
            IProjectDescription desc = ResourcesPlugin.getWorkspace()
                    .newProjectDescription(".buckminster");
            tempProject.create(desc,
                    IProject.HIDDEN, null);
        }
        if (!tempProject.isOpen()) {
            tempProject.open(null);
        }
        IFile lcFile = tempProject.getFile("KNIME_DocBuilder.launch");
        // A copy left by an earlier run is removed first, since creating a file over an existing
        // workspace resource fails.
        if (lcFile.exists()) {
            lcFile.delete(true, null);
        }
        try {
            lcFile.create(launchConfigUrl.openStream(),
                true, null);
        } catch (IOException ex) {
            return new Status(IStatus.ERROR, "org.knime.build",
                    "Could not copy 'DocBuilder.launch' to temp file", ex);
        }
        ILaunchManager launchManager =
            DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfiguration launchConfigTemplate =
            launchManager.getLaunchConfiguration(lcFile);
        // All changes below go to the working copy named CustomDocBuilder, so the staged template
        // file stays as copied.
        ILaunchConfigurationWorkingCopy launchConfig =
            launchConfigTemplate.copy("CustomDocBuilder");
        // The documentation builder application from org.knime.workbench.helpview is selected when
        // that bundle is either in the target platform or a project in the workspace; otherwise
        // the application named in the template is kept.
        boolean helpViewExists = false;
        for (ComponentIdentifier component
                : TargetPlatform.getInstance().getComponents()) {
            if ("org.knime.workbench.helpview".equals(
                    component.getName())) {
                helpViewExists = true;
                break;
            }
        }
        if (helpViewExists || ResourcesPlugin.getWorkspace().
                getRoot().getProject("org.knime.workbench.helpview").exists()) {
            launchConfig.setAttribute("application",
               "org.knime.workbench.helpview.KNIME_Documentation_Builder");
        }
        IPath outputDir = ctx.getAction().getExpandedBase(ctx.getAction()
                .getProductBase(), ctx.getProperties());
        outputDir.toFile().mkdirs();
        // The pattern comes from the actor property pluginPattern; without it the component's own
        // name is quoted so its dots match literally, e.g. org.knime.base becomes
        // \Qorg.knime.base\E and selects just that plugin.
        Object pluginPattern = getActorProperty("pluginPattern");
        if (pluginPattern == null) {
            pluginPattern = Pattern.quote(ctx.getCSpec().
                    getComponentIdentifier().getName());
        }

        String programArguments = launchConfig.getAttribute(
                IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "");
        // Both values are appended to the template's arguments inside double quotes, so a
        // destination path containing spaces stays a single argument.
        programArguments += " -pluginPattern \"" + pluginPattern + "\"";
        programArguments +=
                " -destination \"" + outputDir + "\"";
        launchConfig.setAttribute(
                IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,
                programArguments);
        // start
        try {
            // The launch runs in run mode without a prior build and without registering it, and is
            // polled every 250 ms until it ends; an interrupt while waiting yields CANCEL_STATUS.
            ILaunch launch = launchConfig.launch(
                    ILaunchManager.RUN_MODE, monitor, false, false);
            while (!launch.isTerminated()) {
                Thread.sleep(250);
            }
            // Any process with a non-zero exit value fails the action, even if the other processes
            // succeeded.
            for (IProcess process : launch.getProcesses()) {
                if (process.getExitValue() != 0) {
                    return new Status(IStatus.ERROR, "org.knime.build",
                        "DocBuilder finished abnormally");
                }
            }
        } catch (InterruptedException ie) {
            return Status.CANCEL_STATUS;
        } catch (CoreException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Both the working copy and the staged file are deleted on every exit path, including
            // errors and cancellation, so the next run starts again from the bundled template.
            launchConfig.delete();
            lcFile.delete(true, null);
        }
        // The META-INF folder the builder leaves in the output directory is removed before the
        // output is checked.
        File metaInf = new File(outputDir.toFile(), "META-INF");
        FileUtils.deleteRecursive(metaInf, monitor);

        File fragmentXml = new File(outputDir.toFile(), "fragment.xml");
        File pluginXml = new File(outputDir.toFile(), "plugin.xml");
        // Finding neither descriptor is treated as a failed generation, not as an empty success.
        if (!pluginXml.exists() && !fragmentXml.exists()) {
           return new Status(IStatus.ERROR, "org.knime.build",
               "plugin.xml or fragment.xml not found after help files generation. "
               + "Most likely this plugin does not contribute any nodes, "
               + "metanodes, or categories, but help file generation is enabled. "
               + "Please disable help file generation for this plugin "
               + "(searching in folder \"" + outputDir.toOSString() + "\")");
        }
        return Status.OK_STATUS;
    }

    /**
     * Adds optional dependencies on the Eclipse help bundles to the Require-Bundle header.
     *
     * @param manifestFile the manifest to update
     * @throws IOException if the manifest cannot be read or written
     */
    private void updateManifest(final File manifestFile) throws IOException {
        // The input stream is closed before the same file is reopened for writing below.
        Manifest manifest;
        try (FileInputStream in = new FileInputStream(manifestFile)) {
            manifest = new Manifest(in);
        }
        Attributes attrs = manifest.getMainAttributes();
        for (Map.Entry<Object, Object> entry
                : manifest.getMainAttributes().entrySet()) {
            // Attributes.Name compares names ignoring case, so a header spelled require-bundle
            // matches as well.
            if (entry.getKey().equals(new Attributes.Name("Require-Bundle"))) {
                // A bundle counts as present only under its own name, so an existing
                // "org.eclipse.help.ui" entry does not make "org.eclipse.help" count as present.
                if (!Pattern.compile("(^|,)\\s*org\\.eclipse\\.help\\s*([;,]|$)").matcher((String)entry.getValue()).find()) {
                    // Example: a header value org.knime.core becomes
                    // org.knime.core,org.eclipse.help;resolution:=optional, and the next step then
                    // appends ,org.eclipse.help.ui;resolution:=optional too.
                    attrs.putValue(entry.getKey().toString(),
                            entry.getValue()
                            + ","
                            + "org.eclipse.help;resolution:=optional");
                }
                // The value is read again after the first append, so both are added when both
                // are missing.
                if (!Pattern.compile("(^|,)\\s*org\\.eclipse\\.help\\.ui\\s*([;,]|$)").matcher(attrs.get(entry.getKey()).toString()).find()) {
                    attrs.putValue(entry.getKey().toString(),
                            attrs.get(entry.getKey())
                            + ","
                            + "org.eclipse.help.ui;resolution:=optional");
                }
                // Only the first Require-Bundle header is handled; a manifest without one is
                // written back with its attributes unchanged.
                break;
            }
        }
        // The whole manifest is written back in the Manifest class's own format, with long values
        // wrapped as the manifest format requires, so the file's layout can change even when no
        // bundle was added.
        FileOutputStream outStream = new FileOutputStream(manifestFile);
        manifest.write(outStream);
        outStream.close();
    }


    /**
     * Excludes .svn entries at every level of the time scans, so version control metadata never
     * counts as a product or prerequisite change.
     */
    private static final FilenameFilter FILTER = new FilenameFilter() {
        @Override
        public boolean accept(final File dir, final String name) {
            return !".svn".equals(name);
        }
    };

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.buckminster.core.actor.AbstractActor#isUpToDate(org.eclipse
     * .buckminster.core.cspec.model.Action,
     * org.eclipse.buckminster.core.metadata.model.IModelCache, long, long)
     */
    @Override
    public boolean isUpToDate(final Action act,
                              final IModelCache ctx,
                              final long prerequisiteAge,
                              final long oldestTarget)
            throws CoreException {
        // Get the oldest product
        // Get the youngest prereq
        long oldestProduct = getFirstModified(act, ctx);
        // The oldest product time serves as break point, so the prerequisite scan stops at the
        // first file at least that new, since the comparison below can then only be false.
        long youngestPrerequisite = getLastModified(act
                .getPrerequisiteGroup(), ctx, oldestProduct);
        // Up to date only when the oldest product is strictly newer than every scanned
        // prerequisite. Example: oldest product 100, prerequisites 50 and 120; the scan stops at
        // 120, 100 > 120 fails, so the action reruns. A missing product reads as 0 from
        // File.lastModified, which always forces a run.
        if (oldestProduct > youngestPrerequisite) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param attribute
     * @param ctx
     * @return time
     * @throws CoreException
     */
    private long getFirstModified( final TopLevelAttribute attribute,
                                   final IModelCache ctx
                                 ) throws CoreException {
            
        PathGroup[] groups = attribute.getPathGroups( ctx, null );
        // An attribute without path groups counts as never produced and yields 0.
        if (groups.length == 0) {
            return 0;
        }
        long oldest = Long.MAX_VALUE;
        for (int idx = 0; idx < groups.length; idx++) {
            // A group listing no paths stands for its base directory as a whole; otherwise each
            // listed path is resolved against the base.
            if (groups[idx].getPaths().length != 0) {
                for (final IPath path : groups[idx].getPaths()) {
                    File fullPath = groups[idx]
                            .getBase().append(path).toFile();
                    long modTime = getFirstModified(fullPath);
                    if (modTime < oldest) {
                        oldest = modTime;
                        // 0 is the lowest possible time, so nothing older can follow and the scan
                        // ends at once.
                        if ( oldest == 0 ) {
                            return oldest;
                        }
                    }
                }
            } else {
                File fullPath = groups[idx].getBase().toFile();
                long modTime = getFirstModified(fullPath);
                if (modTime < oldest) {
                    oldest = modTime;
                    if ( oldest == 0 ) {
                        return oldest;
                    }
                }
            }
        }
        return oldest;
    }

    /**
    *
    * @param dir - directory
    * @return time
    */
    private static long getFirstModified(final File dir) {
        // A directory yields the minimum over all non-.svn entries below it; an empty directory
        // yields Long.MAX_VALUE, so it never lowers the result.
        if (!dir.isDirectory()) {
            return dir.lastModified();
        }
        long modTime = Long.MAX_VALUE;
        for (File f : dir.listFiles(FILTER)) {
             modTime = Math.min(modTime, getFirstModified(f));
        }
        return modTime;
    }


    /**
    *
    * @param attribute
    * @param ctx
    * @return time
    * @throws CoreException
    */
    private long getLastModified( final TopLevelAttribute attribute,
                                   final IModelCache ctx,
                                   final long breakPoint
                                 ) throws CoreException {
            
       PathGroup[] groups = attribute.getPathGroups( ctx, null );
       if (groups.length == 0) {
           return 0;
       }
       // Starting at 0 means an attribute whose groups hold no files reports 0.
       long latest = 0;
       for (int idx = 0; idx < groups.length; idx++) {
           if (groups[idx].getPaths().length != 0) {
               for (final IPath path : groups[idx].getPaths()) {
                   File fullPath = groups[idx].getBase().append(path).toFile();
                   long modTime = getLastModified(fullPath, breakPoint);
                   if (modTime > latest) {
                       latest = modTime;
                   }
                   // Once a time reaches the break point the caller's comparison is settled, so
                   // the remaining paths and groups are skipped and the largest time seen so far
                   // is returned.
                   if (modTime >= breakPoint) {
                       return latest;
                   }
               }
           } else {
               File fullPath = groups[idx].getBase().toFile();
               long modTime = getLastModified(fullPath, breakPoint);
               if (modTime > latest) {
                   latest = modTime;
               }
               if (modTime >= breakPoint) {
                   return latest;
               }
           }
       }
       return latest;
    }
    /**
    *
    * @param dir - directory
    * @return time
    */
    private static long getLastModified(final File dir,
                                        final long breakPoint) {
        if (!dir.isDirectory()) {
            return dir.lastModified();
        }
        // A directory yields the newest time among non-.svn entries below it, with the same early
        // stop at the break point; an empty directory yields 0.
        long modTime = 0;
        for (File f : dir.listFiles(FILTER)) {
             modTime = Math.max(modTime, getLastModified(f, breakPoint));
             if (modTime >= breakPoint) {
               return modTime;
             }
        }
        return modTime;
    }
}
