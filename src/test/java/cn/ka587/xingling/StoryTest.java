package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Story world: opened from the discover menu, the chat tools and as MainActivity opens it; library, plaza, play, the author and its drafts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class StoryTest {
    private static final String BOOK = "{\"id\":\"0123456789abcdef0123456789abcdef\",\"title\":\"雾港夜航\",\"name\":\"雾港夜航\",\"summary\":\"港口悬疑\"}";

    @Test
    public void discoverMenuAndLibraryOpenThePlaza() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity activity = AppTestSupport.startInNativeApp();
            AppTestSupport.tab(activity, "discover");
            // the discover menu holds the app's own client, whose (hidden) host has no session here
            AppTestSupport.click(activity, "世界书广场");
            assertTrue(AppTestSupport.shownTexts(activity).contains("请先登录后查看世界书。"));
            PhoneLoop.tap(PhoneLoop.top(), "返回");
            NativeApiClient api = loop.install(activity);
            loop.signIn();
            NativeStoryWorld.open(activity, api);
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("暂时无法加载书库")));
            assertTrue(loop.saw("GET /api/story-worlds/recommendations"));
            loop.answers.put("/api/story-worlds", "{\"ok\":true,\"items\":[" + BOOK + "],\"has_more\":false}");
            PhoneLoop.tap(PhoneLoop.top(), "重新加载");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("雾港夜航")));
        }
    }

    private static final String PLAY = "{\"ok\":true,\"binding\":{\"revision\":1,\"book\":{\"id\":\"b1\",\"title\":\"雾港夜航\"}},"
            + "\"run\":{\"id\":\"r1\",\"revision\":1,\"node\":{\"title\":\"码头\"},\"turns\":[{\"revision\":1,\"opening\":true,"
            + "\"segments\":[{\"speaker\":\"narrator\",\"text\":\"雾从港口升起\"}]}]}}";

    @Test
    public void chatToolsOpenTheRoleStoryAndPlayATurn() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/story-worlds/personas/p1/play", PLAY);
            loop.answers.put("POST /api/story-worlds/personas/p1/presence", "{\"ok\":true,\"remaining_seconds\":600}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            loop.signIn();
            Object chat = PhoneLoop.chat(activity, "p1");
            assertTrue(PhoneLoop.tap((android.view.View) PhoneLoop.get(chat, "root"), "更多功能"));
            assertTrue(PhoneLoop.tap(PhoneLoop.top(), "世界书"));
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("雾从港口升起")));
            assertTrue(loop.saw("\"action\":\"enter\""));
            android.view.View story = PhoneLoop.top();
            android.widget.EditText input = story.findViewWithTag("story-input");
            android.view.View send = story.findViewWithTag("story-send");
            send.performClick();
            assertEquals("请输入消息", String.valueOf(input.getError()));
            // a refused turn gives the unsent line back to the input, with the server's reason
            input.setText("下船看看");
            send.performClick();
            assertTrue(PhoneLoop.until(3000, () -> "下船看看".equals(input.getText().toString())));
            assertTrue(PhoneLoop.texts(story).contains("not here"));
            loop.answers.put("POST /api/story-worlds/personas/p1/talk", "{\"ok\":true,\"user_text\":\"下船看看\","
                    + "\"segments\":[{\"speaker\":\"narrator\",\"text\":\"船笛长鸣\"}],\"state\":" + PLAY + "}");
            send.performClick();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(story).contains("船笛长鸣")));
            assertTrue(loop.saw("POST /api/story-worlds/personas/p1/talk?mode=chat"));
            assertTrue(PhoneLoop.texts(story).contains("下船看看") && input.getText().length() == 0 && input.isEnabled());
        }
    }

    @Test
    public void aWorldbookSessionStartsWithThePlayersIdentity() throws Exception {
        String session = "worldbook-" + "ab".repeat(16);
        String base = "/api/story-worlds/personas/" + session;
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("POST /api/story-worlds/books/b1/1/chat", "{\"ok\":true,\"persona_id\":\"" + session + "\"}");
            loop.answers.put(base + "/play", "{\"ok\":true,\"binding\":{\"revision\":3,\"book\":{\"id\":\"b1\",\"title\":\"雾港夜航\"}}}");
            loop.answers.put("POST " + base + "/presence", "{\"ok\":true,\"remaining_seconds\":600}");
            loop.answers.put("POST " + base + "/start", PLAY);
            MainActivity activity = AppTestSupport.startInNativeApp();
            NativeApiClient api = loop.install(activity);
            loop.signIn();
            NativeStoryWorld.Screen world = NativeStoryWorld.screen(activity, api);
            world.library();
            AppTestSupport.idle(300);
            // the plaza's "play" action launches the book's session, as WorldbookShelves.previewChat does
            world.launchWorldbookChat("/api/story-worlds/books/b1/1/chat", NativeStoryWorld.json("account_id", 5), world::close);
            android.view.View story = PhoneLoop.top();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(story, "开始剧情") != null));
            android.widget.Button start = (android.widget.Button) PhoneLoop.find(story, "开始剧情");
            assertTrue(!start.isEnabled()); // a gender is asked first
            PhoneLoop.tap(story, "女");
            start.performClick();
            android.widget.TextView caption = (android.widget.TextView) AppTestSupport.findText(story, "剧情称呼");
            android.widget.EditText name = story.findViewById(caption.getLabelFor());
            assertEquals("请填写剧情称呼", String.valueOf(name.getError()));
            name.setText("阿雾");
            start.performClick();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(story).contains("雾从港口升起")));
            assertTrue(loop.saw("POST " + base + "/start?mode=chat {"));
            assertTrue(loop.saw("\"player_name\":\"阿雾\"") && loop.saw("\"player_gender\":\"female\"") && loop.saw("\"revision\":3"));
        }
    }

    /** Picks an item of the plaza's library-tools menu. */
    private static void tools(android.view.View story, int item) {
        PhoneLoop.tap(story, "书库工具");
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        AppTestSupport.idle(300);
    }

    /** Opens the story world on the loop with an empty library, then its "new worldbook" author. */
    private static android.view.View newAuthor(PhoneLoop loop, MainActivity activity) throws Exception {
        loop.answers.put("/api/story-worlds", "{\"ok\":true,\"items\":[],\"total\":0}");
        loop.answers.put("/api/story-worlds/drafts/template", "{\"ok\":true,\"account_id\":5,\"draft\":{\"title\":\"\"}}");
        NativeApiClient api = loop.install(activity);
        loop.signIn();
        NativeStoryWorld.open(activity, api);
        android.view.View story = PhoneLoop.top();
        assertTrue(PhoneLoop.until(3000, () -> loop.saw("GET /api/story-worlds?page=1")));
        tools(story, 2); // new worldbook
        assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(story).contains("故事设定")));
        return story;
    }

    @Test
    public void authorNovelModeReadsAPickedTxtIntoChapters() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/story-worlds/novel", "{\"ok\":true,\"limits\":{\"chapter\":2000,\"total\":20000,\"chapters\":20,\"batch\":5}}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            android.view.View story = newAuthor(loop, activity);
            PhoneLoop.tap(story, "小说模式");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(story, "导入 TXT 文件") != null));
            java.util.function.Consumer<byte[]> pick = bytes -> {
                android.net.Uri uri = android.net.Uri.parse("content://docs/novel" + bytes.length + ".txt");
                org.robolectric.Shadows.shadowOf(activity.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(bytes));
                PhoneLoop.tap(story, "导入 TXT 文件");
                android.content.Intent picker = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
                assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
                activity.onActivityResult(NativeStoryWorld.DOCUMENT_REQUEST, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
            };
            pick.accept("第一章 雾港".getBytes(java.nio.charset.Charset.forName("GBK")));
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(story).contains("文件不是有效的 UTF-8 TXT")));
            pick.accept("第一章 雾港\n夜航\n第二章 归来\n靠岸".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(story).contains("已读取 2 章。保存草稿前不会调用模型。")));
        }
    }

    @Test
    public void authorEditIsKeptOnTheDeviceAndRestoredFromTheDraftList() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/story-worlds/drafts", "{\"ok\":true,\"account_id\":5,\"items\":[]}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            android.view.View story = newAuthor(loop, activity);
            android.widget.TextView caption = (android.widget.TextView) AppTestSupport.findText(story, "书名");
            ((android.widget.EditText) story.findViewById(caption.getLabelFor())).setText("雾港来信");
            PhoneLoop.tap(story, "返回");
            android.app.AlertDialog leave = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            leave.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); // keep and leave
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(story, "书库工具") != null && PhoneLoop.find(story, "故事设定") == null));
            tools(story, 1); // my works
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.tap(story, "世界书草稿")));
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(story, "继续编辑 · 雾港来信 · 本机未同步") != null));
            PhoneLoop.tap(story, "继续编辑 · 雾港来信");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(story).contains("书名\n雾港来信")));
        }
    }

    @Test
    public void draftCheckpointIsWrittenDebouncedListedOpenedAndDeleted() throws Exception {
        MainActivity activity = AppTestSupport.start();
        NativeStoryWorld.Screen screen = NativeStoryWorld.screen(activity, (NativeApiClient) PhoneLoop.get(activity, "nativeApi"));
        java.io.File dir = new java.io.File(activity.getNoBackupFilesDir(), "worldbook-working-v1/7");
        java.util.ArrayList<org.json.JSONObject> nodes = new java.util.ArrayList<>();
        nodes.add(new org.json.JSONObject("{\"title\":\"第一章\"}"));
        Object scope = new Object();
        WorldbookDraftCheckpoint.track(screen, scope, () -> true, 7, "book-1", 2, new org.json.JSONObject("{\"title\":\"雾港\",\"nodes\":[]}"), nodes);
        WorldbookDraftCheckpoint.track(screen, scope, () -> true, 7, "Bad.Id", 2, new org.json.JSONObject(), nodes);
        assertTrue(!new java.io.File(dir, "book-1.2.json").exists()); // debounced
        AppTestSupport.idle(1000);
        assertTrue(new java.io.File(dir, "book-1.2.json").exists());
        java.nio.file.Files.write(new java.io.File(dir, "book-1.03.json").toPath(), "{}".getBytes());
        java.nio.file.Files.write(new java.io.File(dir, "other.4.json").toPath(), "{\"revision\":5,\"draft\":{}}".getBytes());
        java.util.List<WorldbookDraftCheckpoint.Entry> listed = new java.util.ArrayList<>();
        WorldbookDraftCheckpoint.list(activity, 7, listed::addAll);
        org.json.JSONObject[] opened = new org.json.JSONObject[1];
        WorldbookDraftCheckpoint.open(activity, 7, "book-1", 2, value -> opened[0] = value);
        AppTestSupport.idle(300);
        org.junit.Assert.assertEquals(1, listed.size());
        org.junit.Assert.assertEquals("book-1", listed.get(0).id);
        org.junit.Assert.assertEquals("第一章", opened[0].getJSONObject("draft").getJSONArray("nodes").getJSONObject(0).getString("title"));
        boolean[] deleted = new boolean[1];
        WorldbookDraftCheckpoint.delete(activity, 7, "book-1", 2, ok -> deleted[0] = ok);
        AppTestSupport.idle(300);
        assertTrue(deleted[0] && !new java.io.File(dir, "book-1.2.json").exists());
    }

    private static String novel(byte[] bytes, NativeStoryWorldNovelText.Limits limits) {
        try {
            StringBuilder out = new StringBuilder();
            for (NativeStoryWorldNovelText.Chapter c : NativeStoryWorldNovelText.read(new java.io.ByteArrayInputStream(bytes), limits)) {
                NativeStoryWorldNovelText.Chapter v = NativeStoryWorldNovelText.validate(c, limits, 1);
                out.append(v.title).append('=').append(v.source).append(';');
            }
            return out.toString();
        } catch (Exception e) {
            return "! " + e.getMessage();
        }
    }

    @Test
    public void novelTxtIsSplitIntoChaptersWithinLimits() {
        NativeStoryWorldNovelText.Limits limits = new NativeStoryWorldNovelText.Limits(20, 40, 3, 10);
        java.nio.charset.Charset utf8 = java.nio.charset.StandardCharsets.UTF_8;
        assertEquals("序章=楔子;第一章 雾港=夜航;Chapter 2=归来;",
                novel("\uFEFF楔子\r\n第一章 雾港\r\n夜航\r\n  Chapter 2\n归来".getBytes(utf8), limits));
        assertEquals("第 1 章=只有正文;", novel("只有正文".getBytes(utf8), limits));
        assertEquals("! 第 1 章没有正文，请补全。", novel("第1章\n第2章\n正文".getBytes(utf8), limits));
        assertEquals("! 最多导入 3 章。", novel("第1章\na\n第2章\nb\n第3章\nc\n第4章\nd".getBytes(utf8), limits));
        assertTrue(novel("第1章\n一二三四五六七八九十一二三四五六七八九十一".getBytes(utf8), limits).contains("最多 20 字"));
        assertTrue(novel("第1章\n一二三四五六七八九十一二三四五六七八九十\n第2章\n一二三四五六七八九十一二三四五六七八九十\n第3章\n一".getBytes(utf8), limits)
                .contains("第 3 章加入后全书超过"));
        assertEquals("! 文件不是有效的 UTF-8 TXT，请转换编码后重试。", novel("第一章 雾港".getBytes(java.nio.charset.Charset.forName("GBK")), limits));
        assertTrue(novel(new byte[(40 + 3 * 70) * 4 + 4], limits).contains("TXT 文件太大"));
    }

    @Test
    public void theBindingPageReleasesTheBoundBookAndBindsOnePickedFromTheLibrary() throws Exception {
        String base = "/api/story-worlds/personas/p1";
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put(base + "/binding", "{\"ok\":true,\"binding\":{\"revision\":2,\"book\":{\"id\":\"b1\",\"version\":1,\"title\":\"雾港夜航\"}}}");
            loop.answers.put("PUT " + base + "/binding", "{\"ok\":true,\"binding\":{\"revision\":3}}");
            loop.answers.put("/api/story-worlds", "{\"ok\":true,\"items\":[" + BOOK + "],\"total\":1}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            NativeApiClient api = loop.install(activity);
            loop.signIn();
            // the binding page, as ChatHost.manage opens it for a role that is neither the chat's story nor a saved one
            NativeStoryWorld.Screen world = NativeStoryWorld.screen(activity, api);
            world.play("p1", world::close);
            android.view.View page = (android.view.View) PhoneLoop.get(world, "window"); // each page rebuilds its root in here
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("已绑定《雾港夜航》")));
            PhoneLoop.tap(page, "解除绑定");
            android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(PhoneLoop.texts(ask.getWindow().getDecorView()).contains("解除剧情世界书？"));
            ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("PUT " + base + "/binding {\"book_id\":null,\"version\":null,\"revision\":2}")));
            // a book picked in the library's picker mode is read, confirmed and bound to the role
            loop.answers.put("/api/story-worlds/books/", "{\"ok\":true,\"book\":" + BOOK + "}");
            world.play("p1", world::close);
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(page, "更换世界书") != null));
            PhoneLoop.tap(page, "更换世界书");
            assertTrue("the library opens in picker mode", PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("选择世界书") && PhoneLoop.texts(page).contains("雾港夜航\n")));
            PhoneLoop.tap(page, "雾港夜航");
            assertTrue(PhoneLoop.until(3000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != ask));
            android.app.AlertDialog bind = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(PhoneLoop.texts(bind.getWindow().getDecorView()).contains("确认绑定"));
            bind.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("PUT " + base + "/binding {\"book_id\":\"0123456789abcdef0123456789abcdef\",\"version\":0,\"revision\":2}")));
        }
    }

    @Test
    public void theChatHeadersStoryModeButtonEntersTheStoryWhereTwoLinesAreSentAndAnOrdinarySendStaysInTheChat() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/story-worlds/personas/p1/play", PLAY);
            loop.answers.put("POST /api/story-worlds/personas/p1/presence", "{\"ok\":true,\"remaining_seconds\":600}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            loop.signIn();
            Object chat = PhoneLoop.chat(activity, "p1");
            android.view.View root = (android.view.View) PhoneLoop.get(chat, "root");
            assertTrue("the story menu waits for story mode", PhoneLoop.find(root, "世界书更多操作").getVisibility() == android.view.View.GONE);
            android.widget.EditText input = (android.widget.EditText) PhoneLoop.get(chat, "input");
            input.setText("还在吗");
            ((android.view.View) PhoneLoop.get(chat, "send")).performClick();
            assertTrue(PhoneLoop.find((android.view.View) PhoneLoop.get(chat, "messages"), "还在吗") != null);
            assertTrue(PhoneLoop.tap(root, "对话模式"));
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(root).contains("雾从港口升起")));
            for (String line : new String[] {"下船看看", "走向灯塔"}) {
                loop.answers.put("POST /api/story-worlds/personas/p1/talk", "{\"ok\":true,\"user_text\":\"" + line
                        + "\",\"segments\":[{\"speaker\":\"narrator\",\"text\":\"船笛长鸣：" + line + "\"}],\"state\":" + PLAY + "}");
                assertTrue(PhoneLoop.until(3000, input::isEnabled));
                input.setText(line);
                root.findViewWithTag("story-send").performClick();
                assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(root).contains("船笛长鸣：" + line)));
                assertTrue(loop.saw("POST /api/story-worlds/personas/p1/talk?mode=chat") && loop.saw(line));
            }
        }
    }
}
