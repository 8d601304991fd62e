package org.knime.build.tools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import jlibs.core.lang.StringUtil;

import org.apache.batik.transcoder.TranscoderException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.pde.internal.core.feature.WorkspaceFeatureModel;
import org.eclipse.pde.internal.core.ifeature.IFeatureURL;
import org.eclipse.pde.internal.core.iproduct.IAboutInfo;
import org.eclipse.pde.internal.core.plugin.WorkspacePluginModelBase;
import org.eclipse.pde.internal.core.product.WorkspaceProductModel;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class SetVersion extends AbstractApplication {

    private Properties m_versionMap = new Properties();

    private static void usage() {
        System.out.print("Usage: " + SetVersion.class.getCanonicalName());
        System.out.println(" working-copy version-file [pattern]");
        System.out.println("\tworking-copy: path to a working copy");
        System.out.println("\tversion-file: a properties file with the version for each component");
        System.out.println("\tpattern: optional include pattern for project names");
        System.out
            .println("The application requires that the SVN authenticationd data is stored in the SVN\n"
                    + "configuration area, including the password."
            );
    }


    /**
     * Reads every line, replaces each "Version: x.y.z" with the new full version, and writes the
     * file back as UTF-8 with XMLHelper.LINE_SEP as the line separator.
     */
    static void changeAboutIni(final IFile aboutFile, final Version newVersion) throws IOException, CoreException {
        // write the new version to GUI, About dialog, etc
        System.out.println("Changing " + aboutFile.getLocation());
        // read the about.ini file, write it back with the new version
        final StringBuilder buf = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(aboutFile.getContents(true)));) {
            final String replacement = "Version: " + newVersion;
            String line;
            while ((line = in.readLine()) != null) {
                // Matches only three numeric parts, so a qualifier on the old version stays after
                // the replaced text, while the replacement can carry a qualifier of its own.
                line = line.replaceAll("Version:\\s+(\\d+)\\.(\\d+)\\.\\d+", replacement);
                buf.append(line).append(XMLHelper.LINE_SEP);
            }
        }
        // write back
        try (final ByteArrayInputStream is = new ByteArrayInputStream(buf.toString().getBytes("UTF-8"))) {
            aboutFile.setContents(is, false, false, null);
        }
    }

    /**
     * Same rewrite as changeAboutIni, but for the "Welcome to KNIME x.y.z" text in
     * plugin.properties.
     */
    static void changePluginAbout(final IFile propertiesFile, final Version newVersion) throws IOException, CoreException {
        // write about text to plugin.properties
        System.out.println("Changing " + propertiesFile.getLocation());

        // read the plugin.properties file, write it back with the new version
        final StringBuilder buf = new StringBuilder();

        try (final BufferedReader in = new BufferedReader(new InputStreamReader(propertiesFile.getContents(true)));) {
            final String replacement = "Welcome to KNIME " + newVersion;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.replaceAll("Welcome to KNIME\\s+(\\d+)\\.(\\d+)\\.(\\d+)", replacement);
                buf.append(line).append(XMLHelper.LINE_SEP);
            }
        }

        // write back
        try (final ByteArrayInputStream is = new ByteArrayInputStream(buf.toString().getBytes("UTF-8"))) {
            propertiesFile.setContents(is, false, false, null);
        }
    }

    @Override
    public void stop() {
        // nothing to do here
    }

    /**
     * Arguments are working copy, version file and an optional regex on project names. The run
     * returns 1 on bad arguments and 0 after all projects are done.
     */
    @Override
    protected int run(String[] args) throws Exception {
        if (args.length < 2) {
            usage();
            return 1;
        }
        File workingCopy = new File(args[0]);
        if (!workingCopy.isDirectory()) {
            System.err.println("ERROR: Working copy path '" + args[0] + "' is not a directory.");
            return 1;
        }
        File versionFile = new File(args[1]);
        if (!versionFile.isFile()) {
            System.err.println("ERROR: Version file '" + args[1] + "' does not exist.");
            return 1;
        }

        Pattern include;
        if (args.length > 2) {
            // use regex pattern to exclude/include projects
            include = Pattern.compile(args[2]);
        } else {
            // Matches any non-empty project name, because matches() needs the whole name to match.
            include = Pattern.compile(".+");
        }

        // The working copy is updated unless the system property git.update.disabled is true.
        if (!Boolean.getBoolean("git.update.disabled")) {
            updateWorkingCopy(workingCopy);
        }

        try (Reader reader = new FileReader(versionFile)) {
            m_versionMap.load(reader);
        }

        // Projects must be loaded into the workspace before processProjects reads m_workspaceRoot.
        loadProjects(workingCopy, include, Pattern.compile("/projects/"));

        processProjects(include);

        return EXIT_OK;
    }

    private void processProjects(final Pattern include) throws Exception {
        // Each matching project is processed as its own task on m_es.
        List<Future<Object>> futures = Stream.of(m_workspaceRoot.getProjects())
            .filter((p) -> include.matcher(p.getName()).matches())
            .map((p) -> m_es.submit(() -> { processSingleProject(p); return null; }))
            .collect(Collectors.toList());
        // Waiting in submit order, so the first failure rethrows as an ExecutionException and the
        // run stops waiting for the rest.
        for (Future<Object> f : futures) {
            f.get();
        }
    }

    private void processSingleProject(final IProject p) throws CoreException, IOException, BundleException,
            TransformerException, XPathExpressionException, SAXException, TranscoderException {

            String versionString = m_versionMap.getProperty(p.getName());
            // Projects missing from the version file are skipped with a warning. A value of "*"
            // skips them without a warning.
            if (versionString == null) {
                m_warnings.add("No version found in version file for project " + p.getName());
                return;
            }

            if ("*".equals(versionString)) {
                return;
            }

            // convert the version string into three int values
            Version newVersion = new Version(versionString);

            // is this a bundle project?
            IResource manifestFile = p.findMember(new Path("META-INF/MANIFEST.MF"));
            // Both the manifest and the PDE plugin nature are required. A project can be a bundle
            // and a feature at once, and then both are changed.
            if ((null != manifestFile) && p.hasNature("org.eclipse.pde.PluginNature")) {
                changeBundle(p, newVersion);
            }

            // is this a feature project?
            // if so, change the feature version and remove the source update site URL
            IResource featureFile = p.getFile("feature.xml");
            if (featureFile.exists()) {
                changeFeature(p, newVersion);
            }

            // change the version in any .product file and in an Info.plist file of the project
            for (IResource r : p.members()) {
                if (!r.exists()) {
                    continue;
                }

                if (r.getName().endsWith(".product")) {
                    changeProduct(r, newVersion, m_warnings);
                    continue;
                }

                if (r.getName().equals("Info.plist")) {
                    changeMacOSPlistVersion((IFile)r, newVersion);
                }
            }

            // change the version string in plugin.properties
            IFile propertiesFile = p.getFile("plugin.properties");
            if (propertiesFile.exists()) {
                changePluginAbout(propertiesFile, newVersion);
            }

            // change the version string in about.ini
            IFile aboutFile = p.getFile("about.ini");
            if (aboutFile.exists()) {
                changeAboutIni(aboutFile, newVersion);
            }

            // change the version string in pom.xml
            IFile pom = p.getFile("pom.xml");
            if (pom.exists()) {
                // Projects are processed in parallel, but XMLHelper's parser and serializer are
                // shared, so they are used by one project at a time.
                synchronized (XMLHelper.class) {
                    changePom(pom, newVersion);
                }
            }

            // change the version and the date in the splash screen
            IFile splashFile = p.getFile("splash.svg");
            if (splashFile.exists()) {
                System.out.println("Changing splash image " + splashFile.getLocation());
                // The date is changed before the version, both in the same splash.svg. The refresh
                // then lets the workspace see files written outside it.
                synchronized (XMLHelper.class) {
                    SplashTool.changeSplashDate(
                            splashFile.getLocation().toFile(),
                            splashFile.getLocation().toFile().getParentFile(),
                            "(Nightly-Build)");
                    SplashTool.changeSplashVersion(
                            splashFile.getLocation().toFile(),
                            newVersion.toString());
                }
                p.refreshLocal(IResource.DEPTH_ONE, null);
            }
    }

    /**
     * Sets the bundle version through the PDE model, then copies only the version change back into
     * the original manifest lines, so the rest of the file keeps its layout and wrapping after the
     * model rewrites it.
     */
    private void changeBundle(final IProject bundleProject, final Version newVersion) throws CoreException, IOException, BundleException {
        // it's a bundle - change the version string
        System.out.println("Changing bundle " + bundleProject.getDescription().getName());

        // keep the original manifest as a list of lines (without line separators) so that its layout
        // can be restored after the model has been saved
        IResource manifestResource = bundleProject.findMember(new Path("META-INF/MANIFEST.MF"));
        File manifestFile = manifestResource.getRawLocation().toFile();
        // Must be read before the model saves, because this list is the copy that gets patched and
        // written back.
        List<String> manifestAsLines = Files.readAllLines(manifestFile.toPath());

        // change the bundle version, keeping a ".qualifier" suffix
        WorkspacePluginModelBase bundle = loadBundle(bundleProject);
        String oldVersionFully = bundle.getPluginBase().getVersion();

        String versionString = oldVersionFully;
        boolean hasQualifier;
        // A version such as "4.1.0.qualifier" is compared as "4.1.0", since Version would
        // otherwise read "qualifier" as the qualifier part.
        if (versionString.endsWith(".qualifier")) {
            // the version has a qualifier and we need to ignore it when
            // comparing versions
            hasQualifier = true;
            versionString = versionString.substring(0, versionString.length() - ".qualifier".length());
        } else {
            hasQualifier = false;
        }
        Version version = new Version(versionString);
        // A lower new version only adds a warning; the version is still set.
        if (version.compareTo(newVersion) > 0) {
            m_warnings.add("Current version of '" + bundleProject.getDescription().getName()
                    + "' is greather than " + "the new version: " + version + " > " + newVersion);
        }
        String newVersionFully;
        // The suffix is kept only if the old version had it, so "4.1.0.qualifier" with new version
        // 4.2.0 becomes "4.2.0.qualifier".
        if (hasQualifier) {
            newVersionFully = newVersion.toString() + ".qualifier";
        } else {
            newVersionFully = newVersion.toString();
        }
        bundle.getPluginBase().setVersion(newVersionFully);
        bundle.save();

        // read the saved manifest again and transfer the version change into the original lines:
        // a saved line that is not among the original lines is compared with the version replaced by the old one;
        // matching original lines get the new version. If a changed line has no such counterpart, the manifest
        // is left as saved by the model.
        int linesWithVersionMatchFound = 0;
        // Trimming on both sides means lines that differ only in trailing separators count as
        // unchanged.
        for (String line : Files.readAllLines(manifestFile.toPath())) {
            String lineTrimmed = line.trim(); // in case Windows introduces line separator

            // line is unchanged compared to the original manifest
            if (manifestAsLines.stream().map(String::trim).anyMatch((m) -> m.equals(lineTrimmed))) {
                continue;
            }

            // Putting the old version back into a changed line should reproduce an original line
            // exactly, if the save changed nothing but the version.
            String lineTrimmedWithOldVersion = lineTrimmed.replace(newVersionFully, oldVersionFully);
            boolean matchFound = false;
            ListIterator<String> it = manifestAsLines.listIterator();
            // All matching original lines are updated, not just the first, and each one raises the
            // count.
            while (it.hasNext()) {
                String nextLine = it.next();
                if (nextLine.trim().equals(lineTrimmedWithOldVersion)) {
                    it.set(nextLine.replace(oldVersionFully, newVersionFully));
                    linesWithVersionMatchFound++;
                    matchFound = true;
                }
            }

            // the changed line does not correspond to any original line
            if (!matchFound) {
                // -1 marks a change that is not just the version, so the original lines are not
                // written and the manifest stays as the model saved it.
                linesWithVersionMatchFound = -1;
                break;
            }
        }

        // write changes back to the original file
        // we can live without the changed version, but must stop if we modify more than one line
        if (linesWithVersionMatchFound == 0 || linesWithVersionMatchFound == 1) {
            Files.write(manifestFile.toPath(), manifestAsLines, StandardCharsets.UTF_8);
        }
    }

    /**
     * Works like changeBundle, but the feature model's own save result is kept as it is.
     */
    private void changeFeature(final IProject featureProject, final Version newVersion) throws CoreException, IOException, BundleException {
        System.out.println("Changing feature " + featureProject.getDescription().getName());
        WorkspaceFeatureModel feature = loadFeature(featureProject);
        String versionString = feature.getFeature().getVersion();
        boolean hasQualifier;
        if (versionString.endsWith(".qualifier")) {
            // the version has a qualifier and we need to ignore it when
            // comparing versions
            hasQualifier = true;
            versionString = versionString.substring(0, versionString.length() - ".qualifier".length());
        } else {
            hasQualifier = false;
        }
        Version version = new Version(versionString);
        if (version.compareTo(newVersion) > 0) {
            m_warnings.add("Current version of '" + featureProject.getDescription().getName()
                    + "' is greather than " + "the new version: " + version + " > " + newVersion);
        }
        if (hasQualifier) {
            feature.getFeature().setVersion(newVersion + ".qualifier");
        } else {
            feature.getFeature().setVersion(newVersion.toString());
        }

        // in case this is an update feature, remove the URL
        IFeatureURL url = feature.getFeature().getURL();
        // Clearing the URL removes the update site entry from feature.xml when it is saved below.
        if (url != null) {
            System.out.println("  Removing update site URL from " + feature.getFeature().getId());
            feature.getFeature().setURL(null);
        }

        feature.save();
    }

    // sets the version in a product file
    // a ".qualifier" suffix is kept if the new version has no qualifier
    static void changeProduct(final IResource productFile, final Version newVersion,
            final List<String> warnings) throws CoreException {
        // Works on the file through the PDE product model, so the save below rewrites the whole
        // .product file.
        WorkspaceProductModel product = new WorkspaceProductModel((IFile)productFile, true);
        product.load();
        // The suffix is added only when the new version has no qualifier of its own, so
        // "4.1.0.qualifier" with new version 4.2.0 becomes "4.2.0.qualifier", while new version
        // 4.2.0.v1 stays "4.2.0.v1".
        if (product.getProduct().getVersion().endsWith(".qualifier")
                && StringUtil.isEmpty(newVersion.getQualifier())) {
            // keep the ".qualifier" suffix
            product.getProduct().setVersion(newVersion + ".qualifier");
        } else {
            product.getProduct().setVersion(newVersion.toString());
        }

        // change name in the about dialog
        IAboutInfo aboutInfo = product.getProduct().getAboutInfo();
        // A missing about info and a missing about text give the same warning, and the product is
        // saved either way.
        if (aboutInfo != null) {
            String text = aboutInfo.getText();
            if (text != null) {
                // only major, minor, micro -> no qualifier
                String v = "" + newVersion.getMajor() + "." + newVersion.getMinor() + "." + newVersion.getMicro();
                // replace the first occurrence of the version
                text = text.replaceFirst("KNIME v\\d+\\.\\d+\\.\\d+", "KNIME v" + v);
                aboutInfo.setText(text);
            } else {
                warnings.add("No about message found in " + productFile.getLocation());
            }
        } else {
            warnings.add("No about message found in " + productFile.getLocation());
        }

        // write the file
        product.save();
    }

    /**
     * The parent version is looked up under "groupId.artifactId" in the version file and turned
     * into Maven notation, so "4.1.0.SNAPSHOT" becomes "4.1.0-SNAPSHOT". If it is unknown, the
     * parent version node is left unchanged.
     */
    private void changePom(final IFile pomFile, final Version newVersion) throws IOException, TransformerException, XPathExpressionException, SAXException, CoreException {
        final Document doc = XMLHelper.parser.parse(pomFile.getContents(true));
        XPath xpath = XMLHelper.xPathFactory.newXPath();

        final Element versionNode =
                (Element)xpath.evaluate("/project/version", doc.getDocumentElement(), XPathConstants.NODE);
        final Element parentVersionNode =
                (Element)xpath.evaluate("/project/parent/version", doc.getDocumentElement(), XPathConstants.NODE);
        final String parentGroupId = (String)xpath.evaluate("/project/parent/groupId/text()",
            doc.getDocumentElement(), XPathConstants.STRING);
        final String parentArtifactId = (String)xpath.evaluate("/project/parent/artifactId/text()",
            doc.getDocumentElement(), XPathConstants.STRING);
        String parentName = parentGroupId + "." + parentArtifactId;
        String parentVersion;
        if (m_versionMap.getProperty(parentName) != null) {
            // take the parent version from the property file but convert from OSGi to Maven notation
            parentVersion = m_versionMap.getProperty(parentName).replace(".SNAPSHOT", "-SNAPSHOT");
        } else {
            m_warnings.add("Parent '" + parentName + "' of " + pomFile.getLocation() + " is unknown");
            parentVersion = "";
        }

        // the local 'version' of the pom or the parent version, or both
        if (versionNode != null) {
            String version;
            // No parent artifactId means the pom takes the given version directly.
            if (parentArtifactId.isEmpty()) {
                // take the overall new version as specified
                version = newVersion.toString().replace(".SNAPSHOT", "-SNAPSHOT");
            } else if ("0.0.0".equals(newVersion.toString())) {
                version = parentVersion;
            } else {
                version = newVersion.toString().replace(".SNAPSHOT", "-SNAPSHOT");
                // if the parent's version is an '-SNAPSHOT' version, the pom's version becomes one as well
                if (!version.contains("-SNAPSHOT") && parentVersion.contains("-SNAPSHOT")) {
                    version = version + "-SNAPSHOT";
                }
            }
            versionNode.setTextContent(version);
            changeMavenconfig(doc, version);
        }
        if (!parentVersion.isEmpty() && (parentVersionNode != null)) {
            parentVersionNode.setTextContent(parentVersion);
        }

        // The pom is written back only if it has at least one of the two version nodes.
        if (versionNode == null && parentVersionNode == null) {
            m_warnings.add("No version found in " + pomFile.getLocation());
        } else {
            System.out.println("Changing Maven POM " + pomFile.getParent().getName());

            // write back
            final Source domSource = new DOMSource(doc);
            try (final ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                final Result streamResult = new StreamResult(os);
                XMLHelper.serializer.transform(domSource, streamResult);
                try (ByteArrayInputStream bis = new ByteArrayInputStream(os.toByteArray())) {
                    pomFile.setContents(bis, true, false, null);
                }
            }
        }
    }

    /**
     * Only the com.knime.enterprise:mavenconfig pom is changed. Each "<name>.version" property
     * takes the version-file entry for <name>, unless that entry is missing or "*".
     */
    private void changeMavenconfig(final Document doc, final String mavenConfigVersion) throws XPathExpressionException {
        XPath xpath = XMLHelper.xPathFactory.newXPath();
        final String groupId = (String)xpath.evaluate("/project/groupId/text()",
            doc.getDocumentElement(), XPathConstants.STRING);
        final String artifactId = (String)xpath.evaluate("/project/artifactId/text()",
            doc.getDocumentElement(), XPathConstants.STRING);
        if (!"com.knime.enterprise".equals(groupId) || !"mavenconfig".equals(artifactId)) {
            return;
        }
        // read the properties (.version)
        final NodeList nl = (NodeList)xpath.evaluate("/project/properties/*", doc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            final Element property = (Element)nl.item(i);
            if (property.getNodeName().equals("analytics-platform.version")) {
                // Uses only major.minor of org.knime.core, so "4.1.2" becomes "4.1". This needs an
                // org.knime.core entry in the version file.
                final Version apVersion = new Version(m_versionMap.getProperty("org.knime.core"));
                property.setTextContent(apVersion.getMajor() + "." + apVersion.getMinor());
                System.out.println("   Changing version property for Analytics Platform");
            } else if (property.getNodeName().endsWith(".version")) {
                final int index = property.getNodeName().indexOf(".version");
                final String referenceName = property.getNodeName().substring(0, index);

                String version = m_versionMap.getProperty(referenceName);
                if (version != null && !"*".equals(version)) {
                    // The value from the version file is used as written, so "1.2.0" becomes
                    // "1.2.0-SNAPSHOT" under a snapshot pom.
                    if (mavenConfigVersion.endsWith("-SNAPSHOT")) {
                        // if the main version is a snapshot, we want them to be marked as snapshots as well
                        version = version + "-SNAPSHOT";
                    }
                    System.out.println("   Changing version property for " + referenceName);
                    property.setTextContent(version);
                }
            }
        }
    }

    /**
     * Replaces three plist values with major.minor.micro, dropping the qualifier. Each replacement
     * happens only where the old value was already of the form d.d.d.
     */
    static void changeMacOSPlistVersion(final IFile plistFile, final Version newVersion)
            throws CoreException, IOException {
        StringBuilder contents = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(plistFile.getContents(true)))) {
            String line;
            while ((line = in.readLine()) != null) {
                contents.append(line).append('\n');
            }
        }
        String v = "" + newVersion.getMajor() + "." + newVersion.getMinor() + "." + newVersion.getMicro();
        String updatedContents = contents.toString()
            .replaceAll("(?m)(<key>CFBundleShortVersionString</key>\\s*<string>)\\d+\\.\\d+\\.\\d+(</string>)",
                "$1" + v + "$2")
            .replaceAll("(?m)(<key>CFBundleVersion</key>\\s*<string>)\\d+\\.\\d+\\.\\d+(</string>)",
                "$1" + v + "$2")
            .replaceAll("(?m)(<key>CFBundleGetInfoString</key>\\s*<string>)KNIME\\s+\\d+\\.\\d+\\.\\d+(</string>)",
                "$1KNIME " + v + "$2");
        plistFile.setContents(new ByteArrayInputStream(updatedContents.getBytes("UTF-8")), true, false,
            new NullProgressMonitor());
        // also update the p2 contents
        IFile p2Inf = (IFile)plistFile.getParent().findMember("p2.inf");
        // without a p2.inf beside the plist there are no p2 contents to update
        if (p2Inf == null) {
            return;
        }
        Properties p2Contents = new Properties();
        try (InputStream in = p2Inf.getContents(true)) {
            p2Contents.load(in);
        }
        // append the current time so that the version increases with each build
        v = v + "." + Math.abs(System.currentTimeMillis());
        p2Contents.setProperty("units.0.version", v);
        p2Contents.setProperty("units.0.provides.0.version", v);
        // The range pins exactly this version, with both ends equal.
        p2Contents.setProperty("requires.0.range", "[" + v + "," + v + "]");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p2Contents.store(out, "");
        p2Inf.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, new NullProgressMonitor());
    }
}
