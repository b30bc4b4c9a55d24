/*
 * Builds a guide section on a host surface: a feedback line, a presence row with a coloured dot,
 * and two buttons that each open a full-screen dialog, one for plugin install details and one for
 * a status check. Opening the install dialog fetches install metadata through NativeApiClient,
 * accepts URLs only when they match their commands, caches a success for 30 s and keeps the
 * built-in addresses after a failure or a 2.6 s timeout. setPresence and setFeedback store text
 * that the check dialog mirrors while it is open. Dialog-bound view fields are cleared on dismiss,
 * and dispose stops pending timeouts and makes late responses no-ops.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class NativeComputerBridgeGuide {
    /**
     * The array index doubles as the dialog kind: showDetail builds the install content for 0 and
     * the check content for any other index, and also uses the entry as title and close-button
     * description.
     */
    private static final String[] NAMES = {"插件下载", "使用检查"};
    private static final String HARNESS_DOWNLOAD_URL = "https://www.deepseek.com/harness/";
    private static final String SHORT_NAME = "dsh-xl";
    private static final String METADATA = "/api/public/mcp/computer-install";
    /**
     * Both default addresses stay in effect until a metadata response passes validSource;
     * selectedUrl picks between officialUrl and githubUrl.
     */
    private static final String DEFAULT_URL = "https://downloads.example/dsh-xl.tgz";
    private static final String DEFAULT_GITHUB_URL = "https://github.com/example-owner/example-repo/releases/download/dsh-v0.1.15/dsh-xl.tgz";
    private final Activity activity;
    private final Context context;
    private final NativeApiClient api;
    private final Runnable refresh;
    private final TextView feedback;
    private final TextView presenceDot;
    private final TextView presenceText;
    private final int bg;
    private final int panel;
    private final int ink;
    private final int accent;
    private final int muted;
    private final int border;
    private final int tint;
    /**
     * Bound to the main looper so the metadata timeout runs on the UI thread alongside the views
     * it updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a dialog exists; showDetail refuses to open a second one, and the
     * dismiss listener resets it.
     */
    private Dialog detail;
    private ScrollView detailPanel;
    private View origin;
    /**
     * closing marks an exit animation in progress so repeated hide requests and a late entry
     * animation are ignored; closed is set once by dispose and never cleared.
     */
    private boolean closing;
    private boolean closed;
    private boolean githubSelected;
    private boolean loading;
    /**
     * True after a failed or timed-out load; it selects the status message that tells the user the
     * current address can still be copied.
     */
    private boolean fallback;
    /**
     * Generation counter for metadata requests: each load captures its own number, and a response
     * whose number is no longer current is dropped.
     */
    private int metadataAttempt;
    /**
     * -1 means no successful load yet; otherwise holds the elapsedRealtime of the last success,
     * used for the 30 s cache window.
     */
    private long metadataUpdated = -1;
    private String officialUrl = DEFAULT_URL;
    private String githubUrl = DEFAULT_GITHUB_URL;
    private String tutorialUrl = "";
    private String presence = "正在检查电脑…";
    private String readiness = "";
    private TextView address;
    private TextView copyAddress;
    private TextView installStatus;
    private TextView tutorialControl;
    private TextView checkResult;
    /**
     * Fires when a metadata request takes too long, ending the load as a failure; finishMetadata
     * always removes it again.
     */
    private final Runnable timeout = () -> finishMetadata(false);

    NativeComputerBridgeGuide(Activity activity, NativePhonePages.Glass.Surface surface, NativeApiClient api,
                              Runnable refresh) {
        this.activity = activity;
        this.context = surface.c;
        this.api = api;
        this.refresh = refresh;
        bg = NativePhonePages.background();
        panel = NativePhonePages.panel();
        ink = NativePhonePages.textColor();
        accent = NativePhonePages.accent();
        // muted is ink moved 24% toward the panel colour, border is ink at 16% opacity, and tint
        // is the panel moved 13% toward the accent.
        muted = blend(ink, panel, .24f);
        border = alpha(ink, .16f);
        tint = blend(panel, accent, .13f);

        feedback = text("", 13, muted, false);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(View.GONE);
        add(surface.body, feedback, 4);

        LinearLayout presenceRow = new LinearLayout(context);
        presenceRow.setGravity(Gravity.CENTER_VERTICAL);
        presenceRow.setPadding(dp(4), dp(6), dp(4), dp(4));
        presenceDot = text("", 12, muted, false);
        presenceDot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        presenceRow.addView(presenceDot, new LinearLayout.LayoutParams(dp(8), dp(8)));
        presenceText = text(presence, 12, ink, true);
        LinearLayout.LayoutParams presenceParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        presenceParams.setMarginStart(dp(6));
        presenceRow.addView(presenceText, presenceParams);
        presenceText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(surface.body, presenceRow, 2);
        // The initial state is neither "online" nor "offline", so the dot starts in the amber
        // colour.
        setPresence("unknown", presence, "");

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Each button gets weight 1 inside the fixed 226dp row, so both share the width equally;
        // the copy to index keeps the value effectively final for the lambda.
        for (int i = 0; i < NAMES.length; i++) {
            int index = i;
            TextView action = action(NAMES[index], false, v -> showDetail(index, v));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (index > 0) params.setMarginStart(dp(8));
            actions.addView(action, params);
        }
        LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(dp(226), ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = dp(4);
        surface.body.addView(actions, actionsParams);
    }

    /**
     * value must be non-null; an empty string hides the line, and the same text is appended to the
     * check dialog result when that dialog is open.
     */
    void setFeedback(String value) {
        feedback.setText(value);
        feedback.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        updateCheck();
    }

    /**
     * Any state other than "online" or "offline" gets amber. The state is cached in the dot's tag
     * so the background drawable is rebuilt only when the state changes; label and detail are kept
     * for updateCheck. state must be non-null.
     */
    void setPresence(String state, String label, String detail) {
        int color = "online".equals(state) ? 0xff25b85a
                : "offline".equals(state) ? 0xffef5d66 : 0xffd99b2e;
        if (!state.equals(presenceDot.getTag())) {
            presenceDot.setTag(state);
            presenceDot.setBackground(shape(color, 8, 0));
        }
        presence = label;
        readiness = detail;
        if (!label.contentEquals(presenceText.getText())) presenceText.setText(label);
        updateCheck();
    }

    /**
     * Does nothing unless the check dialog is showing. Example: presence "A", readiness "" and
     * feedback "E" give "A\nE"; the text is set only when it differs, which avoids needless
     * live-region announcements.
     */
    private void updateCheck() {
        if (checkResult == null) return;
        String value = presence + (readiness.isEmpty() ? "" : "\n" + readiness);
        String error = feedback.getText().toString();
        if (!error.isEmpty()) value += "\n" + error;
        if (!value.contentEquals(checkResult.getText())) checkResult.setText(value);
    }

    /**
     * After this, showDetail returns early, pending and late metadata callbacks change nothing,
     * and dismissing an open dialog runs its listener that clears the view fields.
     */
    void dispose() {
        closed = true;
        handler.removeCallbacks(timeout);
        if (detail != null) detail.dismiss();
    }

    private int dp(int value) {
        return NativePhonePages.dp(context, value);
    }

    private boolean motion() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    private static int alpha(int color, float value) {
        // Replaces the alpha byte and keeps RGB; value is a 0–1 fraction, so .16 becomes
        // round(40.8) = 41, that is 0x29.
        return color & 0x00ffffff | Math.round(value * 255) << 24;
    }

    /**
     * Linear per-channel interpolation that returns an opaque colour; amount 0 gives first and 1
     * gives second. Example: red 0 to 255 at .24 gives round(61.2) = 61.
     */
    private static int blend(int first, int second, float amount) {
        return Color.rgb(Math.round(Color.red(first) + (Color.red(second) - Color.red(first)) * amount),
                Math.round(Color.green(first) + (Color.green(second) - Color.green(first)) * amount),
                Math.round(Color.blue(first) + (Color.blue(second) - Color.blue(first)) * amount));
    }

    /**
     * A stroke argument of 0 means no border, otherwise a 1dp border of that colour; the radius is
     * in dp.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private RippleDrawable ripple() {
        // The white rounded shape only masks the ripple to an 18dp-corner outline; the visible
        // colour is ink at 10% opacity.
        return new RippleDrawable(ColorStateList.valueOf(alpha(ink, .10f)), null, shape(0xffffffff, 18, 0));
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setLineSpacing(dp(2), 1f);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    /**
     * Adapts a Runnable to the click-listener overload so callers can pass method references
     * without a view argument.
     */
    private TextView action(String name, boolean posts, Runnable run) {
        return action(name, posts, v -> run.run());
    }

    /**
     * Builds a 48dp-minimum, focusable text button; posts switches the background to the tint
     * colour with an accent-mixed border instead of the plain background and border.
     */
    private TextView action(String name, boolean posts, View.OnClickListener run) {
        TextView view = text(name, 14, ink, true);
        view.setGravity(Gravity.CENTER);
        view.setMinimumHeight(dp(48));
        view.setPadding(dp(10), dp(8), dp(10), dp(8));
        view.setFocusable(true);
        // Reports the view as a Button to accessibility services, since a plain TextView would
        // otherwise be announced as text.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        view.setBackground(shape(posts ? tint : bg, 13, posts ? blend(border, accent, .26f) : border));
        view.setForeground(ripple());
        view.setOnClickListener(run);
        return view;
    }

    private void showDetail(int index, View source) {
        // Ignores the request after dispose, while any dialog exists, or when the activity is
        // finishing; origin is kept for the grow and shrink animations.
        if (closed || detail != null || activity.isFinishing()) return;
        origin = source;
        Dialog created = new Dialog(context) {
            @Override
            public void onBackPressed() {
                hideDetail();
            }
        };
        detail = created;
        created.requestWindowFeature(Window.FEATURE_NO_TITLE);
        created.setCancelable(false);

        FrameLayout root = new FrameLayout(context);
        // Pads the root by 14dp plus system-bar, cutout and keyboard insets, so the centred panel
        // stays clear of them once the window stops fitting system windows.
        root.setOnApplyWindowInsetsListener((layout, insets) -> {
            Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            layout.setPadding(dp(14) + value.left, dp(14) + value.top,
                    dp(14) + value.right, dp(14) + value.bottom);
            return insets;
        });
        // Full-size transparent layer behind the panel: a tap outside the panel lands here and
        // closes the dialog; it is hidden from accessibility because the close button covers that
        // action.
        View layer = new View(context);
        layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        layer.setOnClickListener(v -> hideDetail());
        root.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView panelView = new ScrollView(context);
        panelView.setFillViewport(false);
        panelView.setBackground(shape(panel, 24, border));
        panelView.setClipToOutline(true);
        panelView.setElevation(dp(12));
        // Panel width is the smaller of 500dp and screen width minus 32dp, but at least 180dp; on
        // a 360dp-wide screen that is 328dp.
        int width = Math.min(dp(500), activity.getResources().getDisplayMetrics().widthPixels - dp(32));
        root.addView(panelView, new FrameLayout.LayoutParams(
                Math.max(dp(180), width), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        detailPanel = panelView;

        LinearLayout body = column();
        body.setPadding(dp(16), dp(12), dp(16), dp(16));
        panelView.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(NAMES[index], 20, ink, true);
        title.setAccessibilityHeading(true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = action("×", false, this::hideDetail);
        close.setContentDescription("关闭" + NAMES[index]);
        header.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        add(body, header, 0);

        if (index == 0) buildInstall(body);
        else buildCheck(body);

        created.setContentView(root);
        // Clears every dialog-bound reference so updateCheck and updateMetadataViews stop touching
        // detached views and showDetail can open a new dialog.
        created.setOnDismissListener(ignored -> {
            detail = null;
            detailPanel = null;
            closing = false;
            address = null;
            copyAddress = null;
            installStatus = null;
            tutorialControl = null;
            checkResult = null;
            origin = null;
        });
        Window window = created.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Window animations are turned off because the panel animates itself from the origin
            // button.
            window.setWindowAnimations(0);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(.44f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // The panel starts transparent only when animators are enabled; otherwise it would stay
        // invisible, since the post below then just sets alpha 1.
        if (motion()) panelView.setAlpha(0);
        created.show();
        // Done after show so the window exists; full-screen layout with decor not fitting system
        // windows makes the root inset listener do the padding.
        if (window != null) {
            window.setDecorFitsSystemWindows(false);
            window.setLayout(-1, -1);
        }
        // Posted so the panel is laid out and its size is known for offset; skipped if this dialog
        // was replaced or is already closing.
        panelView.post(() -> {
            if (detail == created && !closing) {
                if (motion()) {
                    positionAtOrigin(panelView);
                    panelView.animate().alpha(1).translationX(0).translationY(0)
                            .scaleX(1).scaleY(1).setDuration(235).start();
                } else panelView.setAlpha(1);
            }
        });
        // The install dialog starts a metadata load, while the check dialog runs the host's
        // refresh callback.
        if (index == 0) loadMetadata();
        else refresh.run();
    }

    /**
     * Returns the translation that centres target over origin in screen space. Example: origin at
     * x 100 and width 200, target width 300 and left 30, container at x 0, gives 100 − 50 − 0 − 30
     * = 20.
     */
    private float[] offset(View target) {
        int[] original = new int[2];
        int[] container = new int[2];
        origin.getLocationOnScreen(original);
        ((View) target.getParent()).getLocationOnScreen(container);
        float x = original[0] + (origin.getWidth() - target.getWidth()) / 2f
                - container[0] - target.getLeft();
        float y = original[1] + (origin.getHeight() - target.getHeight()) / 2f
                - container[1] - target.getTop();
        return new float[]{x, y};
    }

    /**
     * Scale at which the panel appears to shrink into the origin, capped at .72; a zero target
     * size falls back to .24. Example: 113 / 328 ≈ .34.
     */
    private float originScale(int originSize, int targetSize) {
        return targetSize > 0 ? Math.min(.72f, originSize / (float) targetSize) : .24f;
    }

    private void positionAtOrigin(View target) {
        float[] value = offset(target);
        target.setTranslationX(value[0]);
        target.setTranslationY(value[1]);
        target.setScaleX(originScale(origin.getWidth(), target.getWidth()));
        target.setScaleY(originScale(origin.getHeight(), target.getHeight()));
    }

    private void hideDetail() {
        // Runs at most once per dialog. Without animation, before layout, or when origin is gone
        // or detached, it dismisses immediately; otherwise it dismisses after the shrink, and only
        // if the same dialog is still current.
        if (closing || detail == null) return;
        closing = true;
        Dialog current = detail;
        View target = detailPanel;
        if (!motion() || !target.isLaidOut() || origin == null || !origin.isAttachedToWindow()) {
            current.dismiss();
            return;
        }
        // Cancels a running entry animation so the exit starts from the panel's current position.
        target.animate().cancel();
        float[] value = offset(target);
        target.animate().alpha(0).translationX(value[0]).translationY(value[1])
                .scaleX(originScale(origin.getWidth(), target.getWidth()))
                .scaleY(originScale(origin.getHeight(), target.getHeight())).setDuration(155)
                .withEndAction(() -> {
                    if (detail == current) current.dismiss();
                }).start();
    }

    /**
     * Monospace, selectable text so a URL can be copied by hand when clipboard access fails; the
     * simple break strategy wraps long URLs without rebalancing lines.
     */
    private TextView selectable(String value) {
        TextView view = text(value, 13, ink, false);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextIsSelectable(true);
        view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        view.setBackground(shape(bg, 12, border));
        view.setPadding(dp(10), dp(9), dp(10), dp(9));
        return view;
    }

    private String selectedUrl() {
        return githubSelected ? githubUrl : officialUrl;
    }

    private RadioButton installSource(String name) {
        RadioButton button = new RadioButton(context);
        // Generated ids let RadioGroup track the checked button; the tint shows accent when
        // checked and muted otherwise.
        button.setId(View.generateViewId());
        button.setText(name);
        button.setTextSize(13);
        button.setTextColor(ink);
        button.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{accent, muted}));
        button.setMinHeight(dp(46));
        button.setPadding(dp(4), dp(3), dp(6), dp(3));
        button.setBackground(shape(bg, 13, border));
        button.setForeground(ripple());
        return button;
    }

    /**
     * Assigns address, copyAddress, installStatus and tutorialControl, which updateMetadataViews
     * reads; the tutorial button appears only when tutorialUri accepts the loaded URL.
     */
    private void buildInstall(LinearLayout body) {
        BindingCard hero = new BindingCard(context);
        add(body, hero, 10);
        add(hero, text("在电脑的 DeepSeek Harness → 添加插件中输入下方短名称。"
                + "登录星灵 AI 并授权后，设备会自动显示。", 14, muted, false), 0);
        TextView status = text("点击短名称即可复制", 12, muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        TextView button = action(SHORT_NAME, false, () -> copy("短名称", SHORT_NAME, status));
        button.setContentDescription("复制短名称 " + SHORT_NAME);
        button.setTextColor(Color.WHITE);
        button.setTextSize(34);
        button.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        button.setMinimumHeight(dp(64));
        button.setBackground(shape(0xff171719, 15, 0xff3c3c43));
        button.setForeground(new RippleDrawable(
                ColorStateList.valueOf(0x26ffffff), null, shape(0xffffffff, 15, 0)));
        add(hero, button, 10);
        add(hero, status, 5);
        tutorialControl = action("查看视频教程", false, this::openTutorial);
        add(body, tutorialControl, 9);
        LinearLayout fallbackSection = disclosure(body, "备用安装地址");
        add(fallbackSection, text("短名称安装的版本较旧时，任选官网或 GitHub 地址，"
                + "在电脑插件管理中粘贴。", 13, muted, false), 0);
        RadioGroup sources = new RadioGroup(context);
        sources.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton official = installSource("星灵 AI 官网");
        RadioButton github = installSource("GitHub");
        RadioGroup.LayoutParams officialParams = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        officialParams.setMarginEnd(dp(8));
        sources.addView(official, officialParams);
        sources.addView(github, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // githubSelected outlives the dialog, so reopening restores the earlier choice; this check
        // runs before the listener is attached, so it triggers no callback.
        sources.check(githubSelected ? github.getId() : official.getId());
        add(fallbackSection, sources, 8);

        address = selectable(selectedUrl());
        add(fallbackSection, address, 8);
        installStatus = text("", 12, muted, false);
        installStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        copyAddress = action("复制安装地址", false, () -> copy("安装地址", selectedUrl(), installStatus));
        add(fallbackSection, copyAddress, 6);
        add(fallbackSection, installStatus, 4);
        sources.setOnCheckedChangeListener((group, id) -> {
            // Any id other than the alternate button's counts as the official source;
            // updateMetadataViews then shows the newly selected URL.
            githubSelected = id == github.getId();
            updateMetadataViews();
        });

        LinearLayout harnessDownload = disclosure(body, "DeepSeek Harness 官方下载");
        TextView harnessStatus = text("只复制，不在手机打开。", 12, muted, false);
        harnessStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        TextView download = action(HARNESS_DOWNLOAD_URL, false,
                () -> copy("下载地址", HARNESS_DOWNLOAD_URL, harnessStatus));
        download.setContentDescription("复制 DeepSeek Harness 官方下载地址");
        download.setTextSize(13);
        add(harnessDownload, download, 0);
        add(harnessDownload, harnessStatus, 6);
        // Syncs the new views with the current loading and fallback state before showDetail calls
        // loadMetadata.
        updateMetadataViews();
    }

    /**
     * Returns a collapsed content column placed below its header; the empty Runnable is only a
     * placeholder, since the click listener is replaced right after to toggle visibility, the sign
     * and the spoken state.
     */
    private LinearLayout disclosure(LinearLayout parent, String title) {
        LinearLayout content = column();
        content.setPadding(dp(3), dp(4), dp(3), dp(5));
        content.setVisibility(View.GONE);
        TextView header = action(title + "  ＋", false, () -> {
        });
        header.setOnClickListener(view -> {
            boolean opening = content.getVisibility() != View.VISIBLE;
            content.setVisibility(opening ? View.VISIBLE : View.GONE);
            header.setText(title + (opening ? "  −" : "  ＋"));
            header.setContentDescription(title + (opening ? "，已展开" : "，已折叠"));
        });
        header.setContentDescription(title + "，已折叠");
        add(parent, header, 8);
        add(parent, content, 4);
        return content;
    }

    private void buildCheck(LinearLayout body) {
        // Assigning checkResult is what lets updateCheck write into it; the retry button runs the
        // same refresh callback used on open.
        checkResult = text("", 14, ink, true);
        checkResult.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(body, checkResult, 10);
        updateCheck();
        add(body, text("未显示设备：确认电脑插件已登录同一星灵 AI 账号并完成授权。\n"
                + "电脑在线不代表直连就绪。按设备下方的状态检查电脑端个人聊天开关、"
                + "Harness 工作区或 DeepSeek 登录。", 14, muted, false), 10);
        add(body, action("重新检查", false, refresh), 12);
    }

    /**
     * Builds the exact command text a server-supplied install URL must come with; validSource
     * compares against it.
     */
    private static String command(String url) {
        return "dsh plugin --profile web add --save-exact \"" + url + "\"";
    }

    /**
     * Accepts only URLs of at most 1000 chars, https with a lowercase host of letters, digits,
     * dots and hyphens, and an optional path without query or fragment, whose paired command
     * equals command(url). An empty URL fails the pattern.
     */
    private static boolean validSource(String url, String command) {
        return url.length() <= 1000 && url.matches("https://[a-z0-9.-]+(?:/[a-zA-Z0-9/._~+@-]*)?")
                && command(url).equals(command);
    }

    private void loadMetadata() {
        // Without an API client nothing loads and the built-in addresses stay in use.
        if (api == null) return;
        // A load in flight or a success less than 30 s ago only refreshes the views; failures
        // leave no timestamp, so the next open retries.
        if (loading || (metadataUpdated >= 0
                && SystemClock.elapsedRealtime() - metadataUpdated < 30_000L)) {
            updateMetadataViews();
            return;
        }
        loading = true;
        fallback = false;
        updateMetadataViews();
        // The timeout is armed before the request, and the generation is bumped so an older
        // response can no longer match.
        handler.postDelayed(timeout, 2_600L);
        int generation = ++metadataAttempt;
        api.get(METADATA, response -> {
            // Drops the response after dispose, after the timeout already ended this load, or when
            // a newer load has started.
            if (closed || !loading || generation != metadataAttempt) return;
            String url = response.data == null ? "" : response.data.optString("install_url", "");
            // A valid official URL is required; on failure the previous addresses remain and the
            // views show the fallback message.
            if (!response.isSuccessful() || response.data == null
                    || !validSource(url, response.data.optString("install_command"))) {
                finishMetadata(false);
                return;
            }
            officialUrl = url;
            String github = response.data.optString("github_install_url", "");
            // The alternate URL is optional: when it is missing or invalid, the previous value is
            // kept and the load still succeeds.
            if (validSource(github, response.data.optString("github_install_command"))) {
                githubUrl = github;
            }
            // Stored as sent; tutorialUri does the filtering before it is shown or opened.
            tutorialUrl = response.data.optString("tutorial_url", "");
            metadataUpdated = SystemClock.elapsedRealtime();
            finishMetadata(true);
        });
    }

    /**
     * Removes the timeout whichever path ends the load first; after dispose the state is left
     * untouched.
     */
    private void finishMetadata(boolean success) {
        handler.removeCallbacks(timeout);
        if (closed) return;
        loading = false;
        fallback = !success;
        updateMetadataViews();
    }

    private Uri tutorialUri() {
        // Returns null for an empty URL, one over 1000 chars, a non-https scheme, a missing host
        // or one carrying user info, which hides the tutorial button.
        if (tutorialUrl.isEmpty() || tutorialUrl.length() > 1000) return null;
        Uri uri = Uri.parse(tutorialUrl);
        return "https".equals(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost())
                && uri.getUserInfo() == null ? uri : null;
    }

    private void updateMetadataViews() {
        // address, copyAddress and installStatus are set together in buildInstall and cleared
        // together on dismiss, so checking address covers all three. Copying is disabled and
        // dimmed while loading so a stale address is not copied.
        if (address != null) {
            address.setText(selectedUrl());
            copyAddress.setEnabled(!loading);
            copyAddress.setAlpha(loading ? .6f : 1);
            installStatus.setText(loading ? "正在读取安装配置…"
                    : fallback ? "暂时无法更新配置，仍可复制当前地址。" : "");
        }
        if (tutorialControl != null) {
            tutorialControl.setVisibility(tutorialUri() == null ? View.GONE : View.VISIBLE);
        }
    }

    private void copy(String label, String value, TextView status) {
        // The status line is made visible first. Success text depends on the value: harness URL,
        // short name, or anything else. A missing clipboard service or a SecurityException falls
        // through to the failure message, which suggests long-pressing only for the address shown
        // in the selectable view.
        status.setVisibility(View.VISIBLE);
        boolean harness = HARNESS_DOWNLOAD_URL.equals(value);
        try {
            ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                manager.setPrimaryClip(ClipData.newPlainText("DeepSeek " + label, value));
                status.setText(harness ? "已复制下载地址，请在电脑浏览器中粘贴打开。"
                        : SHORT_NAME.equals(value) ? "已复制 " + SHORT_NAME + "，请在电脑的插件管理中粘贴。"
                        : "已复制" + label + "，请在电脑上使用。");
                return;
            }
        } catch (SecurityException ignored) {
        }
        status.setText(harness || SHORT_NAME.equals(value)
                ? "无法访问剪贴板，请重试。" : "无法自动复制，请长按上方内容手动复制。");
    }

    private void openTutorial() {
        Uri uri = tutorialUri();
        if (uri != null) openExternal(uri, "无法打开视频教程，请检查浏览器设置。");
    }

    /**
     * The browsable category limits the target to apps that accept links; no handler or a security
     * refusal shows the failure toast instead of crashing.
     */
    private void openExternal(Uri uri, String failure) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException error) {
            Toast.makeText(context, failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hero card that draws a rotating accent glow along its border while on screen and tilts
     * toward the finger with a radial light under it.
     */
    private final class BindingCard extends LinearLayout {
        private final RectF outline = new RectF();
        private final Rect viewport = new Rect();
        /**
         * Scrolling can move the card in or out of view, so each scroll re-runs the visibility
         * check that starts or stops the sweep.
         */
        private final ViewTreeObserver.OnScrollChangedListener visibilityOnScroll = this::sweepIfVisible;
        private final Paint beam = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        /**
         * One full turn every 12 s, linear and endless; each frame stores the angle and requests a
         * redraw for dispatchDraw.
         */
        private final ValueAnimator sweep = ValueAnimator.ofFloat(0, 360);
        private SweepGradient perimeter;
        private boolean visible;
        private boolean pressed;
        private float angle;

        BindingCard(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(dp(14), dp(14), dp(14), dp(14));
            setBackground(shape(tint, 22, border));
            setClipToOutline(true);
            setWillNotDraw(false);
            // A large camera distance keeps the small rotationX and rotationY tilt from looking
            // distorted.
            setCameraDistance(dp(1_700));
            beam.setStyle(Paint.Style.STROKE);
            beam.setStrokeWidth(dp(2));
            sweep.setDuration(12_000);
            sweep.setRepeatCount(ValueAnimator.INFINITE);
            sweep.setInterpolator(new LinearInterpolator());
            sweep.addUpdateListener(animation -> {
                angle = (float) animation.getAnimatedValue();
                postInvalidateOnAnimation();
            });
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            float inset = dp(1);
            // The outline is inset 1dp so the 2dp stroke stays inside the clipped rounded
            // background; the gradient is clear for its first 70%, peaks at 84% and fades back
            // out.
            outline.set(inset, inset, width - inset, height - inset);
            perimeter = new SweepGradient(width * .5f, height * .5f,
                    new int[]{0x00000000, 0x00000000, alpha(accent, .62f), 0x00000000},
                    new float[]{0f, .70f, .84f, 1f});
            sweepIfVisible();
        }

        private void sweepIfVisible() {
            // The sweep runs only when aggregated-visible, the window has focus, animators are on
            // and part of the card is on screen; in any other case it is cancelled so no frames
            // are drawn needlessly.
            if (visible && hasWindowFocus() && motion() && getGlobalVisibleRect(viewport)) {
                if (!sweep.isStarted()) sweep.start();
            } else sweep.cancel();
        }

        @Override
        public void onVisibilityAggregated(boolean aggregated) {
            super.onVisibilityAggregated(aggregated);
            visible = aggregated;
            sweepIfVisible();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            sweepIfVisible();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnScrollChangedListener(visibilityOnScroll);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnScrollChangedListener(visibilityOnScroll);
            sweep.cancel();
            animate().cancel();
            super.onDetachedFromWindow();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            handlePoint(event);
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchHoverEvent(MotionEvent event) {
            handlePoint(event);
            return super.dispatchHoverEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }

        private void handlePoint(MotionEvent event) {
            int action = event.getActionMasked();
            // Lift, cancel, hover exit, or animators turned off all end the effect, easing the
            // tilt back to flat only if it was active.
            if (!motion() || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_HOVER_EXIT) {
                if (pressed) {
                    pressed = false;
                    animate().rotationX(0).rotationY(0).setDuration(165).start();
                    invalidate();
                }
                return;
            }
            // Skipped before layout to avoid dividing by a zero size. The point is clamped to the
            // card, so the tilt stays within ±2.5°; a touch at the right edge gives rotationY (1 −
            // .5) × 5 = 2.5.
            if (getWidth() <= 0 || getHeight() <= 0) return;
            float x = Math.max(0, Math.min(getWidth(), event.getX()));
            float y = Math.max(0, Math.min(getHeight(), event.getY()));
            pressed = true;
            light.setShader(new RadialGradient(x, y, dp(126),
                    alpha(accent, .24f), alpha(accent, 0), Shader.TileMode.CLAMP));
            // Cancels the release animation so a new touch takes over at once.
            animate().cancel();
            setRotationY((x / getWidth() - .5f) * 5f);
            setRotationX((.5f - y / getHeight()) * 5f);
            postInvalidateOnAnimation();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // onDraw runs before the children are drawn, so the glow fills the card behind its
            // content.
            if (pressed) canvas.drawRect(0, 0, getWidth(), getHeight(), light);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Drawn after the children so the border effects sit on top; the 21dp radius matches
            // the 22dp background corner after the 1dp inset.
            super.dispatchDraw(canvas);
            float radius = dp(21);
            if (sweep.isStarted() && perimeter != null) {
                matrix.setRotate(angle, getWidth() * .5f, getHeight() * .5f);
                perimeter.setLocalMatrix(matrix);
                beam.setShader(perimeter);
                canvas.drawRoundRect(outline, radius, radius, beam);
            }
            if (pressed) {
                // Reusing the beam with the light shader brightens the border nearest the finger;
                // the shader is set again each frame, so the sweep gradient is not affected.
                beam.setShader(light.getShader());
                canvas.drawRoundRect(outline, radius, radius, beam);
            }
        }
    }
}
