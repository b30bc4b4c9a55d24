package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Chat chrome for the "wechat-" themes (bars, back arrow, menu, input, bubbles, avatars, images,
 * the unread count beside the back arrow) and the time dividers of every chat timeline. Outside a
 * WeChat theme the style methods leave the views as the caller built them.
 */
final class NativeChatDecor {
    /** Five minutes between two entries opens a new time divider, as in WeChat. */
    private static final long DIVIDER_GAP_MS = 5L * 60 * 1000;

    private NativeChatDecor() {
    }

    static boolean isWechatTheme(Context context) {
        return context != null && NativeTheme.selectedId(context).startsWith("wechat-");
    }

    static void styleWechatBar(Context context, View bar) {
        if (bar == null || !isWechatTheme(context)) return;
        bar.setBackgroundColor(NativeTheme.current(context).background);
    }

    static void styleWechatBackArrow(Context context, TextView back) {
        if (back == null || !isWechatTheme(context)) return;
        back.setText("‹");
        back.setTextSize(30f);
        back.setTextColor(NativeTheme.current(context).text);
        back.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        back.setBackgroundColor(Color.TRANSPARENT);
    }

    static void styleWechatMenu(Context context, TextView menu) {
        if (menu == null || !isWechatTheme(context)) return;
        menu.setTextColor(NativeTheme.current(context).text);
        menu.setGravity(Gravity.CENTER);
        menu.setTypeface(Typeface.DEFAULT_BOLD);
        menu.setBackgroundColor(Color.TRANSPARENT);
    }

    static void styleWechatInput(Context context, EditText input) {
        if (input == null || !isWechatTheme(context)) return;
        NativeTheme.Palette palette = NativeTheme.current(context);
        GradientDrawable field = new GradientDrawable();
        field.setColor(palette.panel);
        field.setCornerRadius(NativeUi.dp(context, 4));
        input.setBackground(field);
        input.setTextColor(palette.text);
        input.setHintTextColor(palette.muted);
    }

    static void styleWechatMessage(Context context, TextView bubble, boolean user) {
        if (bubble == null || !isWechatTheme(context)) return;
        NativeTheme.Palette palette = NativeTheme.current(context);
        bubble.setBackground(integratedBubble(context,
                user ? palette.userBubble : palette.assistantBubble, user));
        bubble.setTextColor(user ? palette.userBubbleText : palette.assistantBubbleText);
    }

    /** A flat bubble with small corners, the colour given fully opaque. */
    static GradientDrawable integratedBubble(Context context, int color, boolean mine) {
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(0xff000000 | color);
        bubble.setCornerRadius(NativeUi.dp(context, 5));
        return bubble;
    }

    static void styleAvatar(Context context, ImageView avatar) {
        if (avatar == null || !isWechatTheme(context)) return;
        avatar.setClipToOutline(true);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.TRANSPARENT);
        shape.setCornerRadius(NativeUi.dp(context, 5));
        avatar.setBackground(shape);
    }

    static void styleChatImage(Context context, ImageView image) {
        if (image == null || !isWechatTheme(context)) return;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.TRANSPARENT);
        shape.setCornerRadius(NativeUi.dp(context, 5));
        image.setBackground(shape);
        image.setClipToOutline(true);
    }

    /**
     * A centred time label before an entry that follows the previous one by five minutes or more,
     * or that opens the timeline; null otherwise or when the time is unknown.
     */
    static View createTimeDivider(Context context, long current, long previous) {
        if (current <= 0L || current == Long.MAX_VALUE) return null;
        if (previous > 0L && previous != Long.MAX_VALUE
                && current - previous < DIVIDER_GAP_MS) return null;
        TextView label = new TextView(context);
        label.setText(timeLabel(current, System.currentTimeMillis()));
        label.setTextSize(12f);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(isWechatTheme(context)
                ? NativeTheme.current(context).muted : NativeUi.MUTED);
        label.setPadding(0, NativeUi.dp(context, 10), 0, NativeUi.dp(context, 4));
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return label;
    }

    static String timeLabel(long time, long now) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long today = day.getTimeInMillis();
        Date date = new Date(time);
        if (time >= today) return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        if (time >= today - 24L * 60 * 60 * 1000) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return new SimpleDateFormat(then.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                ? "M月d日 HH:mm" : "yyyy年M月d日 HH:mm", Locale.CHINA).format(date);
    }

    /**
     * Shows the unread count of the other chats beside the back arrow (the first child of the
     * chat header), read from the conversation list.
     */
    static void bindUnread(Context context, NativeChatView.Screen screen, NativeApiClient api,
                           String personaId) {
        if (screen == null || api == null || !(screen.root instanceof android.view.ViewGroup)) return;
        TextView back = findBack(screen.root);
        if (back == null) return;
        api.get(NativeChatListView.LIST_PATH, response -> {
            if (screen.destroyed || !response.isSuccessful()) return;
            int unread = NativeChatListUnread.othersUnread(response.data, personaId);
            back.setText(unread > 0 ? "‹ " + (unread > 99 ? "99+" : String.valueOf(unread)) : "‹");
            back.setTextSize(unread > 0 ? 17f : 30f);
        });
    }

    private static TextView findBack(View root) {
        // root > body > header > back
        View view = root;
        for (int step = 0; step < 3; step++) {
            if (!(view instanceof android.view.ViewGroup)) return null;
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            View next = null;
            for (int index = 0; index < group.getChildCount() && next == null; index++) {
                View child = group.getChildAt(index);
                if (step == 0 ? child instanceof LinearLayout : step == 1 ? child instanceof LinearLayout : child instanceof TextView) {
                    next = child;
                }
            }
            view = next;
        }
        return view instanceof TextView ? (TextView) view : null;
    }
}
