/*
 * Builds and runs a full-screen dialog over MainActivity that either restores a persona card from
 * a local file or turns a pasted or TXT chat transcript, chat screenshots and reference photos
 * into a background persona generation job. The build methods create views and wire listeners that
 * call changed(), which debounces a local draft save through flushDraft(), and update(), which
 * recomputes every enabled and visible state from the boolean fields. Probing, file reads, image
 * saving and submission run on two single-thread executors and post results to the main Handler,
 * where disposed and closing checks drop late results. In transcript mode onJobs binds the draft
 * to one account and origin before editing unlocks, then renders job progress. pickResult receives
 * the file picker result that pick() started.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persona card restore and chat-transcript persona generation, with a local draft. */
final class NativePersonaImport {
    /**
     * Shared cap for screenshots and reference photos together. The probe may lower imageLimit
     * below it, and Math.min keeps imageLimit from rising above it. restoreDraft reads at most
     * this many saved images, and pickResult refuses a single picker result holding more.
     */
    static final int MAX_IMAGES = 9;
    /**
     * Request code for the document picker launched in pick(); the matching result is handled by
     * pickResult, which reads the kind from pickKind.
     */
    static final int PICK_DOCUMENT = 25290;

    private static final String CHAT_SKILL =
            "两套内置分析规则分别整理关系与共同记忆、提取对方的措辞和聊天节奏。"
                    + "只依据你提交的文字和截图，不把推测写成人设事实。";
    /**
     * Explanatory text that buildImages adds to the image section.
     */
    private static final String PHOTO_SKILL =
            "参考照片 Skill：只提取配色、穿搭、场景等可见素材，不识别身份，也不凭外貌判断性格。"
                    + "参考照片不能单独生成聊天记忆。";
    /**
     * Parallel arrays indexed together with styleViews. Index 0 is the default checked in
     * buildTranscript and the fallback in styleIndex. The STYLE_IDS entry is what submit sends as
     * avatar_style and flushDraft stores as style; STYLE_NAMES only labels the radio buttons and
     * the confirmation text.
     */
    private static final String[] STYLE_IDS = {"2d", "3d", "realistic"};
    private static final String[] STYLE_NAMES = {"2D", "3D", "写实"};

    private final MainActivity activity;
    private final NativePersonaImportClient client;
    /**
     * Main-thread handler. Worker results, the debounced draft save and input-filter status
     * messages are posted here, and dispose removes everything still queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs file reads, image saving, card import and submission one at a time. The busy flag keeps
     * a second task from being queued while one runs.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Separate executor for the capability probe, so a retry does not wait behind an upload or
     * file read on worker.
     */
    private final ExecutorService probeWorker = Executors.newSingleThreadExecutor();
    /**
     * The two factory methods set exactly one of card and skill. card selects the file-restore
     * form; skill permits transcript identification and photo picking.
     */
    private final boolean card;
    private final boolean skill;
    /**
     * Order is kept through draft saving, the upload list and the numbered rows in renderImages.
     */
    private final List<SelectedImage> images = new ArrayList<>();
    /**
     * View ids of the style radio buttons, filled while the settings section is built; styleIndex
     * maps the checked id back to an index.
     */
    private final int[] styleViews = new int[STYLE_IDS.length];
    /**
     * One JobRow per request id, so each job-list refresh rebinds existing rows instead of
     * recreating them. renderJobs drops entries whose job is no longer shown.
     */
    private final Map<String, JobRow> jobCards = new HashMap<>();

    /**
     * Last job array received in onJobs; renderJobs and latestJob read it.
     */
    private JSONArray visibleJobs = new JSONArray();
    /**
     * A single Runnable instance, so changed() and flushDraft() can cancel a scheduled save with
     * removeCallbacks before rescheduling or writing at once.
     */
    private final Runnable persist = this::flushDraft;

    private Dialog dialog;
    private LinearLayout surface;
    private LinearLayout body;
    private ScrollView scroll;
    private LinearLayout jobsBox;
    private LinearLayout jobRows;
    private LinearLayout imageList;
    private EditText transcript;
    private TextView characterCount;
    private EditText roleName;
    private EditText screenshotSelf;
    private View screenshotNameBox;
    private View sideBox;
    private CheckBox consent;
    private CheckBox avatar;
    private CheckBox photoConsent;
    private RadioGroup speakers;
    private RadioGroup avatarStyles;
    private NativePersonaImportGlass.Side side;
    private TextView fileLabel;
    private TextView cardIssue;
    private TextView identityTitle;
    private TextView identitySummary;
    private TextView priceText;
    private TextView sideSummary;
    private TextView capability;
    private TextView retryProbe;
    private TextView receipt;
    private TextView status;
    private ProgressBar progress;
    private TextView progressText;
    private TextView addTxt;
    private TextView preview;
    private TextView addScreenshot;
    private TextView addReference;
    private TextView submit;
    private TextView close;
    private TextView draftBadge;
    private TextView draftState;
    private TextView jobAction;
    private TextView jobHint;
    private TextView jobSync;
    private AlertDialog jobDeleteDialog;
    private NativePersonaImportMotion.Reveal reveal;
    private NativePersonaGenerationTerms.Price priceTerms;

    /**
     * Local draft store. It stays null until the first onJobs call opens it for the signed-in user
     * and origin, and most transcript actions stay locked while it is null.
     */
    private NativePersonaImportDraft draft;
    /**
     * Card file that passed local inspection. It is cleared when a new card pick returns or a card
     * is rejected, so submit never imports a stale selection.
     */
    private NativePersonaImportClient.CardSelection archive;
    /**
     * The job whose request id equals pendingId, as last reported by the job list or the submit
     * response; null when none is known.
     */
    private JSONObject currentJob;
    /**
     * Either empty or 32 lowercase hex characters from a UUID with its dashes removed. It is
     * written to the draft before the upload starts and reused when the same draft is resubmitted,
     * so a retry carries the same request id.
     */
    private String pendingId = "";
    /**
     * Pricing revision quoted when pendingId was sent; it is saved with the draft.
     */
    private String pendingRevision = "";
    /**
     * Pricing revision from the latest probe, empty when no price terms were parsed; the
     * confirmation dialog compares against it.
     */
    private String revision = "";
    /**
     * The normalized transcript the speaker list was built from. submit demands that it equal the
     * current text, so any edit forces a new identification.
     */
    private String previewText;

    /**
     * True only after a probe confirms the required service versions and, for transcripts, usable
     * pricing; submit stays disabled otherwise.
     */
    private boolean ready;
    /**
     * Image analysis is available. Without it, any selected image blocks submission.
     */
    private boolean vision;
    private boolean checking;
    /**
     * A worker task is running. uploading also marks the task as a submission, the one case in
     * which the close button and the back key still work.
     */
    private boolean busy;
    private boolean uploading;
    /**
     * The server acknowledged pendingId, either through the submit response or by the job
     * appearing in the list.
     */
    private boolean accepted;
    /**
     * A job list arrived while no upload was running, so a missing pending job really means no
     * receipt. A retry is offered only then.
     */
    private boolean checkedPending;
    /**
     * Set after a successful card import; it locks every editing control.
     */
    private boolean complete;
    /**
     * The outcome of the last write is unknown. Card imports are blocked until the user checks the
     * contact list.
     */
    private boolean uncertain;
    private boolean disposed;
    private boolean closing;
    /**
     * Set while restoreDraft fills the widgets, so their listeners neither schedule saves nor post
     * status messages, and so identify may run despite busy.
     */
    private boolean restoring;
    /**
     * The widgets differ from the last successful write. changed() sets it; a flush or a restore
     * clears it.
     */
    private boolean draftDirty;
    private boolean storageError;
    /**
     * The job list came from the same origin as this page's client. It is false before the first
     * list arrives, which keeps the draft locked.
     */
    private boolean ownerValid;
    /**
     * Combined image cap, lowered to the service's max_images when vision is available.
     */
    private int imageLimit = MAX_IMAGES;
    private String selfSpeaker = "";
    private String targetSpeaker = "";
    /**
     * Kind of the picker launched by pick(), null otherwise. While non-null it blocks submit and
     * another pick, until pickResult clears it.
     */
    private String pickKind;
    /**
     * Capability line shown by update(); probe() and finishProbe() rewrite it.
     */
    private String probeDetail = "";

    /**
     * Adds the card-import button to list and does nothing when the context is not MainActivity.
     * Each click builds a new instance in card mode. The click listener replaces the no-op
     * callback given to button(), so the clicked view can be passed to show() as the reveal
     * source.
     */
    static void addArchiveAction(Context context, LinearLayout list, NativeApiClient api) {
        if (!(context instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) context;
        TextView action =
                NativePersonaImportGlass.button(
                        activity, "导入人设卡", 1, () -> {});
        action.setOnClickListener(button -> new NativePersonaImport(activity, api, true, false)
                .show(button));
        LinearLayout.LayoutParams params =
                space(activity, 8);
        params.topMargin =
                NativePersonaImportGlass.dp(activity, 4);
        list.addView(action, params);
    }

    /**
     * Moves originalAction into actionColumn with wrap-content height and glass styling. For a
     * MainActivity it then appends a panel holding a switch and a transcript-import button. The
     * button stays disabled until the switch is on, its click handler rechecks the switch, and
     * toggling also swaps the hint text. The original action is added even when the context is not
     * MainActivity.
     */
    static void addEditorActions(
            Context context,
            LinearLayout actionColumn,
            TextView originalAction,
            LinearLayout.LayoutParams stretchedParams,
            NativeApiClient api) {
        // Copies the caller's params, so changing the height does not alter the object passed in.
        // The skill panel later copies these again to keep the same width and weight.
        LinearLayout.LayoutParams wrapped =
                new LinearLayout.LayoutParams(stretchedParams);
        wrapped.height =
                ViewGroup.LayoutParams.WRAP_CONTENT;
        NativePersonaImportGlass.styleButton(
                originalAction, 0);
        actionColumn.addView(originalAction, wrapped);
        if (!(context instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) context;
        NativePersonaImportMotion.GlassPanel skillPanel =
                new NativePersonaImportMotion.GlassPanel(
                        activity, false);
        int pad = NativePersonaImportGlass.dp(activity, 16);
        skillPanel.setPaddingRelative(
                pad, NativePersonaImportGlass.dp(activity, 8), pad, pad);
        NativePersonaImportMotion.SkillSwitch panelSwitch =
                new NativePersonaImportMotion.SkillSwitch(activity);
        skillPanel.addView(
                panelSwitch, space(activity, 4));
        TextView hint =
                label(
                        activity,
                        "点击这一行开启，再导入双人聊天来生成角色和记忆。"
                                + "开启不会上传素材，也不会扣费。",
                        13,
                        false);
        skillPanel.addView(hint, space(activity, 8));
        TextView action =
                NativePersonaImportGlass.button(
                        activity,
                        "导入聊天记录 · 草稿与进度",
                        3,
                        () -> {});
        action.setOnClickListener(button -> {
            // Refuses to open unless the switch is on, whatever the button's enabled state.
            if (!panelSwitch.isChecked()) return;
            new NativePersonaImport(activity, api, false, true).show(button);
        });
        enable(action, false);
        skillPanel.addView(action, space(activity, 0));
        panelSwitch.setOnCheckedChangeListener((button, enabled) -> {
            skillPanel.setEmphasized(enabled);
            enable(action, enabled);
            hint.setText(enabled
                    ? "可粘贴聊天、导入 TXT 或选择截图。两套 Skill "
                            + "整理关系记忆和对方的表达风格；确认生成才上传。"
                            + "草稿保存在这台手机，退出后已提交的任务继续运行。"
                    : "点击这一行开启，再导入双人聊天来生成角色和记忆。"
                            + "开启不会上传素材，也不会扣费。");
        });
        LinearLayout.LayoutParams group = new LinearLayout.LayoutParams(wrapped);
        group.topMargin = NativePersonaImportGlass.dp(activity, 16);
        actionColumn.addView(skillPanel, group);
    }

    /**
     * Private, so instances come only from the two add methods; each instance gets its own client.
     */
    private NativePersonaImport(
            MainActivity activity,
            NativeApiClient api,
            boolean card,
            boolean skill) {
        this.activity = activity;
        this.card = card;
        this.skill = skill;
        client = new NativePersonaImportClient(activity, api);
    }

    /**
     * Opens the dialog. It instead shuts both executors and returns when no mode is set, the
     * activity is finishing or destroyed, or attachPersonaImport refuses this instance. It builds
     * the header, scrolling body, the mode's form, receipt and footer, then shows the window. It
     * runs a first update(), registers with the generation tracker in transcript mode and starts
     * the capability probe.
     */
    private void show(View source) {
        if ((!card && !skill) || activity.isFinishing()
                || activity.isDestroyed()
                || !activity.attachPersonaImport(this)) {
            worker.shutdown();
            probeWorker.shutdown();
            return;
        }
        dialog =
                new Dialog(
                        activity,
                        NativeUi.LIGHT
                                ? android.R.style.Theme_Material_Light_NoActionBar
                                : android.R.style.Theme_Material_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        surface = column(activity);
        surface.setBackgroundColor(NativePersonaImportGlass.pageColor());
        surface.setFocusableInTouchMode(true);
        LinearLayout top = row(activity);
        top.setPaddingRelative(NativePersonaImportGlass.dp(activity, 16), NativePersonaImportGlass.dp(activity, 8),
                NativePersonaImportGlass.dp(activity, 16), NativePersonaImportGlass.dp(activity, 8));
        top.addView(
                heading(activity, card ? "导入人设卡" : "聊天记录转人设", 22),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        close = NativePersonaImportGlass.button(
                activity, "返回", 2, this::returnToEditor);
        NativePersonaImportGlass.backIcon(close);
        close.setContentDescription("返回角色编辑器");
        top.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        surface.addView(top, space(activity, 0));
        surface.addView(divider(activity), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, NativePersonaImportGlass.dp(activity, 1)));
        scroll = new ScrollView(activity);
        body = column(activity);
        int horizontal = NativePersonaImportGlass.dp(activity, 16);
        int bottom = NativePersonaImportGlass.dp(activity, 24);
        body.setPaddingRelative(
                horizontal,
                NativePersonaImportGlass.dp(activity, 16),
                horizontal,
                bottom);
        scroll.addView(body);
        surface.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
        // The mode form fills body before the receipt is appended, and update() later reads views
        // from both the form and the footer.
        if (card) buildCard(); else buildTranscript();

        // Added after the form so it sits at the end of the scroll body; handleReceipt makes it
        // visible and scrolls to it.
        receipt = label(activity, "", 15, true);
        receipt.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        receipt.setVisibility(View.GONE);
        receipt.setPaddingRelative(
                NativePersonaImportGlass.dp(activity, 16), NativePersonaImportGlass.dp(activity, 16),
                NativePersonaImportGlass.dp(activity, 16), 0);
        body.addView(receipt, space(activity, 0));
        LinearLayout footer = column(activity);
        footer.setBackgroundColor(NativePersonaImportGlass.surfaceColor());
        footer.setPaddingRelative(
                NativePersonaImportGlass.dp(activity, 16),
                NativePersonaImportGlass.dp(activity, 8),
                NativePersonaImportGlass.dp(activity, 16),
                NativePersonaImportGlass.dp(activity, 16));
        surface.addView(divider(activity), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, NativePersonaImportGlass.dp(activity, 1)));
        surface.addView(footer, space(activity, 0));
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        progress.setIndeterminateTintList(
                ColorStateList.valueOf(NativePersonaImportGlass.accent()));
        LinearLayout.LayoutParams spinner =
                new LinearLayout.LayoutParams(
                        NativePersonaImportGlass.dp(activity, 16),
                        NativePersonaImportGlass.dp(activity, 16));
        spinner.setMarginEnd(NativePersonaImportGlass.dp(activity, 8));
        LinearLayout progressRow = row(activity);
        progressRow.addView(progress, spinner);
        progressText = label(activity, "", 13, false);
        progressText.setVisibility(View.GONE);
        progressRow.addView(progressText, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        progressRow.setVisibility(View.GONE);
        footer.addView(progressRow, space(activity, 8));
        status = label(activity, "", 13, true);
        status.setVisibility(View.GONE);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        footer.addView(status, space(activity, 8));
        submit = NativePersonaImportGlass.button(
                activity,
                card ? "导入到新角色（免费）" : "AI 生成并保存新角色",
                0,
                this::submit);
        footer.addView(submit, space(activity, 0));

        // Cancel and dismiss both reach dispose(), which returns at once on a second call, so
        // cleanup happens once whichever path closes the dialog.
        dialog.setContentView(surface);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(ignored -> dispose());
        dialog.setOnDismissListener(ignored -> dispose());
        // Consumes every back event, so the dialog's own cancel never fires. On key-up it leaves
        // through returnToEditor only under the rule that enables the close button: not busy, or
        // busy with an upload.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP
                    && (!busy || uploading)) {
                returnToEditor();
            }
            return true;
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(0);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            applyWindowTheme(window, top, footer);
            // The keyboard is hidden on open. ADJUST_RESIZE together with the inset listener lifts
            // the footer above the keyboard.
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // The reveal animation starts from the tapped source view, and returnToEditor later closes
        // through it before dispose.
        reveal = new NativePersonaImportMotion.Reveal(surface, source);
        reveal.open();
        dialog.show();
        // The full-screen layout is set after show, then insets are requested so the listener from
        // applyWindowTheme pads the header and footer.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            surface.requestApplyInsets();
        }
        surface.requestFocus();
        update();
        // Only transcript mode registers for job updates, which arrive through onJobs and
        // onJobCheckFailed; the card form has no job list.
        if (!card) NativePersonaGenerationTracker.watch(activity, client.api, this);
        probe();
    }

    /**
     * Creates the capability line and the retry button that update() reads in both modes, so each
     * form builder must call this.
     */
    private void addServiceStatus(LinearLayout parent) {
        capability = label(activity, "", 13, false);
        capability.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        parent.addView(capability, space(activity, 8));
        retryProbe = NativePersonaImportGlass.button(
                activity, "重新检查导入服务", 1, this::probe);
        parent.addView(retryProbe, space(activity, 8));
    }

    /**
     * Builds the card-restore form. addTxt is reused as the file-picker button, so update()
     * enables it in both modes; fileLabel and cardIssue show the current selection and the last
     * rejection.
     */
    private void buildCard() {
        LinearLayout section = formSection("从本地恢复角色", false);
        section.addView(
                label(
                        activity,
                        "支持星灵角色包（.ppack.zip / .zip）、PNG 角色卡和 JSON。"
                                + "普通 PNG 图片不能导入。",
                        14,
                        false),
                space(activity, 8));
        section.addView(label(activity,
                "只恢复文件里已有的内容。不调用 AI、不扣星灵币，也不会覆盖已有角色。", 13, false),
                space(activity, 8));
        addServiceStatus(section);
        fileLabel = label(activity, "尚未选择文件", 14, true);
        fileLabel.setMaxLines(2);
        fileLabel.setEllipsize(TextUtils.TruncateAt.END);
        fileLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        section.addView(fileLabel, space(activity, 8));
        cardIssue = label(activity, "", 14, true);
        cardIssue.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        cardIssue.setVisibility(View.GONE);
        section.addView(cardIssue, space(activity, 8));
        addTxt = NativePersonaImportGlass.button(activity, "选择角色包或角色卡",
                3, () -> pick("card"));
        section.addView(addTxt, space(activity, 0));
    }

    /**
     * Builds the transcript form: job and draft panel, transcript with speaker identification,
     * image section, then generation settings. Listeners are wired last because the transcript
     * watcher calls invalidatePreview(), which touches the side selector created in buildImages().
     * screenshotSelf also exists only after that call.
     */
    private void buildTranscript() {
        jobsBox = formSection("草稿与生成进度", false);
        draftBadge = label(activity, "正在检查当前账号…", 13, true);
        draftBadge.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        jobsBox.addView(draftBadge, space(activity, 4));
        draftState = label(activity, "草稿仅存于本机；提交后可以返回，人设完成会自动加入通讯录。",
                13, false);
        jobsBox.addView(draftState, space(activity, 8));
        jobRows = column(activity);
        jobsBox.addView(jobRows, space(activity, 0));
        jobHint = label(activity, "长按已结束的生成记录可删除", 13, false);
        jobHint.setVisibility(View.GONE);
        jobsBox.addView(jobHint, space(activity, 8));
        jobAction = NativePersonaImportGlass.button(activity, "清空草稿",
                2, this::draftAction);
        jobSync = NativePersonaImportGlass.button(activity, "检查任务进度",
                1,
                () -> NativePersonaGenerationTracker.check(activity));
        // jobSync only asks the tracker to check; the results come back through onJobs.
        jobsBox.addView(twoButtons(jobSync, jobAction), space(activity, 0));

        LinearLayout section = formSection("聊天记录", true);
        section.addView(label(activity,
                "两套内置分析规则分别整理关系与共同记忆、提取对方的措辞和聊天节奏。"
                        + "只依据你提交的文字和截图，不把推测写成人设事实。", 13, false),
                space(activity, 8));
        addServiceStatus(section);
        transcript = edit(
                "粘贴双人对话。支持微信的名字、时间、正文格式，也可每行填写「名字：消息」。", true);
        transcript.setContentDescription("聊天记录，可粘贴双人对话");
        section.addView(transcript, space(activity, 4));
        characterCount = label(activity, "", 12, false);
        section.addView(characterCount, space(activity, 8));
        addTxt = NativePersonaImportGlass.button(activity, "从 TXT 读取",
                1, () -> pick("txt"));
        preview = NativePersonaImportGlass.button(activity, "本机识别发言人",
                1, this::preview);
        section.addView(twoButtons(addTxt, preview), space(activity, 8));
        identityTitle = label(activity, "聊天记录里，哪个名字是你？（必选）", 14, true);
        identityTitle.setVisibility(View.GONE);
        section.addView(identityTitle, space(activity, 4));
        speakers = new RadioGroup(activity);
        speakers.setOrientation(LinearLayout.VERTICAL);
        section.addView(speakers, space(activity, 0));
        identitySummary = label(activity, "", 13, true);
        identitySummary.setVisibility(View.GONE);
        section.addView(identitySummary, space(activity, 0));

        buildImages();
        // Any text change discards the speaker identification, so submit requires a fresh one.
        // restoreDraft's setText passes through here too, but changed() ignores it while
        // restoring.
        transcript.addTextChangedListener(watch(() -> {
            invalidatePreview();
            changed();
            update();
        }));

        LinearLayout settings = formSection("生成设置", true);
        TextView nameLabel = label(activity, "新角色显示名称（选填）", 14, true);
        settings.addView(nameLabel, space(activity, 4));
        roleName = edit("默认使用对方的名字", false);
        roleName.setContentDescription("角色名，选填");
        nameLabel.setLabelFor(roleName.getId());
        // 90 characters, the same length jobName truncates to.
        roleName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(90)});
        settings.addView(roleName, space(activity, 8));
        priceText = label(activity, "正在获取管理员设置的本次人设收费规则…", 13, false);
        settings.addView(priceText, space(activity, 8));
        avatar = check("生成 AI 头像（单独计费）");
        settings.addView(avatar, space(activity, 4));
        avatarStyles = new RadioGroup(activity);
        boolean stacked = NativePersonaImportGlass.stack(activity);
        avatarStyles.setOrientation(stacked
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // One option per style. Stacked layouts use full-width rows with a bottom gap; otherwise
        // the options are equal-weight columns with an end gap. The last option gets no gap.
        for (int i = 0; i < STYLE_NAMES.length; i++) {
            RadioButton option =
                    NativePersonaImportGlass.Side.option(activity, STYLE_NAMES[i]);
            styleViews[i] = option.getId();
            option.setContentDescription(STYLE_NAMES[i] + "头像风格");
            RadioGroup.LayoutParams params =
                    new RadioGroup.LayoutParams(
                            stacked
                                    ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            stacked ? 0F : 1F);
            if (i < STYLE_NAMES.length - 1) {
                int gap =
                        NativePersonaImportGlass.dp(activity, 4);
                if (stacked) params.bottomMargin = gap;
                else params.setMarginEnd(gap);
            }
            avatarStyles.addView(option, params);
        }
        // Default style index 0, matching the styleIndex fallback.
        avatarStyles.check(styleViews[0]);
        settings.addView(avatarStyles, space(activity, 4));
        settings.addView(label(activity,
                "人设先进入通讯录。头像准备好后自动显示，不影响聊天。", 13, false),
                space(activity, 8));
        consent = check("我有权使用这些聊天素材，同意平台 AI 转换并保存为新角色及记忆");
        settings.addView(consent, space(activity, 0));

        // Edits to the name fields, avatar choice and style only schedule a draft save. The avatar
        // box also calls update(), because that shows or hides the style group.
        roleName.addTextChangedListener(watch(this::changed));
        screenshotSelf.addTextChangedListener(watch(this::changed));
        avatar.setOnCheckedChangeListener((ignored, enabled) -> {
            changed();
            update();
        });
        avatarStyles.setOnCheckedChangeListener((ignored, id) -> changed());
    }

    /**
     * Builds the image section. sideBox (self name plus bubble side) stays hidden until a
     * screenshot is added, and photoConsent until any image is; renderImages() toggles both.
     * update() hides the self-name field whenever transcript text exists.
     */
    private void buildImages() {
        LinearLayout section = formSection("截图与参考照片", true);
        section.addView(label(activity,
                "合计最多 9 张，每张不超过 2 MiB。同意后点击生成才会上传。", 13, false),
                space(activity, 8));
        section.addView(label(activity, PHOTO_SKILL, 13, false), space(activity, 8));
        addScreenshot = NativePersonaImportGlass.button(activity, "添加聊天截图",
                1, () -> pick("screenshot"));
        addReference = NativePersonaImportGlass.button(activity, "添加参考照片",
                1, () -> pick("reference"));
        section.addView(twoButtons(addScreenshot, addReference), space(activity, 8));
        imageList = column(activity);
        section.addView(imageList, space(activity, 0));
        LinearLayout selected = column(activity);
        LinearLayout nameGroup = column(activity);
        TextView selfLabel = label(activity, "你在聊天里的名字（必填）", 14, true);
        nameGroup.addView(selfLabel, space(activity, 4));
        screenshotSelf = edit("填写你自己，不是要生成的人设", false);
        screenshotSelf.setContentDescription("截图中自己的名字，必填");
        selfLabel.setLabelFor(screenshotSelf.getId());
        nameGroup.addView(screenshotSelf, space(activity, 16));
        screenshotNameBox = nameGroup;
        selected.addView(nameGroup, space(activity, 0));
        selected.addView(
                label(activity, "截图里，哪一侧是你？（必选）", 14, true),
                space(activity, 4));
        selected.addView(label(activity, "另一侧会用于生成人设。", 13, false),
                space(activity, 8));
        // The side selector's callback schedules a draft save and refreshes the summary line
        // through update().
        side = new NativePersonaImportGlass.Side(activity, () -> {
            changed();
            update();
        });
        selected.addView(side, space(activity, 8));
        sideSummary = label(activity, "", 13, false);
        sideSummary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        selected.addView(sideSummary, space(activity, 8));
        sideBox = selected;
        sideBox.setVisibility(View.GONE);
        section.addView(sideBox, space(activity, 0));
        photoConsent = check("我有权使用这些图片，并同意生成时上传到平台 AI 分析");
        photoConsent.setVisibility(View.GONE);
        section.addView(photoConsent, space(activity, 0));
    }

    /**
     * Starts a capability check unless one is running, a task is busy, the import is complete or
     * the page is closing. ready and vision drop to false first, so submit stays disabled during
     * the check. A LocalProblem from the client supplies its own message. Any other exception
     * leaves the response null, which finishProbe reports as a connection failure.
     */
    private void probe() {
        if (busy || checking || complete || disposed || closing) return;
        checking = true;
        ready = false;
        vision = false;
        probeDetail = "正在检查生成服务；素材选择和发言人识别可在本机进行。";
        if (card) probeDetail = "正在检查免费恢复服务…";
        update();
        probeWorker.execute(() -> {
            NativeApiClient.Response response = null;
            String localFailure = null;
            try {
                response = client.capabilities(card);
            } catch (NativePersonaImportClient.LocalProblem error) {
                localFailure = error.getMessage();
            } catch (Exception ignored) {
            }
            NativeApiClient.Response result = response;
            String problem = localFailure;
            main.post(() -> finishProbe(result, problem));
        });
    }

    /**
     * Applies a probe result on the main thread. Card mode needs a successful response with
     * portable_restore_version 1. Transcript mode needs version 1, an ex_skill object with
     * identity_version 1, background_generation with version 1, and pricing that Price accepts;
     * any missing part leaves ready false and shows the quote-missing text. Vision needs the image
     * flags as well. For example, max_images 4 sets imageLimit to 4 and max_images 20 sets it to
     * 9.
     */
    private void finishProbe(NativeApiClient.Response response, String localFailure) {
        if (disposed || closing) return;
        checking = false;
        if (card) {
            ready = response != null && response.isSuccessful()
                    && isVersionOne(response.data, "portable_restore_version");
            probeDetail = ready ? "免费恢复服务已就绪"
                    : probeFailure(response, localFailure, true);
        } else {
            JSONObject character =
                    response == null
                            ? null : response.data.optJSONObject("ex_skill");
            JSONObject background =
                    response == null
                            ? null
                            : response.data.optJSONObject("background_generation");
            JSONObject pricing =
                    response == null
                            ? null : response.data.optJSONObject("pricing");
            // Cleared first so a failed parse never leaves an older quote in place. An
            // IllegalArgumentException from Price is treated as no usable pricing.
            priceTerms = null;
            try {
                priceTerms =
                        new NativePersonaGenerationTerms.Price(pricing, "transcript");
            } catch (IllegalArgumentException ignored) {
            }
            // An empty revision means no quote; the confirmation dialog compares against this
            // value before sending.
            revision =
                    priceTerms == null ? "" : priceTerms.revision;
            ready = response != null && response.isSuccessful()
                    && isVersionOne(response.data, "version")
                    && character != null
                    && isVersionOne(character, "identity_version")
                    && background != null
                    && isVersionOne(background, "version")
                    && priceTerms != null;
            priceText.setText(
                    ready
                            ? terms()
                            : "暂未取得可确认的收费规则。已保存的草稿仍可恢复，"
                                    + "不能在报价缺失时提交。");
            // Short-circuits on ready, so character is non-null whenever its flags are read.
            vision = ready && character.optBoolean("vision")
                    && character.optBoolean("screenshot_only")
                    && character.optInt("max_images") > 0;
            imageLimit = vision
                    ? Math.min(MAX_IMAGES, character.optInt("max_images")) : MAX_IMAGES;
            probeDetail = ready ? vision ? "文字与图片生成服务已就绪"
                    : "文字生成服务已就绪；图片服务暂不可用，可移除图片后生成文字人设。"
                    : probeFailure(response, localFailure, false) + " 本机发言人识别仍可使用。";
            // Rebuilds the image list so its count label shows the new limit.
            renderImages();
        }
        update();
    }

    /**
     * Integer.equals accepts only an Integer, so a string "1", a double 1.0 or a missing key all
     * count as unsupported.
     */
    private static boolean isVersionOne(JSONObject data, String key) {
        return Integer.valueOf(1).equals(data.opt(key));
    }

    /**
     * Picks the first matching explanation: a local client message, no response, authentication, a
     * transcript service reporting version 0, 404 or 405, 502 to 504 or the runtime-unavailable
     * code, any other 2xx, then a generic failure. For example, a 200 with version 0 gives the
     * service-not-updated text in transcript mode but falls through to the cannot-confirm text in
     * card mode.
     */
    private static String probeFailure(
            NativeApiClient.Response response, String localFailure, boolean card) {
        String capability = card ? "免费恢复" : "人设生成";
        if (localFailure != null) return localFailure;
        if (response == null) {
            return "暂时连不上" + capability + "服务，请检查网络后重试。未上传素材、未扣费。";
        }
        if (response.authenticationRequired
                || response.status == 401 || response.status == 403) {
            return "登录已失效或需要确认，请重新登录后重试。未上传素材、未扣费。";
        }
        if (!card && response.isSuccessful()
                && Integer.valueOf(0).equals(response.data.opt("version"))) {
            return "当前聊天服务尚未更新到支持人设生成的版本，"
                    + "不需要更新应用。请稍后重新检查。未上传素材、未扣费。";
        }
        if (response.status == 404 || response.status == 405) {
            return "当前服务节点尚未提供" + capability + "，请稍后重新检查。未上传素材、未扣费。";
        }
        if (response.status == 502 || response.status == 503 || response.status == 504
                || "transcript_runtime_unavailable".equals(response.data.optString("code"))) {
            return capability + "服务正在准备或暂时不可用，请稍后重新检查。未上传素材、未扣费。";
        }
        if (response.isSuccessful()) {
            return "暂时无法确认" + capability + "服务状态，请稍后重新检查。未上传素材、未扣费。";
        }
        return capability + "服务暂时无法使用，请稍后重新检查。未上传素材、未扣费。";
    }

    /**
     * Draws edge to edge with transparent bars, picks light or dark bar icons from the theme, and
     * installs an inset listener on surface. The header's top padding is the status bar plus 8 dp.
     * With a 48 px navigation bar and an 800 px keyboard, the footer's bottom padding becomes 800
     * px plus 16 dp, which keeps submit above the keyboard.
     */
    private void applyWindowTheme(Window window, View header, View footer) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setNavigationBarDividerColor(Color.TRANSPARENT);
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) {
            int dark = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The mask covers both light-appearance bits, so the dark theme clears them rather
            // than leaving earlier values.
            controller.setSystemBarsAppearance(NativeUi.LIGHT ? dark : 0, dark);
        }
        surface.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
            view.setPadding(systemBars.left, 0, systemBars.right, 0);
            int side = NativePersonaImportGlass.dp(activity, 16);
            int padding = NativePersonaImportGlass.dp(activity, 8);
            header.setPaddingRelative(side, systemBars.top + padding, side, padding);
            footer.setPaddingRelative(
                    side,
                    padding,
                    side,
                    Math.max(systemBars.bottom, keyboard) + side);
            // Consumed here so child views do not add the same insets again.
            return WindowInsets.CONSUMED;
        });
    }

    /**
     * User-triggered identification with no speaker to preselect.
     */
    private void preview() {
        identify("");
    }

    /**
     * Splits the normalized transcript into speakers on the device and lists each with its message
     * count as a radio option. When keepSpeaker matches a name, that option is checked again;
     * restoreDraft uses this. NativePersonaImportText.identify reports bad input by throwing
     * IllegalArgumentException, whose message is shown. During a restore, the busy, complete and
     * skill checks are skipped and neither status nor keyboard changes.
     */
    private void identify(String keepSpeaker) {
        if (!restoring && (busy || complete || !skill)) return;
        String text = cleanText();
        if (text.isEmpty()) {
            setStatus("请先粘贴或选择 TXT。仅使用截图时无需识别文字。");
            return;
        }
        if (!validTextSize(text)) return;
        if (!restoring) hideKeyboard();
        invalidatePreview();
        Map<String, Integer> speakerCounts;
        try {
            speakerCounts = NativePersonaImportText.identify(text);
        } catch (IllegalArgumentException error) {
            setStatus(error.getMessage());
            update();
            return;
        }
        previewText = text;
        identityTitle.setVisibility(View.VISIBLE);
        int speakerMessages = 0;
        for (Map.Entry<String, Integer> item : speakerCounts.entrySet()) {
            String speaker = item.getKey();
            speakerMessages += item.getValue();
            RadioButton option = new RadioButton(activity);
            option.setId(View.generateViewId());
            option.setTextColor(NativePersonaImportGlass.ink());
            option.setTextSize(14);
            option.setMinHeight(NativePersonaImportGlass.dp(activity, 48));
            NativePersonaImportGlass.quietControl(option);
            option.setButtonTintList(NativePersonaImportGlass.controlTint());
            option.setText(speaker + "（" + item.getValue() + " 条）");
            speakers.addView(option, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Picking your own name makes the other speaker the generation target: with speakers A
            // (12) and B (9), choosing A sets the target to B. With more keys, the target is the
            // last non-self name in the map's iteration order.
            option.setOnCheckedChangeListener((button, checked) -> {
                if (!checked) return;
                boolean changed = !selfSpeaker.equals(speaker);
                selfSpeaker = speaker;
                // A new self choice invalidates the screenshot side picked for the old one. This
                // is skipped during a restore, where the saved side is reapplied afterwards.
                if (changed && hasScreenshots() && !restoring) {
                    side.clearChoice();
                }
                for (String item2 : speakerCounts.keySet()) {
                    if (!speaker.equals(item2)) targetSpeaker = item2;
                }
                identitySummary.setText("你：" + selfSpeaker + "  ·  生成人设："
                        + targetSpeaker);
                identitySummary.setVisibility(View.VISIBLE);
                if (!restoring) setStatus("");
                changed();
                update();
            });
            // Checking the restored speaker fires the listener above, which sets selfSpeaker and
            // targetSpeaker.
            if (keepSpeaker.equals(speaker)) speakers.check(option.getId());
        }
        if (!restoring) {
            setStatus("已在本机识别 " + speakerMessages
                    + " 条消息。请选出你自己的名字，聊天记录未上传。");
        }
        update();
    }

    /**
     * Card mode imports the inspected file as a write, so a lost connection marks the outcome
     * uncertain. Transcript mode validates in this order: draft, owner and quote; pending-job
     * state; material present; size; a current identification, or a typed self name for
     * screenshot-only input; bubble side; image limits; both consents; role name. It then builds
     * the string-valued request and asks for confirmation. It sends only if the pricing revision
     * has not changed in between.
     */
    private void submit() {
        if (busy || complete || pickKind != null) return;
        hideKeyboard();
        if (card) {
            if (!ready) {
                setStatus("请先确认免费角色卡恢复服务可用。");
                return;
            }
            if (uncertain) {
                setStatus("上次导入结果未确认。请返回通讯录检查，"
                        + "确认没有新角色后再导入，避免重复创建。");
                return;
            }
            if (archive == null) {
                setStatus("请先选择要导入的角色卡或角色包。");
                return;
            }
            NativePersonaImportClient.CardSelection payload = archive;
            runWrite("正在导入到新角色…", () -> client.importCard(payload), this::handleReceipt);
            return;
        }
        if (!skill || !ready || !ownerValid || draft == null) {
            setStatus("请先确认草稿账号、后台生成服务和本次收费规则。");
            return;
        }
        // With a pending id, submission continues only in the retry state: no job found, not
        // accepted, and a job list already checked. Otherwise the tap does nothing, matching
        // update()'s retryable rule.
        if (!pendingId.isEmpty() && (currentJob != null || accepted || !checkedPending)) return;
        String text = cleanText();
        boolean screenshots = hasScreenshots();
        if (text.isEmpty() && !screenshots) {
            setStatus("请粘贴双人聊天记录、导入 TXT 或添加聊天截图。"
                    + "参考照片不能替代聊天记录。");
            return;
        }
        if (!validTextSize(text)) return;
        if (!text.isEmpty()
                && (!text.equals(previewText)
                        || selfSpeaker.isEmpty()
                        || targetSpeaker.isEmpty())) {
            setStatus("请先识别目前的聊天记录，再选出你自己的名字。"
                    + "修改文字后需要重新确认。");
            return;
        }
        // For screenshot-only input, the self name comes from the typed field, trimmed after
        // validation.
        String selfName = selfSpeaker;
        if (text.isEmpty()) {
            String typedSelf = screenshotSelf.getText().toString();
            if (!NativePersonaImportText.validName(typedSelf)) {
                setStatus("请填写截图中你自己的名字（1–48 字）。");
                return;
            }
            selfName = NativePersonaImportText.trim(typedSelf);
        }
        String chosenSide =
                screenshots
                        ? side.selected()
                        : "";
        if (screenshots && chosenSide.isEmpty()) {
            setStatus("请选择截图中你自己的气泡侧（左边或右边）。");
            return;
        }
        // The user picks their own bubble side and the opposite side is sent as the target, so
        // "left" becomes "right" and anything else becomes "left".
        String targetSide =
                screenshots
                        ? "left".equals(chosenSide) ? "right" : "left"
                        : "";
        if (!images.isEmpty() && (!vision || images.size() > imageLimit)) {
            setStatus("图片分析暂不可用或图片超过上限，请移除图片后重试。");
            return;
        }
        if (!consent.isChecked()) {
            setStatus("请勾选聊天素材使用同意，再生成并保存。");
            return;
        }
        if (!images.isEmpty() && !photoConsent.isChecked()) {
            setStatus("请另行勾选图片上传同意。图片尚未上传。");
            return;
        }
        String finalName = roleName.getText().toString().trim();
        // trim() already removed leading and trailing characters up to U+0020, so this catches
        // embedded ones such as a newline or tab inside the name.
        for (int index = 0; index < finalName.length(); index++) {
            if (finalName.charAt(index) < 0x20) {
                setStatus("角色名不能包含换行或控制字符。");
                return;
            }
        }
        try {
            JSONObject requested = new JSONObject()
                    .put("text", text)
                    .put("speaker", text.isEmpty() ? "" : targetSpeaker)
                    .put("self_speaker", selfName)
                    .put("role_name", finalName)
                    .put("generate_avatar", avatar.isChecked() ? "1" : "0");
            List<NativePersonaImportClient.Image> uploadImages = new ArrayList<>();
            JSONArray imageKinds = new JSONArray();
            for (SelectedImage selectedImage : images) {
                imageKinds.put(selectedImage.image.kind);
                uploadImages.add(selectedImage.image);
            }
            // Flags are sent as "1" strings. Image kinds go as a JSON array serialized to a
            // string, in the same order as uploadImages.
            requested.put("ex_skill", "1")
                    .put("analyze_persona", "1")
                    .put("analysis_consent", "1")
                    .put("image_kinds", imageKinds.toString());
            if (screenshots) requested.put("screenshot_side", targetSide);
            if (!uploadImages.isEmpty()) requested.put("photo_consent", "1");
            if (avatar.isChecked()) requested.put("avatar_style", avatarStyle());
            // Captured before the dialog opens, so a probe that finishes while it is open is
            // detected when the user confirms.
            String quoted = revision;
            String quotedTerms = terms();
            String avatarNotice = avatar.isChecked()
                    ? "\n另选了 " + avatarStyleLabel() + " 头像，成功生成时单独计费。" : "";
            new AlertDialog.Builder(
                            activity,
                            NativeUi.LIGHT
                                    ? android.R.style.Theme_Material_Light_Dialog_Alert
                                    : android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("确认生成人设")
                    .setMessage(quotedTerms + avatarNotice
                            + "\n确认后会上传这次选中的聊天和图片。"
                            + "人设生成后自动加入通讯录，可先返回。")
                    .setNegativeButton("再检查一下", null)
                    .setPositiveButton("确认并提交", (confirmDialog, which) -> {
                        // A probe that finished while the dialog was open may have changed
                        // revision; the user must then confirm again with the new quote.
                        if (!quoted.equals(revision)) {
                            setStatus("收费已更新，请重新确认。");
                            return;
                        }
                        if (!busy && !disposed && !closing && ownerValid) {
                            sendDraft(requested, uploadImages, quoted);
                        }
                    })
                    .show();
        } catch (JSONException error) {
            setStatus("无法整理本次导入资料，请修改后再试。");
        }
    }

    private String terms() {
        return priceTerms == null
                ? "暂无有效报价"
                        : "人设生成：" + priceTerms.details();
    }

    private static String coins(long hundredths) {
        return NativePersonaGenerationTerms.coins(hundredths);
    }

    /**
     * Maps the checked radio id back to its array index, falling back to 0 when nothing matches.
     */
    private int styleIndex() {
        for (int index = 0; index < styleViews.length; index++) {
            if (styleViews[index] == avatarStyles.getCheckedRadioButtonId()) {
                return index;
            }
        }
        return 0;
    }

    private String avatarStyle() {
        return STYLE_IDS[styleIndex()];
    }

    private String avatarStyleLabel() {
        return STYLE_NAMES[styleIndex()];
    }

    /**
     * Current pending request id, or empty.
     */
    String pendingJob() {
        return pendingId;
    }

    /**
     * A pending id counts as content, so flushDraft never clears a draft that still tracks a
     * submitted job. Consents and the style alone do not count.
     */
    private boolean hasDraftContent() {
        return !transcript.getText().toString().isEmpty()
                || !images.isEmpty()
                || !roleName.getText().toString().isEmpty()
                || !screenshotSelf.getText().toString().isEmpty()
                || avatar.isChecked()
                || !pendingId.isEmpty();
    }

    /**
     * Marks the draft dirty and schedules a save 300 ms later, rescheduling on every call. Typing
     * five characters quickly gives one write 300 ms after the last. Ignored in card mode, during
     * a restore, after dispose, and before a valid account draft is open.
     */
    private void changed() {
        if (card || restoring || disposed || draft == null || loadingAccount()) {
            return;
        }
        draftDirty = true;
        main.removeCallbacks(persist);
        main.postDelayed(persist, 300);
        updateDraftBadge();
    }

    private boolean loadingAccount() {
        return !ownerValid;
    }

    /**
     * Writes the draft now if it is dirty and cancels any scheduled save. A draft with no content
     * is cleared instead of saved. Image bytes are stored separately, so only each image's id,
     * kind and name go in. Consents are not saved, and restoreDraft unchecks them. Returns true
     * when nothing needed writing or the write worked. Returns false after a failure, which also
     * sets storageError; callers delete image files or submit only after true.
     */
    boolean flushDraft() {
        main.removeCallbacks(persist);
        if (card || !draftDirty || draft == null || restoring) return true;
        try {
            if (!hasDraftContent()) {
                draft.clear();
            } else {
                JSONArray saved = new JSONArray();
                for (SelectedImage image : images) {
                    saved.put(new JSONObject()
                            .put("id", image.image.id)
                            .put("kind", image.image.kind)
                            .put("name", image.name));
                }
                draft.save(new JSONObject()
                        .put("text", transcript.getText().toString())
                        .put("self", selfSpeaker)
                        .put("picture_self", screenshotSelf.getText().toString())
                        .put("side", side.selected())
                        .put("name", roleName.getText().toString())
                        .put("avatar", avatar.isChecked())
                        .put("style", avatarStyle())
                        .put("images", saved)
                        .put("pending", pendingId)
                        .put("revision", pendingRevision)
                        .put("accepted", accepted));
            }
            draftDirty = false;
            storageError = false;
            updateDraftBadge();
            return true;
        } catch (Exception error) {
            storageError = true;
            updateDraftBadge();
            return false;
        }
    }

    /**
     * Refills every widget from a saved object; an empty object resets the form, which is how
     * draftAction uses it. A transcript over 10,000 counted characters is dropped entirely. A
     * saved image is kept only when its kind is a photo kind and its id is 32 lowercase hex
     * characters, up to MAX_IMAGES. The finally block clears restoring even if a step throws.
     */
    private void restoreDraft(JSONObject saved) {
        restoring = true;
        try {
            String restoredTranscript = saved.optString("text");
            transcript.setText(
                    NativePersonaImportText.count(
                                    NativePersonaImportText.normalize(
                                            restoredTranscript))
                            > 10000
                            ? "" : restoredTranscript);
            roleName.setText(saved.optString("name"));
            screenshotSelf.setText(saved.optString("picture_self"));
            images.clear();
            JSONArray savedImages = saved.optJSONArray("images");
            if (savedImages != null) {
                for (int index = 0;
                        index < Math.min(savedImages.length(), MAX_IMAGES);
                        index++) {
                    JSONObject savedImage = savedImages.optJSONObject(index);
                    if (savedImage == null) continue;
                    String kind = savedImage.optString("kind");
                    String id = savedImage.optString("id");
                    if (isPhoto(kind) && id.matches("[a-f0-9]{32}")) {
                        images.add(new SelectedImage(
                                draft,
                                id,
                                kind,
                                savedImage.optString("name", "所选图片")));
                    }
                }
            }
            avatar.setChecked(saved.optBoolean("avatar"));
            String style = saved.optString("style");
            for (int index = 0; index < STYLE_IDS.length; index++) {
                if (STYLE_IDS[index].equals(style)) {
                    avatarStyles.check(styleViews[index]);
                }
            }
            // Identification runs again on the restored text to rebuild the speaker list and
            // reselect the saved name.
            if (!cleanText().isEmpty() && !saved.optString("self").isEmpty()) {
                identify(saved.optString("self"));
            }
            // Restored after identify, because both setText and identify clear the side through
            // invalidatePreview when screenshots exist.
            side.restoreChoice(
                    saved.optString("side"));
            // A pending id in any other form is discarded, and the accepted flag below goes with
            // it.
            pendingId = saved.optString("pending");
            if (!pendingId.matches("[a-f0-9]{32}")) {
                pendingId = "";
            }
            pendingRevision = saved.optString("revision");
            accepted = !pendingId.isEmpty() && saved.optBoolean("accepted");
            // Consents are never restored, so a reopened draft needs fresh consent.
            consent.setChecked(false);
            photoConsent.setChecked(false);
            // The widgets now match storage, so the setters above leave nothing to save.
            draftDirty = false;
            renderImages();
        } finally {
            restoring = false;
        }
    }

    /**
     * Shows a job-check failure in the draft panel. When no draft is open yet, ownerValid drops so
     * editing stays locked.
     */
    void onJobCheckFailed(String message) {
        if (disposed || closing) return;
        draftState.setText(message);
        if (draft == null) ownerValid = false;
        update();
    }

    /**
     * Handles a job list for the given origin and user. If a draft is already open for another
     * user or origin, both consents are cleared and the page ends. The first list from the
     * client's origin opens that account's draft and restores it; a load failure keeps draft null.
     * Then the pending job is looked up, acceptance is recorded, and the rows and controls are
     * refreshed.
     */
    void onJobs(String origin, long userId, JSONArray jobs) {
        if (disposed || closing) return;
        if (draft != null && (draft.owner != userId
                || !client.origin.equals(origin))) {
            ownerValid = false;
            setStatus("当前登录账号已变更。请重新打开页面，避免混用草稿。");
            consent.setChecked(false);
            photoConsent.setChecked(false);
            dispose();
            return;
        }
        ownerValid = client.origin.equals(origin);
        if (!ownerValid) {
            onJobCheckFailed("登录节点已变化，请重新打开草稿。");
            return;
        }
        if (draft == null) {
            try {
                NativePersonaImportDraft openedDraft =
                        new NativePersonaImportDraft(activity, origin, userId);
                JSONObject saved = openedDraft.load();
                // Assigned only after load succeeds, so a failed load leaves the page locked.
                draft = openedDraft;
                restoreDraft(saved);
            } catch (Exception ignored) {
                onJobCheckFailed("本机草稿暂时不可读。请重开应用或检查设备存储后重试。");
                return;
            }
        }
        visibleJobs = jobs;
        currentJob = NativePersonaGenerationTracker.find(jobs, pendingId);
        // A list fetched during an upload may predate the new job, so it does not prove the
        // receipt is missing.
        if (!uploading) checkedPending = true;
        if (currentJob != null && !accepted) {
            accepted = true;
            // changed() marks the draft dirty, and flushDraft() writes the acceptance at once
            // instead of after the debounce.
            changed();
            flushDraft();
        }
        renderJobs();
        update();
    }

    private void renderJobs() {
        // Insertion order is display order. putIfAbsent keeps the current job in first place even
        // when the passes below meet it again.
        Map<String, JSONObject> shownJobs = new LinkedHashMap<>();
        collectJob(shownJobs, currentJob);
        // Active jobs first, then finished ones, at most four rows.
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 takes active jobs and pass 1 finished ones, because (pass == 0) is compared
            // with active(job). With the current job and five other active jobs, four rows show:
            // the current job and the first three others.
            for (int index = 0;
                    index < visibleJobs.length() && shownJobs.size() < 4;
                    index++) {
                JSONObject job = visibleJobs.optJSONObject(index);
                if (job != null && pass == 0
                        == NativePersonaGenerationTracker.active(job)) {
                    collectJob(shownJobs, job);
                }
            }
        }
        // Rows for jobs no longer shown leave both the layout and the cache.
        Iterator<Map.Entry<String, JobRow>> cached =
                jobCards.entrySet().iterator();
        while (cached.hasNext()) {
            Map.Entry<String, JobRow> cachedEntry = cached.next();
            if (!shownJobs.containsKey(cachedEntry.getKey())) {
                jobRows.removeView(cachedEntry.getValue().item);
                cached.remove();
            }
        }
        boolean expandedActions = false;
        int displayIndex = 0;
        for (Map.Entry<String, JSONObject> item : shownJobs.entrySet()) {
            String requestId = item.getKey();
            JobRow displayedJob = jobCards.get(requestId);
            if (displayedJob == null) {
                displayedJob = new JobRow(requestId);
                jobCards.put(requestId, displayedJob);
            }
            displayedJob.bind(item.getValue());
            // A row already at the right index is left alone. Otherwise it is detached if present
            // and inserted at its new index.
            if (jobRows.getChildAt(displayIndex) != displayedJob.item) {
                if (displayedJob.item.getParent() == jobRows) {
                    jobRows.removeView(displayedJob.item);
                }
                jobRows.addView(displayedJob.item, displayIndex, space(activity, 8));
            }
            displayIndex++;
            // The long-press hint appears only if at least one row can be deleted.
            expandedActions |= displayedJob.item.isLongClickable();
        }
        int hintVisibility = expandedActions ? View.VISIBLE : View.GONE;
        if (jobHint.getVisibility() != hintVisibility) {
            jobHint.setVisibility(hintVisibility);
        }
        String summary;
        // Summary by state: no pending id or a job found; accepted but not yet listed; checked and
        // still missing, where a retry is offered; or still waiting for the first check.
        if (currentJob != null || pendingId.isEmpty()) {
            summary = "草稿只存于本机。已提交的任务在后台继续，"
                    + "人设完成后自动加入通讯录。";
        } else if (accepted) {
            summary = "任务已提交，等待同步进度，不要重复生成。";
        } else if (checkedPending) {
            summary = "还未找到上次的回执。可用同一份草稿重新确认提交，不会重复扣费。";
        } else {
            summary = "正在核对上次提交的回执。返回不会清除这份草稿。";
        }
        setJobText(draftState, summary);
    }

    /**
     * Adds a job unless its request id is malformed, or it is finished and hidden in this draft.
     * Active jobs stay visible even if hidden.
     */
    private void collectJob(Map<String, JSONObject> shownJobs, JSONObject job) {
        if (job == null) return;
        String requestId = job.optString("request_id");
        if (!NativePersonaImportDraft.isJobId(requestId)) return;
        if (draft != null && finishedJob(job) && draft.isJobHidden(requestId)) return;
        shownJobs.putIfAbsent(requestId, job);
    }

    /**
     * A job counts as finished when it failed, or when it succeeded with no role or with a role
     * whose avatar is not pending. A success whose avatar is still being generated therefore
     * cannot be deleted yet.
     */
    private static boolean finishedJob(JSONObject job) {
        if (job == null) return false;
        String status = job.optString("status");
        JSONObject savedRole = job.optJSONObject("role");
        return "failed".equals(status)
                || "succeeded".equals(status)
                        && (savedRole == null || !"pending".equals(savedRole.optString("avatar_status")));
    }

    /**
     * Display name: trimmed, defaulted when empty, and cut to 90 UTF-16 units.
     */
    private static String jobName(JSONObject job) {
        String name = job.optString("name").trim();
        if (name.isEmpty()) name = "新角色";
        else if (name.length() > 90) name = name.substring(0, 90);
        return name;
    }

    /**
     * Prefers currentJob for its own id, otherwise searches the last list.
     */
    private JSONObject latestJob(String requestId) {
        return currentJob != null && requestId.equals(currentJob.optString("request_id"))
                ? currentJob : NativePersonaGenerationTracker.find(visibleJobs, requestId);
    }

    /**
     * History may change only for the draft still open, with a valid owner and the client still on
     * its session.
     */
    private boolean canEditJobHistory(NativePersonaImportDraft target) {
        return !disposed && !closing && ownerValid && target != null
                && target == draft && client.isCurrentSession();
    }

    /**
     * Asks before hiding a finished job record, showing one confirmation at a time. The draft
     * captured now is passed to deleteJobRecord, which checks again that it is still current and
     * the job still finished.
     */
    private void confirmJobDeletion(String requestId) {
        if (disposed || closing || jobDeleteDialog != null) return;
        NativePersonaImportDraft activeDraft = draft;
        if (!canEditJobHistory(activeDraft)) {
            jobFeedback("账号或登录状态已变化，请重新打开页面。");
            return;
        }
        JSONObject notice = latestJob(requestId);
        if (!finishedJob(notice) || activeDraft.isJobHidden(requestId)) return;
        jobDeleteDialog =
                new AlertDialog.Builder(
                        activity,
                        NativeUi.LIGHT
                                ? android.R.style.Theme_Material_Light_Dialog_Alert
                                : android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("删除这条生成记录？")
                    .setMessage("将从这台手机移除「" + jobName(notice)
                            + "」的生成记录。草稿、通讯录中的角色和扣费记录不会改变。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("删除记录", (ignored, which) ->
                            deleteJobRecord(activeDraft, requestId))
                    .create();
        // Clears the field only if it still refers to this dialog.
        jobDeleteDialog.setOnDismissListener(dismissed -> {
            if (jobDeleteDialog == dismissed) jobDeleteDialog = null;
        });
        // Button colors are set after show(), because AlertDialog's buttons exist only once the
        // dialog is shown.
        jobDeleteDialog.show();
        jobDeleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(NativePersonaImportGlass.ink());
        jobDeleteDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(NativePersonaImportGlass.accent());
    }

    /**
     * Hides the record in the local draft after rechecking ownership and that the job is still
     * finished. A storage failure leaves the record visible. On success, renderJobs drops it
     * through collectJob.
     */
    private void deleteJobRecord(NativePersonaImportDraft activeDraft, String requestId) {
        if (disposed || closing) return;
        if (!canEditJobHistory(activeDraft)) {
            jobFeedback("账号或登录状态已变化，未删除记录。");
            return;
        }
        if (!finishedJob(latestJob(requestId))) {
            jobFeedback("任务状态已更新，未删除记录。");
            return;
        }
        try {
            activeDraft.hideJob(requestId);
        } catch (IOException | SecurityException ignored) {
            jobFeedback("未能删除记录，请检查本机存储后重试。");
            return;
        }
        renderJobs();
        jobFeedback("已删除这条生成记录");
    }

    private void jobFeedback(String message) {
        Toast.makeText(
                        activity, message, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Skips setText when the text is already equal, so repeated job refreshes do not reset
     * unchanged rows.
     */
    private static void setJobText(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    /**
     * State priority: no draft, a failed write, a pending save, saved content, then empty.
     */
    private void updateDraftBadge() {
        if (draftBadge == null) return;
        String value = draft == null ? "等待确认草稿账号"
                : storageError ? "草稿写入失败"
                        : draftDirty ? "草稿正在保存…"
                        : hasDraftContent() ? "草稿已加密保存在这台手机" : "暂无本地草稿";
        if (!value.contentEquals(draftBadge.getText())) draftBadge.setText(value);
    }

    /**
     * Behaves as update() labels jobAction. With a failed current job, it drops the pending id so
     * the draft becomes editable again. With a pending id but no saved role, it does nothing.
     * Otherwise, after confirmation, it resets the form and clears storage. Image files are
     * deleted only after the empty draft is written, so a failed write never leaves a saved draft
     * pointing at removed images.
     */
    private void draftAction() {
        if (busy || draft == null || !ownerValid) return;
        if (currentJob != null && "failed".equals(currentJob.optString("status"))) {
            pendingId = "";
            pendingRevision = "";
            accepted = false;
            currentJob = null;
            consent.setChecked(false);
            photoConsent.setChecked(false);
            changed();
            flushDraft();
            renderJobs();
            setStatus("可以修改原草稿，确认后再提交新的生成任务。");
            update();
            return;
        }
        if (!pendingId.isEmpty()
                && (currentJob == null || currentJob.optJSONObject("role") == null)) {
            return;
        }
        new AlertDialog.Builder(
                        activity,
                        NativeUi.LIGHT
                                ? android.R.style.Theme_Material_Light_Dialog_Alert
                                : android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("清空这份本地草稿？")
                .setMessage("仅删除本机聊天素材和设置，不会撤销已经提交的任务，"
                        + "也不会删除通讯录中的角色。")
                .setNegativeButton("保留", null)
                .setPositiveButton("清空", (ignored, which) -> {
                    if (disposed || !ownerValid || busy) return;
                    // Snapshot taken before restoreDraft empties the list.
                    List<SelectedImage> saved = new ArrayList<>(images);
                    currentJob = null;
                    checkedPending = false;
                    restoreDraft(new JSONObject());
                    // restoreDraft clears the dirty flag; it is set again so flushDraft writes the
                    // empty state, which clears storage.
                    draftDirty = true;
                    if (flushDraft()) {
                        for (SelectedImage image : saved) {
                            image.image.draft.remove(image.image.id);
                        }
                    }
                    renderJobs();
                    setStatus("");
                    update();
                })
                .show();
    }

    /**
     * Sends a confirmed submission. A new request id is created only when none is pending, so a
     * retry reuses it, and the id is saved before any network call; if that save fails, nothing is
     * sent. The worker builds a fresh client and stops with a local problem if its origin differs
     * from this page's. The result goes to handleAsyncReceipt unless the page was disposed, and
     * the tracker is asked to check either way.
     */
    private void sendDraft(
            JSONObject requested,
            List<NativePersonaImportClient.Image> uploadImages,
            String quotedRevision) {
        if (pendingId.isEmpty()) pendingId = UUID.randomUUID().toString().replace("-", "");
        pendingRevision = quotedRevision;
        draftDirty = true;
        if (!flushDraft()) {
            pendingId = "";
            pendingRevision = "";
            checkedPending = false;
            setStatus("草稿无法保存，未提交也未扣费。请检查设备存储后重试。");
            update();
            return;
        }
        String requestId = pendingId;
        // Captured on the main thread, so the worker uses these copies rather than fields that may
        // change meanwhile.
        long ownerId = draft.owner;
        checkedPending = false;
        uploading = true;
        busy = true;
        progressText.setText("正在提交草稿，提交成功后在后台生成…");
        progressText.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        ((View) progress.getParent()).setVisibility(View.VISIBLE);
        setStatus("");
        update();
        worker.execute(() -> {
            NativeApiClient.Response response = null;
            String localFailure = "";
            try {
                NativePersonaImportClient submitClient =
                        new NativePersonaImportClient(activity, client.api);
                if (!client.origin.equals(submitClient.origin)) {
                    throw new NativePersonaImportClient.LocalProblem(
                            "登录节点已变化，请重新打开草稿");
                }
                response = submitClient.submit(
                        requested, uploadImages, ownerId, requestId, quotedRevision);
            } catch (NativePersonaImportClient.LocalProblem error) {
                localFailure = error.getMessage();
            } catch (Exception ignored) {
            }
            NativeApiClient.Response result = response;
            String problem = localFailure;
            main.post(() -> {
                if (!disposed) handleAsyncReceipt(requestId, result, problem);
                NativePersonaGenerationTracker.check(activity);
            });
        });
    }

    /**
     * Applies a submit result; results for an id that is no longer pending are ignored. The
     * failure branch applies when no job is known and there is no matching successful receipt.
     * There, a definite rejection (status 400, 401, 402, 403, 413, 415, 422, 429 or a pricing
     * code) drops the pending id, so the next confirmation uses a new one. An unclear outcome
     * keeps the id for a same-id retry, unless a local problem was reported. A matching receipt
     * becomes the current job unless the list already supplied one, and both consents are cleared.
     */
    private void handleAsyncReceipt(
            String requestId,
            NativeApiClient.Response response,
            String localFailure) {
        uploading = false;
        // The upload flag clears first, so idle() and later updates treat the page as free.
        idle();
        if (!requestId.equals(pendingId)) return;
        if (currentJob == null && (response == null || !response.isSuccessful()
                || !requestId.equals(response.data.optString("request_id")))) {
            if (response != null && (response.status == 400 || response.status == 401
                    || response.status == 402 || response.status == 403
                    || response.status == 413 || response.status == 415
                    || response.status == 422 || response.status == 429
                    || "transcript_pricing_changed".equals(response.data.optString("code"))
                    || "transcript_pricing_confirmation_required".equals(
                            response.data.optString("code")))) {
                pendingId = "";
                pendingRevision = "";
                accepted = false;
                currentJob = null;
                changed();
                flushDraft();
                setStatus(message(response,
                        "未接受生成任务。素材依然保留在本机草稿。"));
                if (response.status == 409) probe();
            } else {
                setStatus(localFailure.isEmpty()
                        ? "尚未收到提交回执，正在检查。同一草稿不会重复扣费。" : localFailure);
                if (!localFailure.isEmpty()) {
                    pendingId = "";
                    pendingRevision = "";
                    changed();
                    flushDraft();
                }
            }
        } else {
            // Keeps a job the list already reported, which may be newer than this receipt.
            if (currentJob == null) currentJob = response.data;
            accepted = true;
            changed();
            flushDraft();
            consent.setChecked(false);
            photoConsent.setChecked(false);
            setStatus(NativePersonaGenerationTracker.active(currentJob)
                    ? "已提交后台生成，可以先返回。" : "");
        }
        renderJobs();
        update();
    }

    /**
     * Applies a card-import result. Success needs a 2xx with a non-empty id, and it locks the
     * page. Otherwise the outcome is uncertain for 5xx, status 0 or below, 408, 409, or a 2xx
     * without an id; for example, a 201 with no id is uncertain. In card mode, statuses 400, 413,
     * 415 and 422 reject the file so another can be picked.
     */
    private void handleReceipt(NativeApiClient.Response response) {
        if (response.isSuccessful() && !response.data.optString("id", "").isEmpty()) {
            complete = true;
            uncertain = false;
            activity.refreshPersonaImportContacts();
            StringBuilder text = new StringBuilder(
                    card ? "角色卡导入成功，已新建角色。"
                            : "人设生成成功，已新建角色。");
            text.append("\n已恢复聊天 ")
                    .append(response.data.optInt("restored_messages", 0))
                    .append(" 条，记忆 ")
                    .append(response.data.optInt("restored_memories", 0))
                    .append(" 条。\n");
            text.append("本次导入免费，不会覆盖当前草稿。")
                    .append("\n返回编辑器后草稿仍在；新角色可从通讯录查看。");
            receipt.setPadding(0, NativePersonaImportGlass.dp(activity, 16), 0, 0);
            receipt.setText(text);
            receipt.setVisibility(View.VISIBLE);
            setStatus("");
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
            return;
        }
        uncertain =
                response.status >= 500
                        || response.status <= 0
                        || response.status == 408
                        || response.status == 409
                        || response.isSuccessful();
        String message =
                message(response, "当前未取得导入回执。");
        if (card && (response.status == 400 || response.status == 413
                || response.status == 415 || response.status == 422)) {
            rejectCard(message(response,
                    "文件未通过服务器的角色卡校验，请重新导出后再试。"));
            return;
        }
        setStatus(uncertain
                ? message + (card
                        ? " 请先到通讯录核对，避免重复导入。"
                        : " 原素材已保留；可用相同素材和设置重试，"
                                + "不会重复扣费或建角色。")
                : message);
        if (uncertain) activity.refreshPersonaImportContacts();
    }

    /**
     * Opens the Android document picker for one kind: images with multiple selection for
     * screenshot and reference, any type for card and txt. Photo kinds need skill mode and room
     * under imageLimit. pickKind is set before launch and reset if no picker can start.
     */
    private void pick(String kind) {
        if (busy || complete || pickKind != null) return;
        boolean photo = isPhoto(kind);
        if (photo && (!skill || images.size() >= imageLimit)) {
            setStatus("截图和参考照片合计最多 " + imageLimit + " 张，请先移除不需要的图片。");
            return;
        }
        hideKeyboard();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(photo ? "image/*" : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (photo) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            pickKind = kind;
            activity.startActivityForResult(intent, PICK_DOCUMENT);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            pickKind = null;
            setStatus("无法打开 Android 文件选择器。");
        }
    }

    /**
     * Handles the picker result for the kind saved by pick(). pickKind is cleared first, so any
     * outcome unlocks picking. A non-OK result, disposal, busy or complete ends it silently. A
     * card pick clears the previous selection before anything else, so a failed pick never leaves
     * an old file selected. URIs come from the clip and the single data URI, deduplicated in a
     * LinkedHashSet, and each must pass validUri.
     */
    void pickResult(int resultCode, Intent data) {
        String kind = pickKind;
        pickKind = null;
        if (disposed || busy || complete || kind == null || resultCode != Activity.RESULT_OK) return;
        if ("card".equals(kind)) {
            archive = null;
            fileLabel.setText("尚未选择有效角色卡");
            cardIssue.setVisibility(View.GONE);
            setStatus("");
            update();
        }
        if (data == null) {
            invalidPick(kind, "没有读取到所选文件，请重新选择。");
            return;
        }
        Set<Uri> uris = new LinkedHashSet<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            // A clip holding more than 9 photos, or more than 1 file, is refused whole.
            if (clip.getItemCount() > (isPhoto(kind) ? MAX_IMAGES : 1)) {
                invalidPick(kind, isPhoto(kind)
                        ? "截图和参考照片合计最多 9 张，本次没有添加。"
                        : "请一次选择一个文件。");
                return;
            }
            for (int index = 0; index < clip.getItemCount(); index++) {
                uris.add(clip.getItemAt(index).getUri());
            }
        }
        if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) {
            invalidPick(kind, "没有读取到所选文件，请重新选择。");
            return;
        }
        for (Uri selected : uris) {
            if (!NativePersonaImportClient.validUri(selected)) {
                invalidPick(kind, "请用 Android 文件选择器重新选择文件。");
                return;
            }
        }
        if (!isPhoto(kind) && uris.size() != 1) {
            invalidPick(kind, "请一次选择一个文件。");
            return;
        }
        if (isPhoto(kind)) {
            if (draft == null || !ownerValid) {
                setStatus("请先恢复当前账号的草稿，再添加图片。");
                return;
            }
            if (uris.isEmpty()) {
                setStatus("所选图片已添加。");
                return;
            }
            // The batch is all or nothing: 6 saved images plus 4 picked, with a limit of 9, adds
            // none.
            if (images.size() + uris.size() > imageLimit) {
                setStatus("截图和参考照片合计最多 " + imageLimit
                        + " 张，本次没有添加。请少选几张。");
                return;
            }
            NativePersonaImportDraft activeDraft = draft;
            // Images are stored into the draft on the worker. If one fails, those already stored
            // in this batch are removed before the error reaches start().
            run("正在将图片加密保存到本机草稿…", () -> {
                List<SelectedImage> saved = new ArrayList<>();
                try {
                    for (Uri selectedUri : uris) {
                        String label = client.imageLabel(selectedUri);
                        try (InputStream input =
                                activity.getContentResolver().openInputStream(selectedUri)) {
                            saved.add(new SelectedImage(
                                    activeDraft, activeDraft.addImage(input), kind, label));
                        }
                    }
                    return saved;
                } catch (Exception error) {
                    for (SelectedImage partial : saved) {
                        activeDraft.remove(partial.image.id);
                    }
                    throw error;
                }
            }, saved -> {
                // If the account or draft changed while storing, the new files are removed instead
                // of being attached to another draft.
                if (draft != activeDraft || !ownerValid) {
                    for (SelectedImage selectedImage : saved) activeDraft.remove(selectedImage.image.id);
                    return;
                }
                images.addAll(saved);
                // A changed image set needs a fresh photo consent.
                photoConsent.setChecked(false);
                renderImages();
                changed();
                setStatus("图片已保存在草稿，尚未上传。");
            });
        } else if ("txt".equals(kind)) {
            Uri selected = uris.iterator().next();
            // The TXT is read on the worker, then normalized and size-checked on the main thread.
            // setText fires the transcript watcher, which clears any earlier identification.
            run("正在本机读取 TXT（不上传）…", () -> client.readTxt(selected), value -> {
                String normalized = NativePersonaImportText.normalize(value);
                if (!validTextSize(normalized)) return;
                transcript.setText(normalized);
                setStatus("TXT 已载入，内容留在本机。请识别并选出你自己的名字。");
            });
        } else {
            Uri selected = uris.iterator().next();
            // Local inspection. On success the selection becomes the archive that submit imports.
            run("正在检查本机文件（不上传）…", () -> client.inspectCard(selected), selection -> {
                archive = selection;
                fileLabel.setText("已通过本机检查 · " + selection.label);
                cardIssue.setVisibility(View.GONE);
                setStatus("");
            });
        }
    }

    /**
     * Card problems go to the card issue line, others to the status line.
     */
    private void invalidPick(String kind, String text) {
        if ("card".equals(kind)) rejectCard(text);
        else setStatus(text);
    }

    /**
     * Clears the selected card and shows why it was rejected.
     */
    private void rejectCard(String text) {
        archive = null;
        fileLabel.setText("尚未选择有效角色卡");
        cardIssue.setText("不符合导入要求：" + text);
        cardIssue.setVisibility(View.VISIBLE);
        setStatus("");
        update();
    }

    /**
     * Rebuilds the list from scratch: a count label, then one row per image with its label and
     * remove button, the layout update() relies on when enabling remove buttons. Also shows the
     * side box only when a screenshot exists, and the photo consent only when any image does.
     */
    private void renderImages() {
        imageList.removeAllViews();
        imageList.addView(label(
                activity, "已选 " + images.size() + " / " + imageLimit + " 张", 13, true),
                space(activity, 4));
        for (int index = 0; index < images.size(); index++) {
            SelectedImage selected = images.get(index);
            LinearLayout item = row(activity);
            TextView label = label(
                    activity, (index + 1) + ". "
                            + ("screenshot".equals(selected.image.kind) ? "截图 · " : "参考 · ")
                            + selected.name, 13, false);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(label, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
            TextView remove = NativePersonaImportGlass.button(
                    activity, "移除", 2, () -> {
                        // Removing the last screenshot clears the side choice. The stored file is
                        // deleted only after the draft without it has been written.
                        boolean hadScreenshot = hasScreenshots();
                        images.remove(selected);
                        if (hadScreenshot && !hasScreenshots()) {
                            side.clearChoice();
                        }
                        photoConsent.setChecked(false);
                        renderImages();
                        changed();
                        if (flushDraft()) selected.image.draft.remove(selected.image.id);
                        setStatus("");
                        update();
                    });
            remove.setContentDescription("移除第 " + (index + 1) + " 张：" + selected.name);
            item.addView(remove, new LinearLayout.LayoutParams(
                    NativePersonaImportGlass.dp(activity, 68),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            imageList.addView(item, space(activity, 4));
        }
        sideBox.setVisibility(hasScreenshots() ? View.VISIBLE : View.GONE);
        photoConsent.setVisibility(images.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Drops the speaker identification and its radio options. A screenshot side tied to the old
     * self choice is cleared too. The status line is kept while busy or when an outcome is
     * uncertain.
     */
    private void invalidatePreview() {
        previewText = null;
        selfSpeaker = "";
        targetSpeaker = "";
        speakers.clearCheck();
        speakers.removeAllViews();
        identityTitle.setVisibility(View.GONE);
        identitySummary.setVisibility(View.GONE);
        if (hasScreenshots()) side.clearChoice();
        if (!busy && !uncertain) setStatus("");
    }

    private static boolean isPhoto(String kind) {
        return "screenshot".equals(kind) || "reference".equals(kind);
    }

    private boolean hasScreenshots() {
        for (SelectedImage image : images) {
            if ("screenshot".equals(image.image.kind)) return true;
        }
        return false;
    }

    /**
     * Returns the normalized text, or empty when it is only whitespace after trim. The untrimmed
     * normalized form is what previewText is compared with.
     */
    private String cleanText() {
        String value = NativePersonaImportText.normalize(transcript.getText().toString());
        return NativePersonaImportText.trim(value).isEmpty() ? "" : value;
    }

    /**
     * Allows 10,000 characters as measured by NativePersonaImportText.count, and shows a status
     * message when the text exceeds that.
     */
    private boolean validTextSize(String text) {
        if (NativePersonaImportText.count(text) <= 10000) return true;
        setStatus("聊天记录单次最多 10,000 字（含换行），请截取需要导入的片段。");
        return false;
    }

    /**
     * Input filter for the transcript. Returning null accepts the edit; returning the replaced
     * destination range keeps the old text, rejecting the edit whole rather than truncating it.
     * Pure deletions always pass. A raw length over 20,001 is refused before normalizing, so huge
     * pastes are never built into a string; otherwise the edited text is projected and counted.
     * For example, 9,990 counted characters plus a 20-character paste is refused entirely. The
     * status is posted because the filter runs inside the edit.
     */
    private CharSequence limitText(
            CharSequence source, int start, int end, Spanned destination, int dstart, int dend) {
        if (start == end) return null;
        if (destination.length() - (dend - dstart) + (end - start) > 20_001) {
            main.post(() -> {
                if (!disposed) setStatus("聊天记录单次最多 10,000 字（含换行），请截取需要导入的片段。");
            });
            return destination.subSequence(dstart, dend);
        }
        String projected = destination.subSequence(0, dstart)
                + source.subSequence(start, end).toString()
                + destination.subSequence(dend, destination.length());
        if (NativePersonaImportText.count(NativePersonaImportText.normalize(projected)) <= 10000) {
            return null;
        }
        main.post(() -> {
            if (!disposed) setStatus("聊天记录单次最多 10,000 字（含换行），请截取需要导入的片段。");
        });
        return destination.subSequence(dstart, dend);
    }

    /**
     * Calls made before the footer's status line exists do nothing; an empty message hides the
     * line.
     */
    private void setStatus(String message) {
        if (status == null) return;
        status.setText(message);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Recomputes every control from state. editable needs no running task, no completed import and
     * no closing; in transcript mode it also needs an open owned draft with no pending id.
     * retryable is the state where a pending id has no job after a checked list and no acceptance.
     * In that state the inputs stay locked, but the consents can be ticked again and submit
     * resends the same id. Labels follow currentJob: failed, exported role, pending or new.
     */
    private void update() {
        if (disposed || submit == null) return;
        boolean editable = !busy && !complete && !closing && (card || draft != null
                && ownerValid && pendingId.isEmpty());
        boolean retryable = !card && !busy && !closing && draft != null && ownerValid
                && !pendingId.isEmpty() && !accepted && checkedPending && currentJob == null;
        enable(close, (!busy || uploading) && !closing);
        enable(submit, ready && (card
                ? editable && archive != null && !uncertain
                : editable || retryable));
        enable(addTxt, editable && (!card || !uncertain));
        capability.setText(probeDetail);
        capability.setTextColor(ready ? NativePersonaImportGlass.muted()
                : NativePersonaImportGlass.ink());
        capability.setVisibility(!complete && !probeDetail.isEmpty()
                ? View.VISIBLE : View.GONE);
        retryProbe.setVisibility(!ready && !busy && !checking && !complete
                ? View.VISIBLE : View.GONE);
        if (card) return;
        updateDraftBadge();
        boolean failed = currentJob != null
                && "failed".equals(currentJob.optString("status"));
        boolean exported = currentJob != null && currentJob.optJSONObject("role") != null;
        jobAction.setText(failed ? "编辑草稿并重试"
                : exported ? "另起草稿" : "清空草稿");
        jobAction.setVisibility(
                editable && hasDraftContent() || failed || exported ? View.VISIBLE : View.GONE);
        enable(jobAction, !busy && ownerValid);
        submit.setText(retryable ? "确认并重试原任务"
                : (exported ? "人设已加入通讯录"
                        : (!pendingId.isEmpty() ? (failed ? "生成未完成" : "后台生成任务已提交")
                                : "AI 生成并保存新角色")));
        int characters = NativePersonaImportText.count(
                NativePersonaImportText.normalize(transcript.getText().toString()));
        // Uses Locale.ROOT grouping, so 12345 shows as "12,345 / 10,000".
        characterCount.setText(String.format(Locale.ROOT, "%,d / 10,000 字", characters));
        enable(preview, editable && !cleanText().isEmpty());
        transcript.setEnabled(editable);
        roleName.setEnabled(editable);
        avatar.setEnabled(editable);
        consent.setEnabled(editable || retryable);
        avatarStyles.setVisibility(
                avatar.isChecked() ? View.VISIBLE : View.GONE);
        for (int index = 0; index < avatarStyles.getChildCount(); index++) {
            avatarStyles.getChildAt(index).setEnabled(editable);
        }
        for (int index = 0; index < speakers.getChildCount(); index++) {
            speakers.getChildAt(index).setEnabled(editable);
        }
        // The typed self name is needed only when there is no usable transcript text.
        screenshotNameBox.setVisibility(
                characters == 0 || cleanText().isEmpty()
                        ? View.VISIBLE : View.GONE);
        screenshotSelf.setEnabled(editable);
        enable(addScreenshot, editable && images.size() < imageLimit);
        enable(addReference, editable && images.size() < imageLimit);
        photoConsent.setEnabled(editable || retryable);
        side.setChoiceEnabled(editable);
        String selectedSide = side.selected();
        sideSummary.setTextColor(selectedSide.isEmpty()
                ? NativePersonaImportGlass.muted() : NativePersonaImportGlass.accent());
        sideSummary.setText(
                "left".equals(selectedSide)
                        ? "已选：你在左侧，右侧为要生成的角色。"
                        : "right".equals(selectedSide)
                                ? "已选：你在右侧，左侧为要生成的角色。"
                                : "尚未选择，请确认自己的气泡在哪侧。");
        // Child 0 is the count label; each later row holds a remove button at index 1.
        for (int index = 1; index < imageList.getChildCount(); index++) {
            enable(((LinearLayout) imageList.getChildAt(index)).getChildAt(1), editable);
        }
    }

    private static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /**
     * Worker task whose failure is not treated as an unknown server-side outcome.
     */
    private <T> void run(String start, Task<T> task, Receive<T> receive) {
        start(start, task, receive, false);
    }

    /**
     * Worker task that writes on the server; an exception other than LocalProblem marks the
     * outcome uncertain.
     */
    private <T> void runWrite(String start, Task<T> task, Receive<T> receive) {
        start(start, task, receive, true);
    }

    /**
     * Shared runner. It refuses while busy, disposed or closing, shows progress, and runs task on
     * worker; unless the page was disposed, it hands the result to receive on the main thread. A
     * LocalProblem shows its message, rejecting the card in card mode. Write failures set
     * uncertain and, for cards, refresh contacts. Other failures give a retry message.
     */
    private <T> void start(String start, Task<T> task, Receive<T> receive, boolean write) {
        if (busy || disposed || closing) return;
        busy = true;
        setStatus("");
        progressText.setText(start);
        progressText.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        ((View) progress.getParent()).setVisibility(View.VISIBLE);
        update();
        worker.execute(() -> {
            try {
                T result = task.call();
                main.post(() -> {
                    if (!disposed) {
                        idle();
                        receive.accept(result);
                        update();
                    }
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (disposed) return;
                    idle();
                    if (error instanceof NativePersonaImportClient.LocalProblem) {
                        String message = error.getMessage();
                        if (card) rejectCard(message);
                        else setStatus(message);
                    } else if (write) {
                        uncertain = true;
                        if (card) {
                            setStatus("连接中断，导入结果未确认。"
                                    + "请先回通讯录核对，避免重复创建。");
                            activity.refreshPersonaImportContacts();
                        } else {
                            setStatus("连接中断，结果未确认。可用相同素材和设置重试，"
                                    + "不会重复扣费或创建角色。");
                        }
                    } else {
                        setStatus("暂时无法完成这一步，素材仍在本机，请重试。");
                    }
                    update();
                });
            }
        });
    }

    /**
     * Clears busy and hides the spinner, its text and their row.
     */
    private void idle() {
        busy = false;
        progress.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        ((View) progress.getParent()).setVisibility(View.GONE);
    }

    /**
     * Picks user-facing text for a response: authentication first, then the server's message, then
     * a string error field, then a 402 balance text, then the fallback. Texts over 300 characters
     * are cut to 300 plus an ellipsis.
     */
    private static String message(NativeApiClient.Response response, String fallback) {
        if (response.authenticationRequired || response.status == 401) {
            return "登录已失效，请重新登录后再导入。";
        }
        String text = response.data.optString("message", "").trim();
        if (text.isEmpty() && response.data.opt("error") instanceof String) {
            text = response.data.optString("error").trim();
        }
        if (text.isEmpty() && response.status == 402) {
            return "星灵币可用余额不足，请按本页当前显示的门槛核对余额。";
        }
        if (text.isEmpty()) return fallback;
        return text.length() > 300 ? text.substring(0, 300) + "…" : text;
    }

    /**
     * Leaves only when no non-upload task is running. A dirty draft must be written first; if that
     * fails, the page stays open. closing disables the controls, then the reveal animation ends
     * and calls dispose.
     */
    private void returnToEditor() {
        if (busy && !uploading || disposed || closing) return;
        if (!card && draftDirty && !flushDraft()) {
            setStatus("无法将草稿写入本机。请检查存储空间后再返回。");
            return;
        }
        closing = true;
        hideKeyboard();
        update();
        if (reveal == null) dispose();
        else reveal.close(this::dispose);
    }

    /**
     * Cleans up once; the draft is flushed and the tracker forgotten before disposed is set.
     * worker.shutdown lets the queued upload run, but its main-thread callback then skips
     * handleAsyncReceipt because disposed is set, and only asks the tracker to check. Dismissing
     * the dialog calls dispose again through its listener, which returns at the first check.
     */
    void dispose() {
        if (disposed) return;
        if (!card) {
            flushDraft();
            NativePersonaGenerationTracker.forget(activity, this);
        }
        disposed = true;
        pickKind = null;
        if (reveal != null) reveal.cancel();
        // A submission in flight is allowed to finish in the background.
        if (uploading) worker.shutdown();
        else worker.shutdownNow();
        probeWorker.shutdownNow();
        // Drops the scheduled save and any pending callbacks; the draft was already flushed above.
        main.removeCallbacksAndMessages(null);
        if (jobDeleteDialog != null) jobDeleteDialog.dismiss();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        activity.detachPersonaImport(this);
    }

    /**
     * Hides the keyboard for the focused view and moves focus to surface, so no field keeps it.
     */
    private void hideKeyboard() {
        View focused = dialog == null ? null : dialog.getCurrentFocus();
        if (focused == null) return;
        InputMethodManager input =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        focused.clearFocus();
        surface.requestFocus();
    }

    /**
     * Adds a titled glass panel to body at once, so sections appear in build order. Spaced
     * sections get a 16 dp top margin.
     */
    private LinearLayout formSection(String title, boolean spaced) {
        LinearLayout section = new NativePersonaImportMotion.GlassPanel(activity, !spaced);
        int pad = NativePersonaImportGlass.dp(activity, 16);
        section.setPaddingRelative(pad, pad, pad, pad);
        LinearLayout.LayoutParams params = space(activity, 0);
        params.topMargin = spaced ? pad : 0;
        body.addView(section, params);
        section.addView(heading(activity, title, 17), space(activity, 8));
        return section;
    }

    /**
     * Themed input field. A generated id lets labels point at it through setLabelFor.
     * setSaveEnabled(false) keeps the system's view-state restore out, so text comes only from the
     * draft. IME_FLAG_NO_PERSONALIZED_LEARNING asks the keyboard not to learn from what is typed.
     * Multiline fields get the length filter.
     */
    private EditText edit(String hint, boolean multiline) {
        EditText text = new EditText(activity);
        text.setId(View.generateViewId());
        text.setTextColor(NativePersonaImportGlass.ink());
        text.setHintTextColor(NativePersonaImportGlass.muted());
        text.setHighlightColor(NativePersonaImportGlass.selectionColor());
        text.setTextCursorDrawable(tintHandle(text.getTextCursorDrawable()));
        text.setTextSelectHandle(tintHandle(text.getTextSelectHandle()));
        text.setTextSelectHandleLeft(tintHandle(text.getTextSelectHandleLeft()));
        text.setTextSelectHandleRight(tintHandle(text.getTextSelectHandleRight()));
        text.setTextSize(15);
        text.setHint(hint);
        text.setBackground(NativePersonaImportGlass.inputBackground(activity));
        text.setPaddingRelative(
                NativePersonaImportGlass.dp(activity, 16), NativePersonaImportGlass.dp(activity, 8),
                NativePersonaImportGlass.dp(activity, 16), NativePersonaImportGlass.dp(activity, 8));
        text.setInputType((multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)
                | InputType.TYPE_CLASS_TEXT);
        text.setImeOptions((multiline ? 0 : EditorInfo.IME_ACTION_DONE)
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        text.setSaveEnabled(false);
        if (multiline) {
            text.setGravity(Gravity.TOP | Gravity.START);
            text.setMinLines(4);
            text.setMaxLines(7);
            text.setFilters(new InputFilter[] {this::limitText});
        } else {
            text.setSingleLine(true);
            text.setMinHeight(NativePersonaImportGlass.dp(activity, 48));
        }
        return text;
    }

    /**
     * mutate() gives this field its own drawable state, so the tint does not affect other views
     * sharing the drawable.
     */
    private static Drawable tintHandle(Drawable handle) {
        if (handle == null) return null;
        Drawable tinted = handle.mutate();
        tinted.setTint(NativePersonaImportGlass.accent());
        return tinted;
    }

    private CheckBox check(String text) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setTextColor(NativePersonaImportGlass.ink());
        box.setTextSize(14);
        box.setMinHeight(NativePersonaImportGlass.dp(activity, 48));
        NativePersonaImportGlass.quietControl(box);
        box.setButtonTintList(NativePersonaImportGlass.controlTint());
        return box;
    }

    /**
     * Calls back from onTextChanged, which also fires for programmatic setText.
     */
    private static TextWatcher watch(Runnable changed) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                changed.run();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        };
    }

    /**
     * Non-strong text under 14 sp is muted; other text uses the ink color. Only non-strong text
     * gets extra line spacing.
     */
    private static TextView label(Context context, String text, int size, boolean strong) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(!strong && size < 14
                ? NativePersonaImportGlass.muted() : NativePersonaImportGlass.ink());
        view.setGravity(Gravity.START);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        if (!strong) view.setLineSpacing(NativePersonaImportGlass.dp(context, 4), 1F);
        return view;
    }

    private static TextView heading(Context context, String text, int size) {
        TextView view = label(context, text, size, true);
        // Accessibility heading is set only on API 28 and up.
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        return view;
    }

    private static View divider(Context context) {
        View view = new View(context);
        view.setBackgroundColor(NativePersonaImportGlass.dividerColor());
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Stacks the two buttons full width when stack() says so; otherwise places them side by side
     * with equal weight and an 8 dp gap.
     */
    private LinearLayout twoButtons(TextView first, TextView second) {
        LinearLayout layout = row(activity);
        if (NativePersonaImportGlass.stack(activity)) {
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(first, space(activity, 8));
            layout.addView(second, space(activity, 0));
        } else {
            layout.setBaselineAligned(false);
            layout.addView(first, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
            params.setMarginStart(NativePersonaImportGlass.dp(activity, 8));
            layout.addView(second, params);
        }
        return layout;
    }

    private static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Full-width, wrap-content params with the bottom margin given in dp.
     */
    private static LinearLayout.LayoutParams space(Context context, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = NativePersonaImportGlass.dp(context, bottom);
        return params;
    }

    /**
     * Works like Callable; start() runs it on worker.
     */
    private interface Task<T> {
        T call() throws Exception;
    }

    /**
     * Main-thread consumer for a task result.
     */
    private interface Receive<T> {
        void accept(T value);
    }

    /**
     * A stored draft image paired with the name shown in the list. The name is saved in the draft
     * but not put into the upload list.
     */
    private static final class SelectedImage {
        final NativePersonaImportClient.Image image;
        final String name;

        SelectedImage(NativePersonaImportDraft draft, String id, String kind, String name) {
            image = new NativePersonaImportClient.Image(draft, id, kind);
            this.name = name;
        }
    }

    /**
     * One job row, reused across renders while its request id stays shown.
     */
    private final class JobRow {
        final LinearLayout item = column(activity);
        final TextView name = label(activity, "", 14, true);
        final TextView detail = label(activity, "", 13, false);
        final TextView fee = label(activity, "", 12, false);
        /**
         * Null until the first bind, so the background is always set once.
         */
        private Boolean highlighted;

        JobRow(String requestId) {
            int pad = NativePersonaImportGlass.dp(activity, 8);
            item.setPaddingRelative(pad, pad, pad, pad);
            item.setMinimumHeight(NativePersonaImportGlass.dp(activity, 48));
            item.setScreenReaderFocusable(true);
            item.addView(name, space(activity, 4));
            item.addView(detail, space(activity, 0));
            item.addView(fee, space(activity, 0));
            // Long-press deletion is installed but stays off until bind finds a finished job.
            item.setOnLongClickListener(ignored -> {
                confirmJobDeletion(requestId);
                return true;
            });
            item.setLongClickable(false);
            // When long-press is enabled, the accessibility long-click action is relabelled as
            // deleting the record.
            item.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    if (!host.isLongClickable()) return;
                    info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_LONG_CLICK, "删除生成记录"));
                }
            });
        }

        /**
         * Chooses the detail line: a saved role by its avatar status; a failure with its error cut
         * to 160 characters; saving or ready; queued; otherwise processing. Shows the charge line
         * only when total_charge_hundredths exists, and notes the avatar is excluded when an
         * avatar style was requested.
         */
        void bind(JSONObject job) {
            JSONObject character = job.optJSONObject("role");
            String status = job.optString("status");
            String detailText;
            if (character != null) {
                switch (character.optString("avatar_status")) {
                    case "generated":
                        detailText = "已加入通讯录 · 头像已更新";
                        break;
                    case "generation_failed":
                        detailText = "已加入通讯录 · 头像未生成，可继续聊天";
                        break;
                    case "pending":
                        detailText = "已加入通讯录 · 头像后台生成中";
                        break;
                    default:
                        detailText = "已加入通讯录";
                }
            } else if ("failed".equals(status)) {
                String error = job.optString("error", "生成未完成，请调整素材后重试。");
                detailText = "生成失败 · "
                        + (error.length() > 160 ? error.substring(0, 160) : error);
            } else if ("saving".equals(status) || "ready".equals(status)) {
                detailText = "人设已生成，正在保存到通讯录";
            } else {
                detailText = "queued".equals(status)
                        ? "已排队，可以先返回"
                        : "正在根据聊天整理人设和记忆";
            }
            setJobText(name, jobName(job));
            setJobText(detail, detailText);
            boolean hasCharge = job.has("total_charge_hundredths");
            if (hasCharge) {
                String chargeText = "AI 生成人设实扣 "
                        + coins(job.optLong("total_charge_hundredths"))
                        + " 星灵币";
                if (!job.optString("avatar_style").isEmpty()) {
                    chargeText += "，不含头像";
                }
                setJobText(fee, chargeText);
            }
            int chargeVisibility = hasCharge ? View.VISIBLE : View.GONE;
            if (fee.getVisibility() != chargeVisibility) {
                fee.setVisibility(chargeVisibility);
            }
            if (highlighted == null || highlighted != (character != null)) {
                highlighted = character != null;
                item.setBackground(NativePersonaImportGlass.panel(
                        activity, highlighted));
            }
            // Deletion is offered only with an owned open draft and a finished job; the row's
            // views change only when this value flips.
            boolean interactive = ownerValid
                    && draft != null && finishedJob(job);
            if (item.isLongClickable() != interactive) {
                item.setLongClickable(interactive);
                item.setFocusable(interactive);
                GradientDrawable mask = new GradientDrawable();
                mask.setColor(Color.WHITE);
                mask.setCornerRadius(
                        NativePersonaImportGlass.dp(activity, 8));
                // The ripple keeps the accent's RGB through & 0xffffff, and the OR forces its
                // alpha to 0x33. The white mask rounds the ripple to 8 dp corners.
                item.setForeground(interactive
                        ? new RippleDrawable(
                                ColorStateList.valueOf(
                                        NativePersonaImportGlass.accent()
                                                & 0xffffff
                                                | 0x33000000),
                                null,
                                mask)
                        : null);
            }
        }
    }
}
