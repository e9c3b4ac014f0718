/*
 * Drives the FileProps and Salvagable servlets against the file server, whose management API maps
 * a path such as SRV:VOL:/props/x to <root>/VOL/props/x. Each test first writes the files it
 * needs. It then checks the page or raw XML chosen by render, and the results, which read "done"
 * for an existing file and "error 2" for a missing one. The tests also cover WebDAV property
 * patches, the refusal of markup in form values, and that debug output never shows the session
 * value.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** File properties and their changes (FileProps), and deleted files (Salvagable). */
public class FilePropsTest extends NetStorageTestBase {
    static final String Props = "/NetStorage/servlet/FileProps";

    @Test
    public void propertiesByDevicePath() throws Exception {
        file("VOL/props/a&b.txt", "hello");
        // %26 carries the & of a&b.txt through the query, and the XML must give it back as &amp;.
        // The size 5 is the byte length of "hello".
        String xml = get(Props + "?render=off&devicePath=SRV:VOL:/props/a%26b.txt");
        assertTrue(xml, xml.contains("<size>5</size>") && xml.contains("<DevicePath>SRV:VOL:/props/a&amp;b.txt</DevicePath>"));
        // render=off holds for its own request only
        String page = get(Props + "?devicePath=SRV:VOL:/props/a%26b.txt");
        // Without render=off the same request must give the HTML page, which shows that the
        // earlier setting was not kept.
        assertTrue(page, page.contains("Properties of VOL:/props/a&amp;b.txt") && page.contains("<td>5</td>"));
    }

    @Test
    public void propertiesByFile() throws Exception {
        file("props/b.txt", "hello!");
        // Here the file is named by its WebDAV path rather than a device path, and the title shows
        // only the base name. The size 6 is the byte count of "hello!".
        String page = get(Props + "?render=on&file=/oneNet/NetStorage/props/b.txt");
        assertTrue(page, page.contains("Properties of b.txt") && page.contains("<td>6</td>"));
    }

    @Test
    public void propertyChanges() throws Exception {
        file("VOL/props/c.txt", "text");
        String added = post(Props + "?render=on", "command=AddTrustee&addTrusteeName=R%26D&file=SRV:VOL:/props/c.txt");
        assertTrue(added, added.contains("addTrustee&nbsp;VOL:/props/c.txt:") && added.contains("done"));
        // none.txt is never written, so the file server answers result 2, and the page must show
        // error 2 for setFileInfo.
        String missing = post(Props + "?render=on", "command=ApplyAttrs&readonly=on&file=SRV:VOL:/props/none.txt");
        assertTrue(missing, missing.contains("setFileInfo&nbsp;VOL:/props/none.txt:") && missing.contains("error 2"));
        String patched = post(Props + "?render=on", "command=ApplyNFS&nfsOwner=joe&nfsURead=on&proppatch=1"
            + "&file=http://localhost/oneNet/NetStorage/VOL/props/c.txt");
        assertTrue(patched, patched.contains("posixUser: HTTP/1.1 200 OK") && patched.contains("posixRights: HTTP/1.1 200 OK"));
        // a file that names only its volume
        String purged = post(Props + "?render=on", "command=purge&zid=12&file=SRV:VOL");
        assertTrue(purged, purged.contains("purgeDeletedFile") && purged.contains("done"));
    }

    @Test
    public void changesWithMarkupAreRefused() throws Exception {
        // Markup must be refused both in a single field and in one of several repeated AllTrustees
        // values, each time with the error page and Bad request.
        String page = post(Props, "command=AddTrustee&addTrusteeName=%3Cb%3Ejoe&file=SRV:VOL:/props/c.txt");
        assertTrue(page, page.contains("<h1>Error</h1>") && page.contains("Bad request"));
        page = post(Props, "command=Apply&AllTrustees=joe&AllTrustees=%3Cb%3Eann&file=SRV:VOL:/props/c.txt");
        assertTrue(page, page.contains("<h1>Error</h1>") && page.contains("Bad request"));
    }

    @Test
    public void debugHidesTheSession() throws Exception {
        file("VOL/props/d.txt", "text");
        // System.out is swapped for a buffer during the one request and restored in finally, so
        // later tests print as usual. The server runs in this JVM, so its debug lines land in the
        // buffer, and the cookie must appear as <hidden> with the session value absent.
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            get(Props + "?render=off&debug=1&session=s3cret&devicePath=SRV:VOL:/props/d.txt");
        } finally {
            System.setOut(console);
        }
        assertTrue(log.toString(), log.toString().contains("novellsession1=<hidden>") && !log.toString().contains("s3cret"));
    }

    @Test
    public void salvageAndPurge() throws Exception {
        file("VOL/trash/kept.txt", "text");
        // The raw XML must carry the purgeDeletedFile element of the management reply.
        String xml = get("/NetStorage/servlet/Salvagable?render=off&path=SRV:VOL:/trash&command=purge&zid=12");
        assertTrue(xml, xml.contains("<purgeDeletedFile>"));
        // render=off holds for its own request only; a name with an ampersand
        String salvage = get("/NetStorage/servlet/Salvagable?path=SRV:VOL:/trash&command=salvage&zid=12&name=R%26D.txt");
        assertTrue(salvage, salvage.contains("salvageDeletedFile&nbsp;/trash:") && salvage.contains("done"));
        // NOVOL was never created, so the operation gets result 2 and the page must show error 2.
        String purge = get("/NetStorage/servlet/Salvagable?render=on&path=SRV:NOVOL&command=purge&zid=12");
        assertTrue(purge, purge.contains("purgeDeletedFile") && purge.contains("error 2"));
        // With file= given as a WebDAV path instead of path=, the purge must be reported by an
        // HTTP status line rather than a result code.
        String patched = get("/NetStorage/servlet/Salvagable?render=on&file=/oneNet/NetStorage/VOL/trash&command=purge&zid=12:VOL");
        assertTrue(patched, patched.contains("purgeDeletedFile: HTTP/1.1 200 OK"));
    }
}
