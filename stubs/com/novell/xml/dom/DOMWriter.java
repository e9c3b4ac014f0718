// Stand-in for the maker's XML library (com.novell.xml), which is served nowhere:
// writes a DOM document as XML through the JDK's own serializer.
package com.novell.xml.dom;

import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DOMWriter
{
    Document doc;
    OutputStream out;
    String encoding;

    public DOMWriter(Document doc, OutputStream out, String encoding)
    {
        this.doc = doc;
        this.out = out;
        this.encoding = encoding;
    }

    public void write() throws TransformerException
    {
        fillNullText(doc);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    // the servlets make text nodes from values that may be null: the JDK's serializer
    // throws on those, so they are written as empty text
    private static void fillNullText(Node node)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue() == null) {
                child.setNodeValue("");
            }
            fillNullText(child);
        }
    }
}
