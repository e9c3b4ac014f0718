import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Lock, refresh and unlock of a file. */
public class LockTest extends NetStorageTestBase {
    static final String Lock = "/NetStorage/servlet/Lock?render=on&file=/oneNet/NetStorage/";

    static String token(String page) {
        Matcher token = Pattern.compile("Token: (opaquelocktoken:[-0-9a-f]+)").matcher(page);
        assertTrue(page, token.find());
        return token.group(1);
    }

    @Test
    public void lockRefreshUnlock() throws Exception {
        file("lock/a.txt", "text");
        String token = token(get(Lock + "lock/a.txt&command=lock&owner=alice"));
        String second = get(Lock + "lock/a.txt&command=lock&owner=bob");
        assertTrue(second, second.contains("already locked") && second.contains("Owner: alice"));
        String refreshed = get(Lock + "lock/a.txt&command=refresh&token=" + token);
        assertTrue(refreshed, refreshed.contains("The lock is refreshed") && refreshed.contains(token));
        assertTrue(get(Lock + "lock/a.txt&command=unlock&token=" + token).contains("The file is unlocked"));
        assertTrue(get(Lock + "lock/a.txt&command=lock&owner=bob").contains("Owner: bob"));
    }

    @Test
    public void refreshWithWrongTokenIsRefused() throws Exception {
        file("lock/b.txt", "text");
        String token = token(get(Lock + "lock/b.txt&command=lock&owner=alice"));
        String refused = get(Lock + "lock/b.txt&command=refresh&owner=alice&token=opaquelocktoken:wrong");
        assertTrue(refused, refused.contains("already locked"));
        assertTrue(get(Lock + "lock/b.txt&command=unlock&token=" + token).contains("The file is unlocked"));
    }
}
