package org.knime.build.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.batik.transcoder.TranscoderException;
import org.eclipse.core.resources.IResource;
import org.tmatesoft.svn.core.SVNException;
import org.xml.sax.SAXException;

/**
 * Updates the copyright year in all files in projects whose name matches a regular expression.
 *
 */
public final class UpdateCopyrightYear extends AbstractApplication {

    private static final Pattern COPYRIGHT = Pattern.compile("(Copyright,? (?:\\(C\\) )?20\\d{2,2} - )(20\\d{2,2})");

    private static final Pattern EXCLUDE_FILES = Pattern.compile(".+\\.(?:jar|zip|png|gif|bmp|dll)$");

    private static void usage() {
        System.out.print("Usage: ");
        System.out.print(UpdateCopyrightYear.class.getCanonicalName());
        System.out.println(" working-copy year [pattern]");
        System.out.println("\tworking-copy: path to a working copy");
        System.out.println("\tyear: the new year");
        System.out
            .println("\tpattern: optional regular expression for projects that should be changed, e.g. '^org\\.knime\\..+'");
        System.out.println();
        System.out.println("The application requires that the SVN authenticationd data is stored in the SVN\n"
                + "configuration area, including the password.");
    }

    /**
     * Searches for matching projects and calls the update method on each project.
     *
     * @param sourceDir the working copy
     * @param year the year
     * @param pattern a project name pattern
     * @throws IOException if an I/O error occurs
     * @throws TransformerException if a transformation fails
     * @throws SAXException if an SAX parser exception occurs
     * @throws XPathExpressionException if an error occured while evaluating an XPath expression
     * @throws SVNException if an SVN error occurs
     * @throws TranscoderException if an error occurs while converting an SVG file
     */
    private static void recSearch(final File sourceDir, final String year, final Pattern pattern) throws IOException,
        TransformerException, SAXException, XPathExpressionException, SVNException, TranscoderException {
        final File[] files = sourceDir.listFiles();
        for (final File dir : files) {
            if (!dir.isDirectory() || dir.isHidden()) {
                continue;
            }
            if (pattern.matcher(dir.getName()).matches()) {
                updateFiles(dir, year);
            } else {
                recSearch(dir, year, pattern);
            }
        }
    }

    /**
     * Updates the copyright year of all files in a project.
     *
     * @param sourceDir the project directory
     * @param year the year
     * @throws IOException if an I/O error occurs
     * @throws TransformerException if a transformation fails
     * @throws SAXException if an SAX parser exception occurs
     * @throws XPathExpressionException if an error occured while evaluating an XPath expression
     * @throws SVNException if an SVN error occurs
     * @throws TranscoderException if an error occurs while converting an SVG file
     */
    private static void updateFiles(final File sourceDir, final String year) throws IOException, TransformerException,
        SAXException, XPathExpressionException, SVNException, TranscoderException {
        final File[] files = sourceDir.listFiles();
        for (final File f : files) {
            if (f.isDirectory() && !f.isHidden() && !".svn".equals(f.getName())) {
                updateFiles(f, year);
            } else if (f.isFile() && !EXCLUDE_FILES.matcher(f.getName()).matches()) {
                updateCopyrightYear(f, year);
            } else {
                continue;
            }
        }
    }

    private static void updateCopyrightYear(final File file, final String year) throws IOException {
        final StringBuilder buf = new StringBuilder();
        boolean match = false;
        // Each byte is read as one character and written back as the same byte, so the file's text
        // is kept whatever its encoding.
        try (final BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = in.readLine()) != null) {
                final Matcher m = COPYRIGHT.matcher(line);
                // Every match keeps its own prefix; a "$" in the year would be read as a group
                // reference. A line is rewritten only when one of its ranges ends in a different
                // year, so files already up to date are not written.
                final String updated = m.replaceAll("$1" + year);
                if (!updated.equals(line)) {
                    match = true;
                    buf.append(updated);
                } else {
                    buf.append(line);
                }
                // The platform separator is used for every line, including the last.
                buf.append(XMLHelper.LINE_SEP);
            }
        }

        if (match) {
            System.out.println("Changing copyright year in " + file);
            try (final FileWriter out = new FileWriter(file, StandardCharsets.ISO_8859_1)) {
                out.write(buf.toString());
            }
        }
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
        updateWorkingCopy(workingCopy);

        // The year is not validated; any text is inserted as given.
        final String newYear = args[1];

        final Pattern pattern;
        if (args.length > 2) {
            pattern = Pattern.compile(args[2]);
        } else {
            pattern = Pattern.compile(".*");
        }

        recSearch(workingCopy, newYear, pattern);

        m_workspaceRoot.refreshLocal(IResource.DEPTH_INFINITE, null);
        return EXIT_OK;

    }
}
