/*
 * Raises the micro part of the versions of Eclipse features and plug-ins whose files differ
 * between a Git reference tag and HEAD, then rewrites a versions file with the new numbers. run
 * parses the arguments, may update the working copy, loads the projects and walks the update-site
 * feature recursively through the three checkAndChangeVersions overloads. The IProject overload
 * dispatches by project nature, and a feature recurses into its included features, plug-ins and
 * imports. A shared seen set keeps any project from being visited twice, and a shared map collects
 * each version the user confirms on standard input. hasProjectChanges diffs one project directory
 * per call, and updateVersionsFile finally applies the map.
 */
package org.knime.build.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.util.StringUtils;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.internal.core.feature.WorkspaceFeatureModel;
import org.eclipse.pde.internal.core.ifeature.IFeature;
import org.eclipse.pde.internal.core.ifeature.IFeatureChild;
import org.eclipse.pde.internal.core.ifeature.IFeatureImport;
import org.eclipse.pde.internal.core.ifeature.IFeaturePlugin;
import org.eclipse.pde.internal.core.natures.PDE;
import org.eclipse.pde.internal.core.plugin.WorkspacePluginModelBase;
import org.eclipse.pde.internal.core.project.PDEProject;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;

/**
 * Performs a bugfix release of the KNIME core only by increasing the "micro" part of the version.
 *
 */
public class BugfixRelease extends AbstractApplication {

    /** New (micro) version for all projects. */
    private int m_microVersion;

    /** The reference tag or branch in the repository with which the working copy is compared. */
    private String m_referenceTag;

    /**
     * Returned for unchanged, missing or unknown projects; its micro of 0 can never raise a parent
     * feature's maximum, which starts at the feature's own micro.
     */
    private static final Version NULL_VERSION = new Version(0, 0, 0);

    /**
     * The arguments are positional: working copy, reference tag, micro number, update-site feature
     * project name and versions file, read as args[0] to args[4].
     */
    private static void usage() {
        System.out.print("Usage: " + BugfixRelease.class.getCanonicalName());
        System.out.println(" working-copy reference-tag revision update-site-feature versions-file");
        System.out.println("\tworking-copy: path to a working copy of the branch");
        System.out
            .println("\treference-path: path to a tag or branch in the repository which is the reference when searching for changes, e.g. 3.3.1");
        System.out.println("\tnrevision: new revision (3rd part) for all changed plug-ins");
        System.out
            .println("\tupdate-site-feature: path to the feature that represents the update site");
        System.out.println("\tversions-file: file that contains the versions of all projects");
        System.out.println();
        System.out.println("The application requires that the Git authentication data is stored in the Git\n"
                + "configuration area, including the password.");
    }

    /** {@inheritDoc} */
    @Override
    protected int run(final String[] args) throws Exception {

        // Fewer than five arguments print the usage and exit with 1; any extra arguments are
        // ignored.
        if (args.length < 5) {
            usage();
            return 1;
        }

        File directory = new File(args[0]);
        m_referenceTag = args[1];
        // A bare tag such as 3.3.1 becomes refs/tags/3.3.1, the full ref name that
        // hasProjectChanges compares against Ref.getName(); a value that already has the prefix is
        // kept.
        if (!m_referenceTag.startsWith("refs/tags/")) {
            m_referenceTag = "refs/tags/" + m_referenceTag;
        }
        try {
            // A non-numeric revision returns 1 before the directory check and before any
            // repository or file is touched.
            m_microVersion = Integer.parseInt(args[2]);
        } catch (NumberFormatException ex) {
            System.err.println("Illegal revision: " + args[2]);
            return 1;
        }
        String updateSiteProjectName = args[3];
        Path versionsFile = Paths.get(args[4]);
        if (!directory.isDirectory()) {
            System.out.println(error.colorize("Working copy path '"
                    + directory.getAbsolutePath() + "' is not a directory"));
            return 1;
        }
        // Boolean.getBoolean reads the system property git.update.disabled; only the value true,
        // in any case, skips the update.
        if (!Boolean.getBoolean("git.update.disabled")) {
            updateWorkingCopy(directory);
        }
        // Projects must be loaded before the update-site project and its children are looked up by
        // name in m_workspaceRoot.
        loadProjects(directory);
        IProject updateSiteProject = m_workspaceRoot.getProject(updateSiteProjectName);
        WorkspaceFeatureModel feature = new WorkspaceFeatureModel(PDEProject.getFeatureXml(updateSiteProject));
        feature.load();

        // Used for cycle detection and to prevent changing the version multiple times
        Set<IProject> seenProjects = Collections.synchronizedSet(new HashSet<>());

        // Versions of all projects that have changed
        Map<String, Version> versions = Collections.synchronizedMap(new HashMap<>());

        // changes and increases versions of all projects recursively
        checkAndChangeVersions(updateSiteProject, seenProjects, versions);

        // Write all changed versions to version file
        updateVersionsFile(versionsFile, versions);
        return EXIT_OK;
    }

    /**
     * The whole file is read into a buffer before the writer opens it, because newBufferedWriter
     * truncates the same path. Comment lines starting with # are copied, and a key=value line
     * whose key is in versions is rewritten as major.minor.micro without qualifier, e.g.
     * org.knime.core=3.3.0 with 3.3.2.qualifier mapped becomes org.knime.core=3.3.2. Projects in
     * the map that have no line are not added.
     */
    private static void updateVersionsFile(final Path versionsFile, final Map<String, Version> versions)
            throws IOException {
        // Read original file and write new one also
        StringBuilder buf = new StringBuilder();
        try (BufferedReader in = Files.newBufferedReader(versionsFile, Charset.forName("UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    if (line.trim().startsWith("#")) {
                        buf.append(line);
                    } else {
                        // The key is the text before the first '=', untrimmed, so it must equal
                        // the project name exactly; a line without '=' uses the whole line as key.
                        String project = line.split("=")[0];
                        Version newVersion = versions.get(project);
                        if (newVersion != null) {
                            buf.append(project).append('=').append(
                                newVersion.getMajor() + "." + newVersion.getMinor() + "." + newVersion.getMicro());
                        } else {
                            buf.append(line);
                        }
                    }
                }
                // Appended for every line, so blank lines survive as empty lines and the output
                // ends in \n whatever the original line endings were.
                buf.append('\n');
            }
        }
        try (BufferedWriter out = Files.newBufferedWriter(versionsFile, Charset.forName("UTF-8"))) {
            out.write(buf.toString());
        }
    }

    /**
     * The feature's micro starts at its own value and may be raised by included features and
     * plug-ins; e.g. feature 3.3.0 with a plug-in returning 3.3.2 gets the candidate 3.3.2.
     * Without such a raise, the feature's own Git diff decides and m_microVersion is offered.
     * Unchanged features return NULL_VERSION.
     */
    private Version checkAndChangeVersions(final WorkspaceFeatureModel feature, final IProject featureProject,
            final Set<IProject> seenProjects, final Map<String, Version> versions) throws CoreException, IOException,
            GitAPIException, BundleException {
        IFeature f = feature.getFeature();

        Version currentVersion = new Version(f.getVersion());
        // Only a warning; the project is still processed.
        if (!"qualifier".equals(currentVersion.getQualifier())) {
            System.out.println(
                    warning.colorize("WARNING: No .qualifier in version of " + f.getId() + ":  " + f.getVersion()));
        }

        int maxMicro = currentVersion.getMicro();

        for (IFeatureChild child : f.getIncludedFeatures()) {
            IProject project = m_workspaceRoot.getProject(child.getId());
            // Set.add returns false for a project already visited, so a plug-in shared by two
            // features is checked and prompted once, and only the first parent sees its raised
            // micro.
            if (seenProjects.add(project)) {
                Version version = checkAndChangeVersions(project, seenProjects, versions);
                maxMicro = Math.max(maxMicro, version.getMicro());
            }
        }
        for (IFeaturePlugin child : f.getPlugins()) {
            IProject project = m_workspaceRoot.getProject(child.getId());
            if (seenProjects.add(project)) {
                Version version = checkAndChangeVersions(project, seenProjects, versions);
                maxMicro = Math.max(maxMicro, version.getMicro());
            }
        }
        // feature imports are checked, but their versions do not affect this feature's version
        for (IFeatureImport child : f.getImports()) {
            IProject project = m_workspaceRoot.getProject(child.getId());
            if (seenProjects.add(project)) {
                checkAndChangeVersions(project, seenProjects, versions);
            }
        }

        // return if any of the child project version increased
        if (maxMicro > currentVersion.getMicro()) {
            return changeFeatureVersion(feature, featureProject, maxMicro, currentVersion, versions);
        }

        // check if project content has changed
        if (hasProjectChanges(featureProject, f.getId(), "feature")) {
            // If m_microVersion equals the current micro, changeFeatureVersion returns the current
            // version unprompted and records nothing.
            return changeFeatureVersion(feature, featureProject, m_microVersion, currentVersion, versions);
        }

        return NULL_VERSION;
    }

    /**
     * The candidate keeps major, minor and qualifier and takes the new micro. An empty answer
     * accepts it; an answer without a qualifier gets the current one, e.g. 3.3.5 with
     * 3.3.0.qualifier gives 3.3.5.qualifier; an answer with a qualifier is used verbatim.
     * Malformed input makes Version throw IllegalArgumentException out of run. Only the map under
     * the project name is updated here.
     */
    private Version changeFeatureVersion(final WorkspaceFeatureModel featureModel, final IProject project,
            final int newVersion, final Version currentVersion, final Map<String, Version> versions) throws IOException,
            CoreException {
        Version candidate = new Version(currentVersion.getMajor(), currentVersion.getMinor(), newVersion,
            currentVersion.getQualifier());
        if (candidate.equals(currentVersion)) {
            return currentVersion;
        }
        System.out.print(question.colorize("Changes in " + project.getName() + "/"
                + featureModel.getFeature().getVersion() + ", new version [" + candidate + "]: "));
        String str = m_stdin.readLine();
        if (str.trim().length() > 0) {
            Version v = new Version(str);
            if ("".equals(v.getQualifier())) {
                candidate = new Version(v.getMajor(), v.getMinor(), v.getMicro(), currentVersion.getQualifier());
            } else {
                candidate = v;
            }
        }
        versions.put(project.getName(), candidate);
        return candidate;
    }

    /**
     * Same prompt and qualifier rules as changeFeatureVersion, with the current version shown from
     * the plug-in base.
     */
    private Version changePluginVersion(final WorkspacePluginModelBase bundle, final IProject project,
            final int newVersion, final Version currentVersion, final Map<String, Version> versions) throws IOException,
            CoreException {
        Version candidate = new Version(currentVersion.getMajor(), currentVersion.getMinor(), newVersion,
            currentVersion.getQualifier());
        if (candidate.equals(currentVersion)) {
            return currentVersion;
        }
        System.out.print(question.colorize("Changes in " + project.getName() + "/"
                + bundle.getPluginBase().getVersion() + ", new version [" + candidate + "]: "));
        String str = m_stdin.readLine();
        if (str.trim().length() > 0) {
            Version v = new Version(str);
            if ("".equals(v.getQualifier())) {
                candidate = new Version(v.getMajor(), v.getMinor(), v.getMicro(), currentVersion.getQualifier());
            } else {
                candidate = v;
            }
        }
        versions.put(project.getName(), candidate);
        return candidate;
    }

    /**
     * Plug-ins have no children, so only the Git diff of the project decides whether
     * m_microVersion is offered.
     */
    private Version checkAndChangeVersions(final WorkspacePluginModelBase bundle, final IProject pluginProject,
            final Map<String, Version> versions) throws IOException, GitAPIException, CoreException {
        IPluginBase plugin = bundle.getPluginBase();

        Version currentVersion = new Version(plugin.getVersion());
        if (!"qualifier".equals(currentVersion.getQualifier())) {
            System.out.println(
                warning.colorize("WARNING: No .qualifier in version of " + plugin.getId() + ":  " + plugin.getVersion()));
        }

        // check if project content has changed
        if (hasProjectChanges(pluginProject, plugin.getId(), "plug-in")) {
            return changePluginVersion(bundle, pluginProject, m_microVersion, currentVersion, versions);
        }

        return NULL_VERSION;
    }

    /**
     * Checks if the files inside a project have changed between the working copy and reference.
     *
     * @param project the IProject handle in the workspace
     * @param pluginId module id used for warning messages
     * @param pluginType type used for warning messages
     * @return <code>true</code> if a change has been detected, <code>false</code> otherwise
     * @throws GitAPIException
     * @throws IOException
     */
    private boolean hasProjectChanges(final IProject project, final String pluginId, final String pluginType)
            throws GitAPIException, IOException {
        // Refer to the revision of the Git working copy
        try {
            File projectFile = project.getLocation().toFile();
            // The parent directory is the work tree because projects sit one level below the
            // repository root; diff paths are relative to it, which the prefix test below relies
            // on.
            String parentPath = projectFile.getAbsoluteFile().getParent();
            // Changes for feature and plugins are at the same level, including the feature so use the parent
            try (Repository localRepo = new FileRepositoryBuilder().setWorkTree(new File(parentPath)).build()) {
                // A missing object database only warns; the Git calls below still run, and any
                // exception they throw is handled by the outer catch.
                boolean isRepo = localRepo.getObjectDatabase().exists();
                if (!isRepo) {
                    System.out.println(warning
                            .colorize("Parent directory of " + pluginType + " " + pluginId + " is not a repository"));
                }
                try (Git git = new Git(localRepo)) {
                    List<Ref> tagList = git.tagList().call();
                    // Tags are matched by full ref name; a missing tag only warns and the method
                    // then returns false, so the project counts as unchanged.
                    Optional<String> hashReference = tagList.stream().filter(t -> m_referenceTag.equals(t.getName()))
                            .map(t -> t.getObjectId().getName()).findAny();
                    if (!hashReference.isPresent()) {
                        System.out.println(warning
                                .colorize(StringUtils.capitalize(pluginType) + " " + pluginId + " is not tagged"));
                    } else {
                        // ^{tree} peels the tagged object, annotated or lightweight, down to its
                        // root tree, which CanonicalTreeParser needs.
                        ObjectId oldTree = git.getRepository().resolve(hashReference.get() + "^{tree}");
                        CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
                        try (ObjectReader reader = git.getRepository().newObjectReader()) {
                            oldTreeIter.reset(reader, oldTree);
                        }
                        try (ObjectReader reader = git.getRepository().newObjectReader()) {
                            CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
                            // HEAD's committed tree is compared, so uncommitted edits in the
                            // working copy count as no change.
                            ObjectId newTree = git.getRepository().resolve("HEAD^{tree}");
                            newTreeIter.reset(reader, newTree);

                            // DisabledOutputStream discards output; scan only lists the changed
                            // entries.
                            try (DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
                                diffFormatter.setRepository(git.getRepository());
                                List<DiffEntry> entries = diffFormatter.scan(oldTreeIter, newTreeIter);
                                for (DiffEntry entry : entries) {
                                    // The trailing slash keeps org.knime.core from matching
                                    // org.knime.core.util/...; testing both paths counts
                                    // additions, deletions and renames, and the first hit returns
                                    // true.
                                    if ((entry.getNewPath().startsWith(project.getName() + "/"))
                                        || (entry.getOldPath().startsWith(project.getName() + "/"))) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is reported and treated as no change, so the walk continues with the
            // other projects.
            System.out.println(error.colorize("Could not check " + pluginType + " " + pluginId + " for changes: " + ex));
            return false;
        }
        return false;
    }

    /**
     * Dispatches by nature, feature first. A missing project returns NULL_VERSION, with an error
     * printed only if its name contains knime; a project with neither nature is reported and also
     * yields NULL_VERSION.
     */
    private Version checkAndChangeVersions(final IProject project, final Set<IProject> seenProjects,
            final Map<String, Version> versions) throws IOException, GitAPIException, CoreException, BundleException {
        if (!project.exists()) {
            if (project.getName().contains("knime")) {
                System.out.println(error.colorize("Project " + project.getName() + " not found"));
            } else {
                return NULL_VERSION;
            }
            return NULL_VERSION;
        }
        Version newVersion;
        if (PDE.hasFeatureNature(project)) {
            WorkspaceFeatureModel featureModel = loadFeature(project);
            newVersion = checkAndChangeVersions(featureModel, project, seenProjects, versions);
        } else if (PDE.hasPluginNature(project)) {
            WorkspacePluginModelBase bundleModel = loadBundle(project);
            newVersion = checkAndChangeVersions(bundleModel, project, versions);
        } else {
            System.out.println(error.colorize("Project " + project.getName() + " has unknown type"));
            return NULL_VERSION;
        }
        return newVersion;
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        // nothing to do
    }
}
