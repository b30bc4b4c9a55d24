/*
 * Adds a "design a voice from text" entry to an existing voice-clone screen, found through that
 * screen's private fields. The entry opens a full-screen dialog that asks the server for three
 * candidate voices, polls their progress, plays their previews and posts the user's choice.
 * install reads the clone screen's displayName and api fields. Screen builds the form, loads the
 * price policy and any unfinished session, then create posts a batch and poll re-runs every 2
 * seconds on a main-looper handler until the session is complete or failed. Colours come from
 * NativeUi static fields when present, adjusted to reach a 4.5:1 contrast ratio. Closing the
 * dialog asks the server to keep a default candidate, deletes downloaded previews and calls the
 * clone screen's load.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native voice designer installed into the original clone workflow. */
public final class NativeVoiceDesigner {
    /**
     * Session paths hang off this base: progress is read at BASE/{id} and a choice is posted to
     * BASE/{id}/select.
     */
    private static final String BASE = "/api/voice/designs";

    private NativeVoiceDesigner() {}

    /**
     * Add the text-designer entry at the top of the original clone page. The
     * entry is reflectively bound to the page state, avoiding any replacement
     * of the existing voice-cloning interface.
     */
    public static void install(final Object cloneScreen) {
        // Any failure here ends in the catch and leaves the clone screen untouched. That includes
        // a missing field, a wrong type, or a parent that is not a LinearLayout
        // (ClassCastException).
        try {
            final EditText displayName = (EditText) field(cloneScreen, "displayName");
            final NativeApiClient api = (NativeApiClient) field(cloneScreen, "api");
            final LinearLayout parent = (LinearLayout) displayName.getParent();
            // The tag check keeps install idempotent: installing twice on the same page still adds
            // one entry.
            if (parent.findViewWithTag("voice-design-entry") != null) return;

            final TextView entry = button(displayName.getContext(), "文字描述创建音色 · 3 个试听");
            entry.setTag("voice-design-entry");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(displayName.getContext(), 14);
            // Index 0 puts the entry above every existing child of the name field's parent.
            parent.addView(entry, 0, lp);
            // The name is read when the entry is clicked, so the dialog starts with whatever is
            // typed at that moment. Each click builds a fresh Screen.
            entry.setOnClickListener(v -> new Screen(displayName.getContext(), api,
                displayName.getText().toString(), cloneScreen).show());
        } catch (Exception e) {
            // If the private layout is incompatible, the original recording UI
            // remains complete and no unrelated screen is presented.
            Log.w("NativeVoiceDesigner", "Clone screen not compatible; original recording controls kept");
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException and install falls to its catch.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static int dp(Context c, int v) {
        // Converts dp to pixels. For example, 14 dp at density 2.75 gives round(38.5) = 39.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    private static int palette(final String name, final int fallback) {
        try {
            final Field f = Class.forName("cn.ka587.xingling.NativeUi").getDeclaredField(name);
            f.setAccessible(true);
            // OR-ing in 0xff000000 forces full opacity, so a palette value stored without alpha
            // still draws. Any failure, such as a missing class, a missing field or a non-int
            // field, returns the fallback.
            return f.getInt(null) | 0xff000000;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int background() {
        return palette("BACKGROUND", 0xff14212b);
    }

    private static double luminance(final int color) {
        final double[] weights = {0.2126, 0.7152, 0.0722};
        double value = 0;
        for (int i = 0; i < 3; i++) {
            // Shifts of 16, 8 and 0 pick red, green and blue. Each channel is linearised by the
            // sRGB curve and weighted, so white gives 1.0 and black gives 0.
            final double channel = ((color >> (16 - i * 8)) & 0xff) / 255.0;
            value += weights[i] * (channel <= 0.04045 ? channel / 12.92
                : Math.pow((channel + 0.055) / 1.055, 2.4));
        }
        return value;
    }

    private static double contrast(final int a, final int b) {
        final double first = luminance(a);
        final double second = luminance(b);
        // The ratio does not depend on argument order. White against black gives (1 + 0.05) / (0 +
        // 0.05) = 21.
        return (Math.max(first, second) + 0.05) / (Math.min(first, second) + 0.05);
    }

    /**
     * Blends each channel linearly: amount 0 yields a's RGB and amount 1 yields b's. Color.rgb
     * makes the result opaque whatever alpha the inputs had.
     */
    private static int mix(final int a, final int b, final float amount) {
        return Color.rgb(
            Math.round(Color.red(a) * (1 - amount) + Color.red(b) * amount),
            Math.round(Color.green(a) * (1 - amount) + Color.green(b) * amount),
            Math.round(Color.blue(a) * (1 - amount) + Color.blue(b) * amount));
    }

    private static int readable(final int desired, final int background) {
        // Pushes toward black on light backgrounds (luminance above 0.179) and toward white
        // otherwise.
        final int extreme = luminance(background) > 0.179 ? Color.BLACK : Color.WHITE;
        for (int step = 0; step <= 20; step++) {
            // Moves the desired colour toward that extreme in 5% steps; step 20 is the extreme
            // itself. The first candidate reaching 4.5:1 is returned, so colours that already pass
            // are kept unchanged.
            final int candidate = mix(desired, extreme, step / 20.0f);
            if (contrast(candidate, background) >= 4.5) return candidate;
        }
        return extreme;
    }

    private static int foreground() {
        // Recomputed on every call rather than cached, so each new view picks up the current
        // palette.
        return readable(palette("TEXT", 0xffeeeeee), background());
    }

    private static GradientDrawable surface(Context c, int fill, int stroke, int strokeDp) {
        final GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, 14));
        d.setStroke(dp(c, strokeDp), stroke);
        return d;
    }

    private static TextView text(Context c, String value, int size) {
        final TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(foreground());
        view.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        return view;
    }

    private static TextView button(Context c, String label) {
        // The text colour and size come from text(); the padding set below replaces text's 8 dp
        // padding.
        final TextView view = text(c, label, 15);
        view.setGravity(Gravity.CENTER);
        final GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] {0x403d9bba, 0x306d739f});
        fill.setCornerRadius(dp(c, 16));
        fill.setStroke(dp(c, 1), 0x7079b7c4);
        view.setBackground(fill);
        view.setPadding(dp(c, 12), dp(c, 13), dp(c, 12), dp(c, 13));
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    /**
     * Holds all state for one dialog. Every api callback shown, except sendDefault's empty one,
     * re-posts to the main-looper handler, so these fields are read and written on the UI thread.
     */
    private static final class Screen {
        private final Context context;
        private final NativeApiClient api;
        private final Object cloneScreen;
        private final Dialog dialog;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ArrayList<File> localPreviews = new ArrayList<>();
        private final ScrollView scroll;
        private final LinearLayout form;
        private final TextView notice;
        private final EditText name;
        private final EditText prompt;
        private final EditText preview;
        private final Spinner model;
        private final CheckBox custom;
        private final TextView submit;
        private final TextView status;
        private final LinearLayout cards;

        /**
         * Stays null until /api/voice/clones answers with a policy object.
         */
        private JSONObject policy;
        /**
         * The latest session JSON accepted from the server; terminal() treats null as not
         * finished.
         */
        private JSONObject session;
        private MediaPlayer player;
        private TextView activePlay;
        /**
         * Incremented by every stopAudio. Download and prepare callbacks compare it with the value
         * they captured, so callbacks from a stopped or replaced preview do nothing.
         */
        private int playbackVersion;
        /**
         * Empty means no session yet; poll and sendDefault then return without a request.
         */
        private String sessionId = "";
        /**
         * The last rendered state, candidates and selecting flag. Clearing it forces the next
         * render to rebuild the cards.
         */
        private String signature = "";
        /**
         * Set once by leave. Every async callback checks it before touching views.
         */
        private boolean closed;
        /**
         * Keeps the default choice to at most one post per batch; create resets it.
         */
        private boolean defaultSent;
        private boolean confirmed;
        private boolean selecting;
        private boolean creating;
        private boolean revealedCandidates;
        /**
         * Submit needs both of these loads to succeed; see refreshSubmit.
         */
        private boolean policyLoaded;
        private boolean sessionsLoaded;
        private String unitPrice = "";

        Screen(Context c, NativeApiClient client, String initialName, Object sourceScreen) {
            context = c;
            api = client;
            cloneScreen = sourceScreen;
            dialog = new Dialog(c);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            scroll = new ScrollView(c);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(background());
            scroll.setClipToPadding(false);
            form = new LinearLayout(c);
            form.setOrientation(LinearLayout.VERTICAL);
            form.setPadding(dp(c, 20), dp(c, 12), dp(c, 20), dp(c, 20));
            form.setBackgroundColor(background());
            scroll.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final TextView back = button(c, "返回音色克隆");
            form.addView(back);
            // Dismissing triggers the dismiss listener, so the back button also runs leave.
            back.setOnClickListener(v -> dialog.dismiss());

            final TextView title = text(c, "用文字设计声音", 21);
            form.addView(title);
            notice = text(c, "正在读取音色创建价格…", 13);
            form.addView(notice);

            // edit appends the label and field to form, so the call order here fixes their order
            // on screen. The colour passed also decides each field's tag inside edit.
            name = edit("音色名称", "例如：清晨的温柔女声", initialName, 0xff477fe8);
            prompt = edit("声音描述", "描述年龄、音高、语气和语速等特征", "", 0xffa15adb);
            prompt.setSingleLine(false);
            prompt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            prompt.setMinLines(2); prompt.setMaxLines(5);
            preview = edit("试听文本 · 15–200字", "输入想要试听的文字",
                "你好，很高兴认识你。希望我的声音能给你带来温暖与陪伴。", 0xff168977);
            preview.setSingleLine(false);
            preview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            preview.setMinLines(2); preview.setMaxLines(5);

            form.addView(text(c, "目标模型（非实时通话音色）", 13));
            model = new Spinner(c);
            // Apply the form's foreground to both the selected item and its
            // dropdown rows.
            model.setAdapter(new ArrayAdapter<String>(c, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"cosyvoice-v3.5-plus", "qwen-audio-3.1-tts-flash"}) {
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    final TextView view = (TextView) super.getView(position, convertView, parent);
                    view.setTextColor(foreground());
                    return view;
                }
                @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    final TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                    view.setTextColor(foreground());
                    view.setBackgroundColor(background());
                    view.setPadding(dp(context, 12), dp(context, 14), dp(context, 12), dp(context, 14));
                    return view;
                }
            });
            // The accent is made readable on the background before it tints the spinner.
            model.setBackgroundTintList(ColorStateList.valueOf(readable(
                palette("ACCENT", 0xff07c160), background())));
            form.addView(model);

            custom = new CheckBox(c);
            custom.setText("使用我已配置的自定义语音 API");
            custom.setTextColor(foreground());
            custom.setButtonTintList(ColorStateList.valueOf(readable(
                palette("ACCENT", 0xff07c160), background())));
            // Stays hidden until the policy reports that a custom voice API is available.
            custom.setVisibility(View.GONE);
            form.addView(custom);

            submit = button(c, "创建 3 个音色供试听");
            form.addView(submit);
            // Stays disabled until both the policy and the session list have loaded.
            submit.setEnabled(false);
            status = text(c, "每个候选完成后即可试听；三个候选完成后选择一个。未选择就返回时，默认保留第一个成功音色，其余回收。", 14);
            form.addView(status);

            cards = new LinearLayout(c);
            cards.setOrientation(LinearLayout.VERTICAL);
            form.addView(cards);

            dialog.setContentView(scroll);
            // Every dismissal, from the back button or the system, goes through leave.
            dialog.setOnDismissListener(d -> leave());
            submit.setOnClickListener(v -> confirmCreate());
        }

        private EditText edit(String label, String hint, String value, int color) {
            // Stroke is the label colour made readable on the background. Fill is the background
            // blended 7% toward the stroke. User text is the stroke made readable on that fill.
            final int background = background();
            final int stroke = readable(color, background);
            final int fill = mix(background, stroke, 0.07f);
            final int userText = readable(stroke, fill);
            final TextView title = text(context, label, 13);
            title.setTextColor(stroke);
            title.setTypeface(null, Typeface.BOLD);
            title.setPadding(dp(context, 2), dp(context, 12), dp(context, 2), dp(context, 7));
            form.addView(title);

            final EditText field = new EditText(context);
            field.setText(value);
            field.setHint(hint);
            field.setContentDescription(label);
            // The tag follows the colour: 0xff477fe8 gives "name", 0xffa15adb gives "prompt", and
            // any other colour gives "preview".
            field.setTag("voice-design-" + (color == 0xff477fe8 ? "name" : color == 0xffa15adb ? "prompt" : "preview"));
            field.setTextSize(15);
            field.setTextColor(userText);
            field.setHintTextColor(readable(mix(userText, fill, 0.28f), fill));
            field.setHighlightColor(mix(fill, userText, 0.28f));
            field.setMinHeight(dp(context, 48));
            field.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
            field.setGravity(Gravity.TOP | Gravity.START);
            // Single-line by default; the constructor switches the prompt and preview fields to
            // multi-line after edit returns.
            field.setSingleLine(true);
            field.setMinHeight(dp(context, 48));
            final StateListDrawable backgroundState = new StateListDrawable();
            // When focused, the field draws a 2 dp stroke in the text colour. In any other state
            // it draws a 1 dp stroke blended 35% from the background toward the text.
            backgroundState.addState(new int[] {android.R.attr.state_focused},
                surface(context, fill, userText, 2));
            backgroundState.addState(new int[0],
                surface(context, fill, mix(background, userText, 0.35f), 1));
            field.setBackground(backgroundState);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(context, 4);
            form.addView(field, lp);
            return field;
        }

        void show() {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(0);
                window.setBackgroundDrawable(new ColorDrawable(background()));
                window.getDecorView().setBackgroundColor(background());
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(background());
                window.setNavigationBarColor(background());
                int visibility = window.getDecorView().getSystemUiVisibility();
                // Uses the same 0.179 threshold as readable: light backgrounds get dark system-bar
                // icons, dark ones clear those flags.
                if (luminance(background()) > 0.179) {
                    visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                } else {
                    visibility &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
                window.getDecorView().setSystemUiVisibility(visibility);
            }
            dialog.show();
            // -1 is MATCH_PARENT for both width and height, so the dialog fills the screen.
            if (window != null) window.setLayout(-1, -1);
            // The policy request and loadSessions run at the same time. Each sets its own loaded
            // flag and calls refreshSubmit, so submit enables only after the later of the two
            // arrives.
            api.get("/api/voice/clones", response -> handler.post(() -> {
                if (closed) return;
                if (!response.isSuccessful()) { notice.setText(response.message("价格读取失败，请返回重试")); return; }
                policy = response.data.optJSONObject("policy");
                if (policy == null) { notice.setText("价格读取失败，请返回重试"); return; }
                policyLoaded = true;
                // Missing price fields are shown as "?".
                unitPrice = policy.optString("token_cost", "?") + " 星灵币 / 个（备用现金价 ¥"
                    + policy.optString("price_yuan", "?") + "）";
                notice.setText(policy.optString("clone_account_notice", "") + "\n\n每次创建 3 个候选，单价 "
                    + unitPrice + "。成功但未选中的创建费不退，失败的退回预扣费用。请确认后再创建。");
                final boolean available = policy.optBoolean("custom_voice_available", false);
                custom.setVisibility(available ? View.VISIBLE : View.GONE);
                // The box is checked whenever custom voice is available and then disabled, so
                // custom_api_clone in create always matches availability.
                custom.setChecked(available);
                custom.setEnabled(false);
                refreshSubmit();
            }));
            loadSessions();
        }

        private void loadSessions() {
            // Resumes the first session whose state is neither complete nor failed. If the dialog
            // has closed by then, it posts the default choice instead of polling.
            api.get(BASE, response -> handler.post(() -> {
                if (!response.isSuccessful()) {
                    if (!closed) status.setText(response.message("未能读取待选择音色，请返回重试"));
                    return;
                }
                sessionsLoaded = true;
                refreshSubmit();
                final JSONArray sessions = response.data.optJSONArray("sessions");
                if (sessions != null) {
                    for (int i = 0; i < sessions.length(); i++) {
                        final JSONObject s = sessions.optJSONObject(i);
                        if (s != null && !"complete".equals(s.optString("state"))
                                && !"failed".equals(s.optString("state"))) {
                            accept(s);
                            if (closed) sendDefault();
                            else poll();
                            return;
                        }
                    }
                }
            }));
        }

        private void refreshSubmit() {
            // A running session blocks a new batch; submit enables only when there is no session
            // or the current one is terminal.
            submit.setEnabled(policyLoaded && sessionsLoaded && !creating
                && (session == null || terminal()));
        }

        private boolean terminal() {
            // With no session the state is "", so terminal() is false.
            final String state = session == null ? "" : session.optString("state");
            return "complete".equals(state) || "failed".equals(state);
        }

        private void confirmCreate() {
            if (closed || creating || !policyLoaded || !submit.isEnabled()) return;
            if (name.getText().toString().trim().isEmpty() || prompt.getText().toString().trim().isEmpty()) {
                status.setText("请填写音色名称和声音描述。"); return;
            }
            // Measured after trimming: 14 characters are rejected, while 15 and 200 are accepted.
            final int length = preview.getText().toString().trim().length();
            if (length < 15 || length > 200) { status.setText("试听文本需为 15–200 字。"); return; }
            // create runs only from the positive button; cancelling leaves every flag untouched.
            new AlertDialog.Builder(context)
                .setTitle("确认创建三个候选音色")
                .setMessage("将创建 3 个候选，最多预扣 3 份创建费。单价 " + unitPrice
                    + "。未选中的成功音色也已产生创建费，选定后将删除另外两个。是否继续？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认创建", (d, w) -> create())
                .show();
        }

        private void create() {
            // Checks the guards again because the dialog may have closed while the confirmation
            // was showing.
            if (closed || creating || !submit.isEnabled()) return;
            // Resets the per-batch flags, so the new batch can scroll to its cards and send its
            // own default choice.
            creating = true; defaultSent = false; confirmed = false;
            revealedCandidates = false;
            signature = "";
            refreshSubmit();
            status.setText("正在提交三个音色创建任务…");
            final JSONObject body = new JSONObject();
            try {
                body.put("confirm_cost", true);
                body.put("display_name", name.getText().toString().trim());
                body.put("voice_prompt", prompt.getText().toString().trim());
                body.put("preview_text", preview.getText().toString().trim());
                body.put("target_model", model.getSelectedItem().toString());
                body.put("voice_prefix", "myvoice");
                body.put("custom_api_clone", custom.isChecked());
            } catch (Exception e) { creating = false; refreshSubmit(); return; }
            api.post(BASE, body, response -> handler.post(() -> {
                creating = false;
                // Success needs a non-empty session_id. If the dialog closed during the request,
                // the default choice is posted instead of polling.
                if (response.isSuccessful() && !response.data.optString("session_id").isEmpty()) {
                    accept(response.data); if (closed) sendDefault(); else poll();
                }
                else if (!closed) status.setText(response.message("创建失败。请先查询任务，避免重复提交。"));
                if (!closed) refreshSubmit();
            }));
        }

        /**
         * Keeps the previous id when a response has no session_id.
         */
        private void accept(JSONObject value) { session = value; sessionId = value.optString("session_id", sessionId); }

        /**
         * A single reused Runnable, so removeCallbacks can cancel the pending poll.
         */
        private final Runnable tick = new Runnable() { @Override public void run() { poll(); } };

        private void poll() {
            // Removing the queued tick first keeps only one delayed poll scheduled.
            handler.removeCallbacks(tick); if (closed || sessionId.isEmpty()) return;
            api.get(BASE + "/" + sessionId, response -> handler.post(() -> {
                if (closed) return;
                if (response.isSuccessful()) { accept(response.data); render(); }
                else status.setText(response.message("暂时无法读取进度，正在重试；后台会保留选择状态。"));
                // Failed reads also reschedule, so polling continues every 2000 ms until the last
                // accepted session is terminal or the dialog closes.
                if (!closed && !terminal()) handler.postDelayed(tick, 2000);
            }));
        }

        private void render() {
            final String state = session.optString("state");
            final JSONArray candidates = session.optJSONArray("candidates");
            if (candidates == null) return;
            final boolean choosing = "choosing".equals(state);
            // Both selected and complete count as confirmed, which hides the select buttons.
            confirmed = "selected".equals(state) || "complete".equals(state);
            status.setText(confirmed
                ? "已保留候选 " + (session.optInt("selected_index") + 1) + "，其余音色正在或已经从原服务商回收。可返回克隆页查看。"
                : "failed".equals(state) ? "三个候选均未创建成功，预扣费用按失败任务退回。"
                : choosing ? "三个候选处理完毕，请试听并选择。5 分钟内不选择或现在返回，将自动保留第一个成功音色。"
                : "正在创建，已完成的候选可以立即试听。返回时将自动保留第一个成功音色。");

            // Including selecting makes entering and leaving a selection rebuild the cards, which
            // toggles the select buttons. An unchanged poll result returns early and does not stop
            // audio that is playing.
            final String nextSignature = state + candidates.toString() + selecting;
            if (nextSignature.equals(signature)) return;
            signature = nextSignature; stopAudio(); cards.removeAllViews();
            for (int i = 0; i < candidates.length(); i++) {
                final JSONObject c = candidates.optJSONObject(i); if (c == null) continue;
                // Falls back to the array position when the server omits index.
                final int index = c.optInt("index", i);
                final LinearLayout card = new LinearLayout(context);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10));
                final GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[] {0x404a99b0, 0x30546588});
                bg.setCornerRadius(dp(context, 18)); bg.setStroke(dp(context, 1), 0x708bbbc7);
                card.setBackground(bg);
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(context, 12); cards.addView(card, lp);

                final boolean deleted = c.optBoolean("deleted");
                final boolean ready = c.optBoolean("preview_available") && !deleted;
                card.addView(text(context, "候选 " + (index + 1)
                    + (confirmed && session.optInt("selected_index", -1) == index ? " · 已保留" : ""), 17));
                // A deleted candidate shows the recycled message over any error text. Otherwise an
                // error is shown as is, and with no error the message follows readiness.
                String message = c.optString("error");
                if (deleted) message = "已回收";
                else if (message.isEmpty()) message = ready ? "已生成，可以试听" : "正在生成…";
                card.addView(text(context, message, 13));

                if (ready) {
                    final TextView play = button(context, "试听候选 " + (index + 1));
                    card.addView(play);
                    final String sample = c.optString("sample_url");
                    play.setOnClickListener(v -> play(sample, play));
                }
                if (!confirmed && !deleted) {
                    final TextView select = button(context, "选择这个音色");
                    final LinearLayout.LayoutParams button = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    button.topMargin = dp(context, 8); card.addView(select, button);
                    // The button is shown for every candidate that is neither confirmed nor
                    // deleted. It is enabled only while choosing, with no selection in flight and
                    // a ready preview.
                    select.setEnabled(choosing && !selecting && ready);
                    select.setOnClickListener(v -> select(index));
                }
            }
            refreshSubmit();
            // Scrolls to the cards once per batch, when the first preview becomes available; post
            // waits for layout so cards.getTop() is current.
            if (!revealedCandidates) {
                for (int i = 0; i < candidates.length(); i++) {
                    final JSONObject c = candidates.optJSONObject(i);
                    if (c != null && c.optBoolean("preview_available")) {
                        revealedCandidates = true;
                        scroll.post(() -> {
                            if (!closed) scroll.smoothScrollTo(0, Math.max(0, cards.getTop() - dp(context, 12)));
                        });
                        break;
                    }
                }
            }
        }

        private void select(int index) {
            // Setting selecting and re-rendering disables every select button before the request
            // is posted.
            if (closed || selecting || confirmed) return; selecting = true; render();
            final JSONObject body = new JSONObject();
            try { body.put("index", index); } catch (Exception ignore) {}
            api.post(BASE + "/" + sessionId + "/select", body, response -> handler.post(() -> {
                selecting = false; if (response.isSuccessful()) confirmed = true;
                // If the dialog closed while the request was out and the choice failed, the
                // default choice is posted instead.
                if (closed) { if (!confirmed) sendDefault(); return; }
                if (response.isSuccessful()) { status.setText("音色已保存，正在回收其余候选…"); poll(); }
                else { signature = ""; render(); status.setText(response.message("选择未确认，请重试")); }
            }));
        }

        private void play(String audioPath, TextView button) {
            if (closed) return;
            final TextView restart = activePlay;
            // Pressing the button that is already active only stops playback, so the button works
            // as a toggle.
            stopAudio(); if (restart == button) return;
            // Captured after stopAudio, so any later stop or new preview makes this download
            // stale.
            final int version = playbackVersion;
            activePlay = button;
            button.setText("正在读取试听…");
            api.download(audioPath, "mp3", file -> handler.post(() -> {
                // leave has already cleaned up by this point, so a file that arrives late is
                // deleted here.
                if (closed) { deletePreview(file); return; }
                // Recorded for cleanup before the staleness check, so stale downloads are still
                // deleted on leave.
                if (file != null) localPreviews.add(file);
                if (version != playbackVersion) return;
                if (file == null) { stopAudio(); status.setText("试听下载失败，请重试。"); return; }
                try {
                    player = new MediaPlayer();
                    final MediaPlayer current = player;
                    current.setDataSource(file.getAbsolutePath());
                    current.setOnPreparedListener(m -> {
                        // Starts only if nothing stopped playback while the player was preparing.
                        if (!closed && version == playbackVersion) { m.start(); button.setText("停止试听"); }
                    });
                    current.setOnCompletionListener(m -> stopAudio());
                    current.setOnErrorListener((m, a, b) -> { stopAudio(); status.setText("音频暂时无法播放，请重试。"); return true; });
                    current.prepareAsync();
                } catch (Exception e) { stopAudio(); status.setText("音频暂时无法播放，请重试。"); }
            }));
        }

        private void stopAudio() {
            // Invalidates pending download and prepare callbacks before the player is released.
            playbackVersion++;
            if (player != null) { try { player.release(); } catch (Exception ignore) {} player = null; }
            if (activePlay != null) activePlay.setText("试听");
            activePlay = null;
        }

        private void sendDefault() {
            // Skipped when a candidate is already confirmed, a selection is in flight, there is no
            // session, or the session is terminal. The response is ignored because the dialog is
            // closing.
            if (defaultSent || confirmed || selecting || sessionId.isEmpty() || terminal()) return;
            defaultSent = true;
            final JSONObject body = new JSONObject(); try { body.put("default", true); } catch (Exception ignore) {}
            api.post(BASE + "/" + sessionId + "/select", body, response -> {});
        }

        private void deletePreview(File file) {
            if (file == null) return;
            try {
                // Deletes only files whose canonical path lies inside the app cache directory. The
                // trailing separator stops a sibling directory that shares the prefix from
                // matching.
                final File ok = file.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath() + File.separator)
                    ? file : null;
                if (ok != null) ok.delete();
            } catch (Exception ignore) {}
        }

        private void leave() {
            // closed is set first so every in-flight callback bails out. Polling and audio are
            // then stopped before the default choice is posted.
            if (closed) return; closed = true; handler.removeCallbacks(tick); stopAudio();
            sendDefault();
            for (File file : localPreviews) deletePreview(file);
            localPreviews.clear();
            try {
                // Calls the clone screen's private no-argument load method after cleanup. If the
                // method is missing or fails, the exception is ignored.
                Method method = cloneScreen.getClass().getDeclaredMethod("load");
                method.setAccessible(true); method.invoke(cloneScreen);
            } catch (Exception ignore) {}
        }
    }
}
