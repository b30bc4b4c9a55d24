package cn.ka587.xingling;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Creator community: my page as the profile tab opens it, and the wallet behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneLoop.ShadowApi.class)
public class CreatorTest {
    @Test
    public void profileSurfaceShowsOwnPageAndOpensWallet() throws Exception {
        try (PhoneLoop loop = new PhoneLoop()) {
            loop.answers.put("/api/mobile/community/self-profile", "{\"ok\":true,\"self\":true,\"viewer_id\":42,"
                    + "\"author\":{\"id\":42,\"display_name\":\"雾港作者\",\"bio\":\"写夜航故事\"}}");
            loop.answers.put("/api/creator-studio/summary", "{\"ok\":true,\"account_id\":42,\"availability\":{\"wallet\":false},"
                    + "\"sales\":{\"roles\":{\"sold\":3,\"earned_coins\":120}}}");
            MainActivity activity = AppTestSupport.startInNativeApp();
            loop.install(activity);
            loop.signIn();
            PhoneLoop.call(activity, "showNativeProfile");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("雾港作者")));
            assertTrue(AppTestSupport.shownTexts(activity).contains("写夜航故事"));
            PhoneLoop.tap(PhoneLoop.top(), "创作者收益");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("已售出 3 张角色卡")));
            PhoneLoop.tap(PhoneLoop.top(), "进入收益钱包");
            assertTrue(PhoneLoop.until(3000, () -> AppTestSupport.shownTexts(activity).contains("当前服务端尚未开通收益钱包")));
        }
    }
}
