// Stand-in for the file server that NetStorage talks to, which can't be had: WebDAV under
// /oneNet/NetStorage, the storage management API at /oneNet/NssMngr/<server>, and the directory
// tree under /oneNet/NetStorage/eDir. It keeps real files under one root folder, named by the
// system property fileserver.root (default target/fileserver, made when missing):
// /oneNet/NetStorage/<p> is <root>/<p>, and the management API's VOL:<path> is <root>/VOL/<path>.
// It takes any Cookie or Authorization. Every answer carries its Content-Length.

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FileServerStub extends HttpServlet {
    static final String XMLDecl = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    // result of a management operation whose file or folder does not exist (ENOENT)
    static final String NoSuchFile = "2";

    File root;
    // locked file -> { token, owner, expiry in milliseconds }
    Map<File, String[]> locks = new HashMap<File, String[]>();

    public void init() {
        root = new File(System.getProperty("fileserver.root", "target/fileserver")).getAbsoluteFile();
        new File(root, "eDir").mkdirs();
    }

    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        String method = req.getMethod();
        try {
            if (path.startsWith("/NssMngr/") && method.equals("POST")) {
                manage(req, res);
                return;
            }
            if (!path.startsWith("/NetStorage")) {
                answer(res, 404, null);
                return;
            }
            File file = new File(root, path.substring("/NetStorage".length()));
            // A method not listed here, such as PUT or OPTIONS, gets 405, although a WebDAV server
            // answers both.
            if (method.equals("GET")) get(res, file, req.getContextPath() + path);
            else if (method.equals("HEAD")) answer(res, file.exists() ? 200 : 404, null);
            else if (method.equals("POST")) upload(req, res, file);
            else if (method.equals("PROPFIND")) propfind(req, res, file);
            else if (method.equals("PROPPATCH")) proppatch(req, res, file);
            else if (method.equals("MKCOL")) mkcol(res, file);
            else if (method.equals("DELETE")) {
                if (!file.exists()) answer(res, 404, null);
                else {
                    delete(file);
                    answer(res, 204, null);
                }
            }
            else if (method.equals("COPY") || method.equals("MOVE")) copyOrMove(req, res, file, method.equals("MOVE"));
            else if (method.equals("LOCK")) lock(req, res, file);
            else if (method.equals("UNLOCK")) unlock(req, res, file);
            else answer(res, 405, null);
        } catch (IllegalArgumentException e) {
            answer(res, 400, null);
        }
    }

    static void answer(HttpServletResponse res, int status, String xml) throws IOException {
        byte[] body = xml == null ? new byte[0] : (XMLDecl + xml).getBytes(StandardCharsets.UTF_8);
        res.setStatus(status);
        if (xml != null) res.setContentType("text/xml; charset=utf-8");
        res.setContentLength(body.length);
        res.getOutputStream().write(body);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static File[] children(File folder) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        return children;
    }

    // a file's bytes, or a folder's children
    void get(HttpServletResponse res, File file, String path) throws IOException {
        if (!file.exists()) {
            answer(res, 404, null);
        } else if (file.isDirectory()) {
            StringBuilder xml = new StringBuilder("<folder path=\"" + escape(path) + "\">");
            for (File child : children(file)) {
                xml.append("<" + (child.isDirectory() ? "folder" : "file") + " name=\"" + escape(child.getName()) + "\"/>");
            }
            answer(res, 200, xml + "</folder>");
        } else {
            res.setContentType("application/octet-stream");
            res.setContentLengthLong(file.length());
            Files.copy(file.toPath(), res.getOutputStream());
        }
    }

    // multipart/form-data: each part with a filename becomes a file in the folder
    void upload(HttpServletRequest req, HttpServletResponse res, File folder) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(req.getContentType()));
        if (!folder.isDirectory() || !boundary.find()) {
            answer(res, folder.isDirectory() ? 400 : 404, null);
            return;
        }
        byte[] body = req.getInputStream().readAllBytes();
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern filename = Pattern.compile("filename=\"([^\"]*)\"");
        StringBuilder xml = new StringBuilder("<uploaded>");
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start != -1) {
            start += delimiter.length - 2;
            // "--" after the boundary closes the body
            if (start + 2 >= body.length || body[start] == '-') break;
            int dataStart = indexOf(body, blankLine, start) + blankLine.length;
            int next = indexOf(body, delimiter, dataStart);
            if (dataStart < blankLine.length || next == -1) break;
            Matcher m = filename.matcher(new String(body, start, dataStart - start, StandardCharsets.UTF_8));
            String name = m.find() ? m.group(1).substring(m.group(1).replace('\\', '/').lastIndexOf('/') + 1) : "";
            if (name.length() > 0) {
                Files.write(new File(folder, name).toPath(), Arrays.copyOfRange(body, dataStart, next));
                xml.append("<file>" + escape(name) + "</file>");
            }
            start = next + 2;
        }
        answer(res, 201, xml + "</uploaded>");
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) return i;
        }
        return -1;
    }

    String href(HttpServletRequest req, File file) {
        return req.getScheme() + "://" + req.getHeader("Host") + req.getContextPath() + "/NetStorage/"
            + root.toURI().relativize(file.toURI()).toASCIIString();
    }

    // the resource, and with Depth 1 its children; the request body is not read
    void propfind(HttpServletRequest req, HttpServletResponse res, File file) throws IOException {
        if (!file.exists()) {
            answer(res, 404, null);
            return;
        }
        StringBuilder xml = new StringBuilder("<a:multistatus xmlns:a=\"DAV:\">");
        properties(xml, req, file);
        // A request with no Depth header lists the children, and Depth infinity lists only one
        // level. In WebDAV, a missing Depth on PROPFIND means infinity.
        if (file.isDirectory() && !"0".equals(req.getHeader("Depth"))) {
            for (File child : children(file)) properties(xml, req, child);
        }
        answer(res, 207, xml + "</a:multistatus>");
    }

    void properties(StringBuilder xml, HttpServletRequest req, File file) {
        xml.append("<a:response><a:href>" + escape(href(req, file)) + "</a:href><a:propstat><a:prop>");
        xml.append("<a:displayname>" + escape(file.getName()) + "</a:displayname>");
        xml.append("<a:resourcetype>" + (file.isDirectory() ? "<a:collection/>" : "<a:resource/>") + "</a:resourcetype>");
        xml.append("<a:getcontentlength>" + (file.isDirectory() ? 0 : file.length()) + "</a:getcontentlength>");
        xml.append("<a:getlastmodified>" + DateTimeFormatter.RFC_1123_DATE_TIME.format(
            Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)) + "</a:getlastmodified>");
        xml.append("</a:prop><a:status>HTTP/1.1 200 OK</a:status></a:propstat></a:response>");
    }

    // names the properties that the body sets, the first element in each a:prop; the body is not parsed
    void proppatch(HttpServletRequest req, HttpServletResponse res, File file) throws IOException {
        if (!file.exists()) {
            answer(res, 404, null);
            return;
        }
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder xml = new StringBuilder("<a:multistatus xmlns:a=\"DAV:\"><a:response><a:href>" + escape(href(req, file))
            + "</a:href><a:propstat><a:prop>");
        // Nothing is stored: each property named is reported as 200 OK and the file is left as it
        // was.
        Matcher m = Pattern.compile("<a:prop>\\s*<([\\w.-]+)[\\s/>]").matcher(body);
        while (m.find()) xml.append("<" + m.group(1) + "/>");
        answer(res, 207, xml + "</a:prop><a:status>HTTP/1.1 200 OK</a:status></a:propstat></a:response></a:multistatus>");
    }

    void mkcol(HttpServletResponse res, File folder) throws IOException {
        if (folder.exists()) answer(res, 405, null);
        else if (!folder.getParentFile().isDirectory()) answer(res, 409, null);
        else answer(res, folder.mkdir() ? 201 : 403, null);
    }

    static void delete(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) delete(child);
        }
        file.delete();
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdir();
            for (File child : from.listFiles()) copy(child, new File(to, child.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    void copyOrMove(HttpServletRequest req, HttpServletResponse res, File from, boolean move) throws IOException {
        String destination = URI.create(String.valueOf(req.getHeader("Destination"))).getPath();
        String prefix = req.getContextPath() + "/NetStorage";
        if (destination == null || !destination.startsWith(prefix)) {
            answer(res, 400, null);
            return;
        }
        File to = new File(root, destination.substring(prefix.length()));
        boolean replaced = to.exists();
        if (!from.exists()) answer(res, 404, null);
        else if (!to.getParentFile().isDirectory()) answer(res, 409, null);
        else if (replaced && "F".equalsIgnoreCase(req.getHeader("Overwrite"))) answer(res, 412, null);
        else {
            if (replaced) delete(to);
            // Any Depth header is ignored, so a COPY of a folder always copies the whole tree,
            // where WebDAV's Depth 0 copies only the folder itself.
            if (move) Files.move(from.toPath(), to.toPath());
            else copy(from, to);
            answer(res, replaced ? 204 : 201, null);
        }
    }

    static String lockXML(String[] lock) {
        long seconds = Math.max(0, (Long.parseLong(lock[2]) - System.currentTimeMillis() + 999) / 1000);
        return "<a:prop xmlns:a=\"DAV:\"><a:lockdiscovery><a:activelock><a:locktype><a:write/></a:locktype>"
            + "<a:lockscope><a:exclusive/></a:lockscope><a:depth>0</a:depth><a:owner>" + escape(lock[1]) + "</a:owner>"
            + "<a:timeout>Second-" + seconds + "</a:timeout><a:locktoken><a:href>" + lock[0]
            + "</a:href></a:locktoken></a:activelock></a:lockdiscovery></a:prop>";
    }

    // a new lock from a lockinfo body, or with If: (<token>) the refresh of a held one
    void lock(HttpServletRequest req, HttpServletResponse res, File file) throws IOException {
        String timeout = String.valueOf(req.getHeader("Timeout"));
        long expiry = System.currentTimeMillis() + 1000L * (timeout.startsWith("Second-") ? Long.parseLong(timeout.substring(7)) : 3600);
        String condition = req.getHeader("If");
        synchronized (locks) {
            String[] held = locks.get(file);
            if (held != null && Long.parseLong(held[2]) < System.currentTimeMillis()) {
                locks.remove(file);
                held = null;
            }
            if (!file.exists()) answer(res, 404, null);
            else if (held != null && (condition == null || !condition.contains("<" + held[0] + ">"))) answer(res, 423, lockXML(held));
            else if (held == null && condition != null) answer(res, 412, null);
            else {
                if (held == null) {
                    // Only the owner is read from the lockinfo body, so a request for a shared
                    // lock still gets an exclusive, depth-0 write lock.
                    Matcher owner = Pattern.compile("<(?:\\w+:)?owner>(.*?)</(?:\\w+:)?owner>", Pattern.DOTALL)
                        .matcher(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    held = new String[] { "opaquelocktoken:" + UUID.randomUUID(), owner.find() ? text(owner.group(1)) : "", null };
                    locks.put(file, held);
                }
                held[2] = Long.toString(expiry);
                res.setHeader("Lock-Token", "<" + held[0] + ">");
                answer(res, 200, lockXML(held));
            }
        }
    }

    // the text of XML content, as a parser reads it; content that is not well-formed is a bad request
    static String text(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<t>" + xml + "</t>"))).getDocumentElement().getTextContent();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    void unlock(HttpServletRequest req, HttpServletResponse res, File file) throws IOException {
        String token = String.valueOf(req.getHeader("Lock-Token")).replaceAll("[<>\\s]", "");
        synchronized (locks) {
            String[] held = locks.get(file);
            if (!file.exists()) answer(res, 404, null);
            else if (held == null || !held[0].equals(token)) answer(res, 409, null);
            else {
                locks.remove(file);
                // A successful UNLOCK gets 200 with a body here, where WebDAV's usual success is
                // 204 with no body.
                answer(res, 200, "<a:prop xmlns:a=\"DAV:\"><a:lockdiscovery/></a:prop>");
            }
        }
    }

    // the management API: answers each operation of the <fileRequest> in the body
    void manage(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int start = body.indexOf("<fileRequest>");
        int end = body.lastIndexOf("</fileRequest>");
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Element request = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                body.substring(start, end + "</fileRequest>".length())))).getDocumentElement();
            Document reply = factory.newDocumentBuilder().newDocument();
            reply.appendChild(reply.createElement("fileReply"));
            answerOperations(request, reply.getDocumentElement());

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(reply), new StreamResult(xml));
            answer(res, 200, xml.toString("UTF-8"));
        } catch (Exception e) {
            answer(res, 400, null);
        }
    }

    // an element naming a file, folder or volume is an operation; the others group operations
    void answerOperations(Element request, Element reply) throws IOException {
        Document doc = reply.getOwnerDocument();
        for (Node node = request.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            Element element = (Element) node;
            String name = child(element, "dstParentPath") != null ? child(element, "dstParentPath") : child(element, "fileName");
            String volume = child(element, "volume") != null ? child(element, "volume") : child(element, "volumeName");
            if (name == null && volume == null) {
                answerOperations(element, (Element) reply.appendChild(doc.createElement(element.getTagName())));
                continue;
            }
            int colon = name == null ? -1 : name.indexOf(':');
            File file = name == null ? new File(root, volume)
                : colon == -1 ? new File(new File(root, volume), name)
                : new File(new File(root, name.substring(0, colon)), name.substring(colon + 1));
            boolean info = element.getTagName().equals("getFileInfo");
            Element operation = (Element) reply.appendChild(info ? doc.createElement("getFileInfo") : doc.importNode(element, true));
            if (info) add(operation, "fileName", name);
            add(operation, "result", file.exists() ? "0" : NoSuchFile);
            if (info && file.exists()) {
                BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                Element standard = add(operation, "standardInfo", null);
                add(standard, "size", Long.toString(attributes.size()));
                add(standard, "directory", attributes.isDirectory() ? "yes" : "no");
                Element times = add(operation, "timeInfo", null);
                add(times, "created", attributes.creationTime().toString());
                add(times, "modified", attributes.lastModifiedTime().toString());
                add(times, "accessed", attributes.lastAccessTime().toString());
                Element rights = add(operation, "rightsInfo", null);
                if (file.canRead()) add(rights, "read", null);
                if (file.canWrite()) add(rights, "write", null);
            }
        }
    }

    static String child(Element element, String name) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) return node.getTextContent();
        }
        return null;
    }

    static Element add(Element parent, String name, String text) {
        Element element = parent.getOwnerDocument().createElement(name);
        if (text != null) element.appendChild(parent.getOwnerDocument().createTextNode(text));
        return (Element) parent.appendChild(element);
    }
}
