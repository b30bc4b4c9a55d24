package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Start-up jobs: MainActivity started as the launcher starts it, the server out of reach. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    private static boolean dialogShows(String text) {
        return AppTestSupport.dialog() != null && AppTestSupport.texts(AppTestSupport.dialog().getWindow().getDecorView()).contains(text);
    }

    @Test
    public void startShowsLaunchThenAgreementWhoseAcceptancePersistsAndLeadsToThePermissionGuide() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.launch_overlay).getVisibility());
        c.start().postCreate(null).resume().visible();
        AppTestSupport.idle(4000);
        MainActivity a = c.get();
        // the agreement only shows once the remote-config attempt has come back (empty: no server)
        assertTrue("agreement after the config attempt", dialogShows("\u540c\u610f\u5e76\u7ee7\u7eed"));
        AppTestSupport.acceptAgreement(a);
        SharedPreferences prefs = a.getSharedPreferences("native_agreement_state", 0);
        assertEquals(NativeAgreement.fingerprint(NativeAgreement.text(new JSONObject())), prefs.getString("accepted_fingerprint", ""));
        assertTrue("notification guide", dialogShows("\u5f00\u542f\u901a\u77e5"));
        AppTestSupport.click(a, "\u7a0d\u540e");
        assertTrue("battery guide follows", dialogShows("\u7535\u6c60\u65e0\u9650\u5236"));
    }

    @Test
    public void decliningTheAgreementLeavesAndKeepsTheGate() {
        MainActivity a = AppTestSupport.start();
        AppTestSupport.click(a, "\u4e0d\u540c\u610f\u5e76\u9000\u51fa");
        assertTrue(a.isFinishing());
        assertEquals("", a.getSharedPreferences("native_agreement_state", 0).getString("accepted_fingerprint", ""));
        MainActivity again = AppTestSupport.start();
        assertTrue("gate shows again", dialogShows("\u540c\u610f\u5e76\u7ee7\u7eed"));
    }

    @Test
    public void loginPageAttemptEndsInTheErrorOverlayWhoseRetryRetries() {
        MainActivity a = AppTestSupport.start();
        assertTrue("login required without a session", a.documentNeedsLogin());
        assertTrue(a.documentRecoveryUrl().contains("/login?next="));
        View error = a.findViewById(R.id.error_overlay);
        assertEquals("no server: the error overlay shows", View.VISIBLE, error.getVisibility());
        a.findViewById(R.id.retry_button).performClick();
        assertEquals("retry hides the error and shows the launch overlay", View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.launch_overlay).getVisibility());
        AppTestSupport.idle();
        assertEquals("the retried attempt fails again", View.VISIBLE, error.getVisibility());
    }

    @Test
    public void enteringTheNativeAppSwitchesTheFiveTabsWithTheirGlyphsLabelsAndBadges() throws Exception {
        MainActivity a = AppTestSupport.start();
        AppTestSupport.acceptAgreement(a);
        // the chat worker has seen a new character moment: the discover tab carries the dot
        a.getSharedPreferences("chat_notification_state", 0).edit().putString("moments:last_ai", "m1").commit();
        AppTestSupport.enterNativeApp(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.native_content).getVisibility());
        assertFalse(a.documentNeedsLogin());
        ImageView discoverIcon = a.findViewById(R.id.nav_discover_icon);
        assertTrue("discover badge bound and shown", hasOverlay(discoverIcon));
        assertFalse("contacts badge bound, no unread from a server", hasOverlay(a.findViewById(R.id.nav_contacts_icon)));
        int[] navs = {R.id.nav_chat, R.id.nav_contacts, R.id.nav_discover, R.id.nav_settings, R.id.nav_square};
        String[] tabs = {"chat", "contacts", "discover", "settings", "home"};
        String[] labels = {"聊天", "通讯录", "发现", "设置", "首页"};
        int[] marks = {NativeFeatureIcons.CHAT, NativeFeatureIcons.CONTACTS, NativeFeatureIcons.DISCOVER, NativeFeatureIcons.SETTINGS, NativeFeatureIcons.HOME};
        View shown = null;
        for (int i = 0; i < tabs.length; i++) {
            AppTestSupport.tab(a, tabs[i]);
            View now = AppTestSupport.topScreen(a);
            assertNotNull(tabs[i] + " shows a screen", now);
            assertFalse(tabs[i] + " shows its own screen", now == shown);
            shown = now;
            assertTrue(tabs[i] + " selected", a.findViewById(navs[i]).isSelected());
            assertDock(a, navs[i], labels[i], marks[i]);
            if ("discover".equals(tabs[i])) assertFalse("opening discover clears its badge", hasOverlay(discoverIcon));
        }
        AppTestSupport.tab(a, "home"); // a second tap switches home to the grid: the square becomes "back"
        assertDock(a, R.id.nav_square, "返回", NativeFeatureIcons.BACK);
    }

    /** The dock button of a bar item: the label drawn under the selected tab and its glyph. */
    private static void assertDock(MainActivity a, int nav, String label, int mark) throws Exception {
        android.widget.Button button = AppTestSupport.find(a.findViewById(nav), android.widget.Button.class);
        assertEquals(label, button.getText().toString());
        assertEquals(label, mark, PhoneLoop.get(button, "mark"));
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    public void aFriendsAnswerWithoutItemsLeavesTheContactsDotOff() throws Exception {
        AppTestSupport.Wire.route = r -> r.startsWith("GET /api/mobile/community/relationships") ? AppTestSupport.Wire.json(200, "{\"ok\":true}") : null;
        try {
            MainActivity a = AppTestSupport.startInNativeApp();
            assertEquals(View.VISIBLE, a.findViewById(R.id.native_content).getVisibility());
            assertFalse(hasOverlay(a.findViewById(R.id.nav_contacts_icon)));
        } finally {
            AppTestSupport.Wire.route = null;
        }
    }

    @Test
    public void anApiAnswerOf401ForAReplacedSessionReachesTheLoginPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"code\":\"mobile_session_replaced\"}".getBytes();
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            MainActivity a = AppTestSupport.startInNativeApp();
            a.documentApi().get("http://localhost:" + server.getAddress().getPort() + "/api/commercial/me", r -> {});
            AppTestSupport.idle();
            AppTestSupport.click(a, "\u786e\u5b9a"); // "this device went offline" notice
            assertTrue(a.documentNeedsLogin());
            assertEquals(View.GONE, a.findViewById(R.id.native_content).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void appUpdateDialogOffersTheDownloadAndEnqueuesIt() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        a.showManualAppUpdate(new JSONObject().put("update_enabled", true).put("update_version", "9.0.0")
                .put("update_download_url", "https://dl.example/xl.apk"));
        AppTestSupport.idle();
        assertTrue(dialogShows("\u7acb\u5373\u66f4\u65b0"));
        AppTestSupport.click(a, "\u7acb\u5373\u66f4\u65b0");
        android.app.DownloadManager dm = (android.app.DownloadManager) a.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, Shadows.shadowOf(dm).getRequestCount());
    }

    @Test
    public void announcementDismissedForTheDayStaysDismissed() throws Exception {
        MainActivity a = AppTestSupport.start();
        AppTestSupport.acceptAgreement(a);
        JSONObject config = new JSONObject().put("announcement", new JSONObject().put("enabled", true)
                .put("title", "T").put("message", "M").put("revision", "r1"));
        NativeAnnouncement.maybeShow(a, config);
        AppTestSupport.idle();
        assertTrue(dialogShows("\u672c\u65e5\u5173\u95ed"));
        AppTestSupport.click(a, "\u672c\u65e5\u5173\u95ed");
        assertNull(AppTestSupport.dialog());
        assertTrue(a.getSharedPreferences("native_announcement_state", 0).getString("dismissed_day_revision", "").startsWith("r1|"));
    }

    @Test
    public void restyledDialogWithoutANeutralButtonKeepsItsNegativeOne() {
        MainActivity a = AppTestSupport.start();
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(a).setTitle("T").setMessage("M")
                .setNegativeButton("\u672c\u6b21\u5173\u95ed", null).show();
        NativeAnnouncementPanel.polish(dialog);
        assertTrue(dialogShows("\u672c\u6b21\u5173\u95ed"));
    }

    private static boolean hasOverlay(View v) throws Exception {
        Object overlay = v.getOverlay();
        java.lang.reflect.Method empty = overlay.getClass().getDeclaredMethod("isEmpty");
        empty.setAccessible(true);
        return !(Boolean) empty.invoke(overlay);
    }
}
