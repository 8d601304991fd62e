/*
 * Stamps a release date into a working copy. It takes the date from the optional second argument,
 * or the current time if none is given. Unless disabled, it first updates the working copy and
 * then loads its projects. It then rewrites the date in the core project's KNIMEConstants.java and
 * the build label in the product project's splash.svg. The two edits are independent: a missing
 * project or file is reported on stderr and only that edit is skipped.
 */
package org.knime.build.tools;

import java.io.File;
import java.text.ParseException;
import java.util.Date;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Tool to change the build/release message in the splash screen.
 *
 */
public final class SetBuildDate extends AbstractApplication {

    /**
     * Printed only when the working-copy argument is missing.
     */
    private static void usage() {
        System.out.print("Usage: " + SetBuildDate.class.getCanonicalName());
        System.out.println(" working-copy [date]");
        System.out.println("\tworking-copy: path to a working copy");
        System.out.println("\tdate: date of the release (format yyyy-mm-dd); if missing the current date is used");
        System.out.println();
        System.out.println("The application requires that the SVN authenticationd data is stored in the SVN\nconfiguration area, including the password.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int run(final String[] args) throws Exception {
        // Without a path nothing is updated or edited, and the exit code is 1.
        if (args.length < 1) {
            usage();
            return 1;
        }
        final File workingCopy = new File(args[0]);

        final Date newDate;
        if (args.length > 1) {
            try {
                // A date that fails to parse ends the run with 1 before the working copy is
                // touched.
                newDate = m_inputDateFormat.parse(args[1]);
            } catch (final ParseException ex) {
                System.err.println("Illegal date: " + args[1]);
                return 1;
            }
        } else {
            newDate = new Date();
        }

        // update the working copy
        if (!Boolean.getBoolean("git.update.disabled")) {
            // Boolean.getBoolean is true only for a system property set to "true" (any case), so
            // passing -Dgit.update.disabled=true skips the update.
            updateWorkingCopy(workingCopy);
        }

        // load projects
        loadProjects(workingCopy);

        final IProject coreProject = m_workspaceRoot.getProject("org.knime.core");
        // getProject returns a handle even for a project that is absent, so existence must be
        // checked.
        if (!coreProject.exists()) {
            System.err.println("XXXXX Could not find project " + coreProject.getName() + " XXXXX");
        } else {
            final IResource res = findResource(coreProject, "KNIMEConstants.java");
            if (null != res && res.exists()) {
                System.out.println("Changing build date in " + res.getLocation());
                SplashTool.changeConstantsDate(res.getLocation().toFile(), m_outputDateFormat.format(newDate));
            } else {
                System.err.println("XXXXX Could not find KNIMEConstants.java XXXXX");
            }
        }

        final IProject productProject = m_workspaceRoot.getProject("org.knime.product");
        if (!productProject.exists()) {
            System.err.println("XXXXX Could not find project " + productProject.getName() + " XXXXX");
        } else {
            final IResource res = findResource(productProject, "splash.svg");
            if (null != res && res.exists()) {
                final File splashFile = res.getLocation().toFile();
                System.out.println("Changing splash image " + splashFile.getAbsolutePath());
                SplashTool.changeSplashDate(splashFile, splashFile.getParentFile(),
                    "(Build " + m_outputDateFormat.format(newDate) + ")");
            } else {
                System.err.println("XXXXX Could not find splash.svg XXXXX");
            }
        }

        // Returned even when one or both edits were skipped; only the errors on stderr show that.
        return EXIT_OK;
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
        // ignore
    }

}
