/*
 * Checks the DownloadFile servlet for a single file and for a folder sent as a zip. It also checks
 * the UploadFile page and the multipart form that the page posts straight to the file server's
 * WebDAV folder. Last, it drives the drag-and-drop uploader's UploadFiles task with no window:
 * DNDUpload.statusText gets a bare JTextArea, and the test polls the task until it is done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JTextArea;

import org.junit.Test;

/** Downloads of a file and of a folder as a zip, and the uploads of the page and of the uploader. */
public class TransferTest extends NetStorageTestBase {
    static final String Download = "/NetStorage/servlet/DownloadFile";

    @Test
    public void downloadOneFile() throws Exception {
        file("download/a b.txt", "content");
        // The file must arrive through %20 in the query of a GET and through %20 in the form of a
        // POST alike.
        assertEquals("content", get(Download + "?file=/oneNet/NetStorage/download/a%20b.txt"));
        assertEquals("content", post(Download, "file=/oneNet/NetStorage/download/a%20b.txt"));
    }

    @Test
    public void downloadOfMissingFileOpensCanceledPage() throws Exception {
        // For a missing file, the reply must point the browser at the canceled page, and that page
        // itself must be served.
        String page = post(Download, "file=/oneNet/NetStorage/download/none.txt");
        assertTrue(page, page.contains("/NetStorage/downloadcanceled.html"));
        assertTrue(get("/NetStorage/downloadcanceled.html").contains("Download canceled"));
    }

    @Test
    public void zipOfFolder() throws Exception {
        file("zip/dir/a.txt", "a");
        file("zip/dir/sub/b.txt", "bb");
        // a download of one file first, as a user may
        assertEquals("a", get(Download + "?file=/oneNet/NetStorage/zip/dir/a.txt"));
        // send keeps the raw bytes because a zip is not text. rootPath makes entry names relative
        // to zip, so every name starts with dir/.
        byte[] zip = send(Download, "file=/oneNet/NetStorage/zip/dir/&rootPath=/oneNet/NetStorage/zip");
        // A TreeMap sorts the entries, so the order in which they arrive doesn't matter. Folders
        // appear as names ending in /, with empty content.
        TreeMap<String, String> entries = new TreeMap<String, String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals("{dir/=, dir/a.txt=a, dir/sub/=, dir/sub/b.txt=bb}", entries.toString());
    }

    @Test
    public void uploadPage() throws Exception {
        new File(root, "page").mkdirs();
        // The form's action must point at the folder itself on the file server, with the session
        // kept in its query.
        String page = get("/NetStorage/servlet/UploadFile?toFolder=/oneNet/NetStorage/page/&session=s1");
        assertTrue(page, page.contains("<title>Upload File</title>")
            && page.contains("<form action=\"/oneNet/NetStorage/page/?session=s1\" enctype=\"multipart/form-data\" method=\"post\">"));

        // the debug text comes before the page, without the session
        page = get("/NetStorage/servlet/UploadFile?toFolder=/oneNet/NetStorage/page/&session=s1&debug=1");
        // startsWith requires the debug text to come first. The cookie value must show only as
        // <hidden>, escaped for HTML.
        assertTrue(page, page.startsWith("serverProtocol = http://") && page.contains("Cookie: novellsession1=&lt;hidden&gt;")
            && !page.contains("novellsession1=s1"));

        // what a browser sends from the form
        HttpURLConnection form = (HttpURLConnection) new URL("http://localhost/oneNet/NetStorage/page/?session=s1").openConnection();
        form.setDoOutput(true);
        // The body has one part named up.txt. The file server writes each part with a filename
        // into the folder and answers 201.
        form.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = form.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"UploadFile\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, form.getResponseCode());
        assertEquals("uploaded", read(new File(root, "page/up.txt")));
    }

    @Test
    public void uploaderSendsFoldersAndTheirFiles() throws Exception {
        // "R&D notes" holds one.txt and sub/two.txt, so the upload must recreate both levels under
        // uploads, & and space included.
        File folder = new File(Files.createTempDirectory("local").toFile(), "R&D notes");
        new File(folder, "sub").mkdirs();
        Files.write(new File(folder, "one.txt").toPath(), "1".getBytes());
        Files.write(new File(folder, "sub/two.txt").toPath(), "22".getBytes());
        new File(root, "uploads").mkdirs();

        // The uploader reports its status in this static text area, which the later failure check
        // reads.
        DNDUpload.statusText = new JTextArea();
        UploadFiles task = new UploadFiles();
        // the list that DropPadTarget hands on from a drop
        task.go(Arrays.asList(folder), "http://localhost/oneNet/NetStorage/uploads/");
        // Polls up to 200 times at 100 ms, about 20 seconds, because the task finishes after go
        // returns. getCurrent must then be 100.
        for (int i = 0; i < 200 && !task.done(); i++) Thread.sleep(100);
        assertEquals(100, task.getCurrent());
        assertEquals("1", read(new File(root, "uploads/R&D notes/one.txt")));
        assertEquals("22", read(new File(root, "uploads/R&D notes/sub/two.txt")));

        // a folder that is not on the server
        task.go(Arrays.asList(new File(folder, "one.txt")), "http://localhost/oneNet/NetStorage/none/");
        for (int i = 0; i < 200 && !task.done(); i++) Thread.sleep(100);
        String status = DNDUpload.statusText.getText();
        // uploads/none was never made, so the request must come back 404, and the status must say
        // that the upload failed.
        assertTrue(status, status.contains("Upload failed: ") && status.contains("returned 404"));
    }
}
