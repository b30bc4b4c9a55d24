package cn.ka587.xingling;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewFeature;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private static final String TAG = "XinglingAI";
    /**
     * Host names are parsed once when the class loads and are only compared, case-insensitively,
     * by isAppHost. If parsing yields no host, that half of the check never matches, so requests
     * for it are neither served from bundled assets nor granted page permissions.
     */
    private static final String APP_HOST = Uri.parse(NativePayloadProtection.decryptString("")).getHost();
    private static final String APP_API_HOST = Uri.parse(NativePayloadProtection.decryptString("")).getHost();
    /**
     * Tried in array order by resolveRemoteConfig on networkExecutor. An endpoint that fails or
     * returns a non-200 status is skipped, and the loop stops at the first config whose launch_url
     * is an HTTPS app-host URL.
     */
    private static final String[] CONFIG_ENDPOINTS = {
        NativePayloadProtection.decryptString("")
    };
    /**
     * SharedPreferences file and key names. Several of these values are also written as string
     * literals elsewhere in this class, for example in shouldRefreshNativePageWebViewCache and
     * persistLoginRequired. A renamed constant must be matched at those literals, or the stored
     * state is split across two files.
     */
    private static final String AGREEMENT_PREFS = "native_agreement_state";
    private static final String AGREEMENT_FINGERPRINT = "accepted_fingerprint";
    private static final String WEBVIEW_PREFS = "native_webview_state";
    private static final String PERMISSION_PREFS = "native_permission_state";
    private static final String WEBVIEW_BUNDLE_VERSION = "bundle_version";
    private static final String FALLBACK_URL = "";
    private static final String AUTH_PREFS = "native_auth_state";
    private static final String AUTH_LOGIN_REQUIRED = "login_required";
    private FrameLayout rootLayout;
    private View launchOverlay;
    private FrameLayout nativeContent;
    private LinearLayout nativeBottomNav;
    private View errorOverlay;
    private Button retryButton;
    private View navChat;
    private View navContacts;
    private View navDiscover;
    private View navSquare;
    private View navSettings;
    private ImageView navChatIcon;
    private ImageView navContactsIcon;
    private ImageView navDiscoverIcon;
    private ImageView navSquareIcon;
    private ImageView navSettingsIcon;
    private TextView navChatLabel;
    private TextView navContactsLabel;
    private TextView navDiscoverLabel;
    private TextView navSquareLabel;
    private TextView navSettingsLabel;
    /**
     * Screen holders. The five tab screens (marketplace, chat list, contacts, discover, settings)
     * are built once per theme and are only hidden. Every other holder is created by its show
     * method, added to nativeContent and set back to null by its close method, so a non-null field
     * means that screen is open. The back handler, hideAllNativeScreens and refreshNativeChrome
     * all rely on these null checks.
     */
    private NativeChatListView.Screen nativeChatList;
    private NativeChatView.Screen nativeChatScreen;
    private NativeCheckinView.Screen nativeCheckinScreen;
    private NativeContactsView.Screen nativeContacts;
    private NativeCustomVoiceSettingsView.Screen nativeCustomVoiceSettingsScreen;
    private NativeDiscoverView.Screen nativeDiscover;
    private NativeEmojiSettingsView.Screen nativeEmojiSettingsScreen;
    private NativeInviteRewardsView.Screen nativeInviteRewardsScreen;
    private NativeMarketplaceView.Screen nativeMarketplace;
    private NativeRechargeView.Screen nativeRechargeScreen;
    private NativePersonaImport personaImportScreen;
    private NativePersonaDetailView.Screen nativePersonaDetailScreen;
    private NativePersonaEditorView.Screen nativePersonaEditorScreen;
    private NativePersonaVoiceView.Screen nativePersonaVoiceScreen;
    private NativePersonaWriterView.Screen nativePersonaWriterScreen;
    private NativePermissionsView.Screen nativePermissionsScreen;
    private NativeProfileView.Screen nativeProfileScreen;
    private NativeQqRobotView.Screen nativeQqRobotScreen;
    private NativeSettingsView.Screen nativeSettings;
    private NativeSettingsDetailView.Screen nativeSettingsDetailScreen;
    private NativeThemeView.Screen nativeThemeScreen;
    private NativeVoiceCallView.Screen nativeVoiceCallScreen;
    private NativeVoiceCloneView.Screen nativeVoiceCloneScreen;
    //原生 API 客户端。
    private NativeApiClient nativeApi;
    //原生语音服务。
    private NativeVoiceService nativeVoice;
    //原生播放控制器。
    private NativeAudioController nativeAudio;
    //原生语音权限桥：按需请求录音权限。
    private NativeVoiceInput.PermissionDelegate nativeVoicePermission;
    /**
     * Can be replaced at any time by recreateWebViewForNativePage, so delayed work that captured a
     * WebView compares it with this field before acting. onDestroy sets it to null after
     * destroying the view.
     */
    private WebView webView;
    /**
     * Set only by the creator editor entry points once their editor has opened.
     * finishCreatorPersonaHandoff clears it before calling finish, so each handoff is finished at
     * most once.
     */
    private CreatorRoleEditorHandoff creatorPersonaHandoff;
    private PrimaryDocumentGate primaryDocumentGate;
    /**
     * True when the user must sign in. It is derived in onCreate from the persisted flag and the
     * session cookie, and cleared only by a login redirect or documentSetLoggedIn.
     * maybeEnterNativeApplication, presentAppUpdate and resumePersonaGeneration check it to keep
     * native screens and prompts away until sign-in.
     */
    private boolean loginRequired;
    private boolean sessionReplacedDialogVisible;
    /**
     * True from openNativeAppPage until that embedded page load completes, fails or is cancelled.
     * Together with pendingNativePageGeneration it forms the test in
     * isPendingNativePageNavigation, which every delayed script, watchdog and JS bridge callback
     * checks before acting.
     */
    private boolean nativePageNavigationInFlight;
    /**
     * Incremented for each new, cancelled or failed embedded page navigation. The value at open
     * time is copied into pendingNativePageGeneration, and a callback whose captured number no
     * longer matches does nothing.
     */
    private long nativePageNavigationGeneration;
    private boolean logoutInProgress;
    private boolean connectionErrorVisible;
    /**
     * True while the native content layer, not a web document, is the main surface. Page
     * callbacks, back handling and the update dialog read it. showNativeTab sets it; openWebPage,
     * showLoginPage and logout clear it.
     */
    private boolean nativeAppVisible;
    /**
     * True while a screen above tab level is open, such as a chat, detail, editor, settings page
     * or embedded page. The deferred chat list and contacts refreshes and the marketplace onShown
     * calls skip their work while it is set.
     */
    private boolean nativeDetailVisible;
    private boolean nativeSettingsVisible;
    private boolean nativePageHostPrewarmScheduled;
    private int nativePageHostRetryCount;
    /**
     * Request for the bottom bar. refreshNativeChrome shows the bar only when this is true and
     * there is no overlay screen, keyboard or connection error, so setting this alone does not
     * show the bar.
     */
    private boolean nativeNavigationWanted;
    /**
     * Bottom safe-area height in pixels, from applyBottomNavSafeInsets. refreshNativeChrome adds
     * it to the 74 dp bar height when it reserves space below the content.
     */
    private int nativeNavSafeBottom;
    /**
     * Tab requested by the launching intent. It is kept until the native app is entered and only
     * then consumed, so a tab requested before login is applied after login.
     */
    private String requestedNativeTab;
    private final long startupStartedAt = SystemClock.elapsedRealtime();
    /**
     * A single worker thread, so the logout request and the remote-config fetch run one after the
     * other in submission order. shutdownNow in onDestroy interrupts whichever is running.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private String activeLaunchUrl = NativePayloadProtection.decryptString("");
    private String appStyleCss = "";
    /**
     * Path of the page opened by openWebPage, always starting with '/'. showLoginPage passes it as
     * the post-login target so the user comes back to the same page.
     */
    private String webPageOverridePath = "";
    /**
     * Where closing an embedded page should lead. closeWebOverride recognizes a "native-tab:"
     * prefix plus a tab name, "native-persona-detail" and "marketplace-mine", and
     * isPersonaTransferPage recognizes the two import markers. It is volatile because
     * isPersonaTransferPage is also reached from shouldInterceptRequest, which WebView calls off
     * the main thread.
     */
    private volatile String webOverrideReturnTarget = "";
    private volatile boolean webPageOverride;
    /**
     * Raised by every suspend and every resume of web playback. A suspend callback or blank-page
     * completion that carries an older number is ignored.
     */
    private long webPlaybackGeneration;
    /**
     * Generation of the suspension that is still waiting to finish, or -1 when none is waiting.
     */
    private long pendingWebSuspendGeneration = -1L;
    //网页挂起完成后的后续动作；生成号用于忽略被覆盖的等待。
    private Runnable pendingWebSuspendContinuation;
    //当前原生主导航页。
    private String activeNativeTab = "home";
    /**
     * The embedded page request: the tab to switch to, the page to push, and its JSON argument
     * ("{}" when there is none). All are cleared when the navigation completes, fails or is
     * cancelled.
     */
    private String pendingNativeTab;
    private String pendingNativePage;
    private String pendingNativePageData = "{}";
    private long pendingNativePageGeneration;
    /**
     * Per-generation markers that stop work from repeating: script already injected, host load
     * already started, host page committed (the watchdog stops retrying once this is set), and the
     * one re-injection already used after a readiness timeout. -1 means none.
     */
    private long nativePageScriptGeneration = -1L;
    private long nativePageHostLoadGeneration = -1L;
    private long nativePageHostCommittedGeneration = -1L;
    private long nativePageRecoveryGeneration = -1L;
    /**
     * Persona to open from a notification tap, captured from intent extras. An empty id means
     * nothing is pending.
     */
    private String pendingNotificationPersonaId = "";
    private String pendingNotificationPersonaName = "";
    /**
     * Incremented whenever a persona detail opens or closes, so editor data responses meant for an
     * earlier detail screen are dropped.
     */
    private long nativePersonaDetailGeneration;
    private long nativeMarketplaceShowGeneration;
    /**
     * Editor data fetched for the open persona detail. The seed is used only while
     * nativePersonaEditSeedId equals the persona being edited. nativePersonaEditOpening blocks a
     * second fetch while one is in flight.
     */
    private String nativePersonaEditSeedId = "";
    private JSONObject nativePersonaEditSeed;
    private boolean nativePersonaEditOpening;
    private String nativeSettingsDetailReturnPage = "";
    /**
     * Keyboard height in pixels and whether the keyboard is shown, both set by the insets
     * listener. They supply the bottom margin for content and the WebView, and the keyboard hides
     * the bottom bar.
     */
    private int imeInsetBottom;
    private boolean imeVisible;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps a second agreement dialog from opening while one is shown; it is reset when the user
     * accepts.
     */
    private boolean agreementDialogShown;
    /**
     * True while a permission guide dialog is on screen. Every guide entry point returns early
     * while it is set, so at most one guide shows at a time.
     */
    private boolean permissionGuideDialogShown;
    /**
     * Works with pendingSettingsReturnAction. onPause sets this when an action is waiting, and
     * onResume runs the action only when the activity really left for a settings screen and came
     * back.
     */
    private boolean leftForExternalSettings;
    /**
     * True while the startup notification request is out, so the result handler continues the
     * startup chain (battery, then autostart) instead of only showing the settings guide.
     */
    private boolean startupNotificationRequestInFlight;
    private boolean updateDialogShown;
    /**
     * Cleared when a primary document starts and when a retry is prepared. While it is set, the
     * page callbacks stop before entering native screens.
     */
    private boolean mainFrameFailed;
    /**
     * Cleared by handlePrefetchResponse when a prefetch fails, so a later prefetch may start
     * again.
     */
    private boolean weatherPrefetchStarted;
    /**
     * False until resolveRemoteConfig has delivered a config on the main thread, even an empty
     * one. The agreement check and every prompt that depends on it wait for this flag.
     */
    private boolean remoteConfigResolved;
    /**
     * Last remote config. It stays an empty object until resolved, or when every endpoint fails,
     * and then the agreement, update and announcement checks find no data in it.
     */
    private JSONObject pendingRemoteConfig = new JSONObject();
    //当前文件选择请求的回调。
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Continuation to run after the user comes back from a system settings screen; see
     * launchExternalSettings and onResume.
     */
    private Runnable pendingSettingsReturnAction;
    //录音权限授予后要执行的动作。
    private Runnable pendingNativeAudioPermissionAction;
    /**
     * Web page microphone request waiting for the runtime permission result. Only one is held: a
     * newer request denies the older one first, and onDestroy denies any request still waiting.
     */
    private PermissionRequest pendingAudioPermissionRequest;
    /**
     * Result launchers. All are registered in onCreate before the activity starts, as the androidx
     * result API requires. Each result handler reads the target screen or pending callback field
     * when the result arrives, so a result that arrives after its screen closed is dropped.
     */
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<String> momentImagePickerLauncher;
    //朋友圈图片选择结果到达前保存的回调。
    private NativeDiscoverView.ImageSelectionCallback pendingMomentImageSelection;
    ActivityResultLauncher<String> profileImagePickerLauncher;
    private ActivityResultLauncher<String> chatImagePickerLauncher;
    private ActivityResultLauncher<Uri> chatCameraLauncher;
    private ActivityResultLauncher<String> chatBackgroundPickerLauncher;
    private ActivityResultLauncher<String> voiceCloneAudioPickerLauncher;
    private ActivityResultLauncher<String> personaAvatarPickerLauncher;
    private ActivityResultLauncher<String> personaReferencePickerLauncher;
    private ActivityResultLauncher<String> audioPermissionLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    /**
     * Content URI of the temp file handed to the camera. It is cleared when the result arrives or
     * when launching fails.
     */
    private Uri pendingChatCameraUri;
    private static final String NATIVE_HOME_TAB = "home";
    private static final String PERMISSION_STATE_PREFS = "native_permission_state";
    private static final String TAB_HOME = "home";
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String NATIVE_UPDATE_PREFS = "native_update_state";
    private static final String SKIPPED_UPDATE_VERSION = "skipped_update_version";
    /**
     * Return marker for persona import opened from the editor. closePersonaTransfer compares
     * webOverrideReturnTarget against it to reopen the editor instead of the contacts tab.
     */
    private static final String NATIVE_RETURN_EDITOR = "native-import-editor";
    private static final String PREF_AGREEMENT = "native_agreement_state";
    private static final String PREF_AGREEMENT_ACCEPTED = "accepted_fingerprint";
    private static final String PREF_AGREEMENT_ACCEPTED_AT = "accepted_at";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the theme is in place before any layout is inflated.
        NativeUi.applyTheme(this);
        enterImmersiveMode();
        // The notification target and the requested tab are read from the launching intent before
        // any view exists. maybeEnterNativeApplication acts on them later, once the native app is
        // entered.
        captureNotificationTarget(getIntent());
        requestedNativeTab = getIntent() == null ? null : getIntent().getStringExtra("native_tab");
        // Launchers must be registered before the activity reaches STARTED, which is why this
        // comes ahead of layout inflation; registering them later, for example from a click, would
        // throw.
        registerFileChooser();
        registerMomentImagePicker();
        registerProfileImagePicker();
        registerChatImagePickers();
        registerChatBackgroundPicker();
        registerVoiceCloneAudioPicker();
        registerPersonaImagePickers();
        registerAudioPermission();
        registerNotificationPermission();
        activeLaunchUrl = nativePageHostBaseUrl();

        // Any failure while building the UI, including the missing-WebView exception from
        // buildWebView, lands in the catch and replaces the whole layout with a static error text.
        try {
            setContentView(R.layout.activity_main);
            rootLayout = findViewById(R.id.app_root);
            launchOverlay = findViewById(R.id.launch_overlay);
            NativeCircuitLaunch.play(this, launchOverlay);
            errorOverlay = findViewById(R.id.error_overlay);
            retryButton = findViewById(R.id.retry_button);
            nativeContent = findViewById(R.id.native_content);
            rootLayout.setBackground(NativeUi.screenBackground(this));
            nativeContent.setBackground(NativeUi.screenBackground(this));
            // If the bundled stylesheet cannot be read this is empty, and applyAppInterface then
            // skips styling and script setup on every page.
            appStyleCss = readBundledText("app-ui.css");
            // Order matters. Navigation views are looked up first, native screens are then added
            // into nativeContent, the insets listener needs both, and the WebView is built last so
            // its page callbacks find those fields already set.
            configureNativeNavigation();
            configureNativeApplication();
            configureWindowInsets();
            buildWebView();
            configureRetry();
            registerBackNavigation();
            // Login is required when the stored flag says so or when there is no session cookie.
            // Example: flag false with a cookie gives false; flag false without a cookie gives
            // true, and the flag is then persisted; flag true with a cookie gives true without
            // rewriting the flag.
            loginRequired = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).getBoolean(AUTH_LOGIN_REQUIRED, false)
                    || !hasSessionCookie();
            if (loginRequired && !hasSessionCookie()) persistLoginRequired(true);
            logStartupStage("initial_load", loginRequired ? "login" : "home");
            // The first document is the login page when login is required and the start page
            // otherwise. PrimaryDocumentGate owns this load and its error handling.
            documentInitial(webView, documentRecoveryUrl());
            // Remote config is requested only after the first load has been started. Prompts that
            // need the config run when it arrives.
            resolveRemoteConfig();
        } catch (Throwable err) {
            Log.e(TAG, "Application startup failed", err);
            showStartupError();
        }
    }

    /**
     * Uses the WebView from the layout. Throwing here sends onCreate into its startup error view.
     */
    private void buildWebView() {
        webView = findViewById(R.id.web_view);
        if (webView == null) throw new IllegalStateException("WebView layout is missing");
        configureWebView(webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NativePhonePages.onHostNavigation(this);
        // setIntent makes later getIntent calls return this intent instead of the launching one.
        setIntent(intent);
        NativeIncomingCalls.resume(this, nativeApi);
        captureNotificationTarget(intent);
        // When NativeHomeSearch decides a launcher intent should keep the home screen, and no
        // notification chat is waiting, the intent changes nothing more.
        if (NativeHomeSearch.keepsHomeForLauncher(nativeMarketplace, intent)
                && pendingNotificationPersonaId.isEmpty()) return;
        String nextTab = intent == null ? null : intent.getStringExtra("native_tab");
        // A missing or blank extra means the chat tab; any other value is trimmed.
        requestedNativeTab = nextTab == null || nextTab.trim().isEmpty() ? "chat" : nextTab.trim();
        // If the native app is not visible yet, the tab stays in requestedNativeTab and
        // maybeEnterNativeApplication applies it later.
        if (nativeAppVisible) {
            if (!pendingNotificationPersonaId.isEmpty()) {
                openPendingNotificationChat();
            } else {
                String tab = requestedNativeTab;
                requestedNativeTab = null;
                // Only the five tab names are accepted. Any other value is dropped, because
                // requestedNativeTab has already been cleared.
                if ("chat".equals(tab) || "contacts".equals(tab)
                        || "discover".equals(tab)
                        || "settings".equals(tab) || "home".equals(tab)) showNativeTab(tab);
            }
        }
    }

    /**
     * Shared by the layout WebView and every replacement from recreateWebViewForNativePage, so the
     * settings, the bridge and both clients are set up again on each new instance.
     */
    private void configureWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.setBackgroundColor(NativeUi.BACKGROUND);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        //禁止页面脚本自动播放媒体。
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setTextZoom(100);
        // file: URLs are refused while content: URIs stay loadable, and plain-HTTP subresources on
        // HTTPS pages are blocked.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        String baseUserAgent = settings.getUserAgentString();
        //在 UA 后附加应用版本和设备标识。
        settings.setUserAgentString(baseUserAgent + " XinglingAIApp/1.5.610 XinglingDevice/"
                + NativeDeviceIdentity.get(this));
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(settings, true);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are accepted for the app's own documents, while third-party cookies are refused
        // in this view.
        cookieManager.setAcceptThirdPartyCookies(webView, false);
        // The bridge name must match window.XinglingNative, which the script injected by
        // applyAppInterface uses and which page code calls for nativePageReady and
        // nativePageFailed.
        webView.addJavascriptInterface(new NativeBridge(), "XinglingNative");
        NativePersonaPicker.attach(this, webView);
        webView.setWebViewClient(new WebViewClientCompat() {
            // Called off the main thread. For HTTPS app-host requests, bundled copies of a fixed
            // set of static files replace the network response; everything else goes to the
            // network.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse asset = localStaticAsset(request == null ? null : request.getUrl());
                return asset == null ? super.shouldInterceptRequest(view, request) : asset;
            }

            // Older overload that follows the same routing through localStaticAsset.
            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse asset = localStaticAsset(url == null ? null : Uri.parse(url));
                return asset == null ? super.shouldInterceptRequest(view, url) : asset;
            }

            // onPageCommitVisible and onPageFinished run the same steps, so whichever arrives
            // first updates the UI and the second repeats the steps. Style injection reuses one
            // style element, and native page injection is guarded by nativePageScriptGeneration,
            // so the repeat does not duplicate either.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                //只处理主文档。
                if (!primaryDocumentGate().ready(view, url)) {
                    return;
                }
                logStartupStage("page_visible", url);
                if (mainFrameFailed) {
                    return;
                }
                // Marks the embedded page host as committed for this generation, which stops
                // scheduleNativePageHostWatchdog from retrying.
                if (nativePageNavigationInFlight && MainActivity.this.webView != null) {
                    nativePageHostCommittedGeneration = pendingNativePageGeneration;
                    Log.i("XinglingAI", "native_page_host_committed generation="
                            + pendingNativePageGeneration + " url=" + url);
                }
                applyAppInterface(view, url);
                applyPendingNativeTab(view);
                updateNativeNavigation(url);
                hideConnectionError();
                //原生页导航进行中时不在这里收起启动遮罩。
                if (!nativePageNavigationInFlight) {
                    hideLaunchOverlay();
                }
                // Entry into the native app is attempted after every primary page;
                // maybeEnterNativeApplication itself filters by path, login state and override.
                maybeEnterNativeApplication(url);
                maybePausePrewarmedNativePage(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!primaryDocumentGate().ready(view, url)) {
                    return;
                }
                // CreatorAuth styling runs only on finish, not on commit.
                CreatorAuth.style(view, url);
                logStartupStage("page_finished", url);
                //空白页用于挂起网页；只有当前播放生成的挂起请求才继续执行。
                if ("about:blank".equalsIgnoreCase(url)) {
                    if (pendingWebSuspendGeneration != webPlaybackGeneration) {
                        return;
                    }
                    // The WebView is paused, and the continuation is taken and cleared before it
                    // runs, so a continuation that starts another suspension does not lose that
                    // suspension's state.
                    view.onPause();
                    Runnable continuation = pendingWebSuspendContinuation;
                    pendingWebSuspendContinuation = null;
                    pendingWebSuspendGeneration = -1;
                    if (continuation != null) {
                        continuation.run();
                    }
                    return;
                }
                if (mainFrameFailed) {
                    return;
                }
                if (nativePageNavigationInFlight && view == MainActivity.this.webView) {
                    nativePageHostCommittedGeneration = pendingNativePageGeneration;
                }
                applyAppInterface(view, url);
                applyPendingNativeTab(view);
                updateNativeNavigation(url);
                hideConnectionError();
                if (!nativePageNavigationInFlight) {
                    hideLaunchOverlay();
                }
                maybeEnterNativeApplication(url);
                maybePausePrewarmedNativePage(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!primaryDocumentGate().started(view, url)) {
                    return;
                }
                // A new primary load starts with the error flag cleared; it is set again only if
                // this load fails.
                mainFrameFailed = false;
                logStartupStage("page_started", url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceErrorCompat error) {
                // Resource errors are handed to the gate, which decides whether they belong to the
                // primary document.
                primaryDocumentGate().networkError(view, request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (errorResponse == null) {
                    return;
                }
                primaryDocumentGate().httpError(view, request, errorResponse.getStatusCode());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every SSL error cancels the load, and no certificate exception is accepted. The
                // gate is told only when the error object is present.
                handler.cancel();
                if (error == null) {
                    return;
                }
                String failedUrl = error.getUrl();
                primaryDocumentGate().sslError(view, failedUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Routing decisions are made by the gate (load inside, open externally, refuse
                // HTTP, complete a login redirect). It calls back into documentOpenExternal and
                // documentLoginVerified.
                return primaryDocumentGate().override(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true marks the message as handled, so page console output is recorded only
            // by this log line.
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (message != null) {
                    Log.i("XinglingAI", "web_console level=" + message.messageLevel()
                            + " line=" + message.lineNumber() + " source=" + message.sourceId()
                            + " message=" + message.message());
                }
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 权限请求统一在 UI 线程处理。
                runOnUiThread(() -> handleWebPermissionRequest(request));
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Clears the stored request only if it is the one being cancelled; a later request
                // that replaced it stays pending.
                if (pendingAudioPermissionRequest == request) {
                    pendingAudioPermissionRequest = null;
                }
            }


            // Returning true means the app shows the dialog and must answer the JsResult.
            // showNativeJsDialog answers it exactly once, and the page script waits until then.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                showNativeJsDialog(message, false, result);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                showNativeJsDialog(message, true, result);
                return true;
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams
            ) {
                // An earlier callback that was never answered is completed with null, which ends
                // that page request before the new one takes the slot.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                Intent intent;
                // Persona transfer pages use NativePersonaTransfer both for the picker intent here
                // and for parsing the result in registerFileChooser, so the two must stay in step.
                if (isPersonaTransferPage()) {
                    //人设迁移页使用专用的文档选择器。
                    intent = NativePersonaTransfer.documentPicker(fileChooserParams);
                } else {
                    try {
                        intent = fileChooserParams.createIntent();
                    } catch (Exception ignored) {
                        //系统选择器不可用时退回通用 SAF。
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                    }
                    // Multiple selection is offered only on the general picker path.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                try {
                    fileChooserLauncher.launch(intent);
                } catch (ActivityNotFoundException exception) {
                    // With no picker app installed, returning false tells the WebView that no
                    // chooser opened, and the callback is dropped without being called.
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, "未找到文件选择器", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });

        webView.setDownloadListener(createDownloadListener());
    }

    /**
     * Swaps in a new WebView at the bottom of rootLayout. Clients and the bridge are detached from
     * the old view before destroy, so late callbacks from it cannot reach this activity's state or
     * the gate.
     */
    private void recreateWebViewForNativePage() {
        WebView previous = webView;
        if (previous != null) {
            previous.setWebViewClient(null);
            previous.setWebChromeClient(null);
            previous.stopLoading();
            previous.removeJavascriptInterface("XinglingNative");
            if (rootLayout != null) {
                rootLayout.removeView(previous);
            }
            previous.removeAllViews();
            previous.destroy();
        }

        WebView replacement = new WebView(this);
        // Keeps the layout's view id, so findViewById(R.id.web_view) still finds the current view.
        replacement.setId(R.id.web_view);
        webView = replacement;
        configureWebView(replacement);
        // The cache is bypassed and cleared only on the first recreation after the stored bundle
        // version changes; later recreations cache normally.
        boolean refreshCache = shouldRefreshNativePageWebViewCache();
        replacement.getSettings().setCacheMode(refreshCache
                ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        if (refreshCache) {
            replacement.clearCache(true);
        }
        if (rootLayout != null) {
            //放在根布局其他视图之下。
            rootLayout.addView(
                    replacement,
                0,
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            );
        }
    }

    /**
     * Looks up the five bar items and wires their clicks. The home item is wired separately
     * because a second tap on the already shown home tab toggles the marketplace mode instead of
     * reopening the tab.
     */
    private void configureNativeNavigation() {
        nativeBottomNav = findViewById(R.id.native_bottom_nav);
        navSquare = findViewById(R.id.nav_square);
        navChat = findViewById(R.id.nav_chat);
        navContacts = findViewById(R.id.nav_contacts);
        navDiscover = findViewById(R.id.nav_discover);
        navSettings = findViewById(R.id.nav_settings);
        navSquareIcon = findViewById(R.id.nav_square_icon);
        navChatIcon = findViewById(R.id.nav_chat_icon);
        navContactsIcon = findViewById(R.id.nav_contacts_icon);
        navDiscoverIcon = findViewById(R.id.nav_discover_icon);
        navSettingsIcon = findViewById(R.id.nav_settings_icon);
        navSquareLabel = findViewById(R.id.nav_square_label);
        navChatLabel = findViewById(R.id.nav_chat_label);
        navContactsLabel = findViewById(R.id.nav_contacts_label);
        navDiscoverLabel = findViewById(R.id.nav_discover_label);
        navSettingsLabel = findViewById(R.id.nav_settings_label);
        nativeBottomNav.setBackground(NativeUi.round(NativeUi.PANEL_STRONG, dp(0), dp(1), NativeUi.BORDER));
        TooltipCompat.setTooltipText(navSquare, "首页");
        navSquare.setOnClickListener(view -> {
            //已位于首页时再次点击切换首页模式
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            if (nativeAppVisible && !nativeDetailVisible
                    && "home".equals(activeNativeTab) && nativeMarketplace != null) {
                nativeMarketplace.toggleMode();
                updateHomeNavigationMode();
                return;
            }
            showNativeTab("home");
        });
        bindNativeTabNavigation(navChat, "聊天", "chat");
        bindNativeTabNavigation(navContacts, "通讯录", "contacts");
        bindNativeTabNavigation(navDiscover, "发现", "discover");
        bindNativeTabNavigation(navSettings, "设置", "settings");
        //发现页未读红点。
        MomentsUnread.bindNav(navDiscover, navDiscoverIcon);
        //通讯录红点。
        NativeContactBadges.bindNav(this, navContacts, navContactsIcon);
        NativeFloatingDock.mount(nativeBottomNav, nativeContent);
    }

    /**
     * Compares a fixed bundle version with the one stored in native_webview_state. Example: stored
     * "" and current "1.5.371" store "1.5.371" and return true; every later call returns false
     * until the literal changes. apply() writes to disk asynchronously, but later reads already
     * see the new value.
     */
    private boolean shouldRefreshNativePageWebViewCache() {
        SharedPreferences preferences = getSharedPreferences(
                "native_webview_state",
                MODE_PRIVATE
        );
        String current = "1.5.371".trim();
        String previous = preferences.getString("bundle_version", "");
        if (current.isEmpty() || current.equals(previous)) {
            return false;
        }
        // 资源版本变化后只清一次缓存。
        preferences.edit().putString("bundle_version", current).apply();
        return true;
    }

    /**
     * Builds the API client, audio, voice and permission delegate, then the tab screens. Without
     * nativeContent all of them stay null, and showNativeTab then returns early because nativeApi
     * is null.
     */
    private void configureNativeApplication() {
        if (nativeContent == null) {
            return;
        }
        // Uses the same device fingerprint as the WebView user agent, so native API calls and web
        // pages identify the device the same way.
        String deviceFingerprint = NativeDeviceIdentity.get(this);
        String userAgent = "XinglingAIApp/1.5.610 XinglingDevice/" + deviceFingerprint;
        // The last argument is called when an API request is refused for authentication. It may
        // arrive off the main thread, so handleAuthenticationRequired posts it to the UI thread.
        nativeApi = new NativeApiClient(
                this,
                NativePayloadProtection.s(""),
                NativePayloadProtection.s(""),
                NativePayloadProtection.s(""),
                userAgent,
                deviceFingerprint,
                this::handleAuthenticationRequired
        );
        MomentsUnread.connect(this, nativeApi);
        NativeContactBadges.connect(this, nativeApi);
        NativeLocalWechat.attach(this, nativeApi);
        synchronizeNativeChatBackgroundUser();
        nativeAudio = new NativeAudioController(this);
        nativeVoice = new NativeVoiceService(nativeApi, nativeAudio);
        PersonaAudioOwner.attach(this, nativeVoice, nativeAudio);
        // Only one action is kept; a second request before the result replaces the first.
        // registerAudioPermission runs the stored action only when the permission is granted.
        nativeVoicePermission = new NativeVoiceInput.PermissionDelegate() {
            @Override
            public boolean hasPermission() {
                return ContextCompat.checkSelfPermission(
                        MainActivity.this,
                        Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED;
            }

            @Override
            public void requestPermission(Runnable allowedAction) {
                pendingNativeAudioPermissionAction = allowedAction;
                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            }
        };

        createNativeScreens();
    }

    /**
     * Creates the five tab screens and adds them to nativeContent hidden. It runs at startup and
     * after a theme change; in the second case the caller must remove the old roots first, or both
     * sets would stay inside nativeContent.
     */
    private void createNativeScreens() {
        nativeMarketplace = NativeMarketplaceView.create(this, nativeApi, nativeVoice,
                nativeVoicePermission, new NativeMarketplaceView.Actions() {
            @Override
            public void openVoiceCall(int characterId, String name, String avatar,
                    String summary, String voiceId, String previewUrl,
                    boolean charged, String personaId) {
                showNativeVoiceCall(new NativeVoiceCallView.Target(
                        "marketplace", name, avatar, summary,
                        String.valueOf(characterId), voiceId, previewUrl,
                        charged, personaId));
            }

            @Override
            public void openPublishExisting() {
                openMarketplacePublisher();
            }

            @Override
            public void openCreatePersona() {
                NativeMarketplacePublisher.createNative(MainActivity.this);
            }
        });

        // The home bar label and icon follow marketplace mode changes.
        nativeMarketplace.setModeChangedListener(this::updateHomeNavigationMode);

        nativeChatList = NativeChatListView.create(this, nativeApi, new NativeChatListView.Actions() {
            @Override
            public void openChat(String chatId, String title) {
                showNativeChat(chatId, title);
            }

            @Override
            public void openContacts() {
                showNativeTab("contacts");
            }
        });
        nativeContacts = NativeContactsView.create(this, nativeApi, new NativeContactsView.Actions() {
            @Override
            public void openChat(String chatId, String title) {
                showNativeChat(chatId, title);
            }

            @Override
            public void openPersonaEditor() {
                openNativeNewPersonaEditor();
            }
        });
        nativeDiscover = NativeDiscoverView.create(this, nativeApi, new NativeDiscoverView.Actions() {
            @Override
            public void openMarketplace() {
                //切到首页并显示网格模式
                showNativeTab("home");
                // The home tab is made current first, so the grid mode and the bar label update
                // apply to the tab being shown.
                nativeMarketplace.showGridMode();
                updateHomeNavigationMode();
            }

            @Override
            public void openPersonaWriter() {
                openNativeNewPersonaEditor();
            }

            @Override
            public void openPersonaDraft() {
                showNativePersonaWriter(true);
            }

            @Override
            public void openAccount() {
                showNativeSettingsDetail("settingsAccountCenter");
            }

            @Override
            public void openChat(String chatId, String title) {
                showNativeChat(chatId, title);
            }

            @Override
            public void pickMomentImages(NativeDiscoverView.ImageSelectionCallback callback) {
                // Only one picker callback is held; a second request before the result replaces
                // it, and the result handler clears it after one delivery.
                pendingMomentImageSelection = callback;
                momentImagePickerLauncher.launch("image/*");
            }

            @Override
            public void openFaq() {
                openNativeDiscoverSupport("settingsSupport");
            }

            @Override
            public void openMyReleases() {
                showNativeMyReleases();
            }

            @Override
            public void openSupport() {
                openNativeDiscoverSupport("settingsSupportChat");
            }

            @Override
            public void openWorldbook() {
                NativeStoryWorld.open(MainActivity.this, nativeApi);
            }
        });
        nativeSettings = NativeSettingsView.create(this, nativeApi, new NativeSettingsView.Actions() {
            @Override
            public void openPage(String page) {
                openNativeSettingsPage(page);
            }

            @Override
            public void openCheckin() {
                showNativeCheckin();
            }

            @Override
            public void openRecharge() {
                showNativeRecharge();
            }

            @Override
            public void openAccount() {
                showNativeSettingsDetail("settingsAccountCenter");
            }
        }, BuildConfig.VERSION_NAME);

        addNativeScreen(nativeMarketplace.root);
        addNativeScreen(nativeChatList.root);
        addNativeScreen(nativeContacts.root);
        addNativeScreen(nativeDiscover.root);
        addNativeScreen(nativeSettings.root);
    }

    /**
     * Rebuilds the tab screens after a theme change while keeping marketplace and contacts state.
     * The old screens are retired and detached, new ones are created, and restoreTheme then copies
     * state from the old instances.
     */
    final void rebuildNativeScreensForTheme() {
        if (nativeContent == null) {
            return;
        }
        NativeVisibleReads.themeChanged(nativeApi);
        NativeMarketplaceView.Screen oldMarketplace = nativeMarketplace;
        NativeContactsView.Screen oldContacts = nativeContacts;
        if (oldMarketplace != null) oldMarketplace.retireTheme();
        if (oldMarketplace != null) oldMarketplace.onHidden();
        // Detach the old tab screens before they are recreated with the new theme.
        View[] screens = {
                nativeMarketplace == null ? null : nativeMarketplace.root,
                nativeChatList == null ? null : nativeChatList.root,
                nativeContacts == null ? null : nativeContacts.root,
                nativeDiscover == null ? null : nativeDiscover.root,
                nativeSettings == null ? null : nativeSettings.root
        };
        // Only roots still parented by nativeContent are removed.
        for (View screen : screens) {
            if (screen != null && screen.getParent() == nativeContent) nativeContent.removeView(screen);
        }
        createNativeScreens();
        if (oldMarketplace != null) nativeMarketplace.restoreTheme(oldMarketplace);
        if (oldContacts != null) nativeContacts.restoreTheme(oldContacts);
        if (rootLayout != null) rootLayout.setBackground(NativeUi.screenBackground(this));
        nativeContent.setBackground(NativeUi.screenBackground(this));
        if (nativeBottomNav != null) {
            NativeUi.round(NativeUi.PANEL_STRONG, dp(0), dp(1), NativeUi.BORDER);
            NativeFloatingDock.dock(nativeBottomNav);
        }
        // The new tab roots start GONE, so this call only updates the bar. The caller must show a
        // screen afterwards, as the theme apply action does with showNativeTheme.
        selectNativeTab(activeNativeTab);
        // Injects the palette CSS again so the current page matches the new theme.
        if (webView != null) applyAppInterface(webView, webView.getUrl());
    }

    /**
     * Tab screens are added hidden and full size; showNativeTab makes one of them visible.
     */
    private void addNativeScreen(View screen) {
        screen.setVisibility(View.GONE);
        nativeContent.addView(screen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Keeps keyboard state, the bottom safe area and the top inset current on every inset change,
     * then reflows the bar and the margins.
     */
    private void configureWindowInsets() {
        if (rootLayout == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            imeInsetBottom = imeVisible
                    ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    : 0;
            // Root padding stays zero; spacing is applied as margins and padding on the children
            // instead.
            v.setPadding(0, 0, 0, 0);
            applyBottomNavSafeInsets(insets);
            applyNativeGlassTopInset(insets);
            refreshNativeChrome();
            updateWebImeClass();
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        ViewCompat.requestApplyInsets(rootLayout);
    }

    /**
     * Binds a bar item to a web page path rather than to a native tab. The settings layer is
     * hidden and the path opens through openWebPage.
     */
    private void bindNativeNavigation(View navButton, String tooltip, String spec) {
        if (navButton == null) {
            return;
        }
        TooltipCompat.setTooltipText(navButton, tooltip);
        navButton.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            hideNativeSettings();
            navigateNative(spec);
        });
    }

    private void updateWebImeClass() {
        if (webView == null) {
            return;
        }
        // imeVisible is concatenated as the literal true or false, so the class is added or
        // removed to match it.
        webView.evaluateJavascript(
                "document.documentElement.classList.toggle('xingling-ime-visible', " + imeVisible + ");",
                null
        );
    }

    private void suspendWebPlayback() {
        suspendWebPlayback(null);
    }

    /*
     * Stops web audio, media and speech, then runs the continuation. The generation
     * keeps delayed callbacks from affecting a newer navigation.
     */
    private void suspendWebPlayback(Runnable afterSuspend) {
        // Each call takes a new generation. Example: generation 4 becomes 5 and the script is
        // sent; if another call raises it to 6 before the callback, the callback for 5 stops at
        // the check below and only the newer continuation runs.
        long generation = ++webPlaybackGeneration;
        pendingWebSuspendGeneration = generation;
        WebView currentWebView = webView;
        // Without a WebView there is nothing to stop, so the continuation runs immediately.
        if (currentWebView == null) {
            pendingWebSuspendGeneration = -1L;
            if (afterSuspend != null) afterSuspend.run();
            return;
        }
        pendingWebSuspendContinuation = afterSuspend;
        // A blank page holds no media, so the script is skipped and the continuation runs at once.
        if ("about:blank".equalsIgnoreCase(currentWebView.getUrl())) {
            pendingWebSuspendContinuation = null;
            pendingWebSuspendGeneration = -1L;
            if (afterSuspend != null) afterSuspend.run();
            return;
        }
        // Each step has its own try, so a missing function or a media error does not stop the
        // following step.
        webView.evaluateJavascript(
                "(function(){try{if(window.XinglingStopMarketAudio)window.XinglingStopMarketAudio();}catch(e){}"
                        + "try{document.querySelectorAll('audio,video').forEach(function(media){"
                        + "media.pause();media.currentTime=0;});}catch(e){}"
                        + "try{if(window.speechSynthesis)window.speechSynthesis.cancel();}catch(e){}})();",
                ignored -> {
                    if (generation != webPlaybackGeneration) return;
                    // The view was destroyed while the script ran. The continuation still runs so
                    // that the waiting caller finishes.
                    if (webView == null) {
                        Runnable pendingFinishedWithoutWeb = pendingWebSuspendContinuation;
                        pendingWebSuspendContinuation = null;
                        pendingWebSuspendGeneration = -1L;
                        if (pendingFinishedWithoutWeb != null) pendingFinishedWithoutWeb.run();
                        return;
                    }
                    Runnable completion = pendingWebSuspendContinuation;
                    pendingWebSuspendContinuation = null;
                    pendingWebSuspendGeneration = -1L;
                    if (completion != null) completion.run();
                }
        );
    }

    private void resumeWebPlayback() {
        // Invalidate any suspension that is still waiting for its callback.
        webPlaybackGeneration++;
        pendingWebSuspendGeneration = -1L;
        pendingWebSuspendContinuation = null;
        // Undoes the view-level pause applied after a blank page or in onPause.
        if (webView != null) {
            webView.onResume();
        }
    }

    private void bindNativeTabNavigation(View navButton, String tooltip, String tab) {
        if (navButton == null) {
            return;
        }
        TooltipCompat.setTooltipText(navButton, tooltip);
        navButton.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            // Opening a tab lets MomentsUnread mark discover updates as seen; it receives the tab
            // name and decides itself.
            MomentsUnread.acknowledgeDiscover(this, tab);
            showNativeTab(tab);
            if (v == navContacts) NativeContactBadges.directoryOpened(this, v);
        });
    }

    /**
     * Highlights exactly one bar item. Any name other than the four listed, including null and
     * "home", selects the home item. Example: "discover" selects navDiscover and clears the other
     * four.
     */
    private void selectNativeTab(String tab) {
        View active = "contacts".equals(tab) ? navContacts
                : "discover".equals(tab) ? navDiscover
                : "settings".equals(tab) ? navSettings
                : "chat".equals(tab) ? navChat
                : navSquare;
        updateNavItem(navSquare, navSquareIcon, navSquareLabel, active == navSquare);
        updateNavItem(navChat, navChatIcon, navChatLabel, active == navChat);
        updateNavItem(navContacts, navContactsIcon, navContactsLabel, active == navContacts);
        updateNavItem(navDiscover, navDiscoverIcon, navDiscoverLabel, active == navDiscover);
        updateNavItem(navSettings, navSettingsIcon, navSettingsLabel, active == navSettings);
        updateHomeNavigationMode();
    }

    /**
     * Central switch to a tab. It cancels an embedded page load, closes the chat and the call,
     * hides every screen and shows the chosen tab root, hides and suspends the WebView, then
     * refreshes the bar. Screens above tab level are hidden here but not destroyed; their own
     * close methods remove them.
     */
    private void showNativeTab(String tab) {
        cancelPendingNativePageNavigation();
        // Returns before changing any state when the native screens were never built.
        if (nativeContent == null || nativeApi == null) {
            return;
        }
        webPageOverride = false;
        webPageOverridePath = "";
        webOverrideReturnTarget = "";
        nativeAppVisible = true;
        nativeDetailVisible = false;
        nativeNavigationWanted = true;
        // A null tab means home; unknown names fall through the chain below and are also turned
        // into home.
        activeNativeTab = tab != null ? tab : NATIVE_HOME_TAB;
        closeNativeVoiceCall();
        closeNativeChat(false);
        nativeVoice.cancel();
        nativeMarketplace.onHidden();
        hideAllNativeScreens();
        // Any earlier marketplace show still waiting for web suspension becomes stale. Example:
        // two quick home taps produce generations 7 and 8, and the continuation for 7 sees 8 and
        // does nothing.
        long showGeneration = ++nativeMarketplaceShowGeneration;
        View visibleScreen;
        boolean showMarketplace = false;
        if ("chat".equals(activeNativeTab)) {
            visibleScreen = nativeChatList.root;
        } else if ("contacts".equals(activeNativeTab)) {
            visibleScreen = nativeContacts.root;
        } else if ("discover".equals(activeNativeTab)) {
            nativeDiscover.onShown();
            visibleScreen = nativeDiscover.root;
        } else if ("settings".equals(activeNativeTab)) {
            nativeSettings.bindAccountAvatar();
            visibleScreen = nativeSettings.root;
            // Settings data is requested again every time the settings tab is shown.
            nativeSettingsVisible = true;
            requestNativeSettingsData();
        } else {
            activeNativeTab = NATIVE_HOME_TAB;
            visibleScreen = nativeMarketplace.root;
            showMarketplace = true;
        }
        visibleScreen.setVisibility(View.VISIBLE);
        nativeContent.setVisibility(View.VISIBLE);
        if ("chat".equals(activeNativeTab)) {
            View chatScreen = visibleScreen;
            // Two nested animation-frame posts delay onShown by two frames. The check inside drops
            // the call if the user has left the tab by then.
            chatScreen.postOnAnimation(() -> chatScreen.postOnAnimation(() -> {
                if (nativeAppVisible && !nativeDetailVisible && "chat".equals(activeNativeTab)) nativeChatList.onShown();
            }));
        } else if ("contacts".equals(activeNativeTab)) {
            View contactsScreen = visibleScreen;
            contactsScreen.postOnAnimation(() -> contactsScreen.postOnAnimation(() -> {
                if (nativeAppVisible && !nativeDetailVisible && "contacts".equals(activeNativeTab)) nativeContacts.onShown();
            }));
        }
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
            // The marketplace's onShown waits until page media has stopped, and runs only if home
            // is still the tab on screen.
            if (showMarketplace) {
                // The marketplace is shown only once web playback has stopped and it is still current.
                suspendWebPlayback(() -> {
                    if (showGeneration != nativeMarketplaceShowGeneration) return;
                    if (nativeAppVisible && !nativeDetailVisible
                            && NATIVE_HOME_TAB.equals(activeNativeTab)
                            && nativeMarketplace.root.getVisibility() == View.VISIBLE) {
                        nativeMarketplace.onShown();
                    }
                });
            } else {
                suspendWebPlayback();
            }
        } else if (showMarketplace) {
            nativeMarketplace.onShown();
        }
        selectNativeTab(activeNativeTab);
        refreshNativeChrome();
        NativeChatHistoryCache.fitVisibleChatList(this);
        hideLaunchOverlay();
    }

    /**
     * Clears the prefetch flag after a failed response so a later attempt can start again; a
     * successful response leaves it set.
     */
    private void handlePrefetchResponse(NativeApiClient.Response response) {
        if (!response.isSuccessful()) weatherPrefetchStarted = false;
    }

    /**
     * Opens a new chat screen over the tabs. Any earlier chat is destroyed first without switching
     * tab, and the persona stays the active one in ChatNotificationState until closeNativeChat
     * resets it.
     */
    private void showNativeChat(String personaId, String personaName) {
        cancelPendingNativePageNavigation();
        NativeMemoryStoryLauncher.registerHost(this);
        if (nativeContent == null || nativeVoice == null) return;
        closeNativeChat(false);
        nativeVoice.cancel();
        hideAllNativeScreens();
        nativeChatScreen = NativeChatView.create(this, nativeApi, nativeVoice, nativeVoicePermission, personaId, personaName,
                new NativeChatView.Actions() {
                    @Override public void closeChat() { closeNativeChat(true); }
                    @Override public void openPersonaSettings(String targetId) { showNativePersonaDetail(targetId, personaName); }
                    @Override public void openVoiceCall(String targetPersonaId, String callName) {
                        // Voice calls started from a chat use the "custom" source and build the
                        // avatar path from the persona id, which Uri.encode escapes.
                        showNativeVoiceCall(new NativeVoiceCallView.Target(
                                "custom", targetPersonaId, callName, "", "", "", "", false,
                                NativePayloadProtection.decryptString("") + Uri.encode(targetPersonaId) + "/avatar"));
                    }
                    @Override public void openCamera() { launchChatCamera(); }
                    @Override public void openGallery() { NativeChatAttachments.openGallery(this); }
                });
        nativeDetailVisible = true;
        nativeAppVisible = true;
        nativeNavigationWanted = false;
        ChatNotificationState.setActivePersona(personaId);
        // The chat root is added on top of the hidden tab screens; closeNativeChat removes it.
        nativeContent.addView(nativeChatScreen.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeChatScreen.load();
    }

    /**
     * Opens the call screen for a chosen target. The bottom bar is hidden right away, before
     * refreshNativeChrome, and nativeContent is made clickable so touches stop at the call.
     */
    private void showNativeVoiceCallSelected(NativeVoiceCallView.Target target) {
        NativeVoiceMessages.stopPlayback();
        if (nativeContent == null || nativeVoice == null || target == null) return;
        closeNativeVoiceCall();
        nativeVoice.cancel();
        nativeNavigationWanted = false;
        if (nativeBottomNav != null) nativeBottomNav.setVisibility(View.GONE);
        NativeVoiceCallView.Screen screen = NativeVoiceCallView.create(this, nativeApi, nativeVoice,
                nativeVoicePermission, target, this::closeNativeVoiceCall);
        NativeCallModes.attach(screen, this);
        nativeVoiceCallScreen = screen;
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(screen.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Keep touches from reaching views beneath the call screen.
        nativeContent.setClickable(true);
        nativeContent.setFocusable(true);
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        // Recomputes the top inset, which is set to zero while an expanded call screen is shown.
        refreshCallInsets();
        nativeVoiceCallScreen.load();
    }

    /**
     * Opens the persona editor with a blank persona filled with default values; the empty id tells
     * the editor that this is a new persona.
     */
    private void openNativeNewPersonaEditor() {
        if (nativeContent == null || nativeApi == null) return;
        JSONObject blank = new JSONObject();
        try {
            blank.put("id", "");
            blank.put("name", "");
            blank.put("gender", "");
            blank.put("llm_provider", "");
            blank.put("llm_model", "");
            blank.put("character_prompt", "");
            blank.put("output_examples", "");
            blank.put("system_instructions", "");
            blank.put("temperature", 0.7);
            blank.put("max_tokens", 1000);
            blank.put("reply_message_limit", 3);
            blank.put("emoji_enabled", true);
            blank.put("emoji_send_probability", 25);
            blank.put("memory", new JSONObject().put("enabled", true).put("trigger_rounds", 10)
                    .put("max_memories", 50).put("include_in_prompt", true));
            blank.put("proactive", new JSONObject().put("enabled", true).put("min_idle_hours", 2d)
                    .put("max_idle_hours", 6d).put("max_consecutive", 3).put("prompt", ""));
            blank.put("image_generation", new JSONObject().put("enabled", false).put("provider", "")
                    .put("model", "").put("ref_mode", "avatar"));
        } catch (Exception ignored) { }
        closeNativeVoiceCall();
        hideAllNativeScreens();
        nativePersonaEditorScreen = NativePersonaEditorView.create(this, nativeApi, "", blank,
                new NativePersonaEditorView.Actions() {
                    @Override public void close() { closeNativePersonaEditor(); }
                    @Override public void pickAvatar() {
                        if (personaAvatarPickerLauncher != null) {
                            personaAvatarPickerLauncher.launch("image/*");
                        }
                    }
                    @Override public void pickReferenceImage() {
                        if (personaReferencePickerLauncher != null) {
                            personaReferencePickerLauncher.launch("image/*");
                        }
                    }
                    @Override public void openVoice() {
                        Toast.makeText(MainActivity.this,
                                "", Toast.LENGTH_SHORT).show();
                    }
                    // After a save, the contacts tab is told to refresh and the editor closes back
                    // to the tab that was active.
                    @Override public void saved(String personaId) {
                        if (nativeContacts != null) {
                            NativeContactsTabs.personaSaved(nativeContacts.root);
                        }
                        closeNativePersonaEditor();
                    }
                });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativePersonaEditorScreen.root,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeContent.setClickable(true);
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
    }

    /**
     * Replaces any open writer with a new one; aiMode is passed through to the writer screen.
     */
    private void showNativePersonaWriter(boolean aiMode) {
        if (nativeContent == null || nativeApi == null) return;
        if (nativePersonaWriterScreen != null) {
            nativePersonaWriterScreen.destroy();
            nativeContent.removeView(nativePersonaWriterScreen.root);
        }
        hideAllNativeScreens();
        nativePersonaWriterScreen = NativePersonaWriterView.create(this, nativeApi, aiMode,
                new NativePersonaWriterView.Actions() {
                    @Override public void close() { closeNativePersonaWriter(); }
                    // A created persona first closes the writer, which switches to discover, and
                    // then switches to contacts.
                    @Override public void created(String id, String name) {
                        closeNativePersonaWriter();
                        showNativeTab("contacts");
                        if (nativeContacts != null) nativeContacts.onShown();
                    }
                });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativePersonaWriterScreen.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeContent.setClickable(true);
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
    }

    /**
     * Always returns to the discover tab, whichever tab opened the writer.
     */
    private void closeNativePersonaWriter() {
        if (nativePersonaWriterScreen == null) return;
        nativePersonaWriterScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativePersonaWriterScreen.root);
        nativePersonaWriterScreen = null;
        nativeDetailVisible = false;
        nativeNavigationWanted = true;
        showNativeTab("discover");
    }

    /**
     * Closing a call keeps the detail state when a chat is still open beneath it; otherwise the
     * bar is requested again.
     */
    private void closeNativeVoiceCall() {
        if (nativeVoiceCallScreen == null) return;
        nativeVoiceCallScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativeVoiceCallScreen.root);
        nativeVoiceCallScreen = null;
        nativeDetailVisible = nativeChatScreen != null;
        nativeNavigationWanted = nativeChatScreen == null;
        refreshNativeChrome();
        refreshCallInsets();
    }

    /**
     * Opens persona settings over the chat. The chat is hidden rather than closed, so closing the
     * detail reveals it again. A new detail generation makes editor data fetched for an earlier
     * persona stale.
     */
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
                        // JSONObject.quote escapes the id, so an id containing a quote or a
                        // backslash still yields valid JSON; for example a"b is written as "a\"b".
                        openNativeAppPage("chat", "historyEdit", "{\"personaId\":" + JSONObject.quote(personaId) + "}");
                    }

                    @Override
                    public void clearMessages() {
                        // After a successful clear the detail closes and the chat reloads; on
                        // failure the server message, or a default text, is shown.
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
                                // The conversation no longer exists, so both the detail and the
                                // chat close and the chat tab is shown.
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

    /**
     * Fetches editor data in the background so the edit action can open without waiting. A
     * response is kept only if the same detail screen is still open; otherwise it is dropped and
     * the edit action fetches again.
     */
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

    /**
     * Opens the editor from the stored seed when it matches this persona, and otherwise fetches
     * the data once. The opening flag blocks repeated taps while the fetch is out; if the response
     * is stale, closeNativePersonaDetail or a new detail has already reset the flag.
     */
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

    /**
     * Opens the editor for an existing persona. A null or blank id is refused, so new personas go
     * through openNativeNewPersonaEditor.
     */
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
                        // A save made for a private creator library closes the editor without
                        // opening the persona detail.
                        if (endPrivateCreatorPersonaSave()) return;
                        // A blank name falls back to the persona id as the detail title.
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

    /**
     * Closes the editor and returns to the persona detail when one is open beneath it, otherwise
     * to the active tab. Whenever an editor was open, a pending creator handoff is finished with
     * true, saved or not; onDestroy is the only path that finishes it with false.
     */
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

    /**
     * Opens voice settings for a persona above the editor or the detail. Those screens are hidden
     * but kept, so closeNativePersonaVoice can restore them.
     */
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

    /**
     * Closes the editor first, so no editor outlives its detail. The generation bump and the seed
     * reset turn any editor fetch still in flight for this detail into a no-op. Without a chat
     * underneath, the settings tab is shown.
     */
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

    /**
     * Removes the profile screen and returns to the settings tab.
     */
    final void closeNativeProfile() {
        if (nativeProfileScreen == null) return;
        nativeProfileScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativeProfileScreen.root);
        nativeProfileScreen = null;
        nativeDetailVisible = false;
        showNativeTab("settings");
    }

    /**
     * Starts logout. Voice message playback stops on every call, but the rest runs only once until
     * clearLocalSessionAndShowLogin resets logoutInProgress. Native UI is hidden at once; the
     * server logout and the local cleanup then run in that order.
     */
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

        // The cookie is read on the main thread before anything is cleared, so the server request
        // still carries the session.
        String cookie = CookieManager.getInstance().getCookie(NativePayloadProtection.s(""));
        // The server call runs on the network thread, and local cleanup follows on the UI thread
        // whether or not the call succeeded.
        networkExecutor.execute(() -> {
            requestServerLogout(cookie);
            runOnUiThread(this::clearLocalSessionAndShowLogin);
        });
    }

    /**
     * Sends the logout request with the old session cookie. Redirects are not followed, and
     * reading the status only makes sure the request completes. Any failure is logged and ignored
     * so that local logout still happens.
     */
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

    /**
     * Clears local session state: native feature state, notification prefs, web storage, WebView
     * cache and history, then all cookies. Everything after that waits for the cookie removal
     * callback, so the login page loads only once no session cookie is left.
     */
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
            // The launch URL is reset to the host base, and the login page is built from it.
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
                // Resumes the WebView in case it was paused while native screens were shown.
                resumeWebPlayback();
                webView.setVisibility(View.VISIBLE);
                documentLoad(webView, loginPageUrl(launchUrl));
            }
            refreshNativeChrome();
        }));
    }

    /**
     * The settings subpages below share one pattern: hide every screen, drop any previous
     * instance, create the new screen, add it over the tabs with the detail flags set, hide the
     * WebView, refresh the bar, then load data. Their close methods remove the screen and return
     * to settings or to the hub that opened them.
     */
    private void showNativeEmojiSettings() {
        if (nativeContent == null || nativeApi == null) return;
        hideAllNativeScreens();
        if (nativeEmojiSettingsScreen != null) nativeContent.removeView(nativeEmojiSettingsScreen.root);
        nativeEmojiSettingsScreen = NativeEmojiSettingsView.create(this, nativeApi, this::closeNativeEmojiSettings);
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativeEmojiSettingsScreen.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeEmojiSettingsScreen.load();
    }

    private void closeNativeEmojiSettings() {
        if (nativeEmojiSettingsScreen == null) return;
        if (nativeContent != null) nativeContent.removeView(nativeEmojiSettingsScreen.root);
        nativeEmojiSettingsScreen = null;
        nativeDetailVisible = false;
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
        nativeContent.addView(nativeCustomVoiceSettingsScreen.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeCustomVoiceSettingsScreen.load();
        NativeProviderEditor.attachVoice(this);
    }

    private void closeNativeCustomVoiceSettings() {
        if (nativeCustomVoiceSettingsScreen == null) return;
        if (nativeContent != null) nativeContent.removeView(nativeCustomVoiceSettingsScreen.root);
        nativeCustomVoiceSettingsScreen = null;
        returnFromNativeStandaloneSettings();
    }

    /**
     * The voice settings screen is hidden but kept, so closeNativeVoiceClone can return to it.
     */
    private void showNativeVoiceClone() {
        if (nativeContent == null || nativeApi == null || nativeAudio == null) return;
        if (nativeCustomVoiceSettingsScreen != null) nativeCustomVoiceSettingsScreen.root.setVisibility(View.GONE);
        if (nativeVoiceCloneScreen != null) {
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
        nativeContent.addView(nativeVoiceCloneScreen.root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
        // Returns to voice settings when that screen opened the clone screen; otherwise takes the
        // standard settings return path.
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

    /**
     * Destroys the chat if there is one and always clears the active persona. returnToChatTab is
     * false when another screen is about to be shown, so no tab switch happens.
     */
    private void closeNativeChat(boolean returnToChatTab) {
        NativeVoiceMessages.stopPlayback();
        if (nativeChatScreen != null) {
            nativeChatScreen.destroy();
            if (nativeContent != null) nativeContent.removeView(nativeChatScreen.root);
            nativeChatScreen = null;
        }
        ChatNotificationState.setActivePersona("");
        nativeDetailVisible = false;
        if (returnToChatTab) showNativeTab("chat");
    }

    /**
     * Hides every screen without removing it; detail screens stay in nativeContent until their
     * close methods remove them. The marketplace is also told it is hidden, and its search is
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
     * Abandons an embedded page navigation. The generation bump makes every queued script,
     * watchdog and bridge callback for it stale. It does nothing when no navigation is in flight.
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

    /**
     * Shows a web page over the native layer. Check-in paths open the native check-in screen
     * instead; the match uses the trimmed, lowercased path, so " /CheckIn?x=1" also qualifies.
     * nativeScreenCanReturn keeps the detail flag set, so the bar stays hidden while the page is
     * open.
     */
    private void openWebPage(String path, boolean nativeScreenCanReturn, String returnTarget) {
        String normalizedPath = path == null ? "" : path.trim().toLowerCase(Locale.ROOT);
        if ((normalizedPath.equals("/checkin") || normalizedPath.startsWith("/checkin?"))
                && nativeContent != null && nativeApi != null) {
            webPageOverride = false;
            showNativeCheckin();
            return;
        }
        if (webView == null) return;
        cancelPendingNativePageNavigation();
        nativeVoice.cancel();
        nativeMarketplace.onHidden();
        webPageOverride = true;
        // A leading slash is added when missing. Example: "account#feedback" is stored, and loaded
        // after the host base, as "/account#feedback".
        webPageOverridePath = path.startsWith("/") ? path : "/" + path;
        webOverrideReturnTarget = returnTarget == null ? "" : returnTarget;
        nativeAppVisible = false;
        nativeDetailVisible = nativeScreenCanReturn;
        if (nativeContent != null) nativeContent.setVisibility(View.GONE);
        // showNativeTab may have suspended the WebView, so it is resumed before loading.
        resumeWebPlayback();
        showLaunchOverlay();
        webView.setVisibility(View.VISIBLE);
        nativeNavigationWanted = !nativeScreenCanReturn;
        refreshNativeChrome();
        documentLoad(webView, nativePageHostBaseUrl() + (path.startsWith("/") ? path : "/" + path));
    }

    /**
     * Switches to the web login page on the UI thread. The post-login target is the open override
     * page when there is one, and the swipe square page otherwise.
     */
    private void showLoginPage() {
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
                String targetPath = webPageOverride && !webPageOverridePath.isEmpty() ? webPageOverridePath : "/persona-square?view=swipe";
                documentLoad(webView, loginPageUrl(nativePageHostBaseUrl(), targetPath));
            }
            refreshNativeChrome();
        });
    }

    /**
     * API callbacks can arrive on any thread, so handling moves to the UI thread.
     */
    private void handleAuthenticationRequired(boolean sessionReplaced, String message) {
        runOnUiThread(() -> handleAuthenticationRequiredOnMain(sessionReplaced, message));
    }

    private void handleAuthenticationRequiredOnMain(boolean sessionReplaced, String message) {
        // An API call was refused. A replaced session is final and shows its notice at once; any
        // other refusal is checked again by the document gate before the session ends.
        if (loginRequired || logoutInProgress || isFinishing()) return;
        if (sessionReplaced) documentSessionRejected(true, message);
        else primaryDocumentGate().apiAuthenticationRequired();
    }

    /**
     * Called by the gate and for API refusals. A refusal that is not a replaced session goes
     * straight to the login page. A replaced session shows one blocking dialog whose button marks
     * login required and clears the local session; the flag check keeps a second refusal from
     * stacking another dialog.
     */
    void documentSessionRejected(boolean sessionReplaced, String message) {
        if (!sessionReplaced) {
            showLoginPage();
            return;
        }
        if (sessionReplacedDialogVisible || isFinishing()) return;
        sessionReplacedDialogVisible = true;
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

    /**
     * Enters the native tabs once a signed-in app page loads. It skips override pages, paths
     * containing login or register, paths outside /persona-square, /chat and /account, and any
     * pending login. Example: "/chat/42" with no requested tab opens the chat tab; "/account"
     * opens home.
     */
    private void maybeEnterNativeApplication(String url) {
        if (webPageOverride || url == null) return;
        // The native app is already shown and nothing is queued, so it is not entered again.
        if (nativeAppVisible && requestedNativeTab == null && pendingNotificationPersonaId.isEmpty()) return;
        Uri uri = Uri.parse(url);
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("login") || path.contains("register")) return;
        if (!path.startsWith("/persona-square") && !path.startsWith("/chat") && !path.startsWith("/account")) return;
        if (loginRequired) return;
        String tab = requestedNativeTab;
        requestedNativeTab = null;
        if (!"chat".equals(tab) && !"contacts".equals(tab)
                && !"discover".equals(tab) && !"settings".equals(tab)
                && !"home".equals(tab)) {
            tab = path.startsWith("/chat") ? "chat" : "home";
        }
        showNativeTab(tab);
        // After the tab is shown, the agreement and permission chain, a pending notification chat,
        // persona generation tracking and the update check run in that order.
        maybeShowAgreementThenPermissions();
        openPendingNotificationChat();
        resumePersonaGeneration();
        maybeShowAppUpdateDialog(pendingRemoteConfig);
    }

    /**
     * When a chat page finishes loading behind native screens, its media is stopped so a hidden
     * page does not keep playing.
     */
    private void maybePausePrewarmedNativePage(String url) {
        if (webView == null || !nativeAppVisible || nativePageNavigationInFlight
                || webView.getVisibility() == View.VISIBLE) return;
        String path = Uri.parse(url == null ? "" : url).getPath();
        if ("/chat".equalsIgnoreCase(path)) suspendWebPlayback();
    }

    /**
     * Both fields are overwritten on every intent, so an intent without the extras clears any
     * earlier target.
     */
    private void captureNotificationTarget(Intent intent) {
        if (intent == null) return;
        pendingNotificationPersonaId = intent.getStringExtra("native_persona_id") == null
                ? "" : intent.getStringExtra("native_persona_id").trim();
        pendingNotificationPersonaName = intent.getStringExtra("native_persona_name") == null
                ? "" : intent.getStringExtra("native_persona_name").trim();
    }

    /**
     * Opens the pending chat once and clears it; a missing name falls back to a default label. It
     * does nothing until the native app is visible.
     */
    private void openPendingNotificationChat() {
        if (pendingNotificationPersonaId.isEmpty() || !nativeAppVisible) return;
        String personaId = pendingNotificationPersonaId;
        String personaName = pendingNotificationPersonaName.isEmpty() ? "\u89d2\u8272" : pendingNotificationPersonaName;
        pendingNotificationPersonaId = "";
        pendingNotificationPersonaName = "";
        showNativeChat(personaId, personaName);
    }

    /**
     * Switches the web chat page's tab when its script API is present. Otherwise the tab is queued
     * and /chat is loaded, and applyPendingNativeTab applies the tab after the load.
     */
    private void navigateNativeTab(String tabName) {
        if (webView == null) return;
        webView.evaluateJavascript(
                "(function(){return !!(window.PawzoChat && typeof window.PawzoChat.switchTab==='function');})()",
                value -> {
                    if ("true".equals(value)) {
                        webView.evaluateJavascript("window.PawzoChat.switchTab(" + JSONObject.quote(tabName) + ");", null);
                        return;
                    }
                    pendingNativeTab = tabName;
                    navigateNative("/chat");
                }
        );
    }

    /**
     * Runs after each primary page. During an embedded page navigation it injects the page script
     * once per generation; otherwise it consumes a queued tab and applies it.
     */
    private void applyPendingNativeTab(WebView view) {
        if (view == null || pendingNativeTab == null) return;
        if (nativePageNavigationInFlight) {
            if (nativePageScriptGeneration == pendingNativePageGeneration) return;
            nativePageScriptGeneration = pendingNativePageGeneration;
            Log.i("XinglingAI", "native_page_inject generation=" + pendingNativePageGeneration + " page=" + pendingNativePage);
            applyNativePageScript(view, pendingNativePageGeneration, pendingNativeTab, pendingNativePage, 0);
            return;
        }
        String target = pendingNativeTab;
        pendingNativeTab = null;
        applyNativeTabScript(view, target, 0);
    }

    /**
     * Calls the page's switchTab. If the API is not there yet, it retries every 120 ms for up to 8
     * more attempts, about one second in total, and then gives up quietly.
     */
    private void applyNativeTabScript(WebView view, String tabName, int attempt) {
        if (view == null) return;
        view.evaluateJavascript(
                "(function(){if(window.PawzoChat&&typeof window.PawzoChat.switchTab==='function'){window.PawzoChat.switchTab("
                        + JSONObject.quote(tabName) + ");return true;}return false;})()",
                value -> {
                    // A successful switch also clears any queued page request.
                    if ("true".equals(value)) {
                        pendingNativePage = null;
                        pendingNativePageData = "{}";
                        return;
                    }
                    if (attempt < 8) mainHandler.postDelayed(() -> applyNativeTabScript(view, tabName, attempt + 1), 120);
                }
        );
    }

    /**
     * Injects the script that switches the tab and pushes the requested page with its JSON data. A
     * true result only means the page API accepted the call; waitForNativePageReady confirms the
     * render. Without the API it retries every 150 ms for up to 200 more attempts, about 30 s, and
     * then fails the navigation.
     */
    private void applyNativePageScript(WebView view, long generation, String targetTab, String targetPage, int attempt) {
        if (view == null || !isPendingNativePageNavigation(generation)) return;
        String pageData = pendingNativePageData == null ? "{}" : pendingNativePageData;
        String personaSeed = "null";
        // For the persona editor, the prefetched seed is added to the page data, and the editor's
        // ready marker is deleted so that a marker left over from earlier cannot satisfy the
        // readiness check.
        if ("personaEdit".equals(targetPage) && nativePersonaEditSeed != null) {
            try { personaSeed = nativePersonaEditSeed.toString(); } catch (Exception ignored) {}
        }
        // The data travels as a JSON string literal that the page parses, so quotes and newlines
        // in the payload cannot break the script. The navigation token is set after pushPage
        // returns, and readiness requires it to equal this generation.
        view.evaluateJavascript(
                "(function(){try{if(window.PawzoChat&&typeof window.PawzoChat.switchTab==='function'&&typeof window.PawzoChat.pushPage==='function'){"
                        + "window.__xinglingNativeNavigationError='';"
                        + ("personaEdit".equals(targetPage) ? "delete window.__xinglingNativePersonaEditorReady;" : "")
                        + "var nativePageData=JSON.parse(" + JSONObject.quote(pageData) + ");"
                        + ("personaEdit".equals(targetPage) ? "var nativePersonaSeed=JSON.parse(" + JSONObject.quote(personaSeed) + ");if(nativePersonaSeed){nativePageData.personaSeed=nativePersonaSeed;}" : "")
                        + "Promise.resolve(window.PawzoChat.switchTab(" + JSONObject.quote(targetTab) + ")).then(function(){"
                        + "var rendered=window.PawzoChat.pushPage(" + JSONObject.quote(targetPage) + ",nativePageData);"
                        + "window.__xinglingNativeNavigationToken=" + generation + ";return rendered;})"
                        + ".catch(function(error){window.__xinglingNativeNavigationError=String(error&&error.message||error||'render failed');});"
                        + "return true;}return false;}catch(error){window.__xinglingNativeNavigationError=String(error&&error.message||error||'render failed');return false;}})()",
                value -> {
                    if (!isPendingNativePageNavigation(generation)) return;
                    if ("true".equals(value)) {
                        Log.i("XinglingAI", "native_page_script_started generation=" + generation + " page=" + targetPage);
                        waitForNativePageReady(view, generation, targetPage, 0);
                    }
                    else if (attempt < 200) mainHandler.postDelayed(() -> applyNativePageScript(view, generation, targetTab, targetPage, attempt + 1), 150);
                    else {
                        failNativePageNavigation(generation, "编辑页面暂时不可用，请重试");
                    }
                }
        );
    }

    /**
     * Polls until the target page is ready. Each page name maps to a DOM selector, and the persona
     * editor instead checks its id field against the expected persona id. It polls every 150 ms
     * for up to 80 more attempts (about 12 s), then re-injects the page script once; a second
     * timeout fails the navigation.
     */
    private void waitForNativePageReady(WebView view, long generation, String pageName, int attempt) {
        if (view == null || !isPendingNativePageNavigation(generation)) return;
        String targetSelector = "";
        String expectedPersonaId = "";
        // Malformed page data leaves the expected id empty.
        try { expectedPersonaId = new JSONObject(pendingNativePageData).optString("personaId", ""); } catch (Exception ignored) {}
        if ("worldbookList".equals(pageName)) targetSelector = "#wb-book-list, .empty-state";
        else if ("worldbookEdit".equals(pageName)) targetSelector = "#wb-name";
        else if ("personaWriter".equals(pageName)) targetSelector = "#pw-request, #pw-draft-card";
        else if ("historyEdit".equals(pageName)) targetSelector = "#he-page";
        else if ("personaImport".equals(pageName)) targetSelector = "#persona-import-page";
        String readyScript = "personaEdit".equals(pageName)
                ? "(function(){var field=document.getElementById('pe-id');var marker=window.__xinglingNativePersonaEditorReady;return !!field&&String(field.value)==="
                + JSONObject.quote(expectedPersonaId)
                + "&&(typeof marker==='undefined'||String(marker)==="
                + JSONObject.quote(expectedPersonaId) + ");})()"
                : "(function(){var content=document.getElementById('content-area')||document.getElementById('content');var expected="
                + JSONObject.quote(targetSelector)
                + ";var pageReady=expected?!!document.querySelector(expected):!!(content&&content.children.length>0);return window.__xinglingNativeNavigationToken===" + generation + "&&!!content&&pageReady;})()";
        view.evaluateJavascript(
                readyScript,
                value -> {
                    if (!isPendingNativePageNavigation(generation)) return;
                    if ("true".equals(value)) completeNativePageNavigation(generation);
                    else if (attempt < 80) mainHandler.postDelayed(() -> waitForNativePageReady(view, generation, pageName, attempt + 1), 150);
                    else if (nativePageRecoveryGeneration != generation) {
                        // nativePageRecoveryGeneration records that the single re-injection has
                        // been used for this generation, so the next timeout fails instead of
                        // retrying again.
                        nativePageRecoveryGeneration = generation;
                        mainHandler.postDelayed(() -> applyNativePageScript(view, generation, pendingNativeTab, pendingNativePage, 0), 100);
                    } else {
                        failNativePageNavigation(generation, "编辑页面加载超时，请重试");
                    }
                }
        );
    }

    /**
     * The test every delayed step applies: a navigation is live and its generation equals the one
     * captured when the step was scheduled.
     */
    private boolean isPendingNativePageNavigation(long generation) {
        return nativePageNavigationInFlight && pendingNativePageGeneration == generation;
    }

    /**
     * Shows the rendered embedded page. It is reached from the readiness poll or from page script
     * through the bridge, and the generation check turns the second of those calls into a no-op.
     */
    private void completeNativePageNavigation(long generation) {
        if (!isPendingNativePageNavigation(generation)) return;
        Log.i("XinglingAI", "native_page_complete generation=" + generation + " page=" + pendingNativePage);
        nativePageNavigationInFlight = false;
        nativePageRecoveryGeneration = -1;
        pendingNativeTab = null;
        pendingNativePage = null;
        pendingNativePageData = "{}";
        nativeAppVisible = false;
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        if (nativeContent != null) nativeContent.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.VISIBLE);
        hideConnectionError();
        hideLaunchOverlay();
        refreshNativeChrome();
    }

    /**
     * Ends an embedded page navigation with an error toast. A persona import page is closed
     * through closePersonaTransfer instead. Otherwise all navigation state is reset, and the
     * persona detail is restored if it was open; failing that, the pending tab is shown, or
     * contacts when none was set.
     */
    private void failNativePageNavigation(long generation, String message) {
        if (!isPendingNativePageNavigation(generation)) return;
        Log.w("XinglingAI", "native_page_failed generation=" + generation + " page=" + pendingNativePage + " message=" + message);
        if (closePersonaTransfer()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }
        String fallbackTab = pendingNativeTab == null ? "contacts" : pendingNativeTab;
        boolean restorePersonaDetail = nativePersonaDetailScreen != null;
        nativePageNavigationGeneration++;
        nativePageNavigationInFlight = false;
        pendingNativeTab = null;
        pendingNativePage = null;
        pendingNativePageGeneration = 0;
        pendingNativePageData = "{}";
        nativePageScriptGeneration = -1;
        nativePageHostLoadGeneration = -1;
        nativePageHostCommittedGeneration = -1;
        nativePageHostRetryCount = 0;
        nativePageRecoveryGeneration = -1;
        webPageOverride = false;
        nativeDetailVisible = false;
        connectionErrorVisible = false;
        if (errorOverlay != null) errorOverlay.setVisibility(View.GONE);
        hideLaunchOverlay();
        if (webView != null) webView.stopLoading();
        if (restorePersonaDetail) {
            nativeAppVisible = true;
            nativeDetailVisible = true;
            nativeNavigationWanted = false;
            nativePersonaEditOpening = false;
            if (nativeContent != null) nativeContent.setVisibility(View.VISIBLE);
            nativePersonaDetailScreen.root.setVisibility(View.VISIBLE);
            if (webView != null) webView.setVisibility(View.INVISIBLE);
            refreshNativeChrome();
        } else {
            showNativeTab(fallbackTab);
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void navigateNative(String targetUrl) {
        openWebPage(targetUrl);
    }

    /**
     * Keeps the bar in step with the current page. In the native app it follows activeNativeTab.
     * For web pages only the listed top-level paths want the bar; for example "/support/faq"
     * counts and "/login" does not.
     */
    private void updateNativeNavigation(String targetUrl) {
        if (nativeBottomNav == null) return;
        if (nativeAppVisible) {
            nativeNavigationWanted = !nativeDetailVisible;
            selectNativeTab(activeNativeTab);
            refreshNativeChrome();
            return;
        }
        String path = "";
        Uri uri = Uri.parse(targetUrl == null ? "" : targetUrl);
        if (uri.getPath() != null) path = uri.getPath().toLowerCase(java.util.Locale.ROOT);
        boolean mainPage = path.startsWith("/account") || path.startsWith("/chat")
                || path.startsWith("/persona-square") || path.startsWith("/support")
                || path.startsWith("/checkin") || path.startsWith("/feedback")
                || path.startsWith("/sponsor");
        nativeNavigationWanted = mainPage && !nativeDetailVisible;
        refreshNativeChrome();
        if (!mainPage) return;
        if (webPageOverride) {
            selectNativeTab(activeNativeTab);
            return;
        }
        // Highlight for web pages: settings when the settings layer is showing, home for square
        // pages, chat otherwise.
        View activeView = nativeSettingsVisible ? navSettings : navChat;
        if (uri.getQuery() != null) uri.getQuery().toLowerCase(java.util.Locale.ROOT);
        if (nativeSettingsVisible) activeView = navSettings;
        else if (path.startsWith("/persona-square")) activeView = navSquare;
        else if (path.startsWith("/chat")) activeView = navChat;
        updateNavItem(navSquare, navSquareIcon, navSquareLabel, activeView == navSquare);
        updateNavItem(navChat, navChatIcon, navChatLabel, activeView == navChat);
        updateNavItem(navContacts, navContactsIcon, navContactsLabel, activeView == navContacts);
        updateNavItem(navDiscover, navDiscoverIcon, navDiscoverLabel, activeView == navDiscover);
        updateNavItem(navSettings, navSettingsIcon, navSettingsLabel, activeView == navSettings);
        NativeFloatingDock.dock(nativeBottomNav);
    }

    /**
     * Themed icon for a bar item, or 0 for a view that is not one of the five items.
     */
    private int glassNavIconResource(View item) {
        if (item == navSquare) return NativeUi.themedIcon(R.drawable.nav_square);
        if (item == navChat) return NativeUi.themedIcon(R.drawable.nav_chat);
        if (item == navContacts) return NativeUi.themedIcon(R.drawable.nav_contacts);
        if (item == navDiscover) return NativeUi.themedIcon(R.drawable.nav_discover);
        if (item == navSettings) return NativeUi.themedIcon(R.drawable.nav_settings);
        return 0;
    }

    /**
     * Plain vector icon for a bar item. The home item shows a back arrow when returnQuoteVisible
     * is set, and unknown views get the home icon.
     */
    private int vectorNavIconResource(View item, boolean returnQuoteVisible) {
        if (item == navSquare) return returnQuoteVisible
                ? R.drawable.ic_nav_back : R.drawable.ic_nav_square;
        if (item == navChat) return R.drawable.ic_nav_chat;
        if (item == navContacts) return R.drawable.ic_nav_contacts;
        if (item == navDiscover) return R.drawable.ic_nav_discover;
        if (item == navSettings) return R.drawable.ic_nav_settings;
        return R.drawable.ic_nav_square;
    }

    /**
     * Injects the native palette as CSS variables, followed by the bundled stylesheet, into one
     * style element. The element is found again by id, so repeated calls replace it rather than
     * add another. Document listeners are installed once per page under a window flag; they route
     * the top bar's back button to the bridge's closeEmbeddedPage and blur the swipe composer
     * after sending.
     */
    private void applyAppInterface(WebView view, String targetUrl) {
        if (view == null || appStyleCss.isEmpty()) return;
        NativeTheme.Palette palette = NativeTheme.current(this);
        String css = ":root{"
                + "--xingling-native-bg:" + cssColor(palette.background) + ";"
                + "--xingling-native-panel:" + cssColor(palette.panel) + ";"
                + "--xingling-native-panel-strong:" + cssColor(palette.panelStrong) + ";"
                + "--xingling-native-text:" + cssColor(palette.text) + ";"
                + "--xingling-native-muted:" + cssColor(palette.muted) + ";"
                + "--xingling-native-accent:" + cssColor(palette.accent) + ";"
                + "--xingling-native-secondary:" + cssColor(palette.secondary) + ";"
                + "--xingling-native-border:" + cssColor(palette.border) + ";"
                + "--xingling-native-control:" + cssColor(palette.control) + ";"
                + "--xingling-native-is-light:" + (palette.light ? "1" : "0") + ";}"
                + appStyleCss;
        view.evaluateJavascript(
                "(function(){document.documentElement.classList.add('xingling-native-app');"
                        + "var s=document.getElementById('xingling-native-app-style');"
                        + "if(!s){s=document.createElement('style');s.id='xingling-native-app-style';document.head.appendChild(s);}"
                        + "s.textContent=" + JSONObject.quote(css) + ";"
                        + "if(document.querySelector('.market-swipe-screen'))document.body.classList.add('market-swipe-mode');"
                        + "if(document.querySelector('.market-publish-screen'))document.body.classList.add('market-publish-native');"
                        + "if(!window.__xinglingNativeUiBound){window.__xinglingNativeUiBound=true;"
                        + "var blurComposer=function(target){"
                        + "var card=target&&target.closest&&target.closest('.market-swipe-card');"
                        + "var input=card&&card.querySelector('.market-swipe-compose textarea');"
                        + "if(input)setTimeout(function(){input.blur();},40);};"
                        + "document.addEventListener('click',function(event){"
                        + "var back=event.target&&event.target.closest&&event.target.closest('#top-bar-back');"
                        + "if(back&&!back.classList.contains('hide')&&window.XinglingNative&&typeof window.XinglingNative.closeEmbeddedPage==='function'){"
                        + "event.preventDefault();event.stopImmediatePropagation();window.XinglingNative.closeEmbeddedPage();return;}"
                        + "var send=event.target&&event.target.closest&&event.target.closest('.market-swipe-send');"
                        + "if(send)blurComposer(send);"
                        + "},true);"
                        + "document.addEventListener('keydown',function(event){"
                        + "if(event.key==='Enter'&&!event.shiftKey&&event.target&&event.target.matches&&event.target.matches('.market-swipe-compose textarea'))blurComposer(event.target);"
                        + "},true);"
                        + "var active=document.activeElement;"
                        + "if(document.body.classList.contains('market-swipe-mode')&&active&&active.matches&&active.matches('.market-swipe-compose textarea'))active.blur();}"
                        + "if(document.querySelector('#top-bar')){var tb=document.querySelector('#top-bar');tb.style.display='flex';tb.style.visibility='visible';tb.style.zIndex='30';}"
                        + "})();",
                null
        );
    }

    /**
     * Drops the alpha byte and prints RGB as six hex digits. Example: 0x80112233 becomes
     * "#112233".
     */
    private static String cssColor(int color) {
        return String.format(java.util.Locale.ROOT, "#%06X", color & 0x00FFFFFF);
    }

    private void showNativeSettings() {
        showNativeTab("settings");
    }

    private void hideNativeSettings() {
        nativeSettingsVisible = false;
        if (nativeSettings != null) nativeSettings.root.setVisibility(View.GONE);
    }

    /** Routes a settings page name to its native screen, or to the embedded app page otherwise. */
    private void openNativeSettingsPage(String pageName) {
        // settingsHelp is an alias for settingsSupport. Keys that match no native screen open as
        // embedded app pages under the settings tab.
        String targetPage = "settingsHelp".equals(pageName) ? "settingsSupport" : pageName;
        if ("profileEdit".equals(targetPage)) showNativeProfile();
        else if ("settingsEmoji".equals(targetPage)) showNativeEmojiSettings();
        else if ("settingsVoiceService".equals(targetPage)) showNativeCustomVoiceSettings();
        else if ("settingsQQRobot".equals(targetPage)) showNativeQqRobot();
        else if ("settingsTheme".equals(targetPage)) showNativeTheme();
        else if ("settingsPermissions".equals(targetPage)) showNativePermissions();
        else if ("settingsInviteRewards".equals(targetPage)) showNativeInviteRewards();
        else if ("settingsAccountCenter".equals(targetPage)
                || "settingsUsage".equals(targetPage)
                || "settingsBillingRules".equals(targetPage)
                || "settingsRedeem".equals(targetPage)
                || "settingsOrders".equals(targetPage)
                || "settingsSecurity".equals(targetPage)
                || "settingsSupport".equals(targetPage)
                || "settingsSupportChat".equals(targetPage)
                || "settingsConnectionsHub".equals(targetPage)
                || "settingsServicesHub".equals(targetPage)
                || "settingsConversationHub".equals(targetPage)
                || "settingsSystemHub".equals(targetPage)
                || "settingsDevices".equals(targetPage)
                || "settingsAccounts".equals(targetPage)
                || "settingsProviders".equals(targetPage)
                || "settingsImageProviders".equals(targetPage)
                || "settingsChat".equals(targetPage)
                || "settingsReply".equals(targetPage)
                || "settingsPlugins".equals(targetPage)
                || "settingsWeather".equals(targetPage)
                || "settingsAbout".equals(targetPage)) showNativeSettingsDetail(targetPage);
        else openNativeAppPage("settings", targetPage, "{}");
    }

    private void showNativeCheckin() {
        if (nativeContent == null || nativeApi == null) return;
        hideAllNativeScreens();
        if (nativeCheckinScreen != null) nativeContent.removeView(nativeCheckinScreen.root);
        nativeCheckinScreen = NativeCheckinView.create(this, nativeApi, this::closeNativeCheckin);
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativeCheckinScreen.root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        ));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeCheckinScreen.load();
    }

    /**
     * When loyaltyChanged is true, the cached account entry is invalidated so the settings tab
     * reloads it; the back button always passes true.
     */
    private void closeNativeCheckin(boolean loyaltyChanged) {
        if (nativeCheckinScreen == null) return;
        if (nativeContent != null) nativeContent.removeView(nativeCheckinScreen.root);
        nativeCheckinScreen = null;
        nativeDetailVisible = false;
        if (loyaltyChanged) NativeSettingsEntryReads.invalidateAccount(nativeApi);
        showNativeTab("settings");
    }

    private void showNativeInviteRewards() {
        if (nativeContent == null || nativeApi == null) return;
        hideAllNativeScreens();
        if (nativeInviteRewardsScreen != null) {
            nativeInviteRewardsScreen.destroy();
            nativeContent.removeView(nativeInviteRewardsScreen.root);
        }
        nativeInviteRewardsScreen = NativeInviteRewardsView.create(this, nativeApi,
                this::closeNativeInviteRewards);
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativeInviteRewardsScreen.root,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeInviteRewardsScreen.load();
    }

    /**
     * Recharge is shown as a tab-level page: unlike other settings pages it keeps the bottom bar
     * and highlights the settings item.
     */
    private void showNativeRecharge() {
        if (nativeContent == null || nativeApi == null) return;
        hideAllNativeScreens();
        if (nativeRechargeScreen != null) {
            nativeRechargeScreen.destroy();
            nativeContent.removeView(nativeRechargeScreen.root);
        }
        nativeRechargeScreen = NativeRechargeView.create(this, nativeApi,
                new NativeRechargeView.Actions() {
                    @Override
                    public void close() {
                        closeNativeRecharge();
                    }

                    @Override
                    public void openPayment(String paymentUrl) {
                        // Only HTTPS payment links are opened, in an external app. Any other
                        // scheme shows a toast, and a missing handler app is caught.
                        try {
                            Uri uri = Uri.parse(paymentUrl == null ? "" : paymentUrl.trim());
                            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                                Toast.makeText(MainActivity.this,
                                        "支付链接不是安全 HTTPS 地址", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Exception error) {
                            Toast.makeText(MainActivity.this,
                                    "无法打开支付页面", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        nativeDetailVisible = false;
        nativeNavigationWanted = true;
        nativeContent.addView(nativeRechargeScreen.root,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        selectNativeTab("settings");
        refreshNativeChrome();
        nativeRechargeScreen.load();
    }

    private void closeNativeRecharge() {
        if (nativeRechargeScreen == null) return;
        nativeRechargeScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativeRechargeScreen.root);
        nativeRechargeScreen = null;
        nativeDetailVisible = false;
        showNativeTab("settings");
    }

    private void closeNativeInviteRewards() {
        if (nativeInviteRewardsScreen == null) return;
        nativeInviteRewardsScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativeInviteRewardsScreen.root);
        nativeInviteRewardsScreen = null;
        nativeDetailVisible = false;
        showNativeTab("settings");
    }

    /**
     * Theme picker. Applying a theme saves it, and after 120 ms applies it, rebuilds the tab
     * screens and reopens this screen on top, since the rebuild leaves no screen visible.
     */
    final void showNativeTheme() {
        if (nativeContent == null) return;
        hideAllNativeScreens();
        if (nativeThemeScreen != null) {
            nativeContent.removeView(nativeThemeScreen.root);
        }
        nativeThemeScreen = NativeThemeView.create(this, new NativeThemeView.Actions() {
            @Override
            public void close() {
                closeNativeTheme();
            }

            @Override
            public void apply(String themeId) {
                NativeTheme.save(MainActivity.this, themeId);
                Toast.makeText(MainActivity.this, "软件主题已切换", Toast.LENGTH_SHORT).show();
                getWindow().getDecorView().postDelayed(() -> {
                    NativeUi.applyTheme(MainActivity.this);
                    rebuildNativeScreensForTheme();
                    showNativeTheme();
                }, 120);
            }

            @Override
            public void chooseChatBackground() {
                if (chatBackgroundPickerLauncher != null) {
                    chatBackgroundPickerLauncher.launch("image/*");
                }
            }

            @Override
            public void chooseChatColor() {
                NativeThemeColorDialog.show(MainActivity.this, new ThemeColorApplied(MainActivity.this));
            }
        });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativeThemeScreen.root,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
    }

    private void closeNativeTheme() {
        if (nativeThemeScreen == null) return;
        if (nativeContent != null) nativeContent.removeView(nativeThemeScreen.root);
        nativeThemeScreen = null;
        returnFromNativeStandaloneSettings();
    }

    private void showNativePermissions() {
        if (nativeContent == null) return;
        hideAllNativeScreens();
        if (nativePermissionsScreen != null) {
            nativeContent.removeView(nativePermissionsScreen.root);
        }
        nativePermissionsScreen = NativePermissionsView.create(
                this, new NativePermissionsView.Actions() {
            @Override
            public void close() {
                closeNativePermissions();
            }

            // On API 33 and above without the permission, it asks at runtime; otherwise it opens
            // the app's notification settings.
            @Override
            public void manageNotifications() {
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                        MainActivity.this,
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                }
            }

            // Asks for the microphone at runtime and refreshes this screen when it is granted.
            // When it is already granted, opens the app details settings instead.
            @Override
            public void manageMicrophone() {
                if (ContextCompat.checkSelfPermission(
                        MainActivity.this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingNativeAudioPermissionAction = () -> {
                        if (nativePermissionsScreen != null) nativePermissionsScreen.refresh();
                    };
                    audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                } else {
                    openApplicationSettings();
                }
            }

            @Override
            public void manageBatteryOptimization() {
                openBatteryOptimizationSettings(null);
            }

            @Override
            public void manageAutostart() {
                openAutostartSettings(null);
            }
        });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativePermissionsScreen.root,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
    }

    private void closeNativePermissions() {
        if (nativePermissionsScreen == null) return;
        if (nativeContent != null) nativeContent.removeView(nativePermissionsScreen.root);
        nativePermissionsScreen = null;
        returnFromNativeStandaloneSettings();
    }

    private void openApplicationSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + getPackageName())));
    }

    final void showNativeSettingsDetail(String pageKey) {
        showNativeSettingsDetail(pageKey, "");
    }

    /**
     * Opens a native settings detail page. The click origin is captured before screens are hidden,
     * for the open animation. returnPageKey is where closing leads back to; see
     * nativeSettingsDetailReturnPage.
     */
    private void showNativeSettingsDetail(String pageKey, String returnPageKey) {
        if (nativeContent == null || nativeApi == null) return;
        SettingsGlassMotion.Origin origin = SettingsGlassMotion.captureClick();
        hideAllNativeScreens();
        if (nativeSettingsDetailScreen != null) {
            nativeSettingsDetailScreen.destroy();
            nativeContent.removeView(nativeSettingsDetailScreen.root);
        }
        nativeSettingsDetailReturnPage = returnPageKey == null ? "" : returnPageKey;
        nativeSettingsDetailScreen = NativeSettingsDetailView.create(
                this, nativeApi, pageKey, new NativeSettingsDetailView.Actions() {
            @Override public void close() { closeNativeSettingsDetail(); }

            @Override public void openFeedback() {
                openWebPage("/account#feedback");
            }

            @Override public void openPage(String childKey) {
                if ("customApiRental".equals(childKey)) {
                    NativeApiRental.show(MainActivity.this);
                } else if ("logout".equals(childKey)) {
                    performLogout();
                } else {
                    // Children of a hub return to that hub, and children of any other page inherit
                    // the current return page. Example: hub settingsConnectionsHub opens
                    // settingsProviders with return settingsConnectionsHub, so closing providers
                    // reopens the hub.
                    String nextReturn = isNativeSettingsHub(pageKey)
                            ? pageKey
                            : nativeSettingsDetailReturnPage;
                    openNativeSettingsPageFromDetail(childKey, nextReturn);
                }
            }
        });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativeSettingsDetailScreen.root,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        SettingsGlassMotion.openDetail(nativeSettingsDetailScreen.root, origin);
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeSettingsDetailScreen.load();
    }

    /**
     * Recharge and check-in are tab-level, so the detail is destroyed and its return page dropped.
     * Standalone screens (voice, QQ robot, theme, permissions) replace the detail but keep
     * childReturnPage for returnFromNativeStandaloneSettings. Every other key opens another detail
     * page.
     */
    private void openNativeSettingsPageFromDetail(String pageKey, String childReturnPage) {
        if ("settingsRecharge".equals(pageKey)
                || "settingsCheckin".equals(pageKey)) {
            if (nativeSettingsDetailScreen != null) {
                nativeSettingsDetailScreen.destroy();
                if (nativeContent != null) nativeContent.removeView(nativeSettingsDetailScreen.root);
                nativeSettingsDetailScreen = null;
            }
            nativeSettingsDetailReturnPage = "";
            nativeDetailVisible = false;
            if ("settingsRecharge".equals(pageKey)) showNativeRecharge();
            else showNativeCheckin();
            return;
        }
        if ("settingsVoiceService".equals(pageKey)
                || "settingsQQRobot".equals(pageKey)
                || "settingsTheme".equals(pageKey)
                || "settingsPermissions".equals(pageKey)) {
            if (nativeSettingsDetailScreen != null) {
                nativeSettingsDetailScreen.destroy();
                if (nativeContent != null) nativeContent.removeView(nativeSettingsDetailScreen.root);
                nativeSettingsDetailScreen = null;
            }
            nativeSettingsDetailReturnPage = childReturnPage == null ? "" : childReturnPage;
            openNativeSettingsPage(pageKey);
            return;
        }
        showNativeSettingsDetail(pageKey, childReturnPage);
    }

    /**
     * Reopens the stored hub page, or the settings tab when none is stored.
     */
    private void returnFromNativeStandaloneSettings() {
        String returnHubKey = nativeSettingsDetailReturnPage;
        nativeSettingsDetailReturnPage = "";
        nativeDetailVisible = false;
        if (returnHubKey != null && !returnHubKey.isEmpty()) {
            showNativeSettingsDetail(returnHubKey, "");
        } else {
            showNativeTab("settings");
        }
    }

    /**
     * The close animation starts on the root before it is destroyed and removed. The stored return
     * page then selects discover, a parent page or the settings tab.
     */
    private void closeNativeSettingsDetail() {
        if (nativeSettingsDetailScreen == null) return;
        String returnPageKey = nativeSettingsDetailReturnPage;
        SettingsGlassMotion.closeDetail(nativeSettingsDetailScreen.root);
        nativeSettingsDetailScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativeSettingsDetailScreen.root);
        nativeSettingsDetailScreen = null;
        nativeSettingsDetailReturnPage = "";
        if ("@discover".equals(returnPageKey)) {
            nativeDetailVisible = false;
            showNativeTab("discover");
            return;
        }
        if (returnPageKey != null && !returnPageKey.isEmpty()) {
            showNativeSettingsDetail(returnPageKey, "");
            return;
        }
        nativeDetailVisible = false;
        showNativeTab("settings");
    }

    private static boolean isNativeSettingsHub(String pageKey) {
        return "settingsConnectionsHub".equals(pageKey)
                || "settingsServicesHub".equals(pageKey)
                || "settingsConversationHub".equals(pageKey)
                || "settingsSystemHub".equals(pageKey);
    }

    private void showNativeQqRobot() {
        if (nativeContent == null || nativeApi == null) return;
        hideAllNativeScreens();
        if (nativeQqRobotScreen != null) {
            nativeQqRobotScreen.destroy();
            nativeContent.removeView(nativeQqRobotScreen.root);
        }
        nativeQqRobotScreen = NativeQqRobotView.create(this, nativeApi,
                this::closeNativeQqRobot);
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativeQqRobotScreen.root,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeQqRobotScreen.load();
    }

    private void closeNativeQqRobot() {
        if (nativeQqRobotScreen == null) return;
        nativeQqRobotScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativeQqRobotScreen.root);
        nativeQqRobotScreen = null;
        returnFromNativeStandaloneSettings();
    }

    private void openNativeDiscoverPage(String pageName, String payloadJson) {
        openNativeAppPage("discover", pageName, payloadJson);
    }

    /**
     * Opens an app page rendered by the web bundle in a fresh WebView. It records the request
     * under a new generation, picks the return target, shows the launch overlay, recreates the
     * WebView and loads the host page. Every later step checks the generation, so opening another
     * page or returning to a tab cancels this one.
     */
    private void openNativeAppPage(String tabName, String pageName, String payloadJson) {
        if (webView == null) {
            Toast.makeText(this, "编辑页面暂时不可用，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        String targetTab = tabName == null || tabName.trim().isEmpty() ? "contacts" : tabName.trim();
        String targetPage = pageName == null ? "" : pageName.trim();
        long generation = ++nativePageNavigationGeneration;
        pendingNativePageGeneration = generation;
        nativePageScriptGeneration = -1L;
        nativePageHostLoadGeneration = -1L;
        nativePageHostCommittedGeneration = -1L;
        nativePageHostRetryCount = 0;
        nativePageRecoveryGeneration = -1L;
        nativePageNavigationInFlight = true;
        pendingNativeTab = targetTab;
        pendingNativePage = targetPage;
        pendingNativePageData = payloadJson == null || payloadJson.isEmpty() ? "{}" : payloadJson;
        webPageOverride = true;
        // Return target: persona import returns to the editor when the editor is showing and to
        // contacts otherwise; persona edit returns to an open detail; anything else returns to its
        // tab.
        webOverrideReturnTarget = "personaImport".equals(targetPage)
                ? (nativePersonaEditorScreen != null && nativePersonaEditorScreen.root.isShown()
                ? "native-import-editor" : "native-import-contacts")
                : ("personaEdit".equals(targetPage) && nativePersonaDetailScreen != null
                ? "native-persona-detail" : "native-tab:" + targetTab);
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        Log.i("XinglingAI", "native_page_open generation=" + generation + " tab=" + targetTab + " page=" + targetPage);
        showLaunchOverlay();
        if (nativeContent != null) nativeContent.setVisibility(View.GONE);
        refreshNativeChrome();
        recreateWebViewForNativePage();
        resumeWebPlayback();
        webView.setVisibility(View.VISIBLE);
        // Checked again before loading, in case something during the WebView swap cancelled this
        // navigation.
        if (!isPendingNativePageNavigation(generation)) {
            return;
        }
        loadNativePageHost(generation);
    }

    /**
     * Loads the host chat page once per generation, with the request encoded in its query.
     * Example: tab contacts, page personaImport and data {} give
     * /chat?native_host=1&native_page_generation=N&native_tab=contacts&native_page=personaImport&native_page_data=%7B%7D.
     * The session cookie is mirrored first if the host is a different origin.
     */
    private void loadNativePageHost(long generation) {
        if (webView == null || !isPendingNativePageNavigation(generation)
                || nativePageHostLoadGeneration == generation) return;
        nativePageHostLoadGeneration = generation;
        Log.i("XinglingAI", "native_page_host_scheduled generation=" + generation);
        String hostBaseUrl = nativePageHostBaseUrl();
        String hostUrl = hostBaseUrl + "/chat?native_host=1"
                + "&native_page_generation=" + generation
                + "&native_tab=" + Uri.encode(pendingNativeTab)
                + "&native_page=" + Uri.encode(pendingNativePage)
                + "&native_page_data=" + Uri.encode(pendingNativePageData);
        mirrorSessionCookieTo(hostBaseUrl, () -> dispatchNativePageHostLoad(
                generation, hostUrl, nativePageHostRetryCount));
    }

    /**
     * Trailing slashes are removed, so ".../app//" becomes ".../app". If the result does not start
     * with the expected prefix value, the fixed fallback is returned instead.
     */
    private String nativePageHostBaseUrl() {
        String baseUrl = NativePayloadProtection.s("")
                .trim().replaceAll("/+$", "");
        return !baseUrl.startsWith(NativePayloadProtection.s(""))
                ? NativePayloadProtection.s("") : baseUrl;
    }

    /**
     * Copies the session cookie to targetUrl when it is a different origin from the cookie source,
     * then runs onDone exactly once. Example: the header "a=1; session=xyz; b=2" yields
     * "session=xyz"; a bare "session=" is skipped, and onDone runs without copying.
     */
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
        // The copied cookie gets Path=/, Secure, HttpOnly and SameSite=Lax. onDone waits for the
        // set callback and a flush, so the following load sends the cookie.
        String cookie = session + "; Path=/; Secure; HttpOnly; SameSite=Lax";
        manager.setCookie(targetUrl, cookie, ignored -> {
            manager.flush();
            onDone.run();
        });
    }

    /**
     * Loads on a later main-loop turn, after checking that the WebView has not been replaced and
     * that the navigation is still live; onResume undoes any pause left by an earlier suspension.
     */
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

    /**
     * Checks 3.5 s after each dispatch whether the host page committed. A timeout on attempt 0
     * gives retry 1, which stops loading and dispatches again; retry 2 rebuilds the WebView first;
     * a third timeout fails the navigation, about 10.5 s after the first dispatch. Comparing the
     * retry count with attempt ignores watchdogs left from superseded dispatches.
     */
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

    /**
     * Counts down outstanding settings parts, and the settings screen is updated once, when the
     * last part arrives. Example: with 3 parts pending, the third completion sends the merged
     * JSON.
     */
    private void finishNativeSettingsPart(AtomicInteger pending, JSONObject settings) {
        if (pending.decrementAndGet() == 0) nativeSettings.update(settings.toString());
    }

    /**
     * Exceptions are swallowed so emit always runs and the countdown reaches zero even when a part
     * failed or carried no data.
     */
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

    /**
     * Fetches the current user, so chat background and badge state are kept per account.
     */
    private void synchronizeNativeChatBackgroundUser() {
        if (nativeApi == null) return;
        nativeApi.get(NativePayloadProtection.s(""), response -> {
            if (response.isSuccessful()) {
                applyNativeChatBackgroundUser(response.data.optInt("id", 0));
            }
        });
    }

    /**
     * Ids of 0 or below are ignored, including a missing id, for which optInt returns its default
     * of 0.
     */
    private void applyNativeChatBackgroundUser(int userId) {
        if (userId <= 0) return;
        NativeChatBackground.setActiveUser(this, String.valueOf(userId));
        NativeContactBadges.accountChanged(this);
        MomentsUnread.accountChanged(this);
        if (nativeThemeScreen != null) nativeThemeScreen.refreshChatBackground();
        if (nativeChatScreen != null) nativeChatScreen.applyChatBackground();
    }

    /**
     * Turns the visibility flags into layout. The bar shows only when it is wanted and no overlay
     * screen, keyboard or error is present, and bottom margins then reserve its space. Example: at
     * density 3 with a safe bottom of 84 px the nav height is 74×3+84 = 306 px; with the keyboard
     * up in the native app, the keyboard height is used instead.
     */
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
        // The native content margin goes through NativeFloatingDock.contentMargin, which may
        // adjust the space reserved for the floating dock.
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
            // The WebView takes the keyboard height whenever the keyboard is up, whether the
            // native app is shown or not.
            int bottomMargin = imeVisible ? imeInsetBottom : bottomNavVisible ? navHeight : 0;
            if (lp.bottomMargin != bottomMargin) {
                lp.bottomMargin = bottomMargin;
                webView.setLayoutParams(lp);
            }
        }
    }

    /**
     * Shows a page alert or confirm as a native dialog. The handled flag answers the JsResult
     * exactly once: through a button, or as a cancel when the dialog is dismissed any other way.
     */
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

    /**
     * Leaves the current web page. Persona import pages close through closePersonaTransfer. An
     * embedded page that is still loading is abandoned and its pending tab is shown, or contacts
     * when none is set. Otherwise the stored return target picks the persona detail, the creator
     * releases surface, a named tab, or the active tab.
     */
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

    /**
     * Reads a bundled text asset line by line and ends each line with a newline. An I/O error is
     * logged and yields an empty string, which turns off style injection.
     */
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

    /**
     * Delivers the chooser result to the waiting page callback once and clears it; a result that
     * arrives with no waiting callback is dropped.
     */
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

    /**
     * A cancelled picker gives the waiting callback an empty list instead of null.
     */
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
        // The camera writes into pendingChatCameraUri; only a successful capture while a chat is
        // still open is staged as an image.
        chatCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(), success -> {
                    Uri uri = pendingChatCameraUri;
                    pendingChatCameraUri = null;
                    if (Boolean.TRUE.equals(success) && nativeChatScreen != null && uri != null) {
                        nativeChatScreen.onImagePicked(uri);
                    }
                });
    }

    /**
     * Saves the picked image as the chat background and refreshes the theme screen; the toast text
     * depends on whether the global background option is on.
     */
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

    /**
     * Creates a temp JPEG in a cache subfolder and shares it through FileProvider. The authority,
     * package name plus ".files", must match the provider declared for the app. Any failure clears
     * the URI and shows a toast.
     */
    private void launchChatCamera() {
        try {
            File cacheDir = new File(getCacheDir(), "chat-camera");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new IOException("无法创建相机缓存");
            }
            File image = File.createTempFile("chat-photo-", ".jpg", cacheDir);
            pendingChatCameraUri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".files",
                    image
            );
            chatCameraLauncher.launch(pendingChatCameraUri);
        } catch (Exception e) {
            pendingChatCameraUri = null;
            Toast.makeText(this, "无法打开相机，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One result answers both a waiting web page request and a waiting native action, each taken
     * and cleared first. A grant runs the native action, and a denial shows a toast.
     */
    private void registerAudioPermission() {
        audioPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    PermissionRequest request = pendingAudioPermissionRequest;
                    pendingAudioPermissionRequest = null;
                    Runnable audioAction = pendingNativeAudioPermissionAction;
                    pendingNativeAudioPermissionAction = null;
                    if (request != null) {
                        if (granted) {
                            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                        } else {
                            request.deny();
                        }
                    }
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

    /**
     * A grant schedules the notification worker. During the startup chain the result then moves on
     * to the battery prompt, first showing the settings guide when denied; outside the chain, a
     * denial only shows the guide.
     */
    private void registerNotificationPermission() {
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) {
                        ChatNotificationWorker.schedule(this);
                    }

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
     * Starts the startup prompt chain once the launch animation and remote config allow it. If the
     * fingerprint of the current agreement text matches the stored one, the notification and
     * update prompts follow; otherwise the agreement dialog is shown once.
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
        if (agreementDialogShown) {
            return;
        }
        agreementDialogShown = true;
        showStartupAgreement(agreementText, fingerprint);
    }

    /**
     * False until remote config has arrived. Afterwards it compares the fingerprint of the
     * config's agreement text with the accepted one, so a changed text must be accepted again.
     */
    private boolean hasAcceptedCurrentAgreement(JSONObject config) {
        if (!remoteConfigResolved) {
            return false;
        }
        String fingerprint = NativeAgreement.fingerprint(NativeAgreement.text(config));
        return fingerprint.equals(getSharedPreferences("native_agreement_state", MODE_PRIVATE)
                .getString("accepted_fingerprint", ""));
    }

    /**
     * Enables the button, or disables it and dims it to 45% opacity.
     */
    private static void applyAgreementToggleState(TextView button, CompoundButton toggle, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.45f);
    }

    /**
     * Runs notifications, then battery optimization, then autostart. Each step asks at most once,
     * recorded in native_permission_state, and moves on to the next when declined or already
     * granted. The notification channel is created before the agreement check.
     */
    private void maybeEnableChatNotifications() {
        ChatNotificationWorker.createChannel(this);
        if (!hasAcceptedCurrentAgreement(pendingRemoteConfig)) {
            return;
        }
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
        state.edit().putBoolean("notification_prompted", true).apply();
        showPermissionGuideDialog(
                "消息通知",
                "开启后，角色主动联系或回复新消息时，会像聊天软件一样显示系统通知。",
                "开启通知",
                this::maybePromptBatteryOptimization,
                () -> {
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

    /**
     * afterDecline runs when the user picks later, and is also the fallback when opening settings
     * fails or after returning from them.
     */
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
     * Moves straight to the autostart step when battery optimization is already ignored or this
     * prompt was shown before.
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
     * Last step of the chain: asks once, and nothing follows it.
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
     * Builds a two-button dialog that cannot be cancelled, so only the buttons close it. The shown
     * flag is cleared before a button's callback runs, which lets the next step in the chain show
     * its own dialog.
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
     * The window background and width are set after show(), so they apply to the window as shown.
     * The width is the given share of the screen width; for example 0.88 × 1080 px gives 950 px.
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
     * Below API 33 notifications need no runtime permission, so the result is true there.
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
     * When the app is already exempt, the fallback runs directly. Otherwise the per-app request
     * screen is used when an activity handles it, and the general list otherwise.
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
     * Picks a maker-specific autostart screen. Each candidate component is added when the
     * lowercased manufacturer name contains the listed text, and the first one that resolves on
     * the device is used. Without a match, the app details screen is returned.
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
     * Only a non-null fallback is stored; onPause then records that the app left, and onResume
     * runs the fallback 350 ms after coming back. If the activity cannot be started, that state is
     * cleared and the fallback runs at once.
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

    /**
     * Grants web permission requests only for HTTPS app-host origins that ask for audio capture
     * alone. If the runtime permission is already held it grants at once; otherwise the request
     * waits for audioPermissionLauncher, and any earlier waiting request is denied first. Every
     * other request is denied.
     */
    private void handleWebPermissionRequest(PermissionRequest request) {
        Uri origin = request == null ? null : request.getOrigin();
        if (request == null || origin == null
                || !"https".equalsIgnoreCase(origin.getScheme())
                || !isAppHost(origin)) {
            if (request != null) {
                request.deny();
            }
            return;
        }
        if (request.getResources().length == 1
                && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0])) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                return;
            }
            if (pendingAudioPermissionRequest != null) {
                pendingAudioPermissionRequest.deny();
            }
            pendingAudioPermissionRequest = request;
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        request.deny();
    }

    /**
     * Back closes the topmost layer first: web overrides, then standalone settings pages, detail
     * pages, editors, the call and the chat, then home grid mode and discover's own back handling.
     * On the native tabs back finishes the activity; on a web page it first goes back in WebView
     * history.
     */
    private void registerBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webPageOverride) {
                    closeWebOverride();
                } else if (nativeQqRobotScreen != null) {
                    closeNativeQqRobot();
                } else if (nativeCheckinScreen != null) {
                    closeNativeCheckin(true);
                } else if (nativeInviteRewardsScreen != null) {
                    closeNativeInviteRewards();
                } else if (nativeRechargeScreen != null) {
                    closeNativeRecharge();
                } else if (nativeThemeScreen != null) {
                    closeNativeTheme();
                } else if (nativePermissionsScreen != null) {
                    closeNativePermissions();
                } else if (nativeSettingsDetailScreen != null) {
                    closeNativeSettingsDetail();
                } else if (nativeEmojiSettingsScreen != null) {
                    closeNativeEmojiSettings();
                } else if (nativeVoiceCloneScreen != null) {
                    closeNativeVoiceClone();
                } else if (nativeCustomVoiceSettingsScreen != null) {
                    closeNativeCustomVoiceSettings();
                } else if (nativePersonaVoiceScreen != null) {
                    closeNativePersonaVoice();
                } else if (nativePersonaEditorScreen != null) {
                    closeNativePersonaEditor();
                } else if (nativePersonaWriterScreen != null) {
                    nativePersonaWriterScreen.handleBack();
                } else if (nativePersonaDetailScreen != null) {
                    closeNativePersonaDetail();
                } else if (nativeProfileScreen != null) {
                    closeNativeProfile();
                } else if (nativeVoiceCallScreen != null) {
                    // The realtime call handler may consume back itself, in which case the call
                    // screen stays open.
                    if (NativeRealtimeCall.handleBack(MainActivity.this, nativeVoiceCallScreen)) {
                        return;
                    }
                    closeNativeVoiceCall();
                } else if (nativeChatScreen != null) {
                    closeNativeChat(true);
                } else if (nativeAppVisible
                        && "home".equals(activeNativeTab)
                        && nativeMarketplace != null
                        && nativeMarketplace.isGridMode()) {
                    nativeMarketplace.showSwipeMode();
                    updateHomeNavigationMode();
                } else if (nativeAppVisible
                        && "discover".equals(activeNativeTab)
                        && nativeDiscover != null
                        && nativeDiscover.handleBack()) {
                    // 发现页已自行处理返回。
                } else if (nativeAppVisible) {
                    finish();
                } else if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * NativeCircuitLaunch may hold the overlay until its animation ends;
     * hideLaunchOverlayAfterCircuit calls this method again later.
     */
    private void hideLaunchOverlay() {
        if (NativeCircuitLaunch.deferDismissal(this)) {
            return;
        }
        if (launchOverlay != null) {
            launchOverlay.setVisibility(View.GONE);
        }
    }

    private void showLaunchOverlay() {
        if (launchOverlay != null) {
            launchOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void configureRetry() {
        Button retry = retryButton;
        if (retry == null) return;
        PrimaryDocumentGate.fitRetry(retry);
        retry.setOnClickListener(v -> primaryDocumentGate().retry());
    }

    /**
     * Shows the retry overlay: the launch overlay is hidden, the bar is hidden through
     * connectionErrorVisible, and the WebView is made invisible.
     */
    private void showConnectionError() {
        NativeCircuitLaunch.hideForConnectionError(this, launchOverlay);
        connectionErrorVisible = true;
        refreshNativeChrome();
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
        if (errorOverlay != null) {
            errorOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The WebView becomes visible again only when the native app is not the main surface.
     */
    private void hideConnectionError() {
        connectionErrorVisible = false;
        if (errorOverlay != null) {
            errorOverlay.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(nativeAppVisible ? View.INVISIBLE : View.VISIBLE);
        }
        refreshNativeChrome();
    }

    /**
     * Replaces the whole layout with a plain error text. It is used when onCreate fails, so no
     * other view field can be relied on afterwards.
     */
    private void showStartupError() {
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.rgb(8, 4, 15));
        TextView error = new TextView(this);
        error.setText(cn.ka587.xingling.R.string.startup_error);
        error.setTextColor(Color.WHITE);
        error.setTextSize(16);
        error.setGravity(Gravity.CENTER);
        error.setPadding(36, 36, 36, 36);
        container.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(container);
    }

    /**
     * Maps a fixed set of HTTPS app-host paths to bundled assets, serving text types as UTF-8. On
     * persona transfer pages the script bundle and stylesheet come from the network instead. A
     * missing asset returns null, so that request goes to the network; the WebView takes ownership
     * of the opened stream.
     */
    private WebResourceResponse localStaticAsset(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !isAppHost(uri)) {
            return null;
        }
        String path = uri.getPath();
        String assetName;
        String mimeType;
        if ("/static/app.bundle.js".equals(path)) {
            if (isPersonaTransferPage()) {
                return null;
            }
            Log.i("XinglingAI", "serving_apk_bundle version=1.5.610");
            assetName = "static/app.bundle.js";
            mimeType = "text/javascript";
        } else if ("/static/style.css".equals(path)) {
            if (isPersonaTransferPage()) {
                return null;
            }
            assetName = "static/style.css";
            mimeType = "text/css";
        } else if ("/static/logo.png".equals(path)) {
            assetName = "static/logo.png";
            mimeType = "image/png";
        } else if ("/static/assets/qq-penguin.svg".equals(path)) {
            assetName = "static/assets/qq-penguin.svg";
            mimeType = "image/svg+xml";
        } else if ("/static/assets/vendor/remixicon/remixicon.used.symbol.svg".equals(path)) {
            assetName = "static/assets/vendor/remixicon/remixicon.used.symbol.svg";
            mimeType = "image/svg+xml";
        } else if ("/gateway-static/account/shell.css".equals(path)) {
            assetName = "gateway-static/account/shell.css";
            mimeType = "text/css";
        } else if ("/gateway-static/account/shell.js".equals(path)) {
            assetName = "gateway-static/account/shell.js";
            mimeType = "text/javascript";
        } else if ("/gateway-static/admin/shell.css".equals(path)) {
            assetName = "gateway-static/admin/shell.css";
            mimeType = "text/css";
        } else {
            return null;
        }

        try {
            InputStream stream = NativePayloadProtection.open(getAssets(), assetName);
            return new WebResourceResponse(mimeType, mimeType.startsWith("text/") ? "UTF-8" : null, stream);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Returns false to let the WebView load HTTPS app-host URLs, and true for everything else.
     * Plain HTTP is refused with a toast; any other URL, including one without a scheme, is handed
     * to an external app.
     */
    private boolean routeUrl(Uri uri) {
        if (uri == null) return true;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if ("https".equals(scheme) && isAppHost(uri)) {
            return false;
        }
        if ("http".equals(scheme)) {
            Toast.makeText(this, "仅允许安全 HTTPS 页面", Toast.LENGTH_SHORT).show();
            return true;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, "无法打开此链接", Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * A visit to /login on the app host marks login as required and persists the flag.
     */
    private void noteLoginPage(Uri uri) {
        if (uri == null || !isAppHost(uri)) return;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (path.startsWith("/login")) {
            loginRequired = true;
            persistLoginRequired(true);
        }
    }

    /**
     * Completes login when a primary-origin app page is reached with a session cookie;
     * awaitsAppDocument also requires native_app=android in the query. It returns true when the
     * load was stopped because the native app is or becomes the surface, and false when the page
     * should continue, as for an override page.
     */
    private boolean completeNativeLoginFromRedirect(WebView view, Uri uri, boolean awaitsAppDocument) {
        if (!loginRequired || uri == null || !documentIsPrimary(uri)) return false;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (!path.startsWith("/persona-square")
                && !path.startsWith("/chat")
                && !path.startsWith("/account")) {
            return false;
        }
        if (awaitsAppDocument && !"android".equalsIgnoreCase(uri.getQueryParameter("native_app"))) {
            return false;
        }
        if (!hasSessionCookie()) return false;
        CookieManager.getInstance().flush();
        loginRequired = false;
        persistLoginRequired(false);
        logStartupStage("native_login_ready", uri.toString());
        boolean overlay = webPageOverride;
        if (nativeAppVisible) {
            if (view != null) view.stopLoading();
            return true;
        }
        if (overlay) {
            nativeAppVisible = false;
            nativeNavigationWanted = !nativeDetailVisible;
            refreshNativeChrome();
            return false;
        }
        if (view != null) view.stopLoading();
        showNativeTab("home");
        maybeShowAgreementThenPermissions();
        maybeShowAppUpdateDialog(pendingRemoteConfig);
        NativeAnnouncement.maybeShow(this, pendingRemoteConfig);
        return true;
    }

    /**
     * Handles only URLs with the fixed download prefix and ignores the rest. The request carries
     * the page's user agent and cookies and saves to public Downloads under a name guessed from
     * the URL, the disposition and the type.
     */
    private DownloadListener createDownloadListener() {
        return (url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url == null || !url.startsWith(NativePayloadProtection.s(""))) return;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.addRequestHeader("User-Agent", userAgent);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.setMimeType(mimeType);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(this, "已开始下载", Toast.LENGTH_SHORT).show();
        };
    }

    /**
     * Fetches config off the main thread. Example: endpoint A returns JSON with an http launch_url
     * and B one with an HTTPS app-host launch_url; A is kept first, then B replaces it and the
     * loop stops. If no endpoint answers, an empty object is used. The result is applied on the UI
     * thread only while the activity is alive.
     */
    private void resolveRemoteConfig() {
        networkExecutor.execute(() -> {
            long started = SystemClock.elapsedRealtime();
            Log.i("XinglingAI", "startup remote_config_started");
            JSONObject selected = null;
            String chosenLaunchUrl = null;
            for (String endpoint : CONFIG_ENDPOINTS) {
                JSONObject config = requestRemoteConfig(endpoint);
                if (config == null) continue;
                if (selected == null) selected = config;
                Uri launch = Uri.parse(config.optString("launch_url", ""));
                if ("https".equalsIgnoreCase(launch.getScheme()) && isAppHost(launch)) {
                    selected = config;
                    chosenLaunchUrl = launch.toString();
                    break;
                }
            }
            String launchUrl = chosenLaunchUrl == null ? NativePayloadProtection.s("") : chosenLaunchUrl;
            JSONObject remoteConfig = selected == null ? new JSONObject() : selected;
            Log.i("XinglingAI", "startup remote_config_finished duration_ms="
                    + (SystemClock.elapsedRealtime() - started));

            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || webView == null) return;
                pendingRemoteConfig = remoteConfig;
                remoteConfigResolved = true;
                maybeShowAgreementThenPermissions();
                maybeShowAppUpdateDialog(remoteConfig);
                NativeAnnouncement.maybeShow(this, remoteConfig);
            });
        });
    }

    /**
     * Logs a stage with the time since the activity was created; newlines are replaced so each
     * record stays on one log line.
     */
    private void logStartupStage(String stage, String detail) {
        String safeDetail = String.valueOf(detail == null ? "" : detail)
                .replace('\n', ' ')
                .replace('\r', ' ');
        Log.i(
                "XinglingAI",
                "startup " + stage
                        + " elapsed_ms=" + (SystemClock.elapsedRealtime() - startupStartedAt)
                        + " detail=" + safeDetail
        );
    }

    private static String startPageUrl(String value) {
        String defaultUrl = NativePayloadProtection.s("");
        Uri requested = Uri.parse(value == null ? defaultUrl : value);
        String path = requested.getPath();
        if (path != null && !path.isEmpty() && !"/".equals(path)) {
            return requested.toString();
        }
        String scheme = requested.getScheme() == null ? "https" : requested.getScheme();
        String authority = requested.getEncodedAuthority();
        if (authority == null || authority.isEmpty()) {
            authority = Uri.parse(defaultUrl).getEncodedAuthority();
        }
        return scheme + "://" + authority + "/persona-square?view=swipe";
    }

    private String loginPageUrl(String value) {
        return loginPageUrl(value, "/persona-square?view=swipe");
    }

    /**
     * Builds the login URL on value's scheme and host, with the next path, the native app marker
     * and the encoded device id. Example: next "/chat?x=1" gives
     * "/login?next=%2Fchat%3Fx%3D1&native_app=android&device_id=...". A next path that does not
     * start with '/' is replaced by the square page.
     */
    private String loginPageUrl(String value, String nextPath) {
        String defaultUrl = NativePayloadProtection.s("");
        Uri base = Uri.parse(value == null ? defaultUrl : value);
        String scheme = base.getScheme() == null ? "https" : base.getScheme();
        String authority = base.getEncodedAuthority();
        if (authority == null || authority.isEmpty()) {
            authority = Uri.parse(defaultUrl).getEncodedAuthority();
        }
        String next = nextPath == null || !nextPath.startsWith("/")
                ? "/persona-square?view=swipe"
                : nextPath;
        return scheme + "://" + authority
                + "/login?next=" + Uri.encode(next)
                + "&native_app=android"
                + "&device_id=" + Uri.encode(NativeDeviceIdentity.get(this));
    }

    /**
     * Matches a session cookie with a non-empty value anywhere in the header. Example: "a=1;
     * session=xyz" gives true; "session=" and "mysession=1" give false.
     */
    private boolean hasSessionCookie() {
        String cookie = CookieManager.getInstance().getCookie(nativePageHostBaseUrl());
        return cookie != null && cookie.matches("(^|.*;\\s*)session=[^;]+($|;.*)");
    }

    private void markLoginRequired() {
        loginRequired = true;
        persistLoginRequired(true);
    }

    /**
     * Updates feature state for the new login state, then writes the flag with commit(), which
     * stores it synchronously before returning.
     */
    private void persistLoginRequired(boolean required) {
        NativeAccountAvatar.onLoginRequired(required);
        NativeContactBadges.loginRequired(this, required);
        if (required && nativeChatList != null) {
            NativeMainConversation.onLoginRequired(nativeChatList.root);
        }
        if (required && nativeContacts != null) {
            NativeMainConversation.onLoginRequired(nativeContacts.root);
            NativeContactsTabs.reset(nativeContacts.root);
        }
        getSharedPreferences("native_auth_state", MODE_PRIVATE)
                .edit()
                .putBoolean("login_required", required)
                .commit();
    }

    private static boolean hasSameOrigin(Uri left, Uri right) {
        if (left == null || right == null) {
            return false;
        }

        String leftScheme = left.getScheme();
        String rightScheme = right.getScheme();
        String leftHost = left.getHost();
        String rightHost = right.getHost();
        if (leftScheme == null || rightScheme == null || leftHost == null || rightHost == null) {
            return false;
        }

        int leftPort = left.getPort() >= 0 ? left.getPort() : defaultPort(leftScheme);
        int rightPort = right.getPort() >= 0 ? right.getPort() : defaultPort(rightScheme);
        return leftScheme.equalsIgnoreCase(rightScheme)
                && leftHost.equalsIgnoreCase(rightHost)
                && leftPort == rightPort;
    }

    private static int defaultPort(String scheme) {
        return "https".equalsIgnoreCase(scheme) ? 443 : 80;
    }

    /**
     * Case-insensitive match against either host constant.
     */
    private static boolean isAppHost(Uri uri) {
        return uri != null
                && uri.getHost() != null
                && ((APP_HOST != null && APP_HOST.equalsIgnoreCase(uri.getHost()))
                        || (APP_API_HOST != null && APP_API_HOST.equalsIgnoreCase(uri.getHost())));
    }

    /**
     * GETs a JSON config with short timeouts. Any failure, non-200 status or invalid JSON gives
     * null. Lines are joined without separators, which JSON parsing tolerates.
     */
    private @Nullable JSONObject requestRemoteConfig(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "XinglingAIApp/1.5.610");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream inputStream = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(
                     new InputStreamReader(inputStream, StandardCharsets.UTF_8)
                 )) {
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
                return new JSONObject(body.toString());
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void maybeShowAppUpdateDialog(@Nullable JSONObject config) {
        presentAppUpdate(config, false);
    }

    /**
     * Shows the update dialog when a newer version is offered. Without force it shows at most once
     * per activity instance, only after the agreement is accepted, and not for a version the user
     * skipped unless the update is required. A required update has no skip button and cannot be
     * dismissed.
     */
    private void presentAppUpdate(@Nullable JSONObject config, boolean force) {
        if (config == null || loginRequired || !nativeAppVisible
                || isFinishing() || isDestroyed()
                || NativeAppUpdate.isShowing(this)
                || (!force && (updateDialogShown
                    || !hasAcceptedCurrentAgreement(config)))) return;
        String version = NativeAppUpdate.newerVersion(this, config);
        if (version.isEmpty()) return;
        boolean required = config.optBoolean("force_update", false);
        if (!force && !required && version.equals(getSharedPreferences(
            NATIVE_UPDATE_PREFS, MODE_PRIVATE
        ).getString(SKIPPED_UPDATE_VERSION, ""))) return;

        String primaryUrl = NativeAppUpdate.primaryDownload(config);
        String backupUrl = NativeAppUpdate.backupDownload(config);
        String notes = config.optString("release_notes", "").trim();
        String message = new StringBuilder(NativeAppUpdate.dialogPrefix(this))
            .append(version).append("。").toString();
        if (!notes.isEmpty()) message += "\n\n" + notes;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle("发现新版本 " + version).setMessage(message)
            .setPositiveButton("立即更新", (d, w) ->
                enqueueAppUpdateDownload(primaryUrl)
            );
        if (!backupUrl.isEmpty()) {
            dialog.setNeutralButton("备用下载", (d, w) ->
                enqueueAppUpdateDownload(backupUrl)
            );
        }
        if (!required) {
            dialog.setNegativeButton("跳过本次", (d, w) -> getSharedPreferences(
                NATIVE_UPDATE_PREFS, MODE_PRIVATE
            ).edit().putString(SKIPPED_UPDATE_VERSION, version).apply());
        }
        AlertDialog shown = dialog.create();
        shown.setCancelable(!required);
        shown.setCanceledOnTouchOutside(!required);
        shown.show();
        NativeAppUpdate.remember(this, shown);
        updateDialogShown = true;
    }

    /**
     * Rejects anything but an HTTPS URL with a host, then queues the APK into public Downloads
     * with a completion notification. Any failure shows a toast pointing to the backup address.
     */
    private void enqueueAppUpdateDownload(String rawUrl) {
        if (!isHttpsUrl(rawUrl)) {
            Toast.makeText(this, "下载地址暂不可用", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Uri uri = Uri.parse(rawUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType(APK_MIME);
            request.setTitle("星灵AI 更新包");
            request.setDescription("正在下载最新版本");
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            String fileName = URLUtil.guessFileName(rawUrl, null, APK_MIME);
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, fileName
            );
            DownloadManager manager =
                (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("DownloadManager unavailable");
            }
            manager.enqueue(request);
            Toast.makeText(this, "已开始下载更新包", Toast.LENGTH_SHORT).show();
        } catch (Exception exception) {
            Log.w(TAG, "APP update download failed", exception);
            Toast.makeText(this, "更新包下载失败，请使用备用地址重试",
                Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isHttpsUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return false;
        Uri uri = Uri.parse(rawUrl.trim());
        return "https".equalsIgnoreCase(uri.getScheme())
            && uri.getHost() != null;
    }

    /**
     * Compares dotted versions numerically, padding the shorter one with zeros. Example: "1.5.10"
     * vs "1.5.9" gives true; "1.5" vs "1.5.0" gives false.
     */
    private static boolean isNewerVersion(String candidate, String installed) {
        int[] candidateParts = versionParts(candidate);
        int[] installedParts = versionParts(installed);
        int length = Math.max(candidateParts.length, installedParts.length);
        for (int i = 0; i < length; i++) {
            int candidateValue = i < candidateParts.length ? candidateParts[i] : 0;
            int installedValue = i < installedParts.length ? installedParts[i] : 0;
            if (candidateValue != installedValue) return candidateValue > installedValue;
        }
        return false;
    }

    /**
     * Splits on every run of non-digits and keeps each number. Example: "v1.5-beta2" gives [1, 5,
     * 2]; a part too large for an int becomes 0.
     */
    private static int[] versionParts(String version) {
        String normalised = String.valueOf(version == null ? "" : version);
        String[] rawParts = normalised.split("[^0-9]+");
        ArrayList<Integer> parts = new ArrayList<>();
        for (String part : rawParts) {
            if (part.isEmpty()) continue;
            try {
                parts.add(Integer.parseInt(part));
            } catch (NumberFormatException ignored) {
                parts.add(0);
            }
        }
        int[] output = new int[parts.size()];
        for (int i = 0; i < parts.size(); i++) output[i] = parts.get(i);
        return output;
    }

    /**
     * Full-screen, edge-to-edge layout into the cutout, with system bars hidden until swiped in.
     * It is skipped when a realtime call or the dock backdrop keeps the bars, and it is applied
     * again on each focus gain.
     */
    private void enterImmersiveMode() {
        if (NativeRealtimeCall.keepSystemBars(this)) return;
        if (NativeFloatingDock.keepBackdropBars(nativeBottomNav)) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enterImmersiveMode();
            NativeContactBadges.focus(this);
        }
    }

    /**
     * Resumes audio ownership, calls, device state and generation tracking, refreshes permission
     * displays, and runs a settings return action 350 ms after coming back. The WebView resumes
     * only if it is visible, and the marketplace only when the home tab is on screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PersonaAudioOwner.resume(this);
        NativeRealtimeCall.onHostResume(this);
        NativeIncomingCalls.resume(this, nativeApi);
        NativeDeviceManagement.resume(this, nativeApi);
        resumePersonaGeneration();
        ChatNotificationState.setForeground(true);
        if (nativePermissionsScreen != null) nativePermissionsScreen.refresh();
        if (nativeSettings != null) nativeSettings.refreshPermissions();
        if (hasNotificationRuntimePermission()) ChatNotificationWorker.schedule(this);
        if (leftForExternalSettings && pendingSettingsReturnAction != null) {
            Runnable action = pendingSettingsReturnAction;
            pendingSettingsReturnAction = null;
            leftForExternalSettings = false;
            mainHandler.postDelayed(action, 350L);
        }
        if (webView != null && webView.getVisibility() == View.VISIBLE) webView.onResume();
        if (nativeMarketplace != null && nativeAppVisible && !nativeDetailVisible
                && TAB_HOME.equals(activeNativeTab)
                && nativeMarketplace.root.getVisibility() == View.VISIBLE) {
            nativeMarketplace.onShown();
        }
        MomentsUnread.resume(this);
        NativeContactBadges.resume(this);
    }

    @Override
    protected void onPause() {
        PersonaAudioOwner.pause(this);
        MomentsUnread.pause(this);
        NativePersonaGenerationTracker.pause(this);
        NativeDeviceManagement.pause(this);
        ChatNotificationState.setForeground(false);
        if (pendingSettingsReturnAction != null) leftForExternalSettings = true;
        if (nativeAppVisible && hasNotificationRuntimePermission()) {
            ChatNotificationWorker.checkAfterLeaving(this);
        }
        // The marketplace show generation bump cancels a home onShown still waiting for web
        // suspension, so it cannot run while the activity is paused.
        nativeMarketplaceShowGeneration++;
        if (nativeMarketplace != null) nativeMarketplace.homePauseForActivity();
        if (nativeVoice != null) nativeVoice.cancel();
        if (webView != null) webView.onPause();
        NativeIncomingCalls.pause(this);
        super.onPause();
        NativeContactBadges.pause(this);
    }

    /**
     * Tears down in order: gate, overlays and screens first, then pending web callbacks are
     * answered, the WebView is destroyed and audio stopped, and finally the API client and the
     * network thread are shut down.
     */
    @Override
    protected void onDestroy() {
        cancelDocumentGate();
        NativeHomeSearch.dismiss(nativeMarketplace);
        NativeHomePhotos.forget(this);
        finishCreatorPersonaHandoff(false);
        PersonaAudioOwner.destroy(this);
        MomentsUnread.destroy(this);
        NativeCreatorCommunity.close(this);
        dismissPersonaImport();
        NativePersonaGenerationTracker.stop(this);
        NativeDeviceManagement.pause(this);
        closeNativeVoiceCall();
        if (nativePersonaWriterScreen != null) nativePersonaWriterScreen.destroy();
        if (nativeSettingsDetailScreen != null) nativeSettingsDetailScreen.destroy();
        if (pendingAudioPermissionRequest != null) {
            pendingAudioPermissionRequest.deny();
            pendingAudioPermissionRequest = null;
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        if (nativeVoice != null) nativeVoice.cancel();
        if (nativeAudio != null) {
            nativeAudio.stop();
        }
        if (nativeApi != null) nativeApi.shutdown();
        networkExecutor.shutdownNow();
        super.onDestroy();
        NativeContactBadges.destroy(this);
    }

    /**
     * Converts dp to pixels, rounded. Example: 74 dp at density 2.75 gives 204 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Bottom safe area taken from insets that ignore visibility, so hidden bars still reserve
     * their space. For the manufacturer named in the check, outside multi-window mode, it is
     * raised to at least 28 dp when any inset is reported or the screen is in portrait.
     */
    private void applyBottomNavSafeInsets(@NonNull WindowInsetsCompat windowInsets) {
        if (nativeBottomNav == null) return;
        androidx.core.graphics.Insets reliableInsets = windowInsets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.navigationBars()
                        | WindowInsetsCompat.Type.mandatorySystemGestures()
                        | WindowInsetsCompat.Type.systemGestures()
                        | WindowInsetsCompat.Type.tappableElement()
                        | WindowInsetsCompat.Type.displayCutout());
        int reportedBottom = reliableInsets.bottom;
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !isInMultiWindowMode()
                && (reportedBottom > 0 || getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT)) {
            reportedBottom = Math.max(reportedBottom, dp(28));
        }
        nativeNavSafeBottom = reportedBottom;
        NativeFloatingDock.safeInsets(nativeBottomNav, nativeNavSafeBottom);
    }

    /**
     * Top padding for native content is the larger of the status bar and cutout insets. The dock
     * may adjust it, and an expanded call uses 0. Padding that is already correct is left alone.
     */
    private void applyNativeGlassTopInset(@NonNull WindowInsetsCompat windowInsets) {
        if (nativeContent == null) return;
        int topInset = Math.max(windowInsets.getInsets(
                WindowInsetsCompat.Type.statusBars()).top,
                windowInsets.getInsetsIgnoringVisibility(
                        WindowInsetsCompat.Type.displayCutout()).top);
        topInset = NativeFloatingDock.topInset(nativeBottomNav, nativeContent, topInset);
        if (hasExpandedNativeCall(nativeContent)) topInset = 0;
        if (topInset == nativeContent.getPaddingTop()) return;
        nativeContent.setPaddingRelative(
            nativeContent.getPaddingStart(), topInset,
            nativeContent.getPaddingEnd(),
            nativeContent.getPaddingBottom()
        );
    }

    /**
     * Applies the top inset now and requests fresh insets, after a call screen opens or closes.
     */
    private void refreshCallInsets() {
        if (nativeContent == null) return;
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(nativeContent);
        if (insets != null) applyNativeGlassTopInset(insets);
        nativeContent.requestApplyInsets();
    }

    private void cancelDocumentGate() {
        if (primaryDocumentGate != null) primaryDocumentGate.cancel();
    }

    private void documentInitial(@Nullable WebView view, @Nullable String url) {
        primaryDocumentGate().initial(view, url);
    }

    /**
     * Primary document loads go through the gate, so its error, retry and redirect handling
     * applies to them.
     */
    private void documentLoad(@Nullable WebView view, @Nullable String url) {
        primaryDocumentGate().load(view, url);
    }

    private void openMarketplacePublisher(@NonNull String seed) {
        NativeMarketplacePublisher.show(this, seed);
    }

    /**
     * Closes a persona import page: its navigation is cancelled, any open file chooser is answered
     * with null, the keyboard is hidden, and the editor is shown again when the import came from
     * it, otherwise the contacts tab. Contacts reload only when no page load was in flight.
     */
    private boolean closePersonaTransfer() {
        if (!isPersonaTransferPage()) return false;
        boolean loadStarted = nativePageNavigationInFlight;
        cancelPendingNativePageNavigation();
        boolean returnsToEditor = NATIVE_RETURN_EDITOR.equals(webOverrideReturnTarget);
        webPageOverride = false;
        webOverrideReturnTarget = "";
        webPageOverridePath = "";
        ValueCallback<Uri[]> callback = fileCallback;
        if (callback != null) {
            fileCallback = null;
            callback.onReceiveValue(null);
        }
        WebView view = webView;
        if (view != null) {
            NativePersonaTransfer.hideKeyboard(view);
            if (loadStarted) view.stopLoading();
        }
        NativePersonaEditorView.Screen editorScreen = returnsToEditor ? nativePersonaEditorScreen : null;
        FrameLayout content = returnsToEditor ? nativeContent : null;
        if (editorScreen != null && content != null) {
            nativeAppVisible = true;
            nativeDetailVisible = true;
            nativeNavigationWanted = false;
            content.setVisibility(View.VISIBLE);
            editorScreen.root.setVisibility(View.VISIBLE);
            hideConnectionError();
            hideLaunchOverlay();
            suspendWebPlayback();
        } else {
            showNativeTab("contacts");
            hideConnectionError();
        }
        if (!loadStarted) {
            NativeContactsView.Screen contacts = nativeContacts;
            if (contacts != null) contacts.load();
        }
        return true;
    }

    private void dismissPersonaImport() {
        NativePersonaImport screen = personaImportScreen;
        if (screen != null) screen.dispose();
    }

    /**
     * The field is cleared before finish runs, so a nested call cannot finish the same handoff
     * twice.
     */
    private void finishCreatorPersonaHandoff(boolean publishRole) {
        CreatorRoleEditorHandoff active = creatorPersonaHandoff;
        if (active == null) return;
        creatorPersonaHandoff = null;
        active.finish(publishRole);
    }

    private void scheduleNativePageHostPrewarm(String targetUrl) {
    }

    private void requestNativeSettingsData() {
        NativeSettingsEntryReads.load(this, nativeSettings, nativeApi,
                NativePayloadProtection.s(""),
                NativePayloadProtection.s(""));
    }

    /**
     * Clears the return target, leaves an open web page for the discover tab, then opens the
     * creator surface.
     */
    private void showNativeMyReleases() {
        webOverrideReturnTarget = "";
        if (webPageOverride) showNativeTab("discover");
        showNativeProfile();
    }

    private void showNativeProfile() { NativeCreatorCommunity.openCreatorSurface(this, nativeApi, 0); }

    private void showNativeVoiceCall(NativeVoiceCallView.Target target) {
        NativeCallModes.choose(this, target);
    }

    /**
     * Refusing closes all of the app's activities through finishAffinity. Accepting requires the
     * consent box to be checked, stores the fingerprint and the time, then continues with
     * notifications and the update check.
     */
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

    /**
     * In grid mode the home item becomes a back item. Under themes with the checked id prefix the
     * plain icon is tinted; otherwise the untinted themed glass icon is used.
     */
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

    /**
     * Accepts an import screen only when none is attached and the editor is showing in the native
     * app with no override page; detachPersonaImport clears it only for the same instance.
     */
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

    /**
     * Accessors and hooks through which PrimaryDocumentGate reads and drives this activity's
     * state.
     */
    WebView documentCurrentView() { return webView; }

    NativeApiClient documentApi() { return nativeApi; }

    String documentPrimaryBase() { return nativePageHostBaseUrl(); }

    /**
     * The login page when login is required, otherwise the start page.
     */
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

    /**
     * The gate asks to reveal the app after a good document. Outside an embedded navigation, an
     * open override page is left alone and the native app is entered if possible; false means
     * nothing was revealed.
     */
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

    /**
     * During an embedded navigation this fails it with an empty message; otherwise it clears the
     * error state and the overlays.
     */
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

    /**
     * If the redirect does not complete native login, and an override page is open while signed
     * in, page-finished handling is run again for the target.
     */
    void documentLoginVerified(WebView target, String url) {
        if (!completeNativeLoginFromRedirect(target, Uri.parse(url), false) &&
                webPageOverride && !loginRequired) target.getWebViewClient().onPageFinished(target, url);
    }

    void hideLaunchOverlayAfterCircuit() { hideLaunchOverlay(); }

    final void installWorldbookRole(int roleIndex) {
        if (nativeMarketplace != null) nativeMarketplace.install(roleIndex);
    }

    /**
     * True when the open editor belongs to a private creator library (account above 0); the editor
     * is then closed and the caller stops.
     */
    boolean endPrivateCreatorPersonaSave() {
        if (nativePersonaEditorScreen == null || nativePersonaEditorScreen.privateLibraryAccount <= 0) return false;
        closeNativePersonaEditor();
        return true;
    }

    private void resumePersonaGeneration() {
        if (!loginRequired && nativeAppVisible) NativePersonaGenerationTracker.resume(this, nativeApi);
    }

    /**
     * True while an embedded persona import page is open, recognized by its return marker.
     */
    boolean isPersonaTransferPage() {
        return webPageOverride && ("native-import-editor".equals(webOverrideReturnTarget) ||
                "native-import-contacts".equals(webOverrideReturnTarget));
    }

    /**
     * Opens persona import either over the editor in paste mode or from the contacts tab. Only
     * allowed from the native app with no override page, and the editor path also needs the editor
     * on screen.
     */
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

    /**
     * Opens the chat and stages the approved image there, but only when the caller uses this
     * activity's API client and the opened chat matches the persona.
     */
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

    /**
     * Created on first use so every caller shares one gate; onDestroy and logout cancel it.
     */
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

    /**
     * Jumps from a memory story to the persona detail. It abandons any embedded navigation, stops
     * the web load and shows the detail with chat as the active tab; the detail and the content
     * layer are brought in front, and the WebView is set to GONE.
     */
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

    /**
     * Methods that page script calls as window.XinglingNative. They run on a WebView background
     * thread, so each UI action is posted to the UI thread, and the generation arguments let stale
     * page calls be ignored.
     */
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

    /**
     * Forced display skips the once-per-instance, agreement and skipped-version checks.
     */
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

    /**
     * True only when the given view is nativeContent and the call screen is attached to it and
     * shown; used to drop the top inset.
     */
    final boolean hasExpandedNativeCall(FrameLayout content) {
        return content != null && nativeContent == content && nativeVoiceCallScreen != null &&
                nativeVoiceCallScreen.root != null && nativeVoiceCallScreen.root.getParent() == content &&
                nativeVoiceCallScreen.root.isShown();
    }

    /**
     * Forwards results to each feature; a plugin entry that consumes the result stops further
     * forwarding.
     */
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

    /**
     * Opens a new persona editor for a creator flow and takes the handoff only when no editor or
     * other handoff exists and the editor actually opened; on false the caller keeps the handoff.
     */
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

    /**
     * Opens an existing private library persona in the same way; the account number set on the
     * editor makes its save end through endPrivateCreatorPersonaSave.
     */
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

    /**
     * Opens an announcement link as an app web page; null is ignored.
     */
    public void openAnnouncementUrl(String url) {
        if (url == null) return;
        openWebPage(url);
    }
}
