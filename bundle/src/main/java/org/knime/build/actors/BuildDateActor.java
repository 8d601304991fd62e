package org.knime.build.actors;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.eclipse.buckminster.core.actor.AbstractActor;
import org.eclipse.buckminster.core.actor.IActionContext;
import org.eclipse.buckminster.core.cspec.PathGroup;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.knime.build.tools.SplashTool;

/**
 * Actor to update the build date field in the KNIME constants file.
 * <p>
 * <b>WARNING:</b> This class is <b>NOT</b> considered to be public API and is <b>NOT</b> to be
 * used outside of its designated context within the KNIME build/test runtime.
 *
 */
public class BuildDateActor extends AbstractActor {

    /**
     * Date format object of format "<month name> <day>, <year>".
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

    /**
     * {@inheritDoc}
     */
    @Override
    protected IStatus internalPerform(final IActionContext ctx,
            final IProgressMonitor monitor) throws CoreException {
        // Resolves the action's product base against the build properties; the directory is
        // created even though this actor writes into the constants files in place.
        File outputDir = ctx.getAction().getExpandedBase(ctx.getAction()
                .getProductBase(), ctx.getProperties()).toFile();
        outputDir.mkdirs();
        // Example: a run on 3 March 2024 yields "Nightly-Build March 03, 2024"; Locale.US keeps
        // the month name English whatever the JVM locale.
        String buildDate = "Nightly-Build " + DATE_FORMAT.format(new Date());
        Map<String, PathGroup[]> allPathGroups =
                ctx.getNamedPathGroupArrays();
        for (Map.Entry<String, PathGroup[]> entry : allPathGroups.entrySet()) {
            // Only path groups whose name ends in ".knime.constants.java" are touched; other
            // groups are ignored, and no match means success without changes.
            if (entry.getKey().endsWith(".knime.constants.java")) {
                for (PathGroup pg : entry.getValue()) {
                    IPath base = pg.getBase();
                    for (IPath path : pg.getPaths()) {
                        IPath constantsFile = base.append(path);
                        try {
                            SplashTool.changeConstantsDate(constantsFile.toFile(), buildDate);
                        } catch (Exception ex) {
                            IStatus status = new Status(IStatus.ERROR,
                                    "org.knime.build",
                                    "Could not change splash date", ex);
                            throw new CoreException(status);
                        }
                    }
                }
            }
        }
        return Status.OK_STATUS;
    }
}
