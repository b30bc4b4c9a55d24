package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Phone-agent pages as the app reaches them with the Kotlin side in the build but nothing set up on this phone (no
 * permission step done, local execution off, no task run held by MikaApp): every reflective call must take the app's
 * own path for that state. Built-in plugins page, phone console, device/task consoles, persona phone page, in-chat
 * process cards, takeover/confirmation popups and operation skills.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class PhonePagesTest {
    static final String TASK = "0b7e0c1e-1111-4222-8333-944455556666";
    static final String PHONE = "{\"ok\":true,\"enabled\":true,\"devices\":[],\"testing_only\":true,\"publish_allowed\":false}";
    static final String BUILTIN = "{\"ok\":true,\"music\":{\"enabled\":true,\"providers\":[\"netease\",\"tencent\"]},"
            + "\"amap\":{\"enabled\":false},\"health\":{\"enabled\":false}}";

    private static Object pluginsPage(MainActivity activity, PhoneLoop loop) throws Exception {
        loop.answers.put("/api/plugins/builtin", BUILTIN);
        loop.answers.put("/api/plugins/phone", PHONE);
        Object screen = PhoneLoop.settingsPage(activity, "settingsPlugins");
        PhoneLoop.call(screen, "renderResponse", new JSONObject().put("reply", new JSONObject()));
        View content = (View) PhoneLoop.get(screen, "content");
        assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(content).contains("修改插件配置后请保存")));
        return screen;
    }

    private static MainActivity app(PhoneLoop loop) throws Exception {
        MainActivity activity = AppTestSupport.start();
        loop.install(activity);
        return activity;
    }

    @Test
    public void builtinPluginsSaveAndRefuseAStateTheServerDidNotTake() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = app(loop);
            Object screen = pluginsPage(activity, loop);
            Object page = NativeBuiltinPlugins.pages.get(screen);
            ((Switch) PhoneLoop.get(page, "amap")).setChecked(true);
            loop.answers.put("POST /api/plugins/builtin", "{\"ok\":true,\"music\":{\"enabled\":true},\"amap\":{\"enabled\":true},\"health\":{\"enabled\":false}}");
            PhoneLoop.call(screen, "onHeaderAction");
            TextView status = (TextView) PhoneLoop.get(page, "status");
            assertTrue(PhoneLoop.until(3000, () -> "全部插件设置已保存成功".contentEquals(status.getText())));
            assertTrue(loop.saw("\"amap\":{\"enabled\":true}"));
            loop.answers.put("POST /api/plugins/builtin", BUILTIN); // the server kept amap off
            PhoneLoop.call(screen, "onHeaderAction");
            assertTrue(PhoneLoop.until(3000, () -> status.getText().toString().contains("设置未生效")));
        }
    }

    @Test
    public void phoneConsoleReadsTheLocalStateAndOpensThePermissionsActivityByName() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = app(loop);
            Object screen = pluginsPage(activity, loop);
            assertTrue(PhoneLoop.tap((View) PhoneLoop.get(screen, "content"), "手机控制 · MCP插件"));
            View console = PhoneLoop.top();
            assertTrue(PhoneLoop.texts(console), PhoneLoop.until(3000, () -> PhoneLoop.texts(console).contains("本机执行未开启")));
            assertTrue(PhoneLoop.texts(console), PhoneLoop.texts(console).contains("请先完成第 1 步；其他设置暂不可用"));
            // switching the plugin on: the service is ready, but the local permission steps are not done
            Switch enabled = (Switch) PhoneLoop.find(console, "开启手机控制插件");
            enabled.setChecked(true);
            assertFalse(enabled.isChecked());
            assertEquals("请先按步骤完成本软件的必要授权", ShadowToast.getTextOfLatestToast());
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals("com.pelberio.mika.bridge.PhonePluginSettingsActivity", next.getComponent().getClassName());
            assertEquals("permissions", next.getStringExtra("page"));
        }
    }

    @Test
    public void pairingTheCurrentPhoneStopsAtTheLocalPermissionGate() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = app(loop);
            loop.answers.put("/api/plugins/phone", PHONE);
            TextView status = new TextView(activity);
            NativeBuiltinPlugins.bindCurrentPhone(activity, (NativeApiClient) PhoneLoop.get(activity, "nativeApi"), status);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle(500);
            assertFalse("no pairing without PhoneLocalControl's permission steps", loop.saw("/pair"));
            assertEquals("", NativePhonePages.currentDeviceId(activity));
        }
    }

    @Test
    public void deviceAndTaskConsolesListAndSendCommands() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = app(loop);
            NativeApiClient api = (NativeApiClient) PhoneLoop.get(activity, "nativeApi");
            loop.answers.put("/api/plugins/phone/devices", "{\"ok\":true,\"devices\":[{\"device_id\":\"dev1\",\"label\":\"Pixel\",\"online\":true}]}");
            loop.answers.put("/api/plugins/phone/tasks", "{\"ok\":true,\"tasks\":[{\"task_id\":\"" + TASK + "\",\"persona_id\":\"p1\","
                    + "\"goal\":\"Set an alarm\",\"status\":\"running\"},{\"task_id\":\"t2\",\"status\":\"done\",\"goal\":\"Old\"}]}");
            NativePhonePages.showDeviceConsole(activity, api);
            View devices = PhoneLoop.top();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(devices).contains("设备 ID：dev1")));
            assertTrue(PhoneLoop.tap(devices, "解除绑定"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("DELETE /api/plugins/phone/devices/dev1")));
            NativePhonePages.showTaskConsole(activity, api);
            View tasks = PhoneLoop.top();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(tasks).contains("Set an alarm")));
            assertTrue(PhoneLoop.texts(tasks).contains("1 个"));
            assertTrue(PhoneLoop.tap(tasks, "请求停止"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/plugins/phone/tasks/" + TASK + "/command")));
        }
    }

    @Test
    public void personaPhonePageHubAndItsPagesLoad() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = app(loop);
            NativeApiClient api = (NativeApiClient) PhoneLoop.get(activity, "nativeApi");
            String base = "/api/plugins/phone/personas/p1";
            loop.answers.put("/api/plugins/phone", PHONE);
            loop.answers.put(base + "/operation-memory", "{\"ok\":true,\"memories\":[{\"task_id\":\"" + TASK
                    + "\",\"request_topic\":\"Alarm\",\"outcome\":\"done\",\"actions\":[{\"kind\":\"tap\",\"succeeded\":2}]}]}");
            loop.answers.put("/api/plugins/phone/tasks", "{\"ok\":true,\"tasks\":[{\"task_id\":\"" + TASK
                    + "\",\"persona_id\":\"p1\",\"goal\":\"Set an alarm\",\"status\":\"done\"}]}");
            // the hub, as the persona page's phone icon opens it
            new NativePhonePages.Page(activity, api, "p1", "Mika", "手机控制设置").hub();
            View hub = PhoneLoop.top();
            assertTrue(PhoneLoop.tap(hub, "新任务"));
            assertEquals("请先按步骤完成本软件的必要授权", ShadowToast.getTextOfLatestToast());
            assertTrue(PhoneLoop.tap(hub, "手机操作记忆"));
            View memory = PhoneLoop.top();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(memory).contains("请求主题：Alarm")));
            assertTrue(PhoneLoop.texts(memory).contains("点击 · 成功回执 2"));
            assertTrue(PhoneLoop.tap(hub, "任务记录 / 查看过程"));
            View tasks = PhoneLoop.top();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(tasks).contains("Set an alarm")));
            // pages behind the hub's permission gate, as its rows open them once the gate passes
            loop.answers.put(base + "/owner-mode", "{\"ok\":true,\"devices\":[]}");
            loop.answers.put(base + "/schedules", "{\"ok\":true,\"schedules\":[{\"id\":\"s1\",\"goal\":\"Morning news\",\"repeat\":\"daily\"}]}");
            NativePhonePages.Page owner = new NativePhonePages.Page(activity, api, "p1", "Mika", "主人模式");
            owner.ownerMode();
            assertTrue(PhoneLoop.until(3000, () -> loop.saw(base + "/owner-mode")));
            NativePhonePages.Page schedules = new NativePhonePages.Page(activity, api, "p1", "Mika", "定时任务");
            schedules.schedules();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(schedules.body).contains("Morning news")));
            // new task and model settings keep their own gate: without the local permission steps they close themselves
            NativePhonePages.Page task = new NativePhonePages.Page(activity, api, "p1", "Mika", "新任务");
            task.newTask(false);
            NativePhonePages.Page model = new NativePhonePages.Page(activity, api, "p1", "Mika", "自动操作设置");
            model.settings();
            assertFalse(task.dialog.isShowing() || model.dialog.isShowing());
            assertTrue(owner.dialog.isShowing());
        }
    }

    @Test
    public void chatProcessCardShowsTheTaskAndIsArchived() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.start();
            AppTestSupport.enterNativeApp(activity);
            loop.install(activity);
            loop.signIn();
            loop.answers.put("/api/plugins/phone/personas/p1/settings", "{\"ok\":true,\"show_process\":true}");
            loop.answers.put("/api/plugins/phone/tasks", "{\"ok\":true,\"tasks\":[{\"task_id\":\"" + TASK
                    + "\",\"persona_id\":\"p1\",\"goal\":\"Set an alarm\",\"status\":\"running\",\"created_at\":1700000000}]}");
            loop.answers.put("/api/conversations/p1/messages", "{\"ok\":true,\"messages\":[]}");
            Object chat = PhoneLoop.chat(activity, "p1");
            PhoneLoop.focus(activity);
            View messages = (View) PhoneLoop.get(chat, "messages");
            assertTrue(PhoneLoop.until(5000, () -> PhoneLoop.texts(messages).contains("Set an alarm")));
            // leave and come back: the server no longer lists it, the archive keeps the card
            loop.answers.put("/api/plugins/phone/tasks", "{\"ok\":true,\"tasks\":[]}");
            PhoneLoop.call(activity, "closeNativeChat", true);
            Object again = PhoneLoop.chat(activity, "p1");
            PhoneLoop.focus(activity);
            View reopened = (View) PhoneLoop.get(again, "messages");
            assertTrue(PhoneLoop.until(5000, () -> PhoneLoop.texts(reopened).contains("Set an alarm")));
        }
    }

    @Test
    public void takeoverPopupOffersOnlyStopWhenTheTaskRunsElsewhere() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = app(loop);
            NativeApiClient api = (NativeApiClient) PhoneLoop.get(activity, "nativeApi");
            loop.answers.put("/api/plugins/phone/tasks/" + TASK, "{\"ok\":true,\"task_id\":\"" + TASK
                    + "\",\"persona_id\":\"p1\",\"status\":\"waiting_on_phone\",\"device_id\":\"other\",\"device_label\":\"Tablet\"}");
            AlertDialog[] shown = {null};
            NativePhonePages.openTaskHandoff(activity, api, "p1", TASK, () -> true, d -> shown[0] = d);
            assertTrue(PhoneLoop.until(3000, () -> shown[0] != null));
            assertTrue(PhoneLoop.texts(shown[0].getWindow().getDecorView()).contains("此任务在另一台手机执行"));
            assertEquals(View.GONE, shown[0].getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
            shown[0].getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("{\"kind\":\"cancel\"}")));
        }
    }

    @Test
    public void taskServiceCallsRefuseATaskThisPhoneDoesNotHold() throws Exception {
        MainActivity activity = AppTestSupport.start();
        android.content.Context app = activity.getApplicationContext();
        expectRefusal(() -> NativePhoneTaskHandoff.read(app, TASK), "本机没有此任务的待接管会话");
        expectRefusal(() -> NativePhoneTaskHandoff.read(app, TASK.toUpperCase()), "任务编号无效");
        expectRefusal(() -> NativePhoneTaskInteraction.confirmation(app, TASK), "本机没有此任务");
        expectRefusal(() -> NativePhoneTaskInteraction.steer(activity, TASK, "  ", true), "不超过8000字");
        expectRefusal(() -> NativePhoneTaskInteraction.pause(activity, TASK), "本机没有此任务");
        assertFalse(NativePhoneTaskInteraction.paused(app, TASK));
    }

    private static void expectRefusal(Runnable call, String message) {
        try {
            call.run();
            fail("expected a refusal: " + message);
        } catch (IllegalStateException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains(message));
        }
    }

    @Test
    public void operationSkillsAskForLocalControlFirst() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = app(loop);
            loop.answers.put("/api/plugins/phone", PHONE);
            NativePhonePages.showPhoneConsole(activity, (NativeApiClient) PhoneLoop.get(activity, "nativeApi"));
            assertTrue(PhoneLoop.tap(PhoneLoop.top(), "操作技能"));
            View skills = PhoneLoop.top();
            assertTrue(PhoneLoop.until(2000, () -> PhoneLoop.texts(skills).contains("请先开启本机手机控制")));
            assertFalse(loop.saw("/operation-skills/"));
        }
    }
}
