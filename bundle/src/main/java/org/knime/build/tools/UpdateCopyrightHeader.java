package org.knime.build.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.batik.transcoder.TranscoderException;
import org.eclipse.core.resources.IResource;
import org.tmatesoft.svn.core.SVNException;
import org.xml.sax.SAXException;

/**
 * Updates the copyright header in all files of projects whose name matches a regular expression.
 *
 */
public final class UpdateCopyrightHeader extends AbstractApplication {

    private static final String LINE_SEP = System.getProperty("line.separator");

    // used to find the header
    private static final Pattern START_END_PATTERN =
        Pattern.compile("^(?:\\s*\\*?\\s*)?(?:-{65,}|={65,})(?:\\s*\\*?\\s*)?$");

    /**
     * Binary files are skipped so reading them as text and rewriting them cannot corrupt them.
     */
    private static final Pattern EXCLUDE_FILES = Pattern.compile(".+\\.(?:jar|zip|png|gif|bmp|dll|dump)$");

    private static void usage() {
        System.out.print("Usage: ");
        System.out.print(UpdateCopyrightHeader.class.getCanonicalName());
        System.out.println(" working-copy header-file [pattern]");
        System.out.println("\tworking-copy: path to a working copy");
        System.out.println("\theader-file: path to a file containing the new copyright header");
        System.out
            .println("\tpattern: optional regular expression for projects that should be changed, e.g. '^org\\.knime\\..+'");
        System.out.println();
        System.out.println("The application requires that the SVN authenticationd data is stored in the SVN\n"
                + "configuration area, including the password.");
    }

    /**
     * Searches for matching projects and calls the update method on each project.
     *
     * @param sourceDir a working copy
     * @param newHeader the new header
     * @param pattern a project name pattern
     * @throws IOException if an I/O error occurs
     * @throws TransformerException if a transformation fails
     * @throws SAXException if an SAX parser exception occurs
     * @throws XPathExpressionException if an error occured while evaluating an XPath expression
     * @throws SVNException if an SVN error occurs
     * @throws TranscoderException if an error occurs while converting an SVG file
     */
    private static void recSearch(final File sourceDir, final String newHeader, final Pattern pattern)
        throws IOException, TransformerException, SAXException, XPathExpressionException, SVNException,
        TranscoderException {
        final File[] files = sourceDir.listFiles();
        // listFiles() returns null when sourceDir is not a readable directory, which makes this
        // loop throw.
        for (final File dir : files) {
            if (!dir.isDirectory() || dir.isHidden()) {
                continue;
            }
            // A matching directory counts as a project, and its subdirectories are not checked
            // against the pattern again.
            if (pattern.matcher(dir.getName()).matches()) {
                updateFiles(dir, newHeader);
            } else {
                recSearch(dir, newHeader, pattern);
            }
        }
    }

    /**
     * Updates the copyright header of all files in a project.
     *
     * @param sourceDir the project directory
     * @param newHeader the new header
     * @throws IOException if an I/O error occurs
     * @throws TransformerException if a transformation fails
     * @throws SAXException if an SAX parser exception occurs
     * @throws XPathExpressionException if an error occured while evaluating an XPath expression
     * @throws SVNException if an SVN error occurs
     * @throws TranscoderException if an error occurs while converting an SVG file
     */
    private static void updateFiles(final File sourceDir, final String newHeader) throws IOException,
        TransformerException, SAXException, XPathExpressionException, SVNException, TranscoderException {
        final File[] files = sourceDir.listFiles();
        for (final File f : files) {
            // Hidden directories and .svn metadata are skipped; hidden plain files are still
            // processed.
            if (f.isDirectory() && !f.isHidden() && !".svn".equals(f.getName())) {
                updateFiles(f, newHeader);
            } else if (f.isFile() && !EXCLUDE_FILES.matcher(f.getName()).matches()) {
                updateCopyrightHeader(f, newHeader);
            } else {
                continue;
            }
        }
    }

    private static void updateCopyrightHeader(final File file, final String newHeader) throws IOException {
        final StringBuilder buf = new StringBuilder();
        boolean contentsChanged = false;

        // Each byte is read as one character and written back as the same byte, so the file's text
        // is kept whatever its encoding; the header file is read the same way, so its bytes go in
        // unchanged.
        try (final BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.ISO_8859_1))) {
            String line;
            String startLine = null;
            String endLine = null;
            while ((line = in.readLine()) != null) {
                // Only the first two delimiter lines are used; later delimiter lines are copied
                // unchanged once endLine is set.
                if (START_END_PATTERN.matcher(line).matches() && endLine == null) {
                    if (startLine == null) {
                        startLine = line;
                    } else {
                        endLine = line;
                        contentsChanged = true;

                        // newHeader must end with a line separator, which readHeader guarantees;
                        // the old header text between the delimiters is dropped.
                        buf.append(startLine).append(LINE_SEP).append(newHeader).append(endLine).append(LINE_SEP);
                    }
                    continue;
                }

                // Lines between the first and second delimiter are dropped; if no second delimiter
                // follows, everything after the first is lost, but then contentsChanged stays
                // false and the file is not written.
                if (startLine == null || endLine != null) {
                    buf.append(line).append(LINE_SEP);
                }
            }
        }

        if (contentsChanged) {
            System.out.println("Changing copyright header in " + file);
            try (final FileWriter out = new FileWriter(file, StandardCharsets.ISO_8859_1)) {
                out.write(buf.toString());
            }
        }
    }

    private static String readHeader(final File file) throws IOException {
        final StringBuilder buf = new StringBuilder();

        try (final BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Every line, including the last, ends with a separator, so the header slots in
                // directly before the closing delimiter.
                buf.append(line).append(LINE_SEP);
            }
        }
        return buf.toString();
    }

    public void stop() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int run(final String[] args) throws Exception {
        if (args.length < 2) {
            usage();
            return 1;
        }

        // update the working copy
        final File workingCopy = new File(args[0]);
        // The working copy is updated before any edits, so changes apply to the latest revision.
        updateWorkingCopy(workingCopy);

        // read header
        final File headerFile = new File(args[1]);
        final String newHeader = readHeader(headerFile);

        final Pattern pattern;
        if (args.length > 2) {
            pattern = Pattern.compile(args[2]);
        } else {
            // Without a pattern, every top-level non-hidden directory counts as a project.
            pattern = Pattern.compile(".*");
        }

        recSearch(workingCopy, newHeader, pattern);

        // Refreshes the workspace so it sees the files changed on disk.
        m_workspaceRoot.refreshLocal(IResource.DEPTH_INFINITE, null);
        return EXIT_OK;

    }
}
