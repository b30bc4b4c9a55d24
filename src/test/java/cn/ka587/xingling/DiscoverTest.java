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

/** Home and discover tabs, check-in, the plugins page (custom MCP import), and the contacts role directory and friends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class DiscoverTest {
    @Test
    public void homeFeedLoadsCardsAndOpensOne() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/marketplace/feed", "{\"ok\":true,\"viewer_user_id\":42,\"items\":["
                    + "{\"id\":5,\"name\":\"Mika\",\"tagline\":\"雨夜电台\"},{\"id\":6,\"name\":\"Ling\"}]}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            // no web page is playing (the WebView holds a blank page), so the home tab shows at once
            ((android.webkit.WebView) PhoneLoop.get(activity, "webView")).loadUrl("about:blank");
            AppTestSupport.tab(activity, "discover");
            AppTestSupport.tab(activity, "home");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("Mika  ›")));
            assertTrue(loop.saw("GET /api/mobile/marketplace/feed?limit=1&gender=all&sale_type=all&viewer=0&exclude="));
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("exclude=5")));
            // the card's details open the listing page of the creator community
            loop.answers.put("/api/mobile/community/listings/5", "{\"ok\":true,\"item\":{\"id\":5,\"role_name\":\"Mika\",\"description\":\"雨夜电台主持\"}}");
            PhoneLoop.focus(activity);
            PhoneLoop.call(PhoneLoop.get(activity, "nativeMarketplace"), "openDetails");
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("GET /api/mobile/community/listings/5")));
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("雨夜电台主持|添加到通讯录")));
        }
    }

    /** The marketplace home switched to its grid, with these listings cached for the signed-in user. */
    private static NativeMarketplaceView.Screen gridWithCache(String items) throws Exception {
        MainActivity activity = AppTestSupport.startInNativeApp();
        NativeChatBackground.setActiveUser(activity, "42");
        activity.getSharedPreferences("native_marketplace_cache_v1", 0).edit().putString("items:42", items).commit();
        NativeMarketplaceView.Screen home = (NativeMarketplaceView.Screen) PhoneLoop.get(activity, "nativeMarketplace");
        CreatorMarketplaceBridge.open(home); // the grid toggle
        AppTestSupport.idle();
        return home;
    }

    @Test
    public void homeGridShowsCachedCatalogueWhenTheCatalogueCannotLoad() throws Exception {
        NativeMarketplaceView.Screen home = gridWithCache("[{\"id\":7,\"name\":\"Cached Mika\"},{\"id\":0,\"name\":\"Broken\"}]");
        String shown = PhoneLoop.texts(home.gridBody);
        assertTrue(shown, shown.contains("Cached Mika"));
        assertTrue(!shown.contains("Broken"));
    }

    @Test
    public void homeGridShowsTheCachedSquareOnlyUnderTheSquareWithoutFilters() throws Exception {
        NativeMarketplaceView.Screen home = gridWithCache("[{\"id\":7,\"name\":\"Cached Mika\"}]");
        PhoneLoop.tap(home.gridRoot, "我的发布");
        AppTestSupport.idle();
        assertTrue(!PhoneLoop.texts(home.gridBody).contains("Cached Mika"));
        PhoneLoop.tap(home.gridRoot, "返回广场");
        AppTestSupport.idle();
        assertTrue(PhoneLoop.texts(home.gridBody).contains("Cached Mika"));
        PhoneLoop.tap(home.gridRoot, "收费");
        AppTestSupport.idle();
        assertTrue(!PhoneLoop.texts(home.gridBody).contains("Cached Mika"));
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    public void homeGridAfterTheFeedReadsTheCatalogueAndItsFilters() throws Exception {
        java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppTestSupport.Wire.route = r -> {
            calls.add(r);
            return r.startsWith("GET /api/mobile/marketplace/feed") ? AppTestSupport.Wire.json(200, HomeTest.FEED)
                    : r.contains("&view=cards") ? AppTestSupport.Wire.json(200, "{\"ok\":true,\"items\":[{\"id\":9,\"name\":\"Luna\"}]}") : null;
        };
        try {
            MainActivity activity = AppTestSupport.startInNativeApp();
            ((android.webkit.WebView) PhoneLoop.get(activity, "webView")).loadUrl("about:blank");
            AppTestSupport.tab(activity, "discover");
            AppTestSupport.tab(activity, "home");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("Mika  ›")));
            AppTestSupport.tab(activity, "home"); // the second tap: the grid
            NativeMarketplaceView.Screen home = (NativeMarketplaceView.Screen) PhoneLoop.get(activity, "nativeMarketplace");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(home.gridBody).contains("Luna")));
            assertTrue(!PhoneLoop.texts(home.gridBody).contains("Mika"));
            PhoneLoop.tap(home.gridRoot, "收费");
            assertTrue(calls.toString(), PhoneLoop.until(3000, () -> calls.stream().anyMatch(c -> c.contains("&view=cards") && c.contains("sale_type=paid"))));
        } finally {
            AppTestSupport.Wire.route = null;
        }
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    public void homeSpeakerTurnsTheMarketplaceVoiceReplyOn() throws Exception {
        java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppTestSupport.Wire.answer = (method, body) -> {
            calls.add(method + " " + body);
            boolean on = body != null && body.optBoolean("enabled");
            return AppTestSupport.Wire.json(200, "{\"ok\":true,\"available\":true,\"enabled\":" + on + "}");
        };
        MainActivity activity = AppTestSupport.startInNativeApp();
        ((android.webkit.WebView) PhoneLoop.get(activity, "webView")).loadUrl("about:blank");
        AppTestSupport.tab(activity, "discover");
        AppTestSupport.tab(activity, "home");
        android.widget.ImageView speaker = (android.widget.ImageView) PhoneLoop.get(PhoneLoop.get(activity, "nativeMarketplace"), "speaker");
        assertTrue(PhoneLoop.until(3000, () -> speaker.isEnabled() && "开启广场语音回复".contentEquals(speaker.getContentDescription())));
        speaker.performClick();
        assertTrue(PhoneLoop.until(3000, () -> "广场语音回复已开启".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertTrue(calls.toString(), calls.contains("POST {\"enabled\":true}"));
        assertEquals("", speaker.getContentDescription().toString());
    }

    @Test
    public void momentsCachedFeedLikeAndPaidSettings() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.startInNativeApp();
            NativeApiClient api = loop.install(activity);
            activity.rebuildNativeScreensForTheme(); // the theme switch rebuilds the tabs on the current client
            NativeChatBackground.setActiveUser(activity, "42");
            MobileMomentsFeed.refresh(activity, api, "", AppTestSupport.Wire.json(200,
                    "{\"moments\":[{\"id\":\"m1\",\"text\":\"雨夜电台开播了\",\"author\":\"Mika\",\"likes\":[],\"comments\":[]}]}"));
            AppTestSupport.tab(activity, "discover");
            AppTestSupport.click(activity, "朋友圈");
            // the snapshot shows at once, while the (hidden) feed path cannot answer
            assertTrue(AppTestSupport.shownTexts(activity).contains("雨夜电台开播了"));
            // a like shows at once, then is taken back with a message when the request fails
            PhoneLoop.tap(activity.getWindow().getDecorView(), "♡ 赞");
            assertTrue(PhoneLoop.until(3000, () -> "点赞失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
            assertTrue(AppTestSupport.shownTexts(activity).contains("♡ 赞"));
            // settings: turning AI on under token billing asks first, then saves the switch
            loop.answers.put("/api/moments/settings", "{\"ok\":true,\"enabled\":false,\"personas\":[],\"publishers\":[],\"repliers\":[],"
                    + "\"billing\":{\"mode\":\"tokens\",\"contract\":\"moments_text_v2\"}}");
            loop.answers.put("PUT /api/moments/settings", "{\"ok\":true,\"enabled\":true}");
            PhoneLoop.call(PhoneLoop.get(activity, "nativeDiscover"), "showMomentsSettings");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("可能按实际 Tokens 扣星灵币")));
            View settings = PhoneLoop.top();
            PhoneLoop.find(settings, "允许 AI 自动参与朋友圈").performClick();
            AppTestSupport.idle(300);
            assertTrue(!loop.saw("PUT /api/moments/settings"));
            assertTrue(PhoneLoop.tap(PhoneLoop.top(), "确认开启"));
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(settings).contains("AI 自动参与已开启。")));
            assertTrue(loop.saw("PUT /api/moments/settings {\"enabled\":true"));
        }
    }

    @Test
    public void discoverShowsTheWorldbookPicksShelf() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/story-worlds/recommendations", "{\"ok\":true,\"items\":[{\"id\":\"w1\",\"title\":\"雾港夜航\"}]}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            loop.signIn();
            activity.rebuildNativeScreensForTheme(); // the discover tab on the signed-in client
            AppTestSupport.tab(activity, "discover");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("世界书精选|")));
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("纯世界书|雾港夜航|剧情互动|查看世界书")));
        }
    }

    @Test
    public void momentReplyAndDeleteKeepTheirDialogOpenWhenTheyFail() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.startInNativeApp();
            NativeApiClient api = loop.install(activity);
            activity.rebuildNativeScreensForTheme();
            NativeChatBackground.setActiveUser(activity, "42");
            MobileMomentsFeed.refresh(activity, api, "", AppTestSupport.Wire.json(200,
                    "{\"moments\":[{\"id\":\"m1\",\"text\":\"雨夜电台开播了\",\"author\":\"Mika\",\"likes\":[],\"comments\":[]}]}"));
            AppTestSupport.tab(activity, "discover");
            AppTestSupport.click(activity, "朋友圈");
            View root = activity.getWindow().getDecorView();
            assertTrue(PhoneLoop.tap(root, "评论"));
            android.app.AlertDialog reply = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            android.widget.Button send = reply.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            android.widget.EditText input = AppTestSupport.find(reply.getWindow().getDecorView(), android.widget.EditText.class);
            send.performClick();
            assertEquals("请输入评论内容", String.valueOf(input.getError()));
            input.setText("一起听");
            send.performClick();
            assertTrue(PhoneLoop.until(3000, () -> "评论失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
            assertTrue(reply.isShowing() && send.isEnabled() && "发送".contentEquals(send.getText()));
            reply.dismiss();
            assertTrue(PhoneLoop.tap(root, "朋友圈操作"));
            PhoneLoop.tap(PhoneLoop.top(), "删除");
            android.app.AlertDialog delete = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            delete.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(PhoneLoop.until(3000, () -> "删除".contentEquals(delete.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText())));
            assertTrue(delete.isShowing());
            assertTrue(AppTestSupport.texts(root).contains("雨夜电台开播了"));
        }
    }

    @Test
    public void momentsShowTheirOfflineStateAndRetry() throws Exception {
        MainActivity activity = AppTestSupport.startInNativeApp();
        AppTestSupport.tab(activity, "discover");
        AppTestSupport.click(activity, "朋友圈");
        assertTrue(AppTestSupport.shownTexts(activity).contains("暂时无法读取朋友圈"));
        AppTestSupport.click(activity, "重新加载");
        assertTrue(AppTestSupport.shownTexts(activity).contains("连接恢复后可重试。"));
    }

    @Test
    public void discoverMenuEntriesOpenTheirPages() throws Exception {
        MainActivity activity = AppTestSupport.startInNativeApp();
        String[][] entries = {{"新建人设", "nativePersonaEditorScreen"}, {"人设草稿", "nativePersonaWriterScreen"},
                {"常见问题", "nativeSettingsDetailScreen"}, {"在线客服", "nativeSettingsDetailScreen"}};
        Object shown = null;
        for (String[] entry : entries) {
            AppTestSupport.tab(activity, "discover");
            AppTestSupport.click(activity, entry[0]);
            Object screen = PhoneLoop.get(activity, entry[1]);
            assertTrue(entry[0], screen != null && screen != shown);
            shown = screen;
        }
        assertEquals("settingsSupportChat", PhoneLoop.get(shown, "page"));
        // "my releases" opens the creator surface, whose reads have no session here
        AppTestSupport.tab(activity, "discover");
        AppTestSupport.click(activity, "我的发布");
        assertTrue(AppTestSupport.shownTexts(activity).contains("我的主页"));
        assertTrue(AppTestSupport.shownTexts(activity).contains("主页资料暂未加载。"));
        AppTestSupport.tab(activity, "discover");
        AppTestSupport.click(activity, "人设广场");
        NativeMarketplaceView.Screen home = (NativeMarketplaceView.Screen) PhoneLoop.get(activity, "nativeMarketplace");
        assertTrue(home.gridMode && home.root.isShown());
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    public void checkinWithMoodAndGender() throws Exception {
        java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppTestSupport.Wire.answer = (method, body) -> {
            calls.add(method + " " + body);
            return AppTestSupport.Wire.json(200, "{\"ok\":true,\"reward_tokens\":5,\"summary\":{}}");
        };
        MainActivity activity = AppTestSupport.startInNativeApp();
        PhoneLoop.call(activity, "showNativeCheckin");
        AppTestSupport.idle();
        View root = activity.getWindow().getDecorView();
        assertTrue(PhoneLoop.tap(root, "心情不错"));
        assertTrue(AppTestSupport.shownTexts(activity).contains("已选择：心情不错"));
        PhoneLoop.tap(root, "确认签到");
        assertEquals("首次签到请先选择性别或暂不透露", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        PhoneLoop.tap(root, "暂不透露");
        PhoneLoop.tap(root, "确认签到");
        assertTrue(PhoneLoop.until(3000, () -> "签到成功，获得 5 聊天余额".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("POST") && c.contains("\"action\":\"checkin\"")));
    }

    @Test
    @Config(shadows = AppTestSupport.Wire.class)
    public void weatherAsksLocationPermissionThenUploadsTheFix() throws Exception {
        java.util.List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        AppTestSupport.Wire.answer = (method, body) -> {
            calls.add(method + " " + body);
            return AppTestSupport.Wire.json(200, "{\"ok\":true,\"weather\":{\"city\":\"杭州\",\"temperature\":21}}");
        };
        MainActivity activity = AppTestSupport.startInNativeApp();
        Object page = PhoneLoop.settingsPage(activity, "settingsWeather");
        PhoneLoop.call(page, "renderResponse", new JSONObject("{\"user_enabled\":true,\"platform_enabled\":true,\"location_mode\":\"ip\"}"));
        AppTestSupport.idle();
        PhoneLoop.tap(activity.getWindow().getDecorView(), "授权并更新当前位置天气");
        assertTrue(PhoneLoop.until(2000, () -> AppTestSupport.shownTexts(activity).contains("请在系统弹窗中授权定位")));
        assertTrue(calls.toString(), calls.contains("PATCH {\"enabled\":true}"));
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(8643, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        android.location.LocationManager manager = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.17);
        Shadows.shadowOf(manager).simulateLocation(fix);
        assertTrue(PhoneLoop.until(3000, () -> calls.stream().anyMatch(c -> c.contains("\"latitude\":30.25"))));
        assertTrue(PhoneLoop.until(2000, () -> AppTestSupport.shownTexts(activity).contains("GPS定位天气已更新并保存成功")));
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
            PhoneLoop.tap(activity.getWindow().getDecorView(), "自定义 MCP 插件");
            PhoneLoop.until(3000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("还没有添加插件。"));
            pickConfig(activity, "{\"command\":\"npx\"}");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("仅支持远程 HTTP 配置")));
            pickConfig(activity, "{\"mcpServers\":{\"x\":{\"url\":\"https://mcp.example.com/mcp\",\"headers\":{\"Authorization\":\"Bearer abc\"}}}}");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(PhoneLoop.top(), "https://mcp.example.com/mcp") != null));
        }
    }

    @Test
    public void screenShareBindsRoleThenPreviewsPickedImage() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/personas", "{\"ok\":true,\"personas\":[{\"id\":\"__x\",\"name\":\"Bad\"},{\"id\":\"p1\",\"name\":\"Mika\"}]}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            NativeApiClient api = loop.install(activity);
            loop.signIn();
            NativeChatBackground.setActiveUser(activity, "42");
            MobileScreenShare.open(activity, api); // the plugins page's "屏幕共享" row
            View share = PhoneLoop.top();
            PhoneLoop.find(share, "启用屏幕共享").performClick();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.top() != share));
            android.app.AlertDialog choice = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertEquals(1, choice.getListView().getCount()); // "__x" is not a valid role id
            Shadows.shadowOf(choice).clickOnItem(0);
            AppTestSupport.idle(300);
            assertTrue(PhoneLoop.texts(share).contains("已绑定：Mika"));
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            Uri uri = Uri.parse("content://docs/shot.png");
            Shadows.shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
            PhoneLoop.tap(share, "选择截图");
            assertEquals("image/*", Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getType());
            PhoneLoop.call(activity, "onActivityResult", 24306, Activity.RESULT_OK, new Intent().setData(uri));
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(PhoneLoop.top(), "加入聊天草稿") != null));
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
    public void contactsListRoleDirectoryAndMutualFriends() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/personas", "{\"ok\":true,\"personas\":[{\"id\":\"p1\",\"name\":\"Mika\"},{\"id\":\"p2\",\"name\":\"Ling\"}],\"total\":2}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            AppTestSupport.tab(activity, "contacts");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("Mika")));
            // friends: a failed page offers a retry; only mutual follows are listed
            AppTestSupport.click(activity, "我的好友");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("好友加载失败，点击重试")));
            loop.answers.put("/api/mobile/community/relationships", "{\"ok\":true,\"items\":[{\"id\":9,\"name\":\"夜航船长\",\"mutual\":true},"
                    + "{\"id\":8,\"name\":\"单向关注\",\"followed\":true}],\"next\":0}");
            AppTestSupport.click(activity, "好友加载失败，点击重试");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("夜航船长|互相关注")));
            assertTrue(!AppTestSupport.shownTexts(activity).contains("单向关注"));
        }
    }

    @Test
    public void friendsLoadOnAContactsScreenRebuiltForATheme() throws Exception {
        MainActivity activity = AppTestSupport.startInNativeApp();
        activity.rebuildNativeScreensForTheme();
        AppTestSupport.tab(activity, "contacts");
        AppTestSupport.click(activity, "我的好友");
        assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("好友加载失败，点击重试")));
    }
}
