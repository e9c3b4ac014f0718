/*
 * Servlet that salvages or purges deleted files named by the zid and name parameters, and answers
 * with HTML or XML. doGet hands every request to doPost, which first calls getConfig to load the
 * protocol, host and port settings once. Without a path parameter, doPost sends a WebDAV PROPPATCH
 * to the URL in the file parameter, parses the reply, adds href and tab elements and renders the
 * result through propfind.xsl. With a path, it splits out server, volume and folder, posts a
 * virtualIO command to the NssMngr service on the configured host, and either copies the reply or
 * renders it through props.xsl.
 */
import com.novell.xml.dom.DOMWriter;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xsl.Stylesheet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Salvagable extends NetStorageServlet {
    /**
     * Default for every request. A request can switch rendering off only in its own local copy
     * inside doPost, so this shared value is not changed there.
     */
    static boolean doTransform = true;

    /**
     * Form-encoded first line of the POST body: an XMLDoc field describing a command datastream.
     * The fileRequest XML built from the constants below follows it.
     */
    static final String VirtualIO = "XMLDoc=<virtualIO><datastream name=\"command\"/></virtualIO>\n";
    static final String StartRequest = "<fileRequest>";
    /**
     * The request constants are pieces of one XML element, appended in order with escaped values
     * between them. A salvage entry is StartSalvageRequest, volume, StartID, id, StartPath,
     * folder, StartFileName, name, EndSalvageRequest. Purge reuses StartID, so EndPurgeRequest
     * begins by closing the id element.
     */
    static final String StartSalvageRequest = "<salvage><salvageDeletedFile><nameSpace>4</nameSpace><volume>";
    static final String StartID = "</volume><id>";
    static final String StartPath = "</id><dstParentPath>";
    static final String StartFileName = "</dstParentPath><fileName>";
    static final String EndSalvageRequest = "</fileName></salvageDeletedFile></salvage>";
    static final String StartPurgeRequest = "<salvage><purgeDeletedFile><volume>";
    static final String EndPurgeRequest = "</id></purgeDeletedFile></salvage>";
    static final String EndRequest = "</fileRequest>";

    /**
     * Reads ServerProtocol, ServerName and ServerPort from Settings.properties into inherited
     * fields, using request values as defaults. It only does work while serverProtocol is null,
     * and the lock stops concurrent first requests from loading at the same time.
     */
    private void getConfig(HttpServletRequest req)
    {
        synchronized (syncLock) {
            if (serverProtocol == null) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(getServletContext().getRealPath("WEB-INF/classes/Settings.properties"));
                    Properties props = new Properties();
                    props.load(fis);
                    fis.close();
                    fis = null;
                    serverProtocol = props.getProperty("ServerProtocol");
                    if (serverProtocol == null) {
                        isSecure = req.isSecure();
                    } else {
                        isSecure = serverProtocol.equals("https://");
                    }
                    serverProtocol = (isSecure ? "https://" : "http://");

                    serverName = props.getProperty("ServerName", req.getServerName());
                    serverPort = props.getProperty("ServerPort");
                    if (serverPort == null) { // use same port as servlet engine came in on
                        port = req.getServerPort();
                        serverPort = Integer.toString(port);
                    } else {
                        // A non-numeric ServerPort throws here and falls into the catch below. The
                        // catch replaces every setting with a request value, including settings
                        // already read from the file.
                        port = new Integer(serverPort).intValue();
                    }
                } catch (Exception e) {
                    // Also reached when the properties file is missing or unreadable.
                    if (fis != null) { try { fis.close(); } catch (Exception ee2) {}; }
                    isSecure = req.isSecure();
                    serverProtocol = (isSecure ? "https://" : "http://");
                    port = req.getServerPort();
                    serverPort = Integer.toString(port);
                    serverName = req.getServerName();
                }
            }
        }
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException
    {
        doPost(req, res);
    }

    @SuppressWarnings("unchecked")
    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws IOException, ServletException
    {
        Hashtable params = new Hashtable();
        InputStream in = null;
        byte[] b = new byte[8192];
        ServletOutputStream out = res.getOutputStream();
        StringBuffer envelope = new StringBuffer();
String path = getParameter(req, params, "path");
   String command = getParameter(req, params, "command");
// zid and name are parallel arrays: entry i of each describes the same deleted file.
String zid[] = getParameterValues(req, params, "zid");
String name[] = getParameterValues(req, params, "name");
      String render = getParameter(req, params, "render");
        getConfig(req);
        // render=off turns off the style sheet, for this request only
        boolean doTransform = Salvagable.doTransform;
        if (render != null) doTransform = !render.equalsIgnoreCase("off");

        if (path == null) {
            // No path given: send the request to the file as a DAV PROPPATCH
            try {
                String file = getParameter(req, params, "file");
                envelope.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?><a:propertyupdate xmlns:a=\"DAV:\"><a:set>");

                // In this branch each zid has the form "id:volume". For example, "1234:VOL1" gives
                // volume "VOL1" from after the first colon and id "1234" from before it. Any other
                // command leaves the set element empty.
                if (command.equalsIgnoreCase("salvage")) {
                    for (int i = 0; i < zid.length; i++) {
                        envelope.append("<a:prop><salvageDeletedFile><volume>");
                        envelope.append(xmlText(zid[i].substring(zid[i].indexOf(':') + 1)));
                        envelope.append("</volume><id>");
                        envelope.append(xmlText(zid[i].substring(0, zid[i].indexOf(':'))));
                        envelope.append("</id><fileName>");
                        envelope.append(xmlText(name[i]));
                        envelope.append("</fileName><nameSpace>4</nameSpace></salvageDeletedFile></a:prop>");
                    }
                } else if (command.equalsIgnoreCase("purge")) {
                    for (int i = 0; i < zid.length; i++) {
                        envelope.append("<a:prop><purgeDeletedFile><volume>");
                        envelope.append(xmlText(zid[i].substring(zid[i].indexOf(':') + 1)));
                        envelope.append("</volume><id>");
                        envelope.append(xmlText(zid[i].substring(0, zid[i].indexOf(':'))));
                        envelope.append("</id></purgeDeletedFile></a:prop>");
                    }
                }
                envelope.append("</a:set></a:propertyupdate>");
                // Content-Length is measured on the UTF-8 bytes of the XML before the header block
                // is inserted in front of it. After the insert, envelope holds the headers, a
                // blank line and the body.
                envelope.insert(0, "Host: " + serverName + "\r\nContent-Type: text/xml\r\nConnection: close\r\nContent-Length: " + envelope.toString().getBytes("UTF-8").length + "\r\n\r\n");
                // The first attempt passes false as the last argument. An IOException retries once
                // with true, and a second failure goes to the outer catch.
                try {
                    in = getDavSocket(req, res, params, convertParam(file), "PROPPATCH", envelope, null, false);
                } catch (IOException e) {
                    in = getDavSocket(req, res, params, convertParam(file), "PROPPATCH", envelope, null, true);
                }
                Document doc = null;
                XMLParser parser = XMLParserFactory.newParser();
                Document result = null;
                // read past the HTTP header
                String line = null;
                // Skips the status and header lines up to the first line of length 1, so the
                // parser reads from the body.
                while (null != (line = readLine(in))) {
                    if (line.length() == 1) break;
                }
                doc = parser.parse(new File(getServletContext().getRealPath("propfind.xsl")));
                Stylesheet sss = new Stylesheet(doc);
                result = parser.parse(in);
                // Parse errors are written both into the response and to standard error, and
                // processing continues with the parser's result.
                if (parser.anyErrors()) {
                    parser.reportErrorMsgs(out);
                    parser.reportErrorMsgs(System.err);
                }
                Element node = result.createElement("href");
                node.appendChild(result.createTextNode(file.substring(file.indexOf('/', 7))));
                result.getDocumentElement().getChildNodes().item(0).appendChild(node);
                node = result.createElement("tab");
                node.appendChild(result.createTextNode(getParameter(req, params, "debug")));
                result.getDocumentElement().getChildNodes().item(0).appendChild(node);
                if (doTransform) {
                    res.setContentType("text/html; charset=utf-8");
                    sss.setSerializerStream(out);
                    sss.process(result, new URL(serverProtocol + serverName + ":" + serverPort + "/NetStorage/propfind.xsl"), false);
                } else {
                    res.setContentType("text/html; charset=utf-8");
                    // Write the XML document to the output stream
                    new DOMWriter (result, out, "UTF-8").write();
                }
            } catch (Exception e2) {
                // The stack trace goes into the response body. The reply stream is closed
                // afterwards whether or not an error occurred.
                e2.printStackTrace(new PrintStream(res.getOutputStream(), true));
            }
            if (in != null) in.close();
            return;
        }
        // For "SERVER:VOL:dir/sub", colon is 6 and nextColon is 3 within "VOL:dir/sub", so
        // lastSlash becomes 10, volume "VOL" and serverPath "dir/sub". With no second colon, or
        // one directly after the first, serverPath is "/".
        int colon = path.indexOf(':');
        int nextColon = path.substring(colon+1).indexOf(':');
        int lastSlash = 0;
        String serverPath = null;
        if (nextColon < 1) {
            lastSlash = path.length();
            serverPath = "/";
        } else {
            lastSlash = nextColon + (colon+1);
            serverPath = path.substring(lastSlash+1);
        }

        String volume = path.substring(colon+1, lastSlash);

        System.out.println(volume);

        // The content type is set before any body is written: XML when render=off, HTML otherwise.
        if (doTransform) {
            res.setContentType("text/html; charset=utf-8");
        } else {
            res.setContentType("text/xml; charset=utf-8");
        }
        try {
            // The text before the first colon becomes the last segment of the NssMngr URL.
            URL url = new URL(serverProtocol + serverName + ":" + serverPort + "/oneNet/NssMngr/" + path.substring(0, colon));
            if (command.equalsIgnoreCase("salvage")) {
                envelope.append(VirtualIO);
                envelope.append(StartRequest);
                for (int i = 0; i < zid.length; i++) {
                    envelope.append(StartSalvageRequest);
                    envelope.append(xmlText(volume));
                    envelope.append(StartID);
                    envelope.append(xmlText(zid[i]));
                    envelope.append(StartPath);
                    envelope.append(xmlText(serverPath));
                    envelope.append(StartFileName);
                    envelope.append(xmlText(name[i]));
                    envelope.append(EndSalvageRequest);
                }
                envelope.append(EndRequest);
            } else if (command.equalsIgnoreCase("purge")) {
                envelope.append(VirtualIO);
                envelope.append(StartRequest);
                for (int i = 0; i < zid.length; i++) {
                    envelope.append(StartPurgeRequest);
                    envelope.append(xmlText(volume));
                    envelope.append(StartID);
                    envelope.append(xmlText(zid[i]));
                    envelope.append(EndPurgeRequest);
                }
                envelope.append(EndRequest);
            }
            in = getHttpConnection(req, res, params, url, "POST", envelope.toString(), null).getInputStream();
            if (!doTransform) {
                int count = 0;
                while (-1 != (count = in.read(b))) {
                    out.write(b, 0, count);
                }
                in.close();
            } else {
                applyStyleSheet(in, res.getOutputStream(), serverProtocol + serverName + ":" + serverPort + "/NetStorage/props.xsl", "props.xsl");
            }
        } catch (Exception e2) {
            e2.printStackTrace(new PrintStream(res.getOutputStream(), true));
        }
    }
}
