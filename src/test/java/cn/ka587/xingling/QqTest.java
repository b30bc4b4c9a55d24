package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The QQ-bot screen MainActivity opens from settings: bot selector and card actions, adding a bot by QR, and the management pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class QqTest {
    static final String BOTS = "{\"ok\":true,\"officials\":["
            + "{\"id\":5,\"app_id\":\"1005\",\"remark\":\"Alpha\",\"connection_state\":\"connected\",\"persona_name\":\"Mika\"},"
            + "{\"id\":6,\"app_id\":\"1006\",\"remark\":\"Beta\",\"connection_state\":\"disconnected\"}]}";

    private static Object open(MainActivity activity) throws Exception {
        PhoneLoop.call(activity, "openNativeSettingsPage", "settingsQQRobot");
        AppTestSupport.idle(300);
        return PhoneLoop.get(activity, "nativeQqRobotScreen");
    }

    @Test
    public void botSelectorSwitchesTheCardAndItsActionStartsTheConnection() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.start();
            loop.install(activity);
            loop.answers.put("/api/commercial/qq-hub/status", BOTS);
            Object screen = open(activity);
            View content = (View) PhoneLoop.get(screen, "content");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(content).contains("人设：Mika")));
            assertFalse("a connected bot offers no start", PhoneLoop.texts(content).contains("启动连接"));
            assertTrue(PhoneLoop.tap(content, "切换QQ机器人"));
            ListView bots = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            bots.performItemClick(bots.getChildAt(1), 1, 1);
            AppTestSupport.idle(200);
            assertTrue(PhoneLoop.until(2000, () -> PhoneLoop.texts(content).contains("AppID 1006")));
            assertEquals("6", PhoneLoop.get(screen, "selectedBotId"));
            assertTrue(PhoneLoop.tap(content, "启动连接"));
            // the card actions' path prefix is hidden (empty): the action goes out under its bare path
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /official/start")));
        }
    }

    @Test
    public void newBotIsAddedByAQrCodeForTheChosenPersona() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.start();
            loop.install(activity);
            loop.answers.put("/api/commercial/qq-hub/status", "{\"ok\":true,\"officials\":[]}");
            loop.answers.put("/api/personas", "{\"ok\":true,\"personas\":[{\"id\":\"p1\",\"name\":\"Mika\"}]}");
            loop.answers.put("POST /api/commercial/qq-hub/official/qr", "{\"ok\":true,\"session_id\":\"s1\",\"qrcode\":\"https://q.qq.com/login?code=abc\"}");
            loop.answers.put("GET /api/commercial/qq-hub/official/qr", "{\"ok\":true,\"state\":\"confirmed\",\"bot\":{\"id\":9}}");
            Object screen = open(activity);
            View content = (View) PhoneLoop.get(screen, "content");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(content).contains("添加QQ机器人")));
            PhoneLoop.tap(content, "生成登录二维码");
            assertEquals("请先选择要绑定的人设", ShadowToast.getTextOfLatestToast());
            PhoneLoop.tap(content, "选择绑定的人设");
            assertTrue(PhoneLoop.until(3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(choices.getChildAt(0), 0, 0);
            AppTestSupport.idle(200);
            assertTrue(PhoneLoop.tap(content, "人设：Mika"));
            ShadowDialog.getLatestDialog().dismiss();
            PhoneLoop.tap(content, "生成登录二维码");
            ImageView qr = (ImageView) PhoneLoop.find(content, "QQ 登录二维码");
            assertTrue(PhoneLoop.until(3000, () -> qr.getVisibility() == View.VISIBLE));
            assertNotNull("the QR is drawn with zxing", qr.getDrawable());
            assertTrue(loop.saw("{\"persona_id\":\"p1\"}"));
            assertTrue(PhoneLoop.until(6000, () -> "QQ机器人已添加".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
            assertEquals("9", PhoneLoop.get(screen, "selectedBotId"));
        }
    }

    @Test
    public void managementPagesAndHistoryShowTheirErrorsBehindHiddenPaths() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.start();
            NativeApiClient api = loop.install(activity);
            loop.answers.put("/api/commercial/qq-hub/status", BOTS);
            Object screen = open(activity);
            View content = (View) PhoneLoop.get(screen, "content");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(content).contains("人设：Mika")));
            JSONObject bot = new JSONObject(BOTS).getJSONArray("officials").getJSONObject(0);
            // the card's group and channel buttons (their labels are blank in the source)
            NativeQqGroupManagement.open(screen, activity, bot, api);
            View group = PhoneLoop.top();
            // the session path is hidden: the empty path goes to the session host, whose refusal is shown
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(group).contains("not here")));
            ShadowDialog.getLatestDialog().dismiss();
            NativeQqChannelManagement.open(screen, activity, bot, api);
            View channel = PhoneLoop.top();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(channel).contains("安全会话初始化失败，请重新打开频道管理")));
            assertTrue(loop.seen.contains("GET /"));
            ShadowDialog.getLatestDialog().dismiss();
            // the history panel under the card: its bootstrap fails and the pager stays off
            View previous = PhoneLoop.find((View) PhoneLoop.get(screen, "root"), "上一页"); // its pager is docked to the screen's foot
            assertNotNull(previous);
            assertFalse(previous.isEnabled());
            // clean-up settings: a stale read session is refreshed once before a retry; the refresh path is hidden too,
            // so the panel stops after one request instead of retrying blind
            loop.answers.put("POST /", "{\"ok\":false,\"error_code\":\"csrf_failed\"}");
            assertTrue(PhoneLoop.tap((View) PhoneLoop.get(screen, "root"), "清理记录"));
            AppTestSupport.idle(1500);
            assertEquals(1, loop.seen.stream().filter(r -> r.contains("history_cleanup_settings")).count());
        }
    }
}
