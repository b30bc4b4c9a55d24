package cn.ka587.xingling;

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
}
