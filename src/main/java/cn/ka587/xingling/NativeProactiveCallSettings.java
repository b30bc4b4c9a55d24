/*
 * Adds two entry points to host editor screens and drives the screens behind them: a full-screen
 * dialog for one persona's proactive-call settings, and a picker for that persona's realtime call
 * voice. The host views are found by reflection and by walking the view tree. attach() inserts a
 * tappable row below a voice switch, and attachEditor() inserts a voice button below a labelled
 * row; both read the persona's voice resource at path(). open() shows the dialog, load() fetches
 * the settings, render() builds the form, readSettings() validates it into JSON, and
 * saveSettings() posts it back. A string snapshot of the validated form lets close() detect
 * unsaved edits, while an epoch counter shared with samplePlayer cancels stale sample callbacks.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is created per inserted entry point. The dialog's widget fields are reassigned on
 * every render(), so they always refer to the form currently on screen.
 */
final class NativeProactiveCallSettings {
    private final Context context;
    private final NativeApiClient api;
    private final String personaId;
    private final String personaName;
    /**
     * Status text on the entry row, rewritten by updateEntry(). In the editor path this is a
     * detached TextView that is never shown.
     */
    private final TextView entryState;
    private Dialog dialog;
    private LinearLayout body;
    private TextView save;
    /**
     * The last response from the persona voice endpoint. render() reads display_name and the
     * notice from it, the enable-switch listener reads the voice source, and the picker reads the
     * options; State.select() writes the saved realtime keys back into it.
     */
    private JSONObject realtimeBinding;
    private TextView realtimeVoiceButton;
    private Switch enabled;
    private EditText minInterval;
    private EditText maxInterval;
    private Switch quietEnabled;
    private EditText quietStart;
    private EditText quietEnd;
    private EditText dailyLimit;
    private Switch keywordEnabled;
    private EditText keywords;
    private EditText hangupKeywords;
    private Switch careEnabled;
    private EditText careMin;
    private EditText careMax;
    /**
     * Baseline for close(). Null means no load has completed in this dialog, which also keeps
     * saveSettings() disabled. An empty string means the loaded values did not pass
     * readSettings().
     */
    private String loadedSettings;
    /**
     * These four flags gate overlapping work. loading covers the settings fetch, saving covers the
     * settings post, savingVoice covers the voice post, and closing is set once the dialog is
     * dismissed so that late callbacks stop touching its views.
     */
    private boolean loading;
    private boolean saving;
    private boolean savingVoice;
    private boolean closing;
    private MediaPlayer samplePlayer;
    /**
     * Generation counter for sample playback. stopSample() increments it, and each download or
     * prepare callback compares it with the value it captured, so a callback that started before
     * the stop does nothing.
     */
    private int sampleEpoch;
    /**
     * The button that is currently showing the playing or cancel text. sampleLabel holds the text
     * that stopSample() restores on it.
     */
    private Button sampleControl;
    String sampleLabel;

    private NativeProactiveCallSettings(
            Context context, NativeApiClient api, String personaId, String personaName, TextView entryState) {
        this.context = context;
        this.api = api;
        this.personaId = personaId;
        this.personaName = personaName;
        this.entryState = entryState;
    }

    /**
     * Reads the host's context, api, personaId, personaName and voiceSwitch fields by reflection.
     * If any of them is missing or the layout is unexpected, it returns quietly, and any exception
     * is logged rather than thrown into the host.
     */
    static void attach(Object editor) {
        try {
            final Context context = (Context) field(editor, "context");
            final NativeApiClient api = (NativeApiClient) field(editor, "api");
            final String personaId = (String) field(editor, "personaId");
            final String personaName = (String) field(editor, "personaName");
            final View voiceSwitch = (View) field(editor, "voiceSwitch");
            // A blank persona id such as "  " is rejected as well, since path() would otherwise
            // address no persona.
            if (context == null || api == null || personaId == null || personaId.trim().isEmpty()) {
                return;
            }
            // The row must sit two LinearLayouts up from the switch, because the new row is added
            // to the switch row's own parent.
            if (voiceSwitch == null || !(voiceSwitch.getParent() instanceof LinearLayout)) {
                return;
            }
            final ViewGroup voiceRow = (ViewGroup) voiceSwitch.getParent();
            if (!(voiceRow.getParent() instanceof LinearLayout)) {
                return;
            }
            final LinearLayout parent = (LinearLayout) voiceRow.getParent();
            // The tag makes attach() idempotent: calling it twice on the same editor finds the
            // first row and adds nothing.
            for (int index = 0; index < parent.getChildCount(); index++) {
                if ("role-proactive-call-entry".equals(parent.getChildAt(index).getTag())) {
                    return;
                }
            }
            LinearLayout row = new LinearLayout(context);
            row.setTag("role-proactive-call-entry");
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(context, 16), 0, dp(context, 8));
            row.setMinimumHeight(dp(context, 64));
            row.setContentDescription("当前角色主动电话设置");

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView title = NativeProactiveCallSettings.text(
                    context, "主动电话设置", 15, uiColor("TEXT", 0xFFF4F7FB), true);
            text.addView(title);
            TextView subtitle = NativeProactiveCallSettings.text(
                    context, "仅对本角色生效 · 默认关闭", 12, uiColor("MUTED", 0xFFAAB7C5), false);
            text.addView(subtitle);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView state = NativeProactiveCallSettings.text(
                    context, "读取中…  ›", 13, uiColor("MUTED", 0xFFAAB7C5), false);
            row.addView(state);
            parent.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The state label is passed in, so that both this first read and later loads or saves
            // update the same row text.
            NativeProactiveCallSettings settings =
                    new NativeProactiveCallSettings(
                            context,
                            api,
                            personaId,
                            personaName == null ? "当前角色" : personaName,
                            state);
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(view -> settings.open());
            // An initial background read fills the row with the on or off state. On failure it
            // falls back to a plain tap-to-set hint, and the row still opens the dialog.
            NativeEditorReads.visibleVoice(api, settings.path(), result -> {
                if (result.isSuccessful()) {
                    settings.updateEntry(result.data.optJSONObject("proactive_call"));
                } else {
                    state.setText("点击设置  ›");
                }
            }, row);
        } catch (Exception error) {
            Log.e("RoleCallSettings", "Unable to attach role settings", error);
        }
    }

    /**
     * Hooks a second editor type whose fields are named ctx, api, personaId, root and name. It
     * renames the label of the existing voice row and inserts a realtime call voice button after
     * that row's container.
     */
    static void attachEditor(Object editor) {
        try {
            Context context = (Context) field(editor, "ctx");
            NativeApiClient api = (NativeApiClient) field(editor, "api");
            String personaId = (String) field(editor, "personaId");
            View root = (View) field(editor, "root");
            if (context == null || api == null || personaId == null || personaId.trim().isEmpty() || root == null) {
                return;
            }
            // findLabel() matches the whole visible text exactly, so a label whose text differs in
            // any way leaves the editor untouched.
            TextView label = findLabel(root, "角色音色");
            if (label == null || !(label.getParent() instanceof ViewGroup)) {
                return;
            }
            label.setText("语音消息声音");
            ViewGroup row = (ViewGroup) label.getParent();
            if (!(row.getParent() instanceof LinearLayout)) {
                return;
            }
            LinearLayout container = (LinearLayout) row.getParent();
            if (!(container.getParent() instanceof LinearLayout)) {
                return;
            }
            LinearLayout parent = (LinearLayout) container.getParent();
            // The button's tag guards against adding a second button when attachEditor() runs
            // again.
            if (parent.findViewWithTag("realtime-editor-voice") != null) {
                return;
            }
            String personaName = "当前角色";
            // The name field is optional. If reading it fails, the generic persona name stays.
            try {
                EditText name = (EditText) field(editor, "name");
                if (name != null) {
                    personaName = name.getText().toString();
                }
            } catch (Exception ignored) {
            }
            NativeProactiveCallSettings settings =
                    new NativeProactiveCallSettings(
                            context, api, personaId, personaName, new TextView(context));
            Button select = NativeVoiceControls.button(
                    context, "实时通话音色  ›\n与角色匹配 · 点按试听或设置");
            select.setTag("realtime-editor-voice");
            select.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            // Each tap fetches a fresh binding before the picker opens, so the options and the
            // current voice match the server. The button stays disabled until the reply arrives,
            // which prevents parallel fetches.
            select.setOnClickListener(view -> {
                select.setEnabled(false);
                NativeEditorReads.voice(api, settings.path(), result -> {
                    select.setEnabled(true);
                    // If the editor was closed while the request ran, no picker is opened over a
                    // screen that is gone.
                    if (!select.isAttachedToWindow()) return;
                    if (result.isSuccessful() && result.data.optBoolean("ok", false)) {
                        settings.realtimeBinding = result.data;
                        select.setText(settings.phoneLabel(true));
                        settings.chooseRealtimeVoice(select, true);
                    } else {
                        settings.toast(result.message("无法读取电话音色"));
                    }
                });
            });
            // Inserting at indexOfChild(container) + 1 places the button directly below the
            // renamed voice row's container.
            parent.addView(
                    select,
                    parent.indexOfChild(container) + 1,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // This only labels the button with the current phone voice. select.isEnabled() is
            // false while a tap's fetch is pending, so this earlier read cannot overwrite that
            // fresher result.
            NativeEditorReads.visibleVoice(api, settings.path(), result -> {
                if (select.isEnabled() && result.isSuccessful()
                        && result.data.optBoolean("ok", false)) {
                    settings.realtimeBinding = result.data;
                    select.setText(settings.phoneLabel(true));
                }
            }, select);
        } catch (Exception error) {
            Log.e("RoleCallSettings", "Unable to attach editor phone voice", error);
        }
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text equals value, or
     * null if none matches. Buttons are TextViews too, so they can match.
     */
    private static TextView findLabel(View view, String value) {
        if (view instanceof TextView && value.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView match = findLabel(group.getChildAt(index), value);
                if (match != null) return match;
            }
        }
        return null;
    }

    /**
     * The persona id is percent-encoded into a single path segment, so an id such as "a b" becomes
     * "/api/voice/personas/a%20b".
     */
    private String path() {
        return "/api/voice/personas/" + Uri.encode(personaId);
    }

    /**
     * A second tap while the dialog is showing is ignored. Otherwise a fresh dialog is built, and
     * closing and loadedSettings are reset so that callbacks and the baseline belong to this
     * session only.
     */
    private void open() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        closing = false;
        loadedSettings = null;
        dialog = new Dialog(context, android.R.style.Theme_Material_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(uiColor("BACKGROUND", 0xFF101922));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        TextView back = text(context, "‹", 30, uiColor("TEXT", 0xFFFFFFFF), false);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回角色详情");
        header.addView(back, new LinearLayout.LayoutParams(dp(context, 46), dp(context, 48)));

        TextView title = text(context, "主动电话设置", 19, uiColor("TEXT", 0xFFFFFFFF), true);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        save = text(context, "保存", 15, uiColor("ACCENT", 0xFF00BD6B), true);
        save.setGravity(Gravity.CENTER);
        save.setContentDescription("保存当前角色主动电话设置");
        header.addView(save, new LinearLayout.LayoutParams(dp(context, 54), dp(context, 48)));
        root.addView(header);

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 20));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        dialog.setContentView(root);
        // BACK is consumed on both down and up but acts only on up. This skips the dialog's
        // default dismiss, so close() can check for unsaved edits, and close() runs once per
        // press.
        dialog.setOnKeyListener((value, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) close();
                return true;
            }
            return false;
        });
        // Any dismissal, including the confirm path in close(), marks the session closed for
        // pending load and save callbacks.
        dialog.setOnDismissListener(value -> closing = true);
        back.setOnClickListener(view -> close());
        save.setOnClickListener(view -> saveSettings());
        // The window is configured after show(); setLayout(-1, -1) asks for MATCH_PARENT in both
        // directions.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(-1, -1);
            window.setWindowAnimations(0);
            window.setStatusBarColor(uiColor("BACKGROUND", 0xFF101922));
            window.setNavigationBarColor(uiColor("BACKGROUND", 0xFF101922));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (NativeUi.LIGHT) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        // load() expects save and body to exist, so it must run after the views above are built.
        load();
    }

    /**
     * Fetches the settings and rebuilds the body. Save stays disabled until a usable reply has
     * rendered the form and recorded the baseline.
     */
    private void load() {
        loading = true;
        save.setEnabled(false);
        save.setAlpha(0.45f);
        body.removeAllViews();
        body.addView(text(context, "正在读取“" + personaName + "”的设置…", 14, uiColor("MUTED", 0xFF888888), false));
        NativeEditorReads.voice(api, path(), result -> {
            // Replies that arrive after the dialog closed are dropped, and loading stays true for
            // that dead session.
            if (closing || dialog == null || !dialog.isShowing()) return;
            loading = false;
            // On failure a retry link re-runs load(). loadedSettings stays null, so saving remains
            // blocked.
            if (!result.isSuccessful()) {
                body.removeAllViews();
                body.addView(text(context, result.message("设置读取失败，请点击重试"), 14, uiColor("TEXT", 0xFFFFFFFF), false));
                TextView retry = text(context, "重新读取", 16, uiColor("ACCENT", 0xFF00BD6B), true);
                retry.setPadding(0, dp(context, 20), 0, dp(context, 20));
                body.addView(retry);
                retry.setOnClickListener(view -> load());
                return;
            }
            // Without a proactive_call object the body shows an update notice and returns early.
            // Save stays disabled because the enabling lines below are never reached.
            JSONObject settings = result.data.optJSONObject("proactive_call");
            if (settings == null) {
                body.removeAllViews();
                body.addView(text(context, "服务器尚未提供主动电话设置，请先更新服务。", 14, uiColor("TEXT", 0xFFFFFFFF), false));
                return;
            }
            // realtimeBinding has to be set before render(), because render() decides from it
            // whether to show the phone voice card.
            updateEntry(settings);
            realtimeBinding = result.data;
            render(settings);
            try {
                // Take a snapshot of the form exactly as rendered, to serve as the baseline for
                // the unsaved-changes check in close(). If the server's values fail validation
                // (for example daily_limit 25), the baseline is left empty. saveSettings() then
                // shows the validation message until the field is corrected, and close() asks
                // before leaving.
                loadedSettings = readSettings().toString();
            } catch (Exception ignored) {
                loadedSettings = "";
            }
            save.setEnabled(true);
            save.setAlpha(1f);
        });
    }

    /**
     * Rebuilds the whole form from a settings object. It runs after each load and after each
     * successful save, and missing keys fall back to the defaults passed to optBoolean, optInt and
     * optString.
     */
    private void render(JSONObject settings) {
        body.removeAllViews();
        TextView heading = text(context, personaName, 21, uiColor("TEXT", 0xFFFFFFFF), true);
        heading.setPadding(0, 0, 0, dp(context, 6));
        body.addView(heading);
        TextView intro = text(context, "每个角色单独设置。主动来电仅在软件端生效；默认关闭。", 13, uiColor("MUTED", 0xFF888888), false);
        intro.setPadding(0, 0, 0, dp(context, 16));
        body.addView(intro);

        // The phone voice card's selector is remembered in realtimeVoiceButton, so the
        // enable-switch prompt can open the picker from it.
        if (realtimeBinding != null) {
            LinearLayout phone = card();
            label(phone, "实时语音电话音色", 16);
            label(phone, "语音消息：" + realtimeBinding.optString("display_name", "未设置"), 13);
            label(phone, realtimeBinding.optString("realtime_voice_notice", "请选择电话音色"), 13);
            Button selector = NativeVoiceControls.button(context, phoneLabel(false));
            realtimeVoiceButton = selector;
            selector.setOnClickListener(view -> chooseRealtimeVoice(selector, false));
            phone.addView(selector);
            label(phone, "旧版克隆音色不能自动用于 Qwen3.8；此处选择的音色只影响电话。", 12);
        }

        LinearLayout master = card();
        enabled = new Switch(context);
        enabled.setText("允许本角色主动来电");
        enabled.setTextSize(15);
        enabled.setTextColor(uiColor("TEXT", 0xFFFFFFFF));
        // The checked state is set before the listener is attached, so rendering a saved value of
        // true does not trigger the voice prompt.
        enabled.setChecked(settings.optBoolean("enabled", false));
        enabled.setContentDescription("本角色主动电话开关，默认关闭");
        int accent = uiColor("ACCENT", 0xFF00BD6B);
        // A ColorStateList uses the first state set that matches. Checked switches get the accent
        // colour, and the empty set matches everything else, which gets the muted colour.
        ColorStateList thumbTint = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{accent, uiColor("MUTED", 0xFF9AA8B7)});
        enabled.setThumbTintList(thumbTint);
        // Only switching on triggers the prompt. It is skipped when the phone voice source is
        // user_selection or profile, which means a voice was chosen explicitly.
        enabled.setOnCheckedChangeListener((button, checked) -> {
            if (!checked || realtimeBinding == null) return;
            String source = realtimeBinding.optString("realtime_voice_source", "");
            if ("user_selection".equals(source) || "profile".equals(source)) return;
            new AlertDialog.Builder(context)
                    .setTitle("实时电话音色")
                    .setMessage("尚未为这个角色单独指定电话音色。开启后会按角色性别自动匹配 Qwen3.8 实时音色；你也可以先设置并试听固定电话音色。此设置不会改变语音消息声音。")
                    .setNegativeButton("继续开启", (value, which) -> {
                    })
                    .setPositiveButton("设置并试听", (value, which) -> {
                        if (realtimeVoiceButton != null) {
                            chooseRealtimeVoice(realtimeVoiceButton, false);
                        }
                    })
                    .show();
        });
        master.addView(enabled, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));
        label(master, "关闭后不会主动来电，语音消息设置独立保留。", 12);

        LinearLayout timing = card();
        label(timing, "主动来电最小间隔（1–23 小时，默认 2 小时）", 14);
        // Numbers are shown as text and parsed back in readSettings(), which also enforces the
        // 1–23 hour range.
        minInterval = input(timing, String.valueOf(settings.optInt("min_interval_hours", 2)), InputType.TYPE_CLASS_NUMBER);
        label(timing, "主动来电最大间隔（1–23 小时，默认 6 小时）", 14);
        maxInterval = input(timing, String.valueOf(settings.optInt("max_interval_hours", 6)), InputType.TYPE_CLASS_NUMBER);
        label(timing, "将在两次来电之间随机选择时间；免打扰时间暂停来电。", 12);
        quietEnabled = new Switch(context);
        quietEnabled.setText("开启夜间免打扰");
        quietEnabled.setTextColor(uiColor("TEXT", 0xFFFFFFFF));
        quietEnabled.setChecked(settings.optBoolean("quiet_enabled", true));
        quietEnabled.setThumbTintList(thumbTint);
        timing.addView(quietEnabled, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));
        label(timing, "免打扰开始（HH:MM，默认 20:00）", 14);
        quietStart = input(timing, settings.optString("quiet_start", "20:00"),
                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        label(timing, "免打扰结束（HH:MM，默认 08:00）", 14);
        quietEnd = input(timing, settings.optString("quiet_end", "08:00"),
                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        label(timing, "每日最多来电次数（1–20 次，默认 3 次）", 14);
        dailyLimit = input(timing, String.valueOf(settings.optInt("daily_limit", 3)), InputType.TYPE_CLASS_NUMBER);
        dailyLimit.setContentDescription("本角色每日最多来电次数");

        keywordEnabled = new Switch(context);
        keywordEnabled.setText("包含关键词时来电");
        keywordEnabled.setTextSize(15);
        keywordEnabled.setTextColor(uiColor("TEXT", 0xFFFFFFFF));
        keywordEnabled.setChecked(settings.optBoolean("keyword_enabled", false));
        keywordEnabled.setThumbTintList(thumbTint);
        keywordEnabled.setContentDescription("软件内聊天包含关键词时开启来电");
        timing.addView(keywordEnabled, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));
        label(timing, "只在本软件发送消息并收到角色回复后触发；用户请求来电不受夜间免打扰影响。", 12);
        label(timing, "来电关键词", 14);
        // Keywords are joined with a full-width comma, which readSettings() splits on, so the text
        // round-trips. For example ["a","b"] becomes "a，b" and then [a, b] again.
        JSONArray keywordArray = settings.optJSONArray("keywords");
        StringBuilder keywordText = new StringBuilder();
        if (keywordArray != null) {
            for (int index = 0; index < keywordArray.length(); index++) {
                if (index > 0) keywordText.append("，");
                keywordText.append(keywordArray.optString(index));
            }
        }
        keywords = input(timing, keywordText.toString(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        keywords.setHint("例如：电话，给我打电话，想你了");
        keywords.setMinLines(2);
        keywords.setContentDescription("本角色主动来电关键词");
        label(timing, "使用逗号或换行分隔，最多 20 个关键词，每个最多 40 字。", 12);

        LinearLayout hangup = card();
        label(hangup, "用户语音要求挂断", 15);
        JSONArray hangupArray = settings.optJSONArray("hangup_keywords");
        StringBuilder hangupText = new StringBuilder();
        // A missing array prefills the default hangup phrases, while an empty array gives an empty
        // field, which saves as no hangup keywords.
        if (hangupArray == null) {
            hangupText.append("挂电话，挂断电话，挂了吧，不聊了");
        } else {
            for (int index = 0; index < hangupArray.length(); index++) {
                if (index > 0) hangupText.append("，");
                hangupText.append(hangupArray.optString(index));
            }
        }
        hangupKeywords = input(
                hangup,
                hangupText.toString(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        hangupKeywords.setMinLines(2);
        hangupKeywords.setHint("挂电话，挂断电话，挂了吧，不聊了");
        hangupKeywords.setContentDescription("用户语音要求挂断的关键词");
        label(hangup, "AI 结合语气和上下文判断结束意图，先回答并关心你，再询问确认；你下一轮仍明确要求结束，才在告别语音播放完后挂断。犹豫、改口或“别挂”不会自动挂断。不受主动来电开关或最短时长限制。", 12);
        label(hangup, "关键词仅作意图提示，不会命中就挂断。逗号或换行分隔，最多 20 个，每个最多 40 字；清空可关闭自动挂断。", 12);

        LinearLayout care = card();
        label(care, "通话中的随机静默关怀", 15);
        careEnabled = new Switch(context);
        careEnabled.setText("开启静默关怀");
        careEnabled.setTextSize(15);
        careEnabled.setTextColor(uiColor("TEXT", 0xFFFFFFFF));
        careEnabled.setChecked(settings.optBoolean("care_enabled", true));
        careEnabled.setContentDescription("本角色通话静默关怀开关，默认开启");
        careEnabled.setThumbTintList(thumbTint);
        care.addView(careEnabled, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));
        label(care, "关闭后，通话中不再因静默自动关怀；普通对话不受影响。", 12);
        // Care wait times default to 3 and 30 seconds; readSettings() requires 3–30 and min ≤ max.
        careMin = seconds(care, "最短等待", settings.optInt("care_min_seconds", 3));
        careMax = seconds(care, "最长等待", settings.optInt("care_max_seconds", 30));
    }

    /**
     * Returns the two-line editor button text when editor is true, otherwise the one-line card
     * selector text. With no binding or no voice name it reports automatic matching.
     */
    private String phoneLabel(boolean editor) {
        String voice = realtimeBinding == null
                ? "自动匹配"
                : realtimeBinding.optString("realtime_voice_name", "自动匹配");
        return editor
                ? "实时通话音色  ›\n当前电话音色：" + voice
                : "电话实际声音：" + voice + "  ›";
    }

    /**
     * Opens a full-screen picker over the realtime voice options. Its result is written back into
     * realtimeBinding and into the text of selectedButton. The picker does nothing while a voice
     * save is running or before any binding is loaded.
     */
    private void chooseRealtimeVoice(TextView selectedButton, boolean editor) {
        if (savingVoice || realtimeBinding == null) return;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int background = NativeVoiceControls.bg(context);
        int accent = NativeVoiceControls.accent(context);
        int ink = NativeVoiceControls.readable(NativeVoiceControls.ink(context), background);
        root.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 20));
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(background);
        scroll.addView(root);

        Dialog picker = new Dialog(context);
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        picker.setContentView(scroll);
        Button back = NativeVoiceControls.button(context, "返回");
        root.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        back.setOnClickListener(view -> picker.dismiss());
        // Closing the picker in any way stops playback and restores the button labels.
        picker.setOnDismissListener(value -> stopSample());
        TextView heading = text(context, "实时通话音色", 25, ink, true);
        heading.setAccessibilityHeading(true);
        root.addView(heading);
        TextView status = text(context, "", 16, ink, true);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        Button sample = NativeVoiceControls.button(context, "试听当前通话音色");
        root.addView(sample);
        Button automatic = NativeVoiceControls.button(context, "自动匹配角色音色");
        android.widget.LinearLayout.LayoutParams autoParams = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        autoParams.topMargin = dp(context, 8);
        autoParams.bottomMargin = dp(context, 12);
        root.addView(automatic, autoParams);
        // Position 0 in each filter means no filtering. The other positions map to source and
        // gender values in State.render().
        Spinner sourceFilter = voiceFilter(new String[]{"全部来源", "我的克隆", "其他克隆音色", "官方音色"});
        Spinner genderFilter = voiceFilter(new String[]{"全部", "男声", "女声", "中性 / 未知"});
        LinearLayout filters = new LinearLayout(context);
        sourceFilter.setContentDescription("音色来源");
        genderFilter.setContentDescription("声音性别筛选");
        android.widget.LinearLayout.LayoutParams sourceParams = new android.widget.LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);
        sourceParams.setMarginEnd(dp(context, 8));
        filters.addView(sourceFilter, sourceParams);
        filters.addView(genderFilter, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(filters);
        TextView feedback = text(context, "", 13, ink, false);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(feedback);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        // This local class shares the picker's views and the outer fields. render() rebuilds the
        // list from realtimeBinding and the filters, and select() posts a choice and re-renders.
        final class State {
            JSONArray voices() {
                JSONArray values = realtimeBinding.optJSONArray("realtime_voice_options");
                return values == null ? new JSONArray() : values;
            }

            void render() {
                // An empty realtime_voice means automatic matching, which no option id equals, so
                // no row is then marked current.
                String selected = realtimeBinding.optString("realtime_voice");
                status.setText("当前使用 · "
                        + realtimeBinding.optString("realtime_voice_name", "自动匹配"));
                automatic.setEnabled(!savingVoice);
                JSONArray voices = voices();
                list.removeAllViews();
                String preview = "";
                int sourceIndex = sourceFilter.getSelectedItemPosition();
                int genderIndex = genderFilter.getSelectedItemPosition();
                // Only read when the index is above 0. Index 1 means mine, 2 means others and 3
                // means official; for example index 3 hides every option whose source is not
                // official.
                String wantedSource = sourceIndex == 1
                        ? "mine"
                        : sourceIndex == 2 ? "others" : "official";
                String wantedGender = genderIndex == 1
                        ? "male"
                        : genderIndex == 2 ? "female" : "neutral";
                for (int index = 0; index < voices.length(); index++) {
                    JSONObject voice = voices.optJSONObject(index);
                    if (voice == null) continue;
                    String id = voice.optString("id");
                    String name = voice.optString("name", id);
                    String url = voice.optString("sample_url");
                    // Options without an id are skipped because there is nothing to post for them.
                    if (id.isEmpty()) continue;
                    boolean current = id.equals(selected);
                    // The current voice's sample URL is taken before filtering, so the top sample
                    // button still works when a filter hides the current row.
                    if (current) preview = url;
                    String source = voice.optString("source", "official");
                    String gender = voice.optString("gender");
                    // Any gender other than male or female, including an empty one, is treated as
                    // neutral, which is what filter position 3 matches.
                    if (!"female".equals(gender) && !"male".equals(gender)) gender = "neutral";
                    if (sourceIndex > 0 && !wantedSource.equals(source)) continue;
                    if (genderIndex > 0 && !wantedGender.equals(gender)) continue;
                    String sourceText = "mine".equals(source)
                            ? "我的克隆"
                            : "others".equals(source) ? "公开克隆" : "官方";
                    String genderText = "male".equals(gender)
                            ? "男声"
                            : "female".equals(gender) ? "女声" : "中性 / 未知";
                    // The current row uses larger mix weights (0.19 fill and 0.55 outline, against
                    // 0.06 and 0.26) than the other rows.
                    int rowBackground = NativeVoiceControls.mix(background, accent, current ? 0.19f : 0.06f);
                    LinearLayout row = new LinearLayout(context);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
                    row.setBackground(NativeVoiceControls.shape(
                            context, rowBackground,
                            NativeVoiceControls.mix(background, accent, current ? 0.55f : 0.26f), 1, 16));
                    Button select = NativeVoiceControls.button(
                            context, (current ? "✓ " : "") + name + "\n" + sourceText + " · " + genderText);
                    select.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    NativeVoiceControls.paint(select, rowBackground, accent, current, true);
                    // Row buttons stay disabled while a voice save runs, so only one save can be
                    // in flight.
                    select.setEnabled(!savingVoice);
                    select.setOnClickListener(view -> select(id));
                    row.addView(select, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    Button playSample = NativeVoiceControls.button(context, "试听");
                    playSample.setMinWidth(dp(context, 58));
                    playSample.setEnabled(!url.isEmpty());
                    playSample.setContentDescription("试听" + name);
                    playSample.setOnClickListener(view -> previewRealtimeVoice(url, playSample, "试听"));
                    row.addView(playSample);
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rowParams.bottomMargin = dp(context, 8);
                    list.addView(row, rowParams);
                }
                // An effectively final copy is needed because the lambda below captures it.
                String selectedPreview = preview;
                sample.setEnabled(!selectedPreview.isEmpty());
                sample.setOnClickListener(
                        view -> previewRealtimeVoice(selectedPreview, sample, "试听当前通话音色"));
                // A saving message takes priority over the empty-category message. When neither
                // applies the feedback line is hidden.
                feedback.setText(savingVoice
                        ? "正在保存电话音色…"
                        : list.getChildCount() == 0 ? "当前分类没有电话音色" : "");
                feedback.setVisibility(feedback.length() > 0 ? View.VISIBLE : View.GONE);
            }

            /**
             * Posts the chosen voice id, where an empty id restores automatic matching.
             * savingVoice is set and the list re-rendered before the request, so every option is
             * disabled meanwhile.
             */
            void select(String value) {
                if (savingVoice) return;
                stopSample();
                JSONObject body = new JSONObject();
                try {
                    body.put("voice", value);
                } catch (Exception error) {
                    return;
                }
                savingVoice = true;
                render();
                api.post(path() + "/realtime-voice", body, result -> {
                    savingVoice = false;
                    if (result.isSuccessful() && result.data.optBoolean("ok", false)) {
                        try {
                            // Only these realtime keys are copied, so the options and other fields
                            // in the binding stay as loaded. A failed put is ignored, leaving the
                            // earlier value.
                            String[] keys = {
                                    "realtime_voice",
                                    "realtime_voice_name",
                                    "realtime_voice_source",
                                    "realtime_voice_notice",
                                    "realtime_override"
                            };
                            for (String key : keys) {
                                if (result.data.has(key)) realtimeBinding.put(key, result.data.get(key));
                            }
                        } catch (Exception ignored) {
                        }
                        // The calling button is updated even if the picker has already been
                        // closed.
                        selectedButton.setText(NativeProactiveCallSettings.this.phoneLabel(editor));
                        if (picker.isShowing()) render();
                        toast(value.isEmpty() ? "已恢复角色电话音色自动匹配" : "电话音色已保存");
                    } else if (picker.isShowing()) {
                        render();
                        feedback.setText(result.message("保存电话音色失败"));
                        feedback.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        final State state = new State();
        // The automatic button posts an empty voice id through the same select() path.
        automatic.setOnClickListener(view -> state.select(""));
        AdapterView.OnItemSelectedListener filterListener =
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id) {
                        // Changing a filter rebuilds the rows, which removes any row button that
                        // was playing, so playback is stopped first.
                        stopSample();
                        state.render();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                };
        sourceFilter.setOnItemSelectedListener(filterListener);
        genderFilter.setOnItemSelectedListener(filterListener);
        // The window is styled and sized after show(), and the list is rendered last, once every
        // view and listener exists.
        picker.show();
        NativeVoiceControls.window(picker.getWindow(), context);
        picker.getWindow().setLayout(-1, -1);
        state.render();
    }

    /**
     * Builds a filter spinner whose closed and drop-down rows use the picker's readable ink colour
     * on its background, with 48dp minimum heights.
     */
    private Spinner voiceFilter(String[] labels) {
        Spinner spinner = new Spinner(context);
        int background = NativeVoiceControls.bg(context);
        int ink = NativeVoiceControls.readable(NativeVoiceControls.ink(context), background);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(ink);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setTextColor(ink);
                view.setBackgroundColor(background);
                view.setMinimumHeight(dp(context, 48));
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setPopupBackgroundDrawable(new ColorDrawable(background));
        spinner.setAdapter(adapter);
        spinner.setMinimumHeight(dp(context, 48));
        spinner.setBackgroundTintList(ColorStateList.valueOf(ink));
        return spinner;
    }

    /**
     * Plays a voice sample and toggles it: the control shows a cancel label while downloading and
     * a stop label while playing. Tapping the same control again only stops it. A tap on another
     * control stops the old sample and starts the new one.
     */
    private void previewRealtimeVoice(String url, Button control, String label) {
        Button previousControl = sampleControl;
        stopSample();
        // Tapping the playing control again only stops it.
        if (previousControl == control) return;
        if (url.isEmpty()) {
            toast("当前音色暂不可试听");
            return;
        }
        // The epoch is captured after stopSample() has incremented it, so any later stop, filter
        // change or dismissal makes this download stale.
        int epoch = sampleEpoch;
        sampleControl = control;
        sampleLabel = label;
        control.setText("取消试听");
        api.download(url, ".audio", file -> {
            // A stale reply or a control that has left the window is dropped, and its downloaded
            // file is removed.
            if (epoch != sampleEpoch || !control.isAttachedToWindow()) {
                discardSample(file);
                return;
            }
            // A null or empty download resets the control, because stopSample() restores its
            // label, and reports that the sample is unavailable.
            if (file == null || file.length() == 0) {
                discardSample(file);
                stopSample();
                toast("电话音色试听暂不可用");
                return;
            }
            try {
                samplePlayer = new MediaPlayer();
                samplePlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                // The stream is closed once its descriptor has been handed to the player.
                try (FileInputStream input = new FileInputStream(file)) {
                    samplePlayer.setDataSource(input.getFD());
                }
                // The prepared callback re-checks the epoch, so a stop that happens during
                // preparation prevents playback from starting.
                samplePlayer.setOnPreparedListener(player -> {
                    if (epoch == sampleEpoch) {
                        player.start();
                        control.setText("停止试听");
                    }
                });
                // Returning true marks the error as handled, which keeps the completion listener
                // from running as well.
                samplePlayer.setOnErrorListener((player, what, extra) -> {
                    stopSample();
                    toast("试听播放失败");
                    return true;
                });
                samplePlayer.setOnCompletionListener(player -> stopSample());
                samplePlayer.prepareAsync();
            } catch (Exception error) {
                stopSample();
                toast("试听播放失败");
            } finally {
                // The temporary file is removed both on success and on failure, once the player
                // has its data source.
                discardSample(file);
            }
        });
    }

    // Deletes the downloaded sample only when it lives inside the app cache directory.
    private void discardSample(File file) {
        try {
            if (file != null
                    && file.getCanonicalPath().startsWith(
                            context.getCacheDir().getCanonicalPath() + File.separator)) {
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Increments the epoch even when nothing is playing, which invalidates any pending download.
     * It then releases the player and restores the saved label on the active control.
     */
    private void stopSample() {
        sampleEpoch++;
        if (samplePlayer != null) {
            samplePlayer.release();
            samplePlayer = null;
        }
        if (sampleControl != null) {
            sampleControl.setText(sampleLabel);
            sampleControl = null;
            sampleLabel = null;
        }
    }

    /**
     * Validates the form in a fixed order and throws IllegalArgumentException with a user-facing
     * message at the first problem, which saveSettings() shows as a toast. The returned JSON is
     * also compared as a string for change detection, so its key order must stay stable.
     */
    private JSONObject readSettings() throws Exception {
        int limit;
        try {
            limit = Integer.parseInt(dailyLimit.getText().toString().trim());
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("请输入每日来电次数（1–20）");
        }
        if (limit < 1 || limit > 20) {
            throw new IllegalArgumentException("每日来电次数需在 1–20 次之间");
        }
        int minimum = number(careMin, "最短等待", 3, 30);
        int maximum = number(careMax, "最长等待", 3, 30);
        if (minimum > maximum) {
            throw new IllegalArgumentException("最短等待不能大于最长等待");
        }
        int minimumInterval = number(minInterval, "最小来电间隔", 1, 23);
        int maximumInterval = number(maxInterval, "最大来电间隔", 1, 23);
        if (minimumInterval > maximumInterval) {
            throw new IllegalArgumentException("最小来电间隔不能大于最大间隔");
        }
        String quietStartValue = quietStart.getText().toString().trim();
        String quietEndValue = quietEnd.getText().toString().trim();
        // Requires two-digit 24-hour times. "08:00" passes, while "8:00" and "24:00" fail, and a
        // start equal to the end is rejected too.
        if (!quietStartValue.matches("(?:[01]\\d|2[0-3]):[0-5]\\d")
                || !quietEndValue.matches("(?:[01]\\d|2[0-3]):[0-5]\\d")
                || quietStartValue.equals(quietEndValue)) {
            throw new IllegalArgumentException("免打扰时间请填写 HH:MM，开始与结束不能相同");
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Splits on ASCII or full-width commas, the enumeration comma, semicolons and line breaks;
        // a run of separators counts as one. The LinkedHashSet drops repeats and keeps the first
        // order, so "a，b，a" gives [a, b].
        for (String raw : keywords.getText().toString().split("[,，、;；\\n\\r]+")) {
            String value = raw.trim();
            if (value.isEmpty()) continue;
            if (value.length() > 40) throw new IllegalArgumentException("每个关键词最多 40 字");
            values.add(value);
        }
        // The 20-keyword limit is checked after duplicates are removed, so 21 entries with one
        // repeat still pass.
        if (values.size() > 20) throw new IllegalArgumentException("最多可以设置 20 个关键词");
        JSONObject output = new JSONObject();
        output.put("enabled", enabled.isChecked());
        output.put("min_interval_hours", minimumInterval);
        output.put("max_interval_hours", maximumInterval);
        output.put("quiet_enabled", quietEnabled.isChecked());
        output.put("quiet_start", quietStartValue);
        output.put("quiet_end", quietEndValue);
        output.put("daily_limit", limit);
        output.put("keywords", new JSONArray(values));
        // Hangup keywords are handled more leniently than call keywords: long entries are cut to
        // 40 characters, entries after the 20th are dropped, and nothing throws. An empty field
        // gives an empty array.
        LinkedHashSet<String> hangupValues = new LinkedHashSet<>();
        for (String raw : hangupKeywords.getText().toString().split("[,，、;；\\n\\r]+")) {
            String value = raw.trim();
            if (value.length() > 40) value = value.substring(0, 40);
            if (!value.isEmpty()) hangupValues.add(value);
            if (hangupValues.size() >= 20) break;
        }
        output.put("hangup_keywords", new JSONArray(hangupValues));
        output.put("keyword_enabled", keywordEnabled.isChecked());
        output.put("care_enabled", careEnabled.isChecked());
        output.put("care_min_seconds", minimum);
        output.put("care_max_seconds", maximum);
        return output;
    }

    /**
     * Validates the form, posts it under proactive_call, and on confirmation re-renders from the
     * server's echo.
     */
    private void saveSettings() {
        // Saving needs a finished load with a baseline, and no other save in progress.
        if (loading || saving || loadedSettings == null) return;
        JSONObject body = new JSONObject();
        try {
            // Validation errors stop the save before any request is sent, and the message is shown
            // as a toast.
            body.put("proactive_call", readSettings());
        } catch (Exception error) {
            toast(error.getMessage());
            return;
        }
        saving = true;
        save.setEnabled(false);
        save.setText("保存中");
        api.post(path(), body, result -> {
            // saving is cleared before the closed-dialog check, so close() and later saves are not
            // blocked after a dismissal.
            saving = false;
            if (closing || dialog == null || !dialog.isShowing()) return;
            save.setEnabled(true);
            save.setText("保存");
            if (!result.isSuccessful() || !result.data.optBoolean("ok", false)) {
                toast(result.message("主动电话设置保存失败，请重试"));
                return;
            }
            // The echoed settings are treated as the stored state; without them the form is left
            // as typed.
            JSONObject saved = result.data.optJSONObject("proactive_call");
            if (saved == null) {
                toast("服务器未确认设置，请重新读取后检查");
                return;
            }
            // The saved enabled and keyword_enabled flags, not the form values, are passed to
            // NativeIncomingCalls along with the persona id.
            NativeIncomingCalls.permissionSaved(
                    context,
                    personaId,
                    saved.optBoolean("enabled"),
                    saved.optBoolean("keyword_enabled"));
            updateEntry(saved);
            // The form is rebuilt from the server's values, so the new baseline reflects any
            // normalisation the server applied.
            render(saved);
            try {
                loadedSettings = readSettings().toString();
            } catch (Exception ignored) {
            }
            toast("已保存“" + personaName + "”的主动电话设置");
        });
    }

    /**
     * Stops any sample and refuses to close during a save. It then compares the current form with
     * the baseline and asks for confirmation before discarding edits.
     */
    private void close() {
        stopSample();
        if (saving) {
            toast("正在保存，请稍候");
            return;
        }
        boolean changed;
        // No prompt is shown while loading or before any baseline exists. If the form no longer
        // validates, changed stays true, so invalid edits always prompt; an empty baseline also
        // prompts for any valid form.
        if (!loading && loadedSettings != null) {
            changed = true;
            try {
                changed = !loadedSettings.equals(readSettings().toString());
            } catch (Exception ignored) {
            }
        } else {
            changed = false;
        }
        if (changed) {
            new AlertDialog.Builder(context)
                    .setTitle("设置尚未保存")
                    .setMessage("返回将放弃本次修改。")
                    .setNegativeButton("继续设置", null)
                    .setPositiveButton("返回", (value, which) -> dialog.dismiss())
                    .show();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * A null object counts as disabled, so a failed parse shows the row as off.
     */
    private void updateEntry(JSONObject settings) {
        boolean enabled = settings != null && settings.optBoolean("enabled", false);
        entryState.setText(enabled ? "已开启  ›" : "已关闭  ›");
        entryState.setTextColor(uiColor(
                enabled ? "ACCENT" : "MUTED",
                enabled ? 0xFF00BD6B : 0xFFAAB7C5));
    }

    /**
     * Each card adds itself to body as it is created, so the order of card() calls in render()
     * decides the section order.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(uiColor("PANEL", 0xFF1C2935));
        background.setCornerRadius(dp(context, 12));
        background.setStroke(dp(context, 1), uiColor("BORDER", 0xFF344350));
        card.setBackground(background);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = dp(context, 12);
        body.addView(card, layout);
        return card;
    }

    /**
     * The size picks the style: below 14 is muted, 14 is normal text, and 15 or above is bold. For
     * example 12 gives muted regular text and 16 gives bold text.
     */
    private TextView label(LinearLayout parent, String value, int size) {
        TextView view = text(
                context, value, size, uiColor(size < 14 ? "MUTED" : "TEXT", 0xFF888888), size >= 15);
        view.setPadding(0, dp(context, 8), 0, dp(context, 8));
        parent.addView(view);
        return view;
    }

    private EditText input(LinearLayout parent, String value, int inputType) {
        EditText field = new EditText(context);
        field.setText(value);
        field.setTextSize(15);
        field.setInputType(inputType);
        field.setTextColor(uiColor("TEXT", 0xFFFFFFFF));
        field.setHintTextColor(uiColor("MUTED", 0xFF888888));
        field.setBackgroundTintList(ColorStateList.valueOf(uiColor("ACCENT", 0xFF00BD6B)));
        parent.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * Adds a labelled numeric field with the 3–30 second range in its label; number() enforces
     * that range on save.
     */
    private EditText seconds(LinearLayout parent, String label, int value) {
        label(parent, label + "（3–30 秒）", 14);
        EditText field = input(parent, String.valueOf(value), InputType.TYPE_CLASS_NUMBER);
        field.setContentDescription(label + "秒数");
        return field;
    }

    /**
     * Parses trimmed text and checks an inclusive range. For example "2" checked against 3–30
     * throws a message naming the field and both bounds.
     */
    private int number(EditText field, String label, int minimum, int maximum) {
        int value;
        try {
            value = Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("请输入" + label);
        }
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(label + "需在 " + minimum + "–" + maximum + " 之间");
        }
        return value;
    }

    /**
     * A null message, for example from an exception without one, falls back to a generic not-saved
     * text.
     */
    private void toast(String message) {
        Toast.makeText(context, message == null ? "设置未保存" : message, Toast.LENGTH_SHORT).show();
    }

    private static TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Converts dp to pixels with rounding; 16dp at density 2.75 gives 44px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // Reads a field of the host editor by reflection.
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses. A
        // missing field throws, and the callers handle that.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // Reads a theme color from NativeUi, falling back when it is unavailable.
    private static int uiColor(String name, int fallback) {
        try {
            // Reads a static int, so the receiver passed to getInt is null.
            Field field = NativeUi.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception error) {
            return fallback;
        }
    }
}
