package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Story world: opened from the discover menu and as MainActivity opens it, its library and plaza. */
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
}
