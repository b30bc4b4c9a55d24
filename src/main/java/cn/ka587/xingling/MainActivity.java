package cn.ka587.xingling;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private static final String TAG = "XinglingAI";
    private static final String APP_HOST = Uri.parse(NativePayloadProtection.decryptString("")).getHost();
    private static final String APP_API_HOST = Uri.parse(NativePayloadProtection.decryptString("")).getHost();
    private static final String[] CONFIG_ENDPOINTS = {
        NativePayloadProtection.decryptString("")
    };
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
    private NativeApiClient nativeApi;
    private NativeVoiceService nativeVoice;
    private NativeAudioController nativeAudio;
    private NativeVoiceInput.PermissionDelegate nativeVoicePermission;
    private WebView webView;

    private CreatorRoleEditorHandoff creatorPersonaHandoff;
    private PrimaryDocumentGate primaryDocumentGate;

    private boolean loginRequired;
    private boolean sessionReplacedDialogVisible;
    private boolean nativePageNavigationInFlight;
    private long nativePageNavigationGeneration;
    private boolean logoutInProgress;
    private boolean connectionErrorVisible;
    private boolean nativeAppVisible;
    private boolean nativeDetailVisible;
    private boolean nativeSettingsVisible;
    private boolean nativePageHostPrewarmScheduled;
    private int nativePageHostRetryCount;
    private boolean nativeNavigationWanted;
    private int nativeNavSafeBottom;
    private String requestedNativeTab;
    private final long startupStartedAt = SystemClock.elapsedRealtime();
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();

    private String activeLaunchUrl = NativePayloadProtection.decryptString("");
    private String appStyleCss = "";
    private String webPageOverridePath = "";
    private volatile String webOverrideReturnTarget = "";
    private volatile boolean webPageOverride;
    private long webPlaybackGeneration;
    private long pendingWebSuspendGeneration = -1L;
    private Runnable pendingWebSuspendContinuation;
    private String activeNativeTab = "home";
    private String pendingNativeTab;
    private String pendingNativePage;
    private String pendingNativePageData = "{}";
    private long pendingNativePageGeneration;
    private long nativePageScriptGeneration = -1L;
    private long nativePageHostLoadGeneration = -1L;
    private long nativePageHostCommittedGeneration = -1L;
    private long nativePageRecoveryGeneration = -1L;
    private String pendingNotificationPersonaId = "";
    private String pendingNotificationPersonaName = "";
    private long nativePersonaDetailGeneration;
    private long nativeMarketplaceShowGeneration;
    private String nativePersonaEditSeedId = "";
    private JSONObject nativePersonaEditSeed;
    private boolean nativePersonaEditOpening;
    private String nativeSettingsDetailReturnPage = "";
    private int imeInsetBottom;
    private boolean imeVisible;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean agreementDialogShown;
    private boolean permissionGuideDialogShown;
    private boolean leftForExternalSettings;
    private boolean startupNotificationRequestInFlight;
    private boolean updateDialogShown;
    private boolean mainFrameFailed;
    private boolean weatherPrefetchStarted;
    private boolean remoteConfigResolved;
    private JSONObject pendingRemoteConfig = new JSONObject();

    private ValueCallback<Uri[]> fileCallback;
    private Runnable pendingSettingsReturnAction;
    private Runnable pendingNativeAudioPermissionAction;
    private PermissionRequest pendingAudioPermissionRequest;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<String> momentImagePickerLauncher;
    private NativeDiscoverView.ImageSelectionCallback pendingMomentImageSelection;
    ActivityResultLauncher<String> profileImagePickerLauncher;
    private ActivityResultLauncher<String> chatImagePickerLauncher;
    private ActivityResultLauncher<Uri> chatCameraLauncher;
    private ActivityResultLauncher<String> chatBackgroundPickerLauncher;
    private ActivityResultLauncher<String> voiceCloneAudioPickerLauncher;
    private ActivityResultLauncher<String> personaAvatarPickerLauncher;
    private ActivityResultLauncher personaReferencePickerLauncher;
    private ActivityResultLauncher<String> audioPermissionLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    private Uri pendingChatCameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeUi.applyTheme(this);
        enterImmersiveMode();
        captureNotificationTarget(getIntent());
        requestedNativeTab = getIntent() == null ? null : getIntent().getStringExtra("native_tab");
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
            appStyleCss = readBundledText("app-ui.css");
            configureNativeNavigation();
            configureNativeApplication();
            configureWindowInsets();
            buildWebView();
            configureRetry();
            registerBackNavigation();
            loginRequired = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).getBoolean(AUTH_LOGIN_REQUIRED, false)
                    || !hasSessionCookie();
            if (loginRequired && !hasSessionCookie()) persistLoginRequired(true);
            logStartupStage("initial_load", loginRequired ? "login" : "home");
            documentInitial(webView, documentRecoveryUrl());
            resolveRemoteConfig();
        } catch (Throwable err) {
            Log.e(TAG, "Application startup failed", err);
            showStartupError();
        }
    }

    private void buildWebView() {
        webView = findViewById(R.id.web_view);
        if (webView == null) throw new IllegalStateException("WebView layout is missing");
        configureWebView(webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NativePhonePages.onHostNavigation(this);
        setIntent(intent);
        NativeIncomingCalls.resume(this, nativeApi);
        captureNotificationTarget(intent);
        if (NativeHomeSearch.keepsHomeForLauncher(nativeMarketplace, intent)
                && pendingNotificationPersonaId.isEmpty()) return;
        String nextTab = intent == null ? null : intent.getStringExtra("native_tab");
        requestedNativeTab = nextTab == null || nextTab.trim().isEmpty() ? "chat" : nextTab.trim();
        if (nativeAppVisible) {
            if (!pendingNotificationPersonaId.isEmpty()) {
                openPendingNotificationChat();
            } else {
                String tab = requestedNativeTab;
                requestedNativeTab = null;
                if ("chat".equals(tab) || "contacts".equals(tab)
                        || "discover".equals(tab)
                        || "settings".equals(tab) || "home".equals(tab)) showNativeTab(tab);
            }
        }
    }

}
