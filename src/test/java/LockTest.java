/*
 * Checks the Lock servlet's lock, refresh and unlock commands on files under the shared root. The
 * file server keeps one lock per file, with an opaquelocktoken token and the owner that was sent.
 * token() pulls that token out of a page so that later requests can refresh or unlock with it.
 * Tests unlock a file before they check that a new owner can take it.
 */
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Lock, refresh and unlock of a file. */
public class LockTest extends NetStorageTestBase {
    static final String Lock = "/NetStorage/servlet/Lock?render=on&file=/oneNet/NetStorage/";

    static String token(String page) {
        // A token is opaquelocktoken: followed by a UUID, so only hex digits and hyphens. If no
        // token is found, the assert fails with the page text as its message.
        Matcher token = Pattern.compile("Token: (opaquelocktoken:[-0-9a-f]+)").matcher(page);
        assertTrue(page, token.find());
        return token.group(1);
    }

    @Test
    public void lockRefreshUnlock() throws Exception {
        file("lock/a.txt", "text");
        String token = token(get(Lock + "lock/a.txt&command=lock&owner=alice"));
        // A second lock by another owner must be refused, and the page must name alice, who holds
        // the lock.
        String second = get(Lock + "lock/a.txt&command=lock&owner=bob");
        assertTrue(second, second.contains("already locked") && second.contains("Owner: alice"));
        String refreshed = get(Lock + "lock/a.txt&command=refresh&token=" + token);
        assertTrue(refreshed, refreshed.contains("The lock is refreshed") && refreshed.contains(token));
        assertTrue(get(Lock + "lock/a.txt&command=unlock&token=" + token).contains("The file is unlocked"));
        // After the unlock, bob can take the lock, and the page then names him as owner.
        assertTrue(get(Lock + "lock/a.txt&command=lock&owner=bob").contains("Owner: bob"));
    }

    @Test
    public void refreshWithWrongTokenIsRefused() throws Exception {
        file("lock/b.txt", "text");
        String token = token(get(Lock + "lock/b.txt&command=lock&owner=alice"));
        // A refresh with a token that does not match must be refused as already locked. The real
        // token must still unlock afterwards.
        String refused = get(Lock + "lock/b.txt&command=refresh&owner=alice&token=opaquelocktoken:wrong");
        assertTrue(refused, refused.contains("already locked"));
        assertTrue(get(Lock + "lock/b.txt&command=unlock&token=" + token).contains("The file is unlocked"));
    }

    @Test
    public void ownerWithAmpersandOrNone() throws Exception {
        file("lock/c.txt", "text");
        // %26 is the form encoding of &. The owner's text must come back escaped as &amp; in the
        // refusal page.
        token(get(Lock + "lock/c.txt&command=lock&owner=Tom+%26+Jerry"));
        String second = get(Lock + "lock/c.txt&command=lock&owner=bob");
        assertTrue(second, second.contains("Owner: Tom &amp; Jerry"));
        file("lock/d.txt", "text");
        // A lock with no owner at all must still succeed, and a second attempt must still be
        // refused.
        token(get(Lock + "lock/d.txt&command=lock"));
        second = get(Lock + "lock/d.txt&command=lock");
        assertTrue(second, second.contains("already locked"));
    }

    @Test
    public void renderOffHoldsForItsOwnRequest() throws Exception {
        file("lock/e.txt", "text");
        file("lock/f.txt", "text");
        // Replacing =on with =off asks for XML, which must carry a stylesheet reference. The next
        // request gives no render at all and must still yield a page with a token.
        String xml = get(Lock.replace("=on", "=off") + "lock/e.txt&command=lock");
        assertTrue(xml, xml.contains("<?xml-stylesheet"));
        String token = token(get("/NetStorage/servlet/Lock?file=/oneNet/NetStorage/lock/f.txt&command=lock"));
        String unlocked = get(Lock.replace("=on", "=off") + "lock/f.txt&command=unlock&token=" + token);
        assertTrue(unlocked, unlocked.contains("<unlocked><a:prop"));
    }
}
