/*
 * Builds, once when the class loads, the DOM parser, serializer and XPath factory that SplashTool
 * uses to read, edit and rewrite the splash SVG, and the line separator that UpdateCopyrightYear
 * appends.
 */
package org.knime.build.tools;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

/**
 * Includes an XML parser.
 *
 */
final class XMLHelper {
    static final String LINE_SEP = System.getProperty("line.separator");

    /**
     * The XML parser.
     */
    static final DocumentBuilder parser;

    /**
     * The XML serializer.
     */
    static final Transformer serializer;

    // shared XPath factory
    static final XPathFactory xPathFactory;
    static {
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Turning off external parameter entities as well keeps a DTD from pulling in outside
            // content.
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            parser = dbf.newDocumentBuilder();
            final TransformerFactory tf = TransformerFactory.newInstance();
            serializer = tf.newTransformer();
            // Rewritten SVGs are always UTF-8 and indented, whatever their input encoding.
            serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");

            xPathFactory = XPathFactory.newInstance();
        } catch (final Exception ex) {
            // Runtime exceptions pass through unchanged; checked ones, such as parser
            // configuration failures, are wrapped because a static initializer cannot throw them.
            if (ex instanceof RuntimeException) {
                throw (RuntimeException)ex;
            }
            throw new RuntimeException(ex);
        }
    }

    private XMLHelper() {
    }
}
