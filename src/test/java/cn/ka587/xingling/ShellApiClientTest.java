package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.webkit.CookieManager;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * NativeApiClient: a loopback HTTP server stands where the app's hidden base URL would point; the client is
 * given its address. (PATCH is left out here: the JVM's HttpURLConnection refuses that verb, Android's accepts it.)
 */
@RunWith(RobolectricTestRunner.class)
public class ShellApiClientTest {
    private HttpServer server;
    private String base;
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final List<String> auth = new ArrayList<>();
    private NativeApiClient api;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            seen.add(ex.getRequestMethod() + " " + path + " cookie=" + ex.getRequestHeaders().getFirst("Cookie")
                    + " csrf=" + ex.getRequestHeaders().getFirst("X-CSRF-Token"));
            byte[] body;
            int status = 200;
            if (path.endsWith(".png")) {
                Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                body = out.toByteArray();
                ex.getResponseHeaders().add("Content-Type", "image/png");
            } else {
                if (path.equals("/api/gone")) status = 401;
                if (path.equals("/api/moved")) {
                    ex.getResponseHeaders().add("Location", "/login?next=/chat");
                    status = 302;
                }
                if (path.equals("/api/page")) {
                    byte[] page = "<!DOCTYPE html><title>login</title>".getBytes();
                    ex.getResponseHeaders().add("Content-Type", "text/html");
                    ex.sendResponseHeaders(200, page.length);
                    ex.getResponseBody().write(page);
                    ex.close();
                    return;
                }
                body = (status == 401 ? "{\"code\":\"mobile_session_replaced\"}" : "{\"ok\":true,\"csrf_token\":\"tok1\"}").getBytes();
                ex.getResponseHeaders().add("Content-Type", "application/json");
            }
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        CookieManager.getInstance().setCookie(base, "session=abc");
        api = new NativeApiClient(RuntimeEnvironment.getApplication(), base, "", "", "UA", "dev1",
                (replaced, message) -> auth.add(replaced + " " + message));
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void verbsCarryTheSessionCookieAndTheCsrfTokenFromTheLastAnswer() throws Exception {
        List<Integer> statuses = new ArrayList<>();
        api.get(base + "/api/a", r -> statuses.add(r.status));
        AppTestSupport.idle();
        api.post(base + "/api/b", new JSONObject().put("x", 1), r -> statuses.add(r.status));
        api.put(base + "/api/c", new JSONObject(), r -> statuses.add(r.status));
        api.delete(base + "/api/d", r -> statuses.add(r.status));
        AppTestSupport.idle();
        assertEquals(List.of(200, 200, 200, 200), statuses);
        assertEquals("GET /api/a cookie=session=abc csrf=null", seen.get(0));
        assertTrue(seen.toString(), seen.containsAll(List.of("POST /api/b cookie=session=abc csrf=tok1",
                "PUT /api/c cookie=session=abc csrf=tok1", "DELETE /api/d cookie=session=abc csrf=tok1")));
    }

    @Test
    public void a401ReachesTheAuthListenerAsAReplacedSession() {
        List<Boolean> flagged = new ArrayList<>();
        api.get(base + "/api/gone", r -> flagged.add(r.authenticationRequired));
        AppTestSupport.idle();
        assertEquals(List.of(true), flagged);
        assertEquals(1, auth.size());
        assertTrue(auth.get(0).startsWith("true "));
    }

    @Test
    public void aLoginPageOrARedirectToLoginCountsAsSignedOutAndARelativePathFallsBackToTheSessionHost() {
        List<String> results = new ArrayList<>();
        api.get(base + "/api/page", r -> results.add(r.authenticationRequired + " " + r.error));
        api.get(base + "/api/moved", r -> results.add(r.authenticationRequired + " " + r.status));
        AppTestSupport.idle();
        assertTrue(results.toString(), results.containsAll(List.of("true \u767b\u5f55\u5df2\u5931\u6548", "true 302")));
        // the base host is unreachable for a bare path; the session host answers it
        NativeApiClient split = new NativeApiClient(RuntimeEnvironment.getApplication(), "http://localhost:1", "", base,
                "UA", "dev1", (replaced, message) -> {});
        List<Integer> statuses = new ArrayList<>();
        split.get("/api/a", r -> statuses.add(r.status));
        AppTestSupport.idle();
        assertEquals(List.of(200), statuses);
    }

    @Test
    public void imagesAreServedFromTheCacheOnTheSecondLoad() {
        List<Bitmap> got = new ArrayList<>();
        api.loadBitmap(base + "/media/a.png", got::add);
        AppTestSupport.idle();
        api.loadBitmap(base + "/media/a.png", got::add);
        AppTestSupport.idle();
        assertEquals(2, got.size());
        assertNotNull(got.get(0));
        assertSame(got.get(0), got.get(1));
        assertEquals(1, seen.size());
    }
}
