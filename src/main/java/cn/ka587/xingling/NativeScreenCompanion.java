/*
 * Tracks one screen-sharing lease in static state. begin checks usage access, ends any earlier
 * lease, creates a random lease id and opens the consent activity. started marks the lease live,
 * and emit and observation pass frames and observations to the listener only while that lease is
 * live; finish and stop clear the state and report the end. All state is read and changed under
 * the class lock, but frame and observation callbacks run outside it on a copied listener. The
 * settings dialog rebuilds its permission rows and preference rows from the "screen_companion"
 * preferences on each refresh, on each toggle and whenever the window regains focus.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ka587.xingling.NativePhonePages.Glass;

import java.util.UUID;

import static cn.ka587.xingling.NativePhonePages.confirm;
import static cn.ka587.xingling.NativePhonePages.dp;

/**
 * Process-owned lifetime for one phone-screen companion lease.
 */
public final class NativeScreenCompanion {
    /**
     * state reports true with an empty status when a lease starts, and false with a status when it
     * ends; frame and observation carry data for a live lease.
     */
    interface Listener {
        void state(boolean active, String lease, String status);
        void frame(String lease, int sequence, long capturedAt, String description, String appBase64);
        void observation(String lease, int sequence, long observedAt, String description);
    }

    /**
     * A non-null listener means a lease is pending, epoch holds that lease's id and live turns
     * true only once started accepts the same id.
     */
    private static Listener listener;
    private static String epoch = "";
    private static boolean live;

    /**
     * Returns the new lease id, or "" without touching state when usage access is missing; in that
     * case the dialog can open usage-access settings and the user has to tap again afterwards.
     */
    static synchronized String begin(Activity activity, Listener callback) {
        if (!usageGranted(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle("开启应用识别与隐私保护")
                    .setMessage("为自动遮挡敏感软件，请先授权使用情况访问权限；授权后再次点击屏幕陪伴。不会读取软件内聊天数据库，语音通话继续。")
                    .setNegativeButton("暂不开启", null)
                    .setPositiveButton("去授权", (dialog, choice) -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                        } catch (RuntimeException ignored) {}
                    }).show();
            return "";
        }
        // Runs before the new listener is installed, so the previous listener gets its
        // state(false) and the capture service is stopped; the lock is reentrant, so stop's own
        // synchronization works here.
        stop(activity);
        listener = callback;
        // A fresh UUID per call means callbacks still carrying an older lease id fail pending and
        // are ignored.
        epoch = UUID.randomUUID().toString();
        final String lease = epoch;
        try {
            // If the consent activity cannot start, finish reports the failure to the new listener
            // at once, yet the lease id is still returned to the caller.
            activity.startActivity(new Intent(activity, NativeScreenConsentActivity.class).putExtra("lease", lease));
        } catch (RuntimeException ignored) { finish(lease, "无法打开屏幕共享授权"); }
        return lease;
    }

    /**
     * True only for the lease minted last and only until finish clears the listener, so any older
     * lease id never matches.
     */
    static synchronized boolean pending(String lease) {
        return listener != null && epoch.equals(lease);
    }

    static synchronized boolean active(String lease) { return live && pending(lease); }
    static synchronized boolean isActive() { return live; }
    static synchronized boolean isPending() { return listener != null; }

    /**
     * Ignores leases that are no longer pending; otherwise sets live before reporting active so
     * the listener can already see active(lease) as true.
     */
    static synchronized void started(String lease) {
        if (!pending(lease)) return;
        live = true;
        listener.state(true, lease, "");
    }

    /**
     * The listener is copied under the lock and called outside it, so a slow frame handler does
     * not hold up begin or finish; a finish that runs after the copy does not stop this one
     * delivery.
     */
    static void emit(String lease, int sequence, long capturedAt, String description, String appBase64) {
        Listener current;
        synchronized (NativeScreenCompanion.class) {
            if (!active(lease)) return;
            current = listener;
        }
        current.frame(lease, sequence, capturedAt, description, appBase64);
    }

    /**
     * All fields are cleared before the listener is told, so anything the callback queries already
     * sees no pending lease.
     */
    static synchronized void finish(String lease, String status) {
        if (!pending(lease)) return;
        Listener current = listener;
        listener = null;
        live = false;
        epoch = "";
        current.state(false, lease, status);
    }

    /**
     * finish re-checks the id it is given, so if another lease began between reading epoch and
     * calling finish, that call does nothing. The capture service is stopped in every case, even
     * with no lease pending.
     */
    static void stop(Context context) {
        String lease;
        synchronized (NativeScreenCompanion.class) { lease = epoch; }
        finish(lease, "");
        context.stopService(new Intent(context, NativeScreenCaptureService.class));
    }

    static void observation(String lease, int sequence, long observedAt, String description) {
        Listener cb;
        synchronized (NativeScreenCompanion.class) {
            if (!active(lease)) return;
            cb = listener;
        }
        cb.observation(lease, sequence, observedAt, description);
    }

    /**
     * Only MODE_ALLOWED counts; default, ignored or errored modes, or a missing service, all
     * return false.
     */
    static boolean usageGranted(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return ops != null && ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Holds the keys "proactive", "interval" and "protect_chats" read and written by
     * renderSettings.
     */
    static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("screen_companion", Context.MODE_PRIVATE);
    }

    static void configure(Activity activity) {
        configure(activity, null);
    }

    /**
     * onClosed runs once the dialog root is detached, after the focus listener has been removed.
     */
    static void configure(Activity activity, Runnable onClosed) {
        final Glass.Surface s = new Glass.Surface(activity, "屏幕陪伴", "刷新");
        Runnable render = () -> renderSettings(activity, s);
        s.right.setOnClickListener(v -> render.run());
        // Refreshing on regained focus updates the permission rows when the user comes back from a
        // system settings screen.
        ViewTreeObserver.OnWindowFocusChangeListener refresh = focus -> {
            if (focus && s.dialog.isShowing()) render.run();
        };
        s.root.getViewTreeObserver().addOnWindowFocusChangeListener(refresh);
        s.root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {}
            public void onViewDetachedFromWindow(View v) {
                // The observer may be dead at detach time, and removing a listener from a dead
                // observer throws, hence the check.
                if (v.getViewTreeObserver().isAlive()) {
                    v.getViewTreeObserver().removeOnWindowFocusChangeListener(refresh);
                }
                if (onClosed != null) onClosed.run();
            }
        });
        render.run();
    }

    /**
     * Clears the body and rebuilds every row from live permission checks and stored prefs; each
     * setting action saves first and then calls this again, so rows always show the saved values.
     */
    private static void renderSettings(Activity activity, Glass.Surface s) {
        SharedPreferences prefs = settings(activity);
        LinearLayout body = s.body;
        body.removeAllViews();
        boolean usage = usageGranted(activity);
        boolean overlay = Settings.canDrawOverlays(activity);
        LinearLayout hero = Glass.hero(body);
        Glass.heroTitle(hero, "语音与屏幕，一起陪伴", "视频");
        TextView hint = Glass.text(s.c, "已识别的敏感软件会自动模糊遮挡，AI无法查看。微信、QQ默认遮挡；系统保护的内容不可读取，不保证覆盖所有隐私。", 13, Glass.ink());
        hint.setPadding(0, dp(s.c, 12), 0, 0);
        hint.setLineSpacing(dp(s.c, 4), 1f);
        hero.addView(hint);
        Glass.section(body, "权限与保护", usage && overlay ? "已授权" : "待授权");
        LinearLayout first = Glass.group(body);
        // Row colour and label switch together on the permission state; tapping explains the
        // permission before offering the system settings screen.
        new Glass.Row(first, "应用识别与隐私保护", "用于识别当前软件；未授权时不发送屏幕画面", usage ? "已授权" : "去授权",
                usage ? -9444428 : -15253, () -> confirm(activity)
                .setTitle("应用识别与隐私保护")
                .setMessage("使用情况访问权限仅辅助识别当前软件及自动遮挡，不读取聊天数据库。授权后，需在通话中通过系统确认才能共享屏幕。")
                .setNegativeButton("取消", null).setPositiveButton("权限设置", (dialog, which) -> {
                    try { activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); }
                    catch (RuntimeException ignored) {}
                }).show(), "应用访问");
        new Glass.Row(first, "通话小悬浮窗", "吸附边缘，可收起为小按钮并拖出恢复", overlay ? "已授权" : "去授权",
                overlay ? -9444428 : -15253, () -> {
                    try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()))); }
                    catch (RuntimeException ignored) {}
                });
        Glass.section(body, "陪伴设置", "自动保存");
        LinearLayout second = Glass.group(body);
        new Glass.Row(second, "主动交流", "安静时结合对话或可见画面开启话题",
                prefs.getBoolean("proactive", true) ? "开启" : "关闭", Glass.CYAN,
                () -> { prefs.edit().putBoolean("proactive", !prefs.getBoolean("proactive", true)).apply();
                    renderSettings(activity, s); }, "任务运行");
        // The checked index is (interval − 20) / 5 clamped to 0..2, so 25 gives 1 ("25秒") and a
        // stored 40 gives 4, clamped to 2; choosing index which saves 20 + which × 5, so index 2
        // saves 30.
        new Glass.Row(second, "安静后交流间隔", "仅在主动交流开启时生效", prefs.getInt("interval", 25) + "秒", Glass.CYAN,
                () -> confirm(activity).setTitle("安静后交流间隔").setSingleChoiceItems(
                        new String[]{"20秒", "25秒", "30秒"}, Math.max(0, Math.min(2,
                        (prefs.getInt("interval", 25) - 20) / 5)), (dialog, which) -> {
                    prefs.edit().putInt("interval", 20 + which * 5).apply();
                    dialog.dismiss();
                    renderSettings(activity, s);
                }).setNegativeButton("取消", null).show(), "时间");
        boolean protect = prefs.getBoolean("protect_chats", true);
        new Glass.Row(second, "聊天软件隐私遮挡", "微信、QQ等聊天画面默认不发送给AI",
                protect ? "开启" : "关闭", protect ? -9444428 : -15253, () -> {
                    // Turning chat protection off needs a confirmation, while turning it back on
                    // takes effect at once.
                    if (prefs.getBoolean("protect_chats", true)) confirm(activity).setTitle("允许读取聊天软件画面？")
                            .setMessage("关闭后，共享期间微信、QQ等聊天画面可能发送给AI服务商。请先确认没有他人隐私、验证码或支付内容；银行、支付等已识别敏感软件仍会被遮挡。")
                            .setNegativeButton("保持遮挡", null).setPositiveButton("确认允许", (dialog, which) -> {
                                prefs.edit().putBoolean("protect_chats", false).apply(); renderSettings(activity, s);
                            }).show();
                    else { prefs.edit().putBoolean("protect_chats", true).apply(); renderSettings(activity, s); }
                }, "权限");
        TextView note = Glass.text(s.c, "设置下次开启共享生效。每次共享仍须系统授权；返回设置页不会挂断通话。",
                12, Glass.muted());
        note.setPadding(4, dp(s.c, 16), 4, 0);
        body.addView(note);
    }
}
