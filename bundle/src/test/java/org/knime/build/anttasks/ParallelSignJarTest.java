/*
 * Tests the parallelsignjar Ant task end to end. setUp makes a keystore with the JDK keytool and
 * three unsigned jars in a temporary folder. Each test then writes a build file, runs its sign
 * target in a fresh Ant project, and checks the log lines a listener collects or verifies the jars
 * with jarsigner. The log list is state shared between sign and the assertions: sign clears it
 * before the target runs, and signings counts the messages that start with "Starting signing JAR".
 */
package org.knime.build.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParallelSignJarTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Synchronized so that log messages delivered from more than one thread are all kept.
     */
    private final List<String> m_log = Collections.synchronizedList(new ArrayList<>());

    private File m_jars;

    @Before
    public void setUp() throws Exception {
        // The build file names the keystore by the relative name keystore.p12, which resolves
        // against the project base dir set to this same temporary root.
        run(tmp.getRoot(), "keytool", "-genkeypair", "-keystore", "keystore.p12", "-storepass", "secret", "-alias",
            "signer", "-keyalg", "RSA", "-dname", "CN=Test", "-validity", "10");
        m_jars = tmp.newFolder("jars");
        for (final String name : List.of("a", "b", "c")) {
            // Each jar gets one text entry named after it, so the three jars differ and none
            // carries a signature yet.
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(m_jars, name + ".jar")))) {
                out.putNextEntry(new ZipEntry(name + ".txt"));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Output is read fully before waitFor, so a full pipe cannot stall the child. A non-zero exit
     * fails the test with the merged output as its message.
     */
    private static String run(final File dir, final String... command) throws Exception {
        final Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        final String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, p.waitFor());
        return output;
    }

    /** Runs a build file whose target signs the jars with the given attributes. */
    private void sign(final String attributes) throws Exception {
        // The build file is rewritten on every call, so one test can sign the same jars several
        // times with different attributes.
        final File buildFile = new File(tmp.getRoot(), "build.xml");
        Files.writeString(buildFile.toPath(), "<project default=\"sign\">"
            + "<taskdef name=\"parallelsignjar\" classname=\"org.knime.build.anttasks.ParallelSignJar\"/>"
            + "<target name=\"sign\"><parallelsignjar keystore=\"keystore.p12\" " + attributes + ">"
            + "<fileset dir=\"jars\" includes=\"*.jar\"/></parallelsignjar></target></project>");
        final Project project = new Project();
        // DefaultLogger serves only as the listener; overriding messageLogged stores each message
        // instead of printing it.
        project.addBuildListener(new DefaultLogger() {
            @Override
            public void messageLogged(final BuildEvent event) {
                m_log.add(event.getMessage());
            }
        });
        project.init();
        project.setBaseDir(tmp.getRoot());
        ProjectHelper.configureProject(project, buildFile);
        // Clearing after configureProject drops messages from parsing and the taskdef, and those
        // of an earlier call, so counts cover only this target run.
        m_log.clear();
        project.executeTarget("sign");
    }

    private long signings() {
        return m_log.stream().filter(m -> m.startsWith("Starting signing JAR")).count();
    }

    @Test
    public void signsAllJarsWithGivenAlgorithms() throws Exception {
        sign("alias=\"signer\" storepass=\"secret\" sigalg=\"SHA384withRSA\" digestalg=\"SHA-512\"");
        assertEquals(3, signings());
        // jarsigner -verify -verbose prints the digest and signature algorithms, which must match
        // the digestalg and sigalg attributes passed above.
        for (final String name : m_jars.list()) {
            final String out = run(m_jars, "jarsigner", "-verify", "-verbose", name);
            assertTrue(out, out.contains("jar verified."));
            assertTrue(out, out.contains("Digest algorithm: SHA-512"));
            assertTrue(out, out.contains("Signature algorithm: SHA384withRSA"));
        }
    }

    @Test
    public void signedJarsAreSkippedUnlessSignAll() throws Exception {
        // The first run signs all three jars, the second finds them signed and starts none, and
        // signAll forces all three again.
        sign("alias=\"signer\" storepass=\"secret\"");
        assertEquals(3, signings());
        sign("alias=\"signer\" storepass=\"secret\"");
        assertEquals(0, signings());
        sign("alias=\"signer\" storepass=\"secret\" signAll=\"true\"");
        assertEquals(3, signings());
    }

    @Test
    public void missingAliasOrStorepassFailsTheBuild() throws Exception {
        // Each pair is attributes lacking either alias or storepass, and the exact message the
        // BuildException must carry.
        for (final String[] c : new String[][]{{"storepass=\"secret\"", ParallelSignJar.ERROR_NO_ALIAS},
            {"alias=\"signer\"", ParallelSignJar.ERROR_NO_STOREPASS}}) {
            try {
                sign(c[0]);
                fail("build did not fail");
            } catch (final BuildException ex) {
                assertEquals(c[1], ex.getMessage());
            }
        }
    }

    @Test
    public void retriesOnlyWithTsaServers() throws Exception {
        final int port;
        // The socket is closed right after binding, so the port is free and connections to it are
        // refused, making every timestamping attempt fail.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try {
            sign("alias=\"signer\" storepass=\"secret\" tsa=\"http://127.0.0.1:" + port + "/,  http://localhost:"
                + port + "/\"");
            fail("build did not fail");
        } catch (final BuildException ex) {
            // For three jars the assertions expect three attempts and two retries each: nine start
            // messages and six Retrying messages.
            assertEquals(3 * 3, signings());
            assertEquals(3 * 2, m_log.stream().filter(m -> m.startsWith("Retrying")).count());
        }
        try {
            // A wrong store password fails without any TSA configured, and such a failure must not
            // be retried. signAll makes every jar be attempted whatever state the previous run
            // left.
            sign("alias=\"signer\" storepass=\"wrong\" signAll=\"true\"");
            fail("build did not fail");
        } catch (final BuildException ex) {
            assertTrue(m_log.stream().noneMatch(m -> m.startsWith("Retrying")));
        }
    }
}
