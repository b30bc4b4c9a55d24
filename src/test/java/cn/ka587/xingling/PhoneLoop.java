package cn.ka587.xingling;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support for the phone/WeChat/QQ tests: a loopback JSON server the app's own NativeApiClient talks to.
 * The app's base URL and its absolute-URL prefixes are hidden (empty), so NativeApiClient.absolute hands a relative
 * path back unchanged and no request leaves the app. While a PhoneLoop is open, ShadowApi (named in the test classes'
 * {@code @Config(shadows=...)}: AppTestSupport.Wire sending each request through the real client) puts the loopback
 * origin in front of relative paths; everything else in the client runs as is.
 */
final class PhoneLoop implements AutoCloseable {
    static volatile String current;

    @Implements(value = NativeApiClient.class, isInAndroidSdk = false)
    public static final class ShadowApi extends AppTestSupport.Wire {
        @Override boolean answers() { return false; }
    }

    final HttpServer server;
    /** Path prefix (without query, optionally led by "METHOD ") to JSON body; the longest matching prefix answers, else 404. */
    final Map<String, String> answers = new ConcurrentHashMap<>();
    final List<String> seen = new CopyOnWriteArrayList<>();
    /** Exact path to raw bytes (served as image/png). */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    PhoneLoop() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            byte[] file = files.get(path);
            if (file != null) {
                ex.getResponseHeaders().add("Content-Type", "image/png");
                ex.sendResponseHeaders(200, file.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(file); }
                return;
            }
            String best = null;
            String routed = ex.getRequestMethod() + " " + path;
            for (String key : answers.keySet()) if ((path.startsWith(key) || routed.startsWith(key)) && (best == null || key.length() > best.length())) best = key;
            byte[] out = (best == null ? "{\"ok\":false,\"error\":\"not here\"}" : answers.get(best)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(best == null ? 404 : 200, out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        });
        server.start();
        current = base();
    }

    String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    NativeApiClient client(android.content.Context context) {
        return new NativeApiClient(context, base(), base(), base(), "test", "device-test-0000000001", null);
    }

    /** Signs the loopback host in (a session cookie in the WebView jar, as the app's login leaves it). */
    void signIn() {
        android.webkit.CookieManager.getInstance().setCookie(base(), "xingling_session=test-session-0001");
    }

    /** MainActivity's settings route to a native settings page; returns the NativeSettingsDetailView.Screen it opened. */
    static Object settingsPage(MainActivity activity, String page) throws Exception {
        call(activity, "openNativeSettingsPage", page);
        AppTestSupport.idle(300);
        return get(activity, "nativeSettingsDetailScreen");
    }

    /** Gives the activity's window focus, as the system does once it shows (screens poll only while focused). */
    static void focus(android.app.Activity activity) {
        org.robolectric.shadows.ShadowViewRootImpl root = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
        root.callWindowFocusChanged(true);
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        AppTestSupport.idle(100);
    }

    /** MainActivity's route into a persona chat; returns the NativeChatView.Screen. */
    static Object chat(MainActivity activity, String persona) throws Exception {
        call(activity, "showNativeChat", persona, "Mika");
        AppTestSupport.idle(300);
        return get(activity, "nativeChatScreen");
    }

    /** Points the activity's nativeApi at this server (screens opened afterwards use it). */
    NativeApiClient install(Object activity) throws Exception {
        NativeApiClient api = client((android.content.Context) activity);
        set(activity, "nativeApi", api);
        return api;
    }

    boolean saw(String fragment) {
        for (String s : seen) if (s.contains(fragment)) return true;
        return false;
    }

    @Override public void close() { current = null; server.stop(0); }

    // ---- small shared helpers ----
    static boolean until(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            AppTestSupport.idle(100);
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    /** The decor view of the newest dialog. */
    static View top() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v == null) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v.getContentDescription() != null) b.append(v.getContentDescription()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    /** The first view under root whose text or content description contains the fragment. */
    static View find(View v, String fragment) {
        if (v == null) return null;
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(fragment)) return v;
        if (v.getContentDescription() != null && v.getContentDescription().toString().contains(fragment)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), fragment);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Clicks the view whose text contains the fragment (or its nearest clickable parent); false when none shows. */
    static boolean tap(View root, String fragment) {
        View v = find(root, fragment);
        if (v == null) return false;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppTestSupport.idle(100);
        return true;
    }

    static Object get(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(target); } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object target, String name, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); f.set(target, value); return; } catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                m.setAccessible(true);
                try { return m.invoke(target instanceof Class ? null : target, args); }
                catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                    throw new RuntimeException(e.getCause());
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
