/*
 * Serves the upload form page for a folder. doGet takes toFolder from the parameters or from the
 * raw query string, loads protocol, host and port once under syncLock, and sends a HEAD request
 * for that folder on the configured server. It then builds an UploadFile XML document holding the
 * form action and localized labels, and renders it through uploadFile.xsl straight to the
 * response. A failure anywhere yields a bad-request page, which includes a stack trace when debug
 * is set.
 */
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xsl.Stylesheet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UploadFile extends NetStorageServlet {
    /**
     * Per-instance settings, filled by the first request and reused afterwards.
     */
    String serverName = null;
    String serverPort = null;
    String serverProtocol = null;
    Object syncLock = new Object();

    // Looks for the text bytes at some offset inside the pattern bytes
    boolean compareBuffers(byte[] text, int textlen, byte[] pattern, int patlen)
    {
        // Example: text "bc" in pattern "abc". Offset j=0 fails on the first byte; j=1 matches
        // both bytes and returns true. j never exceeds patlen minus textlen, so the comparison
        // stays inside the pattern.
        boolean found = true;

        if (textlen > patlen) return false;

        for (int j=0; textlen <= (patlen-j); j++) {
            if (text[0] != pattern[j]) {
                found = false;
                continue;
            }
            found = true;
            for (int i=0; i < textlen && ((i+j) < patlen); i++ ) {
                // matching byte the byte in the complete pattern
                if (text[i] != pattern[(i+j)]) {
                    found = false;
                    break;
                }
            }
            if (found) return found;
        }
        return (found);
    }

    /**
     * Wraps txt in a script alert call on the given writer, ignoring any write error.
     */
    private void alert(OutputStreamWriter out, String txt)
    {
        try {
            out.write("<script> alert('" + txt + "')</script>");
        } catch (Exception e) {}
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException
    {
        Hashtable params = new Hashtable();
        String session = getParameter(req, params, "session");
        String toFolder = getParameter(req,params,"toFolder");
        // Labels follow the request locale, while the HTML pattern bundle uses the default locale.
        ResourceBundle labels = ResourceBundle.getBundle("UploadFile", req.getLocale());
        ResourceBundle htmlLabels = ResourceBundle.getBundle("UploadFileHTML");
        MessageFormat htmlMessage = new MessageFormat("");
        String debug = getParameter(req, params, "debug");
        OutputStreamWriter out = new OutputStreamWriter(res.getOutputStream(), "UTF-8");

        try {
            res.setContentType("text/html; charset=utf-8");
            // See if there's a folder name in the raw query string
            if (toFolder == null) {
                String query = req.getQueryString();
                int start;
                // Example: the query "session=7&toFolder=/vol/docs&x=1" gives "/vol/docs". Without
                // a later ampersand the value runs to the end. The value is taken as it appears in
                // the query, without decoding.
                if ((query != null) && ((start = query.indexOf("toFolder=")) != -1)) {
                    int nextAmp = query.indexOf("&", start);
                    toFolder = query.substring(start+"toFolder=".length(), (nextAmp != -1) ? nextAmp : query.length());
                }
            }
            synchronized (syncLock) {
                if (serverProtocol == null) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(getServletContext().getRealPath("WEB-INF/classes/Settings.properties"));
                        Properties props = new Properties();
                        props.load(fis);
                        fis.close();
                        fis = null;
                        // A ServerProtocol value is used exactly as written; only missing values
                        // fall back to the request.
                        serverProtocol = props.getProperty("ServerProtocol");
                        if (serverProtocol == null) {
                            serverProtocol = (req.isSecure() ?  "https://" : "http://");
                        }
                        serverName = props.getProperty("ServerName", req.getServerName());
                        serverPort = props.getProperty("ServerPort", ("" + req.getServerPort()));
                    } catch (Exception e) {
                        if (fis != null) fis.close();
                        if (debug != null) e.printStackTrace(System.out);
                        serverProtocol = (req.isSecure() ?  "https://" : "http://");
                        serverPort = ("" + req.getServerPort());
                        serverName = req.getServerName();
                    }
                }
            }
            // With debug set, the resolved settings are written ahead of the form.
            if (debug != null) {
                out.write("serverProtocol = " + serverProtocol + "<br>serverPort = " + serverPort + "<br>serverName = " + serverName + "\n");
            }

            htmlMessage.setLocale(req.getLocale());
            htmlMessage.applyPattern(htmlLabels.getString("UploadHTML"));

            // the folder is a path on the file server, so it can't name another host
            if (!toFolder.startsWith("/")) throw new java.net.MalformedURLException(toFolder);
            URL target = new URL(serverProtocol + serverName + ":" + serverPort + toFolder);
            // An exception from this probe skips the form and goes to the bad-request branch.
            getHttpConnection(req, res, params, target, "HEAD", null, out);
            // the debug text goes out before the page, which is written to the stream itself
            out.flush();

            // Each msg element takes the text of the same-named key from the UploadFile bundle. A
            // missing key throws and ends in the bad-request page.
            Document inputDoc = DocumentFactory.newDocument();
            Element xmlElement = inputDoc.createElement("UploadFile");
            inputDoc.appendChild(xmlElement);

            Element curElement = inputDoc.createElement("action");
            xmlElement.appendChild(curElement);
            // The form action is the converted folder path followed by "?session=" and the session
            // parameter as given.
            curElement.appendChild(inputDoc.createTextNode(convertParam(toFolder) + "?session=" + session));

            curElement = inputDoc.createElement("msgTitle");
            xmlElement.appendChild(curElement);
            curElement.appendChild(inputDoc.createTextNode(labels.getString("msgTitle")));

            curElement = inputDoc.createElement("msgUploadFile");
            xmlElement.appendChild(curElement);
            curElement.appendChild(inputDoc.createTextNode(labels.getString("msgUploadFile")));

            curElement = inputDoc.createElement("msgSelectFile");
            xmlElement.appendChild(curElement);
            curElement.appendChild(inputDoc.createTextNode(labels.getString("msgSelectFile")));

            curElement = inputDoc.createElement("msgFile");
            xmlElement.appendChild(curElement);
            curElement.appendChild(inputDoc.createTextNode(labels.getString("msgFile")));

            curElement = inputDoc.createElement("msgNote");
            xmlElement.appendChild(curElement);
            curElement.appendChild(inputDoc.createTextNode(labels.getString("msgNote")));

            curElement = inputDoc.createElement("msgUploadButton");
            xmlElement.appendChild(curElement);
            curElement.appendChild(inputDoc.createTextNode(labels.getString("msgUploadButton")));

            curElement = inputDoc.createElement("msgCancelButton");
            xmlElement.appendChild(curElement);
            curElement.appendChild(inputDoc.createTextNode(labels.getString("msgCancelButton")));

            XMLParser parser = XMLParserFactory.newParser();
            try {
                Document doc = parser.parse(new File(getServletContext().getRealPath("uploadFile.xsl")));
                Stylesheet sss = new Stylesheet(doc);
                sss.setSerializerStream(res.getOutputStream());
                sss.process(inputDoc, new URL("http://localhost/NetStorage/uploadFile.xsl"), false);
            } catch (Exception e) {
                // A rendering failure writes its stack trace into the response. In that case the
                // outer bad-request page is not written.
                System.out.println(new File(getServletContext().getRealPath("props.xsl")));
                e.printStackTrace(new PrintStream(res.getOutputStream(), true));
            }
        } catch (Exception e2) {
            // In debug mode the stack trace sits between the head and closing tags. The flush puts
            // the buffered head ahead of the trace, which is written directly to the stream.
            if (debug != null) {
                out.write("<HTML><HEAD><title>" + labels.getString("msgBadRequest") + "</title></HEAD><BODY>");
                out.flush();
                e2.printStackTrace(new PrintStream(res.getOutputStream(), true));
                out.write("</BODY></HTML>");
            } else {
                out.write("<html><head><title>" + labels.getString("msgBadRequest") + "</title></HEAD><BODY>" + labels.getString("msgBadRequest") + "</Body></HTML>");
            }
            // the writer buffers its text, so push it out to the client
            out.flush();
        }
    }
}
