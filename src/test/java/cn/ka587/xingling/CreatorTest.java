package cn.ka587.xingling;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Creator community: my page as the profile opens it, its studio cards, wallet, inbox and likes summary. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class CreatorTest {
    @Test
    public void profileSurfaceStudioWalletAndInbox() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/community/self-profile", "{\"ok\":true,\"self\":true,\"viewer_id\":42,"
                    + "\"author\":{\"id\":42,\"display_name\":\"雾港作者\",\"bio\":\"写夜航故事\"}}");
            loop.answers.put("/api/creator-studio/summary", "{\"ok\":true,\"account_id\":42,\"availability\":{\"wallet\":false},"
                    + "\"sales\":{\"roles\":{\"sold\":3,\"earned_coins\":120}}}");
            loop.answers.put("/api/creator-studio/portfolio", "{\"ok\":true,\"items\":[{\"id\":5,\"role_name\":\"Mika\",\"price_tokens\":0},"
                    + "{\"id\":6,\"role_name\":\"Ling\",\"price_tokens\":250}]}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            loop.signIn();
            PhoneLoop.call(activity, "showNativeProfile");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("雾港作者")));
            assertTrue(AppTestSupport.shownTexts(activity).contains("写夜航故事"));
            // the studio's role cards, with their price
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("草稿与审核记录|Mika|免费|Ling|250 星灵币")));
            PhoneLoop.tap(PhoneLoop.top(), "创作者收益");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("已售出 3 张角色卡")));
            PhoneLoop.tap(PhoneLoop.top(), "进入收益钱包");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("当前服务端尚未开通收益钱包")));
            android.app.Dialog community = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            community.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            community.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            AppTestSupport.idle();
            // the inbox entry: conversations with their unread badge, a peer without id left out
            loop.answers.put("/api/mobile/community/messages", "{\"ok\":true,\"items\":[{\"peer\":{\"id\":7,\"display_name\":\"夜航船长\"},"
                    + "\"unread\":120,\"last_message\":\"明晚见\"},{\"peer\":{\"id\":0,\"display_name\":\"无名\"}}]}");
            PhoneLoop.tap(PhoneLoop.top(), "消息");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.texts(PhoneLoop.top()).contains("明晚见")));
            String inbox = PhoneLoop.texts(PhoneLoop.top());
            assertTrue(inbox, inbox.contains("夜航船长") && inbox.contains("99+") && !inbox.contains("无名"));
        }
    }

    @Test
    public void likesTileOpensTheReceivedLikesSummary() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/community/self-profile", "{\"ok\":true,\"self\":true,\"viewer_id\":42,"
                    + "\"received_likes\":{\"roles\":3,\"worlds\":12345},\"author\":{\"id\":42,\"display_name\":\"雾港作者\"}}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            loop.signIn();
            PhoneLoop.call(activity, "showNativeProfile");
            assertTrue(PhoneLoop.until(3000, () -> PhoneLoop.find(PhoneLoop.top(), "点赞，12348") != null));
            PhoneLoop.tap(PhoneLoop.top(), "点赞，");
            String likes = PhoneLoop.texts(PhoneLoop.top());
            assertTrue(likes, likes.contains("获赞\n我共获得 1万 个赞\n角色卡：3\n世界书：1万"));
        }
    }
}
