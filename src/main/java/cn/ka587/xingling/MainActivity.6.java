package cn.ka587.xingling;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private View errorOverlay;
    private WebView webView;
    private String pendingNativeTab;
    private String pendingNativePage;
    private String pendingNativePageData = "{}";
    private long pendingNativePageGeneration;
    private long nativePageNavigationGeneration;
    private long nativePageScriptGeneration = -1;
    private long nativePageHostLoadGeneration = -1;
    private long nativePageHostCommittedGeneration = -1;
    private int nativePageHostRetryCount;
    private boolean nativePageNavigationInFlight;
    private long nativePageRecoveryGeneration = -1;
    private View navSquare;
    private ImageView navSquareIcon;
    private TextView navSquareLabel;
    private View navChat;
    private ImageView navChatIcon;
    private TextView navChatLabel;
    private View navContacts;
    private ImageView navContactsIcon;
    private TextView navContactsLabel;
    private View navDiscover;
    private ImageView navDiscoverIcon;
    private TextView navDiscoverLabel;
    private View navSettings;
    private ImageView navSettingsIcon;
    private TextView navSettingsLabel;
    private FrameLayout nativeContent;
    private NativeSettingsView.Screen nativeSettings;
    private NativeCheckinView.Screen nativeCheckinScreen;
    private NativePersonaDetailView.Screen nativePersonaDetailScreen;
    private NativeApiClient nativeApi;
    private String appStyleCss = "";
    private String activeNativeTab = "home";
    private boolean connectionErrorVisible;
    private boolean nativeSettingsVisible;
    private boolean nativeAppVisible;
    private boolean nativeNavigationWanted;
    private boolean nativeDetailVisible;
    private boolean nativePersonaEditOpening;
    private JSONObject nativePersonaEditSeed;
    private volatile boolean webPageOverride;
    private LinearLayout nativeBottomNav;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void navigateNativeTab(String tabName) {
        if (webView == null) return;
        webView.evaluateJavascript(
                "(function(){return !!(window.PawzoChat && typeof window.PawzoChat.switchTab==='function');})()",
                value -> {
                    // evaluateJavascript hands back the JSON form of the result, so a JS true
                    // arrives as the string "true".
                    if ("true".equals(value)) {
                        webView.evaluateJavascript("window.PawzoChat.switchTab(" + JSONObject.quote(tabName) + ");", null);
                        return;
                    }
                    // The chat app is not loaded yet, so the tab is queued and applied once the
                    // page can take it.
                    pendingNativeTab = tabName;
                    navigateNative("/chat");
                }
        );
    }

    private void applyPendingNativeTab(WebView view) {
        if (view == null || pendingNativeTab == null) return;
        if (nativePageNavigationInFlight) {
            // The page script is injected once per generation. Repeated calls for the same pending
            // navigation return here instead of starting duplicate retry loops.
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

    private void applyNativeTabScript(WebView view, String tabName, int attempt) {
        if (view == null) return;
        view.evaluateJavascript(
                "(function(){if(window.PawzoChat&&typeof window.PawzoChat.switchTab==='function'){window.PawzoChat.switchTab("
                        + JSONObject.quote(tabName) + ");return true;}return false;})()",
                value -> {
                    if ("true".equals(value)) {
                        // A successful plain tab switch also drops any queued page and its data.
                        pendingNativePage = null;
                        pendingNativePageData = "{}";
                        return;
                    }
                    // A tab switch is tried 9 times in all, 120 ms apart (about one second), then
                    // dropped without further notice.
                    if (attempt < 8) mainHandler.postDelayed(() -> applyNativeTabScript(view, tabName, attempt + 1), 120);
                }
        );
    }

    /**
     * Runs only while this generation is still the pending one, so a retry posted for an earlier
     * navigation does nothing once a newer one starts or this one finishes.
     */
    private void applyNativePageScript(WebView view, long generation, String targetTab, String targetPage, int attempt) {
        if (view == null || !isPendingNativePageNavigation(generation)) return;
        String pageData = pendingNativePageData == null ? "{}" : pendingNativePageData;
        String personaSeed = "null";
        // The seed stays the string "null" unless a personaEdit seed exists. JSON.parse("null")
        // gives null, so no personaSeed is attached to the page data.
        if ("personaEdit".equals(targetPage) && nativePersonaEditSeed != null) {
            try { personaSeed = nativePersonaEditSeed.toString(); } catch (Exception ignored) {}
        }
        // The script returns true as soon as switchTab and pushPage exist, not when the page has
        // rendered. Rendering is async, so readiness is polled separately. The navigation token is
        // written only after pushPage runs, and a render error lands in
        // __xinglingNativeNavigationError instead of being thrown.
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
     * Polls the DOM until the pushed page is visible. A personaId that is absent or unparsable
     * becomes an empty string, which the personaEdit check then compares against.
     */
    private void waitForNativePageReady(WebView view, long generation, String pageName, int attempt) {
        if (view == null || !isPendingNativePageNavigation(generation)) return;
        String targetSelector = "";
        String expectedPersonaId = "";
        try { expectedPersonaId = new JSONObject(pendingNativePageData).optString("personaId", ""); } catch (Exception ignored) {}
        if ("worldbookList".equals(pageName)) targetSelector = "#wb-book-list, .empty-state";
        else if ("worldbookEdit".equals(pageName)) targetSelector = "#wb-name";
        else if ("personaWriter".equals(pageName)) targetSelector = "#pw-request, #pw-draft-card";
        else if ("historyEdit".equals(pageName)) targetSelector = "#he-page";
        else if ("personaImport".equals(pageName)) targetSelector = "#persona-import-page";
        // For personaEdit, the editor is ready when #pe-id holds the expected persona id and the
        // ready marker is either unset or the same id. The marker is deleted before each push, so
        // a value left by an earlier editor cannot satisfy this. Other pages must also carry this
        // generation's token. With no known selector, any child of the content area counts as
        // ready.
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
                        nativePageRecoveryGeneration = generation;
                        // The recovery reads pendingNativeTab and pendingNativePage as they are
                        // when it runs, not as they were when polling began.
                        mainHandler.postDelayed(() -> applyNativePageScript(view, generation, pendingNativeTab, pendingNativePage, 0), 100);
                    } else {
                        failNativePageNavigation(generation, "编辑页面加载超时，请重试");
                    }
                }
        );
    }

    /**
     * True only for the single navigation in flight whose generation matches. Every async callback
     * checks this first so stale results are dropped.
     */
    private boolean isPendingNativePageNavigation(long generation) {
        return nativePageNavigationInFlight && pendingNativePageGeneration == generation;
    }

    private void completeNativePageNavigation(long generation) {
        if (!isPendingNativePageNavigation(generation)) return;
        Log.i("XinglingAI", "native_page_complete generation=" + generation + " page=" + pendingNativePage);
        // Clearing the in-flight flag first makes late poll or retry callbacks for this generation
        // exit at their guard.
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

    private void failNativePageNavigation(long generation, String message) {
        if (!isPendingNativePageNavigation(generation)) return;
        Log.w("XinglingAI", "native_page_failed generation=" + generation + " page=" + pendingNativePage + " message=" + message);
        // If closePersonaTransfer handles the failure, only the message is shown and the pending
        // navigation state is left as it is.
        if (closePersonaTransfer()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return;
        }
        // The fallback tab and whether a persona detail screen exists are captured here, before
        // the pending state below is cleared. With no pending tab, the fallback is "contacts".
        String fallbackTab = pendingNativeTab == null ? "contacts" : pendingNativeTab;
        boolean restorePersonaDetail = nativePersonaDetailScreen != null;
        // Bumping the navigation counter and resetting every generation marker to -1 makes any
        // callback still queued for the failed navigation see no match and stop.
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
        // Going back to the persona detail screen keeps the WebView invisible rather than gone, so
        // it stays laid out behind the native content.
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
        // Only these path prefixes count as main pages that may show the bottom navigation. Any
        // other path hides it and leaves tab selection unchanged.
        boolean mainPage = path.startsWith("/account") || path.startsWith("/chat")
                || path.startsWith("/persona-square") || path.startsWith("/support")
                || path.startsWith("/checkin") || path.startsWith("/feedback")
                || path.startsWith("/sponsor");
        nativeNavigationWanted = mainPage && !nativeDetailVisible;
        refreshNativeChrome();
        if (!mainPage) return;
        // When a web page override is active, the current native tab keeps its highlight
        // regardless of the URL.
        if (webPageOverride) {
            selectNativeTab(activeNativeTab);
            return;
        }
        // Chat is the default highlight. The settings screen wins, then a persona-square path.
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

    private int glassNavIconResource(View item) {
        if (item == navSquare) return NativeUi.themedIcon(R.drawable.nav_square);
        if (item == navChat) return NativeUi.themedIcon(R.drawable.nav_chat);
        if (item == navContacts) return NativeUi.themedIcon(R.drawable.nav_contacts);
        if (item == navDiscover) return NativeUi.themedIcon(R.drawable.nav_discover);
        if (item == navSettings) return NativeUi.themedIcon(R.drawable.nav_settings);
        // An unknown item gets 0, which is never a valid drawable id.
        return 0;
    }

    private int vectorNavIconResource(View item, boolean returnQuoteVisible) {
        // The square slot shows a back arrow while returnQuoteVisible is true. Unknown items fall
        // back to the square icon.
        if (item == navSquare) return returnQuoteVisible
                ? R.drawable.ic_nav_back : R.drawable.ic_nav_square;
        if (item == navChat) return R.drawable.ic_nav_chat;
        if (item == navContacts) return R.drawable.ic_nav_contacts;
        if (item == navDiscover) return R.drawable.ic_nav_discover;
        if (item == navSettings) return R.drawable.ic_nav_settings;
        return R.drawable.ic_nav_square;
    }

    private void applyAppInterface(WebView view, String targetUrl) {
        // Nothing is injected until app CSS has been loaded. The theme variables are placed in
        // front of it so the app CSS can reference them.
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
        // The style element is found by id and its text replaced, so repeated calls restyle the
        // page without stacking style tags. The listeners are added only once per page through
        // __xinglingNativeUiBound. They are registered in the capture phase, so the native back
        // handler runs before the page's own click handlers. The composer blur is delayed 40 ms.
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

    private static String cssColor(int color) {
        // The alpha byte is dropped. For example, 0x80FF8800 becomes "#FF8800".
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
        // "settingsHelp" opens the same native screen as "settingsSupport". Names not listed here
        // open the embedded app page under the settings tab with empty data.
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
        // Needs both the content container and the API client, otherwise it does nothing.
        if (nativeContent == null || nativeApi == null) return;
        hideAllNativeScreens();
        // The previous check-in view is removed before a new one is created, so only one check-in
        // root is ever attached.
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
        // Loading starts only after the view is attached and the container is visible.
        nativeCheckinScreen.load();
    }
}
