/*
 * Runs the build-date application in the Eclipse runtime, with pulling disabled, on a folder of
 * projects. It checks that a given date is written into the constants source of the core project
 * and into the product's splash. The date argument must be year-month-day; any other form makes
 * the run exit with code 1 and name the value.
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

public class SetBuildDateTest {

    private static final String APP = "org.knime.build.tools.SetBuildDate";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void setsBuildDateInConstantsAndSplash() throws Exception {
        final File wc = tmp.newFolder("wc");
        final File core = Eclipse.project(wc, "org.knime.core", "org.eclipse.jdt.core.javanature");
        // Only the BUILD_DATE string literal should change, and the class lines around it must
        // survive exactly.
        write(core, "src/org/knime/core/node/KNIMEConstants.java",
            "class KNIMEConstants {\n    public static final String BUILD_DATE = \"old\";\n}\n");
        final File product = Eclipse.project(wc, "org.knime.product", Eclipse.PLUGIN);
        write(product, "splash.svg", Eclipse.SPLASH);

        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "", Eclipse.NO_PULL, APP, wc.getPath(), "2024-03-05");

        assertEquals(0, r.exitCode());
        // The year-month-day argument comes back as the full English month name, two-digit day,
        // comma and four-digit year.
        assertEquals("class KNIMEConstants {\n    public static final String BUILD_DATE = \"March 05, 2024\";\n}\n",
            read(core, "src/org/knime/core/node/KNIMEConstants.java"));
        final String splash = read(product, "splash.svg");
        // The splash gets "(Build " plus the same date, and its version text stays unchanged.
        assertTrue(splash, splash.contains("(Build March 05, 2024)") && splash.contains("Version 1.0.0"));
        assertTrue(new File(product, "splash.png").length() > 0);
        assertTrue(new File(product, "splash.bmp").length() > 0);
    }

    @Test
    public void dateInWrongFormatIsRejected() throws Exception {
        // Day.month.year is not the accepted form, so the run must fail.
        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "", Eclipse.NO_PULL, APP, tmp.getRoot().getPath(),
            "05.03.2024");
        assertEquals(1, r.exitCode());
        assertTrue(r.output().contains("Illegal date: 05.03.2024"));
    }
}
