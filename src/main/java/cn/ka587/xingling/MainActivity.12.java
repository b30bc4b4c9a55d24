package cn.ka587.xingling;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import java.io.File;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private static final String PREF_AGREEMENT = "native_agreement_state";
    private static final String PREF_AGREEMENT_ACCEPTED = "accepted_fingerprint";
    private static final String PREF_AGREEMENT_ACCEPTED_AT = "accepted_at";

    private WebView webView;
    private FrameLayout nativeContent;
    private LinearLayout nativeBottomNav;
    private View navSquare;
    private ImageView navSquareIcon;
    private NativeMarketplaceView.Screen nativeMarketplace;
    private NativeChatView.Screen nativeChatScreen;
    private NativePersonaEditorView.Screen nativePersonaEditorScreen;
    private NativePersonaDetailView.Screen nativePersonaDetailScreen;
    private NativeVoiceCallView.Screen nativeVoiceCallScreen;
    private NativeContactsView.Screen nativeContacts;
    private NativeSettingsView.Screen nativeSettings;
    private NativePersonaImport personaImportScreen;
    private CreatorRoleEditorHandoff creatorPersonaHandoff;
    private NativeApiClient nativeApi;
    private TextView navSquareLabel;
    private PrimaryDocumentGate primaryDocumentGate;
    private boolean nativePageHostPrewarmScheduled;
    private boolean mainFrameFailed;
    private boolean loginRequired;
    private boolean logoutInProgress;
    private boolean nativeAppVisible;
    private boolean nativeNavigationWanted;
    private boolean nativeDetailVisible;
    private boolean nativePageNavigationInFlight;
    private long nativePageNavigationGeneration;
    private String activeNativeTab = "home";
    private String pendingNativeTab;
    private String pendingNativePage;
    private String pendingNativePageData = "{}";
    private long pendingNativePageGeneration;
    private volatile boolean webPageOverride;
    private volatile String webOverrideReturnTarget = "";
    private long nativePageScriptGeneration = -1L;
    private long nativePageHostLoadGeneration = -1L;
    private long nativePageHostCommittedGeneration = -1L;
    private long nativePageRecoveryGeneration = -1L;
    private boolean agreementDialogShown;
    private boolean sessionReplacedDialogVisible;
    private JSONObject pendingRemoteConfig = new JSONObject();

    private void scheduleNativePageHostPrewarm(String targetUrl) {
    }

    private void requestNativeSettingsData() {
        NativeSettingsEntryReads.load(this, nativeSettings, nativeApi,
                NativePayloadProtection.s(""),
                NativePayloadProtection.s(""));
    }

    private void showNativeMyReleases() {
        webOverrideReturnTarget = "";
        if (webPageOverride) showNativeTab("discover");
        showNativeProfile();
    }

    private void showNativeProfile() { NativeCreatorCommunity.openCreatorSurface(this, nativeApi, 0); }

    private void showNativeVoiceCall(NativeVoiceCallView.Target target) {
        NativeCallModes.choose(this, target);
    }

    private void showStartupAgreement(String title, String fingerprint) {
        StartupAgreementUi ui = new StartupAgreementUi(this, title);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(ui.content).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        ui.bind(
                () -> { dialog.dismiss(); finishAffinity(); },
                () -> {
                    if (!ui.consent.isChecked()) return;
                    getSharedPreferences(PREF_AGREEMENT, MODE_PRIVATE).edit()
                            .putString(PREF_AGREEMENT_ACCEPTED, fingerprint)
                            .putLong(PREF_AGREEMENT_ACCEPTED_AT, System.currentTimeMillis())
                            .apply();
                    agreementDialogShown = false;
                    dialog.dismiss();
                    maybeEnableChatNotifications();
                    maybeShowAppUpdateDialog(pendingRemoteConfig);
                });
        showGlassDialog(dialog, 0.93F);
    }

    private void updateHomeNavigationMode() {
        if (navSquareLabel != null && navSquareIcon != null) {
            boolean homeReturn = nativeAppVisible && "home".equals(activeNativeTab)
                    && nativeMarketplace != null && nativeMarketplace.isGridMode();
            boolean wechat = NativeTheme.selectedId(this).startsWith("wechat-");
            navSquareLabel.setText(homeReturn ? "返回" : "首页");
            int iconRes;
            boolean brandedIcon;
            if (homeReturn) {
                iconRes = R.drawable.ic_nav_back;
                brandedIcon = true;
            } else if (wechat) {
                iconRes = R.drawable.ic_nav_square;
                brandedIcon = true;
            } else {
                iconRes = glassNavIconResource(navSquare);
                brandedIcon = false;
            }
            navSquareIcon.setImageResource(iconRes);
            int color = navSquare.isSelected() ? NativeUi.ACCENT : NativeUi.MUTED;
            if (brandedIcon) navSquareIcon.setColorFilter(color);
            else navSquareIcon.clearColorFilter();
            navSquare.setContentDescription(homeReturn ? "返回滑动聊天" : "首页");
            TooltipCompat.setTooltipText(navSquare, homeReturn ? "返回滑动聊天" : "首页");
            NativeFloatingDock.navItem(navSquare, navSquareIcon, navSquareLabel, navSquare.isSelected());
            NativeHomeSwitch.mark(navSquare, navSquareLabel, nativeAppVisible);
        }
        NativeFloatingDock.dock(nativeBottomNav);
    }

    private void updateNavItem(View item, ImageView icon, TextView label, boolean active) {
        if (item == null) return;
        item.setSelected(active);
        NativeFloatingDock.navItem(item, icon, label, active);
    }

    boolean attachPersonaImport(NativePersonaImport screen) {
        if (personaImportScreen == null && nativeAppVisible && !webPageOverride &&
                nativePersonaEditorScreen != null && nativePersonaEditorScreen.root.isShown()) {
            personaImportScreen = screen;
            return true;
        }
        return false;
    }

    void detachPersonaImport(NativePersonaImport screen) {
        if (personaImportScreen == screen) personaImportScreen = null;
    }

    WebView documentCurrentView() { return webView; }

    NativeApiClient documentApi() { return nativeApi; }

    String documentPrimaryBase() { return nativePageHostBaseUrl(); }

    String documentRecoveryUrl() {
        String base = nativePageHostBaseUrl();
        return loginRequired ? loginPageUrl(base) : startPageUrl(base);
    }

    boolean documentIsAppHost(Uri uri) { return isAppHost(uri); }

    boolean documentIsPrimary(Uri uri) {
        return hasSameOrigin(Uri.parse(documentPrimaryBase()), uri);
    }

    boolean documentLogoutInProgress() { return logoutInProgress || sessionReplacedDialogVisible; }

    boolean documentNeedsLogin() { return loginRequired; }

    boolean documentRevealHome() {
        if (!nativePageNavigationInFlight) {
            if (webPageOverride) return false;
            if (!nativeAppVisible) {
                maybeEnterNativeApplication(documentRecoveryUrl());
                if (!nativeAppVisible) return false;
            }
        }
        documentKeepNativePage();
        NativeAnnouncement.maybeShow(this, pendingRemoteConfig);
        return true;
    }

    void documentPrepareRetry() {
        mainFrameFailed = false;
        hideConnectionError();
        showLaunchOverlay();
        resumeWebPlayback();
    }

    void documentShowRetry() { showConnectionError(); }

    void documentHold(WebView target) {
        showLaunchOverlay();
        target.setVisibility(View.INVISIBLE);
    }

    boolean documentNativeVisible() { return nativeAppVisible || nativePageNavigationInFlight; }

    void documentKeepNativePage() {
        if (nativePageNavigationInFlight) {
            failNativePageNavigation(pendingNativePageGeneration, "");
        } else {
            mainFrameFailed = false;
            nativePageHostPrewarmScheduled = false;
            hideConnectionError();
            hideLaunchOverlay();
        }
    }

    boolean documentOpenExternal(Uri uri) { return routeUrl(uri); }

    boolean documentHasCookie() { return hasSessionCookie(); }

    void documentSetLoggedIn() {
        CookieManager.getInstance().flush();
        loginRequired = false;
        persistLoginRequired(false);
    }

    void documentLoginVerified(WebView target, String url) {
        if (!completeNativeLoginFromRedirect(target, Uri.parse(url), false) &&
                webPageOverride && !loginRequired) target.getWebViewClient().onPageFinished(target, url);
    }

    void hideLaunchOverlayAfterCircuit() { hideLaunchOverlay(); }

    final void installWorldbookRole(int roleIndex) {
        if (nativeMarketplace != null) nativeMarketplace.install(roleIndex);
    }

    boolean endPrivateCreatorPersonaSave() {
        if (nativePersonaEditorScreen == null || nativePersonaEditorScreen.privateLibraryAccount <= 0) return false;
        closeNativePersonaEditor();
        return true;
    }

    private void resumePersonaGeneration() {
        if (!loginRequired && nativeAppVisible) NativePersonaGenerationTracker.resume(this, nativeApi);
    }

    boolean isPersonaTransferPage() {
        return webPageOverride && ("native-import-editor".equals(webOverrideReturnTarget) ||
                "native-import-contacts".equals(webOverrideReturnTarget));
    }

    void openPersonaTransfer(boolean creating) {
        if (!nativeAppVisible || webPageOverride) return;
        String data = "{}";
        if (creating) {
            if (nativePersonaEditorScreen == null || !nativePersonaEditorScreen.root.isShown()) return;
            NativePersonaTransfer.hideKeyboard(nativePersonaEditorScreen.root);
            data = "{\"mode\":\"paste\"}";
        }
        openNativeAppPage("contacts", "personaImport", data);
    }

    final boolean mobileShareImage(NativeApiClient client, String personaId, String personaName, File file,
            Bitmap bitmap) {
        if (nativeApi == client) {
            showNativeChat(personaId, personaName);
            NativeChatView.Screen chat = nativeChatScreen;
            if (chat != null && personaId.equals(chat.personaId) && !chat.destroyed) {
                return NativeChatAttachments.stageApprovedImage(chat, file, bitmap);
            }
        }
        return false;
    }

    public void openMemoryStory(String memoryId) {
        NativeMemoryStoryLauncher.registerHost(this);
        NativeMemoryStoryLauncher.open(this, nativeApi, memoryId);
    }

    final void openNativeDiscoverSupport(String page) {
        showNativeSettingsDetail(page, "@discover");
    }

    PrimaryDocumentGate primaryDocumentGate() {
        PrimaryDocumentGate gate = primaryDocumentGate;
        if (gate == null) {
            gate = new PrimaryDocumentGate(this);
            primaryDocumentGate = gate;
        }
        return gate;
    }

    void refreshPersonaImportContacts() {
        if (nativeContacts != null) nativeContacts.load();
    }

    public void showPersonaDetailFromMemory(String personaId, String personaName) {
        if (loginRequired || logoutInProgress) return;
        nativePageNavigationGeneration++;
        nativePageNavigationInFlight = false;
        webPageOverride = false;
        pendingNativePageGeneration = 0L;
        nativePageScriptGeneration = -1L;
        nativePageHostLoadGeneration = -1L;
        nativePageHostCommittedGeneration = -1L;
        nativePageRecoveryGeneration = -1L;
        pendingNativeTab = null;
        pendingNativePage = null;
        pendingNativePageData = "{}";
        WebView web = webView;
        if (web != null) web.stopLoading();
        showNativePersonaDetail(personaId, personaName);
        nativeAppVisible = true;
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        activeNativeTab = "chat";
        if (nativeMarketplace != null) nativeMarketplace.root.setVisibility(View.GONE);
        if (nativePersonaDetailScreen != null) {
            nativePersonaDetailScreen.root.setVisibility(View.VISIBLE);
            nativePersonaDetailScreen.root.bringToFront();
        }
        if (nativeContent != null) {
            nativeContent.setVisibility(View.VISIBLE);
            nativeContent.bringToFront();
        }
        if (webView != null) webView.setVisibility(View.GONE);
    }

    private final class NativeBridge {
        @JavascriptInterface
        public void updateSettings(String username) {
            runOnUiThread(() -> {
                if (nativeSettings != null) nativeSettings.update(username);
            });
        }

        @JavascriptInterface
        public void closeMarketplacePublisher() {
            runOnUiThread(() -> showNativeMyReleases());
        }

        @JavascriptInterface
        public void closeEmbeddedPage() {
            runOnUiThread(() -> closeWebOverride());
        }

        @JavascriptInterface
        public void openMarketplacePublisher(String url) {
            runOnUiThread(() -> MainActivity.this.openMarketplacePublisher(url));
        }

        @JavascriptInterface
        public void nativePageReady(long generation) {
            runOnUiThread(() -> completeNativePageNavigation(generation));
        }

        @JavascriptInterface
        public void nativePageTrace(long generation, String phase) {
            Log.i("XinglingAI", "native_page_trace generation=" + generation + " stage=" + phase);
        }

        @JavascriptInterface
        public void nativePageFailed(long generation, String error) {
            runOnUiThread(() -> failNativePageNavigation(
                    generation, error == null ? "" : error.trim()));
        }
    }

    void showManualAppUpdate(JSONObject release) {
        presentAppUpdate(release, true);
    }

    void openCreatorEarningsFromSettings() {
        NativeCreatorCommunity.openCreatorSurface(this, nativeApi, 2);
    }

    final void settingsReadUser(int generation) {
        applyNativeChatBackgroundUser(generation);
    }

    void resumeStartupPromptsAfterCircuit() { maybeShowAgreementThenPermissions(); }

    final boolean hasExpandedNativeCall(FrameLayout content) {
        return content != null && nativeContent == content && nativeVoiceCallScreen != null &&
                nativeVoiceCallScreen.root != null && nativeVoiceCallScreen.root.getParent() == content &&
                nativeVoiceCallScreen.root.isShown();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (MobilePluginEntries.onResult(this, requestCode, resultCode, data)) return;
        NativeHomePhotos.onResult(this, requestCode, resultCode, data);
        NativeDiyThemeEditor.onPhotoResult(this, requestCode, resultCode, data);
        NativeLauncherIconEditor.onPhotoResult(this, requestCode, resultCode, data);
        NativeCreatorCommunity.onResult(this, requestCode, resultCode, data);
        NativeStoryWorld.onDocumentResult(this, requestCode, resultCode, data);
        // Result of the persona import file picker.
        if (requestCode == 25290 && personaImportScreen != null) personaImportScreen.pickResult(resultCode, data);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NativeWeatherSettings.permissionResult(this, requestCode);
        NativeHomePhotos.permissionResult(this, requestCode);
    }

    @Override protected void onUserLeaveHint() { NativeRealtimeCall.onHostBackground(this); super.onUserLeaveHint(); }

    boolean openCreatorNewPersonaEditor(CreatorRoleEditorHandoff handoff) {
        if (nativePersonaEditorScreen == null && creatorPersonaHandoff == null) {
            openNativeNewPersonaEditor();
            if (nativePersonaEditorScreen != null) {
                creatorPersonaHandoff = handoff;
                return true;
            }
        }
        return false;
    }

    boolean openCreatorPrivatePersonaEditor(CreatorRoleEditorHandoff handoff, String personaId,
            JSONObject privateSnapshot, long privateLibraryAccount) {
        if (nativePersonaEditorScreen == null && creatorPersonaHandoff == null) {
            showNativePersonaEditor(personaId, privateSnapshot);
            if (nativePersonaEditorScreen != null) {
                nativePersonaEditorScreen.privateLibraryAccount = privateLibraryAccount;
                creatorPersonaHandoff = handoff;
                return true;
            }
        }
        return false;
    }

    public void openAnnouncementUrl(String url) {
        if (url == null) return;
        openWebPage(url);
    }

}
