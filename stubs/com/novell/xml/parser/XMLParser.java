// Stand-in for the maker's XML library (com.novell.xml), which is served nowhere:
// parses with the JDK's own parser into a namespace-aware DOM, and records
// the errors instead of throwing them.
package com.novell.xml.parser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLParser
{
    List<String> errors = new ArrayList<String>();

    public Document parse(File file)
    {
        InputSource source = new InputSource(file.toURI().toString());
        return parse(source);
    }

    public Document parse(InputStream in)
    {
        return parse(new InputSource(in));
    }

    /** Gives null, and records why, when the document can't be read. */
    private Document parse(InputSource source)
    {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(source);
        } catch (Exception e) {
            errors.add(e.toString());
            return null;
        }
    }

    public boolean anyErrors()
    {
        return !errors.isEmpty();
    }

    public void reportErrorMsgs(OutputStream out)
    {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        for (String error : errors) {
            writer.println(error);
        }
        writer.flush();
    }
}
