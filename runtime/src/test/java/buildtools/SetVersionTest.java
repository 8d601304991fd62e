/*
 * Tests for the SetVersion application, which rewrites version numbers across a working copy of
 * Eclipse projects. Each test builds a working-copy folder of projects with Eclipse.project and
 * fills it with files through write. It writes a properties file that maps project names to
 * versions and runs APP through Eclipse.run, passing the working-copy path and the versions path.
 * It then checks the exit code, the printed output, or the rewritten files through read.
 */
package buildtools;

import static buildtools.Eclipse.read;
import static buildtools.Eclipse.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetVersionTest {

    /**
     * Application id handed to Eclipse.run; every test runs this one program.
     */
    private static final String APP = "org.knime.build.tools.SetVersion";

    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so every test can
     * create its own "wc" folder and versions.properties without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fails the test if the run takes longer than 120000 ms, that is two minutes.
     */
    @Test(timeout = 120000)
    public void setsVersionsOfAllKindsOfFiles() throws Exception {
        final File wc = tmp.newFolder("wc");
        final File bundle = Eclipse.project(wc, "org.example.bundle", Eclipse.PLUGIN);
        // The bundle version carries a qualifier suffix: 1.0.0.qualifier is expected to become
        // 2.1.0.qualifier, so only the numeric part is replaced.
        write(bundle, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
            + "Bundle-Name: Example\nBundle-SymbolicName: org.example.bundle;singleton:=true\n"
            + "Bundle-Version: 1.0.0.qualifier\nBundle-Vendor: Example\n");
        final File feature = Eclipse.project(wc, "org.example.feature", Eclipse.FEATURE);
        // The update-site url is expected to be gone after the run, while the feature's version
        // gets the same qualifier treatment as the manifest.
        write(feature, "feature.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<feature id=\"org.example.feature\" label=\"F\" version=\"1.0.0.qualifier\">\n"
            + "   <url>\n      <update label=\"Site\" url=\"http://example.org/site\"/>\n   </url>\n</feature>\n");
        final File product = Eclipse.project(wc, "org.example.product", Eclipse.PLUGIN);
        // Both the version attribute and the "KNIME v1.0.0" about text must change to 2.1.0.
        write(product, "example.product", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?pde version=\"3.5\"?>\n"
            + "<product name=\"Example\" uid=\"example\" version=\"1.0.0.qualifier\" useFeatures=\"false\">\n"
            + "   <aboutInfo>\n      <text>\n         KNIME v1.0.0, an example\n      </text>\n   </aboutInfo>\n"
            + "</product>\n");
        write(product, "about.ini", "aboutText=Version: 1.0.0\n");
        write(product, "plugin.properties", "text=Welcome to KNIME 1.0.0!\n");
        // The parent is looked up as groupId.artifactId, org.example.parent, and mapped to
        // 3.0.0.SNAPSHOT, which must appear in Maven form as 3.0.0-SNAPSHOT. The project's own
        // 1.0.0 becomes 2.1.0-SNAPSHOT.
        write(product, "pom.xml", "<project><parent><groupId>org.example</groupId><artifactId>parent</artifactId>"
            + "<version>1.0.0</version></parent><artifactId>product</artifactId><version>1.0.0</version></project>");
        // Both the short version string and CFBundleVersion must change, as must the free-text
        // info string.
        write(product, "Info.plist", "<plist><dict>\n<key>CFBundleShortVersionString</key>\n<string>1.0.0</string>\n"
            + "<key>CFBundleVersion</key><string>1.0.0</string>\n"
            + "<key>CFBundleGetInfoString</key><string>KNIME 1.0.0</string>\n</dict></plist>\n");
        // The expected result is "units.0.version=2.1.0." with a trailing dot, so the test only
        // checks the prefix of whatever follows.
        write(product, "p2.inf", "units.0.version=1.0.0\n");
        // The run is expected to put "Version 2.1.0" and "(Nightly-Build)" into this SVG and to
        // write non-empty splash.png and splash.bmp beside it.
        write(product, "splash.svg", Eclipse.SPLASH);
        final File versions = write(tmp.getRoot(), "versions.properties", "org.example.bundle=2.1.0\n"
            + "org.example.feature=2.1.0\norg.example.product=2.1.0\norg.example.parent=3.0.0.SNAPSHOT\n");

        // Arguments after APP go to the application: the working copy to scan, then the versions
        // file.
        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "", Eclipse.NO_PULL, APP, wc.getPath(), versions.getPath());

        // Exit code 0 means success; the error tests below expect 1.
        assertEquals(0, r.exitCode());
        assertTrue(read(bundle, "META-INF/MANIFEST.MF").contains("Bundle-Version: 2.1.0.qualifier"));
        final String featureXml = read(feature, "feature.xml");
        assertTrue(featureXml, featureXml.contains("version=\"2.1.0.qualifier\""));
        assertFalse(featureXml, featureXml.contains("example.org/site"));
        final String productFile = read(product, "example.product");
        assertTrue(productFile, productFile.contains("version=\"2.1.0.qualifier\""));
        assertTrue(productFile, productFile.contains("KNIME v2.1.0, an example"));
        assertEquals("aboutText=Version: 2.1.0\n", read(product, "about.ini"));
        assertEquals("text=Welcome to KNIME 2.1.0!\n", read(product, "plugin.properties"));
        final String pom = read(product, "pom.xml");
        assertTrue(pom, pom.contains("<version>3.0.0-SNAPSHOT</version>"));
        assertTrue(pom, pom.contains("<version>2.1.0-SNAPSHOT</version>"));
        final String plist = read(product, "Info.plist");
        assertTrue(plist, plist.contains("<string>2.1.0</string>\n<key>CFBundleVersion</key><string>2.1.0</string>"));
        assertTrue(plist, plist.contains("<string>KNIME 2.1.0</string>"));
        assertTrue(read(product, "p2.inf").contains("units.0.version=2.1.0."));
        final String splash = read(product, "splash.svg");
        assertTrue(splash, splash.contains("Version 2.1.0") && splash.contains("(Nightly-Build)"));
        assertTrue(new File(product, "splash.png").length() > 0);
        assertTrue(new File(product, "splash.bmp").length() > 0);
    }

    @Test
    public void skipsStarredAndUnmatchedProjectsAndSetsMavenconfigProperties() throws Exception {
        final File wc = tmp.newFolder("wc");
        write(Eclipse.project(wc, "org.example.starred", Eclipse.PLUGIN), "about.ini", "Version: 1.0.0\n");
        write(Eclipse.project(wc, "other.unmatched", Eclipse.PLUGIN), "about.ini", "Version: 1.0.0\n");
        final File config = Eclipse.project(wc, "org.example.mavenconfig", "org.eclipse.m2e.core.maven2Nature");
        // Properties of the mavenconfig pom are expected to change as follows.
        // analytics-platform.version 4.0 becomes 4.1, the major.minor of org.knime.core=4.1.2.
        // org.example.a.version becomes 1.3.0. The starred project's property stays 1.0.0.
        write(config, "pom.xml", "<project><groupId>com.knime.enterprise</groupId><artifactId>mavenconfig</artifactId>"
            + "<version>1.0.0</version><properties><analytics-platform.version>4.0</analytics-platform.version>"
            + "<org.example.a.version>1.0.0</org.example.a.version>"
            + "<org.example.starred.version>1.0.0</org.example.starred.version></properties></project>");
        final File versions = write(tmp.getRoot(), "versions.properties", "org.example.starred=*\n"
            + "other.unmatched=2.1.0\norg.example.mavenconfig=2.1.0\norg.knime.core=4.1.2\norg.example.a=1.3.0\n");

        // As a regex this reads org\.example\..+, so it matches names starting with "org.example."
        // and excludes other.unmatched.
        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "", Eclipse.NO_PULL, APP, wc.getPath(), versions.getPath(),
            "org\\.example\\..+");

        assertEquals(0, r.exitCode());
        assertEquals("Version: 1.0.0\n", read(wc, "org.example.starred/about.ini"));
        assertEquals("Version: 1.0.0\n", read(wc, "other.unmatched/about.ini"));
        final String pom = read(config, "pom.xml");
        // The mavenconfig pom's own version is expected as plain 2.1.0, with no -SNAPSHOT suffix.
        assertTrue(pom, pom.contains("<version>2.1.0</version>"));
        assertTrue(pom, pom.contains("<analytics-platform.version>4.1</analytics-platform.version>"));
        assertTrue(pom, pom.contains("<org.example.a.version>1.3.0</org.example.a.version>"));
        assertTrue(pom, pom.contains("<org.example.starred.version>1.0.0</org.example.starred.version>"));
    }

    @Test
    public void missingVersionFileIsAnError() throws Exception {
        // The versions path is relative and does not exist, so the run must fail with exit code 1
        // and name the file in its error message.
        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "", Eclipse.NO_PULL, APP, tmp.getRoot().getPath(),
            "no-such-file");
        assertEquals(1, r.exitCode());
        assertTrue(r.output().contains("ERROR: Version file 'no-such-file' does not exist."));
    }

    @Test
    public void invalidVersionIsAnError() throws Exception {
        final File wc = tmp.newFolder("wc");
        Eclipse.project(wc, "org.example.a", Eclipse.PLUGIN);
        // "1.x" is not a valid version, so the run must stop with exit code 1 instead of skipping
        // the project.
        final File versions = write(tmp.getRoot(), "versions.properties", "org.example.a=1.x\n");

        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "", Eclipse.NO_PULL, APP, wc.getPath(), versions.getPath());

        assertEquals(1, r.exitCode());
        assertTrue(r.output().contains("invalid version"));
    }

    /**
     * Twelve projects, p0 to p11, each with a pom at 1.0.0 mapped to 2.0.0. After the run, every
     * one of the poms must hold the new version.
     */
    @Test
    public void setsPomVersionsOfProjectsProcessedInParallel() throws Exception {
        final File wc = tmp.newFolder("wc");
        final StringBuilder versions = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            write(Eclipse.project(wc, "org.example.p" + i, Eclipse.PLUGIN), "pom.xml",
                "<project><artifactId>p" + i + "</artifactId><version>1.0.0</version></project>");
            versions.append("org.example.p" + i + "=2.0.0\n");
        }
        final File file = write(tmp.getRoot(), "versions.properties", versions.toString());

        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "", Eclipse.NO_PULL, APP, wc.getPath(), file.getPath());

        assertEquals(0, r.exitCode());
        for (int i = 0; i < 12; i++) {
            assertTrue(read(wc, "org.example.p" + i + "/pom.xml").contains("<version>2.0.0</version>"));
        }
    }
}
