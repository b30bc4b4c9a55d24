package cn.ka587.xingling;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private WebView webView;
    private FrameLayout nativeContent;
    private LinearLayout nativeBottomNav;
    private ActivityResultLauncher<String> personaAvatarPickerLauncher;
    private ActivityResultLauncher personaReferencePickerLauncher;
    private NativeChatView.Screen nativeChatScreen;
    private NativeApiClient nativeApi;
    private NativeAudioController nativeAudio;
    private NativeMarketplaceView.Screen nativeMarketplace;
    private NativePersonaDetailView.Screen nativePersonaDetailScreen;
    private NativePersonaEditorView.Screen nativePersonaEditorScreen;
    private NativePersonaVoiceView.Screen nativePersonaVoiceScreen;
    private NativeProfileView.Screen nativeProfileScreen;
    private NativeVoiceService nativeVoice;
    private boolean nativeAppVisible;
    private boolean nativeDetailVisible;
    private boolean nativeSettingsVisible;
    private boolean nativeNavigationWanted;
    private volatile boolean webPageOverride;
    private String activeNativeTab = "home";
    private String requestedNativeTab;
    private String pendingNativeTab;
    private String pendingNativePage;
    private String pendingNativePageData = "{}";
    private String pendingNotificationPersonaId = "";
    private String pendingNotificationPersonaName = "";
    private String activeLaunchUrl = NativePayloadProtection.s("");
    private long nativePersonaDetailGeneration;
    private boolean nativePersonaEditOpening;
    private JSONObject nativePersonaEditSeed;
    private String nativePersonaEditSeedId = "";

    private void showNativePersonaDetail(String personaId, String personaName) {
        NativeMemoryStoryLauncher.registerHost(this);
        if (nativeContent == null || nativeApi == null) return;
        final long detailGeneration = ++nativePersonaDetailGeneration;
        nativePersonaEditSeed = null;
        nativePersonaEditSeedId = "";
        nativePersonaEditOpening = false;
        closeNativeVoiceCall();
        if (nativePersonaDetailScreen != null) {
            nativePersonaDetailScreen.destroy();
            nativeContent.removeView(nativePersonaDetailScreen.root);
        }
        if (nativeChatScreen != null) nativeChatScreen.root.setVisibility(View.GONE);
        nativePersonaDetailScreen = NativePersonaDetailView.create(
                this, nativeApi, personaId, personaName == null || personaName.isEmpty() ? personaId : personaName,
                new NativePersonaDetailView.Actions() {
                    @Override
                    public void close() {
                        closeNativePersonaDetail();
                    }

                    @Override
                    public void editPersona() {
                        openNativePersonaEditor(personaId, detailGeneration);
                    }

                    @Override
                    public void editHistory() {
                        closeNativePersonaDetail();
                        openNativeAppPage("chat", "historyEdit", "{\"personaId\":" + JSONObject.quote(personaId) + "}");
                    }

                    @Override
                    public void clearMessages() {
                        nativeApi.delete(NativePayloadProtection.s("") + personaId + "/messages", response -> {
                            Toast.makeText(MainActivity.this,
                                    response.isSuccessful() ? "聊天记录已清空" : response.message("清空失败"),
                                    Toast.LENGTH_SHORT).show();
                            if (response.isSuccessful()) {
                                closeNativePersonaDetail();
                                if (nativeChatScreen != null) nativeChatScreen.load();
                            }
                        });
                    }

                    @Override
                    public void deleteConversation() {
                        nativeApi.delete(NativePayloadProtection.s("") + personaId, response -> {
                            Toast.makeText(MainActivity.this,
                                    response.isSuccessful() ? "对话已删除" : response.message("删除失败"),
                                    Toast.LENGTH_SHORT).show();
                            if (response.isSuccessful()) {
                                closeNativePersonaDetail();
                                closeNativeChat(true);
                            }
                        });
                    }

                    @Override
                    public void linkWechat() {
                        if (nativeChatScreen != null) {
                            nativeChatScreen.showWechatDialog(() -> {
                                if (nativePersonaDetailScreen != null) nativePersonaDetailScreen.load();
                            });
                        }
                    }
                });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativePersonaDetailScreen.root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        NativePersonaDetailView.Screen detailScreen = nativePersonaDetailScreen;
        NativeChatHistoryCache.fitPersonaDetail(this, detailScreen);
        detailScreen.load();
        // Prefetch the editor data so the edit action can open from the stored seed.
        prefetchNativePersonaEditor(personaId, detailGeneration);
    }

    private void prefetchNativePersonaEditor(String personaId, long detailGeneration) {
        nativeApi.get(NativePayloadProtection.s("") + personaId, response -> {
            if (detailGeneration != nativePersonaDetailGeneration
                    || nativePersonaDetailScreen == null
                    || !response.isSuccessful() || response.data == null) {
                // The edit action fetches again when no seed is stored.
                return;
            }
            nativePersonaEditSeed = response.data;
            nativePersonaEditSeedId = personaId;
        });
    }

    private void openNativePersonaEditor(String personaId, long detailGeneration) {
        if (nativePersonaEditOpening || detailGeneration != nativePersonaDetailGeneration) return;
        if (personaId.equals(nativePersonaEditSeedId) && nativePersonaEditSeed != null) {
            navigateToNativePersonaEditor(personaId, nativePersonaEditSeed);
            return;
        }
        nativePersonaEditOpening = true;
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        nativeApi.get(NativePayloadProtection.s("") + personaId, response -> {
            if (detailGeneration != nativePersonaDetailGeneration
                    || nativePersonaDetailScreen == null) {
                return;
            }
            nativePersonaEditOpening = false;
            if (response.isSuccessful() && response.data != null) {
                nativePersonaEditSeed = response.data;
                nativePersonaEditSeedId = personaId;
                navigateToNativePersonaEditor(personaId, response.data);
            } else {
                Toast.makeText(MainActivity.this,
                        response.message(""),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void navigateToNativePersonaEditor(String personaId, JSONObject persona) {
        JSONObject args = new JSONObject();
        try { args.put("personaId", personaId); }
        catch (Exception ignored) { }
        showNativePersonaEditor(personaId, persona);
    }

    private void showNativePersonaEditor(String personaId, JSONObject persona) {
        if (
            nativeContent == null || nativeApi == null || personaId == null ||
            personaId.trim().isEmpty()
        ) return;
        nativePersonaEditOpening = false;
        if (nativePersonaEditorScreen != null) {
            nativePersonaEditorScreen.destroy();
            nativeContent.removeView(nativePersonaEditorScreen.root);
        }
        hideAllNativeScreens();
        nativePersonaEditorScreen = NativePersonaEditorView.create(
                this, nativeApi, personaId, persona,
                new NativePersonaEditorView.Actions() {
                    @Override
                    public void close() {
                        closeNativePersonaEditor();
                    }

                    @Override
                    public void saved(String personaName) {
                        if (endPrivateCreatorPersonaSave()) return;
                        String resolvedName =
                                personaName == null || personaName.trim().isEmpty()
                                        ? personaId : personaName.trim();
                        closeNativePersonaEditor();
                        showNativePersonaDetail(personaId, resolvedName);
                    }

                    @Override
                    public void pickAvatar() {
                        if (personaAvatarPickerLauncher == null) return;
                        personaAvatarPickerLauncher.launch("image/*");
                    }

                    @Override
                    public void pickReferenceImage() {
                        if (personaReferencePickerLauncher == null) return;
                        personaReferencePickerLauncher.launch("image/*");
                    }

                    @Override
                    public void openVoice() {
                        showNativePersonaVoice(personaId);
                    }
                });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(
                nativePersonaEditorScreen.root,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
    }

    private void closeNativePersonaEditor() {
        dismissPersonaImport();
        if (nativePersonaEditorScreen == null) return;
        nativePersonaEditorScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativePersonaEditorScreen.root);
        nativePersonaEditorScreen = null;
        nativeDetailVisible = nativePersonaDetailScreen != null;
        nativeNavigationWanted = nativePersonaDetailScreen == null;
        if (nativePersonaDetailScreen != null) {
            nativePersonaDetailScreen.root.setVisibility(View.VISIBLE);
        } else {
            showNativeTab(activeNativeTab);
        }
        refreshNativeChrome();
        finishCreatorPersonaHandoff(true);
    }

    private void showNativePersonaVoice(String personaId) {
        if (nativeContent == null || nativeApi == null || nativeAudio == null) return;
        if (nativePersonaVoiceScreen != null) {
            nativePersonaVoiceScreen.destroy();
            nativeContent.removeView(nativePersonaVoiceScreen.root);
        }
        hideAllNativeScreens();
        nativePersonaVoiceScreen = NativePersonaVoiceView.create(
                this, nativeApi, nativeAudio, personaId,
                () -> closeNativePersonaVoice());
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(
                nativePersonaVoiceScreen.root,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativePersonaVoiceScreen.load();
    }

    private void closeNativePersonaVoice() {
        // Restore the parent screen: the editor if open, else the detail, else the contacts tab.
        if (nativePersonaVoiceScreen == null) return;
        nativePersonaVoiceScreen.destroy();
        if (nativeContent != null) {
            nativeContent.removeView(nativePersonaVoiceScreen.root);
        }
        nativePersonaVoiceScreen = null;
        if (nativePersonaEditorScreen != null) {
            nativePersonaEditorScreen.root.setVisibility(View.VISIBLE);
            nativeDetailVisible = true;
            nativeNavigationWanted = false;
            if (nativeContent != null) nativeContent.setVisibility(View.VISIBLE);
            if (webView != null) webView.setVisibility(View.INVISIBLE);
            refreshNativeChrome();
            return;
        }
        if (nativePersonaDetailScreen != null) {
            nativePersonaDetailScreen.root.setVisibility(View.VISIBLE);
            nativeDetailVisible = true;
            refreshNativeChrome();
            return;
        }
        showNativeTab("contacts");
    }

    private void closeNativePersonaDetail() {
        if (nativePersonaEditorScreen != null) {
            closeNativePersonaEditor();
        }
        if (nativePersonaDetailScreen == null) return;
        nativePersonaDetailGeneration++;
        nativePersonaEditOpening = false;
        nativePersonaEditSeed = null;
        nativePersonaEditSeedId = "";
        nativePersonaDetailScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativePersonaDetailScreen.root);
        nativePersonaDetailScreen = null;
        if (nativeChatScreen != null) {
            nativeChatScreen.root.setVisibility(View.VISIBLE);
            nativeDetailVisible = true;
            nativeNavigationWanted = false;
        } else {
            nativeDetailVisible = false;
            showNativeTab("settings");
        }
        refreshNativeChrome();
    }

    final void closeNativeProfile() {
        if (nativeProfileScreen == null) return;
        nativeProfileScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativeProfileScreen.root);
        nativeProfileScreen = null;
        nativeDetailVisible = false;
        showNativeTab("settings");
    }

    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private boolean logoutInProgress;

    final void performLogout() {
        NativeVoiceMessages.stopPlayback();
        if (logoutInProgress) return;
        logoutInProgress = true;
        cancelDocumentGate();
        NativeVisibleReads.sessionChanged(nativeApi);
        markLoginRequired();
        Toast.makeText(this, "正在退出登录...", Toast.LENGTH_SHORT).show();
        if (nativeVoice != null) nativeVoice.cancel();
        if (nativeAudio != null) nativeAudio.stop();
        if (nativeMarketplace != null) nativeMarketplace.onHidden();
        ChatNotificationState.setActivePersona("");
        ChatNotificationWorker.cancel(this);
        NotificationManagerCompat.from(this).cancelAll();
        if (nativeContent != null) nativeContent.setVisibility(View.GONE);
        if (nativeBottomNav != null) nativeBottomNav.setVisibility(View.GONE);
        if (webView != null) {
            webView.stopLoading();
            webView.setVisibility(View.INVISIBLE);
        }

        String cookie = CookieManager.getInstance().getCookie(NativePayloadProtection.s(""));
        networkExecutor.execute(() -> {
            requestServerLogout(cookie);
            runOnUiThread(this::clearLocalSessionAndShowLogin);
        });
    }

    private void requestServerLogout(String cookieHeader) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(NativePayloadProtection.s("")).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "text/html");
            connection.setRequestProperty("User-Agent", "XinglingAIApp/1.5.610");
            if (cookieHeader != null && !cookieHeader.trim().isEmpty()) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }
            connection.getResponseCode();
        } catch (Exception error) {
            Log.w("XinglingAI", "Server logout request failed; clearing local session", error);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void clearLocalSessionAndShowLogin() {
        cancelDocumentGate();
        NativeVoiceMessages.stopPlayback();
        NativeCreatorCommunity.close(this);
        dismissPersonaImport();
        NativePersonaGenerationTracker.stop(this);
        NativeLocalWechat.logout(this);
        if (nativeApi != null) {
            nativeApi.endPressureSession(true);
            nativeApi.clearSessionCookieCache();
        }
        NativeChatBackground.clearActiveUser(this);
        NativeContactBadges.accountChanged(this);
        MomentsUnread.accountChanged(this);
        getSharedPreferences("chat_notification_state", MODE_PRIVATE).edit().clear().apply();
        WebStorage.getInstance().deleteAllData();
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearFormData();
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(ignored -> runOnUiThread(() -> {
            cookieManager.flush();
            logoutInProgress = false;
            String launchUrl = activeLaunchUrl = nativePageHostBaseUrl();
            requestedNativeTab = null;
            pendingNativeTab = null;
            pendingNativePage = null;
            pendingNativePageData = "{}";
            pendingNotificationPersonaId = "";
            pendingNotificationPersonaName = "";
            nativeAppVisible = false;
            nativeDetailVisible = false;
            nativeSettingsVisible = false;
            webPageOverride = false;
            nativeNavigationWanted = false;
            if (nativeContent != null) nativeContent.setVisibility(View.GONE);
            if (nativeBottomNav != null) nativeBottomNav.setVisibility(View.GONE);
            if (webView != null) {
                resumeWebPlayback();
                webView.setVisibility(View.VISIBLE);
                documentLoad(webView, loginPageUrl(launchUrl));
            }
            refreshNativeChrome();
        }));
    }

}
