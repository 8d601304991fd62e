/*
 * Runs the bugfix-release application in the Eclipse runtime with pulling disabled, and checks
 * which versions it raises and how it rewrites a versions file. The first test tags a start state,
 * changes one plug-in after the tag, and answers the application's prompts through standard input.
 * The second test checks that a non-numeric revision argument is refused.
 */
package buildtools;

import static buildtools.Eclipse.read;
import static buildtools.Eclipse.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BugfixReleaseTest {

    private static final String APP = "org.knime.build.tools.BugfixRelease";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The children markup is inserted unchanged inside the feature element; every feature starts
     * at version 1.2.0.qualifier.
     */
    private static void feature(final File wc, final String name, final String children) throws Exception {
        write(Eclipse.project(wc, name, Eclipse.FEATURE), "feature.xml",
            "<feature id=\"" + name + "\" version=\"1.2.0.qualifier\">" + children + "</feature>");
    }

    private static void bundle(final File wc, final String name) throws Exception {
        write(Eclipse.project(wc, name, Eclipse.PLUGIN), "META-INF/MANIFEST.MF",
            "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: " + name
                + "\nBundle-Version: 1.2.0.qualifier\n");
    }

    @Test
    public void raisesMicroVersionOfChangedProjectsAndFeaturesAbove() throws Exception {
        final File wc = Eclipse.cloneOrigin(tmp.getRoot());
        feature(wc, "org.example.update", "<includes id=\"org.example.feature\" version=\"0.0.0\"/>");
        feature(wc, "org.example.feature", "<plugin id=\"org.example.a\" version=\"0.0.0\"/>"
            + "<plugin id=\"org.example.b\" version=\"0.0.0\"/>");
        bundle(wc, "org.example.a");
        bundle(wc, "org.example.b");
        Eclipse.commit(wc);
        // The tag marks the state the application compares against; only org.example.a gets a
        // commit after it, so a counts as changed and b does not.
        Eclipse.git(wc, "tag", "1.2.0");
        write(wc, "org.example.a/src/A.java", "class A {}");
        Eclipse.commit(wc);
        final File versions = write(tmp.getRoot(), "versions.properties", "# versions\norg.example.a=1.2.0\n"
            + "org.example.b=1.2.0\n\norg.example.feature=1.2.0\norg.example.update=1.2.0\n");

        // the plug-in takes the proposal, the feature a typed version, the update-site feature the proposal
        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "\n1.2.5\n\n", Eclipse.NO_PULL, APP, wc.getPath(),
            "1.2.0", "3", "org.example.update", versions.getPath());

        // With revision argument 3, the proposal for a is 1.2.3, taken by the empty first answer.
        // The feature gets the typed 1.2.5, and the update feature is shown with 1.2.5 as its
        // proposal, which the empty last answer accepts.
        assertEquals(0, r.exitCode());
        assertTrue(r.output().contains("Changes in org.example.a/1.2.0.qualifier, new version [1.2.3.qualifier]"));
        assertTrue(r.output().contains("Changes in org.example.update/1.2.0.qualifier, new version [1.2.5.qualifier]"));
        // Only the values of raised ids change; the comment line, the blank line and b stay, and
        // no qualifier is written to the file.
        assertEquals("# versions\norg.example.a=1.2.3\norg.example.b=1.2.0\n\norg.example.feature=1.2.5\n"
            + "org.example.update=1.2.5\n", read(tmp.getRoot(), "versions.properties"));
    }

    @Test
    public void nonNumericRevisionIsRejected() throws Exception {
        // Revision x is not a number, so the run ends with exit code 1 and names the bad value.
        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "", Eclipse.NO_PULL, APP, tmp.getRoot().getPath(),
            "1.2.0", "x", "org.example.update", "versions.properties");
        assertEquals(1, r.exitCode());
        assertTrue(r.output().contains("Illegal revision: x"));
    }
}
