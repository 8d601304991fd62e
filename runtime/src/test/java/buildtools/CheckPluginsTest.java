/*
 * Runs the plug-in checker as a plain Java process from the jar named by the bundle.jar system
 * property, and checks exit codes and output. A plug-in whose plugin.xml contributes nodes needs a
 * buckminster.cspex that puts the help-files attribute into the jar.contents group. An empty
 * cspex, another group, or no cspex at all makes the check exit with 1.
 */
package buildtools;

import static buildtools.Eclipse.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckPluginsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String m_output;

    private int checkPlugins(final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("bundle.jar"),
            "org.knime.build.tools.CheckPlugins"));
        command.addAll(List.of(args));
        // Output is read fully before waitFor, so a full pipe cannot stall the child; m_output
        // keeps it for the assertions.
        final Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        m_output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    private static void cspex(final File plugin, final String group) throws Exception {
        write(plugin, "buckminster.cspex", "<cspecExtension><alterGroups><private name=\"" + group + "\">"
            + "<attribute name=\"knime.create.helpfiles\"/></private></alterGroups></cspecExtension>");
    }

    @Test
    public void nodePluginNeedsHelpFilesAttribute() throws Exception {
        final File plugin = write(tmp.getRoot(), "src/org.example.nodes/plugin.xml",
            "<plugin><extension point=\"org.knime.workbench.repository.nodes\"><node factory-class=\"F\"/>"
                + "</extension></plugin>").getParentFile();
        // org.example.other contributes no nodes, so it needs no cspex.
        write(tmp.getRoot(), "src/org.example.other/plugin.xml", "<plugin/>");
        write(plugin, "buckminster.cspex", "<cspecExtension/>");

        // The second argument is a regular expression for plug-in folder names, and both example
        // plug-ins match it.
        assertEquals(1, checkPlugins(tmp.getRoot().getPath(), "org\\.example\\..+"));
        assertTrue(m_output, m_output.contains("Help files creating in '" + plugin + "' is missing"));

        cspex(plugin, "bin.includes");
        // The attribute placed in bin.includes does not satisfy the check.
        assertEquals(1, checkPlugins(tmp.getRoot().getPath(), "org\\.example\\..+"));

        cspex(plugin, "jar.contents");
        assertEquals(m_output, 0, checkPlugins(tmp.getRoot().getPath(), "org\\.example\\..+"));

        new File(plugin, "buckminster.cspex").delete();
        // Without a pattern, the node plug-in under the given folder is still checked, and now it
        // has no cspex at all.
        assertEquals(1, checkPlugins(plugin.getParent()));
        assertTrue(m_output, m_output.contains("No buckminster.cspex in"));
    }

    @Test
    public void noArgumentPrintsUsage() throws Exception {
        assertEquals(1, checkPlugins());
        assertTrue(m_output, m_output.startsWith("Usage: org.knime.build.tools.CheckPlugins sourceDirectory"));
    }
}
