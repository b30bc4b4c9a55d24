package cn.ka587.xingling;

import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private static final String NATIVE_HOME_TAB = "home";

    private FrameLayout rootLayout;
    private FrameLayout nativeContent;
    private LinearLayout nativeBottomNav;
    private WebView webView;
    private ActivityResultLauncher<String> personaAvatarPickerLauncher;
    private ActivityResultLauncher personaReferencePickerLauncher;
    private NativeVoiceService nativeVoice;
    private NativeVoiceInput.PermissionDelegate nativeVoicePermission;
    private NativeApiClient nativeApi;
    private NativeChatListView.Screen nativeChatList;
    private NativeContactsView.Screen nativeContacts;
    private NativeMarketplaceView.Screen nativeMarketplace;
    private long nativeMarketplaceShowGeneration;
    private NativeDiscoverView.Screen nativeDiscover;
    private NativeChatView.Screen nativeChatScreen;
    private NativeSettingsView.Screen nativeSettings;
    private NativePersonaEditorView.Screen nativePersonaEditorScreen;
    private NativePersonaWriterView.Screen nativePersonaWriterScreen;
    private NativeVoiceCallView.Screen nativeVoiceCallScreen;
    private ImageView navSquareIcon;
    private TextView navSquareLabel;
    private ImageView navChatIcon;
    private TextView navChatLabel;
    private ImageView navContactsIcon;
    private TextView navContactsLabel;
    private ImageView navDiscoverIcon;
    private TextView navDiscoverLabel;
    private ImageView navSettingsIcon;
    private TextView navSettingsLabel;
    private View navSquare;
    private View navChat;
    private View navContacts;
    private View navDiscover;
    private View navSettings;

    private boolean nativeAppVisible;
    private boolean nativeDetailVisible;
    private boolean nativeNavigationWanted;
    private boolean nativeSettingsVisible;
    private volatile boolean webPageOverride;
    private String webPageOverridePath = "";
    private volatile String webOverrideReturnTarget = "";
    private String activeNativeTab = NATIVE_HOME_TAB;
    private long webPlaybackGeneration;
    private long pendingWebSuspendGeneration = -1L;
    private Runnable pendingWebSuspendContinuation;
    private int imeInsetBottom;
    private boolean imeVisible;
    private boolean weatherPrefetchStarted;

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
        selectNativeTab(activeNativeTab);
        if (webView != null) applyAppInterface(webView, webView.getUrl());
    }

    private void addNativeScreen(View screen) {
        screen.setVisibility(View.GONE);
        nativeContent.addView(screen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void configureWindowInsets() {
        if (rootLayout == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            imeInsetBottom = imeVisible
                    ? insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    : 0;
            v.setPadding(0, 0, 0, 0);
            applyBottomNavSafeInsets(insets);
            applyNativeGlassTopInset(insets);
            refreshNativeChrome();
            updateWebImeClass();
            return insets;
        });
        ViewCompat.requestApplyInsets(rootLayout);
    }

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
        long generation = ++webPlaybackGeneration;
        pendingWebSuspendGeneration = generation;
        WebView currentWebView = webView;
        if (currentWebView == null) {
            pendingWebSuspendGeneration = -1L;
            if (afterSuspend != null) afterSuspend.run();
            return;
        }
        pendingWebSuspendContinuation = afterSuspend;
        if ("about:blank".equalsIgnoreCase(currentWebView.getUrl())) {
            pendingWebSuspendContinuation = null;
            pendingWebSuspendGeneration = -1L;
            if (afterSuspend != null) afterSuspend.run();
            return;
        }
        webView.evaluateJavascript(
                "(function(){try{if(window.XinglingStopMarketAudio)window.XinglingStopMarketAudio();}catch(e){}"
                        + "try{document.querySelectorAll('audio,video').forEach(function(media){"
                        + "media.pause();media.currentTime=0;});}catch(e){}"
                        + "try{if(window.speechSynthesis)window.speechSynthesis.cancel();}catch(e){}})();",
                ignored -> {
                    if (generation != webPlaybackGeneration) return;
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
            MomentsUnread.acknowledgeDiscover(this, tab);
            showNativeTab(tab);
            if (v == navContacts) NativeContactBadges.directoryOpened(this, v);
        });
    }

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

    private void showNativeTab(String tab) {
        cancelPendingNativePageNavigation();
        if (nativeContent == null || nativeApi == null) {
            return;
        }
        webPageOverride = false;
        webPageOverridePath = "";
        webOverrideReturnTarget = "";
        nativeAppVisible = true;
        nativeDetailVisible = false;
        nativeNavigationWanted = true;
        activeNativeTab = tab != null ? tab : NATIVE_HOME_TAB;
        closeNativeVoiceCall();
        closeNativeChat(false);
        nativeVoice.cancel();
        nativeMarketplace.onHidden();
        hideAllNativeScreens();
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

    private void handlePrefetchResponse(NativeApiClient.Response response) {
        if (!response.isSuccessful()) weatherPrefetchStarted = false;
    }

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
        nativeContent.addView(nativeChatScreen.root, new FrameLayout.LayoutParams(-1, -1));
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        nativeChatScreen.load();
    }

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
        nativeContent.addView(screen.root, new FrameLayout.LayoutParams(-1, -1));
        // Keep touches from reaching views beneath the call screen.
        nativeContent.setClickable(true);
        nativeContent.setFocusable(true);
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
        refreshCallInsets();
        nativeVoiceCallScreen.load();
    }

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
                new FrameLayout.LayoutParams(-1, -1));
        nativeContent.setClickable(true);
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
    }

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
                    @Override public void created(String id, String name) {
                        closeNativePersonaWriter();
                        showNativeTab("contacts");
                        if (nativeContacts != null) nativeContacts.onShown();
                    }
                });
        nativeDetailVisible = true;
        nativeNavigationWanted = false;
        nativeContent.addView(nativePersonaWriterScreen.root, new FrameLayout.LayoutParams(-1, -1));
        nativeContent.setClickable(true);
        nativeContent.setVisibility(View.VISIBLE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        refreshNativeChrome();
    }

    private void closeNativePersonaWriter() {
        if (nativePersonaWriterScreen == null) return;
        nativePersonaWriterScreen.destroy();
        if (nativeContent != null) nativeContent.removeView(nativePersonaWriterScreen.root);
        nativePersonaWriterScreen = null;
        nativeDetailVisible = false;
        nativeNavigationWanted = true;
        showNativeTab("discover");
    }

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

}
