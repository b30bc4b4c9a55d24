package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The message entry of the profile and the unread badge of friend rows. */
final class CreatorInboxEntry {
    private CreatorInboxEntry() {}

    /** A small round counter; hidden until count gives it a positive number. */
    static TextView badge(Context context) {
        CreatorTheme theme = new CreatorTheme();
        TextView badge = CreatorGlass.label(context, "", 11, Color.WHITE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(CreatorGlass.dp(context, 20));
        badge.setMinHeight(CreatorGlass.dp(context, 20));
        badge.setPaddingRelative(CreatorGlass.dp(context, 5), 0, CreatorGlass.dp(context, 5), 0);
        badge.setBackground(CreatorGlass.round(context, theme.accent, 10, 0));
        badge.setVisibility(View.GONE);
        return badge;
    }

    /** Shows the unread count, "99+" above 99, and hides the badge at zero. */
    static void count(TextView badge, int unread) {
        badge.setText(unread > 99 ? "99+" : String.valueOf(Math.max(0, unread)));
        badge.setContentDescription(unread > 0 ? unread + " 条未读消息" : null);
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /** A "消息" button with the inbox dot; it opens the conversations. */
    static void addToProfile(LinearLayout parent, NativeApiClient api) {
        Context context = parent.getContext();
        CreatorTheme theme = new CreatorTheme();
        Button entry = DirectoryUi.button(context, "消息", theme, false, () -> {});
        entry.setContentDescription("查看私信消息");
        CreatorGlass.touch(entry, false, NativeCareInbox.bindMessages(entry, api,
                () -> NativeCreatorCommunity.openInbox(context, api)));
        parent.addView(entry, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
