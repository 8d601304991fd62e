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
 * Actor to update the build date for the splash screen svg file.
 *
 * <p>
 * <b>WARNING:</b> This class is <b>NOT</b> considered to be public API and is <b>NOT</b> to be used outside of its
 * designated context within the KNIME build/test runtime.
 *
 */
public class SplashDateActor extends AbstractActor {

    /**
     * Date format object of format "<year>-<month>-<day> <hour>:<minute>".
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * {@inheritDoc}
     */
    @Override
    protected IStatus internalPerform(final IActionContext ctx, final IProgressMonitor monitor) throws CoreException {
        // The expanded product base gets the rewritten splash file; it is created first so
        // SplashTool can write into it.
        File outputDir = ctx.getAction().getExpandedBase(ctx.getAction().getProductBase(), ctx.getProperties()).toFile();
        outputDir.mkdirs();
        // Example: 14:05 on 3 March 2024 gives "(Nightly-Build 2024-03-03 14:05)"; HH is a 24-hour
        // clock.
        String buildDate = "(Nightly-Build " + DATE_FORMAT.format(new Date()) + ")";
        Map<String, PathGroup[]> allPathGroups = ctx.getNamedPathGroupArrays();
        for (Map.Entry<String, PathGroup[]> entry : allPathGroups.entrySet()) {
            // Only groups whose name ends in ".knime.splashFile.svg" are processed; when nothing
            // matches, OK is returned with nothing written.
            if (entry.getKey().endsWith(".knime.splashFile.svg")) {
                for (PathGroup pg : entry.getValue()) {
                    IPath base = pg.getBase();
                    for (IPath path : pg.getPaths()) {
                        IPath svgFile = base.append(path);
                        try {
                            SplashTool.changeSplashDate(svgFile.toFile(), outputDir, buildDate);
                        } catch (Exception ex) {
                            IStatus status = new Status(IStatus.ERROR, "org.knime.build", "Could not change splash date",
                                    ex);
                            throw new CoreException(status);
                        }
                    }
                }
            }
        }
        return Status.OK_STATUS;
    }
}
