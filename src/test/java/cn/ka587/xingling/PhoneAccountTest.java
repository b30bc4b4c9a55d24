package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.io.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Device management, API-server rental, usage paging, the chat media gallery and the clone recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class PhoneAccountTest {
    @Test
    public void devicesHeartbeatListAndTakeOffline() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/account/devices", "{\"ok\":true,\"page\":1,\"total_pages\":1,\"devices\":["
                    + "{\"id\":\"d1\",\"name\":\"This phone\",\"is_current\":true,\"online\":true},"
                    + "{\"id\":\"d2\",\"name\":\"Old tablet\",\"online\":false}]}");
            MainActivity activity = AppTestSupport.start();
            AppTestSupport.enterNativeApp(activity);
            loop.install(activity);
            // onResume starts the heartbeat while the native app shows
            NativeDeviceManagement.resume(activity, (NativeApiClient) PhoneLoop.get(activity, "nativeApi"));
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("/api/account/devices/heartbeat?device_name=")));
            Object screen = PhoneLoop.settingsPage(activity, "settingsDevices");
            // the page's own endpoint is hidden: the detail view falls back to its local page, then the response path renders devices
            PhoneLoop.call(screen, "renderResponse", new JSONObject(loop.answers.get("/api/account/devices")));
            LinearLayout content = (LinearLayout) PhoneLoop.get(screen, "content");
            assertTrue(PhoneLoop.texts(content).contains("设备记录 2 条 · 1 台在线"));
            PhoneLoop.find(content, "下线此设备 Old tablet").performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/account/devices/offline {\"id\":\"d2\"}")));
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("GET /api/account/devices?page=1")));
            NativeDeviceManagement.pause(activity);
        }
    }

    @Test
    public void aFailedDevicePageLoadKeepsThePagerOnTheShownPage() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.start();
            AppTestSupport.enterNativeApp(activity);
            loop.install(activity);
            Object screen = PhoneLoop.settingsPage(activity, "settingsDevices");
            PhoneLoop.call(screen, "renderResponse", new JSONObject("{\"ok\":true,\"page\":1,\"total_pages\":3,"
                    + "\"devices\":[{\"id\":\"d1\",\"name\":\"This phone\",\"is_current\":true,\"online\":true}]}"));
            LinearLayout content = (LinearLayout) PhoneLoop.get(screen, "content");
            // no answer for the list: the next page fails, so a second tap asks for page 2 again
            PhoneLoop.find(content, "下一页").performClick();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(content).contains("读取失败")));
            PhoneLoop.find(content, "下一页").performClick();
            assertTrue(PhoneLoop.until(3000, () -> loop.seen.stream().filter(s -> s.startsWith("GET /api/account/devices?page=2")).count() >= 2));
            assertFalse(loop.saw("devices?page=3"));
        }
    }

    private static final String RENTAL = "{\"ok\":true,\"enabled\":true,\"cash_balance\":\"12.5\","
            + "\"plans\":[{\"id\":\"custom_api_month\",\"price\":\"30\",\"days\":30}],"
            + "\"channels\":[{\"id\":\"alipay\",\"name\":\"Pay\",\"methods\":[{\"id\":\"web\",\"label\":\"Web\"}]}]}";

    private static View orderThroughOnlineMethod(MainActivity activity) {
        NativeApiRental.show(activity); // MainActivity's settings route "customApiRental"
        assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(PhoneLoop.top(), "开通月租") != null));
        View page = PhoneLoop.top();
        PhoneLoop.find(page, "现金余额  ▾").performClick();
        PhoneLoop.find(PhoneLoop.top(), "Pay · Web").performClick();
        PhoneLoop.find(page, "开通月租").performClick();
        PhoneLoop.find(PhoneLoop.top(), "确认支付").performClick();
        return page;
    }

    @Test
    public void rentalOrderOpensPayUrlInBrowser() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/custom-api-rental", RENTAL);
            loop.answers.put("/api/mobile/custom-api-rental/order", "{\"ok\":true,\"order_no\":\"A1\",\"pay_url\":\"https://pay.example/o/A1\"}");
            MainActivity activity = AppTestSupport.start();
            loop.install(activity);
            View page = orderThroughOnlineMethod(activity);
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/mobile/custom-api-rental/order")));
            assertTrue(loop.saw("\"payment_channel\":\"alipay\""));
            Intent browser = null;
            for (int i = 0; i < 60 && browser == null; i++) { AppTestSupport.idle(100); browser = Shadows.shadowOf(activity).getNextStartedActivity(); }
            assertNotNull(browser);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://pay.example/o/A1", browser.getDataString());
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("订单：A1")));
        }
    }

    @Test
    public void rentalRefusesANonWebPayUrlAndShowsHiddenHostErrors() throws Exception {
        MainActivity activity = AppTestSupport.start();
        // the app's own (hidden) base: the status read fails and says so
        NativeApiRental.show(activity);
        assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("无法读取租借状态，请点击刷新重试")));
        ShadowDialog.getLatestDialog().dismiss();
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/custom-api-rental", RENTAL);
            loop.answers.put("/api/mobile/custom-api-rental/order", "{\"ok\":true,\"order_no\":\"A2\",\"pay_url\":\"intent://x\"}");
            loop.install(activity);
            orderThroughOnlineMethod(activity);
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("/order")));
            AppTestSupport.idle(500);
            assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void usagePagingKeepsOnlyAdjacentPages() throws Exception {
        MainActivity activity = AppTestSupport.start();
        Object screen = PhoneLoop.settingsPage(activity, "settingsUsage");
        JSONObject data = new JSONObject().put("items", new JSONArray("[{},{},{},{},{}]"))
                .put("pagination", new JSONObject("{\"page\":2,\"total_pages\":4,\"prev_page\":1,\"next_page\":4}"));
        PhoneLoop.call(screen, "renderResponse", data);
        LinearLayout content = (LinearLayout) PhoneLoop.get(screen, "content");
        assertTrue(PhoneLoop.texts(content).contains("第 2 / 4 页"));
        Button previous = (Button) PhoneLoop.find(content, "上一页");
        Button next = (Button) PhoneLoop.find(content, "下一页");
        assertTrue(previous.isEnabled());
        assertFalse("a next_page that skips a page is refused", next.isEnabled());
        previous.performClick();
        // page 1 reloads through the hidden endpoint: the local page, no crash
        AppTestSupport.idle(500);
        assertEquals(1, PhoneLoop.get(screen, "usageStatementPage"));
    }

    @Test
    public void galleryImageIsServedFromCacheOnceFetched() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            loop.files.put("/media/p1/a.png", png.toByteArray());
            MainActivity activity = AppTestSupport.start();
            AppTestSupport.enterNativeApp(activity);
            loop.install(activity);
            loop.signIn();
            Object chat = PhoneLoop.chat(activity, "p1");
            LinearLayout messages = (LinearLayout) PhoneLoop.get(chat, "messages");
            ImageView slot = new ImageView(activity);
            messages.addView(slot);
            NativeMediaGallery.bindImage(chat, slot, loop.base() + "/media/p1/a.png", "");
            assertTrue(PhoneLoop.until(4000, () -> slot.getDrawable() != null));
            assertEquals(1, loop.seen.stream().filter(s -> s.contains("/media/p1/a.png")).count());
            ImageView again = new ImageView(activity);
            messages.addView(again);
            NativeMediaGallery.bindImage(chat, again, loop.base() + "/media/p1/a.png", "");
            assertTrue(PhoneLoop.until(4000, () -> again.getDrawable() != null));
            assertEquals("cache first: no second download", 1, loop.seen.stream().filter(s -> s.contains("/media/p1/a.png")).count());
        }
    }

    @Test
    public void cloneRecorderAsksForTheMicThenRejectsATooShortTake() throws Exception {
        MainActivity activity = AppTestSupport.start();
        PhoneLoop.call(activity, "showNativeVoiceClone");
        AppTestSupport.idle(300);
        Object screen = PhoneLoop.get(activity, "nativeVoiceCloneScreen");
        View root = (View) PhoneLoop.get(screen, "root");
        PhoneLoop.find(root, "在线录音").performClick();
        Dialog capture = ShadowDialog.getLatestDialog();
        AppTestSupport.findText(capture.getWindow().getDecorView(), "开始录音").performClick();
        assertTrue(PhoneLoop.texts(capture.getWindow().getDecorView()).contains("请允许麦克风权限"));
        Shadows.shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppTestSupport.findText(capture.getWindow().getDecorView(), "开始录音").performClick();
        AppTestSupport.findText(capture.getWindow().getDecorView(), "结束录音").performClick();
        assertTrue(PhoneLoop.texts(capture.getWindow().getDecorView()).contains("录音不足 5 秒"));
        assertFalse(PhoneLoop.texts(root).contains("已录制"));
    }
}
