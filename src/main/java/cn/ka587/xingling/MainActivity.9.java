package cn.ka587.xingling;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private static final String PERMISSION_STATE_PREFS = "native_permission_state";
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    private ActivityResultLauncher<Uri> chatCameraLauncher;
    private ActivityResultLauncher<String> audioPermissionLauncher;
    private PermissionRequest pendingAudioPermissionRequest;
    private Uri pendingChatCameraUri;
    private Runnable pendingNativeAudioPermissionAction;
    private Runnable pendingSettingsReturnAction;
    private boolean leftForExternalSettings;
    private boolean startupNotificationRequestInFlight;
    private boolean permissionGuideDialogShown;
    private JSONObject pendingRemoteConfig = new JSONObject();
    private boolean remoteConfigResolved;
    private boolean agreementDialogShown;

    private void launchChatCamera() {
        try {
            File cacheDir = new File(getCacheDir(), "chat-camera");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new IOException("无法创建相机缓存");
            }
            File image = File.createTempFile("chat-photo-", ".jpg", cacheDir);
            // The authority must match the FileProvider authority declared for this app, or
            // getUriForFile throws and the catch below shows the toast. The Uri is kept because
            // the camera writes the photo there and the result callback needs it.
            pendingChatCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".files",
                    image
            );
            chatCameraLauncher.launch(pendingChatCameraUri);
        } catch (Exception e) {
            // Clearing the Uri stops a later result from being matched to a file that was never
            // handed to the camera.
            pendingChatCameraUri = null;
            Toast.makeText(this, "无法打开相机，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void registerAudioPermission() {
        audioPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // Both pending slots are read and cleared before anything runs, so a new
                    // request made from inside the callback is not wiped out afterwards.
                    PermissionRequest request = pendingAudioPermissionRequest;
                    pendingAudioPermissionRequest = null;
                    Runnable audioAction = pendingNativeAudioPermissionAction;
                    pendingNativeAudioPermissionAction = null;
                    // The WebView request is always answered, granted or denied, so the page is
                    // not left waiting.
                    if (request != null) {
                        if (granted) {
                            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        } else {
                            request.deny();
                        }
                    }
                    // The native action only runs on grant. A denial only shows the toast.
                    if (granted && audioAction != null) {
                        audioAction.run();
                        return;
                    }
                    if (!granted) {
                        Toast.makeText(this, "需要麦克风权限才能发送语音", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    private void registerNotificationPermission() {
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) {
                        ChatNotificationWorker.schedule(this);
                    }

                    // Only a request started by the startup chain continues to the battery prompt.
                    // On denial the settings guide runs first and resumes the chain whether the
                    // user declines or returns.
                    if (startupNotificationRequestInFlight) {
                        startupNotificationRequestInFlight = false;
                        if (granted) {
                            maybePromptBatteryOptimization();
                        } else {
                            showNotificationSettingsGuide(this::maybePromptBatteryOptimization);
                        }
                        return;
                    }

                    if (!granted) {
                        showNotificationSettingsGuide();
                    }
                }
        );
    }

    /**
     * Runs only after remote config is resolved and startup prompts are not deferred. A matching
     * stored fingerprint skips the agreement and goes straight to notifications and the update
     * dialog.
     */
    private void maybeShowAgreementThenPermissions() {
        if (NativeCircuitLaunch.deferStartupPrompts(this)) {
            return;
        }
        if (!remoteConfigResolved || isFinishing()) {
            return;
        }
        String agreementText = NativeAgreement.text(pendingRemoteConfig);
        String fingerprint = NativeAgreement.fingerprint(agreementText);
        SharedPreferences prefs = getSharedPreferences("native_agreement_state", MODE_PRIVATE);
        if (fingerprint.equals(prefs.getString("accepted_fingerprint", ""))) {
            maybeEnableChatNotifications();
            maybeShowAppUpdateDialog(pendingRemoteConfig);
            return;
        }
        // Keeps the agreement dialog from opening twice while it is still unanswered.
        if (agreementDialogShown) {
            return;
        }
        agreementDialogShown = true;
        showStartupAgreement(agreementText, fingerprint);
    }

    /**
     * Always false until remote config has resolved, which holds back every permission prompt
     * until then.
     */
    private boolean hasAcceptedCurrentAgreement(JSONObject config) {
        if (!remoteConfigResolved) {
            return false;
        }
        String fingerprint = NativeAgreement.fingerprint(NativeAgreement.text(config));
        return fingerprint.equals(getSharedPreferences("native_agreement_state", MODE_PRIVATE)
                .getString("accepted_fingerprint", ""));
    }

    private static void applyAgreementToggleState(TextView button, CompoundButton toggle, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.45f);
    }

    private void maybeEnableChatNotifications() {
        ChatNotificationWorker.createChannel(this);
        if (!hasAcceptedCurrentAgreement(pendingRemoteConfig)) {
            return;
        }
        // Skips while a guide dialog is open or a startup permission request is pending, so the
        // chain is never started twice.
        if (permissionGuideDialogShown || startupNotificationRequestInFlight) {
            return;
        }
        if (hasNotificationRuntimePermission()) {
            ChatNotificationWorker.schedule(this);
            maybePromptBatteryOptimization();
            return;
        }
        SharedPreferences state = getSharedPreferences(PERMISSION_STATE_PREFS, MODE_PRIVATE);
        if (state.getBoolean("notification_prompted", false)) {
            maybePromptBatteryOptimization();
            return;
        }
        // The prompt is marked as shown before the dialog opens, so the user sees it at most once
        // even if they tap later.
        state.edit().putBoolean("notification_prompted", true).apply();
        showPermissionGuideDialog(
                "消息通知",
                "开启后，角色主动联系或回复新消息时，会像聊天软件一样显示系统通知。",
                "开启通知",
                this::maybePromptBatteryOptimization,
                () -> {
                    // Below API 33 there is no runtime notification permission, so the app's
                    // notification settings are opened instead.
                    if (Build.VERSION.SDK_INT >= 33) {
                        startupNotificationRequestInFlight = true;
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } else {
                        openNotificationSettings(this::maybePromptBatteryOptimization);
                    }
                }
        );
    }

    private void showNotificationSettingsGuide() {
        showNotificationSettingsGuide(null);
    }

    private void showNotificationSettingsGuide(Runnable afterDecline) {
        showPermissionGuideDialog(
                "消息通知未开启",
                "可以前往星灵AI的应用通知设置开启；未开启时，系统可能不会显示角色消息提醒。",
                "前往设置",
                afterDecline,
                () -> openNotificationSettings(afterDecline)
        );
    }

    /**
     * Second step of the chain: battery, then autostart. Each step is prompted once and, if
     * already satisfied or already prompted, passes straight to the next.
     */
    private void maybePromptBatteryOptimization() {
        if (isFinishing() || !hasAcceptedCurrentAgreement(pendingRemoteConfig)) {
            return;
        }
        if (permissionGuideDialogShown) {
            return;
        }
        if (isBatteryOptimizationIgnored()) {
            maybePromptAutostart();
            return;
        }
        SharedPreferences state = getSharedPreferences(PERMISSION_STATE_PREFS, MODE_PRIVATE);
        if (state.getBoolean("battery_prompted", false)) {
            maybePromptAutostart();
            return;
        }
        state.edit().putBoolean("battery_prompted", true).apply();
        showPermissionGuideDialog(
                "电池无限制",
                "为减少系统休眠后杀死后台任务造成的消息延迟，请将星灵AI的电池策略设置为“无限制”。这不会读取你的其他数据。",
                "去设置",
                this::maybePromptAutostart,
                () -> openBatteryOptimizationSettings(this::maybePromptAutostart)
        );
    }

    /**
     * Last step of the chain. Both later and an unavailable settings screen end it here.
     */
    private void maybePromptAutostart() {
        if (isFinishing() || !hasAcceptedCurrentAgreement(pendingRemoteConfig)) {
            return;
        }
        if (permissionGuideDialogShown) {
            return;
        }
        SharedPreferences state = getSharedPreferences(PERMISSION_STATE_PREFS, MODE_PRIVATE);
        if (state.getBoolean("autostart_prompted", false)) {
            return;
        }
        state.edit().putBoolean("autostart_prompted", true).apply();
        showPermissionGuideDialog(
                "自启动与后台运行",
                "允许自启动后，重启手机或系统清理后台时仍能恢复角色消息检查。不同品牌手机请以系统设置页面为准。",
                "去设置",
                null,
                () -> openAutostartSettings(null)
        );
    }

    /**
     * Shows one non-cancelable guide dialog at a time. A second call while one is open, or while
     * the activity is finishing, is dropped without running either callback.
     */
    private void showPermissionGuideDialog(
            String title,
            String message,
            String positiveText,
            Runnable onLater,
            Runnable onPositive
    ) {
        if (permissionGuideDialogShown || isFinishing()) {
            return;
        }
        permissionGuideDialogShown = true;
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(18), dp(20), dp(18));
        panel.setBackground(NativeUi.glassPanel(this, 14, true));

        TextView eyebrow = NativeUi.text(this, "后台消息保障", 12, NativeUi.ACCENT, true);
        panel.addView(eyebrow);
        TextView heading = NativeUi.text(this, title, 22, NativeUi.TEXT, true);
        heading.setPadding(0, dp(8), 0, dp(10));
        panel.addView(heading);
        TextView body = NativeUi.text(this, message, 14, NativeUi.MUTED, false);
        body.setLineSpacing(0, 1.28f);
        panel.addView(body);

        LinearLayout actions = new LinearLayout(this);
        actions.setPadding(0, dp(18), 0, 0);
        TextView later = NativeUi.button(this, "稍后", 94);
        NativeUi.styleSecondaryButton(this, later, 9);
        TextView positive = NativeUi.button(this, positiveText, 112);
        LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(0, dp(46), 1);
        laterParams.rightMargin = dp(8);
        actions.addView(later, laterParams);
        actions.addView(positive, new LinearLayout.LayoutParams(0, dp(46), 1));
        panel.addView(actions);

        AlertDialog dialog = new AlertDialog.Builder(this).setView(panel).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The flag is cleared before the callback runs because the callback usually opens the next
        // guide dialog, which would otherwise be rejected.
        NativeUi.clickable(later, () -> {
            permissionGuideDialogShown = false;
            dialog.dismiss();
            if (onLater != null) {
                onLater.run();
            }
        });
        NativeUi.clickable(positive, () -> {
            permissionGuideDialogShown = false;
            dialog.dismiss();
            if (onPositive != null) {
                onPositive.run();
            }
        });
        showGlassDialog(dialog, 0.88f);
    }

    /**
     * The dialog must be shown before its window exists. Width is a share of the screen, for
     * example 1080 px × 0.88 rounds to 950 px.
     */
    private void showGlassDialog(AlertDialog dialog, float widthRatio) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = Math.round(getResources().getDisplayMetrics().widthPixels * widthRatio);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private boolean isBatteryOptimizationIgnored() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Below API 33 notifications need no runtime grant, so this counts as granted.
     */
    private boolean hasNotificationRuntimePermission() {
        return Build.VERSION.SDK_INT < 33
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void openNotificationSettings(Runnable fallback) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        launchExternalSettings(intent, fallback);
    }

    /**
     * If already exempt, this goes straight to the fallback. Otherwise the per-app request dialog
     * is used when it resolves, else the general exemption list.
     */
    private void openBatteryOptimizationSettings(Runnable fallback) {
        if (isBatteryOptimizationIgnored()) {
            if (fallback != null) {
                fallback.run();
            }
            return;
        }
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + getPackageName()));
        if (request.resolveActivity(getPackageManager()) != null) {
            launchExternalSettings(request, fallback);
            return;
        }
        Intent overview = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        launchExternalSettings(overview, fallback);
    }

    private void openAutostartSettings(Runnable fallback) {
        Intent intent = resolveAutostartSettingsIntent();
        launchExternalSettings(intent, fallback);
    }

    /**
     * The manufacturer is lowercased with Locale.ROOT so matching doesn't depend on the device
     * language. A null manufacturer matches no brand. The first candidate that resolves wins, in
     * the order added, and the app details page is the fallback.
     */
    private Intent resolveAutostartSettingsIntent() {
        String brand = Build.MANUFACTURER == null
                ? ""
                : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        List<ComponentName> candidates = new ArrayList<>();
        if (brand.contains("xiaomi") || brand.contains("redmi")) {
            candidates.add(new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
            ));
        }
        if (brand.contains("huawei")) {
            candidates.add(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ));
        }
        if (brand.contains("honor")) {
            candidates.add(new ComponentName(
                    "com.hihonor.systemmanager",
                    "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            ));
        }
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
            candidates.add(new ComponentName(
                    "com.oplus.safecenter",
                    "com.oplus.safecenter.startupapp.StartupAppListActivity"
            ));
            candidates.add(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            ));
        }
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            candidates.add(new ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            ));
        }
        for (ComponentName component : candidates) {
            Intent intent = new Intent().setComponent(component);
            if (intent.resolveActivity(getPackageManager()) != null) {
                return intent;
            }
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + getPackageName()));
    }

    /**
     * Hands off to a system or vendor settings screen. When a fallback is given it is stored as
     * the action to run once the user comes back, with the leave flag reset so a stale value from
     * an earlier trip can't trigger it early. With a null fallback, any action already stored
     * stays untouched.
     */
    private void launchExternalSettings(Intent intent, Runnable fallback) {
        try {
            if (fallback != null) {
                pendingSettingsReturnAction = fallback;
                leftForExternalSettings = false;
            }
            startActivity(intent);
        } catch (Exception e) {
            Log.w("XinglingAI", "Unable to open system settings", e);
            pendingSettingsReturnAction = null;
            leftForExternalSettings = false;
            Toast.makeText(this, "无法打开对应设置，请在系统应用管理中手动设置", Toast.LENGTH_LONG).show();
            if (fallback != null) {
                fallback.run();
            }
        }
    }

    private void handleWebPermissionRequest(PermissionRequest request) {
        Uri origin = request == null ? null : request.getOrigin();
        // Requests are accepted only from an https origin on an app host. A null request or
        // origin, or any other scheme or host, is denied.
        if (request == null || origin == null
                || !"https".equalsIgnoreCase(origin.getScheme())
                || !isAppHost(origin)) {
            if (request != null) {
                request.deny();
            }
            return;
        }
        // Only a request for exactly one resource, audio capture, is handled. Any other
        // combination is denied outright.
        if (request.getResources().length == 1
                && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0])) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                return;
            }
            // Only one web audio request can wait on the system prompt. An older one is denied so
            // it doesn't hang unanswered.
            if (pendingAudioPermissionRequest != null) {
                pendingAudioPermissionRequest.deny();
            }
            pendingAudioPermissionRequest = request;
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        request.deny();
    }

}
