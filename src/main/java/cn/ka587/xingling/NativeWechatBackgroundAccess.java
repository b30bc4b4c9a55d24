/*
 * Runs a caller's action only after a one-time background-access checklist is done. If battery
 * optimization is ignored for the app, background use is not restricted, and the user has already
 * confirmed the startup check, run calls the supplied Runnable at once; otherwise it shows a
 * Checklist dialog. The dialog has buttons that open system battery and startup screens, and it
 * re-checks its state whenever its window regains focus. A static field tracks the one open
 * checklist, so repeated run calls from the same activity don't stack dialogs and cancel can
 * dismiss it.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

final class NativeWechatBackgroundAccess {
    private static final String PREFS = "native_wechat_background";
    private static final String REVIEWED = "autostart_reviewed";
    /**
     * The checklist currently shown, or null; Checklist.show sets it, and dismissal, cancel and a
     * successful confirm clear it.
     */
    private static Checklist open;

    private NativeWechatBackgroundAccess() {}

    static void run(Context context, Runnable ready) {
        Activity activity = activity(context);
        // A dialog needs a live activity window, so calls from a context with no activity, or from
        // a dying activity, do nothing and never run ready.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // The same activity already has a visible checklist, so it is left as is. A checklist on
        // another activity is dismissed by cancel below.
        if (open != null && open.host == activity && open.dialog.isShowing()) return;
        cancel();
        final Activity host = activity;
        SharedPreferences prefs = host.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Both conditions must hold to skip the dialog; a stored confirmation alone is not enough
        // if battery access was later revoked.
        if (batteryAllowed(host) && prefs.getBoolean(REVIEWED, false)) {
            ready.run();
            return;
        }
        new Checklist(host, prefs, ready).show();
    }

    static void cancel() {
        Checklist current = open;
        open = null;
        if (current != null) current.dialog.dismiss();
    }

    private static Activity activity(Context context) {
        // Walks down the wrapper chain until it finds an Activity. The self-reference check stops
        // a wrapper whose base is itself from looping forever, and a chain ending in a non-wrapper
        // gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) break;
            context = next;
        }
        return null;
    }

    private static boolean backgroundRestricted(Context context) {
        // ActivityManager.isBackgroundRestricted exists only from API 28, so older releases count
        // as unrestricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager != null && activityManager.isBackgroundRestricted();
    }

    private static boolean batteryAllowed(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Needs both the battery optimization exemption and no background restriction; a missing
        // PowerManager counts as not allowed.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName())
                && !backgroundRestricted(context);
    }

    private static Intent appDetails(Activity activity) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
    }

    private static boolean launch(Activity activity, Intent intent) {
        // ActivityNotFoundException and SecurityException are both RuntimeExceptions, so a missing
        // or protected settings screen gives false and the caller tries its next fallback.
        try { activity.startActivity(intent); return true; } catch (RuntimeException ignored) { return false; }
    }

    private static String vendor() {
        // Joins manufacturer and brand and lowercases with Locale.ROOT, so locale-specific casing
        // rules cannot change the substrings matched below.
        return (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
    }

    private static boolean matches(String fingerprint, String... values) {
        // Plain substring test; the first value found anywhere in the fingerprint returns true.
        for (String value : values) if (fingerprint.contains(value)) return true;
        return false;
    }

    /**
     * Returns package and activity name pairs that are tried in order until one launches. Only the
     * first matching vendor group is used, and an empty array means no known screen, which also
     * switches the dialog's wording.
     */
    private static String[][] startupComponents(String fingerprint) {
        if (matches(fingerprint, "xiaomi", "redmi", "poco")) return new String[][] {
                {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"}
        };
        if (matches(fingerprint, "oppo", "oneplus", "realme", "oplus")) return new String[][] {
                {"com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"}
        };
        if (matches(fingerprint, "vivo", "iqoo")) return new String[][] {
                {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"}
        };
        if (matches(fingerprint, "huawei", "honor")) return new String[][] {
                {"com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"}
        };
        if (matches(fingerprint, "meizu")) return new String[][] {
                {"com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"}
        };
        return new String[0][0];
    }

    private static final class Checklist {
        final Activity host;
        final SharedPreferences prefs;
        final Runnable ready;
        final TextView battery;
        final CheckBox autostart;
        final AlertDialog dialog;
        final ViewTreeObserver.OnWindowFocusChangeListener focus;
        /**
         * Set by the startup settings button; until a screen has opened this session, the checkbox
         * stays disabled unless a confirmation was stored earlier.
         */
        boolean startupOpened;

        Checklist(Activity host, SharedPreferences prefs, Runnable ready) {
            this.host = host;
            this.prefs = prefs;
            this.ready = ready;
            String vendor = vendor();
            boolean hasStartup = startupComponents(vendor).length > 0;

            ScrollView scroll = new ScrollView(host);
            LinearLayout layout = new LinearLayout(host);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(24), dp(4), dp(24), dp(8));
            scroll.addView(layout);

            label(layout, "先完成以下设置，手机微信才能在息屏或切换应用后继续尝试收发消息。");
            battery = label(layout, "");
            button(layout, "打开电池设置").setOnClickListener(click -> {
                // The direct exemption request is skipped when background use is restricted (the
                // request cannot lift that) or when the exemption is already granted; either way,
                // or when the request fails to launch, the app details page and then the general
                // optimization list are tried before a toast.
                if (backgroundRestricted(host) || batteryAllowed(host)
                        || !launch(host, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.fromParts("package", host.getPackageName(), null)))) {
                    if (!launch(host, appDetails(host))) {
                        if (!launch(host, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
                            Toast.makeText(host, "请在系统设置中将星灵 AI 的电池使用设为不受限制", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            label(layout, hasStartup
                    ? "2. 自启动：在系统设置里允许星灵 AI 自启动及后台运行。若未跳到对应页面，请在系统设置搜索「自启动」或「应用启动管理」。"
                    : "2. 自启动：若系统提供自启动或后台启动开关，请为星灵 AI 开启。没有此开关的系统，检查应用设置后即可确认。");
            Button settingsButton = button(layout, "打开自启动设置");
            autostart = new CheckBox(host);
            autostart.setText(hasStartup
                    ? "我已开启自启动（手动确认）"
                    : "我已检查自启动（如有开关，已开启）");
            // The stored state is applied before the listener is attached, so this initial
            // setChecked does not call refresh while the dialog is still unbuilt.
            autostart.setChecked(prefs.getBoolean(REVIEWED, false));
            autostart.setOnCheckedChangeListener((button, checked) -> refresh());
            layout.addView(autostart);

            settingsButton.setOnClickListener(click -> {
                boolean opened = false;
                for (String[] component : startupComponents(vendor)) {
                    if (launch(host, new Intent().setComponent(new ComponentName(component[0], component[1])))) {
                        opened = true;
                        break;
                    }
                }
                if (!opened) opened = launch(host, appDetails(host));
                if (!opened) opened = launch(host, new Intent(Settings.ACTION_SETTINGS));
                // Records whether any screen opened, including the fallbacks; a failed attempt
                // sets it back to false.
                startupOpened = opened;
                if (!opened) Toast.makeText(host, "无法打开系统设置，请稍后重试", Toast.LENGTH_LONG).show();
                refresh();
            });

            dialog = new AlertDialog.Builder(host).setTitle("连接前检查").setView(scroll)
                    .setNegativeButton("取消", null).setPositiveButton("继续连接", null).create();
            // Returning from a settings screen gives the dialog focus again, so refresh picks up
            // permission changes made there.
            focus = hasFocus -> { if (hasFocus && dialog.isShowing()) refresh(); };
        }

        void show() {
            dialog.show();
            // Assigned only after show, so run's isShowing check and the positive button's open
            // check see a displayed dialog.
            open = this;
            dialog.setCanceledOnTouchOutside(false);
            View decor = dialog.getWindow().getDecorView();
            decor.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
            // Removes the focus listener if the observer is still alive. It clears open only when
            // it still points here, so a newer checklist is not forgotten.
            dialog.setOnDismissListener(item -> {
                ViewTreeObserver observer = decor.getViewTreeObserver();
                if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(focus);
                if (open == this) open = null;
            });
            // AlertDialog's buttons exist only after show. Replacing the default listener keeps
            // the dialog open when a click fails the checks, and then the dialog just refreshes.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> {
                if (open == this && batteryAllowed(host) && autostart.isChecked()
                        && !host.isFinishing() && !host.isDestroyed()) {
                    // The confirmation is stored and open cleared before dismiss and ready, so
                    // later run calls skip the dialog.
                    prefs.edit().putBoolean(REVIEWED, true).apply();
                    open = null;
                    dialog.dismiss();
                    ready.run();
                } else refresh();
            });
            refresh();
        }

        void refresh() {
            boolean batteryReady = batteryAllowed(host);
            battery.setText(batteryReady
                    ? "1. 电池：已允许不受限制的后台运行"
                    : "1. 电池：请将星灵 AI 的后台电池使用设为「无限制」或允许忽略电池优化");
            // The checkbox can only be ticked after a settings screen was opened or a confirmation
            // exists, so the user cannot confirm without visiting settings.
            autostart.setEnabled(startupOpened || prefs.getBoolean(REVIEWED, false));
            // The null check covers calls made before the dialog field is assigned in the
            // constructor.
            Button positive = dialog == null ? null : dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) positive.setEnabled(batteryReady && autostart.isEnabled() && autostart.isChecked());
        }

        int dp(int value) {
            // Converts dp to pixels with the display density, rounded; at density 2.75, dp(24)
            // gives round(66.0) = 66.
            return Math.round(value * host.getResources().getDisplayMetrics().density);
        }

        TextView label(LinearLayout layout, String text) {
            TextView view = new TextView(host);
            view.setTextSize(15);
            view.setText(text);
            view.setPadding(0, dp(10), 0, dp(3));
            layout.addView(view);
            return view;
        }

        Button button(LinearLayout layout, String text) {
            Button button = new Button(host);
            button.setText(text);
            layout.addView(button);
            return button;
        }
    }
}
