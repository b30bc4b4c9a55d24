/*
 * Adds a themed button to a chat-list or contacts layout and, on click, opens a full-screen dialog
 * whose WebView is held to one assistant page on one origin. Show and login events find the button
 * again by walking the page's children, then re-theme it, re-check the service status, or reset
 * it. Status checks are throttled by a 15-second window and tagged with a session generation
 * counter, so replies that arrive after a reset are dropped. Page builds and shows the dialog,
 * checks the URL and user agent, creates the WebView on a later UI pass, and tears everything down
 * when the dialog is dismissed or its anchor view leaves the window. AssistantClient lets through
 * only the assistant document, assistant API paths and a fixed set of static files; other
 * navigations are refused and may turn into an error state.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Static-only holder: the private constructor stops instances, and all state lives in Entry and
 * Page objects.
 */
public final class NativeMainConversation {
    private static final String TITLE = "直连 DeepSeek Harness";
    private static final String SHORTCUT_PREFS = "native_harness_shortcut";
    /**
     * Path the WebView may show as its main document; it is also part of the per-account key that
     * records a removed chat-list shortcut.
     */
    static final String PATH = "/assistant/app";
    /**
     * Once a check finds the service available, or gets a 404, further status checks are skipped
     * for this many milliseconds of elapsed realtime.
     */
    private static final long STATUS_TTL_MS = 15_000L;
    private static final String PROFILE = "/api/commercial/me";
    private static final String STATUS = "/api/assistant/status";

    private NativeMainConversation() {
    }

    /**
     * Adds the removable chat-list variant, which starts hidden and appears only after checkStatus
     * succeeds; with a null api nothing is added.
     */
    public static void mount(LinearLayout conversationList, NativeApiClient api) {
        if (api != null) {
            conversationList.addView(new Entry(conversationList, api, true));
        }
    }

    /**
     * Adds the non-removable contacts variant, which becomes visible on its first show without any
     * network check.
     */
    public static void mountContacts(LinearLayout contacts, NativeApiClient api) {
        if (api != null) {
            contacts.addView(new Entry(contacts, api, false));
        }
    }

    /**
     * The entry is built with page as its container, but it is placed inside contacts with its
     * side margins zeroed so it lines up with the list rows; the cast is valid because the
     * constructor always sets LinearLayout.LayoutParams.
     */
    public static void mountContacts(LinearLayout page, LinearLayout contacts, NativeApiClient api) {
        if (api == null) {
            return;
        }
        Entry entry = new Entry(page, api, false);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) entry.getLayoutParams();
        params.rightMargin = 0;
        params.leftMargin = 0;
        contacts.addView(entry, params);
    }

    public static void onChatListShown(View page) {
        onEntryShown(page);
    }

    public static void onContactsShown(View page) {
        onEntryShown(page);
    }

    /**
     * Acts only when the page and the entry's parent are both on screen, so a hidden tab causes no
     * re-theming and no status request.
     */
    private static void onEntryShown(View page) {
        Entry entry = findEntry(page);
        if (entry != null && page.isAttachedToWindow() && page.isShown()
                && entry.getParent() instanceof View parent && parent.isShown()) {
            entry.applyPalette();
            entry.checkStatus();
        }
    }

    /**
     * Reset bumps the session generation, so in-flight checks are ignored, and it hides the entry
     * and closes any open dialog.
     */
    public static void onLoginRequired(View page) {
        Entry entry = findEntry(page);
        if (entry != null) {
            entry.reset();
        }
    }

    /**
     * Searches the page's direct children first, then goes one level down into each ScrollView
     * whose first child is a LinearLayout; the first Entry found wins and deeper nesting is not
     * searched.
     */
    private static Entry findEntry(View page) {
        if (!(page instanceof LinearLayout root)) {
            return null;
        }
        Entry direct = directEntry(root);
        if (direct != null) {
            return direct;
        }
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (child instanceof ScrollView scrollView && scrollView.getChildAt(0) instanceof LinearLayout list) {
                Entry nested = directEntry(list);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    private static Entry directEntry(LinearLayout root) {
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (child instanceof Entry entry) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity; it returns null when the base
     * context refers back to itself, which would loop forever, or when the chain ends at a context
     * that is not a wrapper.
     */
    private static Activity activityOf(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper wrapper) {
            if (current instanceof Activity activity) {
                return activity;
            }
            Context next = wrapper.getBaseContext();
            if (next == current) {
                return null;
            }
            current = next;
        }
        return null;
    }

    private static int dp(Context context, int value) {
        // For example, 16 dp at density 2.75 gives round(44.0) = 44 pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static int panelColor() {
        // Alpha is forced to opaque so luminance tests and the dialog theme choice never see a
        // translucent theme colour.
        return NativeAudioTheme.color("panel", 0xFF182234) | 0xFF000000;
    }

    private static boolean lightSurface(int color) {
        // At a luminance of about 0.179, black and white text give equal contrast ratios,
        // (L+0.05)/0.05 = 1.05/(L+0.05), so at or above it the surface counts as light.
        return Color.luminance(color) >= 0.179f;
    }

    private static int headerSurface(int surface) {
        // The header is the panel colour mixed 13% toward white on light panels, toward black on dark ones.
        int mix = lightSurface(surface) ? 0xFF : 0;
        // Worked with the default panel 0xFF182234, which is dark so the mix is 0: red 24 becomes
        // round(20.88) = 21, green 34 becomes 30 and blue 52 becomes 45.
        return Color.rgb(
                Math.round(Color.red(surface) * 0.87f + mix * 0.13f),
                Math.round(Color.green(surface) * 0.87f + mix * 0.13f),
                Math.round(Color.blue(surface) * 0.87f + mix * 0.13f));
    }

    // Falls back to black or white when the desired colour lacks a 4.5:1 contrast against the surface.
    private static int readable(int desired, int surface) {
        // Contrast follows (lighter+0.05)/(darker+0.05): a colour of luminance 0.2 on black gives
        // 0.25/0.05 = 5 and is kept, but on a surface of 0.3 it gives 0.35/0.25 = 1.4 and is
        // replaced with black, since 0.3 counts as light.
        int color = desired | 0xFF000000;
        float lighter = Math.max(Color.luminance(color), Color.luminance(surface));
        float darker = Math.min(Color.luminance(color), Color.luminance(surface));
        if ((lighter + 0.05f) / (darker + 0.05f) >= 4.5f) {
            return color;
        }
        return lightSurface(surface) ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * Malformed or null input gives null instead of an exception, and sameOrigin, validEntry and
     * document all treat null as rejected.
     */
    private static URI parsed(String value) {
        try {
            return URI.create(value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
    }

    /**
     * Opens the assistant page anchored to the given view and returns false, without opening
     * anything, when the host is finishing or destroyed, the view is detached, or no target URL
     * can be built for the computer.
     */
    static boolean openComputer(Activity activity, View page, NativeApiClient api, String computer, Runnable closed) {
        if (activity.isFinishing() || activity.isDestroyed() || !page.isAttachedToWindow()) {
            return false;
        }
        String url = NativeHarnessContacts.target(api, computer);
        if (url == null) {
            return false;
        }
        new Page(activity, page, api, url, api.assistantUserAgent(), "返回我的电脑", closed);
        return true;
    }

    static void openContactsPage(Activity activity, View contactsPage, String computer) {
        // Does something only when the contacts view passed in is the Entry itself; any other view
        // is ignored.
        if (contactsPage instanceof Entry entry) {
            entry.openSelectedComputer(activity, computer);
        }
    }

    private static boolean validEntry(URI entry) {
        return entry != null
                && entry.getHost() != null
                && entry.getRawUserInfo() == null
                && (("https".equals(entry.getScheme()))
                || ("http".equals(entry.getScheme()) && "127.0.0.1".equals(entry.getHost())))
                && PATH.equals(entry.getRawPath())
                && NativeHarnessContacts.validQuery(entry.getRawQuery())
                && entry.getRawFragment() == null;
    }

    /**
     * Button that launches the assistant page: the removable variant lives in the chat list and is
     * shown only after status and profile checks, while the contacts variant hands clicks to
     * NativeHarnessContacts.
     */
    private static final class Entry extends Button {
        private final NativeApiClient api;
        private final boolean removable;
        /**
         * True while a status or profile request is in flight, so a second show does not start a
         * duplicate request.
         */
        private boolean checking;
        /**
         * Elapsed-realtime deadline before which checkStatus returns at once; reset sets it back
         * to 0.
         */
        private long nextCheckAt;
        /**
         * Incremented by reset; each callback and the removal dialog capture it and give up when
         * it has changed.
         */
        private int sessionGeneration;
        /**
         * Identifies the signed-in account in the shortcut preferences; null until a profile with
         * a positive id has been fetched.
         */
        private String accountKey;
        /**
         * Non-null while the removal dialog is open, or the page is showing; the click and
         * long-press handlers use both to avoid stacking dialogs.
         */
        private AlertDialog removeDialog;
        private Page page;

        Entry(LinearLayout container, NativeApiClient api, boolean removable) {
            super(container.getContext());
            this.api = api;
            this.removable = removable;
            Context context = getContext();
            setText(TITLE);
            setTextSize(16);
            setAllCaps(false);
            setLetterSpacing(0);
            // Removes the press-elevation animation and the default tint so the GradientDrawable
            // set by applyPalette shows exactly as built.
            setStateListAnimator(null);
            setBackgroundTintList(null);
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            setPaddingRelative(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
            setMinimumHeight(dp(context, 52));
            applyPalette();

            TypedValue tap = new TypedValue();
            // Uses the theme's selectable background as the foreground, so taps still show
            // feedback over the custom card background.
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tap, true)
                    && tap.resourceId != 0) {
                setForeground(context.getDrawable(tap.resourceId));
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
            setLayoutParams(params);
            // Starts hidden; checkStatus or finishCheck decides when it becomes visible.
            setVisibility(GONE);

            setOnClickListener(ignored -> {
                Activity activity = activeHost();
                // Ignores the tap while a page or removal dialog is open or the host is not
                // active, so a quick double tap cannot open two dialogs.
                if (page != null || removeDialog != null || activity == null) {
                    return;
                }
                if (!removable) {
                    NativeHarnessContacts.resolve(activity, this, api);
                    return;
                }
                // The close callback clears page, which re-enables clicks, and tells
                // NativeContactBadges the harness has closed.
                page = new Page(activity, container, api, api.absolute("/assistant/app"), api.assistantUserAgent(),
                        removable ? "返回聊天列表" : "返回通讯录", () -> {
                            page = null;
                            NativeContactBadges.harnessClosed(this);
                        });
            });
            if (removable) {
                // Always returns true, so the long press is consumed even when no dialog is shown.
                setOnLongClickListener(ignored -> confirmRemoval());
                setAccessibilityDelegate(new AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
                        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                                AccessibilityNodeInfo.ACTION_LONG_CLICK, "从聊天列表移除"));
                    }
                });
            }
            if (!removable) {
                NativeContactBadges.bindHarness(this);
            }
        }

        /**
         * Returns the host activity only while this entry is visible and attached and the activity
         * is neither finishing nor destroyed; callers treat null as "do nothing".
         */
        private Activity activeHost() {
            Activity activity = activityOf(getContext());
            if (!isShown() || !isAttachedToWindow() || activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return null;
            }
            return activity;
        }

        /**
         * Private preferences that map an account key to true once the user has removed the
         * chat-list shortcut for that account.
         */
        private SharedPreferences shortcuts() {
            return getContext().getSharedPreferences(SHORTCUT_PREFS, Context.MODE_PRIVATE);
        }

        /**
         * The generation and key captured here let a confirm pressed after a reset or an account
         * change do nothing.
         */
        private boolean confirmRemoval() {
            Activity activity = activeHost();
            String key = accountKey;
            if (activity == null || key == null || page != null || removeDialog != null) {
                return true;
            }
            int generation = sessionGeneration;
            removeDialog = new AlertDialog.Builder(activity, lightSurface(panelColor())
                    ? android.R.style.Theme_Material_Light_Dialog_Alert
                    : android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("从聊天列表移除？")
                    .setMessage("只移除本机聊天列表里的入口，不删除聊天记录或电脑绑定。你仍可在「通讯录」打开。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("移除", (dialog, which) -> {
                        if (generation != sessionGeneration || !key.equals(accountKey) || activeHost() == null) {
                            return;
                        }
                        // The flag is written asynchronously with apply, and finishCheck reads it
                        // on later checks, so the entry stays hidden for this account.
                        shortcuts().edit().putBoolean(key, true).apply();
                        setVisibility(GONE);
                        Toast.makeText(activity, "已移除，可在通讯录打开", Toast.LENGTH_SHORT).show();
                    })
                    .create();
            removeDialog.setOnDismissListener(dialog -> {
                // Clears the field only if it still refers to this dialog, so the dismissal of an
                // older dialog cannot clear a newer one.
                if (removeDialog == dialog) {
                    removeDialog = null;
                }
            });
            removeDialog.show();
            return true;
        }

        /**
         * Runs at construction and on each show so a changed theme colour is picked up; a fresh
         * background drawable is built each time.
         */
        void applyPalette() {
            int color = panelColor();
            GradientDrawable card = new GradientDrawable();
            card.setColor(color);
            card.setCornerRadius(dp(getContext(), 12));
            setBackground(card);
            setTextColor(readable(NativeAudioTheme.color("accent", 0xFF8FB8FF), color));
        }

        private void finishCheck(boolean available, boolean checkedRecently) {
            checking = false;
            // A removable entry stays hidden without an account key or when the user has removed
            // it for that account, even if the service is available.
            boolean hidden = removable && (accountKey == null || shortcuts().getBoolean(accountKey, false));
            setVisibility(available && !hidden ? VISIBLE : GONE);
            // When the service disappears, an open removal dialog is closed so it cannot act on an
            // entry that is no longer shown.
            if (!available && removeDialog != null) {
                removeDialog.dismiss();
            }
            // Only success or a 404 starts the 15-second wait; a network failure or other error
            // leaves nextCheckAt unchanged, so the next show retries at once.
            if (available || checkedRecently) {
                nextCheckAt = SystemClock.elapsedRealtime() + STATUS_TTL_MS;
            }
        }

        void checkStatus() {
            // The contacts variant is shown unconditionally and never calls the status endpoint.
            if (!removable) {
                setVisibility(VISIBLE);
                return;
            }
            if (checking || SystemClock.elapsedRealtime() < nextCheckAt) {
                return;
            }
            checking = true;
            int generation = sessionGeneration;
            // The service counts as available when the response succeeded and has a worker_ready
            // field of Boolean type; its value, true or false, is not looked at.
            api.get(STATUS, new StatusCallback(response -> {
                if (generation != sessionGeneration) {
                    return;
                }
                boolean available = response != null && response.isSuccessful()
                        && response.data != null && response.data.opt("worker_ready") instanceof Boolean;
                // The first success in a session also fetches the profile to build a key such as
                // the absolute PATH followed by "#42" for id 42; a missing or zero id leaves the
                // key null, so the entry is hidden.
                if (available && removable && accountKey == null) {
                    api.get(PROFILE, new StatusCallback(profile -> {
                        if (generation != sessionGeneration) {
                            return;
                        }
                        long accountId = profile != null && profile.isSuccessful() && profile.data != null
                                ? profile.data.optLong("id", 0L)
                                : 0L;
                        if (accountId > 0) {
                            accountKey = api.absolute(PATH) + "#" + accountId;
                        }
                        finishCheck(accountKey != null, false);
                    }));
                    return;
                }
                // An authentication failure or a 404 clears the key, so the next successful check
                // fetches the profile again, in case the account has changed.
                if (response != null && (response.authenticationRequired || response.status == HttpURLConnection.HTTP_NOT_FOUND)) {
                    accountKey = null;
                }
                // Traced: a 404 gives available false and checkedRecently true, so the entry is
                // hidden and checks wait 15 s; a null response hides it with no wait.
                finishCheck(available, response != null && response.status == HttpURLConnection.HTTP_NOT_FOUND);
            }));
        }

        /**
         * Opens only when the caller's activity is this entry's current active host and no page is
         * already open.
         */
        void openSelectedComputer(Activity activity, String computer) {
            Activity host = activeHost();
            if (host != activity || host == null || page != null) {
                return;
            }
            NativeApiClient targetApi = api;
            String url = NativeHarnessContacts.target(targetApi, computer);
            if (url == null) {
                return;
            }
            page = new Page(host, this, targetApi, url, targetApi.assistantUserAgent(), "返回通讯录", () -> {
                page = null;
                NativeContactBadges.harnessClosed(this);
            });
        }

        /**
         * Cancels any pending contact lookup, then moves to a new generation so callbacks still in
         * flight are ignored; dismissing the page runs its dismiss listener, which destroys the
         * WebView and clears the page field.
         */
        void reset() {
            NativeHarnessContacts.cancel(this);
            sessionGeneration++;
            checking = false;
            nextCheckAt = 0;
            accountKey = null;
            setVisibility(GONE);
            if (removeDialog != null) {
                removeDialog.dismiss();
            }
            if (page != null) {
                page.dialog.dismiss();
            }
        }
    }

    /**
     * Full-screen assistant view, built and shown entirely in its constructor: a back button above
     * a viewport that holds a status overlay and, later, the WebView.
     */
    private static final class Page {
        private final Activity activity;
        private final Dialog dialog;
        private final NativeApiClient api;
        private final URI entry;
        /**
         * Panel and accent colours as two hex values separated by a comma, sent as a request
         * header on every load.
         */
        private final String palette;
        private final FrameLayout viewport;
        private final LinearLayout state;
        private final TextView status;
        private final Button retry;
        private WebView web;
        private NativeAssistantMedia media;
        /**
         * Latches the first error until the next load, so later callbacks cannot overwrite its
         * message or reveal the WebView.
         */
        private boolean failed;
        /**
         * Posted by load with a 12-second delay and cancelled once the document becomes visible,
         * on failure, or on teardown.
         */
        private final Runnable deadline = () -> fail("连接超时。可重试，也可以返回角色聊天。", true);

        Page(Activity activity, View anchor, NativeApiClient api, String url, String agent, String backLabel,
                Runnable closed) {
            this.activity = activity;
            this.api = api;
            this.entry = parsed(url);
            int panel = panelColor();
            int accent = NativeAudioTheme.color("accent", 0xFF8FB8FF) | 0xFF000000;
            int foreground = readable(NativeAudioTheme.color("text", 0xFFEEF2FF), panel);
            // With the default panel, 0xFF182234 & 0xFFFFFF formats as "182234"; %06x keeps
            // leading zeros so each value has six digits.
            this.palette = String.format(Locale.ROOT, "#%06x,#%06x", panel & 0xFFFFFF, accent & 0xFFFFFF);

            this.dialog = new Dialog(activity, lightSurface(panel)
                    ? android.R.style.Theme_Material_Light_NoActionBar
                    : android.R.style.Theme_Material_NoActionBar);
            Context context = dialog.getContext();
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            int surface = headerSurface(panel);
            root.setBackgroundColor(surface);

            Button back = new Button(context);
            int action = readable(accent, surface);
            back.setTextColor(action);
            back.setTextSize(14);
            back.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            back.setAllCaps(false);
            back.setLetterSpacing(0);
            back.setIncludeFontPadding(false);
            back.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            back.setText("‹  " + backLabel);
            back.setContentDescription(backLabel);
            back.setStateListAnimator(null);
            back.setBackgroundTintList(null);
            GradientDrawable actionBackground = new GradientDrawable();
            actionBackground.setColor(0xFFFFFFFF);
            actionBackground.setCornerRadius(dp(context, 10));
            // The white shape is passed as the ripple mask, so it only gives the ripple rounded
            // corners and is never drawn; the action colour is used at alpha 0x22.
            back.setBackground(new RippleDrawable(
                    ColorStateList.valueOf((action & 0x00FFFFFF) | 0x22000000),
                    null,
                    actionBackground));
            back.setPadding(dp(context, 9), 0, dp(context, 12), 0);
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(context, 46));
            backParams.setMarginStart(dp(context, 9));
            back.setOnClickListener(ignored -> dialog.dismiss());
            root.addView(back, backParams);

            viewport = new FrameLayout(activity);
            // Zero height with weight 1 makes the viewport fill all space below the back button.
            root.addView(viewport, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            state = new LinearLayout(activity);
            state.setOrientation(LinearLayout.VERTICAL);
            state.setGravity(Gravity.CENTER);
            state.setPadding(dp(activity, 24), 0, dp(activity, 24), 0);
            status = new TextView(context);
            status.setTextColor(foreground);
            status.setGravity(Gravity.CENTER);
            status.setTextSize(16);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            retry = new Button(context);
            retry.setBackgroundTintList(ColorStateList.valueOf(accent));
            retry.setTextColor(readable(foreground, accent));
            retry.setText("重试");
            retry.setVisibility(View.GONE);
            // Retry calls load again, which clears the failure latch and restarts the deadline.
            retry.setOnClickListener(ignored -> load());
            state.addView(status);
            state.addView(retry);
            viewport.addView(state, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            dialog.setContentView(root);
            // If the anchor view leaves its window, the dialog is dismissed so it never outlives
            // the view that opened it.
            View.OnAttachStateChangeListener anchorLifecycle = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    dialog.dismiss();
                }
            };
            anchor.addOnAttachStateChangeListener(anchorLifecycle);
            // Dismissal is the single teardown path: it unhooks the anchor listener, destroys the
            // WebView, and runs the owner's closed callback.
            dialog.setOnDismissListener(ignored -> {
                anchor.removeOnAttachStateChangeListener(anchorLifecycle);
                removeWeb();
                closed.run();
            });
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Draws edge to edge behind transparent bars; the insets listener pads the root by
                // system bars, cutout and keyboard, and returning CONSUMED stops child views from
                // applying the same insets again.
                window.setDecorFitsSystemWindows(false);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarColor(Color.TRANSPARENT);
                window.setNavigationBarDividerColor(Color.TRANSPARENT);
                window.setNavigationBarContrastEnforced(false);
                root.setOnApplyWindowInsetsListener((view, insets) -> {
                    Insets bars = insets.getInsets(
                            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                                    | WindowInsets.Type.ime());
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return WindowInsets.CONSUMED;
                });
            }
            dialog.show();
            if (window != null) {
                // -1 is MATCH_PARENT in both directions, making the dialog window full screen
                // after it is shown.
                window.setLayout(-1, -1);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    // Sets light-bar icons on light panels and clears them otherwise; the mask
                    // covers both flags, so one call sets or clears both.
                    controller.setSystemBarsAppearance(
                            lightSurface(panel) ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                }
                root.requestApplyInsets();
            }

            // A bad URL or user agent shows a message that offers no retry, and no WebView is ever
            // created.
            if (!validEntry(entry) || !deviceAgent(agent)) {
                fail("主对话连接不可用，请返回原聊天。", false);
                return;
            }
            String target = entry.toString();
            // The WebView is created on a later pass of the UI loop after the dialog has shown,
            // and not at all if the dialog was dismissed in the meantime.
            viewport.post(() -> {
                if (!dialog.isShowing()) {
                    return;
                }
                try {
                    WebView created = new WebView(context);
                    web = created;
                    created.setBackgroundColor(panel);
                    WebSettings settings = created.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setAllowFileAccess(false);
                    settings.setAllowContentAccess(true);
                    settings.setDomStorageEnabled(true);
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    settings.setSupportMultipleWindows(false);
                    settings.setJavaScriptCanOpenWindowsAutomatically(false);
                    settings.setUserAgentString(settings.getUserAgentString() + " " + agent);
                    CookieManager.getInstance().setAcceptThirdPartyCookies(created, false);
                    created.setWebViewClient(new AssistantClient());
                    media = new NativeAssistantMedia(activity, created,
                            Uri.parse(entry.getScheme() + "://" + entry.getRawAuthority()), target);
                    created.setWebChromeClient(media);
                    viewport.addView(created, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    load();
                } catch (RuntimeException ignored) {
                    removeWeb();
                    fail("本机网页组件不可用，请检查 Android System WebView 后重新进入。", false);
                }
            });
            // Set right away so the overlay shows a loading message before the posted task runs.
            status.setText("正在打开主对话…");
        }

        private static boolean deviceAgent(String value) {
            // Full-string match: an app token with a 1 to 40 character version, a device token of
            // 16 to 80 characters, and an optional agent token of 12 to 64 characters, separated
            // by single spaces.
            return value != null && value.matches(
                    "XinglingAIApp/[0-9A-Za-z._-]{1,40} XinglingDevice/[0-9A-Za-z_-]{16,80}"
                            + "( XinglingAIAgent/[0-9A-Za-z_-]{12,64})?");
        }

        /**
         * Does nothing before the WebView exists or after dismissal; otherwise it clears the
         * failure latch, shows the overlay, hides the page until onPageCommitVisible and restarts
         * the 12-second deadline.
         */
        private void load() {
            WebView current = web;
            if (current == null || !dialog.isShowing()) {
                return;
            }
            failed = false;
            state.setVisibility(View.VISIBLE);
            status.setText("正在打开主对话…");
            retry.setVisibility(View.GONE);
            current.setVisibility(View.INVISIBLE);
            viewport.removeCallbacks(deadline);
            viewport.postDelayed(deadline, 12_000);
            current.loadUrl(entry.toString(), Collections.singletonMap("X-Xingling-Assistant-Colors", palette));
        }

        /**
         * Only the first failure after a load takes effect; it stops loading, hides the WebView,
         * and offers retry only when allowed and a WebView still exists.
         */
        private void fail(String message, boolean canRetry) {
            if (!dialog.isShowing() || failed) {
                return;
            }
            failed = true;
            viewport.removeCallbacks(deadline);
            WebView current = web;
            if (current != null) {
                current.stopLoading();
                current.setVisibility(View.INVISIBLE);
            }
            state.setVisibility(View.VISIBLE);
            status.setText(message);
            retry.setVisibility(canRetry && current != null ? View.VISIBLE : View.GONE);
        }

        /**
         * Can be called more than once, since it returns early when web is already null; web is
         * cleared first so callbacks that compare against it stop acting, and the plain client
         * keeps stopLoading from reaching AssistantClient.
         */
        private void removeWeb() {
            viewport.removeCallbacks(deadline);
            WebView current = web;
            if (current == null) {
                return;
            }
            web = null;
            if (media != null) {
                media.dispose();
                media = null;
            }
            current.setWebChromeClient(null);
            viewport.removeView(current);
            current.setWebViewClient(new WebViewClient());
            current.stopLoading();
            current.destroy();
        }

        private boolean sameOrigin(URI uri) {
            if (uri == null || uri.getHost() == null || uri.getRawUserInfo() != null
                    || !entry.getScheme().equals(uri.getScheme())) {
                return false;
            }
            int defaultPort = "https".equals(entry.getScheme()) ? 443 : 80;
            int entryPort = entry.getPort() == -1 ? defaultPort : entry.getPort();
            int actualPort = uri.getPort() == -1 ? defaultPort : uri.getPort();
            return entry.getHost().equalsIgnoreCase(uri.getHost()) && entryPort == actualPort;
        }

        /**
         * A same-origin /login redirect gets the login-expired message; every other blocked
         * address gets a generic one, and neither allows retry.
         */
        private void blocked(URI uri) {
            if (sameOrigin(uri) && "/login".equals(uri.getRawPath())) {
                fail("登录已失效，请返回 App 重新登录。", false);
                return;
            }
            fail("主对话地址不可用，原角色聊天不受影响。", false);
        }

        /**
         * The assistant document is the entry's origin and path with an identical raw query; the
         * fragment is not compared.
         */
        private boolean document(URI uri) {
            return sameOrigin(uri) && PATH.equals(uri.getRawPath())
                    && Objects.equals(uri.getRawQuery(), entry.getRawQuery());
        }

        private final class AssistantClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                URI uri = parsed(request.getUrl().toString());
                if (request.isForMainFrame() && document(uri)) {
                    return false;
                }
                // A tapped GET to the same-origin /account/computers path, with no query or
                // fragment, opens the native computer screen instead of navigating.
                if (request.isForMainFrame() && request.hasGesture()
                        && "GET".equals(request.getMethod()) && sameOrigin(uri)
                        && "/account/computers".equals(uri.getRawPath())
                        && uri.getRawQuery() == null && uri.getRawFragment() == null
                        && dialog.isShowing() && !failed
                        && !activity.isFinishing() && !activity.isDestroyed()) {
                    NativeComputerBridge.show(activity, api);
                    return true;
                }
                // A main-frame navigation without a user gesture, such as a script redirect, fails
                // the page; a tapped link elsewhere is dropped silently.
                if (request.isForMainFrame() && !request.hasGesture()) {
                    blocked(uri);
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri rawUri = request.getUrl();
                URI uri = parsed(rawUri.toString());
                String path = rawUri.getPath();
                if (sameOrigin(uri) && path != null && (document(uri)
                        || path.startsWith("/api/assistant/") || Set.of(
                                "/gateway-static/main_conversation.js",
                                "/gateway-static/main_conversation.css",
                                "/gateway-static/assistant_voice.js",
                                "/gateway-static/assistant_call.js",
                                "/gateway-static/assistant_capture.js").contains(path))) {
                    return null;
                }
                // Any other request gets an empty response instead of reaching the network.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Media state is reset on every page start, so nothing carries over from a
                // previous load.
                if (media != null) {
                    media.reset();
                }
                if (!document(parsed(url))) {
                    blocked(parsed(url));
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (failed || !dialog.isShowing() || !document(parsed(url))) {
                    return;
                }
                viewport.removeCallbacks(deadline);
                state.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
                view.setFocusableInTouchMode(true);
                view.requestFocus();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (failed || !dialog.isShowing() || view != web || !document(parsed(url)) || media == null) {
                    return;
                }
                media.attach();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (!request.isForMainFrame()) {
                    return;
                }
                switch (response.getStatusCode()) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED ->
                            fail("登录已失效，请返回 App 重新登录。", false);
                    case HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND ->
                            fail("当前账号暂未开放主对话。原角色聊天不受影响。", false);
                    default -> fail("主对话暂不可用，可稍后重试。原角色聊天不受影响。", true);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Connection-level failures of the main frame allow retry; subresource errors are
                // ignored.
                if (request.isForMainFrame()) {
                    fail("无法连接主对话，请检查网络后重试。", true);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                removeWeb();
                fail("本机网页组件已停止，请返回后重新进入。", false);
                return true;
            }
        }

    }

    /**
     * Wraps a JSON callback and passes each response to it unchanged.
     */
    static final class StatusCallback implements NativeApiClient.JsonCallback {
        private final NativeApiClient.JsonCallback delegate;

        StatusCallback(NativeApiClient.JsonCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onResult(NativeApiClient.Response response) {
            delegate.onResult(response);
        }
    }
}
