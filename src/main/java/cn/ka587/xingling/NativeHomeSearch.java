/*
 * Shows a full-screen search dialog over the home screen, and installs the button that opens it.
 * attach places that button beside the speaker view. A tap builds the dialog, stores it in the
 * screen's homeSearch field and pauses home before showing it. Text edits are normalised and
 * debounced into load. load either fetches random recommendations or sends up to four search
 * requests, whose replies Results collects before the sections are rendered into content. A
 * generation counter stamps each load so late replies are dropped, and the dismiss listener sets
 * closed and clears every queued callback.
 */
package cn.ka587.xingling;

import static cn.ka587.xingling.NativeFeaturePalette.limitingSurface;
import static cn.ka587.xingling.NativeFeaturePalette.mix;
import static cn.ka587.xingling.NativeFeaturePalette.opaque;
import static cn.ka587.xingling.NativeFeaturePalette.prefersDarkInk;
import static cn.ka587.xingling.NativeFeaturePalette.readableSurface;
import static cn.ka587.xingling.NativeFeaturePalette.visible;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen home search dialog for role cards, world books and users.
 * <p>
 * While the query is empty it shows random recommendations that can be
 * refreshed by pulling down; responses and image loads that arrive after
 * the dialog closed are ignored.
 */
final class NativeHomeSearch implements TextWatcher {
    /**
     * MARKET serves two requests: random recommendations ("random=1" plus an optional "exclude"
     * list) and role-card searches ("q=").
     */
    private static final String MARKET = "/api/mobile/community/browse";
    /**
     * BOOKS is queried twice per world search, once with scope "recommended" and once with scope
     * "community", and the two answers are merged.
     */
    private static final String BOOKS = "/api/story-worlds/square";
    private static final String USERS = "/api/mobile/community/profiles/search";
    /**
     * LABELS is indexed by the constants below. It supplies both the tab captions and the section
     * titles, and its length sets how many tab buttons are built.
     */
    private static final String[] LABELS = {"全部", "角色卡", "世界书", "用户"};

    /**
     * These values are tab indices and also slots in Results.rows. Slot 0 holds role cards, slots
     * 1 and 2 hold the two world-book scopes, and slot PEOPLE (3) holds users.
     */
    private static final int ALL = 0;
    private static final int ROLES = 1;
    private static final int WORLDS = 2;
    private static final int PEOPLE = 3;
    /**
     * A platform resource id avoids clashing with the standard accessibility action ids.
     */
    private static final int REFRESH_RECOMMENDATIONS = android.R.id.custom;

    /**
     * Both values are in dp and pass through dp(). CARD_GAP is used twice: as the bottom margin
     * under each grid row and as the start margin of a row's second cell.
     */
    private static final int CARD_CORNER = 20;
    private static final int CARD_GAP = 12;

    private final NativeFeaturePalette palette = new NativeFeaturePalette();
    private final NativeMarketplaceView.Screen home;
    private final Activity activity;
    private final View origin;
    private final NativeApiClient api;
    /**
     * Runs the debounce, the lazy cover pass and the pull-hint timeout on the main thread. The
     * dismiss listener removes every callback and message from it at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final LinearLayout root;
    private final EditText input;
    private final ImageButton clear;
    private final LinearLayout filters;
    private final Button[] tab = new Button[LABELS.length];
    private final PullScroll scroll;
    private final TextView pullLabel;
    private final LinearLayout content;
    /**
     * Ids of recently recommended cards, in insertion order, sent as the "exclude" list of the
     * next random fetch. The list is capped at 48, with the oldest dropped first.
     */
    private final Set<Integer> recent = new LinkedHashSet<>();
    /**
     * Pending image requests for the cards now in content. reset and the dismiss listener clear it
     * so stale views are never loaded into.
     */
    private final List<Cover> covers = new ArrayList<>();
    /**
     * Posted 320 ms after a text edit. Search actions and tab changes remove it and call load
     * directly.
     */
    private final Runnable debounce = () -> load(false);
    private final Runnable lazyImages = this::loadVisibleCovers;

    /**
     * These colours are computed once in the constructor from the palette, so the dialog keeps the
     * theme it was opened with.
     */
    private final int page;
    private final int surface;
    private final int ink;
    private final int secondary;
    private final int line;
    private final int accent;
    private final int railPaper;

    /**
     * The normalised query. Empty means recommendation mode, in which the tabs are hidden and
     * pull-to-refresh is available.
     */
    private String query = "";
    /**
     * Changes only while the query is non-empty, and afterTextChanged resets it to ALL whenever
     * the query moves between empty and non-empty.
     */
    private int choice = ALL;
    /**
     * Incremented by every load, every query change and the dismiss. An asynchronous callback acts
     * only if the stamp it captured still equals this value.
     */
    private int generation;
    /**
     * True while skeleton placeholders are shown. A debounced load then skips rebuilding them, and
     * reset clears the flag.
     */
    private boolean waiting;
    /**
     * True while a recommendation fetch is in flight. Pull gestures and the accessibility refresh
     * action are refused during that time, and a query change clears it.
     */
    private boolean busy;
    private boolean closed;
    /**
     * The last successful recommendation list. It is redisplayed without a network request when
     * the query is cleared again.
     */
    private JSONArray recommendations;

    /**
     * Builds the whole view tree but does not show it. attach calls show() right after the
     * constructor, and the caller must store the instance in home.homeSearch first.
     */
    private NativeHomeSearch(NativeMarketplaceView.Screen home, Activity activity,
            View origin) {
        this.home = home;
        this.activity = activity;
        this.origin = origin;
        api = home.api;
        // page is made opaque over black, and every later colour is derived against that opaque
        // page.
        page = opaque(palette.page, Color.BLACK);
        surface = opaque(palette.surface, page);
        ink = visible(palette.text, page, 5.0);
        secondary = visible(palette.muted, page, 4.7);
        // line is page with 18% of ink mixed in, used for hairline outlines on user rows and the
        // pull hint.
        line = mix(page, ink, 0.18);
        accent = visible(palette.accent, page, 4.8);
        railPaper = mix(page, surface, 0.70);

        // When prefersDarkInk holds for the page, the light platform theme is chosen, so dark here
        // means dark text on a light page.
        boolean dark = prefersDarkInk(page);
        int theme = dark ? android.R.style.Theme_Material_Light_NoActionBar
                : android.R.style.Theme_Material_NoActionBar;
        dialog = new Dialog(activity, theme);
        Context context = dialog.getContext();
        Configuration configuration = context.getResources().getConfiguration();
        // Centres the content on wide screens by turning half the width beyond 664dp into extra
        // side padding. At 900dp this gives (900-664)/2 = 118, so side is dp(134). At 600dp it is
        // clamped to 0, so side is dp(16).
        int dialogWidth = Math.max(0, (configuration.screenWidthDp - 664) / 2);
        int side = dp(16 + dialogWidth);

        root = vertical(context);
        root.setBackgroundColor(page);
        // root can take focus in touch mode, so show() can park focus on it rather than on the
        // input. This keeps the keyboard closed, matching SOFT_INPUT_STATE_ALWAYS_HIDDEN.
        root.setFocusableInTouchMode(true);
        root.setLayoutDirection(configuration.getLayoutDirection());

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPaddingRelative(side, dp(8), side, dp(8));
        ImageButton back = NativeHomeControls.tool(context, "返回首页",
                1, ink, Gravity.NO_GRAVITY, 0);
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Dismissing from here runs the dismiss listener set in show(), which handles home.
        back.setOnClickListener(view -> dialog.dismiss());

        LinearLayout entry = new LinearLayout(context);
        entry.setGravity(Gravity.CENTER_VERTICAL);
        entry.setMinimumHeight(dp(56));
        SearchMaterial searchMaterial = new SearchMaterial(page, surface, ink,
                secondary, dark);
        entry.setBackground(searchMaterial.background(context));
        // Lets the entry row take the focused state of its EditText, so the state-list background
        // from SearchMaterial shows the focused plate while typing.
        entry.setAddStatesFromChildren(true);
        entry.setElevation(dp(2));

        input = new EditText(context);
        input.setTextSize(16);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        // Removing the EditText background drops the platform underline. The entry row draws the
        // field's plate instead.
        input.setBackground(null);
        input.setDefaultFocusHighlightEnabled(false);
        input.setPaddingRelative(dp(14), dp(8), dp(12), dp(8));
        input.setCompoundDrawablePadding(dp(12));
        input.setCompoundDrawablesRelativeWithIntrinsicBounds(
                NativeHomeControls.icon(context, 0,
                        searchMaterial.text, false), null, null, null);
        input.setTextColor(searchMaterial.text);
        input.setHintTextColor(searchMaterial.hint);
        // Use the short hint when the field is too narrow for the long one
        // at the current font scale.
        int searchHorizontal = configuration.screenWidthDp - 150;
        // For example, a 360dp screen leaves 210 units. At font scale 1.0 the threshold is 196, so
        // the long hint is used. At 1.1 it is 215.6, which exceeds 210, so the short hint is used.
        input.setHint(searchHorizontal < configuration.fontScale * 196
                ? "搜索内容" : "搜索角色卡、世界书、用户");
        input.setContentDescription("搜索角色卡、世界书或用户");
        Drawable cursor = input.getTextCursorDrawable();
        if (cursor != null) {
            // mutate() is called before tinting so the colour applies to this cursor drawable and
            // not to its shared constant state.
            cursor = cursor.mutate();
            cursor.setTint(searchMaterial.text);
            input.setTextCursorDrawable(cursor);
        }
        // The search action makes the keyboard key run a search through the editor listener below.
        // NO_EXTRACT_UI keeps the full-screen landscape editor from covering the dialog.
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Limits the raw text to 80 characters before any normalisation in afterTextChanged.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(80)});
        input.setMinHeight(dp(56));
        entry.addView(input, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        clear = NativeHomeControls.tool(context, "清除搜索",
                4, searchMaterial.text,
                Gravity.NO_GRAVITY, 0);
        // Starts hidden. afterTextChanged shows it whenever the field holds text.
        clear.setVisibility(View.GONE);
        LinearLayout.LayoutParams clearLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
        clearLayout.setMarginEnd(dp(4));
        entry.addView(clear, clearLayout);
        clear.setOnClickListener(view -> {
            // Emptying the field goes through afterTextChanged, which switches back to
            // recommendation mode.
            input.setText("");
            input.requestFocus();
        });
        LinearLayout.LayoutParams entryLayout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        entryLayout.setMarginStart(dp(4));
        header.addView(entry, entryLayout);
        root.addView(header);

        filters = vertical(context);
        // Hidden in recommendation mode. afterTextChanged shows the tabs once the query becomes
        // non-empty.
        filters.setVisibility(View.GONE);
        LinearLayout rail = new LinearLayout(context);
        rail.setPadding(dp(4), dp(4), dp(4), dp(4));
        rail.setBackground(NativeFeaturePalette.shape(
                context, railPaper, 28, Color.TRANSPARENT));
        for (int index = 0; index < tab.length; index++) {
            // The tabs start unstyled. styleTabs repaints all four whenever the choice or the
            // query changes.
            tab[index] = button(LABELS[index], ink, Color.TRANSPARENT,
                    Color.TRANSPARENT, 24);
            tab[index].setSingleLine(true);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (index > 0) {
                layout.setMarginStart(dp(4));
            }
            rail.addView(tab[index], layout);
            // The copied index is what the click lambda captures, so each tab reports its own
            // position to choose.
            int selected = index;
            tab[index].setOnClickListener(view -> choose(selected));
        }
        // Four equal segments become horizontal movement on very large font
        // sizes, while medium font scales remain one glanceable rail.
        HorizontalScrollView railScroll = new HorizontalScrollView(context);
        // fillViewport lets the weighted tabs stretch to full width when they fit. When they do
        // not fit, the rail scrolls sideways instead of squeezing them.
        railScroll.setFillViewport(true);
        railScroll.setHorizontalScrollBarEnabled(false);
        railScroll.setPaddingRelative(side, 0, side, dp(6));
        railScroll.addView(rail, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        filters.addView(railScroll);
        root.addView(filters);

        // A floating pill over the top of the results that shows pull progress, the refreshing
        // state and short notices. The polite live region reads these changes aloud.
        pullLabel = text("下拉刷新推荐", 13, secondary, false);
        pullLabel.setGravity(Gravity.CENTER);
        pullLabel.setPadding(dp(8), dp(6), dp(8), dp(6));
        pullLabel.setVisibility(View.GONE);
        pullLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        scroll = new PullScroll(context);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Over-scroll glow appears only when the content is taller than the view, so a short
        // recommendation list does not show it under a pull gesture.
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        content = vertical(context);
        content.setPaddingRelative(side, dp(4), side, dp(16));
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // body stacks the pull hint over the scroll view. Its zero height with weight 1 makes it
        // fill the space under the header and filters.
        FrameLayout body = new FrameLayout(context);
        body.addView(scroll, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        pullLabel.setBackground(NativeFeaturePalette.shape(context, page, 15, line));
        pullLabel.setElevation(dp(5));
        FrameLayout.LayoutParams hintLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        hintLayout.topMargin = dp(6);
        body.addView(pullLabel, hintLayout);
        root.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Scrolling and relayout both schedule a cover pass. The layout listener also catches
        // covers that had no height yet when the first pass ran.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> queueCovers());
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> queueCovers());
        input.addTextChangedListener(this);
        // Handles both the keyboard's search action and a hardware Enter key. Any other action is
        // returned unhandled to the platform.
        input.setOnEditorActionListener((view, action, key) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH
                    && (key == null || key.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                return false;
            }
            // The key-down event is consumed without acting, so only the key-up runs a search.
            // This prevents a hardware Enter from searching twice.
            if (key != null && key.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }
            NativeHomeInput.hideKeyboard(input);
            // The pending debounce is removed so this explicit search is not followed by a
            // duplicate 320 ms later.
            ui.removeCallbacks(debounce);
            load(false);
            return true;
        });
    }

    /** Adds the search button beside the home speaker. */
    static void attach(NativeMarketplaceView.Screen view) {
        // The button is added only when the speaker sits in a FrameLayout, because its placement
        // relies on FrameLayout margins and gravity.
        View panel = view.speaker;
        if (!(panel.getParent() instanceof FrameLayout)) return;
        FrameLayout host = (FrameLayout) panel.getParent();
        FrameLayout.LayoutParams panelLayout =
                (FrameLayout.LayoutParams) panel.getLayoutParams();
        ImageButton trigger = NativeHomeControls.tool(view.context, "搜索",
                0, Color.WHITE,
                Gravity.NO_GRAVITY, 0);
        int size = NativeHomeControls.dp(view.context, 48);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                size, size, Gravity.END | Gravity.TOP);
        // Sets initial margins from the speaker's layout params before the first layout. Math.max
        // guards against WRAP_CONTENT or MATCH_PARENT, whose negative values would otherwise give
        // negative offsets. For example, a 56px-high speaker and a 48px button give a 4px extra
        // top margin.
        layout.topMargin = panelLayout.topMargin + Math.max(
                0, (panelLayout.height - size) / 2);
        layout.setMarginEnd(panelLayout.rightMargin + Math.max(
                size, panelLayout.width)
                + NativeHomeControls.dp(view.context, 6));
        host.addView(trigger, layout);

        // Follow the speaker's actual position so this entry sits right beside it.
        View.OnLayoutChangeListener anchorToSpeaker = (layoutView, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Runs after either view lays out, and waits until both have a width. The speaker
            // counts as right-aligned when its centre lies in the right half of the host, that is,
            // when left + right >= host width. The button is then placed gap pixels before it,
            // otherwise gap pixels after it. Translation rather than margins moves the button, so
            // the change triggers no further layout.
            if (panel.getWidth() == 0 || trigger.getWidth() == 0) return;
            int gap = NativeHomeControls.dp(view.context, 6);
            boolean rightAligned = panel.getLeft() + panel.getRight()
                    >= host.getWidth();
            float x = rightAligned
                    ? panel.getLeft() - gap - size
                    : panel.getRight() + gap;
            trigger.setTranslationX(x - trigger.getLeft());
            trigger.setTranslationY(panel.getTop()
                    + (panel.getHeight() - size) / 2f - trigger.getTop());
        };
        panel.addOnLayoutChangeListener(anchorToSpeaker);
        trigger.addOnLayoutChangeListener(anchorToSpeaker);

        trigger.setOnClickListener(button -> {
            // Only a visible, focused home outside grid mode with no open
            // search can start one.
            if (view.homeInput == null || !view.visible || view.gridMode
                    || !button.hasWindowFocus() || view.homeSearch != null) {
                return;
            }
            // The activity is taken from homeInput. A finishing or destroyed owner would leave the
            // dialog without a window to attach to.
            Activity owner = view.homeInput.activity();
            if (owner == null || owner.isFinishing() || owner.isDestroyed()) {
                return;
            }
            // homeSearch is set before pausing and showing. The guard above then rejects a second
            // tap, and the dismiss listener can recognise this instance as the current one.
            NativeHomeSearch search = new NativeHomeSearch(view, owner, button);
            view.homeSearch = search;
            view.homePauseForSearch();
            search.show();
        });
    }

    /** Whether a plain launcher intent arrives while the search dialog is showing over Home. */
    static boolean keepsHomeForLauncher(NativeMarketplaceView.Screen view, Intent intent) {
        // True only while this dialog is showing over a visible home root and the intent is a bare
        // launcher MAIN. An intent with data or a "native_tab" extra does not count.
        return view != null && view.homeSearch != null && view.homeSearch.dialog.isShowing()
                && view.root.getVisibility() == View.VISIBLE
                && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.getData() == null && !intent.hasExtra("native_tab");
    }

    static void dismiss(NativeMarketplaceView.Screen view) {
        // The field is cleared before dismissing. The dismiss listener then sees that it is no
        // longer the current search and skips the home reload and the focus return.
        if (view == null || view.homeSearch == null) return;
        NativeHomeSearch search = view.homeSearch;
        view.homeSearch = null;
        search.dialog.dismiss();
    }

    private void show() {
        dialog.setOwnerActivity(activity);
        dialog.setContentView(root);
        // The first four steps run on every dismiss: they stop all callbacks, mark in-flight
        // replies stale and drop the pending covers. Home is reloaded only when this is still the
        // current search and the home entry is still on screen in a live activity.
        dialog.setOnDismissListener(done -> {
            closed = true;
            generation++;
            ui.removeCallbacksAndMessages(null);
            covers.clear();
            if (home.homeSearch != this) return;
            home.homeSearch = null;
            if (home.visible && !home.gridMode && origin.isAttachedToWindow()
                    && origin.isShown() && !activity.isFinishing()
                    && !activity.isDestroyed()) {
                home.load();
                // Return focus to the entry only for keyboard or accessibility navigation.
                if (!origin.isInTouchMode()) origin.requestFocus();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent background without dimming, together with edge-to-edge decor, lets
            // root paint the page colour under the system bars and pad its own content.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDecorFitsSystemWindows(false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.setNavigationBarContrastEnforced(false);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // root is padded by the bars and cutout, with the bottom taking the larger of the
            // navigation bar and the keyboard, so the results shrink above the keyboard. Consuming
            // the insets stops children from applying them again.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                root.setPadding(bars.left, bars.top, bars.right, Math.max(
                        bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom));
                return WindowInsets.CONSUMED;
            });
            // When system animations are disabled, the dialog window's open and close animations
            // are turned off too.
            if (!ValueAnimator.areAnimatorsEnabled()) {
                window.setWindowAnimations(0);
            }
        }
        // Focus is requested before show so the input does not take initial focus and open the
        // keyboard.
        root.requestFocus();
        dialog.show();
        if (window != null) {
            // The full-screen size is set after show(), once the dialog window has its attributes.
            // The controller then asks for dark bar icons when the page is light, and light icons
            // otherwise.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(prefersDarkInk(page)
                                ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        }
        // The query is still empty here, so this first load shows skeletons and fetches
        // recommendations.
        load(false);
    }

    private void choose(int value) {
        // Ignored for the current tab and in recommendation mode. A tab change searches at once,
        // without the debounce.
        if (choice == value || query.isEmpty()) return;
        choice = value;
        styleTabs();
        NativeHomeInput.hideKeyboard(input);
        ui.removeCallbacks(debounce);
        load(false);
    }

    private void styleTabs() {
        for (int index = 0; index < tab.length; index++) {
            boolean selected = index == choice;
            // The selected tab gets railPaper with 13% grey ink and a 36% outline. Unselected tabs
            // stay transparent with secondary text.
            int fill = selected ? mix(railPaper, neutral(ink), 0.13) : railPaper;
            int foreground = visible(selected ? ink : secondary, fill, 4.8);
            int outline = selected ? mix(neutral(fill), neutral(ink), 0.36)
                    : Color.TRANSPARENT;
            tab[index].setTextColor(foreground);
            tab[index].setSelected(selected);
            tab[index].setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab[index].setBackground(NativeHomeControls.touch(dialog.getContext(),
                    selected ? fill : Color.TRANSPARENT, foreground, outline, 24));
            // The state description tells screen readers which tab is selected.
            tab[index].setStateDescription(selected ? "已选中" : null);
        }
    }

    @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable value) {
        // Every run of Unicode separators or whitespace becomes one space before clean runs. For
        // example, a tab followed by two spaces counts as a single space.
        String next = value.toString().replaceAll("[\\p{Z}\\s]+", " ");
        next = NativeHomeControls.clean(next);
        // The clear button follows the raw field length, not the normalised query.
        clear.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
        // Edits that normalise to the same query, such as turning one space into two, send no
        // request.
        if (query.equals(next)) return;
        boolean emptyChanged = query.isEmpty() != next.isEmpty();
        query = next;
        // Bumping the generation drops replies for the old query, including any recommendation
        // fetch, which is why busy is reset with it.
        generation++;
        busy = false;
        ui.removeCallbacks(debounce);
        pullLabel.setVisibility(View.GONE);
        if (emptyChanged) choice = ALL;
        filters.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        styleTabs();
        if (query.isEmpty()) {
            load(false);
        } else {
            // A non-empty query shows skeletons at once and searches after a 320 ms pause. Because
            // waiting is now set, the debounced load keeps these skeletons.
            skeleton(false);
            ui.postDelayed(debounce, 320);
        }
    }

    private void load(boolean userRequested) {
        // A user refresh (pull or accessibility action) is allowed only in recommendation mode
        // when no fetch is running. Automatic loads pass unless the dialog has closed.
        if (closed || (userRequested && (!query.isEmpty() || busy))) return;
        int stamp = ++generation;
        if (query.isEmpty()) {
            // With cached recommendations, an automatic load redraws them without a network
            // request.
            if (!userRequested && recommendations != null) {
                // Any fetch in flight is dropped by the new stamp, so it cannot clear these.
                busy = false;
                pullLabel.setVisibility(View.GONE);
                showRecommendations(recommendations, false);
                return;
            }
            // A refresh over a non-empty list keeps the cards visible and shows a hint. Otherwise
            // skeletons with the recommendation header are shown.
            boolean refresh = userRequested && recommendations != null
                    && recommendations.length() > 0;
            busy = true;
            if (refresh) hint("正在刷新推荐…");
            else skeleton(true);
            // With recent = {12, 7} the path is MARKET + "?random=1&exclude=12,7". setLength
            // removes the trailing comma.
            StringBuilder path = new StringBuilder(MARKET).append("?random=1");
            if (!recent.isEmpty()) {
                path.append("&exclude=");
                for (int id : recent) path.append(id).append(',');
                path.setLength(path.length() - 1);
            }
            api.get(path.toString(), response -> {
                // Stale replies are ignored. A failure during a refresh keeps the current cards
                // and shows a short notice, while a failed first load shows a panel with a retry.
                if (!current(stamp)) return;
                busy = false;
                pullLabel.setVisibility(View.GONE);
                JSONArray data = response.data.optJSONArray("items");
                if (!response.isSuccessful() || data == null) {
                    if (refresh) notifyPull("未能刷新，当前推荐已保留");
                    else panel("暂时无法加载推荐", "检查网络后再试。",
                            () -> load(false));
                    return;
                }
                // An empty refresh result leaves the existing recommendations on screen.
                if (refresh && data.length() == 0) {
                    notifyPull("暂时没有新推荐");
                    return;
                }
                // Removing and re-adding an id moves it to the end, so the set stays ordered from
                // least to most recently recommended. Entries without a positive id are skipped.
                for (int index = 0; index < data.length(); index++) {
                    JSONObject item = data.optJSONObject(index);
                    int id = item == null ? 0 : item.optInt("id");
                    if (id > 0) {
                        recent.remove(id);
                        recent.add(id);
                    }
                }
                // The set is trimmed from the front to 48 ids, so the exclude list and the URL
                // stay bounded.
                while (recent.size() > 48) {
                    recent.remove(recent.iterator().next());
                }
                recommendations = data;
                showRecommendations(data, refresh);
            });
            return;
        }
        // Skeletons are rebuilt only when none are shown. A debounced load after afterTextChanged
        // finds them already in place.
        if (!waiting) skeleton(false);
        String encoded = encode(query);
        // The expected count must equal the number of requests issued below, because Results
        // renders only when its countdown reaches zero. ALL sends 4 requests (roles, two book
        // scopes, users), WORLDS sends 2, and ROLES or PEOPLE send 1.
        int expected = choice == ALL ? 4 : choice == WORLDS ? 2 : 1;
        Results results = new Results(stamp, expected);
        if (choice == ALL || choice == ROLES) {
            // Every request in one load shares the same Results, and each reply fills its own
            // slot.
            api.get(MARKET + "?q=" + encoded, response -> results.accept(0, response));
        }
        if (choice == ALL || choice == WORLDS) {
            api.get(BOOKS + "?scope=recommended&q=" + encoded,
                    response -> results.accept(1, response));
            api.get(BOOKS + "?scope=community&q=" + encoded,
                    response -> results.accept(2, response));
        }
        if (choice == ALL || choice == PEOPLE) {
            api.get(USERS + "?q=" + encoded,
                    response -> results.accept(PEOPLE, response));
        }
    }

    /**
     * A reply is current only while the dialog is open and showing, its activity is alive and no
     * newer load or edit has changed the generation.
     */
    private boolean current(int stamp) {
        return !closed && generation == stamp && dialog.isShowing()
                && !activity.isDestroyed();
    }

    /**
     * UTF-8 is always available on the Java platform, so the exception cannot occur and is
     * rethrown as AssertionError. Spaces become "+" and non-ASCII text becomes percent-encoded
     * bytes.
     */
    private static String encode(String input) {
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Recommendations reuse the role-card grid. The changed flag announces a completed refresh to
     * screen readers.
     */
    private void showRecommendations(JSONArray cards, boolean changed) {
        reset();
        recommendationHeader();
        if (cards.length() == 0) {
            message("暂无推荐角色", "可以试试在上方搜索，或下拉刷新。", null);
        } else {
            grid(cards, ROLES);
        }
        if (changed) scroll.announceForAccessibility("推荐已刷新");
        // The cover pass is posted after the content is rebuilt. Covers not yet laid out are
        // caught by the scroll layout listener's pass.
        queueCovers();
    }

    private void recommendationHeader() {
        LinearLayout header = vertical(dialog.getContext());
        header.setPadding(0, dp(4), 0, dp(12));
        TextView label = text("发现角色", 21, ink, true);
        NativeHomeControls.heading(label);
        header.addView(label);
        TextView detail = text("下拉刷新，发现更多角色", 13, secondary, false);
        detail.setPadding(0, dp(4), 0, 0);
        header.addView(detail);
        content.addView(header);
    }

    /**
     * Sections always appear in the order roles, world books, users, whatever the tab, and empty
     * or failed sections are left out.
     */
    private void showResults(Results result) {
        reset();
        JSONArray roles = result.rows[0];
        JSONArray users = result.rows[PEOPLE];
        JSONArray worlds = mergeWorlds(result.rows[1], result.rows[2]);
        int rendered = 0;

        if (size(roles) > 0) {
            section(LABELS[ROLES]);
            grid(roles, ROLES);
            rendered++;
        }
        if (size(worlds) > 0) {
            section(LABELS[WORLDS]);
            grid(worlds, WORLDS);
            rendered++;
        }
        if (size(users) > 0) {
            section(LABELS[PEOPLE]);
            for (int index = 0; index < users.length(); index++) {
                JSONObject user = users.optJSONObject(index);
                if (user != null) user(user);
            }
            rendered++;
        }
        // With nothing rendered, a failure gives a retry message, otherwise a no-results message.
        // When some sections rendered but others failed, a partial-results notice with a retry is
        // appended.
        if (rendered == 0) {
            if (result.failures > 0) {
                message("暂时无法获取完整结果", "部分搜索服务没有响应，可重试当前搜索。",
                        () -> load(false));
            } else {
                message("没有找到相关内容", "试试缩短关键词，或切换搜索分类。", null);
            }
        } else if (result.failures > 0) {
            message("部分结果暂不可用", "已显示成功加载的内容。", () -> load(false));
        }
        queueCovers();
    }

    private static int size(JSONArray array) { return array == null ? 0 : array.length(); }

    /**
     * The recommended scope is added first, so its copy wins a duplicate. For example, book id 5
     * by author 9 at version "2" in both scopes appears once, in first-seen order.
     */
    private static JSONArray mergeWorlds(JSONArray left, JSONArray right) {
        Map<String, JSONObject> unique = new LinkedHashMap<>();
        add(unique, left);
        add(unique, right);
        return new JSONArray(unique.values());
    }

    private static void add(Map<String, JSONObject> target, JSONArray rows) {
        // size() makes a null reply, such as a failed scope, add nothing.
        for (int index = 0; index < size(rows); index++) {
            JSONObject book = rows.optJSONObject(index);
            String id = book == null ? "" : book.optString("id");
            // Books without an id are skipped; the first copy of each
            // author, id and version wins.
            if (id.isEmpty()) continue;
            target.putIfAbsent(book.optString("author_id") + ':' + id + ':'
                    + book.optString("version"), book);
        }
    }

    /**
     * Clears everything from the previous view before new content goes in. That includes the
     * waiting flag and pending covers, whose views are about to be removed.
     */
    private void reset() {
        waiting = false;
        covers.clear();
        content.removeAllViews();
        scroll.scrollTo(0, 0);
    }

    private void section(String title) {
        TextView label = text(title, 19, ink, true);
        NativeHomeControls.heading(label);
        label.setPadding(0, dp(8), 0, dp(12));
        content.addView(label);
    }

    private void grid(JSONArray cards, int kind) {
        // Cards go in rows of two. optJSONObject returns null past the end, so an odd count gets
        // an empty View in the last row and the lone card keeps half width. For example, 5 cards
        // give 3 rows.
        for (int start = 0; start < cards.length(); start += 2) {
            LinearLayout row = new LinearLayout(dialog.getContext());
            row.setBaselineAligned(false);
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLayout.bottomMargin = dp(CARD_GAP);
            for (int offset = 0; offset < 2; offset++) {
                JSONObject item = cards.optJSONObject(start + offset);
                row.addView(item == null ? new View(dialog.getContext()) : tile(item, kind),
                        cell(offset));
            }
            content.addView(row, rowLayout);
        }
    }

    /**
     * Each cell is width 0 with weight 1, so the two halves are equal. MATCH_PARENT height makes
     * both cards in a row as tall as the taller one.
     */
    private LinearLayout.LayoutParams cell(int offset) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if (offset == 1) layout.setMarginStart(dp(CARD_GAP));
        return layout;
    }

    /**
     * Role cards and world books read different keys: name or title, author or description, cover
     * or cover_url. Only role cards have an avatar fallback image. An empty subtitle falls back to
     * the kind's label.
     */
    private View tile(JSONObject source, int kind) {
        Context context = dialog.getContext();
        boolean role = kind == ROLES;
        String title = NativeHomeControls.clean(source.optString(role ? "name" : "title"));
        if (title.isEmpty()) title = role ? "未命名角色卡" : "未命名世界书";
        String author = role ? author(source) : NativeHomeControls.clean(
                source.optString("description"));
        if (author.isEmpty()) author = LABELS[kind];
        String art = NativeHomeControls.clean(source.optString(role ? "cover" : "cover_url"));
        String fallback = role ? NativeHomeControls.clean(source.optString("avatar")) : "";

        FrameLayout tile = new FrameLayout(context);
        tile.setBackground(NativeFeaturePalette.shape(
                context, surface, CARD_CORNER, Color.TRANSPARENT));
        tile.setClipToOutline(true);
        tile.setElevation(dp(2));
        RoleCardEffects.installPlaza(tile);
        LinearLayout stack = vertical(context);
        tile.addView(stack, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The overlay button below is the only clickable, focusable item.
        stack.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // The extra height is 0, so the cover is exactly the clamped 1.42 aspect of its width.
        AspectFrame cover = new AspectFrame(context, 0);
        stack.addView(cover, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int coverFill = mix(surface, ink, 0.09);
        cover.setBackgroundColor(coverFill);
        ImageView placeholder = new ImageView(context);
        placeholder.setScaleType(ImageView.ScaleType.CENTER);
        placeholder.setImageDrawable(NativeHomeControls.icon(context,
                role ? 7 : 6,
                visible(secondary, coverFill, 3), false));
        cover.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        RoleCardArt image = new RoleCardArt(context, coverFill);
        cover.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CreatorCardFog.add(cover, surface);
        // A loaded bitmap covers the placeholder. The blur reveal runs only on Android 12 (API 31)
        // and later, because RenderEffect needs that level.
        addCover(image, placeholder, art, fallback, (bitmap, key) -> {
            image.display(bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ArtReveal.play(image, key);
        });

        LinearLayout labels = vertical(context);
        labels.setPaddingRelative(dp(12), 0, dp(12), dp(12));
        TextView titleView = text(title, 16, visible(ink, surface, 5.0), true);
        // Role titles get one line and world-book titles two, with an ellipsis at the end.
        titleView.setMaxLines(role ? 1 : 2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(titleView);
        TextView authorView = text(author, 13, visible(secondary, surface, 4.7), false);
        authorView.setMaxLines(1);
        authorView.setEllipsize(TextUtils.TruncateAt.END);
        authorView.setPadding(0, dp(3), 0, 0);
        labels.addView(authorView);
        stack.addView(labels);

        // One overlay button covers the whole tile and carries title, kind and subtitle as its
        // spoken description.
        Button hit = hit(title + "，" + LABELS[kind] + "，" + author, 20);
        tile.addView(hit, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hit.setOnClickListener(view -> details(kind, source, view));
        return tile;
    }

    private static String author(JSONObject item) {
        String value = NativeHomeControls.clean(item.optString("author_display_name"));
        if (value.isEmpty()) value = NativeHomeControls.clean(item.optString("author_name"));
        if (!value.isEmpty()) return value.startsWith("@") ? value : "@" + value;
        JSONArray tags = item.optJSONArray("tags");
        return tags == null ? "" : NativeHomeControls.clean(tags.optString(0));
    }

    private void user(JSONObject source) {
        int id = source.optInt("id");
        // Users without a positive id or a non-empty display name are not shown.
        if (id <= 0) return;
        String name = NativeHomeControls.clean(source.optString("display_name"));
        if (name.isEmpty()) return;
        Context context = dialog.getContext();
        FrameLayout row = new FrameLayout(context);
        row.setBackground(NativeFeaturePalette.shape(context, surface, 15, line));
        LinearLayout picker = new LinearLayout(context);
        picker.setGravity(Gravity.CENTER_VERTICAL);
        picker.setPaddingRelative(dp(12), dp(9), dp(12), dp(9));
        picker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        FrameLayout avatar = new FrameLayout(context);
        avatar.setBackground(NativeFeaturePalette.shape(
                context, mix(surface, ink, 0.11), 20, Color.TRANSPARENT));
        avatar.setClipToOutline(true);
        picker.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        ImageView placeholder = new ImageView(context);
        placeholder.setScaleType(ImageView.ScaleType.CENTER);
        placeholder.setImageDrawable(NativeHomeControls.icon(context,
                7, secondary, false));
        avatar.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView portrait = new ImageView(context);
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.addView(portrait, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Avatars have no alternate address, so a failed load leaves the placeholder icon showing.
        addCover(portrait, placeholder, source.optString("avatar"), "",
                (bitmap, key) -> NativeLoadingFeedback.bitmap(portrait, bitmap));
        TextView label = text(name, 16, visible(ink, surface, 5.0), true);
        label.setPaddingRelative(dp(12), 0, 0, 0);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        picker.addView(label, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(picker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button hit = hit("查看用户 " + name, 15);
        row.addView(hit, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hit.setOnClickListener(view -> details(PEOPLE, source, view));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = dp(8);
        content.addView(row, layout);
    }

    /**
     * A transparent button with no text, laid over a card so the whole card is one touch and
     * accessibility target.
     */
    private Button hit(String description, int radius) {
        Button button = button("", ink, Color.TRANSPARENT, Color.TRANSPARENT, radius);
        button.setContentDescription(description);
        return button;
    }

    private void details(int kind, JSONObject source, View anchor) {
        // Taps are ignored after dismissal, and when the anchor's window lacks focus, for example
        // while another window is on top.
        if (closed || !anchor.hasWindowFocus()) return;
        NativeHomeInput.hideKeyboard(input);
        input.clearFocus();
        if (kind == ROLES) {
            // Only when the card flow returns a result is the search dismissed and the result
            // installed into home. The other two callbacks do nothing.
            NativeCreatorCommunity.openHomeCard(
                    activity, api, source, anchor,
                    result -> {
                        dialog.dismiss();
                        home.install(result);
                    },
                    () -> {}, () -> {});
            return;
        } else if (kind == PEOPLE) {
            NativeCreatorCommunity.openContactFriend(
                    activity, api, source.optInt("id"), false, null);
            return;
        } else {
            if (WorldbookPersonalEntry.consumeHomeClick(api, source, anchor)) return;
            // World books open in the story-world screen's own detail sheet.
            NativeStoryWorld.Screen plaza = NativeStoryWorld.screen(activity, api);
            // The world-book sheet opens from the story-world screen. Its window gets the same
            // edge-to-edge setup, page colour and inset padding as this dialog.
            if (plaza == null) return;
            Window plazaWindow = plaza.homeSearchDialog().getWindow();
            if (plazaWindow != null) {
                plazaWindow.setDecorFitsSystemWindows(false);
                plazaWindow.setStatusBarColor(Color.TRANSPARENT);
                plazaWindow.setNavigationBarColor(Color.TRANSPARENT);
                View decor = plaza.window;
                decor.setBackgroundColor(page);
                decor.setOnApplyWindowInsetsListener((view, insets) -> {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    view.setPadding(bars.left, bars.top, bars.right, Math.max(
                            bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom));
                    return WindowInsets.CONSUMED;
                });
                if (!ValueAnimator.areAnimatorsEnabled()) {
                    plazaWindow.setWindowAnimations(0);
                }
            }
            Rect bounds = new Rect();
            // The anchor's on-screen bounds are passed only when it is at least partly visible and
            // non-empty, otherwise null.
            plaza.openHomeSearchDetails(source,
                    anchor.getGlobalVisibleRect(bounds) && !bounds.isEmpty()
                            ? bounds : null, plaza::close);
            // Asks for insets again so the listener just installed runs at once.
            plaza.window.requestApplyInsets();
        }
    }

    private void addCover(View image, View fallback, String preferred, String second,
            BiConsumer<Bitmap, String> show) {
        // A cover with no address is not tracked. When only the second address exists it becomes
        // the main one, and Cover.load then skips the retry because the alternate equals the key.
        if (preferred.isEmpty() && second.isEmpty()) return;
        covers.add(new Cover(image, fallback, preferred.isEmpty() ? second : preferred,
                second, show));
    }

    private void queueCovers() {
        if (closed) return;
        // Removing before posting merges several triggers into one pending pass.
        ui.removeCallbacks(lazyImages);
        ui.post(lazyImages);
    }

    private void loadVisibleCovers() {
        // The range runs from 140dp above the scroll view to 200dp below it, so covers just off
        // screen start loading early. Covers with no height or not attached are revisited on a
        // later pass.
        if (closed || !scroll.isShown() || scroll.getHeight() == 0) return;
        int[] scrollPosition = new int[2];
        int[] coverPosition = new int[2];
        scroll.getLocationOnScreen(scrollPosition);
        int top = scrollPosition[1] - dp(140);
        int bottom = scrollPosition[1] + scroll.getHeight() + dp(200);
        for (Cover cover : covers) {
            if (cover.started || cover.image.getHeight() <= 0
                    || !cover.image.isAttachedToWindow()) {
                continue;
            }
            cover.image.getLocationOnScreen(coverPosition);
            if (coverPosition[1] + cover.image.getHeight() < top
                    || coverPosition[1] > bottom) {
                continue;
            }
            // started ensures each cover is requested once, even if it scrolls out and back.
            cover.started = true;
            cover.load(cover.main, false);
        }
    }

    /**
     * The flag chooses the header: the recommendation header or a "searching" section title.
     * waiting is set after reset because reset clears it.
     */
    private void skeleton(boolean hasRecommendations) {
        reset();
        waiting = true;
        if (hasRecommendations) recommendationHeader();
        else section("正在搜索…");
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(dialog.getContext());
            line.setBaselineAligned(false);
            for (int offset = 0; offset < 2; offset++) {
                // The extra 48dp leaves room under the art for the two text bars that Shimmer
                // draws.
                AspectFrame tile = new AspectFrame(dialog.getContext(), 48);
                tile.setBackground(NativeFeaturePalette.shape(
                        dialog.getContext(), surface, CARD_CORNER, Color.TRANSPARENT));
                tile.setClipToOutline(true);
                tile.addView(new Shimmer(dialog.getContext()), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                line.addView(tile, cell(offset));
            }
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.bottomMargin = dp(CARD_GAP);
            content.addView(line, layout);
        }
    }

    /**
     * A failure panel for recommendation mode: the header followed by a message.
     */
    private void panel(String title, String detail, Runnable retry) {
        reset();
        recommendationHeader();
        message(title, detail, retry);
    }

    private void message(String title, String detail, Runnable retry) {
        LinearLayout box = vertical(dialog.getContext());
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(15), dp(28), dp(15), dp(24));
        TextView titleView = text(title, 17, ink, true);
        titleView.setGravity(Gravity.CENTER);
        NativeHomeControls.heading(titleView);
        box.addView(titleView);
        TextView detailView = text(detail, 14, secondary, false);
        detailView.setGravity(Gravity.CENTER);
        detailView.setPadding(0, dp(6), 0, dp(7));
        box.addView(detailView);
        if (retry != null) {
            // The retry button's callback is supplied by the caller, usually load(false).
            Button button = button("重试", visible(accent, surface, 4.8), surface, line, 14);
            button.setOnClickListener(view -> retry.run());
            box.addView(button);
        }
        content.addView(box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hint(String text) {
        pullLabel.setText(text);
        pullLabel.setVisibility(View.VISIBLE);
    }

    /**
     * The hint hides after 2.6 s only if no load or edit has happened since, no fetch is running
     * and the label still shows the same text. A newer hint is therefore never cut short.
     */
    private void notifyPull(String text) {
        hint(text);
        int stamp = generation;
        ui.postDelayed(() -> {
            if (current(stamp) && !busy && text.contentEquals(pullLabel.getText())) {
                pullLabel.setVisibility(View.GONE);
            }
        }, 2_600);
    }

    private int dp(int value) {
        return NativeHomeControls.dp(dialog.getContext(), value);
    }

    private static LinearLayout vertical(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(dialog.getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private Button button(String value, int color, int backgroundColor, int stroke, int radius) {
        Button button = new Button(dialog.getContext());
        button.setText(value);
        button.setTextSize(14);
        button.setTextColor(color);
        button.setAllCaps(false);
        // Both the TextView minimum and the View minimum are set, because the larger of the two
        // applies. This keeps every button at least 48dp square.
        button.setMinHeight(dp(48));
        button.setMinWidth(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinimumWidth(dp(48));
        button.setPaddingRelative(dp(8), dp(5), dp(8), dp(5));
        // Removing the state-list animator removes the platform button's press elevation
        // animation.
        button.setStateListAnimator(null);
        button.setBackground(NativeHomeControls.touch(dialog.getContext(),
                backgroundColor, color, stroke, radius));
        return button;
    }

    /** Contrast-checked colours and background for the search field. */
    private static final class SearchMaterial {
        /**
         * The fill colours for the field's diagonal gradient: crest (lighter), base and shade
         * (toward grey ink).
         */
        final int base;
        final int crest;
        final int shade;
        final int text;
        final int hint;
        final int quietEdge;
        final int focusEdge;

        SearchMaterial(int page, int surface, int ink, int muted, boolean dark) {
            int neutralInk = neutral(ink);
            int neutralSurface = neutral(surface);
            int neutralPage = neutral(page);
            // The surface is pulled 78% toward its own grey, then passed to readableSurface. A
            // dark page uses the factor 0.68 and a light page 0.112.
            int calmSurface = mix(surface, neutralSurface, 0.78);
            base = readableSurface(calmSurface, dark, dark ? 0.68 : 0.112);
            crest = mix(base, Color.WHITE, dark ? 0.53 : 0.084);
            shade = mix(base, neutralInk, dark ? 0.032 : 0.018);
            // Text must clear the weakest of the possible fill surfaces.
            int limiting = limitingSurface(crest, shade, dark);
            // The numbers 5.3 and 4.8 are the targets passed to visible for the text and hint
            // colours against the limiting fill.
            text = visible(ink, limiting, 5.3);
            hint = visible(muted, limiting, 4.8);
            // Keep neutral platform structure, but put the adaptive theme ink
            // into it so the boundary belongs to the active theme's palette.
            quietEdge = mix(neutral(base), neutralInk, dark ? 0.18 : 0.22);
            // The focus outline is checked against the limiting choice of the field fill and the
            // page, with target 3.5.
            int accessibleFill = limitingSurface(limiting, page, dark);
            focusEdge = visible(mix(neutralInk, neutralPage, 0.44), accessibleFill, 3.5);
        }

        Drawable background(Context context) {
            // A StateListDrawable uses the first state that matches, so the focused plate must
            // come before the empty state, which matches every state.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_focused}, plate(context, true));
            states.addState(new int[0], plate(context, false));
            return states;
        }

        private Drawable plate(Context context, boolean focused) {
            GradientDrawable fill = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[] {crest, base, shade});
            fill.setCornerRadius(NativeHomeControls.dp(context, 28));
            // A focused plate has a 2dp outline in focusEdge. Otherwise the outline is 1dp in
            // quietEdge.
            fill.setStroke(NativeHomeControls.dp(context, focused ? 2 : 1),
                    focused ? focusEdge : quietEdge);
            return fill;
        }
    }

    /**
     * Applies luma weights directly to the 8-bit sRGB channels. For example, pure red gives 255 ×
     * 0.2126 ≈ 54, so the result is rgb(54, 54, 54).
     */
    private static int neutral(int color) {
        int luminance = (int) Math.round(Color.red(color) * 0.2126
                + Color.green(color) * 0.7152 + Color.blue(color) * 0.0722);
        return Color.rgb(luminance, luminance, luminance);
    }

    /** Scroll view with pull-to-refresh and an accessibility refresh action. */
    private final class PullScroll extends ScrollView {
        /**
         * The platform touch slop, scaled for display density, which separates a tap from a drag.
         */
        private final int slop;
        private float x;
        private float y;
        private boolean candidate;
        private boolean pulling;

        PullScroll(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // The refresh action is offered only under the same conditions that load(true)
            // accepts. When it is not offered, a call to it returns false.
            if (!query.isEmpty() || busy) return;
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                    REFRESH_RECOMMENDATIONS, "刷新推荐"));
        }

        @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action != REFRESH_RECOMMENDATIONS) {
                return super.performAccessibilityAction(action, arguments);
            }
            if (query.isEmpty() && !busy) {
                load(true);
                return true;
            }
            return false;
        }

        /**
         * A pull can begin only in recommendation mode, with no fetch running and the list already
         * at the top. Once a pull starts, this view consumes the gesture until the finger lifts.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    pulling = false;
                    candidate = query.isEmpty() && !busy && !canScrollVertically(-1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!candidate) break;
                    float distance = event.getY() - y;
                    float drift = Math.abs(event.getX() - x);
                    if (!pulling && (distance < -slop || drift > slop && drift > distance)) {
                        // An upward or sideways drag is a normal scroll, not a pull.
                        candidate = false;
                        break;
                    }
                    // A pull starts once the downward travel exceeds both the slop and 12dp and is
                    // at least 1.25 times the sideways drift. A synthetic cancel then stops the
                    // ScrollView and any pressed card from acting on the same gesture.
                    if (!pulling && distance > Math.max(slop, dp(12))
                            && distance > drift * 1.25f) {
                        pulling = true;
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    if (pulling) {
                        // 65dp is the release threshold. A straight 70dp drag shows the release
                        // prompt and refreshes on lift, while a 40dp drag keeps asking the user to
                        // pull further.
                        String next = distance >= dp(65)
                                ? "松开刷新推荐" : "继续下拉，刷新推荐";
                        if (!next.contentEquals(pullLabel.getText())
                                || pullLabel.getVisibility() != View.VISIBLE) hint(next);
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                // A second finger or a cancel also ends the pull, and only a single-finger lift
                // past 65dp refreshes.
                case MotionEvent.ACTION_POINTER_DOWN:
                    candidate = false;
                    if (pulling) {
                        pulling = false;
                        pullLabel.setVisibility(View.GONE);
                        // Only a lift past the threshold refreshes.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP
                                && event.getY() - y >= dp(65)) {
                            load(true);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }

    /** The card's height follows its width, within fixed bounds. */
    private final class AspectFrame extends FrameLayout {
        /**
         * Extra height in pixels added below the aspect-sized area, used by the skeleton tiles for
         * their text bars.
         */
        private final int extra;

        AspectFrame(Context context, int extraDp) {
            super(context);
            extra = dp(extraDp);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // The height is 1.42 times the width, clamped to 96dp–400dp, plus extra, and forced
            // with EXACTLY. At density 1, a width of 160 gives 227, 50 gives 96 and 300 gives 400.
            int height = Math.max(dp(96), Math.min(dp(400), Math.round(width * 1.42f))) + extra;
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                    height, MeasureSpec.EXACTLY));
        }
    }

    private final class Results {
        final int stamp;
        final JSONArray[] rows = new JSONArray[4];
        /**
         * Captured once per search, so every reply in the batch is parsed with the same key
         * through searchRows.
         */
        private final String detailSession = api.worldbookSessionKey();
        int left;
        int failures;

        Results(int stamp, int left) {
            this.stamp = stamp;
            this.left = left;
        }

        void accept(int kind, NativeApiClient.Response response) {
            // A stale reply returns without counting down, so an outdated batch never renders.
            if (!current(stamp)) return;
            rows[kind] = WorldbookPersonalEntry.searchRows(
                    kind, response, detailSession, api);
            // A null row counts as a failure, and the last reply to arrive renders the whole
            // batch.
            if (rows[kind] == null) failures++;
            if (--left == 0) showResults(this);
        }
    }

    private final class Cover {
        final View image;
        final View fallback;
        final String main;
        final String alternate;
        final BiConsumer<Bitmap, String> show;
        /**
         * Set once the visibility pass has requested this cover.
         */
        boolean started;

        Cover(View image, View fallback, String main, String alternate,
                BiConsumer<Bitmap, String> show) {
            this.image = image;
            this.fallback = fallback;
            this.main = main;
            this.alternate = alternate;
            this.show = show;
        }

        void load(String key, boolean alternateAttempt) {
            api.loadBitmap(key, bitmap -> {
                // Results are dropped after dismissal or once the view has left the window, for
                // example after reset.
                if (closed || !image.isAttachedToWindow()) return;
                if (bitmap != null) {
                    show.accept(bitmap, key);
                    fallback.setVisibility(View.GONE);
                } else if (!alternateAttempt && !alternate.isEmpty()
                        && !alternate.equals(key)) {
                    load(alternate, true);
                }
            });
        }
    }

    private final class Shimmer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Matrix gradientMatrix = new Matrix();
        private LinearGradient gradient;
        private ValueAnimator animator;
        private float progress;

        Shimmer(Context context) { super(context); }

        /**
         * The gradient spans 0.7 of the width centred on x = 0: bright, then faded, then bright.
         * onDraw moves it across the tile.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth,
                int oldHeight) {
            int bright = mix(surface, ink, 0.085);
            int fade = mix(surface, ink, 0.025);
            if (width > 0) {
                gradient = new LinearGradient(-width * 0.35f, 0,
                        width * 0.35f, 0, new int[] {bright, fade, bright}, null,
                        Shader.TileMode.CLAMP);
            }
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            animateIfVisible();
        }

        @Override protected void onDetachedFromWindow() {
            stop();
            super.onDetachedFromWindow();
        }

        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == VISIBLE) animateIfVisible();
            else stop();
        }

        private void animateIfVisible() {
            // The shimmer runs only while attached, in a visible window and with motion allowed.
            // Otherwise onDraw paints a flat fill.
            if (animator != null || !isAttachedToWindow()
                    || getWindowVisibility() != VISIBLE
                    || !RoleCardEffects.motion(getContext())) return;
            animator = ValueAnimator.ofFloat(0, 1)
                    .setDuration(1_430L);
            // The loop repeats until stop(), which runs when the view detaches or its window stops
            // being visible.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(value -> {
                progress = (float) value.getAnimatedValue();
                postInvalidateOnAnimation();
            });
            animator.start();
        }

        private void stop() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            int margin = dp(9);
            if (animator != null && gradient != null) {
                // The gradient shifts by width × (progress × 1.75 − 0.38), running from −0.38 to
                // 1.37 widths. The faded band therefore enters from off the left edge and leaves
                // past the right edge.
                gradientMatrix.setTranslate(width * (progress * 1.75f - 0.38f), 0);
                gradient.setLocalMatrix(gradientMatrix);
                paint.setShader(gradient);
            } else {
                paint.setShader(null);
                paint.setColor(mix(surface, ink, 0.085));
            }

            // Three rounded bars imitate a card: the art area down to 45dp from the bottom, a
            // title bar at 73% of the width and a subtitle bar at 54%.
            rect.set(margin, margin, width - margin,
                    height - dp(45));
            canvas.drawRoundRect(rect, dp(9), dp(9), paint);
            rect.set(margin, height - dp(33),
                    width * 0.73f, height - dp(24));
            canvas.drawRoundRect(rect, dp(4), dp(4), paint);
            rect.set(margin, height - dp(17),
                    width * 0.54f, height - dp(11));
            canvas.drawRoundRect(rect, dp(3), dp(3), paint);
        }
    }

    /** Blur-to-sharp reveal for newly shown cover art, at most two at a time. */
    private static final class ArtReveal
            extends AnimatorListenerAdapter
            implements View.OnAttachStateChangeListener {
        /**
         * Both fields are static, so the seen keys and the running count are shared by every
         * dialog and every tile.
         */
        private static final Set<String> seen = new LinkedHashSet<>();
        private static int running;
        private final View art;
        private final ValueAnimator motion = ValueAnimator.ofFloat(14, 0);

        private ArtReveal(View art) {
            this.art = art;
        }

        static void play(View art, String key) {
            // Only the first display of each image plays the reveal.
            if (!seen.add(key)) return;
            // The seen set is kept to 96 keys by dropping the oldest. A key is recorded before the
            // remaining checks, so an image skipped here gets no reveal on a later display either.
            while (seen.size() > 96) {
                Iterator<String> old = seen.iterator();
                old.next();
                old.remove();
            }
            // The reveal is skipped when two are already running, when the view lacks hardware
            // acceleration, is hidden, has no window focus or visible area, when motion is
            // disabled, or on a low-RAM device.
            if (running >= 2
                    || !art.isHardwareAccelerated() || !art.isShown()
                    || !art.hasWindowFocus() || !art.getGlobalVisibleRect(new Rect())
                    || !RoleCardEffects.motion(art.getContext())) return;
            ActivityManager activityManager =
                    art.getContext().getSystemService(ActivityManager.class);
            if (activityManager != null && activityManager.isLowRamDevice()) return;
            new ArtReveal(art).start();
        }

        private void start() {
            // The running count goes up here and back down in onAnimationEnd, which the Animator
            // also calls after cancel. A cancelled reveal therefore frees its slot and clears its
            // blur.
            running++;
            art.addOnAttachStateChangeListener(this);
            art.setRenderEffect(RenderEffect.createBlurEffect(14, 14, Shader.TileMode.CLAMP));
            motion.setDuration(700L);
            motion.setInterpolator(new DecelerateInterpolator());
            motion.addListener(this);
            motion.addUpdateListener(value -> {
                // The reveal stops if the art is hidden, loses focus or animators are turned off.
                // Below 0.5 the blur is removed instead of being drawn at a near-zero radius.
                if (!art.isShown() || !art.hasWindowFocus()
                        || !ValueAnimator.areAnimatorsEnabled()) {
                    motion.cancel();
                    return;
                }
                float blur = (float) value.getAnimatedValue();
                art.setRenderEffect(blur > .5f ? RenderEffect.createBlurEffect(
                        blur, blur, Shader.TileMode.CLAMP) : null);
            });
            motion.start();
        }

        @Override public void onAnimationEnd(Animator animation) {
            running--;
            art.setRenderEffect(null);
            art.removeOnAttachStateChangeListener(this);
        }

        @Override public void onViewAttachedToWindow(View view) {}

        /**
         * Detaching cancels the animation, which leads to onAnimationEnd cleaning up.
         */
        @Override public void onViewDetachedFromWindow(View view) {
            motion.cancel();
        }
    }
}
