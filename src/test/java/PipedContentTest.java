/*
 * Tests PipedContent reading a reply body either as HTTP chunked encoding, given length -1, or
 * with a known length. It also checks that only the XML declaration at the very start is stripped,
 * and that a processing instruction later in the body is kept.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The content of a reply read through PipedContent, chunked or of a known length. */
public class PipedContentTest {

    static ByteArrayInputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsChunkedContent() throws Exception {
        // Chunk sizes are hex: 5 for "hello" and 6 for " world". The 0 chunk and a blank line end
        // the body, after which nothing is left to read.
        PipedContent content = new PipedContent(bytes("5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n"), -1);
        assertEquals("hello world", new String(content.readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, content.available());
    }

    @Test
    public void dropsOnlyTheLeadingDeclaration() throws Exception {
        // The declaration is 21 characters and <r> is 3, so 21 + 3 + (BufferSize − 24) puts <?pi?>
        // exactly at offset BufferSize in the stream. It must be kept there.
        String body = "<r>" + "x".repeat(PipedContent.BufferSize - 24) + "<?pi?></r>";
        String text = "<?xml version=\"1.0\"?>" + body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PipedContent(out, bytes(text), text.length()).run();
        assertEquals(body, out.toString("UTF-8"));
    }
}
