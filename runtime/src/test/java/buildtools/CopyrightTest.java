package buildtools;

import static buildtools.Eclipse.read;
import static buildtools.Eclipse.write;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyrightTest {

    /**
     * One line for the user name and one for the password, answering the prompts in order.
     */
    private static final String CREDENTIALS = "user\nsecret\n";

    private static final String YEAR = "org.knime.build.tools.UpdateCopyrightYear";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updatesYearRangesInMatchingProjectsAfterPull() throws Exception {
        final File wc = Eclipse.cloneOrigin(tmp.getRoot());
        // Three ranges, one beside a non-ASCII letter so the encoding matters. Each range's end
        // must become the given year, and every start year stays.
        final String text = "Copyright (C) 2004 - 2020 Universit\u00e4t\nCopyright 2008 - 2019, Copyright (C) 2012 - 2020\n";
        write(wc, "org.example.a/src/A.java", text);
        // L.java holds the same text in ISO-8859-1 rather than UTF-8, and must keep those bytes
        // apart from the years.
        Files.write(new File(wc, "org.example.a/src/L.java").toPath(), text.getBytes(ISO_8859_1));
        // A png in a matching project and a java file in other.b, which the pattern does not
        // match, must both stay unchanged.
        write(wc, "org.example.a/icons/a.png", text);
        write(wc, "other.b/B.java", text);
        Eclipse.commit(wc);
        // A commit pushed from another clone shows that the run pulled the working copy.
        Eclipse.pushFromElsewhere(tmp.getRoot(), "pushed.txt");

        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), CREDENTIALS, YEAR, wc.getPath(), "2024",
            "org\\.example\\..+");

        assertEquals(0, r.exitCode());
        assertEquals("pushed", read(wc, "pushed.txt"));
        final String updated = "Copyright (C) 2004 - 2024 Universit\u00e4t\nCopyright 2008 - 2024, Copyright (C) 2012 - 2024\n";
        assertEquals(updated, read(wc, "org.example.a/src/A.java"));
        assertArrayEquals(updated.getBytes(ISO_8859_1),
            Files.readAllBytes(new File(wc, "org.example.a/src/L.java").toPath()));
        assertEquals(text, read(wc, "org.example.a/icons/a.png"));
        assertEquals(text, read(wc, "other.b/B.java"));
    }

    @Test
    public void replacesHeaderBetweenFirstTwoDelimiters() throws Exception {
        final File wc = Eclipse.cloneOrigin(tmp.getRoot());
        // A delimiter is a space, an asterisk, a space and seventy dashes.
        final String line = " * " + "-".repeat(70) + "\n";
        // A second pair of delimiters after the class must not be taken for the header.
        final String rest = "class A {\n}\n" + line + " * not a header, Universit\u00e4t\n" + line;
        // B has only one delimiter and C none, so neither file gets the new header.
        final String oneDelimiter = "/*\n" + line + " * no end\n */\n";
        write(wc, "org.example.a/B.java", oneDelimiter);
        Files.write(new File(wc, "org.example.a/A.java").toPath(),
            ("/*\n" + line + " *  Copyright 2004 - 2020\n" + line + " */\n" + rest).getBytes(ISO_8859_1));
        write(wc, "org.example.a/C.java", "class C {\n}\n");
        Eclipse.commit(wc);
        final File header = write(tmp.getRoot(), "header.txt", " *  New header\n *  second line\n");

        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), CREDENTIALS,
            "org.knime.build.tools.UpdateCopyrightHeader", wc.getPath(), header.getPath());

        assertEquals(0, r.exitCode());
        // Only the lines between the first two delimiters are replaced, and the ISO-8859-1 bytes
        // after them survive as they were.
        assertArrayEquals(("/*\n" + line + " *  New header\n *  second line\n" + line + " */\n" + rest)
            .getBytes(ISO_8859_1), Files.readAllBytes(new File(wc, "org.example.a/A.java").toPath()));
        assertEquals(oneDelimiter, read(wc, "org.example.a/B.java"));
        assertEquals("class C {\n}\n", read(wc, "org.example.a/C.java"));
    }

    @Test(timeout = 300000)
    public void pullsRepositoriesBelowNestedFolders() throws Exception {
        final File nested = new File(tmp.getRoot(), "a/b/c/d/e");
        nested.mkdirs();
        final File wc = Eclipse.cloneOrigin(nested);
        write(wc, "x.txt", "x");
        Eclipse.commit(wc);
        Eclipse.pushFromElsewhere(nested, "pushed.txt");

        // The folder passed is a, and the clone lies five folder levels below it.
        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), CREDENTIALS, YEAR, new File(tmp.getRoot(), "a").getPath(),
            "2024");

        assertEquals(0, r.exitCode());
        assertEquals("pushed", read(wc, "pushed.txt"));
    }

    @Test(timeout = 300000)
    public void asksOnceMoreWhenParallelPullsAreRefused() throws Exception {
        final File dir = tmp.getRoot();
        final File wc = Eclipse.cloneOrigin(dir);
        write(wc, "x.txt", "x");
        Eclipse.commit(wc);
        // Two more clones under wcs, both pulled in the same run.
        Eclipse.git(dir, "clone", "-q", "origin.git", "wcs/one");
        Eclipse.git(dir, "clone", "-q", "origin.git", "wcs/two");
        Eclipse.pushFromElsewhere(dir, "pushed.txt");
        // update-server-info writes the index files that git's HTTP fetch needs when the server
        // below only hands out static files.
        Eclipse.git(new File(dir, "origin.git"), "update-server-info");
        // serves the bare repository over plain HTTP to user "user" with password "secret"
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request path resolves against the test folder, so paths under /origin.git map
            // into the bare repository.
            final File f = new File(dir, ex.getRequestURI().getPath());
            final String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(ISO_8859_1));
            // A request without the expected Basic credentials gets 401 with a challenge, which
            // makes git ask for credentials.
            if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"git\"");
                // -1 tells HttpServer there is no response body.
                ex.sendResponseHeaders(401, -1);
            } else if (f.isFile()) {
                final byte[] b = Files.readAllBytes(f.toPath());
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
            ex.close();
        });
        server.start();
        try {
            final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/origin.git";
            Eclipse.git(new File(dir, "wcs/one"), "remote", "set-url", "origin", url);
            Eclipse.git(new File(dir, "wcs/two"), "remote", "set-url", "origin", url);

            // The first pair of answers is wrong, so both parallel pulls are refused; the right
            // pair answers the next prompt.
            final Eclipse.Result r = Eclipse.run(dir, "wrong\nwrong\n" + CREDENTIALS, YEAR,
                new File(dir, "wcs").getPath(), "2024");

            assertEquals(0, r.exitCode());
            // Splitting on the prompt counts exactly two "Username: " prompts: one refused round
            // and one more, not one per repository.
            assertEquals(2, r.output().split("Username: ", -1).length - 1);
            assertEquals("pushed", read(dir, "wcs/one/pushed.txt"));
            assertEquals("pushed", read(dir, "wcs/two/pushed.txt"));
        } finally {
            server.stop(0);
        }
    }
}
