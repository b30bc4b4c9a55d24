package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Home and discover tabs, check-in, the plugins page (custom MCP import), and the contacts role directory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class DiscoverTest {
    @Test
    public void homeAndMomentsShowTheirOfflineStatesAndRetry() throws Exception {
        MainActivity activity = AppTestSupport.startInNativeApp();
        assertTrue(AppTestSupport.shownTexts(activity).contains("首页"));
        AppTestSupport.tab(activity, "discover");
        AppTestSupport.click(activity, "朋友圈");
        assertTrue(AppTestSupport.shownTexts(activity).contains("暂时无法读取朋友圈"));
        AppTestSupport.click(activity, "重新加载");
        assertTrue(AppTestSupport.shownTexts(activity).contains("连接恢复后可重试。"));
    }

    @Test
    public void checkinPicksMood() throws Exception {
        MainActivity activity = AppTestSupport.startInNativeApp();
        PhoneLoop.call(activity, "showNativeCheckin");
        AppTestSupport.idle();
        View root = activity.getWindow().getDecorView();
        assertTrue(PhoneLoop.tap(root, "心情不错"));
        assertTrue(AppTestSupport.shownTexts(activity).contains("已选择：心情不错"));
        PhoneLoop.tap(root, "确认签到");
        AppTestSupport.idle();
        System.out.println("DBG checkin " + AppTestSupport.shownTexts(activity) + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private static void pickConfig(MainActivity activity, String json) throws Exception {
        Uri uri = Uri.parse("content://docs/mcp" + json.length() + ".json");
        Shadows.shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        PhoneLoop.tap(PhoneLoop.top(), "导入 MCP 配置");
        Intent picker = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        PhoneLoop.call(activity, "onActivityResult", 24305, Activity.RESULT_OK, new Intent().setData(uri));
        AppTestSupport.idle(300);
    }

    @Test
    public void pluginsPageImportsCustomMcpFromPickedFile() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/account/custom-mcp", "{\"ok\":true,\"plugins\":[],\"csrf_token\":\"t1\"}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            loop.signIn();
            NativeChatBackground.setActiveUser(activity, "42");
            Object page = PhoneLoop.settingsPage(activity, "settingsPlugins");
            PhoneLoop.call(page, "renderResponse", new JSONObject("{\"reply\":{}}"));
            AppTestSupport.idle();
            System.out.println("DBG plugins " + AppTestSupport.shownTexts(activity));
            PhoneLoop.tap(activity.getWindow().getDecorView(), "自定义 MCP 插件");
            PhoneLoop.until(3000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("还没有添加插件。"));
            System.out.println("DBG mcpdlg " + PhoneLoop.texts(PhoneLoop.top()) + loop.seen);
            pickConfig(activity, "{\"command\":\"npx\"}");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("仅支持远程 HTTP 配置")));
            pickConfig(activity, "{\"mcpServers\":{\"x\":{\"url\":\"https://mcp.example.com/mcp\",\"headers\":{\"Authorization\":\"Bearer abc\"}}}}");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(PhoneLoop.top(), "https://mcp.example.com/mcp") != null));
            System.out.println("DBG mcp " + PhoneLoop.texts(PhoneLoop.top()));
        }
    }

    private static String profile(String json) {
        try {
            MobileMcpProfile p = MobileMcpProfile.imported(json);
            return p.host + "|" + p.key;
        } catch (IllegalArgumentException | org.json.JSONException e) {
            return "! " + e.getMessage();
        }
    }

    @Test
    public void mcpProfileAcceptsOnlyOnePublicHttpsServer() {
        assertEquals("mcp.example.com|k", profile("\uFEFF{\"type\":\"http\",\"url\":\"https://mcp.example.com/x\",\"api_key\":\"k\"}"));
        assertEquals("mcp.example.com|abc", profile("{\"servers\":{\"a\":{\"url\":\"https://mcp.example.com:443/\",\"headers\":{\"authorization\":\"bearer abc\"}}}}"));
        for (String url : new String[] {"http://mcp.example.com", "https://10.0.0.1/", "https://box.local/", "https://intranet/",
                "https://u:p@mcp.example.com/", "https://mcp.example.com/?k=1", "https://mcp.example.com:8443/"}) {
            assertTrue(url, profile("{\"url\":\"" + url + "\"}").contains("只接受公开 HTTPS"));
        }
        assertTrue(profile("{\"url\":\"https://a.example.com\",\"api_key\":\"Bearer x\"}").contains("不要加 Bearer"));
        assertTrue(profile("{\"url\":\"https://a.example.com\",\"api_key\":\"${KEY}\"}").contains("密钥变量"));
        assertTrue(profile("{\"type\":\"sse\",\"url\":\"https://a.example.com\"}").contains("仅支持远程 HTTP"));
        assertTrue(profile("{\"url\":\"https://a.example.com\",\"api_key\":\"k\",\"headers\":{\"Authorization\":\"Bearer k\"}}").contains("仅支持远程 HTTP"));
        assertTrue(profile("{\"mcpServers\":{},\"servers\":{}}").contains("只需一种"));
        assertTrue(profile("{\"mcpServers\":{\"a\":{},\"b\":{}}}").contains("每次导入一台"));
        assertTrue(profile("{\"url\":\"https://a.example.com\"} x").startsWith("! "));
    }

    @Test
    public void contactsListsRoleDirectoryFromApi() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/personas", "{\"ok\":true,\"personas\":[{\"id\":\"p1\",\"name\":\"Mika\"},{\"id\":\"p2\",\"name\":\"Ling\"}],\"total\":2}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            AppTestSupport.tab(activity, "contacts");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("Mika")));
            System.out.println("DBG contacts " + AppTestSupport.shownTexts(activity) + loop.seen);
        }
    }
}
