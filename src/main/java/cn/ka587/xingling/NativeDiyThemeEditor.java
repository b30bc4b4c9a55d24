/*
 * Builds the app's theme settings page and a full-screen editor for a custom chat look. `settings`
 * assembles a scrolling page with a collapsible list of preset palettes and a card that opens the
 * editor. The editor is a dialog holding a live chat preview, five collapsible sections of colour,
 * slider and switch controls, and a footer that saves or reverts. Every control writes into one
 * draft config through `set`, which marks it dirty, delays a save by 350 ms and merges preview
 * refreshes into the next animation frame. Picked photos return through the static
 * `onPhotoResult`, which finds the open editor through a weak reference and imports the file on a
 * worker thread.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.ka587.xingling.NativeDiyChatTheme.Config;
import cn.ka587.xingling.NativeDiyChatTheme.Key;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * An instance is created only from the custom card's click handler and opened straight away; the
 * static members serve the settings page and the activity-result callback, which exist with or
 * without an open editor.
 */
final class NativeDiyThemeEditor {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Request code passed to startActivityForResult and checked again in onPhotoResult; a picked
     * image reaches the editor only if the activity's result is handed to onPhotoResult.
     */
    private static final int PICK_PHOTO = 27602;
    private static final int ACTION_SIZE = 48; // 可点击图标与空占位必须同宽，标题才能居中。
    private static final int ICON_SMALL = 16;
    private static final int ICON_STANDARD = 22;
    private static final int ICON_EMBLEM = 26;
    /**
     * SECTIONS, DESCRIPTIONS and SECTION_ICONS are parallel arrays indexed by section, `content`
     * and `toggles` are sized from SECTIONS.length, and buildContent fills content[0] to
     * content[4] by fixed index, so adding a section means extending all three arrays and
     * buildContent together.
     */
    private static final String[] SECTIONS = {
            "消息气泡", "文字与输入框", "聊天背景", "聊天顶部", "按钮外观"
    };
    private static final String[] DESCRIPTIONS = {
            "双方气泡颜色与不透明度", "字色、字号与输入框形状", "渐变、图片模糊与背景质感",
            "纯色、渐变、磨砂与玻璃", "聊天按钮底色的可见度"
    };
    private static final NativeDiyThemeIcon[] SECTION_ICONS = {
            NativeDiyThemeIcon.BUBBLES, NativeDiyThemeIcon.TYPE, NativeDiyThemeIcon.WALLPAPER,
            NativeDiyThemeIcon.HEADER, NativeDiyThemeIcon.BUTTONS
    };
    /**
     * The index into this array is the value stored under Key.SHAPE; index 3, the custom entry, is
     * the only one that reveals the radius slider in renderShape.
     */
    private static final String[] SHAPES = {"圆角", "直角", "仿微信", "自定圆角"};
    /**
     * Lets the static onPhotoResult reach the editor whose dialog is open without keeping a closed
     * editor reachable. It is set in open and cleared on dismiss only while it still points at
     * that same editor, so a newer editor's entry is never wiped by an older one closing.
     */
    private static WeakReference<NativeDiyThemeEditor> showing = new WeakReference<>(null);
    /**
     * Static, so the preset list keeps its expanded or collapsed state when the settings page is
     * built again in the same process.
     */
    private static boolean presetsOpen;

    /**
     * Builds the settings page and wraps it in a Screen; the click handlers capture `context` and
     * `app`, so preset choices and the editor card stay bound to the caller that built the page.
     */
    static NativeThemeView.Screen settings(Context context, NativeThemeView.Actions app) {
        final Skin sk = new Skin(context);
        LinearLayout root = sk.column();
        root.setBackgroundColor(sk.page);
        // Only navigation-bar and cutout insets are applied here and the top padding stays 0; the
        // insets are returned as received rather than consumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets safe = insets.getInsets(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            padInsets(v, safe.left, 0, safe.right, safe.bottom);
            return insets;
        });
        LinearLayout head = sk.row();
        sk.pad(head, 8, 7);
        head.addView(sk.iconAction(NativeDiyThemeIcon.BACK, "返回设置",
                app::close), sk.actionSize());
        TextView title = sk.label("软件主题", 19, sk.ink, true);
        title.setGravity(Gravity.CENTER);
        title.setAccessibilityHeading(true);
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        // 占位控件与返回按钮同宽，标题才能在两边留白后精确居中。
        head.addView(new View(context), new LinearLayout.LayoutParams(sk.dp(48), 1));
        root.addView(head);

        ScrollView scroll = sk.scroll();
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        LinearLayout body = sk.column();
        body.setPadding(sk.dp(16), sk.dp(14), sk.dp(16), sk.dp(24));
        scroll.addView(body);

        body.addView(sk.label("外观设置", 13, sk.muted, true));
        LinearLayout preset = sk.column();
        preset.setBackground(sk.card(18));
        sk.block(body, preset, 8);
        LinearLayout presetHead = sk.row();
        sk.pad(presetHead, 14, 9);
        presetHead.setMinimumHeight(sk.dp(64));
        presetHead.setBackground(NativeDiyChatStyle.press(context,
                null, sk.ink, 18));
        presetHead.setFocusable(true);
        presetHead.setScreenReaderFocusable(true);
        preset.addView(presetHead);
        presetHead.addView(sk.badge(NativeDiyThemeIcon.LAYERS, false),
                new LinearLayout.LayoutParams(sk.dp(36), sk.dp(36)));
        LinearLayout presetText = sk.column();
        presetText.addView(sk.label("系统主题", 17, sk.ink, true));
        presetText.addView(sk.label("8 款预设 · " + sk.palette.label, 12, sk.muted, false));
        LinearLayout.LayoutParams presetTextP = new LinearLayout.LayoutParams(0, WRAP, 1);
        presetTextP.setMarginStart(sk.dp(10));
        presetHead.addView(presetText, presetTextP);
        // Shows the expand/collapse word; it is hidden from accessibility because the head row
        // already reports the same state through setStateDescription in `refresh`.
        TextView current = sk.label("", 13, sk.accentText, true);
        current.setGravity(Gravity.CENTER);
        current.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        presetHead.addView(current);
        ImageView toggle = sk.glyph(NativeDiyThemeIcon.CHEVRON_DOWN, sk.accentText, ICON_SMALL);
        LinearLayout.LayoutParams toggleP = new LinearLayout.LayoutParams(sk.dp(20), sk.dp(20));
        toggleP.setMarginStart(sk.dp(4));
        presetHead.addView(toggle, toggleP);

        LinearLayout presetBody = sk.column();
        presetBody.setPadding(sk.dp(10), 0, sk.dp(10), sk.dp(10));
        preset.addView(presetBody);
        // Each preset's id is compared with this once at build time to mark the active row; the
        // rows are not re-marked here after a click.
        String selected = NativeTheme.selectedId(context);
        for (NativeTheme.Palette option : NativeTheme.presets()) {
            boolean active = option.id.equals(selected);
            LinearLayout item = sk.row();
            sk.pad(item, 9, 5);
            item.setMinimumHeight(sk.dp(52));
            item.setBackground(NativeDiyChatStyle.press(context,
                    NativeDiyChatStyle.shape(context, active ? sk.soft : sk.card, 12, 0),
                    sk.ink, 12));
            sk.block(presetBody, item, 5);
            View swatch = new View(context);
            // With three evenly spaced stops, the background colour fills the first half of the
            // diagonal and only the second half blends into the accent, so the swatch reads mainly
            // as the page colour.
            GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{option.background, option.background, option.accent});
            fill.setCornerRadius(sk.dp(9));
            fill.setStroke(sk.dp(1), sk.line);
            swatch.setBackground(fill);
            item.addView(swatch, new LinearLayout.LayoutParams(sk.dp(36), sk.dp(36)));
            LinearLayout.LayoutParams swatchP = new LinearLayout.LayoutParams(0, WRAP, 1);
            swatchP.setMarginStart(sk.dp(12));
            item.addView(sk.label(option.label, 15, sk.ink, active), swatchP);
            item.addView(sk.label(active ? "当前预设" : "选择", 12, active ? sk.accentText : sk.muted, active));
            item.setOnClickListener(v -> {
                // 先停用自定义主题，成功后再切换到所选预设。
                if (NativeDiyChatTheme.disable(context)) {
                    app.apply(option.id);
                } else {
                    toast(context, "无法退出自定义主题，请重试");
                }
            });
        }
        // Applies presetsOpen to the list's visibility, the label, the chevron rotation and the
        // accessibility state; running it once during build restores the last state when the page
        // is built again.
        Runnable refresh = () -> {
            presetBody.setVisibility(presetsOpen ? View.VISIBLE : View.GONE);
            current.setText(presetsOpen ? "收起" : "展开");
            toggle.setRotation(presetsOpen ? 180 : 0);
            presetHead.setStateDescription(presetsOpen ? "已展开" : "已折叠");
        };
        presetHead.setOnClickListener(v -> {
            presetsOpen = !presetsOpen;
            refresh.run();
        });
        refresh.run();

        sk.block(body, sk.label("个性化", 13, sk.muted, true), 23);
        LinearLayout custom = sk.row();
        sk.pad(custom, 14, 17);
        custom.setMinimumHeight(sk.dp(94));
        GradientDrawable customFill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{sk.soft, sk.card});
        customFill.setCornerRadius(sk.dp(20));
        // The border is blended 32% from the line colour toward the accent text colour, so this
        // card stands out from the plain cards around it.
        customFill.setStroke(sk.dp(1), NativeDiyChatTheme.mix(sk.line, sk.accentText, 0.32f));
        custom.setBackground(NativeDiyChatStyle.press(context,
                customFill, sk.accentText, 20));
        sk.block(body, custom, 8);
        custom.setFocusable(true);
        custom.setScreenReaderFocusable(true);
        custom.addView(sk.badge(NativeDiyThemeIcon.PALETTE, true),
                new LinearLayout.LayoutParams(sk.dp(46), sk.dp(46)));
        LinearLayout customText = sk.column();
        customText.addView(sk.label("自定义主题", 18, sk.ink, true));
        TextView customHint = sk.label("", 13, sk.muted, false);
        customText.addView(customHint);
        LinearLayout.LayoutParams customTextP = new LinearLayout.LayoutParams(0, WRAP, 1);
        customTextP.setMarginStart(sk.dp(12));
        custom.addView(customText, customTextP);
        custom.addView(sk.glyph(NativeDiyThemeIcon.CHEVRON_END, sk.accentText, ICON_SMALL),
                new LinearLayout.LayoutParams(sk.dp(24), sk.dp(24)));
        // Reads the active config each time it runs; the same Runnable is handed to the editor as
        // statusChanged, so the hint updates after apply, disable and dismiss.
        Runnable refreshCustom = () -> customHint.setText(NativeDiyChatTheme.active(context) != null
                ? "已应用 · 点击继续编辑" : "DIY 聊天外观 · 实时预览");
        refreshCustom.run();
        custom.setOnClickListener(v -> {
            // The editor needs an Activity for its dialogs and for startActivityForResult; with
            // any other context the card does nothing when tapped.
            if (context instanceof Activity) {
                new NativeDiyThemeEditor((Activity) context, refreshCustom).open();
            }
        });

        sk.block(body, sk.label("主题和背景图片仅保存在这台手机。", 12, sk.muted, false), 14);
        NativeCardAppearance.attach(body);
        NativeLauncherIconEditor.attach(body);
        return new NativeThemeView.Screen(root, context, null, null, null);
    }

    private final Activity activity;
    private final Skin ui;
    private final Runnable statusChanged;
    /**
     * Main-thread handler that carries the delayed save and brings photo-import results back from
     * the worker thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single Runnable instance so removeCallbacks can cancel a pending save before a new
     * one is posted.
     */
    private final Runnable persist = this::saveDraft;
    /**
     * Working copy edited by every control. It is replaced as a whole when the user restores
     * defaults, and because each control reads its start value from the draft only when built,
     * buildPanels must run again after that.
     */
    private NativeDiyChatTheme.Config draft;
    private Dialog editor;
    private Dialog full;
    /**
     * Whether the keyboard is showing in the editor dialog, fed by the inset listener; resize
     * reads it to hide the footer and the preview heading when little height is left.
     */
    private boolean editorIme;
    private LinearLayout scene;
    private LinearLayout workspace;
    private LinearLayout previewColumn;
    private ScrollView scroll;
    private LinearLayout panels;
    private LinearLayout footer;
    private ChatPreview mini;
    private LinearLayout previewHeading;
    private ChatPreview enlarged;
    private TextView headStatus;
    private TextView issue;
    private TextView secondary;
    private TextView apply;
    /**
     * True while a refresh is posted for the next animation frame, so a burst of slider events
     * within one frame produces a single refresh.
     */
    private boolean queued;
    /**
     * Set on every draft change and cleared only after the draft is stored successfully, so
     * saveDraft skips the write when nothing changed since the last one.
     */
    private boolean dirty;
    private final LinearLayout[] content = new LinearLayout[SECTIONS.length];
    private final ImageView[] toggles = new ImageView[SECTIONS.length];
    /**
     * Index of the expanded section, or -1 when all are collapsed; the int default of 0 means the
     * first section starts open.
     */
    private int openPanel;
    /**
     * Current workspace orientation; resize replaces layout params only when the wide-layout
     * decision flips, not on every layout pass.
     */
    private boolean horizontal;
    /**
     * True while a photo import runs on the worker thread; choosePhoto and importImage return
     * early, and refresh disables the apply and photo buttons.
     */
    private boolean importing;
    private LinearLayout photoEffects;
    /**
     * At most one colour editor is visible at a time; it is closed when another opens, when its
     * section changes, or when a switch hides the group containing it.
     */
    private LinearLayout openedColor;
    private TextView photoAction;
    private TextView photoRemove;
    /**
     * Both previews read and write these two strings, so text typed or sent in one preview appears
     * in the other.
     */
    private String sample = "输入内容";
    private String sentSample = "喜欢现在的配色。";
    /**
     * Name of the photo just replaced in the draft; it is handed to forgetIfUnused only after a
     * draft without it has been stored, then reset to empty.
     */
    private String pendingUnused = "";

    private NativeDiyThemeEditor(Activity activity, Runnable statusChanged) {
        this.activity = activity;
        ui = new Skin(activity);
        this.statusChanged = statusChanged;
        // The draft is loaded once here; later edits stay in memory until saveDraft or apply
        // stores them.
        draft = NativeDiyChatTheme.draft(activity);
    }

    /**
     * Order matters: the dialog is created before editorHead because the back button binds
     * editor::dismiss, buildPanels needs scroll and panels in place, and refresh runs last because
     * it touches mini, issue, headStatus, secondary and apply.
     */
    private void open() {
        editor = dialog();
        showing = new WeakReference<>(this);
        scene = ui.column();
        scene.setBackgroundColor(ui.page);
        scene.setFocusableInTouchMode(true);
        scene.addView(editorHead());
        workspace = ui.column();
        scene.addView(workspace, new LinearLayout.LayoutParams(MATCH, 0, 1));
        previewColumn = ui.column();
        previewColumn.setPadding(ui.dp(14), 0, ui.dp(14), ui.dp(5));
        LinearLayout previewHead = ui.row();
        LinearLayout previewText = ui.column();
        previewText.addView(ui.label("聊天预览", 15, ui.ink, true));
        previewText.addView(ui.label("实时效果 · 不会发送消息", 12, ui.muted, false));
        previewHead.addView(previewText, new LinearLayout.LayoutParams(0, WRAP, 1));
        previewHead.addView(ui.labeledAction("全屏预览", NativeDiyThemeIcon.EXPAND,
                this::showFull));
        previewHeading = previewHead;
        previewColumn.addView(previewHead);
        mini = new ChatPreview(this, true);
        mini.frame.setTransitionName("diy-compact-chat");
        // 166 dp is only a starting height; resize replaces it once the scene has a measured size.
        LinearLayout.LayoutParams miniP = new LinearLayout.LayoutParams(MATCH, ui.dp(166));
        miniP.topMargin = ui.dp(6);
        previewColumn.addView(mini.frame, miniP);
        issue = ui.label("文字和底色接近，建议换一个字色。", 12, ui.warning, false);
        issue.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        previewColumn.addView(issue);
        workspace.addView(previewColumn, new LinearLayout.LayoutParams(MATCH, WRAP));
        scroll = ui.scroll();
        workspace.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        panels = ui.column();
        panels.setPadding(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(12));
        scroll.addView(panels);
        panels.addView(ui.label("调整细节", 13, ui.muted, true));
        buildPanels();
        footer = ui.row();
        footer.setBackgroundColor(ui.card);
        ui.pad(footer, 13, 6);
        secondary = ui.button("恢复默认", false);
        secondary.setOnClickListener(v -> auxiliary());
        footer.addView(secondary, new LinearLayout.LayoutParams(0, WRAP, 1));
        apply = ui.button("保存并应用", true);
        apply.setOnClickListener(v -> apply());
        LinearLayout.LayoutParams applyP = new LinearLayout.LayoutParams(0, WRAP, 1.6f);
        applyP.setMarginStart(ui.dp(8));
        footer.addView(apply, applyP);
        scene.addView(footer);
        // Every layout change recomputes the preview height and the footer and heading visibility
        // for the new size.
        scene.addOnLayoutChangeListener((v, a, b, c, d, oa, ob, oc, od) -> resize());
        installDialogInsets(scene, ime -> {
            editorIme = ime;
            // The resize is posted so it runs after the current inset dispatch, once the padding
            // the listener just set can be seen.
            scene.post(this::resize);
        });
        editor.setContentView(scene);
        // Cancels the pending delayed save and saves at once so no edit is lost, clears the weak
        // reference only if it still points here, closes a full preview left open above, and tells
        // the settings page to refresh its hint.
        editor.setOnDismissListener(d -> {
            main.removeCallbacks(persist);
            saveDraft();
            if (showing.get() == this) {
                showing.clear();
            }
            if (full != null && full.isShowing()) {
                full.dismiss();
            }
            statusChanged.run();
        });
        show(editor);
        // The scene takes focus so no text field starts focused; together with
        // SOFT_INPUT_STATE_ALWAYS_HIDDEN this keeps the keyboard down when the editor opens.
        scene.requestFocus();
        refresh();
    }

    private Dialog dialog() {
        // Used for both the editor and the full-screen preview: a full-screen Material theme with
        // no action bar, painted in the page colour.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(ui.page));
            // ADJUST_RESIZE shrinks the window for the keyboard, and the IME inset is then turned
            // into bottom padding by installDialogInsets.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Content draws behind transparent system bars, so the inset listeners must supply all
            // the safe-area padding themselves.
            window.setDecorFitsSystemWindows(false);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        return dialog;
    }

    private void show(Dialog dialog) {
        // The window is sized to full screen after show(), so the full-screen size is set on the
        // window that is actually displayed.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(MATCH, MATCH);
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                // A light palette asks for dark status and navigation icons; the mask covers both
                // flags, so a dark palette clears them.
                controller.setSystemBarsAppearance(
                        ui.palette.light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
            // Requests a fresh inset pass so the padding listener runs right away on the new
            // window.
            window.getDecorView().requestApplyInsets();
        }
    }

    /**
     * Unlike the settings page listener, this one pads for the status bar and the keyboard as
     * well, reports keyboard visibility on each dispatch, and consumes the insets so no child pads
     * for them a second time.
     */
    private static void installDialogInsets(View scene, ImeVisibility visibility) {
        scene.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
            padInsets(v, safe.left, safe.top, safe.right, safe.bottom);
            visibility.update(insets.isVisible(WindowInsets.Type.ime()));
            return WindowInsets.CONSUMED;
        });
    }

    /**
     * Calls setPadding only when a side changes, so repeated inset dispatches with the same values
     * do not request another layout.
     */
    private static void padInsets(View view, int left, int top, int right, int bottom) {
        if (left != view.getPaddingLeft() || top != view.getPaddingTop()
                || right != view.getPaddingRight() || bottom != view.getPaddingBottom()) {
            view.setPadding(left, top, right, bottom);
        }
    }

    private LinearLayout editorHead() {
        LinearLayout head = ui.row();
        ui.pad(head, 8, 3);
        head.addView(ui.iconAction(NativeDiyThemeIcon.BACK, "返回软件主题",
                this.editor::dismiss), ui.actionSize());
        TextView title = ui.label("自定义主题", 20, ui.ink, true);
        title.setAccessibilityHeading(true);
        head.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        headStatus = ui.label("本机草稿", 12, ui.accentText, true);
        ui.pad(headStatus, 9, 5);
        headStatus.setBackground(NativeDiyChatStyle.shape(activity, ui.soft, 20, 0));
        head.addView(headStatus);
        return head;
    }

    private void resize() {
        // 系统栏与键盘的安全区已由监听器转成 padding；此处只使用剩余画布适配当前窗口。
        int width = scene.getWidth() - scene.getPaddingLeft() - scene.getPaddingRight();
        int height = scene.getHeight() - scene.getPaddingTop() - scene.getPaddingBottom();
        // Width or height is zero or less before the first measure; resizing is skipped until a
        // real size exists.
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // The side-by-side layout needs landscape and at least 570 dp of usable width; it splits
        // the width 0.85 to the preview and 1.15 to the controls.
        boolean wide = landscape && width >= ui.dp(570);
        boolean shortScreen = height < ui.dp(510);
        // Layout params are swapped only when the orientation decision changes, so resize does not
        // request a layout on every layout-change callback.
        if (horizontal != wide) {
            horizontal = wide;
            workspace.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            previewColumn.setLayoutParams(horizontal
                    ? new LinearLayout.LayoutParams(0, MATCH, 0.85f)
                    : new LinearLayout.LayoutParams(MATCH, WRAP));
            scroll.setLayoutParams(horizontal
                    ? new LinearLayout.LayoutParams(0, MATCH, 1.15f)
                    : new LinearLayout.LayoutParams(MATCH, 0, 1));
        }
        // The target is the preview's estimated content height, never less than the 166 dp
        // default.
        int idealPreview = Math.max(ui.dp(166), mini.naturalHeight());
        int previewHeight;
        if (horizontal) {
            // Side by side, the preview gets the height left after 169 dp, floored at 105 dp and
            // capped at the target; a 400 dp tall area allows up to 231 dp.
            previewHeight = Math.min(idealPreview, Math.max(ui.dp(105), height - ui.dp(169)));
        } else if (shortScreen) {
            // On short portrait screens the preview takes a third of the height, floored at 106
            // dp; at 300 dp a third is 100 dp, so the floor gives 106 dp.
            previewHeight = Math.max(ui.dp(106), Math.min(idealPreview, height / 3));
        } else {
            // Otherwise the preview may use up to 45% of the height; at 800 dp that allows 360 dp,
            // so the content-based target usually decides.
            previewHeight = Math.min(idealPreview, height * 45 / 100);
        }
        ViewGroup.LayoutParams miniLayout = mini.frame.getLayoutParams();
        // Set only on change, because setting layout params inside the layout-change listener
        // would otherwise trigger another layout each time.
        if (miniLayout.height != previewHeight) {
            miniLayout.height = previewHeight;
            mini.frame.setLayoutParams(miniLayout);
        }
        // With the keyboard up, the footer goes below 320 dp of usable height and the preview
        // heading below 245 dp, leaving room for the field being edited.
        int footerVisibility = editorIme && height < ui.dp(320) ? View.GONE : View.VISIBLE;
        if (footer.getVisibility() != footerVisibility) {
            footer.setVisibility(footerVisibility);
        }
        int previewHeaderVisibility = editorIme && height < ui.dp(245)
                ? View.GONE : View.VISIBLE;
        if (previewHeading.getVisibility() != previewHeaderVisibility) {
            previewHeading.setVisibility(previewHeaderVisibility);
        }
    }

    /**
     * Rebuilds every section card from the current draft; child 0, the "调整细节" label, is kept and
     * everything after it is removed.
     */
    private void buildPanels() {
        if (panels.getChildCount() > 1) {
            panels.removeViews(1, panels.getChildCount() - 1);
        }
        // These point into the views just removed; clearing them keeps refresh and the switch
        // handler away from discarded views until buildWallpaperPanel and the next colour tap
        // assign them again.
        photoEffects = null;
        openedColor = null;
        photoRemove = null;
        photoAction = null;
        for (int index = 0; index < SECTIONS.length; index++) {
            final int section = index;
            LinearLayout card = ui.column();
            card.setBackground(ui.card(17));
            ui.block(panels, card, 8);
            LinearLayout row = ui.row();
            row.setMinimumHeight(ui.dp(62));
            ui.pad(row, 12, 8);
            row.setBackground(NativeDiyChatStyle.press(activity,
                    null, ui.ink, 17));
            card.addView(row);
            row.setFocusable(true);
            row.setScreenReaderFocusable(true);
            row.addView(ui.badge(SECTION_ICONS[index], false),
                    new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34)));
            LinearLayout text = ui.column();
            text.addView(ui.label(SECTIONS[index], 16, ui.ink, true));
            text.addView(ui.label(DESCRIPTIONS[index], 12, ui.muted, false));
            LinearLayout.LayoutParams textP = new LinearLayout.LayoutParams(0, WRAP, 1);
            textP.setMarginStart(ui.dp(10));
            row.addView(text, textP);
            ImageView toggle = ui.glyph(NativeDiyThemeIcon.CHEVRON_DOWN, ui.accentText, ICON_SMALL);
            toggles[index] = toggle;
            LinearLayout.LayoutParams toggleP = new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24));
            toggleP.setMarginStart(ui.dp(6));
            row.addView(toggle, toggleP);
            content[index] = ui.column();
            content[index].setPadding(ui.dp(12), ui.dp(2), ui.dp(12), ui.dp(12));
            card.addView(content[index]);
            row.setOnClickListener(v -> {
                // Tapping the open section collapses all sections (-1), tapping another switches
                // to it, and a colour editor left open is closed whenever the open section
                // changes.
                int prior = openPanel;
                openPanel = openPanel == section ? -1 : section;
                if (openedColor != null && prior != openPanel) {
                    hideKeyboard(openedColor);
                    openedColor.setVisibility(View.GONE);
                    openedColor = null;
                }
                showPanel();
                if (openPanel >= 0 && prior != openPanel) {
                    // Posted so the card's top reflects the new visibility after layout; the
                    // scroll stops 6 dp above the card and never goes below 0.
                    scroll.post(() -> scroll.scrollTo(0, Math.max(0, card.getTop() - ui.dp(6))));
                }
            });
        }
        buildContent();
        showPanel();
    }

    private void showPanel() {
        for (int index = 0; index < content.length; index++) {
            boolean active = index == openPanel;
            content[index].setVisibility(active ? View.VISIBLE : View.GONE);
            toggles[index].setRotation(active ? 180 : 0);
            // Each chevron's parent is its header row, so the row's state description is updated
            // through it to match the chevron's rotation.
            LinearLayout row = (LinearLayout) toggles[index].getParent();
            row.setStateDescription(active ? "已展开" : "已折叠");
        }
    }

    /**
     * Fills the sections by fixed index: 0 bubbles, 1 text and input box, 2 wallpaper, 3 chat
     * header, 4 buttons, matching SECTIONS.
     */
    private void buildContent() {
        color(content[0], "我的气泡", NativeDiyChatTheme.Key.OWN);
        color(content[0], "对方气泡", NativeDiyChatTheme.Key.OTHER);
        slider(content[0], "气泡不透明度", NativeDiyChatTheme.Key.BUBBLE_ALPHA, 0, 100, "%");

        color(content[1], "文字颜色", NativeDiyChatTheme.Key.INK);
        slider(content[1], "字号", NativeDiyChatTheme.Key.TYPE_SIZE, 12, 28, " sp");
        color(content[1], "输入框颜色", NativeDiyChatTheme.Key.INPUT);
        slider(content[1], "输入框不透明度", NativeDiyChatTheme.Key.INPUT_ALPHA, 0, 100, "%");
        ui.block(content[1], ui.label("输入框形状", 14, ui.ink, true), 6);
        LinearLayout radiusPanel = ui.column();
        TextView[] shapes = new TextView[SHAPES.length];
        // Reads SHAPE from the draft each time, highlights the matching button in brand colours,
        // and shows the radius slider only for shape 3.
        Runnable renderShape = () -> {
            for (int shape = 0; shape < shapes.length; shape++) {
                if (shapes[shape] == null) {
                    continue;
                }
                boolean active = shape == draft.get(NativeDiyChatTheme.Key.SHAPE);
                shapes[shape].setSelected(active);
                shapes[shape].setBackground(ui.buttonBackground(active, 11));
                shapes[shape].setTextColor(active ? ui.onBrand : ui.ink);
            }
            radiusPanel.setVisibility(draft.get(NativeDiyChatTheme.Key.SHAPE) == 3 ? View.VISIBLE : View.GONE);
        };
        // Lays the four shapes out as a 2×2 grid where shape = row * 2 + column; the second row's
        // first button is shape 2.
        for (int row = 0; row < 2; row++) {
            LinearLayout shapeRow = ui.row();
            ui.block(content[1], shapeRow, 6);
            for (int column = 0; column < 2; column++) {
                final int shape = row * 2 + column;
                TextView item = ui.button(SHAPES[shape], false);
                shapes[shape] = item;
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP, 1);
                if (column == 1) {
                    p.setMarginStart(ui.dp(6));
                }
                shapeRow.addView(item, p);
                item.setOnClickListener(v -> {
                    set(NativeDiyChatTheme.Key.SHAPE, shape);
                    renderShape.run();
                });
            }
        }
        // The radius panel sits below the grid; its slider is added after the panel is attached,
        // and renderShape then sets its first visibility.
        content[1].addView(radiusPanel);
        slider(radiusPanel, "自定义圆角", NativeDiyChatTheme.Key.RADIUS, 0, 32, " dp");
        renderShape.run();

        LinearLayout background = content[2];
        buildWallpaperPanel(background);

        color(content[3], "顶部主色", NativeDiyChatTheme.Key.TOP);
        LinearLayout topGradient = ui.column();
        // toggle sets topGradient's visibility from the draft before it is attached; controls
        // added to it later follow that visibility.
        toggle(content[3], "渐变色", NativeDiyChatTheme.Key.GRADIENT, topGradient);
        content[3].addView(topGradient);
        color(topGradient, "渐变终点色", NativeDiyChatTheme.Key.TOP_END);
        slider(topGradient, "渐变方向", NativeDiyChatTheme.Key.ANGLE, 0, 360, "°");
        LinearLayout frost = ui.column();
        LinearLayout glass = ui.column();
        toggle(content[3], "磨砂质感", NativeDiyChatTheme.Key.FROST, frost);
        content[3].addView(frost);
        slider(frost, "磨砂强度", NativeDiyChatTheme.Key.FROST_LEVEL, 0, 100, "%");
        toggle(content[3], "玻璃质感", NativeDiyChatTheme.Key.GLASS, glass);
        content[3].addView(glass);
        slider(glass, "玻璃强度", NativeDiyChatTheme.Key.GLASS_LEVEL, 0, 100, "%");
        ui.block(content[3], ui.label("两种质感可同时启用。磨砂只柔化后方背景，聊天标题保持清晰。",
                12, ui.muted, false), 7);

        slider(content[4], "按钮不透明度", NativeDiyChatTheme.Key.BUTTON_ALPHA, 0, 100, "%");
        ui.block(content[4], ui.label("只调整按钮底色；即使设为 0%，图标和「发送」文字也仍然可读。",
                12, ui.muted, false), 8);
    }

    /**
     * Builds the wallpaper section and assigns photoAction, photoRemove and photoEffects, which
     * refresh reads to update the photo controls.
     */
    private void buildWallpaperPanel(LinearLayout background) {
        wallpaperHeading(background, "底色与渐变", null, false);
        color(background, "背景颜色", NativeDiyChatTheme.Key.WALL);
        LinearLayout wallGradient = ui.column();
        toggle(background, "背景渐变", NativeDiyChatTheme.Key.WALL_GRADIENT, wallGradient);
        background.addView(wallGradient);
        color(wallGradient, "背景渐变终点色", NativeDiyChatTheme.Key.WALL_END);
        slider(wallGradient, "背景渐变方向", NativeDiyChatTheme.Key.WALL_ANGLE, 0, 360, "°");

        wallpaperHeading(background, "背景图片", null, true);
        LinearLayout actions = ui.row();
        ui.block(background, actions, 7);
        photoAction = ui.labeledAction("从手机选图", NativeDiyThemeIcon.IMAGE_ADD,
                this::choosePhoto);
        actions.addView(photoAction, new LinearLayout.LayoutParams(0, WRAP, 1));
        photoRemove = ui.labeledAction("移除图片", NativeDiyThemeIcon.TRASH,
                () -> changePhoto(""));
        LinearLayout.LayoutParams removeP = new LinearLayout.LayoutParams(0, WRAP, 0.86f);
        removeP.setMarginStart(ui.dp(8));
        actions.addView(photoRemove, removeP);
        // The button for the older chat background appears only if that background has an image
        // when the panel is built; it imports with a null source and legacy set.
        if (NativeChatBackground.hasImage(activity)) {
            TextView legacy = ui.button("沿用原来的背景图", false);
            legacy.setOnClickListener(v -> importImage(null, true));
            ui.block(background, legacy, 8);
        }
        photoEffects = ui.column();
        ui.block(background, photoEffects, 5);
        slider(photoEffects, "图片模糊", NativeDiyChatTheme.Key.PHOTO_BLUR, 0, 100, "%");

        wallpaperHeading(background, "背景质感", "可叠加", true);
        LinearLayout wallFrost = ui.column();
        LinearLayout wallGlass = ui.column();
        toggle(background, "背景磨砂", NativeDiyChatTheme.Key.WALL_FROST, wallFrost);
        background.addView(wallFrost);
        slider(wallFrost, "背景磨砂强度", NativeDiyChatTheme.Key.WALL_FROST_LEVEL, 0, 100, "%");
        toggle(background, "玻璃雾化", NativeDiyChatTheme.Key.WALL_GLASS, wallGlass);
        background.addView(wallGlass);
        slider(wallGlass, "玻璃雾化强度", NativeDiyChatTheme.Key.WALL_GLASS_LEVEL, 0, 100, "%");
        slider(background, "背景不透明度", NativeDiyChatTheme.Key.WALL_ALPHA, 0, 100, "%");
        ui.block(background, ui.label("渐变可单独使用，也能给图片上色。质感只影响背景，照片与设置仅保存在本机。",
                12, ui.muted, false), 4);
    }

    /**
     * With lead set, a one-pixel divider goes above the heading and the heading gets a 10 dp top
     * margin instead of 3 dp.
     */
    private void wallpaperHeading(LinearLayout parent, String label, String meta, boolean lead) {
        if (lead) {
            View divider = new View(activity);
            divider.setBackgroundColor(ui.line);
            divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams dividerP = new LinearLayout.LayoutParams(MATCH, ui.dp(1));
            dividerP.topMargin = ui.dp(9);
            parent.addView(divider, dividerP);
        }
        LinearLayout row = ui.row();
        TextView title = ui.label(label, 13, ui.ink, true);
        title.setAccessibilityHeading(true);
        row.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
        if (meta != null) {
            row.addView(ui.label(meta, 12, ui.muted, false));
        }
        ui.block(parent, row, lead ? 10 : 3);
    }

    /**
     * Stores 1 or 0 under key and shows or hides target to match, starting from the draft's
     * current state.
     */
    private void toggle(LinearLayout panel, String label, NativeDiyChatTheme.Key key, View target) {
        Switch option = new Switch(activity);
        option.setText(label);
        option.setTextSize(15);
        option.setTextColor(ui.ink);
        option.setMinimumHeight(ui.dp(49));
        option.setThumbTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[]{}
        }, new int[]{ui.brand, ui.muted}));
        option.setTrackTintList(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[]{}
        }, new int[]{ui.soft, ui.line}));
        option.setChecked(draft.on(key));
        target.setVisibility(draft.on(key) ? View.VISIBLE : View.GONE);
        panel.addView(option, new LinearLayout.LayoutParams(MATCH, WRAP));
        option.setOnCheckedChangeListener((v, checked) -> {
            // 关闭一段时，其中展开的调色面板一并收起，并收起键盘。
            if (!checked && openedColor != null) {
                // Walks up from the open colour editor through its parents; if target is among
                // them, that editor sits inside the group being hidden and is closed too. The walk
                // stops when a parent is not a View.
                View harness = openedColor;
                while (harness != null) {
                    if (harness == target) {
                        hideKeyboard(openedColor);
                        openedColor.setVisibility(View.GONE);
                        openedColor = null;
                        break;
                    }
                    harness = harness.getParent() instanceof View ? (View) harness.getParent() : null;
                }
            }
            target.setVisibility(checked ? View.VISIBLE : View.GONE);
            set(key, checked ? 1 : 0);
        });
    }

    /**
     * Binds a range to a draft key; the start value is read once, so a replaced draft needs
     * buildPanels to redraw these controls.
     */
    private void slider(LinearLayout panel, String label, NativeDiyChatTheme.Key key, int min, int max, String unit) {
        range(panel, label, min, max, draft.get(key), unit, null, value -> set(key, value));
    }

    /**
     * The SeekBar counts from 0, so values are shifted by min: font size 12–28 gives max 16, and a
     * draft value of 15 becomes progress 3 and shows "15 sp".
     */
    private SeekBar range(LinearLayout panel, String label, int min, int max, int value,
                           String unit, int[] gradient, Slide changed) {
        LinearLayout top = ui.row();
        top.addView(ui.label(label, 14, ui.ink, false), new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView number = ui.label(value + unit, 13, ui.accentText, true);
        top.addView(number);
        ui.block(panel, top, 6);
        FrameLayout wrap = new FrameLayout(activity);
        SeekBar bar = new SeekBar(activity);
        bar.setContentDescription(label);
        bar.setStateDescription(value + unit);
        bar.setMax(max - min);
        bar.setProgress(value - min);
        bar.setThumbTintList(ColorStateList.valueOf(ui.brand));
        bar.setProgressTintList(ColorStateList.valueOf(ui.brand));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(ui.line));
        // For a gradient track, a separate view behind the bar draws the colours and the bar's own
        // track is made transparent; the 15 dp side margins keep the strip under the bar's track
        // rather than under its edges.
        if (gradient != null) {
            View visual = new View(activity);
            GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradient);
            fill.setCornerRadius(ui.dp(7));
            visual.setBackground(fill);
            FrameLayout.LayoutParams fillP = new FrameLayout.LayoutParams(MATCH, ui.dp(10), Gravity.CENTER);
            fillP.leftMargin = fillP.rightMargin = ui.dp(15);
            wrap.addView(visual, fillP);
            bar.setProgressTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        }
        wrap.addView(bar, new FrameLayout.LayoutParams(MATCH, ui.dp(48)));
        panel.addView(wrap);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar view, int progress, boolean user) {
                int shown = progress + min;
                number.setText(shown + unit);
                bar.setStateDescription(shown + unit);
                // Only user drags write back; programmatic setProgress from refreshSliders updates
                // the label but does not call `changed`, so the sliders and the hex field don't
                // loop through each other.
                if (user) {
                    changed.set(shown);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar view) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar view) {
            }
        });
        return bar;
    }

    /**
     * Each colour row expands an editor below it; the editor's controls are built the first time
     * it opens.
     */
    private void color(LinearLayout panel, String label, NativeDiyChatTheme.Key key) {
        LinearLayout row = ui.row();
        row.setMinimumHeight(ui.dp(49));
        row.setBackground(NativeDiyChatStyle.press(activity,
                null, ui.ink, 9));
        row.addView(ui.label(label, 14, ui.ink, false), new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView hex = ui.label(hex(draft.get(key)), 12, ui.muted, true);
        row.addView(hex);
        View swatch = new View(activity);
        LinearLayout.LayoutParams swatchP = new LinearLayout.LayoutParams(ui.dp(27), ui.dp(27));
        swatchP.setMarginStart(ui.dp(8));
        row.addView(swatch, swatchP);
        // Redraws the hex text and swatch from the draft; it is passed into the colour controls so
        // their changes show on this row too.
        Runnable renderColor = () -> {
            hex.setText(hex(draft.get(key)));
            swatch.setBackground(NativeDiyChatStyle.shape(activity,
                    draft.get(key), 8, ui.line));
        };
        renderColor.run();
        panel.addView(row);
        LinearLayout editor = ui.column();
        ui.pad(editor, 8, 6);
        editor.setBackground(NativeDiyChatStyle.shape(activity,
                ui.page, 11, ui.line));
        editor.setVisibility(View.GONE);
        panel.addView(editor);
        row.setOnClickListener(v -> {
            // Tapping the row whose editor is already open closes it.
            if (openedColor == editor) {
                hideKeyboard(editor);
                editor.setVisibility(View.GONE);
                openedColor = null;
                return;
            }
            if (openedColor != null) {
                hideKeyboard(openedColor);
                openedColor.setVisibility(View.GONE);
            }
            openedColor = editor;
            editor.setVisibility(View.VISIBLE);
            // Built only on first open; when reopened, the existing sliders keep the values last
            // set through them.
            if (editor.getChildCount() == 0) {
                colorControls(editor, key, renderColor);
            }
        });
    }

    /**
     * The hsv array is shared by the three sliders, the preset chips and the hex field; each
     * updates its part of hsv and commitHsv converts the whole array into the draft.
     */
    private void colorControls(LinearLayout editor, NativeDiyChatTheme.Key key, Runnable renderColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(draft.get(key), hsv);
        // The first chip follows the current palette's accent; the other four are fixed colours
        // labelled by `names` at the same index.
        int[] presets = {ui.palette.accent, 0xFF77A2ED, 0xFF71CDB5, 0xFFFFC58A, 0xFFEAA8BE};
        String[] names = {"主题色", "蓝色", "青绿", "橙色", "粉色"};
        LinearLayout swatches = ui.row();
        editor.addView(swatches);
        EditText input = new EditText(activity);
        input.setTextSize(15);
        input.setTextColor(ui.ink);
        input.setHintTextColor(ui.muted);
        input.setHint("#RRGGBB");
        input.setContentDescription("自定义颜色 HEX 色号");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setSingleLine(true);
        // Seven characters fit a leading '#' plus six hex digits.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        input.setMinHeight(ui.dp(48));
        input.setBackground(NativeDiyChatStyle.shape(activity, ui.card, 10, ui.line));
        ui.pad(input, 9, 4);
        // Held in a one-element array so the lambdas can change it; it is true while
        // applyColorControls writes the hex field, so the watcher does not parse that text back
        // into the draft.
        final boolean[] quiet = {false};
        Runnable commitHsv = () -> applyColorControls(key, hsv, quiet, input, renderColor);
        // colorToHSV can give a hue that rounds to 360, outside this 0–359 range, so it is capped:
        // 359.6 rounds to 360 and becomes 359.
        SeekBar hue = range(editor, "色相", 0, 359, Math.min(359, Math.round(hsv[0])), "°",
                new int[]{0xFFFF3939, 0xFFFFFF39, 0xFF39FF39, 0xFF39FFFF, 0xFF3939FF, 0xFFFF39FF, 0xFFFF3939},
                value -> {
                    hsv[0] = value;
                    commitHsv.run();
                });
        SeekBar saturation = range(editor, "饱和度", 0, 100, Math.round(hsv[1] * 100), "%", null,
                value -> {
                    hsv[1] = value / 100f;
                    commitHsv.run();
                });
        SeekBar value = range(editor, "亮度", 0, 100, Math.round(hsv[2] * 100), "%", null,
                brightness -> {
                    hsv[2] = brightness / 100f;
                    commitHsv.run();
                });
        Runnable refreshSliders = () -> {
            hue.setProgress(Math.min(359, Math.round(hsv[0])));
            saturation.setProgress(Math.round(hsv[1] * 100));
            value.setProgress(Math.round(hsv[2] * 100));
        };
        for (int index = 0; index < presets.length; index++) {
            final int preset = presets[index];
            TextView swatch = ui.label("", 13, ui.ink, true);
            swatch.setMinimumHeight(ui.dp(48));
            GradientDrawable chip = NativeDiyChatStyle.shape(activity,
                    preset, 11, NativeDiyChatStyle.alpha(ui.ink, .33f));
            // The chip is inset 4 dp at the sides and 9 dp top and bottom, so the 48 dp touch
            // target shows a shorter swatch.
            InsetDrawable chipArt = new InsetDrawable(chip, ui.dp(4), ui.dp(9), ui.dp(4), ui.dp(9));
            swatch.setBackground(NativeDiyChatStyle.press(activity,
                    chipArt, NativeDiyChatStyle.readable(preset), 11));
            swatch.setContentDescription(names[index] + " " + hex(preset));
            swatch.setOnClickListener(v -> {
                // Loads the preset into hsv, moves the sliders (which doesn't write, as those
                // changes don't come from the user), then commits the colour once.
                Color.colorToHSV(preset, hsv);
                refreshSliders.run();
                commitHsv.run();
            });
            swatches.addView(swatch, new LinearLayout.LayoutParams(0, WRAP, 1));
        }
        input.setText(hex(draft.get(key)));
        editor.addView(input, new LinearLayout.LayoutParams(MATCH, WRAP));
        input.addTextChangedListener(new Watch() {
            @Override public void afterTextChanged(Editable text) {
                if (quiet[0]) {
                    return;
                }
                String value = text.toString().trim();
                // Accepts six hex digits with or without '#'. The error appears only from six
                // characters on, so partial typing is not flagged: "77A2E" shows nothing, "77A2EZ"
                // shows the error.
                if (!value.matches("#?[0-9a-fA-F]{6}")) {
                    input.setError(value.length() >= 6 ? "输入 6 位十六进制颜色，例如 #77A2ED" : null);
                    return;
                }
                input.setError(null);
                // A "#RRGGBB" string parses as an opaque colour; the draft is set directly, then
                // hsv and the sliders follow without rewriting the text being typed.
                int color = Color.parseColor(value.startsWith("#") ? value : "#" + value);
                NativeDiyThemeEditor.this.set(key, color);
                Color.colorToHSV(color, hsv);
                refreshSliders.run();
                renderColor.run();
            }
        });
    }

    /** Writes the HSV bars' colour into the draft and echoes it into the hex field. */
    void applyColorControls(NativeDiyChatTheme.Key key, float[] hsv, boolean[] quiet, EditText input,
            Runnable renderColor) {
        set(key, Color.HSVToColor(hsv));
        quiet[0] = true;
        input.setText(hex(draft.get(key)));
        quiet[0] = false;
        // The field now holds a valid value written from the draft, so any error left from earlier
        // typing is cleared.
        input.setError(null);
        renderColor.run();
    }

    private static String hex(int color) {
        // Masks off alpha so the result is always six digits: 0x80112233 becomes "#112233".
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    /**
     * Equal values are ignored, so re-setting a key to its current value schedules no save and no
     * redraw.
     */
    private void set(NativeDiyChatTheme.Key key, int value) {
        if (draft.get(key) == value) {
            return;
        }
        draft.set(key, value);
        changed();
    }

    /**
     * Each change pushes the save back by 350 ms, so a drag of many events within that time writes
     * once, 350 ms after the last event; the refresh is merged into one per animation frame.
     */
    private void changed() {
        dirty = true;
        main.removeCallbacks(persist);
        main.postDelayed(persist, 350);
        if (!queued) {
            queued = true;
            scene.postOnAnimation(() -> {
                queued = false;
                refresh();
            });
        }
    }

    /**
     * The replaced photo is released only after remember succeeds; on failure dirty stays true and
     * pendingUnused is kept for the next attempt.
     */
    private void saveDraft() {
        if (!dirty) {
            return;
        }
        if (NativeDiyChatTheme.remember(activity, draft)) {
            dirty = false;
            NativeDiyChatTheme.forgetIfUnused(activity, pendingUnused);
            pendingUnused = "";
        }
    }

    /**
     * Loads the draft's photo, renders both previews, resizes for the new content height, then
     * updates the contrast warning, status chip, buttons and photo controls; "applied" means the
     * draft equals the stored active config.
     */
    private void refresh() {
        Bitmap image = NativeDiyChatTheme.photo(activity, draft);
        mini.render(draft, image);
        if (enlarged != null) {
            enlarged.render(draft, image);
        }
        resize();
        issue.setVisibility(NativeDiyChatStyle.lowContrast(draft, ui.palette) ? View.VISIBLE : View.GONE);
        NativeDiyChatTheme.Config stored = NativeDiyChatTheme.active(activity);
        boolean applied = draft.same(stored);
        headStatus.setText(applied ? "已应用" : "本机草稿");
        secondary.setText(stored != null ? "停用 DIY" : "恢复默认");
        apply.setText(applied ? "当前已应用" : "保存并应用");
        // Apply is off during an import and when the draft already matches what is applied; the
        // lowered alpha marks the off state.
        apply.setEnabled(!importing && !applied);
        apply.setAlpha(apply.isEnabled() ? 1f : .7f);
        // Guard for when the wallpaper section's views are not assigned.
        if (photoAction != null) {
            photoAction.setText(importing ? "正在导入…" : image == null ? "从手机选图" : "更换图片");
            photoAction.setEnabled(!importing);
            photoRemove.setVisibility(image == null ? View.GONE : View.VISIBLE);
            photoRemove.setEnabled(!importing);
            photoRemove.setAlpha(importing ? .55f : 1f);
            photoEffects.setVisibility(image != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The previously saved photo is read before applying, so it can be released once the new
     * config is stored; on failure nothing is released and dirty is left as it was.
     */
    private void apply() {
        String previousPhoto = NativeDiyChatTheme.savedPhoto(activity);
        boolean wrote = NativeDiyChatTheme.apply(activity, draft);
        if (!wrote) {
            toast(activity, "保存失败，请检查本机存储空间后重试");
            return;
        }
        dirty = false;
        NativeDiyChatTheme.forgetIfUnused(activity, previousPhoto);
        NativeDiyChatTheme.forgetIfUnused(activity, pendingUnused);
        pendingUnused = "";
        statusChanged.run();
        toast(activity, "主题已应用到聊天");
        hideKeyboard(scene);
        refresh();
    }

    /**
     * Two modes: with a custom theme active it disables it and keeps the draft; otherwise it asks
     * before resetting the draft to defaults.
     */
    private void auxiliary() {
        if (NativeDiyChatTheme.active(activity) != null) {
            if (!NativeDiyChatTheme.disable(activity)) {
                toast(activity, "停用失败，请重试");
                return;
            }
            statusChanged.run();
            toast(activity, "已回到系统主题，DIY 草稿仍保留");
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle("恢复默认外观？")
                    .setMessage("DIY 草稿将回到当前系统主题的起始样式，不影响原有聊天背景。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("恢复", (dialog, ignored) -> {
                        // The old photo name is kept before the draft is replaced, the reset is
                        // saved at once rather than after the delay, and the panels are rebuilt
                        // because every control holds values read from the old draft.
                        String unused = draft.photo;
                        draft = NativeDiyChatTheme.defaults(activity);
                        pendingUnused = unused;
                        changed();
                        saveDraft();
                        buildPanels();
                        refresh();
                    })
                    .show();
        }
        // Runs right after the dialog is shown, before the user answers, so the button labels
        // update at once after a disable.
        refresh();
    }

    private void choosePhoto() {
        if (importing) {
            return;
        }
        // Opens the system document picker for images, limited to openable local files, with read
        // permission on the returned URI.
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(request, PICK_PHOTO);
        } catch (ActivityNotFoundException missing) {
            toast(activity, "这台设备无法打开图片选择器");
        }
    }

    /**
     * Ignores other request codes, cancelled results and empty data, and passes the URI on only to
     * an editor opened in the same activity whose dialog is still showing.
     */
    static void onPhotoResult(Activity context, int request, int result, Intent data) {
        if (request != PICK_PHOTO || result != Activity.RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        NativeDiyThemeEditor handler = showing.get();
        if (handler != null && handler.activity == context && handler.editor.isShowing()) {
            handler.importImage(data.getData(), false);
        }
    }

    /**
     * A null source with legacy set copies the older chat background instead of a picked file; a
     * second call while one import runs is dropped.
     */
    private void importImage(Uri source, boolean legacy) {
        if (importing) {
            return;
        }
        // 图片在后台线程导入，完成后回到主线程更新草稿。
        importing = true;
        refresh();
        // The application context is passed to the worker thread, so the thread holds no reference
        // to the activity.
        Context appContext = activity.getApplicationContext();
        new Thread(() -> {
            String saved = "";
            try {
                // Any exception leaves saved as the empty string, which the main-thread step below
                // treats as a failed import.
                saved = NativeDiyChatTheme.importPhoto(appContext, source, legacy);
            } catch (IOException | RuntimeException ignored) {
            }
            String imported = saved;
            main.post(() -> {
                importing = false;
                // If the editor closed during the import, the new file is handed to forgetIfUnused
                // instead of being attached to a draft nobody is editing.
                if (!editor.isShowing()) {
                    NativeDiyChatTheme.forgetIfUnused(appContext, imported);
                    return;
                }
                if (imported.isEmpty()) {
                    toast(activity, "无法导入该图片，请换一张 40 MB 以下的图片重试");
                } else {
                    changePhoto(imported);
                }
                refresh();
            });
        }, "theme-photo-local").start();
    }

    /**
     * The old photo becomes pendingUnused and the draft is saved at once, so the old file is
     * released right after the draft without it is stored; an empty name removes the photo.
     */
    private void changePhoto(String photo) {
        pendingUnused = draft.photo;
        draft.photo = photo;
        changed();
        saveDraft();
        refresh();
    }

    /**
     * Opens a second full-screen dialog above the editor; the guard stops a second one from
     * opening while one is showing.
     */
    private void showFull() {
        if (full != null && full.isShowing()) {
            return;
        }
        hideKeyboard(scene);
        full = dialog();
        LinearLayout immersive = ui.column();
        immersive.setBackgroundColor(ui.page);
        immersive.setFocusableInTouchMode(true);
        enlarged = new ChatPreview(this, false);
        immersive.addView(enlarged.frame, new LinearLayout.LayoutParams(MATCH, 0, 1));
        LinearLayout head = ui.row();
        ui.pad(head, 12, 6);
        head.addView(ui.label("仅预览 · 不会发送消息", 12, ui.muted, false),
                new LinearLayout.LayoutParams(0, WRAP, 1));
        head.addView(ui.labeledAction("退出预览", NativeDiyThemeIcon.MINIMIZE,
                this.full::dismiss));
        immersive.addView(head);
        // In the full preview, the bottom bar with the exit button is hidden while the keyboard is
        // showing.
        installDialogInsets(immersive, visible -> head.setVisibility(visible ? View.GONE : View.VISIBLE));
        full.setContentView(immersive);
        // Clears both references so refresh renders only the compact preview again, copies any
        // text typed in the full preview into it, and re-renders it since its sent sample may have
        // changed.
        full.setOnDismissListener(d -> {
            enlarged = null;
            full = null;
            mini.syncInput();
            mini.render(draft, NativeDiyChatTheme.photo(activity, draft));
        });
        enlarged.render(draft, NativeDiyChatTheme.photo(activity, draft));
        show(full);
        immersive.requestFocus();
    }

    private void hideKeyboard(View focused) {
        InputMethodManager input = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A view that is not attached has no window token, and the keyboard call is skipped.
        if (input != null && focused.getWindowToken() != null) {
            input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private interface Slide {
        void set(int value);
    }

    private interface ImeVisibility {
        void update(boolean visible);
    }

    private abstract static class Watch implements android.text.TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    }

    /**
     * Derives every editor colour from the current palette once, and builds the shared rows,
     * labels, buttons and badges in those colours.
     */
    private static final class Skin {
        final Context context;
        final NativeTheme.Palette palette;
        final int page;
        final int ink;
        final int card;
        final int line;
        final int muted;
        final int brand;
        final int onBrand;
        final int soft;
        final int accentText;
        final int warning;

        private Skin(Context context) {
            this.context = context;
            palette = NativeTheme.current(context);
            page = palette.background;
            // ink is the readable colour against the page; card, line and muted are the page
            // blended toward ink by growing fractions, a little further for dark palettes.
            ink = NativeDiyChatStyle.readable(page);
            card = NativeDiyChatTheme.mix(page, ink, palette.light ? .035f : .075f);
            line = NativeDiyChatTheme.mix(page, ink, palette.light ? .17f : .22f);
            muted = NativeDiyChatTheme.mix(page, ink, palette.light ? .68f : .65f);
            brand = NativeDiyChatTheme.mix(palette.accent,
                    palette.light ? 0xFF141D2B : 0xFFF8F5FF, palette.light ? .13f : .15f);
            onBrand = NativeDiyChatStyle.readable(brand);
            soft = NativeDiyChatTheme.mix(card, brand, palette.light ? .12f : .20f);
            int text = brand; // 极端预设会让主按钮色接近卡片色，需为提示文字留出对比度。
            // Moves the text colour 20% toward ink per step until its contrast with soft reaches
            // 4.6; if a blend stops changing the value it jumps straight to ink, so the loop
            // always ends, at ink at worst.
            while (NativeDiyChatStyle.contrast(text, soft) < 4.6 && text != ink) {
                int blended = NativeDiyChatTheme.mix(text, ink, .20f);
                text = blended == text ? ink : blended;
            }
            accentText = text;
            warning = palette.light ? 0xFF8E3C06 : 0xFFFFBD86;
        }

        int dp(float value) {
            return NativeDiyChatStyle.dp(context, value);
        }

        LinearLayout row() {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            return row;
        }

        LinearLayout column() {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            return column;
        }

        ScrollView scroll() {
            ScrollView scroll = new ScrollView(context);
            scroll.setClipToPadding(false);
            scroll.setVerticalScrollBarEnabled(false);
            return scroll;
        }

        /**
         * Relative padding, so start and end swap in right-to-left layouts.
         */
        void pad(View view, int horizontal, int vertical) {
            view.setPaddingRelative(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
        }

        /**
         * Adds the child full width and wrap height, with the top margin given in dp.
         */
        void block(LinearLayout parent, View child, int top) {
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH, WRAP);
            layout.topMargin = dp(top);
            parent.addView(child, layout);
        }

        TextView label(String value, float size, int color, boolean strong) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setTextSize(size);
            view.setTextColor(color);
            view.setIncludeFontPadding(true);
            if (strong) {
                view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            }
            return view;
        }

        Drawable card(int radius) {
            return NativeDiyChatStyle.shape(context, card, radius, line);
        }

        Drawable buttonBackground(boolean primary, int radius) {
            Drawable base = NativeDiyChatStyle.shape(context, primary ? brand : card,
                    radius, primary ? 0 : line);
            return NativeDiyChatStyle.press(context, base, primary ? onBrand : ink, radius);
        }

        ImageView glyph(NativeDiyThemeIcon icon, int color, int drawableDp) {
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setImageDrawable(icon.drawable(context, color, drawableDp));
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return view;
        }

        /**
         * Each section icon gets its own hue blended from brand; a featured badge sits on solid
         * brand with onBrand as the glyph colour.
         */
        ImageView badge(NativeDiyThemeIcon icon, boolean featured) {
            int tint = brand;
            switch (icon) {
                case BUBBLES:
                    tint = NativeDiyChatTheme.mix(brand, 0xFF24A9B0, .48f);
                    break;
                case TYPE:
                    tint = NativeDiyChatTheme.mix(brand, 0xFF8B6FE6, .48f);
                    break;
                case WALLPAPER:
                    tint = NativeDiyChatTheme.mix(brand, 0xFF587FE7, .56f);
                    break;
                case HEADER:
                    tint = NativeDiyChatTheme.mix(brand, 0xFFBA72D4, .48f);
                    break;
                case BUTTONS:
                    tint = NativeDiyChatTheme.mix(brand, 0xFFD58C53, .48f);
                    break;
                default:
                    break;
            }
            int surface = featured ? brand : NativeDiyChatTheme.mix(card, tint, palette.light ? .13f : .22f);
            int glyphColor = featured ? onBrand : tint;
            // Same contrast loop as accentText: the glyph moves 20% toward ink per step until it
            // reaches 4.6 against its surface, or becomes ink.
            while (NativeDiyChatStyle.contrast(glyphColor, surface) < 4.6 && glyphColor != ink) {
                int mixed = NativeDiyChatTheme.mix(glyphColor, ink, .20f);
                if (mixed == glyphColor) {
                    glyphColor = ink;
                } else {
                    glyphColor = mixed;
                }
            }
            ImageView view = glyph(icon, glyphColor, featured ? ICON_EMBLEM : ICON_STANDARD);
            view.setBackground(NativeDiyChatStyle.shape(context, surface, featured ? 14 : 11,
                    featured ? 0 : NativeDiyChatTheme.mix(surface, glyphColor, .20f)));
            return view;
        }

        LinearLayout.LayoutParams actionSize() {
            return new LinearLayout.LayoutParams(dp(ACTION_SIZE), dp(ACTION_SIZE));
        }

        ImageButton iconAction(NativeDiyThemeIcon icon, String description,
                               Runnable action) {
            ImageButton button = new ImageButton(context);
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setContentDescription(description);
            button.setOnClickListener(view -> action.run());
            renderAction(button, icon, ink, 0);
            return button;
        }

        /**
         * Also called by ChatPreview to recolour the back button for the header surface; padding
         * is cleared so the icon sits centred in the 48 dp button.
         */
        void renderAction(ImageButton button, NativeDiyThemeIcon icon, int color,
                          int surface) {
            button.setImageDrawable(icon.drawable(context, color, ICON_STANDARD));
            button.setBackground(NativeDiyChatStyle.press(context,
                    NativeDiyChatStyle.shape(context, surface, 12, 0), color, 12));
            button.setPadding(0, 0, 0, 0);
        }

        TextView labeledAction(String value, NativeDiyThemeIcon icon,
                               Runnable action) {
            TextView button = button(value, false);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    icon.drawable(context, accentText, ICON_SMALL), null, null, null);
            button.setCompoundDrawablePadding(dp(6));
            button.setFocusable(true);
            button.setOnClickListener(view -> action.run());
            return button;
        }

        TextView button(String value, boolean primary) {
            TextView button = label(value, 14, primary ? onBrand : ink, true);
            button.setGravity(Gravity.CENTER);
            button.setMinHeight(dp(48));
            pad(button, 9, 4);
            button.setBackground(buttonBackground(primary, 12));
            return button;
        }
    }

    /**
     * A frame with the backdrop image under a column of header, scrolling messages and an input
     * tray; the compact variant opens the full preview when its header or messages are tapped.
     */
    private static final class ChatPreview {
        final NativeDiyThemeEditor owner;
        final FrameLayout frame;
        final ImageView backdrop;
        final LinearLayout header;
        final ImageButton back;
        final TextView caption;
        final LinearLayout messages;
        final TextView other;
        final TextView own;
        final LinearLayout tray;
        final EditText input;
        final TextView emoji;
        final TextView plus;
        final TextView send;
        final boolean mini;
        /**
         * The config at the last render; differs compares against it so unchanged parts are not
         * restyled.
         */
        private Config rendered;
        private Bitmap renderedPhoto;

        ChatPreview(NativeDiyThemeEditor owner, boolean mini) {
            this.owner = owner;
            this.mini = mini;
            Skin ui = owner.ui;
            Context context = owner.activity;
            frame = new FrameLayout(context);
            if (mini) {
                frame.setBackground(NativeDiyChatStyle.shape(context, ui.card, 15, 0));
                frame.setClipToOutline(true);
                frame.setForeground(NativeDiyChatStyle.shape(context, 0, 15, ui.line));
            }
            backdrop = new ImageView(context);
            backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
            backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            frame.addView(backdrop, new FrameLayout.LayoutParams(MATCH, MATCH));
            LinearLayout scene = ui.column();
            frame.addView(scene, new FrameLayout.LayoutParams(MATCH, MATCH));

            header = ui.row();
            ui.pad(header, mini ? 10 : 6, mini ? 0 : 3);
            header.setMinimumHeight(ui.dp(mini ? 38 : 54));
            // Only the full preview has a back button, and it closes the full-screen dialog.
            back = mini ? null : ui.iconAction(NativeDiyThemeIcon.BACK, "返回主题编辑",
                    () -> owner.full.dismiss());
            if (back != null) {
                header.addView(back, ui.actionSize());
            }
            caption = ui.label(mini ? "星灵 · 聊天示例" : "星灵 · 全屏预览", mini ? 13 : 17,
                    ui.ink, true);
            caption.setGravity(Gravity.CENTER);
            caption.setSingleLine();
            caption.setEllipsize(TextUtils.TruncateAt.END);
            header.addView(caption, new LinearLayout.LayoutParams(0, WRAP, 1));
            if (!mini) {
                header.addView(new View(context), new LinearLayout.LayoutParams(ui.dp(ACTION_SIZE), 1));
            } else {
                header.setOnClickListener(view -> owner.showFull());
                header.setFocusable(false);
                header.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            scene.addView(header);
            messages = ui.column();
            messages.setPadding(ui.dp(mini ? 12 : 16), ui.dp(6), ui.dp(mini ? 12 : 16), ui.dp(5));
            ScrollView scroll = ui.scroll();
            scroll.setFillViewport(true);
            scroll.addView(messages);
            scene.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
            if (!mini) {
                TextView sample = ui.label("示例对话", 12, ui.muted, false);
                sample.setGravity(Gravity.CENTER);
                sample.setBackground(NativeDiyChatStyle.shape(context, ui.card, 14, 0));
                ui.pad(sample, 12, 5);
                LinearLayout.LayoutParams hintP = new LinearLayout.LayoutParams(WRAP, WRAP);
                hintP.gravity = Gravity.CENTER_HORIZONTAL;
                hintP.topMargin = ui.dp(16);
                hintP.bottomMargin = ui.dp(18);
                messages.addView(sample, hintP);
            } else {
                messages.setOnClickListener(view -> owner.showFull());
                messages.setFocusable(false);
                messages.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            other = sample(ui, "试试新的聊天主题。", false);
            own = sample(ui, owner.sentSample, true);

            tray = ui.row();
            scene.addView(tray);
            input = new EditText(context);
            input.setSingleLine(true);
            input.setHint("输入内容");
            input.setContentDescription("预览输入框");
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
            input.setText(owner.sample);
            tray.addView(input, new LinearLayout.LayoutParams(0, WRAP, 1));
            emoji = sampleTool(ui);
            plus = sampleTool(ui);
            // The compact preview shows only the plus tool; the full one shows emoji and plus.
            for (TextView tool : mini ? new TextView[]{plus} : new TextView[]{emoji, plus}) {
                addAction(ui, tool, mini ? 39 : ACTION_SIZE, mini ? 34 : ACTION_SIZE);
            }
            send = ui.label("发送", mini ? 12 : 14, ui.onBrand, true);
            send.setGravity(Gravity.CENTER);
            send.setSingleLine(true);
            send.setMinWidth(ui.dp(mini ? 47 : 60));
            addAction(ui, send, WRAP, mini ? 34 : ACTION_SIZE);
            // Sending copies the input into the shared sentSample and the own bubble, then clears
            // the input, which in turn hides the send button through the watcher.
            send.setOnClickListener(view -> {
                owner.sentSample = input.getText().toString();
                own.setText(owner.sentSample);
                input.setText("");
            });
            input.addTextChangedListener(new Watch() {
                @Override
                public void afterTextChanged(Editable text) {
                    // Typed text is stored on the owner so the other preview can pick it up
                    // through syncInput.
                    owner.sample = text.toString();
                    sendVisibility();
                }
            });
            sendVisibility();
        }

        private static TextView sampleTool(Skin ui) {
            TextView tool = ui.label("", 14, ui.ink, false);
            tool.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return tool;
        }

        private void addAction(Skin ui, TextView action, int width, int minHeight) {
            LinearLayout.LayoutParams actionP = new LinearLayout.LayoutParams(
                    width == WRAP ? WRAP : ui.dp(width), WRAP);
            actionP.setMarginStart(ui.dp(4));
            action.setMinHeight(ui.dp(minHeight));
            tray.addView(action, actionP);
        }

        private void sendVisibility() {
            // Send shows only when the input holds text, as in the chat screen it imitates.
            send.setVisibility(NativeDiyChatStyle.hasText(input.getText()) ? View.VISIBLE : View.GONE);
        }

        // 按顶栏、两条示例消息和输入栏估算预览所需的完整高度。
        int naturalHeight() {
            // Adds the header (its min height or caption line plus padding, whichever is larger),
            // both sample bubbles with their margins, the tallest of input, plus and send with
            // tray padding, and 10 dp of slack.
            int headNeed = lineBox(caption) + verticalPadding(header);
            int headHeight = Math.max(header.getMinimumHeight(), headNeed);
            int messagesHeight = verticalPadding(messages) + bubbleBox(other) + bubbleBox(own);
            int composerHeight = Math.max(lineBox(input), Math.max(lineBox(plus), lineBox(send)))
                    + verticalPadding(tray);
            return headHeight + messagesHeight + composerHeight + owner.ui.dp(10);
        }

        private static int verticalPadding(View view) {
            return view.getPaddingTop() + view.getPaddingBottom();
        }

        /**
         * Height of one text line: the larger of the line height and the font's extent (top to
         * bottom with font padding, ascent to descent without), plus compound padding, floored at
         * both minimum heights.
         */
        private static int lineBox(TextView view) {
            Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
            int text = view.getLineHeight();
            int fontHeight = view.getIncludeFontPadding()
                    ? metrics.bottom - metrics.top : metrics.descent - metrics.ascent;
            text = Math.max(text, fontHeight);
            return Math.max(Math.max(view.getMinimumHeight(), view.getMinHeight()),
                    text + view.getCompoundPaddingTop() + view.getCompoundPaddingBottom());
        }

        private static int bubbleBox(TextView view) {
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) view.getLayoutParams();
            return lineBox(view) + layout.topMargin + layout.bottomMargin;
        }

        void syncInput() {
            // setText runs only when the text differs, so an equal value leaves the cursor and the
            // text watcher alone.
            if (!TextUtils.equals(input.getText(), owner.sample)) {
                input.setText(owner.sample);
            }
        }

        /**
         * Own bubbles align to the end with a 33 dp start gap, the other side's to the start with
         * the same end gap; in the compact preview they are cut to one ellipsized line.
         */
        private TextView sample(Skin ui, String value, boolean mine) {
            TextView bubble = ui.label(value, 15, ui.ink, false);
            ui.pad(bubble, mini ? 9 : 13, mini ? 4 : 8);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(WRAP, WRAP);
            layout.gravity = mine ? Gravity.END : Gravity.START;
            layout.topMargin = ui.dp(mini ? 3 : 10);
            int gap = ui.dp(33);
            if (mine) {
                layout.setMarginStart(gap);
            } else {
                layout.setMarginEnd(gap);
            }
            messages.addView(bubble, layout);
            if (mini) {
                bubble.setMaxLines(1);
                bubble.setEllipsize(TextUtils.TruncateAt.END);
            }
            return bubble;
        }

        /**
         * The wallpaper is redrawn on every call; the header, bubbles and composer are restyled
         * only when their keys differ from the last render, or on the first render.
         */
        void render(Config config, Bitmap image) {
            NativeTheme.Palette palette = owner.ui.palette;
            NativeDiyChatStyle.wallpaper(backdrop, config, palette, image);
            if (renderedPhoto != image || differs(config, TOP_STYLE)) {
                // 顶栏颜色只在背景图片或顶栏相关设置变化时重新计算。
                int surface = NativeDiyChatStyle.headerSurface(header, caption, backdrop, config,
                        palette, image);
                if (back != null) {
                    // The back button's surface uses BUTTON_ALPHA scaled to at most 11%: 100 gives
                    // 0.11 and 50 gives 0.055.
                    owner.ui.renderAction(back, NativeDiyThemeIcon.BACK, surface,
                            NativeDiyChatStyle.alpha(surface, config.get(NativeDiyChatTheme.Key.BUTTON_ALPHA)
                                    * .11f / 100f));
                } else {
                    header.setForeground(NativeDiyChatStyle.press(owner.activity,
                            null, surface, 10));
                }
            }
            if (differs(config, BUBBLES_STYLE)) {
                NativeDiyChatStyle.bubble(other, config, false, mini);
                NativeDiyChatStyle.bubble(own, config, true, mini);
            }
            if (!TextUtils.equals(own.getText(), owner.sentSample)) {
                own.setText(owner.sentSample);
            }
            if (differs(config, COMPOSER_STYLE)) {
                NativeDiyChatStyle.composer(tray, input, send, config, palette, mini);
                NativeDiyChatStyle.tool(plus, "plus", config, palette);
                if (!mini) {
                    NativeDiyChatStyle.tool(emoji, "smile", config, palette);
                }
            }
            // differs compares against this snapshot, and set changes the draft in place, so
            // holding the draft object itself would never show a difference.
            rendered = config.copy();
            renderedPhoto = image;
        }

        private boolean differs(Config config, Key[] keys) {
            // Before the first render every part counts as changed, so everything is styled once.
            if (rendered == null) {
                return true;
            }
            for (Key key : keys) {
                if (rendered.get(key) != config.get(key)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Keys outside a list do not restyle that part; a key that changes the header's look must
         * be listed here, or the header keeps its old look until the photo changes.
         */
        private static final Key[] TOP_STYLE = {
                Key.TOP, Key.TOP_END, Key.GRADIENT, Key.ANGLE,
                Key.FROST, Key.FROST_LEVEL, Key.GLASS, Key.GLASS_LEVEL,
                Key.WALL, Key.WALL_ALPHA, Key.BUTTON_ALPHA
        };
        private static final Key[] BUBBLES_STYLE = {
                Key.OWN, Key.OTHER, Key.BUBBLE_ALPHA, Key.INK, Key.TYPE_SIZE
        };
        private static final Key[] COMPOSER_STYLE = {
                Key.INK, Key.TYPE_SIZE, Key.INPUT, Key.INPUT_ALPHA,
                Key.SHAPE, Key.RADIUS, Key.BUTTON_ALPHA
        };
    }
}
