/*
 * Unit checks of NetStorageServlet's input rules, run without a server. Validate must refuse
 * markup-like text but pass a lone < and null. convertParam must percent-encode UTF-8 and
 * utf8Unescape must decode it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that every servlet's input rests on. */
public class NetStorageServletTest {
    NetStorageServlet servlet = new NetStorageServlet();

    @Test
    public void validateRefusesMarkup() {
        assertFalse(servlet.Validate("<b>bold</b>"));
        assertFalse(servlet.Validate("<!-- x"));
        assertFalse(servlet.Validate("&#60;"));
        assertFalse(servlet.Validate("a < b > c"));
        assertTrue(servlet.Validate("a < b"));
        assertTrue(servlet.Validate(null));
    }

    @Test
    public void pathsAreEscapedAndUnescaped() {
        // é is two UTF-8 bytes, written in lower-case hex. Space, colon and & are encoded, while
        // the slash is kept. On the way back, + turns into a space.
        assertEquals("/a%20b%3Ac%26d%c3%a9", NetStorageServlet.convertParam("/a b:c&d\u00e9"));
        assertEquals("/a b:c\u00e9", NetStorageServlet.utf8Unescape("/a+b%3Ac%C3%A9"));
    }
}
