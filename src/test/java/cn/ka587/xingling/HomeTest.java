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
    public void homeComposerWaitsForARoleBeforeAPhoto() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        AppTestSupport.tab(a, "home");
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
}
