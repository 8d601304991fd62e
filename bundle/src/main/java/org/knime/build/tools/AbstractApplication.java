/*
 * Base for Equinox command-line applications that work on an Eclipse workspace. start turns off
 * auto-building, stores the workspace and its root in fields, then calls the subclass's run with
 * the launch arguments; afterwards it prints collected warnings, saves the workspace and waits for
 * background jobs. Subclasses can pull every git repository below a directory, import the projects
 * found below a directory, and read PDE bundle or feature models of workspace projects. Pulls and
 * project imports run as tasks on the shared pool m_es, so the credential fields are guarded by a
 * lock on this. The helpers read m_workspace and m_workspaceRoot, so they only work once start has
 * set them.
 */
package org.knime.build.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jlibs.core.lang.Ansi;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.osgi.util.ManifestElement;
import org.eclipse.pde.core.project.IBundleProjectDescription;
import org.eclipse.pde.internal.core.bundle.WorkspaceBundleFragmentModel;
import org.eclipse.pde.internal.core.bundle.WorkspaceBundlePluginModel;
import org.eclipse.pde.internal.core.feature.WorkspaceFeatureModel;
import org.eclipse.pde.internal.core.plugin.WorkspacePluginModelBase;
import org.eclipse.pde.internal.core.project.BundleProjectDescription;
import org.eclipse.pde.internal.core.project.PDEProject;
import org.osgi.framework.BundleException;

/**
 * Subclasses supply run; start fixes everything that happens before and after it.
 */
abstract class AbstractApplication implements IApplication {

    /**
     * Yellow normal-weight style; start prints each collected warning with it.
     */
    protected static final Ansi warning = new Ansi(Ansi.Attribute.NORMAL, Ansi.Color.YELLOW, null);

    /**
     * Bright red style for error lines about failed pulls and refused logins.
     */
    protected static final Ansi error = new Ansi(Ansi.Attribute.BRIGHT, Ansi.Color.RED, null);

    protected static final Ansi question = new Ansi(Ansi.Attribute.BRIGHT, null, null);

    /**
     * Warnings gathered while run executes; the list is synchronized so pool threads can add to it
     * at the same time, and start prints them even when run threw.
     */
    protected final List<String> m_warnings = Collections.synchronizedList(new ArrayList<>());

    /**
     * Parses dates written as four-digit year, two-digit month and two-digit day, separated by
     * hyphens.
     */
    protected final DateFormat m_inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Formats dates as the full month name, a two-digit day and the year; the US locale keeps the
     * month names in English whatever the default locale is.
     */
    protected final DateFormat m_outputDateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

    /**
     * A project found on disk is imported only if its description declares at least one of these
     * natures.
     */
    private static final Collection<String> INCLUDED_NATURES =
            Arrays.asList("org.eclipse.pde.FeatureNature", "org.eclipse.pde.PluginNature",
                          "org.eclipse.jdt.core.javanature", "org.eclipse.m2e.core.maven2Nature");

    /**
     * Set by start before run is called; null until then.
     */
    protected IWorkspace m_workspace;

    protected IWorkspaceRoot m_workspaceRoot;

    /**
     * Credentials for git pulls, null until asked for; set back to null after a refused pull so
     * that the next caller prompts again, and read or written only while holding the lock on this.
     */
    protected String m_username;

    protected String m_password;

    /** Standard input, read through this one reader so that no other reader's buffer takes its lines. */
    protected final BufferedReader m_stdin = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Final, so every subclass gets the same setup, warning report, save and job wait around its
     * run.
     */
    @Override
    public final Object start(final IApplicationContext context) throws Exception {
        m_workspace = ResourcesPlugin.getWorkspace();

        // Auto-building is switched off so that creating, opening and refreshing projects does not
        // start workspace builds.
        final IWorkspaceDescription wd = m_workspace.getDescription();
        wd.setAutoBuilding(false);
        m_workspace.setDescription(wd);

        m_workspaceRoot = m_workspace.getRoot();

        // run's result is the exit code; an exception from run is printed and gives exit code 1.
        // The workspace is saved in every case.
        Object result = IApplication.EXIT_OK;
        try {
            // The arguments arrive with any leading "-pdelaunch" already removed.
            result = run(retrieveApplicationArguments(context));
        } catch (final Exception ex) {
            ex.printStackTrace();
            result = 1;
        } finally {
            // Runs after success and failure alike, so warnings and the workspace save are never
            // skipped.
            if (!m_warnings.isEmpty()) {
                System.out.println("The following warnings occured:");
                for (final String s : m_warnings) {
                    System.out.println(warning.colorize("\t" + s));
                }
            }
            try {
                System.out.println("Saving workspace");
                m_workspace.save(false, null);
                // Background jobs are cancelled before waiting so the wait does not run on for
                // work that is no longer needed; jobs that sleep until later, such as the periodic
                // workspace save that schedules itself again while it runs, are not waited for.
                Job.getJobManager().cancel(null);
                System.out.println("Waiting for background jobs to finish (you may cancel this operation)");
                // Polls every 100 ms until each job still known to the job manager is sleeping;
                // nothing bounds how long this waits.
                while (Arrays.stream(Job.getJobManager().find(null)).anyMatch(j -> j.getState() != Job.SLEEPING)) {
                    Thread.sleep(100);
                }
            } catch (final CoreException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Does the subclass's work with the launch arguments; its return value becomes the exit code.
     */
    protected abstract int run(final String[] arguments) throws Exception;

    /**
     * Returns an empty array when the context has no application arguments or they are not a
     * String array. Example: the arguments "-pdelaunch", "-x", "y" become "-x", "y".
     */
    protected String[] retrieveApplicationArguments(final IApplicationContext context) {
        String[] stringArgs;
        final Object args = context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        if (args instanceof String[]) {
            stringArgs = (String[])args;
            if (stringArgs.length > 0 && stringArgs[0].equals("-pdelaunch")) {
                // drop a leading "-pdelaunch" argument so only the actual arguments remain
                final String[] copy = new String[stringArgs.length - 1];
                System.arraycopy(stringArgs, 1, copy, 0, copy.length);
                stringArgs = copy;
            }
        } else if (args != null) {
            System.err.println("Unable to cast class " + args.getClass().getName()
                + " to string array, toString() returns " + args.toString());
            stringArgs = new String[0];
        } else {
            stringArgs = new String[0];
        }
        return stringArgs;
    }

    /**
     * Both values are read from m_stdin; with a console the password is read without echo.
     */
    protected void askForUserCredentials() throws IOException {
        System.out.print("Username: ");
        m_username = m_stdin.readLine();
        System.out.print("Password: ");
        if (System.console() != null) {
            m_password = new String(System.console().readPassword());
        } else {
            // no console available, so the password cannot be read hidden
            m_password = m_stdin.readLine();
        }

    }

    /**
     * Walks a directory tree: a directory containing a .git directory is pulled, .metadata is
     * skipped, and any other directory has each of its subdirectories handled the same way as a
     * task on m_es, waiting for all of them before returning.
     */
    protected void updateWorkingCopy(final File wcPath) throws Exception {
        final String username;
        final String password;
        // Holding the lock means only one thread prompts while the others wait and then use the
        // answer. The local copies keep this pull on the values it started with, and let the check
        // after a refused pull tell whether those values are still current.
        synchronized (this) {
            if (m_username == null || m_password == null) {
                askForUserCredentials();
            }
            username = m_username;
            password = m_password;
        }

        if (wcPath.getName().equals(".metadata")) {
            return;
        } else if (new File(wcPath, ".git").isDirectory()) {
            try (final Repository repository = new FileRepositoryBuilder().setWorkTree(wcPath).build()) {
                System.out.println("Updating " + wcPath.getName());
                try {
                    try (final Git git = new Git(repository)) {
                        final PullCommand pull = git.pull();
                        // Removes any process-wide default authenticator before each pull; the
                        // credentials are handed to the pull through the credentials provider
                        // instead.
                        Authenticator.setDefault(null);
                        pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password))
                            .call();
                    }
                } catch (final TransportException ex) {
                    synchronized (this) {
                        // Only the first pull refused with the current credentials clears them, so
                        // they are asked for once; other refused pulls retry with the new ones.
                        if (username == m_username && password == m_password) {
                            System.out.println(error.colorize("User was not authorized! Maybe username or password was wrong. Try again:"));
                            m_username = null;
                            m_password = null;
                        }
                    }
                    // The call recurses, which prompts again if the credentials were cleared; this
                    // repeats for as long as the pull fails with a transport error.
                    updateWorkingCopy(wcPath);
                } catch (final Exception ex) {
                    System.out.println(error
                        .colorize("Error while trying to update '" + wcPath + "': " + ex.getMessage()));
                    ex.printStackTrace();
                }
            }
        } else {
            final List<Future<Void>> futures = new ArrayList<>();
            for (final File repo : wcPath.listFiles()) {
                if (repo.isDirectory()) {
                    final Callable<Void> c = () -> {
                        updateWorkingCopy(repo);
                        return null;
                    };
                    // Nested directories submit further tasks to the same pool and then wait on
                    // them; a waiting work-stealing thread runs queued tasks meanwhile.
                    futures.add(m_es.submit(c));
                }
            }
            // A task's exception comes back wrapped in an ExecutionException from get and ends
            // this call.
            for (final Future<Void> f : futures) {
                f.get();
            }
        }
    }

    /**
     * Searches the tree for .project files one directory at a time, then loads each found project
     * as a separate task on m_es and waits for all. The name pattern uses find, so it may match
     * anywhere in the project name; the exclude pattern is tested against each directory's
     * canonical path.
     */
    protected void loadProjects(final File workingCopy, final Pattern nameIncludePattern, final Pattern pathExcludePattern) throws Exception {
        final List<File> projectDescriptions = new ArrayList<>();
        findProjects(workingCopy, projectDescriptions, new HashSet<>(), pathExcludePattern);

        final List<Future<Object>> futures = projectDescriptions.stream().map(p -> m_es.submit(() -> {
            loadSingleProject(nameIncludePattern, p);
            return null;
        })).collect(Collectors.toList());

        for (final Future<Object> f : futures) {
            f.get();
        }

    }

    /**
     * Three cases for a project that passes both checks: if the workspace already has it at this
     * file's directory it is refreshed; if it has it elsewhere, the workspace entry is deleted
     * without its content and recreated from this file; otherwise it is created and opened.
     * Example: a project named "a" known at /x/a but found at /y/a is removed from the workspace,
     * its files in /x/a stay, and it is recreated from /y/a/.project.
     */
    private void loadSingleProject(final Pattern nameIncludePattern, final File f) throws CoreException {
        final IProjectDescription desc = m_workspace.loadProjectDescription(new Path(f.getAbsolutePath()));
        // only load projects matching the name pattern and having one of the included natures
        final boolean includeNature = INCLUDED_NATURES.stream().anyMatch(n -> desc.hasNature(n));
        if (nameIncludePattern.matcher(desc.getName()).find() && includeNature) {
            IProject project = m_workspaceRoot.getProject(desc.getName());

            try {
                if (project.exists() && f.getParentFile().equals(project.getLocation().toFile())) {
                    System.out.println("Refreshing project " + project.getLocation());
                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                } else if (project.exists()) {
                    project.delete(false, true, null);
                    System.out.println("Loading project " + f.getAbsoluteFile().getParentFile());
                    project = m_workspaceRoot.getProject(desc.getName());
                    project.create(desc, null);
                    project.open(null);
                } else {
                    System.out.println("Loading project " + f.getAbsoluteFile().getParentFile());
                    project = m_workspaceRoot.getProject(desc.getName());
                    project.create(desc, null);
                    project.open(null);
                }
            } catch (final ResourceException ex) {
                System.err.println(
                    "Error while loading/refreshing " + project.getLocation() + ": " + ex.getMessage());
            }
        }
    }

    /**
     * ".*" accepts every project name, and "^$" only finds a match in an empty path, which a
     * canonical path never is, so no directory is excluded.
     */
    protected void loadProjects(final File workingCopy) throws Exception {
        loadProjects(workingCopy, Pattern.compile(".*"), Pattern.compile("^$"));
    }

    /**
     * Depth-first search adding each .project file found. Subdirectories of a project are still
     * searched, so nested projects are found too. The visited set holds canonical paths, so a
     * directory reached twice, for instance through a symbolic link, is searched only once and
     * cycles end.
     */
    private void findProjects(final File root, final List<File> projectDescriptions,
                              final Set<String> visitedDirectories, final Pattern pathExcludePattern) throws IOException {
        final File[] projectFile = root.listFiles(projectFilesFilter);
        // A directory holds at most one file named .project, so the length is 0 or 1.
        if (projectFile.length == 1) {
            projectDescriptions.add(projectFile[0]);
        }

        for (final File dir : root.listFiles(directoryFilter)) {
            if (!pathExcludePattern.matcher(dir.getCanonicalPath()).find() && visitedDirectories.add(dir.getCanonicalPath())) {
                findProjects(dir, projectDescriptions, visitedDirectories, pathExcludePattern);
            }
        }
    }

    /**
     * Returns the first resource, in visiting order, whose name equals name exactly, or null if
     * none does; root itself can be the match.
     */
    protected static IResource findResource(final IResource root, final String name) throws CoreException {
        final AtomicReference<IResource> ref = new AtomicReference<>();
        root.accept(new IResourceVisitor() {

            @Override
            public boolean visit(final IResource resource) throws CoreException {
                // Once a match is set, every later visit returns false at once, so no further
                // subtree is entered.
                if (ref.get() != null) {
                    // do not search any longer after a result is found
                    return false;
                }
                if (name.equals(resource.getName())) {
                    ref.set(resource);
                    return false;
                } else {
                    return true;
                }
            }
        });

        return ref.get();
    }

    /**
     * Accepts only regular files named exactly ".project".
     */
    private static final FileFilter projectFilesFilter = new FileFilter() {
        @Override
        public boolean accept(final File pathname) {
            if (pathname.isFile() && pathname.getName().equals(".project")) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Accepts directories except ones named .metadata, the folder where a workspace keeps its own
     * metadata.
     */
    private static final FileFilter directoryFilter = new FileFilter() {

        @Override
        public boolean accept(final File pathname) {
            if (pathname.isDirectory() && !pathname.getName().equals(".metadata")) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * A work-stealing pool of daemon threads, one per available processor; it is shared by
     * repository updates and project loading.
     */
    protected final ExecutorService m_es = Executors.newWorkStealingPool();

    /**
     * Chooses a plug-in model with plugin.xml when the project has no fragment host, and a
     * fragment model with fragment.xml otherwise, then loads it.
     */
    protected static WorkspacePluginModelBase loadBundle(final IProject project) throws CoreException, IOException, BundleException {
       final IBundleProjectDescription description = new BundleProjectDescription(project);
       final IFile manifest = PDEProject.getManifest(project);
       final WorkspacePluginModelBase model;
       if (description.getHost() == null) {
           model = new WorkspaceBundlePluginModel(manifest, PDEProject.getPluginXml(project));
       } else {
           model = new WorkspaceBundleFragmentModel(manifest, PDEProject.getFragmentXml(project));
       }
       model.load();
       // If the loaded model has a provider name, it is replaced by the Bundle-Vendor value as
       // read from the manifest file on disk; a missing header sets the provider name to null.
       if (model.getPluginBase().getProviderName() != null) {
           // take the provider name directly from the Bundle-Vendor header of the manifest
           try (InputStream in = new FileInputStream(manifest.getLocation().toFile())) {
               @SuppressWarnings("unchecked")
               final Map<String, String> attrs = ManifestElement.parseBundleManifest(in, null);
               model.getPluginBase().setProviderName(attrs.get("Bundle-Vendor"));
           }
       }
       return model;
    }

    /**
     * Builds a feature model on the project's feature.xml and loads it before returning.
     */
    protected static WorkspaceFeatureModel loadFeature(final IProject project) throws CoreException {
        final IFile featureXml = PDEProject.getFeatureXml(project);
        final WorkspaceFeatureModel featureModel = new WorkspaceFeatureModel(featureXml);
        featureModel.load();
        return featureModel;
    }

}
