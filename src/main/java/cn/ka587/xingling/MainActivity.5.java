package cn.ka587.xingling;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;

import org.json.JSONObject;

// This file is an excerpt of the MainActivity class. It covers navigation between the native
// screens and the web view: opening and closing native pages, login and session handling, and
// notification-driven chat opening. Members used here but declared in other parts:
//   private void suspendWebPlayback()
//   private void resumeWebPlayback()
//   private void showNativeTab(String s)
//   private void showNativeChat(String s, String personaName)
//   private void clearLocalSessionAndShowLogin()
//   private void showNativeCheckin()
//   private void returnFromNativeStandaloneSettings()
//   private String nativePageHostBaseUrl()
//   private void refreshNativeChrome()
//   private void maybeShowAgreementThenPermissions()
//   private void showLaunchOverlay()
//   private String loginPageUrl(String s, String s1)
//   private void markLoginRequired()
//   private void dismissPersonaImport()
//   private void documentLoad(WebView view, String s)
//   private void maybeShowAppUpdateDialog(JSONObject object)
//   private void openMarketplacePublisher(String s)
//   private void resumePersonaGeneration()
//   private void handleAuthenticationRequiredOnMain(boolean sessionReplaced, String message)
public final class MainActivity extends AppCompatActivity {
    private WebView webView;
    private NativeApiClient nativeApi;
    private NativePermissionsView.Screen nativePermissionsScreen;

    private boolean loginRequired;
    private boolean nativeAppVisible;
    private NativeAudioController nativeAudio;
    private NativeChatListView.Screen nativeChatList;
    private NativeChatView.Screen nativeChatScreen;
    private NativeCheckinView.Screen nativeCheckinScreen;
    private NativeContactsView.Screen nativeContacts;
    private FrameLayout nativeContent;
    private NativeCustomVoiceSettingsView.Screen nativeCustomVoiceSettingsScreen;
    private boolean nativeDetailVisible;
    private NativeDiscoverView.Screen nativeDiscover;
    private NativeEmojiSettingsView.Screen nativeEmojiSettingsScreen;
    private NativeInviteRewardsView.Screen nativeInviteRewardsScreen;
    private NativeMarketplaceView.Screen nativeMarketplace;
    private boolean nativeNavigationWanted;
    private int nativePageHostRetryCount;
    private long nativePageNavigationGeneration;
    private boolean nativePageNavigationInFlight;
    private NativePersonaDetailView.Screen nativePersonaDetailScreen;
    private NativePersonaEditorView.Screen nativePersonaEditorScreen;
    private NativePersonaVoiceView.Screen nativePersonaVoiceScreen;
    private NativePersonaWriterView.Screen nativePersonaWriterScreen;
    private NativeProfileView.Screen nativeProfileScreen;
    private NativeQqRobotView.Screen nativeQqRobotScreen;
    private NativeRechargeView.Screen nativeRechargeScreen;
    private NativeSettingsView.Screen nativeSettings;
    private NativeSettingsDetailView.Screen nativeSettingsDetailScreen;
    private boolean nativeSettingsVisible;
    private NativeThemeView.Screen nativeThemeScreen;
    private NativeVoiceService nativeVoice;
    private NativeVoiceCloneView.Screen nativeVoiceCloneScreen;
    private String pendingNativePage;
    private long pendingNativePageGeneration;
    private String requestedNativeTab;
    private volatile boolean webPageOverride;
    private String webPageOverridePath = "";
    private volatile String webOverrideReturnTarget = "";
    private String pendingNativePageData = "{}";
    /**
     * -1 means no generation is recorded. cancelPendingNativePageNavigation resets these to -1.
     */
    private long nativePageScriptGeneration = -1L;
    private long nativePageHostLoadGeneration = -1L;
    private long nativePageHostCommittedGeneration = -1L;

    private String pendingNativeTab;
    private ActivityResultLauncher<String> voiceCloneAudioPickerLauncher;
    private boolean sessionReplacedDialogVisible;
    private long nativePageRecoveryGeneration = -1;
    private JSONObject pendingRemoteConfig = new JSONObject();
    /**
     * An empty string means no notification chat is pending.
     */
    private String pendingNotificationPersonaId = "";
    private String pendingNotificationPersonaName = "";

    private void showNativeEmojiSettings() {
        if (nativeContent == null || nativeApi == null) return;
        hideAllNativeScreens();
        // A fresh screen is built on every open. The previous root is removed first, so only one
        // is ever attached.
        if (nativeEmojiSettingsScreen != null) nativeContent.removeView(nativeEmojiSettingsScreen.root);
        nativeEmojiSettingsScreen = NativeEmojiSettingsView.create(this, nativeApi, this::closeNativeEmojiSettings);
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativeEmojiSettingsScreen.root, new FrameLayout.LayoutParams(-1, -1));
        nativeContent.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the WebView laid out while the native screen covers it.
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeEmojiSettingsScreen.load();
    }

    private void closeNativeEmojiSettings() {
        if (nativeEmojiSettingsScreen == null) return;
        if (nativeContent != null) nativeContent.removeView(nativeEmojiSettingsScreen.root);
        nativeEmojiSettingsScreen = null;
        nativeDetailVisible = false;
        // Closing always lands on the settings tab.
        showNativeTab("settings");
    }

    private void showNativeCustomVoiceSettings() {
        if (nativeContent == null || nativeApi == null) return;
        hideAllNativeScreens();
        if (nativeCustomVoiceSettingsScreen != null) nativeContent.removeView(nativeCustomVoiceSettingsScreen.root);
        nativeCustomVoiceSettingsScreen = NativeCustomVoiceSettingsView.create(this, nativeApi, new NativeCustomVoiceSettingsView.Actions() {
            @Override
            public void close() {
                closeNativeCustomVoiceSettings();
            }

            @Override
            public void openVoiceLibrary() {
                // The voice library has no screen of its own here. The user is sent to contacts,
                // and a long toast explains the next steps.
                closeNativeCustomVoiceSettings();
                showNativeTab("contacts");
                Toast.makeText(MainActivity.this, "\u8bf7\u9009\u62e9\u89d2\u8272\u540e\u8fdb\u5165\u7f16\u8f91\u89d2\u8272\uff0c\u518d\u6253\u5f00\u89d2\u8272\u97f3\u8272", Toast.LENGTH_LONG).show();
            }

            @Override
            public void openVoiceClone() {
                showNativeVoiceClone();
            }
        });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativeCustomVoiceSettingsScreen.root, new FrameLayout.LayoutParams(-1, -1));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeCustomVoiceSettingsScreen.load();
        // Called after load() on the newly created screen.
        NativeProviderEditor.attachVoice(this);
    }

    private void closeNativeCustomVoiceSettings() {
        if (nativeCustomVoiceSettingsScreen == null) return;
        if (nativeContent != null) nativeContent.removeView(nativeCustomVoiceSettingsScreen.root);
        nativeCustomVoiceSettingsScreen = null;
        returnFromNativeStandaloneSettings();
    }

    private void showNativeVoiceClone() {
        if (nativeContent == null || nativeApi == null || nativeAudio == null) return;
        // Custom voice settings are hidden, not removed, so closeNativeVoiceClone can show them
        // again.
        if (nativeCustomVoiceSettingsScreen != null) nativeCustomVoiceSettingsScreen.root.setVisibility(View.GONE);
        if (nativeVoiceCloneScreen != null) {
            // The old clone screen is destroyed before its view is removed.
            nativeVoiceCloneScreen.destroy();
            nativeContent.removeView(nativeVoiceCloneScreen.root);
        }
        nativeVoiceCloneScreen = NativeVoiceCloneView.create(this, nativeApi, nativeAudio, new NativeVoiceCloneView.Actions() {
            @Override
            public void close() {
                closeNativeVoiceClone();
            }

            @Override
            public void chooseAudio() {
                if (voiceCloneAudioPickerLauncher != null) voiceCloneAudioPickerLauncher.launch("audio/*");
            }
        });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativeVoiceCloneScreen.root, new FrameLayout.LayoutParams(-1, -1));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeVoiceCloneScreen.load();
    }

    private void closeNativeVoiceClone() {
        if (nativeVoiceCloneScreen == null) return;
        nativeVoiceCloneScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativeVoiceCloneScreen.root);
        nativeVoiceCloneScreen = null;
        // When the clone screen was opened from custom voice settings, those settings are shown
        // again with their detail flags restored, instead of leaving the standalone settings.
        if (nativeCustomVoiceSettingsScreen != null) {
            nativeCustomVoiceSettingsScreen.root.setVisibility(View.VISIBLE);
            nativeDetailVisible = true;
            nativeNavigationWanted = false;
            if (nativeContent != null) nativeContent.setVisibility(View.VISIBLE);
            if (webView != null) webView.setVisibility(View.INVISIBLE);
            refreshNativeChrome();
            return;
        }
        returnFromNativeStandaloneSettings();
    }

    private void closeNativeChat(boolean returnToChatTab) {
        // Playback stops before the chat screen is destroyed.
        NativeVoiceMessages.stopPlayback();
        if (nativeChatScreen != null) {
            nativeChatScreen.destroy();
            if (nativeContent != null) nativeContent.removeView(nativeChatScreen.root);
            nativeChatScreen = null;
        }
        // An empty string resets the active persona.
        ChatNotificationState.setActivePersona("");
        nativeDetailVisible = false;
        // With false, the caller decides which screen shows next.
        if (returnToChatTab) showNativeTab("chat");
    }

    /**
     * Screens are only hidden, not removed. The marketplace first gets onHidden and has its search
     * dismissed.
     */
    private void hideAllNativeScreens() {
        nativeSettingsVisible = false;
        if (nativeMarketplace != null) {
            nativeMarketplace.onHidden();
            NativeHomeSearch.dismiss(nativeMarketplace);
        }
        if (nativeMarketplace != null) nativeMarketplace.root.setVisibility(View.GONE);
        if (nativeChatList != null) nativeChatList.root.setVisibility(View.GONE);
        if (nativeContacts != null) nativeContacts.root.setVisibility(View.GONE);
        if (nativeDiscover != null) nativeDiscover.root.setVisibility(View.GONE);
        if (nativeSettings != null) nativeSettings.root.setVisibility(View.GONE);
        if (nativeProfileScreen != null) nativeProfileScreen.root.setVisibility(View.GONE);
        if (nativePersonaEditorScreen != null) nativePersonaEditorScreen.root.setVisibility(View.GONE);
        if (nativePersonaWriterScreen != null) nativePersonaWriterScreen.root.setVisibility(View.GONE);
        if (nativePersonaVoiceScreen != null) nativePersonaVoiceScreen.root.setVisibility(View.GONE);
        if (nativePersonaDetailScreen != null) nativePersonaDetailScreen.root.setVisibility(View.GONE);
        if (nativeEmojiSettingsScreen != null) nativeEmojiSettingsScreen.root.setVisibility(View.GONE);
        if (nativeCustomVoiceSettingsScreen != null) nativeCustomVoiceSettingsScreen.root.setVisibility(View.GONE);
        if (nativeVoiceCloneScreen != null) nativeVoiceCloneScreen.root.setVisibility(View.GONE);
        if (nativeCheckinScreen != null) nativeCheckinScreen.root.setVisibility(View.GONE);
        if (nativeInviteRewardsScreen != null) nativeInviteRewardsScreen.root.setVisibility(View.GONE);
        if (nativeRechargeScreen != null) nativeRechargeScreen.root.setVisibility(View.GONE);
        if (nativeThemeScreen != null) nativeThemeScreen.root.setVisibility(View.GONE);
        if (nativeSettingsDetailScreen != null) nativeSettingsDetailScreen.root.setVisibility(View.GONE);
        if (nativePermissionsScreen != null) nativePermissionsScreen.root.setVisibility(View.GONE);
        if (nativeQqRobotScreen != null) nativeQqRobotScreen.root.setVisibility(View.GONE);
    }

    private void openMarketplacePublisher() {
        openMarketplacePublisher("");
    }

    /**
     * Runs only while a native page navigation is in flight. Bumping the generation makes it
     * differ from any value captured before the cancel, and every per-navigation marker goes back
     * to its idle value: -1 for the generations, 0 for the retry count, "{}" for the page data.
     */
    private void cancelPendingNativePageNavigation() {
        if (!nativePageNavigationInFlight) return;
        nativePageNavigationGeneration += 1L;
        nativePageNavigationInFlight = false;
        pendingNativePageGeneration = 0L;
        nativePageScriptGeneration = -1L;
        nativePageHostLoadGeneration = -1L;
        nativePageHostCommittedGeneration = -1L;
        nativePageHostRetryCount = 0;
        nativePageRecoveryGeneration = -1L;
        pendingNativeTab = null;
        pendingNativePage = null;
        pendingNativePageData = "{}";
    }

    private void openWebPage(String path) {
        openWebPage(path, false, "");
    }

    private void openWebPage(String path, boolean nativeScreenCanReturn, String returnTarget) {
        String normalizedPath = path == null ? "" : path.trim().toLowerCase(Locale.ROOT);
        // The check uses a trimmed, lower-cased copy, so " /CheckIn?x=1" also opens the native
        // check-in. Without nativeContent or nativeApi, the path falls through and loads as a web
        // page.
        if ((normalizedPath.equals("/checkin") || normalizedPath.startsWith("/checkin?"))
                && nativeContent != null && nativeApi != null) {
            webPageOverride = false;
            showNativeCheckin();
            return;
        }
        if (webView == null) return;
        // Any pending native page navigation is cancelled before the web load starts, so the
        // override page is not replaced by native navigation.
        cancelPendingNativePageNavigation();
        nativeVoice.cancel();
        nativeMarketplace.onHidden();
        webPageOverride = true;
        // A leading slash is added, so "persona-square" is stored as "/persona-square". The raw
        // path is used, not the normalized copy.
        webPageOverridePath = path.startsWith("/") ? path : "/" + path;
        webOverrideReturnTarget = returnTarget == null ? "" : returnTarget;
        nativeAppVisible = false;
        nativeDetailVisible = nativeScreenCanReturn;
        if (nativeContent != null) nativeContent.setVisibility(View.GONE);
        resumeWebPlayback();
        showLaunchOverlay();
        webView.setVisibility(View.VISIBLE);
        // This is the inverse of nativeScreenCanReturn. When a native screen can take the user
        // back, native navigation is not requested.
        nativeNavigationWanted = !nativeScreenCanReturn;
        refreshNativeChrome();
        documentLoad(webView, nativePageHostBaseUrl() + (path.startsWith("/") ? path : "/" + path));
    }

    private void showLoginPage() {
        // Posted to the UI thread, so it can be called from any thread.
        runOnUiThread(() -> {
            dismissPersonaImport();
            NativePersonaGenerationTracker.stop(this);
            if (nativeApi != null) nativeApi.clearSessionCookieCache();
            markLoginRequired();
            nativeVoice.cancel();
            nativeAppVisible = false;
            nativeDetailVisible = false;
            nativeNavigationWanted = false;
            if (nativeContent != null) nativeContent.setVisibility(View.GONE);
            if (webView != null) {
                resumeWebPlayback();
                webView.setVisibility(View.VISIBLE);
                // After login, the user returns to the web page that was overridden, if one was
                // set. Otherwise the target is the swipe view of the persona square.
                String targetPath = webPageOverride && !webPageOverridePath.isEmpty() ? webPageOverridePath : "/persona-square?view=swipe";
                documentLoad(webView, loginPageUrl(nativePageHostBaseUrl(), targetPath));
            }
            refreshNativeChrome();
        });
    }

    private void handleAuthenticationRequired(boolean sessionReplaced, String message) {
        // Posted to the UI thread, so callers on background threads can use it.
        runOnUiThread(() -> handleAuthenticationRequiredOnMain(sessionReplaced, message));
    }

    void documentSessionRejected(boolean sessionReplaced, String message) {
        // An ordinary rejection goes straight to the login page. Only a replaced session shows the
        // modal notice first.
        if (!sessionReplaced) {
            showLoginPage();
            return;
        }
        // The flag allows only one session-replaced dialog at a time. It is cleared only by the
        // confirm button, because the dialog cannot be cancelled.
        if (sessionReplacedDialogVisible || isFinishing()) return;
        sessionReplacedDialogVisible = true;
        // Voice and audio stop before the dialog appears, so nothing keeps playing behind it.
        if (nativeVoice != null) nativeVoice.cancel();
        if (nativeAudio != null) nativeAudio.stop();
        new AlertDialog.Builder(this)
                .setTitle("\u672c\u673a\u5df2\u4e0b\u7ebf")
                .setMessage(message == null || message.trim().isEmpty() ? "\u8d26\u53f7\u5df2\u5728\u5176\u4ed6\u8bbe\u5907\u767b\u5f55\uff0c\u672c\u673a\u5df2\u4e0b\u7ebf\u3002" : message.trim())
                .setCancelable(false)
                .setPositiveButton("\u786e\u5b9a", (dialog, which) -> {
                    sessionReplacedDialogVisible = false;
                    markLoginRequired();
                    clearLocalSessionAndShowLogin();
                })
                .show();
    }

    private void maybeEnterNativeApplication(String url) {
        if (webPageOverride || url == null) return;
        // When the native app is already showing, this only continues if a tab request or a
        // notification chat is still pending.
        if (nativeAppVisible && requestedNativeTab == null && pendingNotificationPersonaId.isEmpty()) return;
        Uri uri = Uri.parse(url);
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // This is a substring test, so any path containing "login" or "register" keeps the web
        // view.
        if (path.contains("login") || path.contains("register")) return;
        if (!path.startsWith("/persona-square") && !path.startsWith("/chat") && !path.startsWith("/account")) return;
        if (loginRequired) return;
        // The requested tab is used once and then cleared. An unknown or null tab falls back to
        // "chat" for /chat paths, for example "/chat/42", and to "home" otherwise.
        String tab = requestedNativeTab;
        requestedNativeTab = null;
        if (!"chat".equals(tab) && !"contacts".equals(tab)
                && !"discover".equals(tab) && !"settings".equals(tab)
                && !"home".equals(tab)) {
            tab = path.startsWith("/chat") ? "chat" : "home";
        }
        showNativeTab(tab);
        maybeShowAgreementThenPermissions();
        // This runs after showNativeTab because openPendingNotificationChat returns early while
        // nativeAppVisible is false.
        openPendingNotificationChat();
        resumePersonaGeneration();
        maybeShowAppUpdateDialog(pendingRemoteConfig);
    }

    private void maybePausePrewarmedNativePage(String url) {
        // Acts only when the native app covers a hidden WebView and no native navigation is in
        // flight.
        if (webView == null || !nativeAppVisible || nativePageNavigationInFlight
                || webView.getVisibility() == View.VISIBLE) return;
        String path = Uri.parse(url == null ? "" : url).getPath();
        // This is an exact, case-insensitive match: "/chat/5" is not suspended. A null url parses
        // as an empty string.
        if ("/chat".equalsIgnoreCase(path)) suspendWebPlayback();
    }

    private void captureNotificationTarget(Intent intent) {
        if (intent == null) return;
        // Missing extras become empty strings. An intent without these extras therefore clears any
        // earlier pending target.
        pendingNotificationPersonaId = intent.getStringExtra("native_persona_id") == null
                ? "" : intent.getStringExtra("native_persona_id").trim();
        pendingNotificationPersonaName = intent.getStringExtra("native_persona_name") == null
                ? "" : intent.getStringExtra("native_persona_name").trim();
    }

    private void openPendingNotificationChat() {
        // An empty id means there is nothing pending.
        if (pendingNotificationPersonaId.isEmpty() || !nativeAppVisible) return;
        String personaId = pendingNotificationPersonaId;
        String personaName = pendingNotificationPersonaName.isEmpty() ? "\u89d2\u8272" : pendingNotificationPersonaName;
        // The pending target is cleared before the chat opens, so it opens only once.
        pendingNotificationPersonaId = "";
        pendingNotificationPersonaName = "";
        showNativeChat(personaId, personaName);
    }
}
