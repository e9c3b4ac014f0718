/*
 * Exercises FileServlet's copy, move, rename, delete and mkdir methods on files under the shared
 * root, named by /oneNet/NetStorage WebDAV paths. Page requests (render=on) give HTML that may ask
 * a question, such as whether to overwrite or what the new name is. The tests answer such a
 * question with the fields the page's form carries. XML requests (render=off) give success or
 * error elements directly, and every step is checked against the files on disk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Copy, move, rename, delete and mkdir through FileServlet, with its questions. */
public class FileServletTest extends NetStorageTestBase {
    /**
     * Page and Xml end in & so that parameters can be appended to them. reportsWhatFails strips
     * that & to send render alone.
     */
    static final String Page = "/NetStorage/servlet/FileServlet?render=on&";
    static final String Xml = "/NetStorage/servlet/FileServlet?render=off&";
    static final String Dav = "/oneNet/NetStorage";

    @Test
    public void copyAsksBeforeOverwriting() throws Exception {
        file("copy/src/a.txt", "first");
        new File(root, "copy/dest").mkdirs();
        String copy = "method=copy&filename=" + Dav + "/copy/src/a.txt&newName=" + Dav + "/copy/dest";
        // dest holds no a.txt yet, so the XML reply must report success with the base name a.txt.
        assertTrue(get(Xml + copy).contains("<file><success/><src>a.txt</src></file>"));
        assertEquals("first", read(new File(root, "copy/dest/a.txt")));

        file("copy/src/a.txt", "second");
        // a.txt now exists in dest, so the page must ask, with a hidden overwrite=1 field. The old
        // text must stay until the same request is repeated with that field.
        String question = get(Page + copy);
        assertTrue(question, question.contains("a.txt (exists)") && question.contains("name=\"overwrite\" type=\"hidden\" value=\"1\""));
        assertEquals("first", read(new File(root, "copy/dest/a.txt")));
        get(Page + copy + "&overwrite=1");
        assertEquals("second", read(new File(root, "copy/dest/a.txt")));
    }

    @Test
    public void moveFile() throws Exception {
        file("move/a.txt", "moved");
        new File(root, "move/dest").mkdirs();
        String page = get(Page + "method=move&filename=" + Dav + "/move/a.txt&newName=" + Dav + "/move/dest");
        assertTrue(page, page.contains("move completed"));
        assertFalse(new File(root, "move/a.txt").exists());
        assertEquals("moved", read(new File(root, "move/dest/a.txt")));
    }

    @Test
    public void renameAsksForTheNewName() throws Exception {
        file("rename/old name.txt", "text");
        // The space goes out as %20, and the question's text field must still carry the name in
        // that encoded form.
        String question = get(Page + "method=rename&filename=" + Dav + "/rename/old%20name.txt");
        assertTrue(question, question.contains("name=\"newName\" type=\"text\" value=\"old%20name.txt\""));
        // the answer, as the question's form posts it
        post("/NetStorage/servlet/FileServlet", "method=rename&filename=%2FoneNet%2FNetStorage%2Frename%2Fold%2520name.txt&newName=new+name.txt");
        // The post above form-encodes the name once more, so %20 became %2520. The rename must
        // decode it back to "old name.txt" and turn the + into a space in "new name.txt".
        assertFalse(new File(root, "rename/old name.txt").exists());
        assertEquals("text", read(new File(root, "rename/new name.txt")));
    }

    @Test
    public void deleteAsksForConfirmation() throws Exception {
        file("delete/a.txt", "text");
        String delete = "method=delete&filename=" + Dav + "/delete/a.txt";
        // confirm=1 makes the page ask first, and the file must survive that request. The XML
        // request without confirm then deletes it.
        assertTrue(get(Page + delete + "&confirm=1").contains("Delete " + Dav + "/delete/a.txt?"));
        assertTrue(new File(root, "delete/a.txt").exists());
        assertTrue(get(Xml + delete).contains("<file><success/>"));
        assertFalse(new File(root, "delete/a.txt").exists());
    }

    @Test
    public void mkdirInParent() throws Exception {
        new File(root, "mkdir").mkdirs();
        // filename is the new folder's name, with %20 for its space, and parent is the WebDAV
        // folder it goes in.
        String mkdir = "method=mkdir&filename=new%20folder&parent=" + Dav + "/mkdir";
        assertTrue(get(Page + mkdir).contains("mkdir completed"));
        assertTrue(new File(root, "mkdir/new folder").isDirectory());
        // a folder that is there already
        assertTrue(get(Xml + mkdir).contains("<error><code>3</code><method>mkdir</method><description>HTTP/1.1 405"));
    }

    @Test
    public void reportsWhatFails() throws Exception {
        // With no parameters at all, the XML reply is just the declaration, the stylesheet
        // reference and error code 0.
        assertEquals("<?xml version=\"1.0\"?><?xml-stylesheet type=\"text/xsl\" href=\"/NetStorage/FileServlet.xsl\"?>"
            + "<error><code>0</code></error>", get("/NetStorage/servlet/FileServlet?render=off"));
        assertTrue(get(Page.substring(0, Page.length() - 1)).contains("No method was given."));
        new File(root, "missing").mkdirs();
        // none.txt does not exist, so the file server answers the COPY with 404, and the page must
        // show that status line after the file's name.
        String copy = get(Page + "method=copy&filename=" + Dav + "/missing/none.txt&newName=" + Dav + "/missing");
        assertTrue(copy, copy.contains("none.txt:") && copy.contains("error: HTTP/1.1 404"));
    }
}
