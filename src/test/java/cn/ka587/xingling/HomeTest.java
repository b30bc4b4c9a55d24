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

/** Home-tab pieces and the memory story, reached from MainActivity. */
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

    /** The home tab with card 7 from the feed, its window focused as the system gives it; returns the home screen. */
    static Object homeWithCard(MainActivity a, PhoneLoop loop) throws Exception {
        // no web page is playing (the WebView holds a blank page), so home shows at once when the tab comes back to it
        ((android.webkit.WebView) PhoneLoop.get(a, "webView")).loadUrl("about:blank");
        AppTestSupport.tab(a, "discover");
        AppTestSupport.tab(a, "home");
        // window focus only: made visible too, the home's drawing loops the choreographer
        org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowViewRootImpl>extract(a.getWindow().getDecorView().getViewRootImpl()).callWindowFocusChanged(true);
        Object home = PhoneLoop.get(a, "nativeMarketplace");
        Object input = PhoneLoop.get(home, "homeInput");
        assertTrue("the feed's card makes the composer ready", PhoneLoop.until(3000, () -> { try { return (Boolean) PhoneLoop.call(input, "ready"); } catch (Exception e) { return false; } }));
        return home;
    }

    /** Holds the home mic past the long-press timeout (the recorder then runs), then lifts the finger at x on it or off it. */
    static void hold(Object input, float x) throws Exception {
        View mic = (View) PhoneLoop.get(input, "mic");
        VoiceTest.touch(mic, android.view.MotionEvent.ACTION_DOWN);
        AppTestSupport.idle(1000); // a capture under 255 ms would be dropped
        assertTrue(((TextView) PhoneLoop.get(input, "status")).getText().toString().startsWith("正在录音"));
        java.nio.file.Files.write(((java.io.File) PhoneLoop.get(input, "recording")).toPath(), new byte[256]); // what the microphone took
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, 10, 0);
        mic.dispatchTouchEvent(up);
        up.recycle();
    }

    static final String FEED = "{\"ok\":true,\"viewer_user_id\":5,\"items\":[{\"id\":7,\"name\":\"Mika\"}]}";

    @Test
    public void composerSendsTypedTextAndAHeldVoiceTranscriptToTheHiddenPreviewWhoseFailureShows() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/marketplace/feed", FEED);
            loop.answers.put("/api/voice/transcribe", "{\"text\":\"hi by voice\"}");
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            MainActivity a = AppTestSupport.startInNativeApp();
            Object home = homeWithCard(a, loop);
            View messages = (View) PhoneLoop.get(home, "messages");
            ((TextView) PhoneLoop.get(home, "input")).setText("hello home");
            ((View) PhoneLoop.get(home, "send")).performClick();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(messages).contains("hello home\n在线体验暂时不可用，请稍后重试")));
            hold(PhoneLoop.get(home, "homeInput"), 10);
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/voice/transcribe")));
            assertTrue("the transcript is sent as the next message", PhoneLoop.until(3000, () -> PhoneLoop.texts(messages).contains("hi by voice\n在线体验暂时不可用，请稍后重试")));
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // decodes the picked photo for real
    public void aGalleryPhotoIsStagedInTheDraftAndItsSendKeepsItWhenThePreviewCannotConnect() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/marketplace/feed", FEED);
            MainActivity a = AppTestSupport.startInNativeApp();
            Object home = homeWithCard(a, loop);
            Object input = PhoneLoop.get(home, "homeInput");
            ((View) PhoneLoop.get(input, "plus")).performClick();
            AppTestSupport.idle();
            org.robolectric.Shadows.shadowOf((android.app.AlertDialog) AppTestSupport.dialog()).clickOnItem(0); // 从相册选择
            AppTestSupport.idle();
            android.content.Intent pick = org.robolectric.Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
            // the picked photo, served as the camera's is, through the app's own file provider
            java.io.File file = new java.io.File(new java.io.File(a.getCacheDir(), "chat-camera"), "picked.png");
            file.getParentFile().mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            android.net.Uri photo = androidx.core.content.FileProvider.getUriForFile(a, a.getPackageName() + ".files", file);
            org.robolectric.Shadows.shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(photo));
            Object draft = PhoneLoop.get(input, "photos");
            TextView state = (TextView) PhoneLoop.get(draft, "state");
            assertTrue(PhoneLoop.until(3000, () -> "照片待发送".contentEquals(state.getText())));
            assertEquals("a staged photo takes the mic's place with send", View.GONE, ((View) PhoneLoop.get(input, "mic")).getVisibility());
            ((View) PhoneLoop.get(home, "send")).performClick();
            assertTrue(PhoneLoop.until(3000, () -> "连接失败，照片仍在草稿".contentEquals(state.getText())));
            assertEquals(Boolean.TRUE, PhoneLoop.call(draft, "hasImage"));
        }
    }

    @Test
    public void aHomeHoldLiftedOffTheMicCancelsAndAPlaceholderTranscriptOrAnUnreachableServiceSendsNothing() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/marketplace/feed", FEED);
            loop.answers.put("/api/voice/transcribe", "{\"text\":\"[语音消息]\"}");
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
            MainActivity a = AppTestSupport.startInNativeApp();
            Object home = homeWithCard(a, loop);
            Object input = PhoneLoop.get(home, "homeInput");
            TextView status = (TextView) PhoneLoop.get(input, "status");
            hold(input, -200);
            assertEquals("已取消录音", status.getText().toString());
            assertTrue(!loop.saw("/api/voice/transcribe"));
            hold(input, 10);
            assertTrue(PhoneLoop.until(3000, () -> "未识别到文字".contentEquals(status.getText())));
            PhoneLoop.current = null; // the hidden host again: the upload cannot leave the app
            hold(input, 10);
            assertTrue(PhoneLoop.until(3000, () -> "语音识别暂不可用，请重试".contentEquals(status.getText())));
            assertEquals("nothing was sent", null, PhoneLoop.find((View) PhoneLoop.get(home, "messages"), "语音"));
        }
    }

    @Test(timeout = 60000)
    public void homeSearchShowsRecommendationsThenPartialResultsAndOpensAFoundCardInTheCommunity() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/marketplace/feed", FEED);
            loop.answers.put("/api/mobile/community/browse", "{\"ok\":true,\"items\":[{\"id\":8,\"name\":\"Luna\",\"author_name\":\"kai\"}]}");
            MainActivity a = AppTestSupport.startInNativeApp();
            Object home = homeWithCard(a, loop);
            android.view.ViewGroup host = (android.view.ViewGroup) ((View) PhoneLoop.get(home, "speaker")).getParent();
            for (int i = 0; i < host.getChildCount(); i++) if ("搜索".contentEquals(String.valueOf(host.getChildAt(i).getContentDescription()))) host.getChildAt(i).performClick();
            Object search = PhoneLoop.get(home, "homeSearch");
            android.app.Dialog dialog = (android.app.Dialog) PhoneLoop.get(search, "dialog");
            View page = dialog.getWindow().getDecorView();
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("发现角色") && PhoneLoop.find(page, "Luna，角色卡，@kai") != null));
            assertTrue(loop.saw("GET /api/mobile/community/browse?random=1"));
            ((TextView) PhoneLoop.get(search, "input")).setText("雾");
            // the books (no account) and the users (404) fail; the found role still shows
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("部分结果暂不可用")));
            assertTrue(loop.saw("/api/mobile/community/browse?q=%E9%9B%BE") && loop.saw("/api/story-worlds/square?scope=community&q=%E9%9B%BE")
                    && loop.saw("/api/mobile/community/profiles/search?q=%E9%9B%BE"));
            org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowViewRootImpl>extract(page.getViewRootImpl()).callWindowFocusChanged(true);
            AppTestSupport.idle(100);
            assertTrue(PhoneLoop.tap(page, "Luna，角色卡"));
            assertTrue("the card opens as a community listing", PhoneLoop.until(3000, () -> loop.saw("GET /api/mobile/community/listings/8")
                    && PhoneLoop.texts(PhoneLoop.top()).contains("Luna")));
        }
    }
}
