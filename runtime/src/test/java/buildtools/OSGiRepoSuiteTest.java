package buildtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The OSGi repository test suite of test/, run in the runtime by the plug-in test runner stand-in. */
public class OSGiRepoSuiteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void suitePasses() throws Exception {
        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), "", "plugin.test.runner.run",
            "org.eclipse.spaces.osgi.test", "org.eclipse.spaces.osgi.test.OSGiRepoTest");
        assertEquals(r.output(), 0, r.exitCode());
        assertTrue(r.output().contains("OK (5 tests)"));
    }
}
