package cn.ka587.xingling;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public final class MainActivity extends AppCompatActivity {

    private WebView webView;
    private FrameLayout nativeContent;
    private NativeApiClient nativeApi;
    private NativeSettingsDetailView.Screen nativeSettingsDetailScreen;
    private NativeCheckinView.Screen nativeCheckinScreen;
    private NativeInviteRewardsView.Screen nativeInviteRewardsScreen;
    private NativeRechargeView.Screen nativeRechargeScreen;
    private NativeThemeView.Screen nativeThemeScreen;
    private NativePermissionsView.Screen nativePermissionsScreen;
    private NativeQqRobotView.Screen nativeQqRobotScreen;
    private NativePersonaDetailView.Screen nativePersonaDetailScreen;
    private NativePersonaEditorView.Screen nativePersonaEditorScreen;
    private String pendingNativePage;
    private String pendingNativeTab;
    private String pendingNativePageData = "{}";
    private long pendingNativePageGeneration;
    private long nativePageNavigationGeneration;
    /**
     * -1 means no generation has reached this step yet. Real generations start at 1.
     */
    private long nativePageScriptGeneration = -1L;
    private long nativePageHostLoadGeneration = -1L;
    private long nativePageHostCommittedGeneration = -1L;
    private long nativePageRecoveryGeneration = -1L;
    private int nativePageHostRetryCount;
    private boolean nativePageNavigationInFlight;
    private boolean nativeDetailVisible;
    private boolean nativeNavigationWanted;
    private String nativeSettingsDetailReturnPage = "";
    /**
     * Volatile, so a read on another thread sees the latest write.
     */
    private volatile boolean webPageOverride;
    private volatile String webOverrideReturnTarget = "";
    private ActivityResultLauncher<String> audioPermissionLauncher;
    private ActivityResultLauncher<String> chatBackgroundPickerLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    private Runnable pendingNativeAudioPermissionAction;

    private void closeNativeCheckin(boolean loyaltyChanged) {
        if (nativeCheckinScreen == null) return;
        if (nativeContent != null) nativeContent.removeView(nativeCheckinScreen.root);
        nativeCheckinScreen = null;
        nativeDetailVisible = false;
        // Cached account reads are invalidated only when check-in changed the loyalty state.
        if (loyaltyChanged) NativeSettingsEntryReads.invalidateAccount(nativeApi);
        showNativeTab("settings");
    }

    private void showNativeInviteRewards() {
        if (nativeContent == null || nativeApi == null) return;
        hideAllNativeScreens();
        // Any earlier instance is destroyed and removed before a new one is created, so the
        // container holds at most one of this screen.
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
        // INVISIBLE rather than GONE, so the WebView keeps its layout while the native screen
        // covers it.
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeInviteRewardsScreen.load();
    }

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
                        try {
                            Uri uri = Uri.parse(paymentUrl == null ? "" : paymentUrl.trim());
                            // Only https links are opened. A null or blank link parses with no
                            // scheme and gets the toast.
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
        // Unlike the other screens opened from settings, recharge is marked as a non-detail page
        // with navigation wanted, and the settings tab is selected.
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

    final void showNativeTheme() {
        if (nativeContent == null) return;
        hideAllNativeScreens();
        // The theme screen is only removed here, not destroyed.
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
                // The theme is saved at once, but it is applied and the screens rebuilt 120 ms
                // later on the decor view. The reopened theme screen is then built under the new
                // theme.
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
                NativeThemeColorDialog.show(
                        MainActivity.this,
                        new NativeThemeColorDialog.ColorApplied() {
                            @Override
                            public void onColorApplied(String backgroundColor) {
                                NativeUi.applyTheme(MainActivity.this);
                                rebuildNativeScreensForTheme();
                                showNativeTheme();
                            }
                        });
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

            @Override
            public void manageNotifications() {
                // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions,
                // or once it is granted, the system notification settings page is opened instead.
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

            @Override
            public void manageMicrophone() {
                if (ContextCompat.checkSelfPermission(
                        MainActivity.this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The action is stored before launching so that the result can refresh this
                    // screen. The null check covers the screen being closed before the result
                    // arrives.
                    pendingNativeAudioPermissionAction = () -> {
                        if (nativePermissionsScreen != null) nativePermissionsScreen.refresh();
                    };
                    audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                } else {
                    // When the permission is already granted, the app details page in system
                    // settings is opened instead of a request.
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

    private void showNativeSettingsDetail(String pageKey, String returnPageKey) {
        if (nativeContent == null || nativeApi == null) return;
        // The click origin is captured first, before any screen is hidden or rebuilt, and
        // openDetail later uses it to animate the new page.
        SettingsGlassMotion.Origin origin = SettingsGlassMotion.captureClick();
        hideAllNativeScreens();
        if (nativeSettingsDetailScreen != null) {
            nativeSettingsDetailScreen.destroy();
            nativeContent.removeView(nativeSettingsDetailScreen.root);
        }
        // A null return page is stored as "", which means the page returns to the settings tab.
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
                    // Children of a hub return to that hub. Children of a non-hub page inherit the
                    // current return page. For SystemHub -> A -> B, closing B goes straight back
                    // to SystemHub, not to A.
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

    private void openNativeSettingsPageFromDetail(String pageKey, String childReturnPage) {
        // Recharge and check-in clear the return page. Closing them always lands on the settings
        // tab, never on a hub.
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
        // These standalone pages keep the return page, and returnFromNativeStandaloneSettings uses
        // it when they close.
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

    private void returnFromNativeStandaloneSettings() {
        // The return key is read and cleared before any screen is shown. The reopened hub then
        // starts with an empty return page, so the chain does not loop.
        String returnHubKey = nativeSettingsDetailReturnPage;
        nativeSettingsDetailReturnPage = "";
        nativeDetailVisible = false;
        // An empty return key falls back to the settings tab.
        if (returnHubKey != null && !returnHubKey.isEmpty()) {
            showNativeSettingsDetail(returnHubKey, "");
        } else {
            showNativeTab("settings");
        }
    }

    private void closeNativeSettingsDetail() {
        if (nativeSettingsDetailScreen == null) return;
        // The key is read before the field is reset below.
        String returnPageKey = nativeSettingsDetailReturnPage;
        SettingsGlassMotion.closeDetail(nativeSettingsDetailScreen.root);
        nativeSettingsDetailScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativeSettingsDetailScreen.root);
        nativeSettingsDetailScreen = null;
        nativeSettingsDetailReturnPage = "";
        // "@discover" marks a detail page that was opened from the discover tab. Closing that page
        // goes back to the discover tab.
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

    private void openNativeAppPage(String tabName, String pageName, String payloadJson) {
        if (webView == null) {
            Toast.makeText(this, "编辑页面暂时不可用，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // A null or blank tab falls back to "contacts". Surrounding whitespace is trimmed.
        String targetTab = tabName == null || tabName.trim().isEmpty() ? "contacts" : tabName.trim();
        String targetPage = pageName == null ? "" : pageName.trim();
        // Each open increments the generation, so the first navigation is 1 and later async steps
        // can tell whether they still belong to the latest request. The per-step generations below
        // are reset to -1 so none of them matches the new value.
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
        // A null or empty payload becomes "{}". A payload of only whitespace is passed on
        // unchanged.
        pendingNativePageData = payloadJson == null || payloadJson.isEmpty() ? "{}" : payloadJson;
        webPageOverride = true;
        // This picks where the web override returns to. personaImport returns to the editor only
        // while the editor view is shown, and otherwise to contacts. personaEdit returns to the
        // persona detail while that screen exists. Anything else returns to the tab, for example
        // "native-tab:discover".
        webOverrideReturnTarget = "personaImport".equals(targetPage)
                ? (nativePersonaEditorScreen != null && nativePersonaEditorScreen.root.isShown()
                ? "native-import-editor" : "native-import-contacts")
                : ("personaEdit".equals(targetPage) && nativePersonaDetailScreen != null
                ? "native-persona-detail" : "native-tab:" + targetTab);
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        Log.i("XinglingAI", "native_page_open generation=" + generation + " tab=" + targetTab + " page=" + targetPage);
        showLaunchOverlay();
        // While the web page is in front, the native container is GONE.
        if (nativeContent != null) nativeContent.setVisibility(View.GONE);
        refreshNativeChrome();
        recreateWebViewForNativePage();
        resumeWebPlayback();
        webView.setVisibility(View.VISIBLE);
        // The generation is checked again after the WebView is recreated. If this navigation is no
        // longer pending by then, the host page is not loaded for it.
        if (!isPendingNativePageNavigation(generation)) {
            return;
        }
        loadNativePageHost(generation);
    }

    private void loadNativePageHost(long generation) {
        // The host load runs at most once per generation. The generation is recorded before the
        // async cookie step, so a repeat call for the same generation returns here.
        if (webView == null || !isPendingNativePageNavigation(generation)
                || nativePageHostLoadGeneration == generation) return;
        nativePageHostLoadGeneration = generation;
        Log.i("XinglingAI", "native_page_host_scheduled generation=" + generation);
        String hostBaseUrl = nativePageHostBaseUrl();
        // Tab, page and payload are each passed through Uri.encode. A JSON payload such as "{}"
        // therefore travels as a single query value.
        String hostUrl = hostBaseUrl + "/chat?native_host=1"
                + "&native_page_generation=" + generation
                + "&native_tab=" + Uri.encode(pendingNativeTab)
                + "&native_page=" + Uri.encode(pendingNativePage)
                + "&native_page_data=" + Uri.encode(pendingNativePageData);
        // The host load is dispatched only after the session cookie has been mirrored to the host
        // base URL. The retry count is read at call time, not inside the callback.
        mirrorSessionCookieTo(hostBaseUrl, () -> dispatchNativePageHostLoad(
                generation, hostUrl, nativePageHostRetryCount));
    }

}
