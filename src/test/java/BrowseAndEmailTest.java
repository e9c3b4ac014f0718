/*
 * Checks two servlets over HTTP through the shared Jetty server of NetStorageTestBase. The
 * directory browser must list folders made under the root's eDir folder, either as XML or as a
 * page of links. The email servlet must send a stored file as an attachment to a local GreenMail
 * SMTP server, and must refuse a form whose fields carry markup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** The directory tree (NDSBrowser), and e-mail of a stored file. */
public class BrowseAndEmailTest extends NetStorageTestBase {

    @Test
    public void browseDirectoryTree() throws Exception {
        // eDir under the root holds the directory tree that the file server serves, so Org/Users
        // becomes a folder that the browser can list.
        new File(root, "eDir/Org/Users").mkdirs();
        assertTrue(get("/NetStorage/servlet/NDSBrowser?render=off&c=/Org").contains("<folder name=\"Users\"/>"));
        // render=off holds for its own request only
        String page = get("/NetStorage/servlet/NDSBrowser?c=/Org");
        assertTrue(page, page.contains("<a href=\"/NetStorage/servlet/NDSBrowser?c=/Org/Users\">Users</a>"));
    }

    @Test
    public void emailFileAsAttachment() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port. The socket is closed before GreenMail binds that
        // port, and mail.smtp.port is set before the post so that smtpServer=Default can reach it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("mail.smtp.port", Integer.toString(port));
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            file("mail/report.txt", "attached text");
            // %40 and %26 are the form encodings of @ and &. The subject must come back as R&amp;D
            // in the page and as plain R&D in the received mail.
            String page = post("/NetStorage/servlet/email", "from=me%40example.com&to=you%40example.com&cc=&bcc=&subject=R%26D+report"
                + "&message=See+the+file&file=/oneNet/NetStorage/mail/report.txt&smtpServer=Default&smtpHost=");
            assertTrue(page, page.contains("The message was sent") && page.contains("R&amp;D report"));
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage message = smtp.getReceivedMessages()[0];
            assertEquals("R&D report", message.getSubject());
            // The mail must have two parts: the message text first, then the file, named by its
            // base name.
            Multipart parts = (Multipart) message.getContent();
            assertEquals("See the file", GreenMailUtil.getBody(parts.getBodyPart(0)));
            assertEquals("report.txt", parts.getBodyPart(1).getFileName());
            assertEquals("attached text", new String(parts.getBodyPart(1).getInputStream().readAllBytes()));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void emailWithMarkupIsRefused() throws Exception {
        // There are no cc, bcc or smtpHost fields, and the subject carries <b>. The page must
        // report both an invalid address and a bad request, and no SMTP server is started here.
        String page = post("/NetStorage/servlet/email", "from=me%40example.com&to=you%40example.com&subject=%3Cb%3Ehi"
            + "&message=x&file=/oneNet/NetStorage/mail/report.txt&smtpServer=Default");
        assertTrue(page, page.contains("The address is not valid.") && page.contains("Bad request"));
    }
}
