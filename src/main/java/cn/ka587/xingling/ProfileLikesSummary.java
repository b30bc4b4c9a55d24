package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/** The likes sheet behind the "获赞" count of a profile. */
final class ProfileLikesSummary {
    private ProfileLikesSummary() {}

    /** The settings profile: the total, and a way to the works that earned it. */
    static void show(Context context, View anchor, String name, long likes, Runnable openWorks) {
        if (anchor != null && !anchor.isAttachedToWindow()) return;
        CreatorTheme theme = new CreatorTheme();
        String owner = name == null || name.isEmpty() ? "我" : name;
        String message = likes < 0 ? "获赞统计暂不可用，请稍后再看。"
                : owner + "公开的作品共获得 " + NativeProfileView.compactCount(likes) + " 个赞。";
        CreatorCommunityChrome.showGiftConfirmation(CreatorCommunityChrome.giftBuilder(context, theme)
                .setTitle("获赞")
                .setMessage(message)
                .setNegativeButton("关闭", null)
                .setPositiveButton("查看作品", (dialog, which) -> openWorks.run()), theme);
    }

    /** Received likes split into role cards and world books. */
    static void showReceived(Context context, View anchor, String name, CreatorReceivedLikes likes) {
        if (anchor != null && !anchor.isAttachedToWindow()) return;
        CreatorTheme theme = new CreatorTheme();
        String owner = name == null || name.isEmpty() ? "我" : name;
        StringBuilder message = new StringBuilder();
        if (likes == null || likes.total < 0) {
            message.append("获赞统计暂不可用，请稍后再看。");
        } else {
            message.append(owner).append("共获得 ").append(NativeProfileView.compactCount(likes.total)).append(" 个赞");
            message.append("\n角色卡：").append(likes.roles < 0 ? "—" : NativeProfileView.compactCount(likes.roles));
            message.append("\n世界书：").append(likes.worlds < 0 ? "—" : NativeProfileView.compactCount(likes.worlds));
            if (!likes.complete()) message.append("\n\n部分统计暂不可用。");
        }
        AlertDialog.Builder builder = CreatorCommunityChrome.giftBuilder(context, theme)
                .setTitle("获赞").setMessage(message.toString()).setPositiveButton("关闭", null);
        CreatorCommunityChrome.showGiftConfirmation(builder, theme);
    }
}
