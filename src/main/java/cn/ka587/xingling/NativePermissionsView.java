package cn.ka587.xingling;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/** The "使用权限" page: notification, microphone, background and autostart state, each with its system entry. */
final class NativePermissionsView {
    interface Actions {
        void close();
        void manageNotifications();
        void manageMicrophone();
        void manageBatteryOptimization();
        void manageAutostart();
    }

    static final class Screen {
        final View root;
        private final Context context;
        private final TextView notificationState;
        private final TextView microphoneState;
        private final TextView batteryState;

        Screen(Context context, View root, TextView notificationState, TextView microphoneState, TextView batteryState) {
            this.context = context; this.root = root; this.notificationState = notificationState;
            this.microphoneState = microphoneState; this.batteryState = batteryState;
        }

        /** Reads each state again; called on resume, so a change made in system settings shows on return. */
        void refresh() {
            show(notificationState, NotificationManagerCompat.from(context).areNotificationsEnabled());
            show(microphoneState, ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED);
            PowerManager power = context.getSystemService(PowerManager.class);
            show(batteryState, power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
        }

        private static void show(TextView state, boolean granted) {
            state.setText(granted ? "已开启" : "去开启  ›");
            state.setTextColor(granted ? Color.rgb(84, 221, 158) : Color.rgb(255, 196, 102));
        }
    }

    private NativePermissionsView() {}

    static Screen create(Context context, Actions actions) {
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(NativeUi.screenBackground(context));
        root.addView(NativeUi.detailHeader(context, "使用权限", actions::close));
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(context); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 8), NativeUi.dp(context, 16), NativeUi.dp(context, 32));
        scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView hint = NativeUi.text(context, "以下权限用于消息提醒、语音输入和后台接收消息，可随时在系统设置中更改", 12, NativeUi.MUTED, false);
        hint.setPadding(NativeUi.dp(context, 4), 0, NativeUi.dp(context, 4), NativeUi.dp(context, 12));
        content.addView(hint);
        LinearLayout card = NativeUi.card(context);
        TextView notifications = row(context, card, "通知", "新消息与来电提醒", actions::manageNotifications);
        TextView microphone = row(context, card, "麦克风", "语音输入、语音通话与声音克隆", actions::manageMicrophone);
        TextView battery = row(context, card, "后台运行", "忽略电池优化，减少后台消息延迟", actions::manageBatteryOptimization);
        TextView autostart = row(context, card, "自启动", "部分机型需允许自启动才能收到提醒", actions::manageAutostart);
        autostart.setText("去设置  ›");
        autostart.setTextColor(NativeUi.MUTED);
        content.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Screen screen = new Screen(context, root, notifications, microphone, battery);
        screen.refresh();
        return screen;
    }

    private static TextView row(Context context, LinearLayout card, String title, String summary, Runnable action) {
        LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(NativeUi.dp(context, 64));
        row.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 10), NativeUi.dp(context, 14), NativeUi.dp(context, 10));
        row.setBackground(NativeUi.ripple(context, Color.TRANSPARENT, 8));
        LinearLayout text = new LinearLayout(context); text.setOrientation(LinearLayout.VERTICAL);
        text.addView(NativeUi.text(context, title, 16, NativeUi.TEXT, true));
        TextView detail = NativeUi.text(context, summary, 12, NativeUi.MUTED, false); detail.setPadding(0, NativeUi.dp(context, 3), 0, 0);
        text.addView(detail);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView state = NativeUi.text(context, "", 13, NativeUi.MUTED, true);
        row.addView(state);
        row.setContentDescription(title + "，" + summary);
        NativeUi.clickable(row, action);
        card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return state;
    }
}
