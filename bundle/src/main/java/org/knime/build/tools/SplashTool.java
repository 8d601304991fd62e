package org.knime.build.tools;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.XMLAbstractTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Helper class to change the splash screen and the build date.
 *
 */
public final class SplashTool {

    private static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * Group 1 keeps an optional "public static final String " prefix so the replacement writes it
     * back only when the line had it; the quoted value must be non-empty to match.
     */
    private static final Pattern BUILD_DATE_PATTERN = Pattern.compile("(public static final String )?BUILD_DATE = \".+\";");

    // the SAX parser class for Batik; the JDK's internal parser is preferred, otherwise Batik's default if available
    private static final String parserClassName;
    static {
        // The JDK-internal Xerces parser is tried first; if it cannot be loaded, Batik's
        // configured default is tried, and if that fails too the field stays null and Batik picks
        // its own parser.
        String className = "com.sun.org.apache.xerces.internal.parsers.SAXParser";
        try {
            SplashTool.class.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            className = null;
        }
        if (className == null) {
            className = XMLResourceDescriptor.getXMLParserClassName();
            try {
                SplashTool.class.getClassLoader().loadClass(className);
            } catch (ClassNotFoundException ex) {
                className = null;
            }
        }
        parserClassName = className;
    }

    /**
     * SVG to PNG transcoder; used to control the image container explicitly.
     */
    private static class MyPNGTranscoder extends PNGTranscoder {
        /**
         * {@inheritDoc}
         */
        @Override
        public BufferedImage createImage(final int width, final int height) {
            // TYPE_INT_BGR has no alpha channel, so the PNG is opaque and ImageIO can write it as
            // BMP, which cannot hold alpha.
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
        }
    }

    private SplashTool() {
    }

    /**
     * Changes the splash screen version number.
     *
     * @param splashFile the splash screen SVG file
     * @param newVersion the new version
     * @throws TranscoderException if the generation of the images fails
     * @throws IOException if an I/O error occurs
     * @throws TransformerException if the transformation of the SVG fails
     * @throws XPathExpressionException if XPath cannot be evaluated
     * @throws SAXException if the XML parser fails
     */
    public static void changeSplashVersion(final File splashFile, final String newVersion)
        throws TranscoderException, IOException, TransformerException, XPathExpressionException, SAXException {
        // The shared parser is not thread-safe, so concurrent calls must not overlap.
        final Document doc = XMLHelper.parser.parse(splashFile);

        final XPath xpath = XMLHelper.xPathFactory.newXPath();
        // Assumes the SVG has a text element with id 'KNIME-Version' holding a tspan whose first
        // child is a text node; otherwise this throws a NullPointerException or
        // ClassCastException.
        final Element versionNode =
            (Element)xpath.evaluate("//text[@id = 'KNIME-Version']/tspan", doc.getDocumentElement(),
                XPathConstants.NODE);
        final Text text = (Text)versionNode.getFirstChild();
        versionNode.removeChild(text);
        // For example, newVersion "4.2.0" yields the text "Version 4.2.0".
        versionNode.appendChild(doc.createTextNode("Version " + newVersion));

        final Source domSource = new DOMSource(doc);
        // The SVG is overwritten in place, and the PNG and BMP land beside it.
        final Result streamResult = new StreamResult(splashFile);
        XMLHelper.serializer.transform(domSource, streamResult);

        convertSvg(splashFile, splashFile.getParentFile());
    }

    /**
     * Changes the splash screen date to the provided date text and writes the result to the destination directory.
     *
     * @param splashFile the splash screen SVG file
     * @param destDir destination directory
     * @param date new date
     * @throws TranscoderException if the generation of the images fails
     * @throws IOException if an I/O error occurs
     * @throws TransformerException if the transformation of the SVG fails
     * @throws XPathExpressionException if XPath cannot be evaluated
     * @throws SAXException if the XML parser fails
     */
    public static void changeSplashDate(final File splashFile, final File destDir, final String date)
        throws TransformerException, IOException, TranscoderException, XPathExpressionException, SAXException {
        final Document doc = XMLHelper.parser.parse(splashFile);

        final XPath xpath = XMLHelper.xPathFactory.newXPath();
        final Element builddateNode =
            (Element)xpath.evaluate("//text[@id = 'KNIME-Builddate']/tspan", doc.getDocumentElement(),
                XPathConstants.NODE);
        // Same structural assumption as for the version node, here with id 'KNIME-Builddate'.
        final Text text = (Text)builddateNode.getFirstChild();
        builddateNode.removeChild(text);
        builddateNode.appendChild(doc.createTextNode(date));

        // The source SVG is left untouched; the changed copy keeps its name inside destDir.
        final File changedFile = new File(destDir, splashFile.getName());
        final Source domSource = new DOMSource(doc);
        final Result streamResult = new StreamResult(changedFile);
        XMLHelper.serializer.transform(domSource, streamResult);

        convertSvg(changedFile, destDir);
    }

    private static void convertSvg(final File splashFile, final File destDir) throws IOException, TranscoderException {
        final PNGTranscoder svg2png = new MyPNGTranscoder();
        if (parserClassName != null) {
            svg2png.addTranscodingHint(XMLAbstractTranscoder.KEY_XML_PARSER_CLASSNAME, parserClassName);
        }
        final TranscoderInput in = new TranscoderInput(splashFile.toURI().toString());
        // Every ".svg" in the name is replaced, so "splash.svg" becomes "splash.png"; a name
        // without ".svg" would make the PNG overwrite the SVG itself.
        final File splashPNG = new File(destDir, splashFile.getName().replace(".svg", ".png"));
        try (FileOutputStream os = new FileOutputStream(splashPNG)) {
            final TranscoderOutput out = new TranscoderOutput(os);
            svg2png.transcode(in, out);
        }

        final File splashBMP = new File(destDir, splashFile.getName().replace(".svg", ".bmp"));
        // The PNG must be fully written and closed before this read, which is why the stream's try
        // block ends first.
        ImageIO.write(ImageIO.read(splashPNG), "bmp", splashBMP);
    }

    /**
     * Changes the build date in the <i>KNIMEConstants.java</i> class.
     *
     * @param knimeConstants a <i>KNIMEConstants.java</i> file
     * @param date the build date
     * @throws IOException if an I/O error occurs
     */
    public static void changeConstantsDate(final File knimeConstants, final String date) throws IOException {
        // length() is only a capacity hint; a file above Integer.MAX_VALUE bytes would overflow
        // the cast.
        final StringBuilder buf = new StringBuilder((int)knimeConstants.length());
        // Each byte is read as one character and written back as the same byte, so the file's text
        // is kept whatever its encoding.
        try (final BufferedReader in = new BufferedReader(new FileReader(knimeConstants, StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = in.readLine()) != null) {
                final Matcher m = BUILD_DATE_PATTERN.matcher(line);
                if (m.find()) {
                    // Only the first match per line is replaced, yet every matching line is
                    // rewritten; the date is inserted as replacement text, so "$" or "\" in it
                    // would be read as group references or escapes.
                    line = m.replaceFirst("$1BUILD_DATE = \"" + date + "\";");
                }
                // Line endings are normalised to the platform separator, and a final newline is
                // always added.
                buf.append(line).append(LINE_SEP);
            }
        }

        // The file is rewritten even when nothing matched.
        try (final FileWriter out = new FileWriter(knimeConstants, StandardCharsets.ISO_8859_1)) {
            out.write(buf.toString());
        }
    }
}
