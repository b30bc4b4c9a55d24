package cn.ka587.xingling;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private WebView webView;
    private LinearLayout nativeBottomNav;
    private FrameLayout nativeContent;
    private NativeProfileView.Screen nativeProfileScreen;
    private NativeSettingsView.Screen nativeSettings;
    private NativeThemeView.Screen nativeThemeScreen;
    private NativeVoiceCloneView.Screen nativeVoiceCloneScreen;
    private NativePersonaDetailView.Screen nativePersonaDetailScreen;
    private NativeChatView.Screen nativeChatScreen;
    private NativeVoiceCallView.Screen nativeVoiceCallScreen;
    private NativePersonaEditorView.Screen nativePersonaEditorScreen;
    private NativePersonaWriterView.Screen nativePersonaWriterScreen;
    private NativeApiClient nativeApi;
    private boolean nativeAppVisible;
    private boolean nativeDetailVisible;
    private boolean connectionErrorVisible;
    private boolean nativeNavigationWanted;
    private int nativeNavSafeBottom;
    private int imeInsetBottom;
    private boolean imeVisible;
    private ValueCallback<Uri[]> fileCallback;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<String> chatImagePickerLauncher;
    private ActivityResultLauncher<Uri> chatCameraLauncher;
    private ActivityResultLauncher<String> chatBackgroundPickerLauncher;
    private ActivityResultLauncher<String> momentImagePickerLauncher;
    private ActivityResultLauncher<String> voiceCloneAudioPickerLauncher;
    private ActivityResultLauncher<String> personaAvatarPickerLauncher;
    private ActivityResultLauncher<String> personaReferencePickerLauncher;
    private NativeDiscoverView.ImageSelectionCallback pendingMomentImageSelection;
    private Uri pendingChatCameraUri;
    private String pendingNativeTab;
    private String pendingNativePage;
    private String pendingNativePageData = "{}";
    private int nativePageHostRetryCount;
    private long nativePageNavigationGeneration;
    private boolean nativePageNavigationInFlight;
    private long pendingNativePageGeneration;
    private volatile boolean webPageOverride;
    private volatile String webOverrideReturnTarget = "";
    private String activeNativeTab = "home";
    private long nativePageScriptGeneration = -1L;
    private long nativePageHostLoadGeneration = -1L;
    private long nativePageHostCommittedGeneration = -1L;
    private long nativePageRecoveryGeneration = -1L;
    private String nativePageHostBaseUrl() {
        String baseUrl = NativePayloadProtection.s("")
                .trim().replaceAll("/+$", "");
        return !baseUrl.startsWith(NativePayloadProtection.s(""))
                ? NativePayloadProtection.s("") : baseUrl;
    }
    private void mirrorSessionCookieTo(String targetUrl, Runnable onDone) {
        if (targetUrl == null || targetUrl.isEmpty()) {
            onDone.run();
            return;
        }
        String sourceUrl = NativePayloadProtection.s("");
        if (hasSameOrigin(Uri.parse(sourceUrl), Uri.parse(targetUrl))) {
            onDone.run();
            return;
        }
        CookieManager manager = CookieManager.getInstance();
        String cookieHeader = manager.getCookie(sourceUrl);
        String session = "";
        if (cookieHeader != null) {
            for (String rawPart : cookieHeader.split(";")) {
                String part = rawPart == null ? "" : rawPart.trim();
                if (part.startsWith("session=") && part.length() > "session=".length()) {
                    session = part;
                    break;
                }
            }
        }
        if (session.isEmpty()) {
            onDone.run();
            return;
        }
        String cookie = session + "; Path=/; Secure; HttpOnly; SameSite=Lax";
        manager.setCookie(targetUrl, cookie, ignored -> {
            manager.flush();
            onDone.run();
        });
    }
    private void dispatchNativePageHostLoad(long generation, String expectedUrl, int attempt) {
        WebView host = webView;
        if (host == null || !isPendingNativePageNavigation(generation)) {
            return;
        }
        host.post(() -> {
            if (host != webView || !isPendingNativePageNavigation(generation)) {
                return;
            }
            host.onResume();
            Log.i("XinglingAI", "native_page_host_dispatched generation=" + generation
                    + " attempt=" + attempt + " url=" + expectedUrl);
            documentLoad(host, expectedUrl);
            scheduleNativePageHostWatchdog(generation, expectedUrl, attempt);
        });
    }
    private void scheduleNativePageHostWatchdog(long generation, String expectedUrl, int attempt) {
        mainHandler.postDelayed(() -> {
            if (!isPendingNativePageNavigation(generation)
                    || nativePageHostCommittedGeneration == generation
                    || nativePageHostRetryCount != attempt) return;
            int nextRetry = attempt + 1;
            nativePageHostRetryCount = nextRetry;
            Log.w("XinglingAI", "native_page_host_watchdog generation="
                    + generation + " retry=" + nextRetry);
            if (nextRetry > 2) {
                failNativePageNavigation(generation, "编辑页面连接超时，请重试");
                return;
            }
            // The last retry starts over with a fresh WebView.
            if (nextRetry == 2) {
                recreateWebViewForNativePage();
                resumeWebPlayback();
                if (webView != null) webView.setVisibility(View.VISIBLE);
            } else if (webView != null) {
                webView.stopLoading();
            }
            dispatchNativePageHostLoad(generation, expectedUrl, nextRetry);
        }, 3500L);
    }

    private void finishNativeSettingsPart(AtomicInteger pending, JSONObject settings) {
        if (pending.decrementAndGet() == 0) nativeSettings.update(settings.toString());
    }

    private void putNativeSettingsMe(
            JSONObject settings, Runnable emit, NativeApiClient.Response response) {
        try {
            settings.put("me", response.data);
            if (response.isSuccessful()) {
                applyNativeChatBackgroundUser(response.data.optInt("id", 0));
            }
        } catch (Exception ignored) {}
        emit.run();
    }

    private static void putNativeSettingsProfile(
            JSONObject settings, Runnable emit, NativeApiClient.Response response) {
        try { settings.put("profile", response.data); } catch (Exception ignored) {}
        emit.run();
    }

    private static void putNativeSettingsAccounts(
            JSONObject settings, Runnable emit, NativeApiClient.Response response) {
        try { settings.put("accounts", response.data.optJSONArray("accounts")); } catch (Exception ignored) {}
        emit.run();
    }

    private static void putNativeSettingsProviders(
            JSONObject settings, Runnable emit, NativeApiClient.Response response) {
        try { settings.put("providers", response.data.optJSONArray("providers")); } catch (Exception ignored) {}
        emit.run();
    }

    private static void putNativeSettingsImageProviders(
            JSONObject settings, Runnable emit, NativeApiClient.Response response) {
        try { settings.put("imageProviders", response.data.optJSONArray("providers")); } catch (Exception ignored) {}
        emit.run();
    }

    private static void putNativeSettingsQq(
            JSONObject settings, Runnable emit, NativeApiClient.Response response) {
        try { settings.put("qq", response.data); } catch (Exception ignored) {}
        emit.run();
    }

    private static void putNativeSettingsEmojiGroups(
            JSONObject settings, Runnable emit, NativeApiClient.Response response) {
        try { settings.put("emojiGroups", response.data.optJSONArray("groups")); } catch (Exception ignored) {}
        emit.run();
    }

    private static void putNativeSettingsCustomVoice(
            JSONObject settings, Runnable emit, NativeApiClient.Response response) {
        try { settings.put("customVoice", response.data); } catch (Exception ignored) {}
        emit.run();
    }

    private void putNativeSettingsWeather(
            JSONObject settings,
            AtomicInteger pending,
            NativeApiClient.Response response) {
        try { settings.put("weather", response.data); } catch (Exception ignored) {}
        // Weather does not count down; it only refreshes once the other parts are in.
        if (pending.get() == 0) nativeSettings.update(settings.toString());
    }

    private void synchronizeNativeChatBackgroundUser() {
        if (nativeApi == null) return;
        nativeApi.get(NativePayloadProtection.s(""), response -> {
            if (response.isSuccessful()) {
                applyNativeChatBackgroundUser(response.data.optInt("id", 0));
            }
        });
    }

    private void applyNativeChatBackgroundUser(int userId) {
        if (userId <= 0) return;
        NativeChatBackground.setActiveUser(this, String.valueOf(userId));
        NativeContactBadges.accountChanged(this);
        MomentsUnread.accountChanged(this);
        if (nativeThemeScreen != null) nativeThemeScreen.refreshChatBackground();
        if (nativeChatScreen != null) nativeChatScreen.applyChatBackground();
    }
    private void refreshNativeChrome() {
        boolean overlayVisible = nativeVoiceCallScreen != null
                || nativePersonaEditorScreen != null
                || nativePersonaWriterScreen != null
                || nativePersonaDetailScreen != null
                || nativeChatScreen != null;
        boolean bottomNavVisible = nativeNavigationWanted && !overlayVisible
                && !imeVisible && !connectionErrorVisible;
        if (nativeBottomNav != null) {
            nativeBottomNav.setVisibility(bottomNavVisible ? View.VISIBLE : View.GONE);
        }
        if (nativeContent != null
                && nativeContent.getLayoutParams() instanceof FrameLayout.LayoutParams lp) {
            int navHeight = dp(74) + nativeNavSafeBottom;
            int contentInset = nativeAppVisible && imeVisible
                    ? imeInsetBottom
                    : bottomNavVisible ? navHeight : 0;
            int bottomMargin = NativeFloatingDock.contentMargin(
                    nativeBottomNav, nativeContent, contentInset);
            if (lp.bottomMargin != bottomMargin) {
                lp.bottomMargin = bottomMargin;
                nativeContent.setLayoutParams(lp);
            }
        }
        if (webView != null
                && webView.getLayoutParams() instanceof FrameLayout.LayoutParams lp) {
            int navHeight = dp(74) + nativeNavSafeBottom;
            int bottomMargin = imeVisible ? imeInsetBottom : bottomNavVisible ? navHeight : 0;
            if (lp.bottomMargin != bottomMargin) {
                lp.bottomMargin = bottomMargin;
                webView.setLayoutParams(lp);
            }
        }
    }
    private void showNativeJsDialog(String message, boolean showCancel, JsResult result) {
        final boolean[] handled = new boolean[] { false };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("星灵AI")
                .setMessage(message == null ? "" : message)
                .setPositiveButton("确认", (dialogInterface, which) -> {
                    handled[0] = true;
                    result.confirm();
                })
                .setNegativeButton(showCancel ? "取消" : null,
                        showCancel ? (dialogInterface, which) -> {
                            handled[0] = true;
                            result.cancel();
                        } : null)
                .create();
        dialog.setOnCancelListener(dialogInterface -> {
            if (!handled[0]) {
                handled[0] = true;
                result.cancel();
            }
        });
        dialog.show();
    }
    private void closeWebOverride() {
        if (closePersonaTransfer()) {
            return;
        }
        if (nativePageNavigationInFlight) {
            String target = pendingNativeTab == null ? "contacts" : pendingNativeTab;
            // Invalidate queued WebView work for the pending native page.
            nativePageNavigationGeneration++;
            nativePageNavigationInFlight = false;
            pendingNativePageGeneration = 0;
            nativePageScriptGeneration = -1;
            nativePageHostLoadGeneration = -1;
            nativePageRecoveryGeneration = -1;
            pendingNativeTab = null;
            pendingNativePage = null;
            pendingNativePageData = "{}";
            webPageOverride = false;
            hideLaunchOverlay();
            showNativeTab(target);
            return;
        }
        String target = webOverrideReturnTarget;
        if ("native-persona-detail".equals(target)
                && nativePersonaDetailScreen != null) {
            webPageOverride = false;
            nativeAppVisible = true;
            nativeDetailVisible = true;
            nativeNavigationWanted = false;
            nativeContent.setVisibility(View.VISIBLE);
            nativePersonaDetailScreen.root.setVisibility(View.VISIBLE);
            if (webView != null) webView.setVisibility(View.INVISIBLE);
            refreshNativeChrome();
            return;
        }
        if ("marketplace-mine".equals(target)) {
            showNativeMyReleases();
        } else if (target.startsWith("native-tab:")) {
            showNativeTab(target.substring("native-tab:".length()));
        } else {
            showNativeTab(activeNativeTab);
        }
    }
    private String readBundledText(String asset) {
        try (var input = NativePayloadProtection.open(getAssets(), asset);
             var reader = new BufferedReader(
                     new InputStreamReader(input, StandardCharsets.UTF_8))) {
            var builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            return builder.toString();
        } catch (IOException error) {
            Log.w("XinglingAI", "Bundled app style is unavailable", error);
            return "";
        }
    }

    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private void registerFileChooser() {
        fileChooserLauncher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (fileCallback == null) return;
                    int resultCode = result.getResultCode();
                    Intent data = result.getData();
                    Uri[] pickedUris = isPersonaTransferPage()
                            ? NativePersonaTransfer.documentResult(resultCode, data)
                            : WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    fileCallback.onReceiveValue(pickedUris);
                    fileCallback = null;
                });
    }
    private void registerMomentImagePicker() {
        momentImagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetMultipleContents(), uris -> {
                    NativeDiscoverView.ImageSelectionCallback callback = pendingMomentImageSelection;
                    pendingMomentImageSelection = null;
                    if (callback != null) {
                        callback.onSelected(uris == null ? Collections.emptyList() : uris);
                    }
                });
    }
    ActivityResultLauncher<String> profileImagePickerLauncher;
    private void registerProfileImagePicker() {
        profileImagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    if (nativeProfileScreen != null && uri != null) {
                        nativeProfileScreen.onImagePicked(uri);
                    }
                });
    }
    private void registerChatImagePickers() {
        chatImagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    if (nativeChatScreen != null && uri != null) {
                        nativeChatScreen.onImagePicked(uri);
                    }
                });
        chatCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(), success -> {
                    Uri uri = pendingChatCameraUri;
                    pendingChatCameraUri = null;
                    if (Boolean.TRUE.equals(success) && nativeChatScreen != null && uri != null) {
                        nativeChatScreen.onImagePicked(uri);
                    }
                });
    }
    private void registerChatBackgroundPicker() {
        chatBackgroundPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    if (uri == null || nativeThemeScreen == null) return;
                    boolean saved = NativeChatBackground.save(this, uri);
                    nativeThemeScreen.refreshChatBackground();
                    Toast.makeText(this,
                            saved
                                    ? NativeChatBackground.isEnabled(this)
                                    ? "本机聊天背景已更新"
                                    : "图片已保存在本机，可开启全局聊天背景"
                                    : "",
                            Toast.LENGTH_SHORT).show();
                });
    }
    private void registerVoiceCloneAudioPicker() {
        voiceCloneAudioPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    if (nativeVoiceCloneScreen != null && uri != null) {
                        nativeVoiceCloneScreen.onAudioPicked(uri);
                    }
                });
    }
    private void registerPersonaImagePickers() {
        personaAvatarPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    if (nativePersonaEditorScreen != null && uri != null) {
                        nativePersonaEditorScreen.onAvatarPicked(uri);
                    }
                });
        personaReferencePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(), uri -> {
                    if (nativePersonaEditorScreen != null && uri != null) {
                        nativePersonaEditorScreen.onReferenceImagePicked(uri);
                    }
                });
    }
}
