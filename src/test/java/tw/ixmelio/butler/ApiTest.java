package tw.ixmelio.butler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Test public void readLimitedPassesExactlyMax() throws Exception {
        assertEquals(20, Api.readLimited(new ByteArrayInputStream(new byte[20]), 20).length);
        assertThrows(IOException.class, () -> Api.readLimited(new ByteArrayInputStream(new byte[21]), 20));
    }

    @Test public void requestTakesOnlyApiPathsOnOneLine() {
        Api.testTransport = (m, p, b, t) -> new byte[0];
        try {
            for (String path : new String[] {"/login", "//evil.example/api/", "/api/x\r\nHost: evil"})
                assertThrows(path, SecurityException.class, () -> Api.request("GET", path, null, null));
        } finally { Api.testTransport = null; }
    }

    @Test public void migrateSessionCopiesWebViewCookieOnlyWithoutSession() {
        CookieManager.getInstance().setCookie(Api.ROOT, "other=1");
        CookieManager.getInstance().setCookie(Api.ROOT, "zank_butler_session=web");
        Api.migrateSession();
        assertEquals("zank_butler_session=web", Api.cookie());
        Api.vault.put("session", "zank_butler_session=stored");
        Api.migrateSession();
        assertEquals("zank_butler_session=stored", Api.cookie());
    }
}
