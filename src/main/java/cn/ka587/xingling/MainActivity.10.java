package cn.ka587.xingling;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private static final String APP_HOST = Uri.parse(NativePayloadProtection.s("")).getHost();
    private static final String APP_API_HOST =
            Uri.parse(NativePayloadProtection.s("")).getHost();
    private static final String[] CONFIG_ENDPOINTS = new String[] {NativePayloadProtection.s("")};
    private final long startupStartedAt = SystemClock.elapsedRealtime();
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private boolean connectionErrorVisible;
    private View launchOverlay;
    private View errorOverlay;
    private Button retryButton;
    private WebView webView;
    private boolean loginRequired;
    private boolean nativeAppVisible;
    private boolean nativeDetailVisible;
    private boolean nativeNavigationWanted;
    private NativeChatListView.Screen nativeChatList;
    private NativeChatView.Screen nativeChatScreen;
    private NativeCheckinView.Screen nativeCheckinScreen;
    private NativeContactsView.Screen nativeContacts;
    private NativeCustomVoiceSettingsView.Screen nativeCustomVoiceSettingsScreen;
    private NativeDiscoverView.Screen nativeDiscover;
    private NativeEmojiSettingsView.Screen nativeEmojiSettingsScreen;
    private NativeInviteRewardsView.Screen nativeInviteRewardsScreen;
    private NativeMarketplaceView.Screen nativeMarketplace;
    private NativePermissionsView.Screen nativePermissionsScreen;
    private NativePersonaDetailView.Screen nativePersonaDetailScreen;
    private NativePersonaEditorView.Screen nativePersonaEditorScreen;
    private NativePersonaVoiceView.Screen nativePersonaVoiceScreen;
    private NativePersonaWriterView.Screen nativePersonaWriterScreen;
    private NativeProfileView.Screen nativeProfileScreen;
    private NativeQqRobotView.Screen nativeQqRobotScreen;
    private NativeRechargeView.Screen nativeRechargeScreen;
    private NativeSettingsDetailView.Screen nativeSettingsDetailScreen;
    private NativeThemeView.Screen nativeThemeScreen;
    private NativeVoiceCallView.Screen nativeVoiceCallScreen;
    private NativeVoiceCloneView.Screen nativeVoiceCloneScreen;
    private PrimaryDocumentGate primaryDocumentGate;
    private boolean remoteConfigResolved;
    private volatile boolean webPageOverride;
    private String activeNativeTab = "home";
    private JSONObject pendingRemoteConfig = new JSONObject();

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

    private void showStartupError() {
        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.rgb(8, 4, 15));
        TextView error = new TextView(this);
        error.setText(cn.ka587.xingling.R.string.startup_error);
        error.setTextColor(Color.WHITE);
        error.setTextSize(16);
        error.setGravity(Gravity.CENTER);
        error.setPadding(36, 36, 36, 36);
        container.addView(error, new FrameLayout.LayoutParams(-1, -1));
        setContentView(container);
    }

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

    private void noteLoginPage(Uri uri) {
        if (uri == null || !isAppHost(uri)) return;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (path.startsWith("/login")) {
            loginRequired = true;
            persistLoginRequired(true);
        }
    }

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

    private boolean hasSessionCookie() {
        String cookie = CookieManager.getInstance().getCookie(nativePageHostBaseUrl());
        return cookie != null && cookie.matches("(^|.*;\\s*)session=[^;]+($|;.*)");
    }

    private void markLoginRequired() {
        loginRequired = true;
        persistLoginRequired(true);
    }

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

    private static boolean isAppHost(Uri uri) {
        return uri != null
                && uri.getHost() != null
                && ((APP_HOST != null && APP_HOST.equalsIgnoreCase(uri.getHost()))
                        || (APP_API_HOST != null && APP_API_HOST.equalsIgnoreCase(uri.getHost())));
    }

}
