package buildtools;

import static buildtools.Eclipse.read;
import static buildtools.Eclipse.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyrightTest {

    private static final String CREDENTIALS = "user\nsecret\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void updatesYearRangesInMatchingProjectsAfterPull() throws Exception {
        final File wc = Eclipse.cloneOrigin(tmp.getRoot());
        final String text = "Copyright (C) 2004 - 2020 Example\nCopyright 2008 - 2019, Copyright (C) 2012 - 2020\n";
        write(wc, "org.example.a/src/A.java", text);
        write(wc, "org.example.a/icons/a.png", text);
        write(wc, "other.b/B.java", text);
        Eclipse.commit(wc);
        Eclipse.pushFromElsewhere(tmp.getRoot(), "pushed.txt");

        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), CREDENTIALS, "org.knime.build.tools.UpdateCopyrightYear",
            wc.getPath(), "2024", "org\\.example\\..+");

        assertEquals(0, r.exitCode());
        assertEquals("pushed", read(wc, "pushed.txt"));
        assertEquals("Copyright (C) 2004 - 2024 Example\nCopyright 2008 - 2024, Copyright (C) 2012 - 2024\n",
            read(wc, "org.example.a/src/A.java"));
        assertEquals(text, read(wc, "org.example.a/icons/a.png"));
        assertEquals(text, read(wc, "other.b/B.java"));
    }

    @Test
    public void replacesHeaderBetweenFirstTwoDelimiters() throws Exception {
        final File wc = Eclipse.cloneOrigin(tmp.getRoot());
        final String line = " * " + "-".repeat(70) + "\n";
        final String rest = "class A {\n}\n" + line + " * not a header\n" + line;
        write(wc, "org.example.a/A.java", "/*\n" + line + " *  Copyright 2004 - 2020\n" + line + " */\n" + rest);
        final String oneDelimiter = "/*\n" + line + " * no end\n */\n";
        write(wc, "org.example.a/B.java", oneDelimiter);
        write(wc, "org.example.a/C.java", "class C {\n}\n");
        Eclipse.commit(wc);
        final File header = write(tmp.getRoot(), "header.txt", " *  New header\n *  second line\n");

        final Eclipse.Result r = Eclipse.run(tmp.getRoot(), CREDENTIALS,
            "org.knime.build.tools.UpdateCopyrightHeader", wc.getPath(), header.getPath());

        assertEquals(0, r.exitCode());
        assertEquals("/*\n" + line + " *  New header\n *  second line\n" + line + " */\n" + rest,
            read(wc, "org.example.a/A.java"));
        assertEquals(oneDelimiter, read(wc, "org.example.a/B.java"));
        assertEquals("class C {\n}\n", read(wc, "org.example.a/C.java"));
    }
}
