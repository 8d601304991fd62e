/*
 * Runs each actor in a separate Eclipse runtime process through the perform application, and
 * checks the files it rewrites under a temporary folder. The actors covered are the build-date
 * actor on constants sources, the splash-date actor on an SVG splash, the p2 site modifier on a
 * content jar, and the doc builder on bundle manifests. perform builds the command line with the
 * actor name and a product base below the temporary root. Each -group argument maps a group name
 * to a folder, optionally followed by a comma and a file name. Expected dates are today's date in
 * the patterns the actors write.
 */
package buildtools;

import static buildtools.Eclipse.read;
import static buildtools.Eclipse.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The actors, run by the Buckminster stand-in's host application. */
public class ActorsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Eclipse.Result perform(final String actor, final String... args) throws Exception {
        // Five fixed leading arguments come first and the caller's follow; two extra arguments
        // give an array of seven.
        final String[] all = new String[args.length + 5];
        all[0] = "org.eclipse.buckminster.core.perform";
        all[1] = "-actor";
        all[2] = actor;
        all[3] = "-productBase";
        all[4] = new File(tmp.getRoot(), "product").getPath();
        System.arraycopy(args, 0, all, 5, args.length);
        return Eclipse.run(tmp.getRoot(), "", all);
    }

    private static String today(final String pattern) {
        // Locale.US keeps month names in English whatever the machine's default locale is,
        // matching the expected text.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    @Test
    public void buildDateActorChangesConstantsGroupsOnly() throws Exception {
        final String constants = "public static final String BUILD_DATE = \"old\";\n";
        write(tmp.getRoot(), "core/KNIMEConstants.java", constants);
        write(tmp.getRoot(), "other/KNIMEConstants.java", constants);
        final String base = tmp.getRoot().getPath();

        // Both files have the same content, but only the one in the group named
        // core.knime.constants.java must be rewritten; the one in core.knime.constants must stay
        // as it was.
        assertEquals(0, perform("buildDate", "-group", "core.knime.constants.java=" + base + "/core,KNIMEConstants.java",
            "-group", "core.knime.constants=" + base + "/other,KNIMEConstants.java").exitCode());

        // Expected form: "Nightly-Build", then the full month name, two-digit day, comma and
        // four-digit year.
        assertEquals("public static final String BUILD_DATE = \"Nightly-Build " + today("MMMM dd, yyyy") + "\";\n",
            read(tmp.getRoot(), "core/KNIMEConstants.java"));
        assertEquals(constants, read(tmp.getRoot(), "other/KNIMEConstants.java"));
    }

    @Test
    public void splashDateActorWritesSplashIntoProductBase() throws Exception {
        write(tmp.getRoot(), "src/splash.svg", Eclipse.SPLASH);

        assertEquals(0, perform("splashDate", "-group",
            "product.knime.splashFile.svg=" + tmp.getRoot() + "/src,splash.svg").exitCode());

        // The splash goes into the product base with PNG and BMP renderings beside it, and the
        // source SVG is left unchanged.
        final String splash = read(tmp.getRoot(), "product/splash.svg");
        assertTrue(splash, splash.contains("(Nightly-Build " + today("yyyy-MM-dd")));
        assertTrue(new File(tmp.getRoot(), "product/splash.png").length() > 0);
        assertTrue(new File(tmp.getRoot(), "product/splash.bmp").length() > 0);
        assertEquals(Eclipse.SPLASH, read(tmp.getRoot(), "src/splash.svg"));
    }

    private File contentJar(final String... entries) throws Exception {
        // newFolder fails if site already exists, so contentJar can be called only once per test.
        final File jar = new File(tmp.newFolder("site"), "content.jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            for (final String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                // Every entry gets the same repository XML, so content.xml and an extra entry
                // differ only by name.
                out.write("<repository name=\"site\"><units size=\"1\"><unit id=\"a\"/></units></repository>"
                    .getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar;
    }

    @Test
    public void p2SiteModifierRewritesContentXml() throws Exception {
        final File jar = contentJar("content.xml", "other.txt");

        assertEquals(0, perform("p2SiteModifier", "-group", "action.requirements=" + jar.getParent()).exitCode());

        try (JarFile jf = new JarFile(jar)) {
            // After rewriting, content.xml must be the first and only entry; other.txt is gone.
            assertEquals("content.xml", Collections.list(jf.entries()).get(0).getName());
            assertEquals(1, jf.size());
            final String xml = new String(jf.getInputStream(jf.getEntry("content.xml")).readAllBytes(),
                StandardCharsets.UTF_8);
            assertTrue(xml, xml.contains("<repository name=\"site\"><units size=\"1\"><unit id=\"a\"/>"));
        }
    }

    @Test
    public void p2SiteModifierFailsWithoutContentXml() throws Exception {
        // Without a content.xml entry there is no metadata to rewrite, and the run must exit with
        // 1.
        final File jar = contentJar("other.xml");

        final Eclipse.Result r = perform("p2SiteModifier", "-group", "action.requirements=" + jar.getParent());

        assertEquals(1, r.exitCode());
        assertTrue(r.output().contains("Could not modify p2 metadata"));
    }

    /**
     * Ends with the Require-Bundle header name, so each test appends its own requirement list.
     */
    private static final String MANIFEST = "Manifest-Version: 1.0\nBundle-SymbolicName: a\nRequire-Bundle: ";

    private String manifest(final String project) throws Exception {
        // Joins wrapped manifest lines (CRLF followed by a space continues a line) and turns the
        // remaining CRLF into LF, so expectations can be single strings.
        return read(tmp.getRoot(), project + "/META-INF/MANIFEST.MF").replace("\r\n ", "").replace("\r\n", "\n");
    }

    @Test
    public void docBuilderAddsHelpBundlesAndLaunchesBuilder() throws Exception {
        // Bundle a requires neither help bundle, while bundle b already requires org.eclipse.help.
        final File none = write(tmp.getRoot(), "a/META-INF/MANIFEST.MF", MANIFEST + "org.eclipse.core.runtime\n");
        final File one = write(tmp.getRoot(), "b/META-INF/MANIFEST.MF", MANIFEST + "org.eclipse.help\n");

        final Eclipse.Result r = perform("docBuilder", "-component", "org.eclipse.core.runtime",
            "-group", "a.manifest=" + none.getParentFile().getParent() + ",META-INF/MANIFEST.MF",
            "-group", "b.manifest=" + one.getParentFile().getParent() + ",META-INF/MANIFEST.MF");

        assertEquals(r.output(), 0, r.exitCode());
        // a gains both help bundles as optional. b keeps its plain org.eclipse.help and gains only
        // help.ui, so a requirement already present is not added twice. Both rewritten manifests
        // end with an empty line.
        assertEquals(MANIFEST + "org.eclipse.core.runtime,org.eclipse.help;resolution:=optional,"
            + "org.eclipse.help.ui;resolution:=optional\n\n", manifest("a"));
        assertEquals(MANIFEST + "org.eclipse.help,org.eclipse.help.ui;resolution:=optional\n\n", manifest("b"));
        // The builder writes plugin.xml into the product base, naming the -component bundle.
        assertTrue(read(tmp.getRoot(), "product/plugin.xml").contains("org.eclipse.core.runtime"));
    }

    @Test
    public void docBuilderFailsWhenBuilderWritesNothing() throws Exception {
        final Eclipse.Result r = perform("docBuilder", "-component", "org.eclipse.core.runtime",
            "-actorProperty", "pluginPattern=no\\.such\\.bundle");

        assertEquals(1, r.exitCode());
        assertTrue(r.output().contains("plugin.xml or fragment.xml not found after help files generation"));
    }

    @Test
    public void docBuilderIsSkippedWhenProductsAreNewer() throws Exception {
        final File manifest = write(tmp.getRoot(), "a/META-INF/MANIFEST.MF", MANIFEST + "org.eclipse.core.runtime\n");
        // The manifest is dated a minute back and plugin.xml is written after it, so the product
        // is newer than its input.
        manifest.setLastModified(System.currentTimeMillis() - 60_000);
        write(tmp.getRoot(), "product/plugin.xml", "<plugin/>");

        final Eclipse.Result r = perform("docBuilder", "-component", "org.eclipse.core.runtime",
            "-group", "a.manifest=" + manifest.getParentFile().getParent() + ",META-INF/MANIFEST.MF");

        assertEquals(0, r.exitCode());
        assertTrue(r.output().contains("Actor docBuilder: products are up to date"));
        // The manifest stays without help requirements, showing that the skip happened before any
        // rewrite.
        assertFalse(read(tmp.getRoot(), "a/META-INF/MANIFEST.MF").contains("help"));
    }
}
