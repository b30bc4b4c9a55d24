package cn.ka587.xingling;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.WebViewFeature;

public final class MainActivity extends AppCompatActivity {
    //原生 API 客户端。
    private NativeApiClient nativeApi;
    //原生语音服务。
    private NativeVoiceService nativeVoice;
    //原生播放控制器。
    private NativeAudioController nativeAudio;
    //原生语音权限桥：按需请求录音权限。
    private NativeVoiceInput.PermissionDelegate nativeVoicePermission;
    //当前文件选择请求的回调。
    private ValueCallback<Uri[]> fileCallback;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<String> audioPermissionLauncher;
    private ActivityResultLauncher<String> momentImagePickerLauncher;
    //朋友圈图片选择结果到达前保存的回调。
    private NativeDiscoverView.ImageSelectionCallback pendingMomentImageSelection;
    private boolean nativeAppVisible;
    private boolean nativeDetailVisible;
    //当前原生主导航页。
    private String activeNativeTab = "home";
    private PrimaryDocumentGate primaryDocumentGate;
    //录音权限授予后要执行的动作。
    private Runnable pendingNativeAudioPermissionAction;
    //网页挂起完成后的后续动作；生成号用于忽略被覆盖的等待。
    private Runnable pendingWebSuspendContinuation;
    private long pendingWebSuspendGeneration = -1;
    private long webPlaybackGeneration;
    private boolean mainFrameFailed;
    private boolean nativePageNavigationInFlight;
    private long pendingNativePageGeneration;
    private long nativePageHostCommittedGeneration = -1L;
    private PermissionRequest pendingAudioPermissionRequest;
    private FrameLayout rootLayout;
    private FrameLayout nativeContent;
    private WebView webView;
    private NativeMarketplaceView.Screen nativeMarketplace;
    private NativeChatListView.Screen nativeChatList;
    private NativeContactsView.Screen nativeContacts;
    private NativeDiscoverView.Screen nativeDiscover;
    private NativeSettingsView.Screen nativeSettings;
    private LinearLayout nativeBottomNav;
    private View navSquare;
    private View navChat;
    private View navContacts;
    private View navDiscover;
    private View navSettings;
    private ImageView navSquareIcon;
    private ImageView navChatIcon;
    private ImageView navContactsIcon;
    private ImageView navDiscoverIcon;
    private ImageView navSettingsIcon;
    private TextView navSquareLabel;
    private TextView navChatLabel;
    private TextView navContactsLabel;
    private TextView navDiscoverLabel;
    private TextView navSettingsLabel;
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
        cookieManager.setAcceptThirdPartyCookies(webView, false);
        webView.addJavascriptInterface(new NativeBridge(), "XinglingNative");
        NativePersonaPicker.attach(this, webView);
        webView.setWebViewClient(new WebViewClientCompat() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse asset = localStaticAsset(request == null ? null : request.getUrl());
                return asset == null ? super.shouldInterceptRequest(view, request) : asset;
            }

            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse asset = localStaticAsset(url == null ? null : Uri.parse(url));
                return asset == null ? super.shouldInterceptRequest(view, url) : asset;
            }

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
                maybeEnterNativeApplication(url);
                maybePausePrewarmedNativePage(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!primaryDocumentGate().ready(view, url)) {
                    return;
                }
                CreatorAuth.style(view, url);
                logStartupStage("page_finished", url);
                //空白页用于挂起网页；只有当前播放生成的挂起请求才继续执行。
                if ("about:blank".equalsIgnoreCase(url)) {
                    if (pendingWebSuspendGeneration != webPlaybackGeneration) {
                        return;
                    }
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
                mainFrameFailed = false;
                logStartupStage("page_started", url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceErrorCompat error) {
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
                handler.cancel();
                if (error == null) {
                    return;
                }
                String failedUrl = error.getUrl();
                primaryDocumentGate().sslError(view, failedUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return primaryDocumentGate().override(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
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
                if (pendingAudioPermissionRequest == request) {
                    pendingAudioPermissionRequest = null;
                }
            }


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
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                Intent intent;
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
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                try {
                    fileChooserLauncher.launch(intent);
                } catch (ActivityNotFoundException exception) {
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, "未找到文件选择器", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });

        webView.setDownloadListener(createDownloadListener());
    }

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
        replacement.setId(R.id.web_view);
        webView = replacement;
        configureWebView(replacement);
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

    private void configureNativeApplication() {
        if (nativeContent == null) {
            return;
        }
        String deviceFingerprint = NativeDeviceIdentity.get(this);
        String userAgent = "XinglingAIApp/1.5.610 XinglingDevice/" + deviceFingerprint;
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

}
