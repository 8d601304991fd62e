/*
 * Rewrites the p2 metadata of a built repository by passing content.xml through an XSLT stylesheet
 * kept next to this class. internalPerform takes each path group named action.requirements, finds
 * content.jar in its base directory and hands it to modifyContent; any failure is raised as a
 * CoreException carrying an error status. modifyContent parses content.xml from the jar, loads
 * content.xslt, transforms the document into memory and then replaces content.jar. Progress is
 * reported as two units per jar, and cancellation after parsing leaves the jar untouched.
 */
package org.knime.build.actors;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.buckminster.core.actor.AbstractActor;
import org.eclipse.buckminster.core.actor.IActionContext;
import org.eclipse.buckminster.core.cspec.PathGroup;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class P2SiteModifier extends AbstractActor {
    /**
     * {@inheritDoc}
     */
    @Override
    protected IStatus internalPerform(final IActionContext ctx,
            final IProgressMonitor monitor) throws CoreException {
        Map<String, PathGroup[]> allPathGroups = ctx.getNamedPathGroupArrays();
        for (Map.Entry<String, PathGroup[]> entry : allPathGroups.entrySet()) {
            if ("action.requirements".equals(entry.getKey())) {
                for (PathGroup pg : entry.getValue()) {
                    IPath base = pg.getBase();
                    // Only a content.jar directly under the group's base is used; the group's own
                    // paths are not read.
                    IPath contentJar = base.append("content.jar");
                    try {
                        // The task is begun again for each group with two units, one for parsing
                        // and one for transforming and writing.
                        monitor.beginTask("Modifying content.xml", 2);
                        modifyContent(contentJar.toFile(), monitor);
                    } catch (Exception ex) {
                        IStatus status = new Status(IStatus.ERROR, "org.knime.build",
                                "Could not modify p2 metadata", ex);
                        throw new CoreException(status);
                    }
                }
            }
        }
        monitor.done();
        return Status.OK_STATUS;
    }

    private static void modifyContent(final File contentJar,
            final IProgressMonitor monitor)
            throws TransformerException, IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
        // content.xml is plain metadata; external entities are never resolved
        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder parser = parserFactory.newDocumentBuilder();
        monitor.subTask("Parsing content.xml");
        Document content;
        // The jar is closed once parsing ends, before the same file is opened for writing below.
        try (JarFile jf = new JarFile(contentJar)) {
            InputStream contentStream = jf.getInputStream(jf
                    .getEntry("content.xml"));
            content = parser.parse(new InputSource(contentStream));
        }
        monitor.worked(1);
        if (monitor.isCanceled()) {
            return;
        }
        TransformerFactory tFactory = TransformerFactory.newInstance();
        Templates stylesheet;
        // The stylesheet is looked up relative to this class's package.
        try (InputStream xsltStream = P2SiteModifier.class
                .getResourceAsStream("content.xslt")) {
            stylesheet = tFactory.newTemplates(new StreamSource(
                    xsltStream));
        }
        Transformer transformer = stylesheet.newTransformer();
        monitor.subTask("Transforming content.xml");
        // The transform writes to memory first, so content.jar is left as it was if it fails.
        ByteArrayOutputStream transformed = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(transformed);
        transformer.transform(new DOMSource(content.getDocumentElement()),
                result);
        // The jar is recreated from scratch, so it ends up holding only the content.xml entry;
        // other entries of the original jar are not carried over.
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(contentJar))) {
            zipOut.putNextEntry(new ZipEntry("content.xml"));
            transformed.writeTo(zipOut);
            zipOut.closeEntry();
        }
        monitor.worked(1);
    }
}
