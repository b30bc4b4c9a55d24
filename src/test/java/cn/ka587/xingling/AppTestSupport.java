package cn.ka587.xingling;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BiFunction;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** Shared start-up steps for the Java app's Robolectric tests: the app as MainActivity joins it, and nothing else. */
final class AppTestSupport {
    private AppTestSupport() {}

    /** Starts MainActivity as the launcher does and idles until the remote-config attempt has come back. */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(4000); // the launch animation holds the start-up prompts for up to 3.15 s
        return activity;
    }

    /** Runs the main looper for about a second of app time, giving background work (config, API calls) real time to post back. */
    static void idle() {
        idle(1000);
    }

    static void idle(long appMillis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < appMillis; t += 50) {
            looper.idleFor(Duration.ofMillis(50));
            try { Thread.sleep(15); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        looper.idle();
    }

    /**
     * The next started service of that class, passing over (and taking) the others started before it, such as the
     * services the Application starts at launch; null when none was started.
     */
    static android.content.Intent startedService(Class<?> service) {
        for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** The dialog on top, if one is showing. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Accepts the start-up agreement through its own panel: ticks the consent box, presses "agree and continue". */
    static void acceptAgreement(MainActivity activity) {
        Dialog d = dialog();
        if (d == null) throw new AssertionError("no agreement dialog");
        View root = d.getWindow().getDecorView();
        CheckBox consent = find(root, CheckBox.class);
        if (!consent.isChecked()) consent.performClick();
        click(root, "\u540c\u610f\u5e76\u7ee7\u7eed");
    }

    /**
     * Enters the native app the way the WebView host does once a page of the app (/persona-square) is reported with a
     * session cookie set: the document gate marks the session logged in and reveals home. (The cookie jar keeps no
     * cookie for the hidden, empty host, so code that reads the session cookie back sees none.)
     */
    static void enterNativeApp(MainActivity activity) {
        CookieManager.getInstance().setCookie(activity.documentPrimaryBase(), "session=test-session");
        activity.documentSetLoggedIn();
        activity.documentRevealHome();
        idle();
    }

    /** start(), accept the agreement, answer "later" to the permission guides it leads to, then enterNativeApp(). */
    static MainActivity startInNativeApp() {
        MainActivity activity = start();
        acceptAgreement(activity);
        for (Dialog d; (d = dialog()) != null && findText(d.getWindow().getDecorView(), "\u7a0d\u540e") != null; ) {
            click(d.getWindow().getDecorView(), "\u7a0d\u540e");
        }
        enterNativeApp(activity);
        return activity;
    }

    /** The screen on top in the native content (the last shown child). */
    static View topScreen(MainActivity activity) {
        ViewGroup content = activity.findViewById(R.id.native_content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.getId() != R.id.native_bottom_nav) return child;
        }
        return null;
    }

    /** Presses a bottom tab: home, chat, contacts, discover or settings. */
    static void tab(MainActivity activity, String tab) {
        int id = "chat".equals(tab) ? R.id.nav_chat : "contacts".equals(tab) ? R.id.nav_contacts
                : "discover".equals(tab) ? R.id.nav_discover : "settings".equals(tab) ? R.id.nav_settings : R.id.nav_square;
        activity.findViewById(id).performClick();
        idle();
    }

    /** The first shown view whose text (or its first line) is exactly `text` (or null) under root. */
    static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || ((TextView) root).getText().toString().startsWith(text + "\n"))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** All shown texts under root, joined by "|" (for assertions that a message shows). */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    /** The shown texts of the dialog on top, or of the activity when no dialog shows. */
    static String shownTexts(MainActivity activity) {
        Dialog d = dialog();
        return texts(d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView());
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The first shown view of a type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the shown view with that text under root (or its nearest clickable parent), then idles. */
    static void click(View root, String text) {
        View v = findText(root, text);
        if (v == null) throw new AssertionError("no view with text " + text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Clicks by text in the dialog on top if it shows one, else in the activity. */
    static void click(MainActivity activity, String text) {
        Dialog d = dialog();
        View root = d != null && findText(d.getWindow().getDecorView(), text) != null
                ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
        click(root, text);
    }

    /**
     * The wire under NativeApiClient, for a test that needs a server's answer to reach the app's own callback path:
     * {@code @Config(shadows = AppTestSupport.Wire.class, instrumentedPackages = "cn.ka587.xingling.NativeApiClient")}.
     * Requests whose (hidden) URL is empty get {@code answer(method, body)}; every other request fails as offline.
     * Set {@code answer} at the start of each test that uses it.
     * While a PhoneLoop is open, relative paths lead to its loopback server; PhoneLoop.ShadowApi is this wire with
     * every request passed through to the real client.
     */
    @Implements(value = NativeApiClient.class, isInAndroidSdk = false)
    public static class Wire {
        @RealObject NativeApiClient real;
        static volatile BiFunction<String, JSONObject, NativeApiClient.Response> answer = (method, body) -> offline();
        /** When set, answers every request by "METHOD url" (null: offline) instead; clear it when the test ends. */
        static volatile java.util.function.Function<String, NativeApiClient.Response> route;

        static NativeApiClient.Response offline() {
            return new NativeApiClient.Response(0, new JSONObject(), "", false);
        }

        static NativeApiClient.Response json(int status, String json) {
            try {
                return new NativeApiClient.Response(status, new JSONObject(json), "", false);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /** False where the real client sends each request (PhoneLoop.ShadowApi). */
        boolean answers() {
            return true;
        }

        @Implementation
        protected NativeApiClient.Response executeJsonOnce(String url, String method, JSONObject body, String cookie, String messageId) {
            if (!answers()) return Shadow.directlyOn(real, NativeApiClient.class, "executeJsonOnce", from(String.class, url),
                    from(String.class, method), from(JSONObject.class, body), from(String.class, cookie), from(String.class, messageId));
            java.util.function.Function<String, NativeApiClient.Response> r = route;
            if (r != null) { NativeApiClient.Response out = r.apply(method + " " + url); return out != null ? out : offline(); }
            return url.isEmpty() ? answer.apply(method, body) : offline();
        }

        @Implementation
        protected String absolute(String path) {
            String base = PhoneLoop.current;
            if (base != null && path != null && path.trim().startsWith("/") && !path.trim().startsWith("//")) return base + path.trim();
            return Shadow.directlyOn(real, NativeApiClient.class, "absolute", from(String.class, path));
        }
    }
}
