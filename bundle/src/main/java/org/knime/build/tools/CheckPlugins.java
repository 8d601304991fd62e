package org.knime.build.tools;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.batik.transcoder.TranscoderException;
import org.tmatesoft.svn.core.SVNException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Checks all plug-ins is their directory structure. Currently only checks that the
 * <code>knime.create.helpfiles</code> is defined if the plug-in contains a nodes extension.
 *
 */
public final class CheckPlugins {

    /**
     * Only the static main method is used.
     */
    private CheckPlugins() {
        // Prevent instantiation of this class
    }

    private static void usage() {
        System.out.print("Usage: " + CheckPlugins.class.getCanonicalName());
        System.out.println(" sourceDirectory [pluginPattern]");
    }

    /**
     * Main starting method of this class. The directory in which the plug-ins are searched must be provided
     * on the command line. Optionally a pattern can be provided to limit the number of parsed plug-ins.
     *
     * <b>In the parlance of this method a plug-in is a directory matching the pattern that contains a
     * plugin.xml.</b>
     *
     * @param args the source directory and, optionally, the plug-in pattern
     * @throws Exception if an error occurs
     */
    public static void main(final String[] args) throws Exception {
        // exit code 1 when no directory is given.
        if (args.length < 1) {
            usage();
            System.exit(1);
        }
        File sourceDir = new File(args[0]);
        if (!sourceDir.isDirectory()) {
            throw new IllegalArgumentException("Directory '" + sourceDir + "' does not exist");
        }
        Pattern pattern;
        if (args.length > 1) {
            pattern = Pattern.compile(args[1]);
        } else {
            // Without a pattern every directory name matches, so only the top-level subdirectories
            // of sourceDir are checked and no deeper search happens.
            pattern = Pattern.compile(".*");
        }
        if (!recSearch(sourceDir, pattern)) {
            System.exit(1);
        }
    }

    private static boolean recSearch(final File sourceDir, final Pattern pattern)
            throws IOException, TransformerException, SAXException,
            XPathExpressionException, SVNException, TranscoderException {
        boolean ok = true;
        // listFiles returns null when the directory cannot be read, which ends in a
        // NullPointerException here.
        for (File file : sourceDir.listFiles()) {
            // skip hidden directories
            if (file.isDirectory() && !file.isHidden()) {
                // A directory whose name matches is never searched further, even when it has no
                // plugin.xml; only non-matching directories are searched recursively.
                if (pattern.matcher(file.getName()).matches()) {
                    // check if it is a plug-in, i.e. there is a plug-in file
                    File pluginFile = new File(file, "plugin.xml");
                    if (pluginFile.exists()) {
                        // &= keeps checking every plug-in after a failure, so all problems are
                        // printed before the result turns false.
                        ok &= checkBuckminsterHelpExtension(file);
                    }
                } else {
                    // search in subdirectory for plug-in
                    ok &= recSearch(file, pattern);
                }
            }
        }
        return ok;
    }

    private static boolean checkBuckminsterHelpExtension(final File pluginDir)
            throws SAXException, IOException, XPathExpressionException {
        File pluginFile = new File(pluginDir, "plugin.xml");
        Document doc = XMLHelper.parser.parse(pluginFile);
        XPath xpath = XMLHelper.xPathFactory.newXPath();
        // look for a node extension
        NodeList nl = (NodeList)xpath.evaluate(
            "/plugin/extension[@point='org.knime.workbench.repository.nodes']/node",
            doc.getDocumentElement(), XPathConstants.NODESET);
        // Only plug-ins that contribute at least one node to the node repository extension point
        // need the help-file attribute.
        if (nl.getLength() > 0) {
            // check if the flag is set
            File cspex = new File(pluginDir, "buckminster.cspex");
            if (!cspex.exists()) {
                System.err.println("No buckminster.cspex in '" + pluginDir + "'");
                return false;
            }
            doc = XMLHelper.parser.parse(cspex);
            // The attribute must sit in the private group named jar.contents within alterGroups;
            // the same attribute anywhere else is not accepted.
            nl = (NodeList)xpath.evaluate(
                "/cspecExtension/alterGroups/private[@name = 'jar.contents']/attribute[@name = 'knime.create.helpfiles']",
                doc.getDocumentElement(), XPathConstants.NODESET);
            if (nl.getLength() < 1) {
                System.err.println("Help files creating in '" + pluginDir + "' is missing in buckminster.cspex");
                return false;
            }
        }
        return true;
    }
}
