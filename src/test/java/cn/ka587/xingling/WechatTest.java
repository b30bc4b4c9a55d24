package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** WeChat relay (login guide, accounts, bind, rename, unlink, logout, relay service), desktop WeChat and the WeChat-style composer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class WechatTest {
    @Before
    public void freshStore() throws Exception {
        WechatKeystore.install();
        java.lang.reflect.Field store = NativeLocalWechat.class.getDeclaredField("singleton");
        store.setAccessible(true);
        store.set(null, null); // the store of an earlier test's app data directory
    }

    @Test
    public void loginWaitsForTheBatteryGuide() throws Exception {
        MainActivity activity = AppTestSupport.start();
        Object screen = PhoneLoop.settingsPage(activity, "settingsAccounts");
        PhoneLoop.call(screen, "onHeaderAction"); // "+" on the WeChat accounts page
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        View page = guide.getWindow().getDecorView();
        assertTrue(PhoneLoop.texts(page).contains("连接前检查"));
        View proceed = guide.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse("continue waits for the battery exemption and the autostart check", proceed.isEnabled());
        Shadows.shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        CheckBox autostart = AppTestSupport.find(page, CheckBox.class);
        assertFalse(autostart.isEnabled());
        assertTrue(PhoneLoop.tap(page, "打开自启动设置"));
        assertNotNull(Shadows.shadowOf(activity).getNextStartedActivity());
        autostart.setChecked(true);
        assertTrue(proceed.isEnabled());
        // "继续连接" would fetch the login QR from WeChat's own host (ilinkai.weixin.qq.com), which no test may call
    }

    @Test
    public void phoneAccountBindsRenamesUnlinksAndLogsOut() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.start();
            loop.install(activity);
            NativeLocalWechat.store(activity).put("account", new JSONObject().put("token", "tok").put("bot", "bot-1").put("owner", "owner-1"));
            loop.answers.put("/api/local-wechat/sessions", "{\"ok\":true,\"id\":\"relay-1\",\"key\":\"key-1\"}");
            loop.answers.put("/api/local-wechat/disconnect", "{\"ok\":true}");
            allowBackground(activity);
            Object screen = PhoneLoop.settingsPage(activity, "settingsAccounts");
            JSONArray accounts = NativeLocalWechat.accounts(screen, new JSONArray());
            String id = accounts.getJSONObject(0).getString("account_id");
            assertTrue(id.startsWith("phone:"));
            // bind a persona: the relay session is created and the relay service starts
            assertTrue(NativeLocalWechat.savePersona(screen, id, "p1"));
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/local-wechat/sessions")));
            assertTrue(PhoneLoop.until(3000, () -> relay(activity).equals("relay-1")));
            Intent started = AppTestSupport.startedService(NativeLocalWechatService.class);
            assertNotNull(started);
            // rename
            AlertDialog rename = new AlertDialog.Builder(activity).create();
            assertTrue(NativeLocalWechat.rename(screen, id, " Work ", rename, null));
            assertEquals("Work", NativeLocalWechat.store(activity).get("account").getString("note"));
            // unlink: the relay is released, the local connection cleared
            assertTrue(NativeLocalWechat.unlink(screen, id));
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/local-wechat/disconnect {\"session\":\"relay-1\"")));
            assertTrue(PhoneLoop.until(3000, () -> relay(activity).isEmpty()));
            // a foreign account id is left to the caller
            assertFalse(NativeLocalWechat.unlink(screen, "cloud-7"));
            NativeLocalWechat.logout(activity);
            assertFalse(NativeLocalWechat.store(activity).enabled());
        }
    }

    /** The battery exemption granted and the autostart page reviewed, as the guide records them. */
    private static void allowBackground(MainActivity activity) {
        Shadows.shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        activity.getSharedPreferences("native_wechat_background", Context.MODE_PRIVATE).edit().putBoolean("autostart_reviewed", true).commit();
    }

    private static String relay(Context context) {
        try {
            JSONObject account = NativeLocalWechat.store(context).get("account");
            return account == null ? "" : account.optString("relay");
        } catch (Exception e) {
            return "error";
        }
    }

    @Test
    public void relayServiceRestoresOnlyAnEnabledStoredConnection() throws Exception {
        MainActivity activity = AppTestSupport.start();
        NativeWechatStore store = NativeLocalWechat.store(activity);
        store.put("account", new JSONObject().put("bot", "bot-2").put("owner", "o").put("relay", "r").put("relay_key", "k"));
        store.enabled(false);
        while (Shadows.shadowOf(activity.getApplication()).getNextStartedService() != null) { }
        NativeLocalWechatService.restore(activity);
        assertNull(Shadows.shadowOf(activity.getApplication()).getNextStartedService());
        store.enabled(true);
        NativeLocalWechatService.restore(activity);
        assertEquals(NativeLocalWechatService.class.getName(),
                Shadows.shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        NativeLocalWechatService.stop(activity);
        assertEquals(NativeLocalWechatService.class.getName(),
                Shadows.shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void desktopWechatSectionJoinsTheAccountsPage() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.start();
            loop.install(activity);
            Object screen = PhoneLoop.settingsPage(activity, "settingsAccounts");
            PhoneLoop.call(screen, "renderResponse", new JSONObject().put("accounts", new JSONArray()));
            View content = (View) PhoneLoop.get(screen, "content");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(content).contains("电脑端微信")));
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("/api/desktop-wechat/mobile")));
        }
    }

    @Test
    public void wechatThemeChatGetsTheWechatComposer() throws Exception {
        MainActivity activity = AppTestSupport.start();
        NativeTheme.save(activity, "wechat-light");
        try {
            AppTestSupport.enterNativeApp(activity);
            Object chat = PhoneLoop.chat(activity, "p1");
            EditText input = (EditText) PhoneLoop.get(chat, "input");
            View row = (View) input.getParent().getParent();
            View voice = PhoneLoop.find(row, "切换到语音");
            assertNotNull("the WeChat-style composer replaced the plain one", voice);
            voice.performClick();
            assertNotNull(AppTestSupport.findText(row, "按住说话"));
            assertEquals(View.GONE, input.getVisibility());
        } finally {
            NativeTheme.save(activity, "cyber-pink");
            NativeUi.applyTheme(activity);
        }
    }
}
