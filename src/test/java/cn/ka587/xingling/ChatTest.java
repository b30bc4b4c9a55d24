package cn.ka587.xingling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Chat jobs: the chat tab, the chat screen and chat notifications, reached from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class ChatTest {

    @Test
    public void chatTabListsReadableConversationsOpensAChatAndContacts() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/conversations", "{\"conversations\":[{\"persona_id\":\"p1\",\"persona_name\":\"Mika\","
                    + "\"unread\":2,\"last_message\":{\"role\":\"assistant\",\"content\":\"hi there\"}},{\"persona_id\":\"\"}]}");
            MainActivity a = AppTestSupport.startInNativeApp();
            AppTestSupport.tab(a, "chat");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(AppTestSupport.topScreen(a), "和Mika聊天，2 条未读") != null));
            assertTrue(PhoneLoop.texts(AppTestSupport.topScreen(a)).contains("hi there"));
            PhoneLoop.tap(AppTestSupport.topScreen(a), "和Mika聊天");
            Object chat = PhoneLoop.get(a, "nativeChatScreen");
            assertEquals("p1", PhoneLoop.get(chat, "personaId"));
            PhoneLoop.call(chat, "destroy");
            AppTestSupport.tab(a, "chat");
            AppTestSupport.click(AppTestSupport.topScreen(a), "通讯录");
            assertEquals("contacts", PhoneLoop.get(a, "activeNativeTab"));
        }
    }

    @Test
    public void chatTabAndContactsShowTheAccountsDirectorySnapshotWhileTheServerFailsAndTheChatTabSavesWhatItReads() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
            NativeChatBackground.setActiveUser(app, "7");
            NativeDirectoryCache.saveConversations(app, new org.json.JSONArray("[{\"persona_id\":\"p1\",\"persona_name\":\"Mika\"}]"));
            NativeDirectoryCache.savePersonas(app, new org.json.JSONArray("[{\"id\":\"p2\",\"name\":\"Ling\"}]"));
            MainActivity a = AppTestSupport.startInNativeApp();
            AppTestSupport.tab(a, "chat"); // the loopback answers every read with a 404
            Object list = PhoneLoop.get(a, "nativeChatList");
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("GET /api/conversations") && !(boolean) ReflectionHelpers.getField(list, "loading")));
            assertNotNull(PhoneLoop.find(AppTestSupport.topScreen(a), "和Mika聊天"));
            AppTestSupport.tab(a, "contacts");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(a).contains("角色读取失败，点击重试")));
            assertTrue(AppTestSupport.shownTexts(a).contains("Ling"));
            loop.answers.put("/api/conversations", "{\"conversations\":[{\"persona_id\":\"p3\",\"persona_name\":\"Nova\"}]}");
            AppTestSupport.tab(a, "chat");
            assertTrue(PhoneLoop.until(3000, () -> NativeDirectoryCache.conversations(a).toString().contains("Nova")));
        }
    }

    /** Opens p1 through MainActivity with the loopback signed in; returns the chat screen. */
    static Object openChat(MainActivity a, PhoneLoop loop) throws Exception {
        loop.install(a);
        loop.signIn();
        return PhoneLoop.chat(a, "p1");
    }

    @Test
    public void sendGoesToTheClientsErrorPathKeepsThePendingRowAndTheNextOpenRestoresItFromTheLocalCache() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity a = AppTestSupport.startInNativeApp();
            Object chat = openChat(a, loop);
            ((android.widget.EditText) PhoneLoop.get(chat, "input")).setText("hello loop");
            ((View) PhoneLoop.get(chat, "send")).performClick();
            android.widget.TextView waiting = (android.widget.TextView) PhoneLoop.get(PhoneLoop.get(chat, "activeMessage"), "waiting");
            assertTrue(PhoneLoop.until(3000, () -> waiting.getText().toString().startsWith("未能确认消息送达")));
            String kept = PhoneLoop.get(chat, "latestMessages").toString();
            assertTrue(kept, kept.contains("\"content\":\"hello loop\"") && kept.contains("_native_pending"));
            Object again = PhoneLoop.chat(a, "p1");
            assertTrue(again != chat);
            assertTrue("restored from the history cache", PhoneLoop.get(again, "latestMessages").toString().contains("hello loop"));
            assertNotNull(PhoneLoop.find((View) PhoneLoop.get(again, "messages"), "hello loop"));
        }
    }

    /** Writes rows into the chat's local history archive (as a previous visit left it), then reopens the chat. */
    static Object seeded(MainActivity a, PhoneLoop loop, String rows) throws Exception {
        Object chat = openChat(a, loop);
        NativeChatLocalArchive.write(chat, NativeChatHistoryCache.key(chat), rows);
        return PhoneLoop.chat(a, "p1");
    }

    static final String ROWS = "[{\"id\":\"m1\",\"role\":\"user\",\"content\":\"are you there\",\"timestamp\":\"2026-12-01T10:00:00Z\"},"
            + "{\"id\":\"m2\",\"role\":\"assistant\",\"content\":\"always here\",\"timestamp\":\"2026-12-01T10:00:05Z\"}]";

    @Test
    public void aTurnShowsNoMoreAssistantRowsThanTheReplyLimit() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity a = AppTestSupport.startInNativeApp();
            StringBuilder rows = new StringBuilder("[{\"id\":\"u1\",\"role\":\"user\",\"content\":\"tell me more\",\"timestamp\":\"2026-12-01T10:00:00Z\"}");
            for (int i = 10; i <= 20; i++) rows.append(",{\"id\":\"r").append(i).append("\",\"role\":\"assistant\",\"content\":\"part ").append(i)
                    .append("\",\"timestamp\":\"2026-12-01T10:00:").append(i).append("Z\"}");
            View messages = (View) PhoneLoop.get(seeded(a, loop, rows + "]"), "messages");
            // the persona's settings read is a hidden path here, so the chat keeps its limit of ten rows a turn
            assertNotNull(PhoneLoop.find(messages, "part 19"));
            assertEquals(null, PhoneLoop.find(messages, "part 20"));
        }
    }

    @Test
    public void toolsDialogShowsItsTilesAndTheTransferDialogRefusesAnAmountUnderTheMinimum() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        Object chat = PhoneLoop.chat(a, "p1");
        assertTrue(PhoneLoop.tap((View) PhoneLoop.get(chat, "root"), "更多功能"));
        String tiles = PhoneLoop.texts(PhoneLoop.top());
        for (String tile : new String[] {"相册", "相机", "转账", "语音电话", "链接微信"}) assertTrue(tile, tiles.contains(tile));
        PhoneLoop.tap(PhoneLoop.top(), "转账");
        View transfer = PhoneLoop.top();
        assertTrue(PhoneLoop.texts(transfer).contains("最低 0.01"));
        List<EditText> fields = new ArrayList<>();
        collectEdits(transfer, fields);
        fields.get(0).setText("0.00");
        fields.get(1).setText("coffee");
        PhoneLoop.tap(transfer, "确认转账");
        assertEquals("最低转账金额为 0.01 聊天余额", ShadowToast.getTextOfLatestToast());
        assertTrue("the dialog stays for a new amount", AppTestSupport.dialog() != null);
    }

    private static void collectEdits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectEdits(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    private static PopupWindow longPress(Object chat, String text) throws Exception {
        View v = PhoneLoop.find((View) PhoneLoop.get(chat, "messages"), text);
        while (!v.isLongClickable()) v = (View) v.getParent();
        assertTrue(v.performLongClick());
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void messageLongPressCopiesDeletesAndStartsMultiSelect() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity a = AppTestSupport.startInNativeApp();
            Object chat = seeded(a, loop, ROWS);
            PopupWindow menu = longPress(chat, "always here");
            PhoneLoop.tap(menu.getContentView(), "复制");
            ClipboardManager clip = (ClipboardManager) a.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            assertTrue(String.valueOf(clip.getPrimaryClip().getItemAt(0).getText()).contains("always here"));
            PhoneLoop.tap(longPress(chat, "always here").getContentView(), "多选");
            assertTrue("multi-select shows its bar", PhoneLoop.texts(a.getWindow().getDecorView()).contains("删除"));
            PhoneLoop.call(PhoneLoop.get(a, "nativeChatScreen"), "destroy");
            chat = PhoneLoop.chat(a, "p1");
            PhoneLoop.tap(longPress(chat, "always here").getContentView(), "删除");
            assertEquals("deleted here while the server is out of reach", "已在本机删除，云端暂未同步", ShadowToast.getTextOfLatestToast());
            assertEquals(null, PhoneLoop.find((View) PhoneLoop.get(chat, "messages"), "always here"));
        }
    }

    @Test
    public void imageStagingRefusesATenthImageAndAnOversizeFile() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        Object chat = PhoneLoop.chat(a, "p1");
        List<Uri> ten = new ArrayList<>();
        for (int i = 0; i < 10; i++) ten.add(Uri.parse("content://media/external/images/media/" + i));
        NativeChatAttachments.stageAll(chat, ten);
        assertEquals("每条消息最多9张图片，请减少所选图片", ShadowToast.getTextOfLatestToast());
        Uri big = Uri.parse("content://media/external/images/media/big");
        org.robolectric.Shadows.shadowOf(a.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[10 * 1024 * 1024 + 1]));
        NativeChatAttachments.stageAll(chat, java.util.Collections.singletonList(big));
        assertTrue(PhoneLoop.until(3000, () -> "单张图片最多10MB，每条消息合计最多30MB".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void outfitLayerTakesTheChosenActiveOutfit() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            loop.files.put("/api/creator-studio/personas/p1/default-poster", png.toByteArray());
            loop.answers.put("/api/creator-studio/personas/p1/appearance", "{\"preference\":{\"enabled\":true,\"outfit_id\":7},"
                    + "\"default_poster\":\"/api/creator-studio/personas/p1/default-poster?v=1\",\"active\":{\"id\":7,\"form\":\"static\"}}");
            MainActivity a = AppTestSupport.startInNativeApp();
            Object chat = openChat(a, loop);
            Object outfit = PhoneLoop.get(chat, "outfitChat");
            assertNotNull(outfit);
            // the window never becomes visible under Robolectric (forcing it loops the choreographer), so the layer holds
            // the chosen outfit until it shows
            assertTrue(PhoneLoop.until(3000, () -> { try { return Long.valueOf(7).equals(PhoneLoop.get(outfit, "outfit")); } catch (Exception e) { return false; } }));
            assertEquals(Boolean.FALSE, PhoneLoop.get(outfit, "roleDisabled"));
        }
    }

    @Test
    public void outfitReadInFlightSurvivesAMotionSettingChange() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity a = AppTestSupport.startInNativeApp();
            Object chat = openChat(a, loop);
            Object outfit = PhoneLoop.get(chat, "outfitChat");
            loop.answers.put("/api/creator-studio/personas/p1/appearance", "{\"preference\":{\"enabled\":true,\"outfit_id\":7},\"active\":{\"id\":7,\"form\":\"static\"}}");
            // the outfit page asks the chat to read again, and the motion setting changes before the answer lands
            NativeOutfitChat.refresh((NativeApiClient) PhoneLoop.get(chat, "api"), "p1", false);
            ((android.database.ContentObserver) PhoneLoop.get(outfit, "motion")).onChange(false);
            assertTrue(PhoneLoop.until(3000, () -> { try { return Long.valueOf(7).equals(PhoneLoop.get(outfit, "outfit")); } catch (Exception e) { return false; } }));
            assertEquals(Boolean.FALSE, PhoneLoop.get(outfit, "roleDisabled"));
        }
    }

    @Test
    public void readReceiptAtTheBottomClearsTheChatListBadge() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/conversations", "{\"conversations\":[{\"persona_id\":\"p1\",\"persona_name\":\"Mika\",\"unread\":1}]}");
            loop.answers.put("POST /api/commercial/chat-unread", "{\"ok\":true,\"persona_id\":\"p1\",\"unread\":0}");
            MainActivity a = AppTestSupport.startInNativeApp();
            AppTestSupport.tab(a, "chat");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(AppTestSupport.topScreen(a), "1 条未读") != null));
            Object list = PhoneLoop.get(a, "nativeChatList");
            Object chat = seeded(a, loop, ROWS);
            PhoneLoop.set(list, "api", PhoneLoop.get(chat, "api"));
            PhoneLoop.focus(a);
            assertTrue(PhoneLoop.until(3000, () -> loop.saw("POST /api/commercial/chat-unread")));
            AppTestSupport.idle();
            assertNotNull(PhoneLoop.find((View) PhoneLoop.get(list, "root"), "和Mika聊天"));
            assertEquals(null, PhoneLoop.find((View) PhoneLoop.get(list, "root"), "条未读"));
        }
    }

    @Test
    public void notificationsScheduleThePeriodicAndOneOffWorkWhichStopsCleanlyWithoutASession() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        if (!WorkManager.isInitialized()) WorkManager.initialize(a, new androidx.work.Configuration.Builder().build());
        ChatNotificationWorker.schedule(a);
        WorkManager work = WorkManager.getInstance(a);
        assertEquals(1, work.getWorkInfosForUniqueWork("xingling-character-message-poll").get().size());
        List<WorkInfo> once = work.getWorkInfosForUniqueWork("xingling-character-message-check").get();
        assertEquals(1, once.size());
        // the worker itself (as WorkManager runs it once the network constraint holds): no session, a clean stop
        ChatNotificationWorker worker = new ChatNotificationWorker(a, new androidx.work.WorkerParameters(once.get(0).getId(),
                androidx.work.Data.EMPTY, java.util.Collections.emptyList(), new androidx.work.WorkerParameters.RuntimeExtras(),
                1, 0, Runnable::run, null, null, null, null));
        assertEquals(androidx.work.ListenableWorker.Result.success(), worker.doWork());
        ChatNotificationWorker.cancel(a);
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("xingling-character-message-poll").get().get(0).getState());
    }

    @Test
    public void stagingRefusesAFileOutsideTheContentProviderAndAFileOfNoImageType() throws Exception {
        MainActivity a = AppTestSupport.startInNativeApp();
        Object chat = PhoneLoop.chat(a, "p1");
        NativeChatAttachments.stageAll(chat, java.util.Collections.singletonList(Uri.parse("file:///sdcard/a.png")));
        assertTrue(PhoneLoop.until(3000, () -> "请选择系统相册或文件中的图片".equals(ShadowToast.getTextOfLatestToast())));
        Uri text = Uri.parse("content://media/external/file/9");
        org.robolectric.Shadows.shadowOf(a.getContentResolver()).registerInputStream(text, new ByteArrayInputStream("plain words".getBytes()));
        NativeChatAttachments.stageAll(chat, java.util.Collections.singletonList(text));
        // the decoder here reports bounds without a type: the type rule refuses it
        assertTrue(PhoneLoop.until(3000, () -> "此格式暂不支持，请转换为JPG或PNG".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("nothing staged", 0, ((java.util.List<?>) PhoneLoop.get(org.robolectric.util.ReflectionHelpers.callStaticMethod(NativeChatAttachments.class, "draft",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Object.class, chat)), "photos")).size());
    }

    @Test
    public void outfitPlayerFailsAMissingClipAtOnceAndAClipWithoutAFirstFrameAfterItsDeadline() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity a = AppTestSupport.startInNativeApp();
            Object outfit = PhoneLoop.get(openChat(a, loop), "outfitChat");
            NativeOutfitPlayer player = (NativeOutfitPlayer) PhoneLoop.get(outfit, "player");
            android.widget.FrameLayout stage = (android.widget.FrameLayout) PhoneLoop.get(player, "stage");
            int[] failed = {0};
            player.play(new java.io.File(a.getCacheDir(), "gone.mp4"), false, () -> { }, () -> { }, () -> failed[0]++);
            assertEquals(1, failed[0]);
            java.io.File clip = new java.io.File(a.getCacheDir(), "clip.mp4");
            java.nio.file.Files.write(clip.toPath(), new byte[64]);
            int before = stage.getChildCount();
            player.play(clip, true, () -> { }, () -> { }, () -> failed[0]++);
            assertEquals(before + 1, stage.getChildCount());
            org.robolectric.shadows.ShadowLooper.idleMainLooper(9, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals("no first frame in 8.5 s", 2, failed[0]);
            assertEquals(before, stage.getChildCount());
        }
    }

    @Test
    public void outfitPageFromTheChatToolsShowsItsLoadErrorWithARetryThenTheAppearance() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            MainActivity a = AppTestSupport.startInNativeApp();
            Object chat = openChat(a, loop);
            assertTrue(PhoneLoop.tap((View) PhoneLoop.get(chat, "root"), "更多功能"));
            assertTrue(PhoneLoop.tap(PhoneLoop.top(), "背景装扮"));
            View page = PhoneLoop.top(); // the creator pages' sheet; "not here" is the loopback's 404 error, shown as the page's own
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("背景装扮\nnot here\n重新加载")));
            loop.answers.put("/api/creator-studio/personas/p1/appearance", "{\"name\":\"Mika\",\"origin\":\"official\"}");
            PhoneLoop.tap(page, "重新加载");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(page).contains("Mika的背景装扮")));
            assertTrue(PhoneLoop.texts(page).contains("这是官方角色。可查看装扮，不能修改官方素材。"));
        }
    }

    /** The chat's image slot once the media gallery has bound it (tagged with its entry). */
    private static View boundImage(View v) {
        if (v instanceof android.widget.ImageView && v.getTag() instanceof String) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View hit = boundImage(((android.view.ViewGroup) v).getChildAt(i));
            if (hit != null) return hit;
        }
        return null;
    }

    @Test
    public void aChatImageOpensTheViewerAndTheGalleryWhichFilterOpenAnItemAndClose() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            loop.files.put("/media/p1/a.png", png.toByteArray());
            MainActivity a = AppTestSupport.startInNativeApp();
            Object chat = seeded(a, loop, "[{\"id\":\"m1\",\"role\":\"assistant\",\"timestamp\":\"2026-12-01T10:00:00Z\","
                    + "\"content\":[{\"type\":\"image_url\",\"image_url\":{\"url\":\"" + loop.base() + "/media/p1/a.png\"}}]}]");
            View messages = (View) PhoneLoop.get(chat, "messages"), image[] = {null};
            assertTrue(PhoneLoop.until(4000, () -> (image[0] = boundImage(messages)) != null));
            image[0].performClick();
            // the viewer's 250 ms ticker runs while it shows; app time passes in steps (idleFor) and the viewer settles
            assertTrue(PhoneLoop.until(4000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("本地原文件可用")));
            android.app.Dialog viewer = AppTestSupport.dialog();
            PhoneLoop.tap(PhoneLoop.top(), "全部图片与视频");
            android.app.Dialog gallery = AppTestSupport.dialog();
            assertTrue(!viewer.isShowing() && PhoneLoop.until(3000, () -> PhoneLoop.find(PhoneLoop.top(), " 图片") != null));
            PhoneLoop.tap(PhoneLoop.top(), "视频");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(PhoneLoop.top(), " 图片") == null));
            PhoneLoop.tap(PhoneLoop.top(), "图片");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(PhoneLoop.top(), " 图片") != null));
            PhoneLoop.tap(PhoneLoop.top(), " 图片");
            assertTrue(PhoneLoop.until(4000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("本地原文件可用")));
            PhoneLoop.tap(PhoneLoop.top(), "关闭全屏预览");
            assertTrue(AppTestSupport.dialog() == null && gallery.isShowing());
            gallery.onBackPressed();
            assertTrue(!gallery.isShowing());
        }
    }
}
