// Stand-in for the maker's XSLT processor (com.novell.xsl), which is served nowhere:
// transforms documents with the JDK's own XSLT.
package com.novell.xsl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

import com.novell.xml.dom.DOMWriter;

public class Stylesheet
{
    Templates templates;
    OutputStream out;

    public Stylesheet(Document xsl) throws TransformerConfigurationException
    {
        templates = TransformerFactory.newInstance().newTemplates(new DOMSource(xsl));
    }

    public void setSerializerStream(OutputStream out)
    {
        this.out = out;
    }

    /** Writes the transform of doc to the serializer stream; base is the document's own address. */
    public void process(Document doc, URL base, boolean unused) throws TransformerException
    {
        // written out first, so that the documents the servlets build (null text included) go through
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new DOMWriter(doc, xml, "UTF-8").write();
        StreamSource source = new StreamSource(new ByteArrayInputStream(xml.toByteArray()), base.toString());
        templates.newTransformer().transform(source, new StreamResult(out));
    }
}
