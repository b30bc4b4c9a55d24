package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Issue 4, home-tab pieces and the memory story, reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class HomeTest {

    @Test(timeout = 60000)
    public void memoryStoryOpensItsChartAndPagesInTheRestOfTheMemories() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/personas/p1/memory-story", "{\"enabled\":true,\"memory_total\":3,\"memories\":["
                    + "{\"id\":1,\"summary\":\"first walk\",\"created_at\":\"2026-11-01\"},{\"id\":2,\"summary\":\"rainy day\"}],"
                    + "\"chat_messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}");
            MainActivity a = AppTestSupport.startInNativeApp();
            loop.install(a);
            a.openMemoryStory("p1");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.dialog() != null && PhoneLoop.texts(PhoneLoop.top()).contains("连线")));
            assertTrue("the rest of the memories is read page by page", PhoneLoop.until(3000, () -> loop.saw("GET /api/personas/p1/memory-story?offset=2&limit=")));
        }
    }

    @Test
    public void homeSwitchIsMarkedAndTheComposerWaitsForARoleBeforeAPhoto() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        AppTestSupport.tab(a, "home");
        // the selected home cell carries the switch mark and its description
        assertEquals(org.robolectric.util.ReflectionHelpers.getStaticField(NativeHomeSwitch.class, "OPEN"), a.findViewById(R.id.nav_square).getContentDescription());
        Object home = PhoneLoop.get(PhoneLoop.get(a, "nativeMarketplace"), "homeInput");
        ((View) PhoneLoop.get(home, "plus")).performClick();
        assertEquals("角色还未就绪，请稍后重试", ((TextView) PhoneLoop.get(home, "status")).getText().toString());
    }

    @Test
    public void memoryStoryReportsAClosedFeatureAndAnUnreachableServer() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        a.openMemoryStory("p1"); // the hidden base leaves the path unreachable
        assertTrue(PhoneLoop.until(3000, () -> "暂时无法打开回忆，请稍后再试".equals(ShadowToast.getTextOfLatestToast())));
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/personas/p1/memory-story", "{\"enabled\":false}");
            a.openMemoryStory("p1");
            assertTrue(PhoneLoop.until(3000, () -> "回忆功能暂未开启".equals(ShadowToast.getTextOfLatestToast())));
        }
    }

    @Test
    public void worldbookDraftsListTheAccountsCloudDraftsAndOpenOneInTheAuthor() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/story-worlds/drafts/d1", "{\"account_id\":5,\"draft\":{\"title\":\"Star sea\"},\"entry\":{\"id\":\"d1\",\"revision\":1}}");
            loop.answers.put("/api/story-worlds/drafts", "{\"account_id\":5,\"items\":[{\"id\":\"d1\",\"title\":\"Star sea\",\"revision\":1}]}");
            MainActivity a = AppTestSupport.startInNativeApp();
            NativeApiClient api = loop.install(a);
            loop.signIn();
            NativeStoryWorld.open(a, api);
            AppTestSupport.idle();
            Object world = PhoneLoop.call(NativeStoryWorld.class, "screen", a, api);
            PhoneLoop.call(world, "workingDrafts", (Runnable) () -> { });
            View body = (View) PhoneLoop.get(world, "body");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(body, "继续编辑 · Star sea") != null));
            PhoneLoop.tap(body, "继续编辑 · Star sea");
            assertTrue("the draft opens in the author", PhoneLoop.until(3000, () -> { try { String t = PhoneLoop.texts((View) PhoneLoop.get(world, "root"));
                return t.contains("书名\nStar sea") && t.contains("保存草稿"); } catch (Exception e) { return false; } }));
        }
    }
}
