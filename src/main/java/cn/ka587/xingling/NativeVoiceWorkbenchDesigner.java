package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Additive workbench layer. Keeps recording and clone library intact while
 * adding voice-description creation with remote audition and selection.
 */
public final class NativeVoiceWorkbenchDesigner {
    /**
     * Holds only static entry points and nested helpers, so it is never instantiated.
     */
    private NativeVoiceWorkbenchDesigner() {}

    /**
     * Root path for design sessions; Screen appends a session id, "/select",
     * "/completion-providers" and "/complete-description" to it.
     */
    private static final String BASE = "/api/voice/designs";
    /**
     * Profile list endpoint; Library reads profiles, jobs and the clone policy from it and appends
     * "/<id>", "/<id>/delete" and "/<id>/realtime" for edits.
     */
    private static final String MY = "/api/voice/my-clones";
    /**
     * Legacy clone history; Library falls back to it when MY is absent, and Screen reads the
     * pricing policy from it.
     */
    private static final String LEGACY = "/api/voice/clones";
    /**
     * Indexed by the model GlassChoice's selected position in create, so its order must match the
     * two labels given to that GlassChoice in the Screen constructor.
     */
    private static final String[] MODELS = {"cosyvoice-v3.5-plus", "qwen-audio-3.1-tts-flash"};
    /**
     * Legacy records whose target_model equals this value are treated as realtime voices; all
     * other records count as TTS.
     */
    private static final String REALTIME_MODEL = "qwen3.8-omni-flash-realtime";
    /**
     * Wire values for gender; genderIndex maps any other value to index 2, which is why the third
     * label reads as neutral or unknown.
     */
    private static final String[] GENDERS = {"female", "male", "neutral"};
    /**
     * Parallel to GENDERS by index, so both arrays must keep the same order and length.
     */
    private static final String[] GENDER_LABELS = {"女", "男", "中性 / 未知"};

    /**
     * Reads the host's private displayName and api fields, then inserts the design entry button at
     * the top of the name field's parent; a missing field, a parent that is not a LinearLayout or
     * any other failure is caught and the host keeps its original controls.
     */
    public static void install(Object host) {
        try {
            EditText name = (EditText) field(host, "displayName");
            NativeApiClient api = (NativeApiClient) field(host, "api");
            LinearLayout parent = (LinearLayout) name.getParent();
            // The tag makes install idempotent: a second call on the same layout finds the
            // existing button and adds nothing.
            if (parent.findViewWithTag("voice-design-entry") != null) return;
            Button design = button(name.getContext(), "文字描述创建音色 · 3 个试听");
            design.setTag("voice-design-entry");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(name.getContext(), 14);
            parent.addView(design, 0, lp);
            // The name is read at click time, so Screen starts with whatever the user typed most
            // recently; host is passed so Screen.leave can refresh it afterwards.
            design.setOnClickListener(v -> new Screen(name.getContext(), api, name.getText().toString(), host, design).show());
        } catch (Exception ignored) {
            // Recording UI remains usable if the layout is not compatible.
            android.util.Log.w("NativeVoiceWorkbenchDesigner",
                    "Clone screen not compatible; original recording controls kept");
        }
    }

    /**
     * Uses the displayName view only as a source of a Context, and always opens the library on the
     * TTS tab.
     */
    public static void openMyClones(Object host) {
        try {
            View anchor = (View) field(host, "displayName");
            new Library(anchor.getContext(), (NativeApiClient) field(host, "api")).show(false);
        } catch (Exception ignored) { android.util.Log.w("VoiceLibrary", "Unable to open clone library", ignored); }
    }

    /**
     * Builds an object from alternating key and value arguments; keys must be Strings, and if a
     * put throws (an odd argument count runs past the end, for example) the pairs already added
     * are kept and the object is returned.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        try { for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]); }
        catch (Exception ignored) {}
        return o;
    }

    /**
     * Library page state: page is the list dialog and details the currently open profile page;
     * profiles and jobs hold the last server arrays; playKey is the button whose audition is in
     * flight; playVersion invalidates callbacks of any earlier audition; loading with reloadNeeded
     * merges overlapping loads into one follow-up; preparingClone and submittingClone block
     * duplicate realtime clone requests; legacyReadOnly marks data built from the legacy history.
     */
    private static final class Library {
        final Context c;
        final NativeApiClient api;
        final Handler ui = new Handler(Looper.getMainLooper());
        Dialog page, details;
        LinearLayout entries;
        TextView feedback, playKey;
        Button filter;
        JSONArray profiles, jobs;
        MediaPlayer audio;
        File preview;
        boolean realtime;
        int gender = -1;
        int playVersion;
        boolean loading, reloadNeeded, preparingClone, submittingClone, legacyReadOnly;
        /**
         * Posted by later as the polling step while jobs are still running; removed on dismiss so
         * no load runs against a closed page.
         */
        final Runnable refresh = this::load;
        GlassChoice typeTabs;

        Library(Context c, NativeApiClient api) { this.c = c; this.api = api; }

        LinearLayout column() {
            LinearLayout l = new LinearLayout(c);
            l.setOrientation(LinearLayout.VERTICAL);
            return l;
        }

        /**
         * Appends a full-width 48dp button with an 8dp top gap and wires the Runnable as its click
         * action; callers can replace the listener afterwards.
         */
        Button addButton(LinearLayout p, String text, Runnable action) {
            Button b = button(c, text);
            b.setMinHeight(dp(c, 48));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(c, 8);
            p.addView(b, lp);
            b.setOnClickListener(v -> action.run());
            return b;
        }

        /**
         * Wraps root in a scrollable full-screen dialog with the page theme, shows it at once and
         * requests insets after showing; the returned dialog is already visible, which load and
         * render rely on through isShowing.
         */
        Dialog surfacePage(LinearLayout root) {
            Dialog d = new Dialog(c, NativeVoiceControls.pageTheme(c));
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            ScrollView sc = new ScrollView(c); sc.setFillViewport(true);
            root.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 24));
            sc.addView(root); sc.setBackgroundColor(background());
            d.setContentView(sc);
            NativeVoiceControls.pageWindow(d.getWindow(), sc, background());
            d.show(); sc.requestApplyInsets(); return d;
        }

        /**
         * Builds the list page and opens it on the TTS or realtime tab; page must be assigned
         * before render and load run, because load returns at once while page is null or hidden.
         */
        void show(boolean realtime) {
            this.realtime = realtime;
            LinearLayout root = column();
            LinearLayout top = new LinearLayout(c); top.setGravity(Gravity.CENTER_VERTICAL);
            addBack(top, "返回", () -> page.dismiss());
            top.addView(new View(c), new LinearLayout.LayoutParams(0, 1, 1));
            ImageButton refreshButton = NativeVoiceControls.toolbarButton(c, "刷新音色列表", "refresh");
            refreshButton.setOnClickListener(v -> {
                // A tap during an ongoing load is ignored rather than queued, so the refresh
                // button never stacks requests.
                if (loading) return;
                stop(); feedback.setText("正在刷新…"); feedback.setVisibility(View.VISIBLE); load();
            });
            top.addView(refreshButton, new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48)));
            root.addView(top);
            heading(root, "我的克隆音色", "管理语音消息与实时通话使用的音色");
            typeTabs = new GlassChoice(c, new String[]{"TTS 音色", "实时通话音色"});
            typeTabs.choose(realtime ? 1 : 0);
            typeTabs.onChoice = () -> switchType(typeTabs.selected == 1);
            root.addView(typeTabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            filter = button(c, "");
            LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabsLp.gravity = Gravity.START; tabsLp.topMargin = dp(c, 10); root.addView(filter, tabsLp);
            // The filter list puts "all" first, so chooser index w maps to gender w - 1 and the
            // current gender is passed as gender + 1; for example gender -1 checks item 0 and
            // picking item 2 sets gender 1, the male label.
            filter.setOnClickListener(v -> NativeVoiceControls.choose(c, "筛选音色性别",
                    new String[]{"全部", "女", "男", "中性 / 未知"}, gender + 1,
                    (d, w) -> { stop(); gender = w - 1; render(); }));
            feedback = text(c, "正在加载…", 14);
            feedback.setTextColor(NativeVoiceControls.muted(c, background()));
            feedback.setPadding(dp(c, 8), dp(c, 12), dp(c, 8), dp(c, 6));
            feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            root.addView(feedback);
            entries = column(); root.addView(entries);
            page = surfacePage(root);
            // Closing the page cancels any pending poll and releases the player and its cached
            // file.
            page.setOnDismissListener(d -> { ui.removeCallbacks(refresh); stop(); });
            render(); load();
        }

        /**
         * Schedules one load 3.5 seconds later; removing the callback first keeps repeated calls
         * from stacking several polls.
         */
        void later() {
            ui.removeCallbacks(refresh);
            if (page != null && page.isShowing()) ui.postDelayed(refresh, 3_500);
        }

        /**
         * Fetches MY and redraws only when the data text changed; while a request is in flight a
         * second call only sets reloadNeeded, and finishLoad then runs exactly one more load.
         * Missing-endpoint statuses fall through to the legacy history.
         */
        void load() {
            if (page == null || !page.isShowing()) return;
            if (loading) { reloadNeeded = true; return; }
            loading = true;
            api.get(MY, response -> ui.post(() -> {
                // The page closed while waiting: loading is cleared without finishLoad so no
                // queued reload starts for a hidden page.
                if (!page.isShowing()) { loading = false; return; }
                JSONArray items = response.data.optJSONArray("profiles");
                if (response.isSuccessful() && items != null) {
                    JSONArray recordings = response.data.optJSONArray("jobs");
                    // Comparing the JSON text detects any change in profiles or jobs; data coming
                    // back after a legacy fallback, or the first load, always counts as changed.
                    boolean changed = legacyReadOnly || profiles == null
                            || !profiles.toString().equals(items.toString())
                            || !java.util.Objects.equals(jobs == null ? null : jobs.toString(),
                            recordings == null ? null : recordings.toString());
                    legacyReadOnly = false; profiles = items; jobs = recordings;
                    if (changed || entries.getChildCount() == 0) render();
                    else feedback.setVisibility(View.GONE);
                    // When the data changed, render already schedules polling for running jobs, so
                    // later is only needed here for the unchanged case.
                    if (!changed && hasWaitingJobs()) later(); finishLoad(); return;
                }
                // Only 404, 405 and 501 mean the endpoint is unavailable and trigger the fallback;
                // any other failure is shown as an error with the server message.
                if (response.status != 404 && response.status != 405
                        && response.status != 501) {
                    feedback.setText(response.message("读取音色失败，请点击右上角重试"));
                    feedback.setVisibility(View.VISIBLE); finishLoad(); return;
                }
                // Fall back to the legacy clone history and treat ready
                // samples as read-only.
                api.get(LEGACY, fallback -> ui.post(() -> {
                    if (!page.isShowing()) { loading = false; return; }
                    JSONArray attempts =
                            fallback.data.optJSONArray("jobs");
                    if (!fallback.isSuccessful() || attempts == null) {
                        feedback.setText("读取音色失败，请点击右上角重试");
                        feedback.setVisibility(View.VISIBLE); finishLoad(); return;
                    }
                    legacyReadOnly = true; profiles = new JSONArray();
                    jobs = new JSONArray();
                    java.util.HashSet<String> readyParents =
                            new java.util.HashSet<>();
                    for (int i = 0; i < attempts.length(); i++) {
                        JSONObject legacy = attempts.optJSONObject(i);
                        if (legacy == null) continue;
                        if (!"ready".equals(legacy.optString("status"))) {
                            jobs.put(legacy); continue;
                        }
                        int id = legacy.optInt("voice_profile_id");
                        String url = legacy.optString("sample_url", "");
                        // A ready attempt with neither a positive id nor a sample URL cannot be
                        // auditioned or identified, so it is dropped.
                        if (id <= 0 && url.isEmpty()) continue;
                        String key = id > 0 ? "id:" + id : "sample:" + url;
                        // Deduplicates ready attempts: two attempts with voice_profile_id 7 share
                        // the key "id:7" and produce a single row.
                        if (!readyParents.add(key)) continue;
                        // Synthetic profiles carry no is_public or custom flags; when no sample
                        // URL is given, the per-profile sample path is built from the id.
                        profiles.put(json("id", id, "display_name",
                                legacy.optString("display_name", "克隆音色"),
                                "gender", legacy.optString("gender"),
                                "realtime", REALTIME_MODEL.equals(
                                        legacy.optString("target_model")),
                                "sample_url", url.isEmpty()
                                        ? "/api/voice/profiles/" + id + "/sample" : url));
                    }
                    // The legacy path always redraws; render then schedules polling if any attempt
                    // is still running.
                    render(); finishLoad();
                }));
            }));
        }

        /**
         * Changing tabs stops audio and clears the gender filter; choosing the tab that is already
         * active does nothing.
         */
        void switchType(boolean next) {
            if (realtime == next) return;
            stop(); realtime = next; gender = -1; render();
        }

        /**
         * Runs the one load that was requested while the previous one was in flight.
         */
        void finishLoad() {
            loading = false;
            if (reloadNeeded) { reloadNeeded = false; load(); }
        }

        /**
         * Any job whose status is not "failed", including one without a status, counts as still
         * running.
         */
        boolean hasWaitingJobs() {
            for (int i = 0; jobs != null && i < jobs.length(); i++) {
                JSONObject j = jobs.optJSONObject(i);
                if (j != null && !"failed".equals(j.optString("status"))) return true;
            }
            return false;
        }

        /**
         * Rebuilds every row from profiles and jobs under the current tab and gender filter. Audio
         * is stopped unless a details page is open, because the row buttons being removed may own
         * the current audition.
         */
        void render() {
            typeTabs.choose(realtime ? 1 : 0);
            if (playKey != null && !hasDetailOpen()) stop();
            NativeVoiceControls.genderAction(filter, "性别：" +
                    (gender < 0 ? "全部" : GENDER_LABELS[gender]));
            entries.removeAllViews();
            boolean active = false;
            for (int i = 0; jobs != null && i < jobs.length(); i++) {
                JSONObject j = jobs.optJSONObject(i);
                if (j == null) continue;
                boolean failed = "failed".equals(j.optString("status"));
                // active is computed over all jobs before the tab and gender filters, so polling
                // continues while any job runs, even one hidden by a filter.
                if (!failed) active = true;
                // Outside legacy mode, jobs are listed only on the realtime tab; in legacy mode
                // each job goes to the tab matching its target_model.
                boolean typeMatches = legacyReadOnly
                        ? REALTIME_MODEL.equals(j.optString("target_model")) == realtime
                        : realtime;
                if (!typeMatches) continue;
                if (gender < 0 || gender == genderIndex(j.optString("gender")))
                    entries.addView(text(c, j.optString("display_name") +
                            (failed ? " · 克隆失败" : " · 正在克隆"), 15));
            }
            for (int i = 0; profiles != null && i < profiles.length(); i++) {
                JSONObject p = profiles.optJSONObject(i);
                if (p == null || p.optBoolean("realtime") != realtime) continue;
                int g = genderIndex(p.optString("gender"));
                if (gender < 0 || gender == g) profileRow(p, g, legacyReadOnly);
            }
            // A null profiles array means no load has succeeded yet; an empty list after filtering
            // shows the empty-category text, and otherwise the feedback line is hidden.
            String message = profiles == null ? "正在加载…" : entries.getChildCount() == 0
                    ? "当前分类没有音色" : "";
            feedback.setText(message); feedback.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
            // Any running job keeps the 3.5-second poll alive after each render.
            if (active) later();
        }

        boolean hasDetailOpen() { return details != null && details.isShowing(); }

        /**
         * Adds one profile row: a tile that opens the editable page, or the read-only page for
         * legacy data, plus an audition button only when the profile has a sample URL; realtime
         * profiles are downloaded as wav, others as mp3.
         */
        void profileRow(JSONObject p, int g, boolean readOnly) {
            int paper = background();
            int fill = NativeVoiceControls.panelFill(c, paper);
            LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(NativeVoiceControls.panel(c, paper, 15));
            row.setPadding(dp(c, 5), dp(c, 7), dp(c, 9), dp(c, 7));
            String name = p.optString("display_name", "克隆音色");
            // g is assumed to be a valid GENDER_LABELS index, which genderIndex guarantees;
            // visibility is left out for read-only rows because legacy data carries no is_public
            // value.
            String summary = GENDER_LABELS[g] + " · " + (p.optBoolean("realtime") ? "实时通话" : "TTS") + (readOnly ? "" :
                    (p.optBoolean("is_public") ? " · 公开" : " · 私有"));
            Button detailButton = button(c, "");
            NativeVoiceControls.tile(detailButton, name, summary,
                    p.optBoolean("realtime") ? "mic" : "wave", null, fill, false, true);
            detailButton.setMinimumHeight(dp(c, 54));
            detailButton.setPadding(dp(c, 8), dp(c, 6), dp(c, 6), dp(c, 6));
            detailButton.setContentDescription(name + "，" + summary + "，查看详情");
            detailButton.setOnClickListener(v -> { if (readOnly) previewDetail(p); else detail(p); });
            row.addView(detailButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (!p.optString("sample_url", "").isEmpty()) {
                Button play = button(c, "试听"); play.setMinWidth(dp(c, 78));
                play.setPadding(dp(c, 9), dp(c, 6), dp(c, 9), dp(c, 6));
                setAuditionLabel(play, 0); row.addView(play);
                play.setOnClickListener(v -> play(p.optString("sample_url"), play, p.optBoolean("realtime")));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(c, 10); entries.addView(row, lp);
        }

        /**
         * Read-only page for legacy records: it shows the name, gender and type and offers an
         * audition only when a sample URL exists.
         */
        void previewDetail(JSONObject p) {
            stop(); LinearLayout root = column();
            addBack(root, "返回", () -> details.dismiss());
            heading(root, p.optString("display_name", "克隆音色"),
                    GENDER_LABELS[genderIndex(p.optString("gender"))] + " · " +
                            (p.optBoolean("realtime") ? "实时通话音色" : "TTS 音色"));
            if (!p.optString("sample_url", "").isEmpty()) {
                // addButton needs an action, so a no-op is passed and replaced, letting the
                // listener hand play the button itself as the owner.
                Button play = addButton(root, "试听", () -> {});
                setAuditionLabel(play, 0);
                play.setOnClickListener(v -> play(p.optString("sample_url"), play, p.optBoolean("realtime")));
            } else root.addView(text(c, "这条记录没有试听音频", 14));
            root.addView(text(c, "此页面显示已有克隆记录。连接支持音色管理的服务后，可编辑此音色。", 13));
            // details is replaced by the new dialog; dismissing it stops any audition that it
            // started.
            details = surfacePage(root); details.setOnDismissListener(d -> stop());
        }

        /**
         * State lists match their first fitting entry, so the disabled state is listed before
         * checked; a disabled box therefore shows the muted mix even when checked.
         */
        void tintCheck(CheckBox check, int on, int offText) {
            check.setButtonTintList(new android.content.res.ColorStateList(
                    new int[][]{{-android.R.attr.state_enabled},
                            {android.R.attr.state_checked}, {}},
                    new int[]{mix(background(), offText, 0.42f),
                            on, offText}));
        }

        /**
         * Editable profile page: rename, change gender, publish once, clone to realtime for TTS
         * voices, and delete behind a checkbox and a second dialog. The local realtime and custom
         * flags come from the profile and shadow the Library field of the same name.
         */
        void detail(JSONObject p) {
            stop(); LinearLayout root = column();
            addBack(root, "返回", () -> details.dismiss());
            boolean realtime = p.optBoolean("realtime");
            boolean custom = p.optBoolean("custom");
            int ink = foreground();
            int paper = background();
            int accent = readable(NativeVoiceControls.accent(c), paper);
            heading(root, realtime ? "实时通话音色" : "TTS 音色",
                    "编辑音色 · " + (p.optBoolean("is_public") ? "已公开" : "私有"));
            GlassCard editor = new GlassCard(c, false);
            root.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView nameTag = text(c, "音色名称 · 点按编辑", 13);
            nameTag.setTextColor(NativeVoiceControls.muted(c,
                    mix(paper, NativeVoiceControls.accent(c), 0.08f)));
            editor.addView(nameTag);
            EditText name = new EditText(c); name.setId(View.generateViewId());
            nameTag.setLabelFor(name.getId());
            name.setSingleLine(true); name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            name.setText(p.optString("display_name")); name.setTextColor(ink); name.setTextSize(17);
            name.setTypeface(null, Typeface.BOLD); name.setMinHeight(dp(c, 48));
            name.setSelectAllOnFocus(true);
            name.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
            android.graphics.drawable.StateListDrawable nameBorder =
                    new android.graphics.drawable.StateListDrawable();
            nameBorder.addState(new int[]{android.R.attr.state_focused},
                    surface(c, mix(paper, accent, 0.12f), accent, 2));
            nameBorder.addState(new int[0], surface(c, mix(paper, accent, 0.07f),
                    mix(paper, accent, 0.45f), 1));
            name.setBackground(nameBorder);
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameLp.topMargin = dp(c, 6); nameLp.bottomMargin = dp(c, 12); editor.addView(name, nameLp); root.setFocusableInTouchMode(true);
            // Giving focus to the root keeps the name field from taking focus, and so from raising
            // the keyboard, when the page opens.
            root.requestFocus();
            LinearLayout actionRow = new LinearLayout(c);
            // At font scales of 1.35 or more the audition and gender buttons are stacked so their
            // labels have the full width.
            boolean stackActions = c.getResources().getConfiguration().fontScale >= 1.35f;
            actionRow.setOrientation(stackActions ? LinearLayout.VERTICAL
                    : LinearLayout.HORIZONTAL);
            editor.addView(actionRow);
            Button sample = button(c, "试听"); setAuditionLabel(sample, 0);
            sample.setOnClickListener(v -> play(p.optString("sample_url"), sample, realtime));
            LinearLayout.LayoutParams sampleLp = new LinearLayout.LayoutParams(
                    stackActions ? ViewGroup.LayoutParams.MATCH_PARENT : 0, stackActions ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    stackActions ? 0 : 1);
            if (stackActions) sampleLp.bottomMargin = dp(c, 8);
            else sampleLp.setMarginEnd(dp(c, 8));
            actionRow.addView(sample, sampleLp);
            // A one-element array lets the chooser lambda change the selected gender that the save
            // action reads later.
            final int[] g = {genderIndex(p.optString("gender"))};
            Button genderButton = button(c, ""); NativeVoiceControls.genderAction(genderButton, "性别：" + GENDER_LABELS[g[0]]);
            actionRow.addView(genderButton, new LinearLayout.LayoutParams(stackActions ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    stackActions ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, stackActions ? 0 : 1));
            genderButton.setOnClickListener(v -> NativeVoiceControls.choose(c, "音色性别", GENDER_LABELS, g[0], (d, w) -> {
                g[0] = w; genderButton.setText("性别：" + GENDER_LABELS[w]); }));
            boolean alreadyPublic = p.optBoolean("is_public");
            CheckBox makePublic = new CheckBox(c);
            makePublic.setText(alreadyPublic ? "已公开（不可撤销）" : "公开音色（所有人可用）");
            makePublic.setTextColor(readable(ink, mix(paper, NativeVoiceControls.accent(c), 0.08f)));
            makePublic.setMinimumHeight(dp(c, 48)); tintCheck(makePublic, accent, ink);
            makePublic.setChecked(alreadyPublic);
            // Publishing cannot be undone, so the box is locked once the profile is public and is
            // never enabled for custom-API voices.
            makePublic.setEnabled(!custom && !alreadyPublic);
            LinearLayout.LayoutParams publicLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            publicLp.topMargin = dp(c, 8); editor.addView(makePublic, publicLp);
            TextView policyNote = text(c, custom ? "自定义语音 API 音色不能公开。\n私有：仅自己可用。连续十个月未使用，音色将自动删除。"
                    : "私有：仅自己可用。连续十个月未使用，音色将自动删除。\n公开：所有人可使用。公开后不可撤销；连续十个月无人使用，音色将自动删除。", 13);
            policyNote.setTextColor(readable(mix(ink, paper, 0.22f), mix(paper,
                    palette("ACCENT", 0xFF65D6C5), 0.08f)));
            editor.addView(policyNote);
            String base = MY + "/" + p.optInt("id");
            // An array holder lets the commit lambda refer to the save button produced by the same
            // addButton call.
            Button[] save = new Button[1];
            save[0] = addButton(editor, "保存修改", () -> {
                String next = name.getText().toString().trim();
                // Counts code points, so a name of 120 characters outside the basic plane, each
                // stored as a surrogate pair, is still accepted.
                if (next.isEmpty() || next.codePointCount(0, next.length()) > 120) {
                    name.requestFocus(); name.setError("请输入 1–120 字的音色名称"); return;
                }
                // Only a switch from private to public needs confirm_public and the extra dialog;
                // re-saving an already public voice does not.
                boolean becomesPublic = makePublic.isChecked() && !alreadyPublic;
                // Rechecks that this same details page is still open and the save button still
                // enabled, so a late tap on the confirm dialog cannot send twice or post for a
                // page that has closed.
                Runnable commit = () -> {
                    Dialog owner = details;
                    if (owner == null || !owner.isShowing() || !save[0].isEnabled()) return;
                    save[0].setEnabled(false); name.setEnabled(false);
                    genderButton.setEnabled(false); makePublic.setEnabled(false);
                    api.post(base, json("display_name", next,
                            "gender", GENDERS[g[0]], "is_public", makePublic.isChecked(),
                            "confirm_public", becomesPublic), response -> ui.post(() -> {
                        // If the page closed during the request, its controls are left disabled
                        // since the views are gone; on success the page closes and the list
                        // reloads.
                        if (!owner.isShowing()) return;
                        save[0].setEnabled(true); name.setEnabled(true);
                        genderButton.setEnabled(true);
                        // Restores the public box to the same rule used when the page was built
                        // rather than simply enabling it.
                        makePublic.setEnabled(!custom && !alreadyPublic);
                        if (response.isSuccessful()) {
                            toast("音色已保存"); owner.dismiss(); load();
                        } else toast(response.message("保存失败"));
                    }));
                };
                if (becomesPublic) NativeVoiceControls.dialog(c).setTitle("确认公开此音色？")
                        .setMessage("公开：所有人可使用。公开后不可撤销；连续十个月无人使用，音色将自动删除。\n仅可公开你有权分享的声音。")
                        .setNegativeButton("取消", null).setPositiveButton("确认公开", (d, w) -> commit.run()).show();
                else commit.run();
            });
            NativeVoiceControls.action(save[0], 2);
            // Only TTS profiles offer a realtime clone; it creates a separate realtime voice and
            // leaves this profile as it is.
            if (!realtime) {
                int action = NativeVoiceControls.accent(c);
                int actionFill = mix(paper, action, 0.10f);
                GlassCard offer = new GlassCard(c, true, action);
                offer.setBackground(surface(c, actionFill, mix(paper, action, 0.65f), 1));
                LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                groupLp.topMargin = dp(c, 14); root.addView(offer, groupLp);
                Button cloneButton = button(c, "用此音色克隆实时通话音色");
                NativeVoiceControls.action(cloneButton, 1); NativeVoiceControls.smallGlyph(cloneButton, "wave", 1);
                cloneButton.setOnClickListener(v -> { stop(); offer(p.optInt("id")); });
                // The card container itself is hidden from accessibility; its button and hint
                // remain reachable as separate items.
                offer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                offer.addView(cloneButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView hint = text(c, "生成独立的通话音色，保留原 TTS", 13);
                hint.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 4));
                hint.setTextColor(readable(mix(ink, paper, 0.15f), actionFill));
                offer.addView(hint);
            }
            CheckBox acknowledge = new CheckBox(c); acknowledge.setText("我知道删除后无法恢复");
            acknowledge.setTextColor(ink); acknowledge.setMinimumHeight(dp(c, 48)); tintCheck(acknowledge, accent, ink);
            LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            confirmLp.topMargin = dp(c, 12); root.addView(acknowledge, confirmLp);
            // Deletion needs the acknowledgement box checked and then a second dialog; the request
            // sends both flags along with the profile's voice_id.
            Button delete = addButton(root, "删除该音色", () -> NativeVoiceControls.dialog(c)
                    .setTitle("再次确认删除").setMessage("确定删除「" + p.optString("display_name") + "」？此操作无法撤销。")
                    .setNegativeButton("保留音色", null).setPositiveButton("确认删除", (d, w) -> {
                        // Unchecking the box also disables the delete button through the change
                        // listener, so the delete cannot be sent again while a request is pending.
                        acknowledge.setChecked(false); acknowledge.setEnabled(false);
                        // Captures the details dialog current at confirm time, so a response is
                        // applied only while that same page is still open.
                        Dialog closing = details; NativeApiClient deleteApi = api;
                        String deletePath = base + "/delete";
                        deleteApi.post(deletePath, json("acknowledged", true, "confirmed",
                                true, "voice_id", p.optString("voice_id")), response -> ui.post(() -> {
                            acknowledge.setEnabled(true);
                            if (!closing.isShowing()) return;
                            if (response.isSuccessful()) { toast("音色已删除");
                                closing.dismiss(); load(); }
                            else toast(response.message("无法删除音色")); }));
                    }).show());
            // Delete starts disabled and follows the acknowledgement box from then on.
            NativeVoiceControls.action(delete, 3); delete.setEnabled(false);
            acknowledge.setOnCheckedChangeListener((b, checked) -> delete.setEnabled(checked));
            details = surfacePage(root); details.setOnDismissListener(d -> stop());
        }

        /**
         * Reloads MY to read the current clone policy, then asks for confirmation with its price;
         * at most one offer or submit runs at a time.
         */
        void offer(int id) {
            if (preparingClone || submittingClone) return;
            preparingClone = true;
            Dialog owner = details;
            api.get(MY, response -> ui.post(() -> {
                preparingClone = false;
                // owner is null when the call comes from a fresh Library with no details page, as
                // from the design Screen; only a details page that has since closed aborts.
                if (owner != null && !owner.isShowing()) return;
                if (c instanceof Activity && ((Activity) c).isFinishing()) return;
                JSONObject policy = response.data.optJSONObject("policy");
                if (!response.isSuccessful() || policy == null) {
                    toast(response.message("已保存 TTS 音色；请在我的克隆音色中重试通话克隆")); return;
                }
                if (!policy.optBoolean("enabled")) {
                    toast("已保存 TTS 音色；实时克隆暂未开放"); return;
                }
                // The request id is created once per confirmation dialog, so a retry from submit
                // reuses it and the server can match it to the first attempt.
                String requestId = java.util.UUID.randomUUID().toString();
                NativeVoiceControls.dialog(c)
                        .setTitle("继续克隆实时通话音色？")
                        .setMessage("用此 TTS 音色合成的语音作为参考，创建独立的实时通话音色（默认私有）。\n" +
                                "克隆服务费：¥" + policy.optString("price_yuan") + " 或 " +
                                policy.optString("token_cost") + " 星灵币。自定义 API 可能另收上游费用。")
                        .setNegativeButton("暂不克隆", null)
                        .setPositiveButton("确认克隆", (d, w) -> submit(id,
                                policy.optInt("price_cents"), requestId))
                        .show();
            }));
        }

        /**
         * Posts the realtime clone request. A status of 0 or 500 and up leaves the outcome
         * unknown, so the retry offered resends the same id and price; other failures only show a
         * message.
         */
        void submit(int id, int price, String requestId) {
            if (submittingClone) return; submittingClone = true;
            toast("正在提交实时克隆…");
            api.post(MY + "/" + id + "/realtime", json("confirmed", true,
                    "price_cents", price, "request_id", requestId), response -> ui.post(() -> {
                submittingClone = false;
                if (c instanceof Activity && ((Activity) c).isFinishing()) return;
                if (!response.isSuccessful()) {
                    if (response.status == 0 || response.status >= 500) {
                        NativeVoiceControls.dialog(c).setTitle("尚未确认任务状态")
                                .setMessage(response.message("可重试同一任务，也可回到我的克隆音色查看。"))
                                .setNegativeButton("稍后查看", null)
                                .setPositiveButton("重试", (d, w) -> submit(id, price, requestId)).show();
                    } else toast(response.message("未提交克隆"));
                    return;
                }
                toast("已提交，可在实时通话音色中查看进度和试听");
                if (details != null && details.isShowing()) details.dismiss();
                // On success the list switches to the realtime tab and reloads when it is open, or
                // opens on that tab otherwise; later then keeps polling for the job's progress.
                if (page != null && page.isShowing()) { realtime = true; gender = -1; render(); load(); }
                else show(true); later();
            }));
        }

        /**
         * Toggles an audition: tapping the button that owns the current audition only stops it.
         * The version taken here is compared in every callback, so a download or player started
         * before a later stop is dropped.
         */
        void play(String url, Button owner, boolean wav) {
            boolean closing = playKey == owner; stop(); if (closing) return;
            if (url.isEmpty()) { toast("该音色暂无试听音频"); return; }
            int version = playVersion; playKey = owner; setAuditionLabel(owner, 1);
            api.download(url, wav ? "wav" : "mp3", file -> ui.post(() -> {
                // A download that finishes after a stop or a newer audition is deleted at once
                // instead of being played.
                if (version != playVersion) { discard(file); return; }
                if (file == null) { stop(); toast("试听暂不可用，请稍后重试"); return; }
                // The file is kept so stop can delete it when playback ends or is cancelled.
                preview = file;
                try {
                    audio = previewPlayer(file);
                    audio.setOnPreparedListener(am -> {
                        // Checks both the version and the player instance, because audio may
                        // already hold a newer player.
                        if (version != playVersion || am != audio) {
                            return;
                        }
                        try {
                            am.start(); setAuditionLabel(owner, 2);
                        } catch (IllegalStateException ignored) {
                            stop(); toast("无法播放试听");
                        }
                    });
                    audio.setOnCompletionListener(mp -> { if (version == playVersion && mp == audio) stop(); });
                    audio.setOnErrorListener((mp, what, extra) -> {
                        // Returning true marks the error as handled so the player does not also
                        // report completion.
                        if (version == playVersion && mp == audio) { stop(); toast("无法播放试听"); } return true; });
                    audio.prepareAsync();
                } catch (Exception ignored) { stop(); toast("无法播放试听"); }
            }));
        }

        /**
         * Deletes only files inside the app cache directory; canonical paths resolve ".."
         * segments, and the trailing separator stops a sibling directory such as one named
         * "cache2" from passing the prefix test.
         */
        void discard(File file) {
            try { if (file != null && file.getCanonicalPath().startsWith(
                    c.getCacheDir().getCanonicalPath() + File.separator)) file.delete(); }
            catch (Exception ignored) {}
        }

        /**
         * Bumps the version before releasing, so callbacks already queued for the released player
         * see a mismatch and do nothing.
         */
        void stop() {
            playVersion++;
            if (audio != null) { audio.release(); audio = null; }
            discard(preview); preview = null;
            // playKey is typed as TextView, and only a Button has its label and glyph reset.
            if (playKey instanceof Button) setAuditionLabel((Button) playKey, 0);
            playKey = null;
        }

        void toast(String message) { android.widget.Toast.makeText(c, message, android.widget.Toast.LENGTH_LONG).show(); }
    }

    /**
     * Screen state: closing is set when the exit animation starts and closed when the dialog has
     * been dismissed; selecting is true while a choice request is in flight and confirmed once one
     * succeeds; defaultSent limits the fallback choice to one request; policyLoaded and
     * sessionsLoaded gate the create button; descriptionRevision counts prompt edits and
     * completionRevision records it when a completion is sent; signature skips card rebuilds when
     * nothing changed; localPreviews holds downloaded files for deletion on leave.
     */
    private static final class Screen {
        final Context context;
        final NativeApiClient api;
        final Object cloneScreen;
        final View entry;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Dialog dialog;
        final ScrollView scroll;
        final LinearLayout form, cards;
        final EditText name, age, prompt, preview;
        final Spinner gender;
        final TextView notice, status, completionFeedback;
        final Button submit, completionProvider, complete;
        final GlassChoice model;
        final CheckBox custom;
        final ArrayList<File> localPreviews = new ArrayList<>();
        JSONObject session, policy;
        JSONArray providers;
        JSONObject completionRequest;
        TextView activePlay;
        MediaPlayer player;
        boolean closing, closed, selecting, defaultSent, confirmed;
        boolean policyLoaded, sessionsLoaded, revealedCandidates, creating, completing;
        boolean loadingProviders, canCreateProvider;
        int descriptionRevision, completionRevision;
        int playbackVersion;
        String providerId = "", defaultProvider = "", sessionId = "", signature = "";
        String unitPrice = "";
        final Runnable tick = this::poll;

        Screen(Context context, NativeApiClient api, String filledName, Object cloneScreen, View entry) {
            this.context = context; this.api = api; this.cloneScreen = cloneScreen;
            this.entry = entry;
            // Back is routed through closeFromEntry so it plays the shrink animation; the dialog's
            // dismiss listener then runs leave.
            dialog = new Dialog(context, NativeVoiceControls.pageTheme(context)) {
                @Override
                public void onBackPressed() {
                    closeFromEntry();
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            scroll = new ScrollView(context); scroll.setFillViewport(true);
            scroll.setBackgroundColor(background());
            scroll.setClipToPadding(false); form = new LinearLayout(context);
            form.setOrientation(LinearLayout.VERTICAL);
            form.setPadding(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 20));
            form.setBackgroundColor(background());
            scroll.addView(form, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addBack(form, "返回音色克隆", this::closeFromEntry);
            heading(form, "用文字设计声音", "设定声线，试听后再保留喜欢的音色");
            notice = text(context, "正在读取音色创建价格…", 13);
            name = edit(form, "音色名称", "例如：清晨的温柔女声", filledName, "name");
            LinearLayout pair = new LinearLayout(context); pair.setOrientation(LinearLayout.HORIZONTAL);
            form.addView(pair, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout left = new LinearLayout(context), right = new LinearLayout(context);
            left.setOrientation(LinearLayout.VERTICAL); right.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMarginEnd(dp(context, 8)); pair.addView(left, lp);
            pair.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Picker positions are 0 unspecified, 1 male, 2 female, 3 neutral, which the {"male",
            // "female", "neutral"}[s - 1] lookups elsewhere depend on.
            gender = NativeVoiceControls.genderPicker(context, fieldLabel(left, "性别"),
                    new String[]{"不指定", "男声", "女声", "中性"});
            gender.setTag("voice-design-gender");
            left.addView(gender, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            age = edit(right, "年龄（选填）", "1–120 岁", "", "age");
            ((TextView) right.getChildAt(0)).setTextSize(14);
            age.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Three digits at most; the 1–120 range itself is checked when completing and
            // creating.
            age.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
            prompt = edit(form, "音色描述", "描述音高、语气和语速等特征", "", "prompt");
            prompt.setSingleLine(false);
            prompt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            prompt.setMinLines(2); prompt.setMaxLines(5);
            // Moves the prompt from the form into a bordered frame at the same position, so the
            // completion button sits inside that frame below the text; the field's own border is
            // removed and the frame border follows its focus.
            int promptIndex = form.indexOfChild(prompt);
            form.removeView(prompt);
            LinearLayout promptFrame = new LinearLayout(context);
            promptFrame.setOrientation(LinearLayout.VERTICAL);
            int promptFill = NativeVoiceControls.panelFill(context,
                    background());
            int promptInk = NativeVoiceControls.accent(context);
            int promptBorder = mix(promptFill, foreground(), 0.27f);
            int promptFocus = readable(promptInk, promptFill);
            promptFrame.setBackground(surface(context, promptFill,
                    promptBorder, 1));
            form.addView(promptFrame, promptIndex, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            prompt.setBackground(null);
            prompt.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 6));
            prompt.setTextColor(readable(NativeVoiceControls.ink(context), promptFill));
            prompt.setHintTextColor(NativeVoiceControls.muted(context, promptFill)); prompt.setOnFocusChangeListener((v, focused) ->
                    promptFrame.setBackground(surface(context, promptFill, focused ? promptFocus : promptBorder, focused ? 2 : 1)));
            promptFrame.addView(prompt, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            complete = button(context, "AI 一键补全");
            NativeVoiceControls.action(complete, 1); NativeVoiceControls.smallGlyph(complete, "spark", 1);
            LinearLayout.LayoutParams completeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            completeLp.gravity = Gravity.END; completeLp.setMarginEnd(dp(context, 8));
            completeLp.bottomMargin = dp(context, 8); promptFrame.addView(complete, completeLp);
            completionProvider = button(context, "选择 AI 补全服务商");
            LinearLayout.LayoutParams providerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); providerLp.topMargin = dp(context, 8);
            form.addView(completionProvider, providerLp);
            completionProvider.setOnClickListener(v -> loadProviders(true));
            completionFeedback = text(context, "仅点击补全才调用。平台服务商按实际 Tokens 扣费。", 13);
            completionFeedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            form.addView(completionFeedback);
            complete.setOnClickListener(v -> completeDescription());
            // Counts every prompt change, including setText with a completion result, so a
            // finished completion can tell whether the user edited the text meanwhile.
            prompt.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    descriptionRevision++;
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            preview = edit(form, "试听文本 · 15–200字", "输入想要试听的文字",
                    "你好，很高兴认识你。希望我的声音能给你带来温暖与陪伴。", "preview");
            preview.setSingleLine(false);
            preview.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            preview.setMinLines(2); preview.setMaxLines(5);
            form.addView(text(context, "目标模型（非实时通话音色）", 13));
            model = new GlassChoice(context, new String[]{"CosyVoice", "Qwen TTS"});
            model.setMinimumHeight(dp(context, 48));
            form.addView(model);
            custom = new CheckBox(context);
            custom.setText("使用我已配置的自定义语音 API");
            custom.setTextColor(foreground());
            custom.setButtonTintList(android.content.res.ColorStateList.valueOf(readable(
                    palette("ACCENT", 0xFF07C160), background())));
            // Hidden until the policy reports custom voice support; it is then shown checked and
            // locked, so its value is set only by the policy.
            custom.setVisibility(View.GONE); form.addView(custom);
            notice.setBackground(surface(context, mix(background(), foreground(), 0.055f), mix(background(), foreground(), 0.2f), 1));
            LinearLayout.LayoutParams noticeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noticeLp.topMargin = dp(context, 12); noticeLp.bottomMargin = dp(context, 8);
            form.addView(notice, noticeLp);
            // Stays disabled until refreshSubmit sees both the policy and the session list loaded.
            submit = button(context, "创建 3 个音色供试听"); NativeVoiceControls.action(submit, 2); form.addView(submit); submit.setEnabled(false);
            status = text(context, "每个候选完成后即可试听；三个候选完成后选择一个。未选择就返回时，默认保留第一个成功音色，其余回收。", 13);
            status.setTextColor(NativeVoiceControls.muted(context, background()));
            status.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), 0);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); form.addView(status);
            cards = new LinearLayout(context); cards.setOrientation(LinearLayout.VERTICAL); form.addView(cards);
            // Every way of closing, whether animated or not, ends in leave through this listener.
            dialog.setContentView(scroll); dialog.setOnDismissListener(d -> leave());
            submit.setOnClickListener(v -> confirmCreate());
        }

        /**
         * Adds a bold 13sp label to parent and returns it so edit can link it to its field.
         */
        TextView fieldLabel(LinearLayout parent, String value) {
            TextView label = text(context, value, 13); label.setTypeface(null, Typeface.BOLD);
            label.setPadding(dp(context, 2), dp(context, 12), dp(context, 2), dp(context, 7));
            parent.addView(label); return label;
        }

        /**
         * Adds a labeled single-line field with a focus-dependent border and returns it; the tag
         * "voice-design-" plus id marks the field inside the layout, and callers change
         * single-line mode or input type afterwards when needed.
         */
        EditText edit(LinearLayout parent, String label, String hint, String value, String id) {
            int paper = background();
            int action = NativeVoiceControls.accent(context);
            // The field fill is a 58% blend of the page background toward the theme's PANEL color.
            int fill = mix(paper, NativeVoiceControls.color(context, "PANEL",
                    android.R.attr.colorBackground, paper), 0.58f);
            int ink = readable(NativeVoiceControls.ink(context), fill);
            int muted = readable(palette("MUTED", mix(ink, fill, 0.25f)), fill);
            TextView tag = fieldLabel(parent, label);
            EditText input = new EditText(context); input.setId(View.generateViewId());
            tag.setLabelFor(input.getId()); input.setText(value);
            input.setHint(hint); input.setContentDescription(label); input.setTag("voice-design-" + id);
            input.setTextSize(15); input.setTextColor(ink); input.setHintTextColor(muted);
            input.setHighlightColor(mix(fill, action, 0.24f));
            input.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12)); input.setGravity(Gravity.TOP | Gravity.START);
            input.setSingleLine(true); input.setMinHeight(dp(context, 48));
            android.graphics.drawable.StateListDrawable border =
                    new android.graphics.drawable.StateListDrawable();
            border.addState(new int[]{android.R.attr.state_focused},
                    surface(context, fill, readable(action, fill), 2));
            border.addState(new int[0], surface(context, fill,
                    mix(fill, ink, 0.35f), 1)); input.setBackground(border);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(context, 4);
            parent.addView(input, lp); return input;
        }

        /**
         * Shows the page with window animations off and, when animations are allowed and the entry
         * button is visible, grows it from that button over 250 ms. It then starts three
         * independent loads: completion providers, the pricing policy from LEGACY, and the
         * existing design sessions from BASE.
         */
        void show() {
            Window w = dialog.getWindow();
            NativeVoiceControls.pageWindow(w, scroll, background());
            if (w != null) w.setWindowAnimations(0);
            boolean animate = motion(context) && entry.isShown();
            // The page starts transparent so no frame is drawn at full size before it is moved
            // over the entry button.
            if (animate) scroll.setAlpha(0f);
            dialog.show(); scroll.requestApplyInsets();
            // Runs once on the first layout pass, when sizes are known and entryPose can measure
            // them; it removes itself at once.
            if (animate) scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (closed || closing) return true;
                    // If the entry cannot be located, the page is simply made visible with no
                    // growth animation.
                    if (!atEntry()) { scroll.setAlpha(1f); return true; }
                    scroll.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).alpha(1)
                            .setInterpolator(new DecelerateInterpolator()).setDuration(250).start();
                    return true;
                }
            });
            loadProviders(false);
            api.get(LEGACY, response -> handler.post(() -> {
                if (closed) return;
                if (!response.isSuccessful()) { notice.setText(response.message("价格读取失败，请返回重试")); return; }
                policy = response.data.optJSONObject("policy");
                if (policy == null) { notice.setText("价格读取失败，请返回重试"); return; }
                policyLoaded = true;
                // Missing price fields show "?" instead of failing.
                unitPrice = policy.optString("token_cost", "?") + " 星灵币 / 个（备用现金价 ¥" + policy.optString("price_yuan", "?") + "）";
                notice.setText(policy.optString("clone_account_notice", "") +
                        "\n\n每次创建 3 个候选，单价 " + unitPrice +
                        "。成功但未选中的创建费不退，失败的退回预扣费用。请确认后再创建。");
                boolean availableCustom = policy.optBoolean("custom_voice_available", false);
                custom.setVisibility(availableCustom ? View.VISIBLE : View.GONE);
                // Both states come from the policy alone and the user cannot change them.
                custom.setChecked(availableCustom); custom.setEnabled(false);
                refreshSubmit();
            }));
            api.get(BASE, response -> handler.post(() -> {
                if (!response.isSuccessful()) {
                    if (!closed) status.setText(response.message("未能读取待选择音色，请返回重试"));
                    return;
                }
                // An empty or missing session list still counts as loaded, so creation becomes
                // possible.
                sessionsLoaded = true; refreshSubmit();
                JSONArray list = response.data.optJSONArray("sessions");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject it = list.optJSONObject(i);
                        if (it == null) continue;
                        String state = it.optString("state");
                        // Resumes the first session that is neither complete nor failed, so a
                        // session left open on an earlier visit is picked up; if the page has
                        // already closed, the default choice is sent instead of polling.
                        if (!state.equals("complete") && !state.equals("failed")) {
                            accept(it);
                            if (closed) sendDefault(); else poll();
                            return;
                        }
                    }
                }
            }));
        }

        /**
         * Places the page over the entry button by pivoting at its top-left corner; returns false
         * when the entry cannot be measured, leaving the page untransformed.
         */
        boolean atEntry() {
            float[] pose = entryPose();
            if (pose == null) return false;
            // Scale from the top-left corner so the page starts over the entry button.
            scroll.setPivotX(0); scroll.setPivotY(0);
            scroll.setTranslationX(pose[0]); scroll.setTranslationY(pose[1]);
            scroll.setScaleX(pose[2]); scroll.setScaleY(pose[3]); scroll.setAlpha(0.7f);
            return true;
        }

        /**
         * Returns the translation and scale that map the page onto the entry button, as {dx, dy,
         * sx, sy}. The current translation is added back because screen locations include it.
         * Example: entry at (40, 600), page at (0, 0), entry 320x56 and page 1080x2000 give {40,
         * 600, 0.296, 0.028}. Returns null when the entry is hidden or off screen, or when the
         * page has no size yet.
         */
        float[] entryPose() {
            if (!entry.isShown() || !entry.getGlobalVisibleRect(new Rect())
                    || scroll.getWidth() < 1 || scroll.getHeight() < 1) return null;
            int[] ecoord = new int[2], scoord = new int[2];
            entry.getLocationOnScreen(ecoord); scroll.getLocationOnScreen(scoord);
            return new float[]{ecoord[0] - scoord[0] + scroll.getTranslationX(),
                    ecoord[1] - scoord[1] + scroll.getTranslationY(),
                    (float) entry.getWidth() / scroll.getWidth(),
                    (float) entry.getHeight() / scroll.getHeight()};
        }

        /**
         * Closes once: stops audio, then shrinks the page back onto the entry over 200 ms before
         * dismissing, or dismisses at once when animations are off or the entry cannot be found.
         */
        void closeFromEntry() {
            if (closing || closed) return;
            closing = true; stopAudio(); scroll.animate().cancel();
            float[] pose = motion(context) ? entryPose() : null;
            if (pose == null) { dialog.dismiss(); return; }
            scroll.setPivotX(0); scroll.setPivotY(0);
            scroll.animate().translationX(pose[0]).translationY(pose[1]).scaleX(pose[2])
                    .scaleY(pose[3]).alpha(0.2f).setInterpolator(new DecelerateInterpolator())
                    .setDuration(200).withEndAction(dialog::dismiss).start();
        }

        /**
         * Looks up a provider by id in the last loaded list; returns null when none matches or
         * nothing has loaded.
         */
        JSONObject provider(String id) {
            for (int i = 0; providers != null && i < providers.length(); i++) {
                JSONObject p = providers.optJSONObject(i);
                if (p != null && id.equals(p.optString("id"))) return p;
            }
            return null;
        }

        void showProvider() {
            JSONObject p = provider(providerId);
            completionProvider.setText(p == null ? "选择 AI 补全服务商" :
                    "补全服务商：" + p.optString("name") + " ▾");
        }

        /**
         * Loads the completion providers and keeps the current choice when it is still listed,
         * otherwise uses the server default if listed, otherwise the first entry, otherwise none.
         * With open set, the chooser appears after loading.
         */
        void loadProviders(boolean open) {
            if (closed || closing || completing || loadingProviders) return;
            loadingProviders = true;
            api.get(BASE + "/completion-providers", response -> handler.post(() -> {
                // Cleared before the closed check, so a request that finishes after the page
                // closes still releases the guard.
                loadingProviders = false;
                if (closed || closing) return;
                if (!response.isSuccessful() || response.data.optJSONArray("providers") == null) {
                    completionFeedback.setText(response.message("读取补全服务商失败，点击「选择 AI 补全服务商」重试"));
                    return;
                }
                providers = response.data.optJSONArray("providers");
                defaultProvider = response.data.optString("default_provider_id");
                canCreateProvider = response.data.optBoolean("can_create");
                if (provider(providerId) == null) {
                    JSONObject first = providers.optJSONObject(0);
                    providerId = provider(defaultProvider) != null ? defaultProvider
                            : first == null ? "" : first.optString("id");
                }
                showProvider(); if (open) chooseProvider();
            }));
        }

        /**
         * Shows the provider list with the current one checked; checked uses labels.size() so it
         * counts only non-null entries and lines up with visible.
         */
        void chooseProvider() {
            ArrayList<JSONObject> visible = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            int checked = -1;
            for (int i = 0; i < providers.length(); i++) {
                JSONObject p = providers.optJSONObject(i);
                if (p == null) continue;
                String id = p.optString("id"); if (id.equals(providerId)) checked = labels.size();
                visible.add(p);
                labels.add(p.optString("name") + " · " + ("custom".equals(p.optString("kind"))
                        ? "我的服务商" : "平台服务商") + (id.equals(defaultProvider) ? " · 默认" : "")
                        + "\n" + p.optString("model"));
            }
            android.app.AlertDialog.Builder builder = NativeVoiceControls.dialog(context)
                    .setTitle("AI 补全服务商").setNegativeButton("取消", null);
            if (visible.isEmpty()) builder.setMessage("没有可以使用的补全服务商。");
            else builder.setSingleChoiceItems(labels.toArray(new String[0]), checked,
                    (d, which) -> {
                        d.dismiss(); JSONObject chosen = visible.get(which);
                        providerId = chosen.optString("id"); showProvider();
                        completionFeedback.setText("custom".equals(chosen.optString("kind"))
                                ? "自定义服务商由上游计费，不扣平台星灵币。"
                                : "平台服务商按实际 Tokens 结算，不收固定补全费。");
                    });
            // Creating a provider needs an Activity and server permission; when the editor
            // finishes, the list is reloaded and the chooser opens again.
            if (canCreateProvider && context instanceof Activity)
                builder.setNeutralButton("新建服务商", (d, w) -> NativeProviderEditor
                        .showForVoiceCompletion((Activity) context, api, () -> loadProviders(true)));
            builder.show();
        }

        /**
         * Sends the prompt, gender and age to the chosen completion provider. The request
         * snapshot, with its request id, is kept after an unclear result (no status, 408, 504 or a
         * pending code), so the next tap resends the same id to fetch that result instead of
         * starting a new completion.
         */
        void completeDescription() {
            if (closed || closing || creating || completing) return;
            if (completionRequest == null) {
                // With no known provider, loading the list and opening the chooser comes before
                // any completion.
                if (provider(providerId) == null) { loadProviders(true);
                    completionFeedback.setText("请先选择补全服务商。"); return; }
                String text = prompt.getText().toString().trim();
                String yearsText = age.getText().toString().trim();
                if (text.isEmpty() || text.codePointCount(0, text.length()) > 450) {
                    prompt.setError("请填写 1–450 字的音色描述"); return; }
                // The digit check runs before parseInt, so parsing cannot fail; "0" and "121" are
                // rejected by the range and "abc" by the pattern.
                if (!yearsText.isEmpty() && (!yearsText.matches("[0-9]{1,3}") ||
                        Integer.parseInt(yearsText) < 1 || Integer.parseInt(yearsText) > 120)) {
                    age.setError("请输入 1–120 岁的整数"); return; }
                JSONObject snapshot = new JSONObject();
                try { snapshot.put("request_id",
                        java.util.UUID.randomUUID().toString().replace("-", ""));
                    snapshot.put("voice_prompt", text); snapshot.put("provider_id", providerId);
                    int selected = gender.getSelectedItemPosition();
                    if (selected > 0 && selected <= 3)
                        snapshot.put("gender", new String[]{"male", "female", "neutral"}[selected - 1]);
                    if (!yearsText.isEmpty()) snapshot.put("age", yearsText);
                } catch (org.json.JSONException ignored) { return; }
                completionRequest = snapshot;
                // Records the edit count at send time so the response can detect later prompt
                // edits.
                completionRevision = descriptionRevision;
            }
            JSONObject snapshot = completionRequest;
            JSONObject current = snapshot;
            completing = true; complete.setEnabled(false); completionProvider.setEnabled(false);
            // Completion and creation exclude each other; refreshSubmit disables create while
            // completing is true.
            complete.setText("补全中…"); refreshSubmit();
            api.post(BASE + "/complete-description", snapshot, response -> handler.post(() -> {
                if (closed || closing) return;
                completing = false; complete.setEnabled(true);
                completionProvider.setEnabled(true); refreshSubmit();
                // These statuses leave the server outcome unknown, so the snapshot is kept and the
                // button text changes to a query action.
                boolean retain = response.status <= 0 || response.status == 408 ||
                        response.status == 504 || "voice_completion_pending".equals(response.data.optString("code"));
                if (!retain) completionRequest = null;
                complete.setText(retain ? "查询补全结果" : "AI 一键补全");
                String completed = response.data.optString("voice_prompt");
                if (response.isSuccessful() && !completed.isEmpty()) {
                    long charge = response.data.optLong("charge_hundredths");
                    String charged = "custom".equals(response.data.optString("billing_kind"))
                            ? "上游结算，未扣星灵币"
                            : "扣除 " + java.math.BigDecimal.valueOf(charge, 2).toPlainString() + " 星灵币";
                    completionFeedback.setText(response.data.optString("provider_name", "补全成功") +
                            " · " + charged +
                            "\n输入 " + response.data.optInt("input_tokens") + " / 输出 " + response.data.optInt("output_tokens") +
                            " Tokens");
                    int s = gender.getSelectedItemPosition();
                    String originalGender = s > 0 && s <= 3
                            ? new String[]{"male", "female", "neutral"}[s - 1] : "";
                    // The result replaces the prompt only when the description, gender and age all
                    // still match the snapshot. An unspecified gender and an empty age match the
                    // keys the snapshot left out, since optString gives "" for both; otherwise the
                    // result is offered in a dialog.
                    boolean inputUnchanged = descriptionRevision == completionRevision
                            && originalGender.equals(current.optString("gender"))
                            && age.getText().toString().trim().equals(current.optString("age"));
                    if (!inputUnchanged) {
                        NativeVoiceControls.dialog(context)
                                .setTitle("补全结果 · 未覆盖当前输入")
                                .setMessage(completed).setNegativeButton("保留当前描述", null)
                                .setPositiveButton("使用补全结果", (d, which) -> {
                                    prompt.setText(completed);
                                    prompt.setSelection(prompt.length());
                                }).show(); return;
                    }
                    // setText moves descriptionRevision forward through the watcher, so a later
                    // retained completion cannot mistake this text for the user's own.
                    prompt.setText(completed); prompt.setSelection(prompt.length());
                } else if (!response.isSuccessful())
                    completionFeedback.setText(response.message(retain ? "补全结果待确认，请查询原请求" : "AI 补全失败，已保留原文"));
            }));
        }

        /**
         * Create is allowed only after the policy and session list have loaded, with nothing in
         * flight, and with no session or a finished one.
         */
        void refreshSubmit() {
            submit.setEnabled(policyLoaded && sessionsLoaded && !creating && !completing && (session == null || terminal()));
        }

        /**
         * A session is finished once its state is complete or failed; with no session there is no
         * state and it does not count as finished.
         */
        boolean terminal() { String s = session == null ? "" : session.optString("state"); return s.equals("complete") || s.equals("failed"); }

        /**
         * Validates the name, prompt, age and preview length (preview counted with String.length)
         * before the cost confirmation; the checks also repeat the create guards so a stale tap
         * does nothing.
         */
        void confirmCreate() {
            if (closed || closing || creating || completing || !policyLoaded || !submit.isEnabled()) return;
            if (name.getText().toString().trim().isEmpty() || prompt.getText().toString().trim().isEmpty()) {
                status.setText("请填写音色名称和声音描述。");
                return;
            }
            String ageText = age.getText().toString().trim();
            if (!ageText.isEmpty() && (!ageText.matches("[0-9]{1,3}") ||
                    Integer.parseInt(ageText) < 1 || Integer.parseInt(ageText) > 120)) {
                age.setError("请输入 1–120 岁的整数"); age.requestFocus(); return;
            }
            int textLength = preview.getText().toString().trim().length();
            if (textLength < 15 || textLength > 200) {
                status.setText("试听文本需为 15–200 字。");
                return;
            }
            NativeVoiceControls.dialog(context).setTitle("确认创建三个候选音色")
                    .setMessage("将创建 3 个候选，最多预扣 3 份创建费。单价 " + unitPrice +
                            "。未选中的成功音色也已产生创建费，选定后将删除另外两个。是否继续？")
                    .setNegativeButton("取消", null).setPositiveButton("确认创建", (d, w) -> create()).show();
        }

        /**
         * Posts a new design session. Per-session flags are reset first, so a previous session's
         * choice or card signature does not carry over.
         */
        void create() {
            if (closed || creating || !submit.isEnabled()) return;
            creating = true; defaultSent = false; confirmed = false;
            revealedCandidates = false; signature = ""; refreshSubmit();
            status.setText("正在提交三个音色创建任务…");
            JSONObject body = new JSONObject();
            try { body.put("confirm_cost", true); body.put("display_name", name.getText().toString().trim());
                int s = gender.getSelectedItemPosition(); if (s > 0 && s <= 3) body.put("gender", new String[]{"male", "female", "neutral"}[s - 1]);
                if (age.length() > 0) body.put("age", age.getText().toString().trim());
                body.put("voice_prompt", prompt.getText().toString().trim());
                body.put("preview_text", preview.getText().toString().trim());
                // model.selected indexes MODELS directly; the voice prefix is fixed.
                body.put("target_model", MODELS[model.selected]); body.put("voice_prefix", "myvoice");
                body.put("custom_api_clone", custom.isChecked());
            } catch (Exception ignored) { creating = false; refreshSubmit(); return; }
            api.post(BASE, body, response -> handler.post(() -> {
                creating = false;
                if (response.isSuccessful() && !response.data.optString("session_id").isEmpty()) {
                    // When the page closed while creating, the new session receives the default
                    // choice instead of being polled.
                    accept(response.data); if (closed) sendDefault(); else poll();
                } else if (!closed) status.setText(response.message("创建失败。请先查询任务，避免重复提交。"));
                if (!closed) refreshSubmit();
            }));
        }

        /**
         * Replaces the session object but keeps the previous id when the new object has none.
         */
        void accept(JSONObject value) { session = value; sessionId = value.optString("session_id", sessionId); }

        /**
         * Polls the session every 2 seconds until it is finished or the page closes; a failed read
         * keeps the loop going. Removing tick first guarantees that only one poll chain runs.
         */
        void poll() {
            handler.removeCallbacks(tick);
            if (closed || sessionId.isEmpty()) return;
            api.get(BASE + "/" + sessionId, response -> handler.post(() -> {
                if (closed) return;
                if (response.isSuccessful()) { accept(response.data); render(); }
                else status.setText(response.message("暂时无法读取进度，正在重试；后台会保留选择状态。"));
                if (!closed && !terminal()) handler.postDelayed(tick, 2000);
            }));
        }

        /**
         * Updates the status text on every poll, but rebuilds the candidate cards only when state,
         * candidates or selecting differ from the last build. Each card offers an audition once
         * its preview exists and a choose button until something is chosen.
         */
        void render() {
            String state = session.optString("state"), next;
            JSONArray items = session.optJSONArray("candidates");
            if (items == null) {
                return;
            }
            boolean choosing = state.equals("choosing");
            confirmed = state.equals("selected") || state.equals("complete");
            if (confirmed) {
                // selected_index is zero-based, so it is shown plus one.
                next = "已保留候选 " + (session.optInt("selected_index") + 1) +
                        "，其余音色正在或已经从原服务商回收。可返回克隆页查看。";
            } else if (state.equals("failed")) {
                next = "三个候选均未创建成功，预扣费用按失败任务退回。";
            } else if (choosing) {
                next = "三个候选处理完毕，请试听并选择。5 分钟内不选择或现在返回，将自动保留第一个成功音色。";
            } else {
                next = "正在创建，已完成的候选可以立即试听。返回时将自动保留第一个成功音色。";
            }
            status.setText(next);

            // Avoid rebuilding the cards on every 2-second poll when no
            // candidate state has changed.
            String nextSignature = state + items.toString() + selecting;
            if (nextSignature.equals(signature)) return;
            signature = nextSignature;
            // The rebuild replaces every button, including one that may own the current audition,
            // so audio is stopped first.
            stopAudio();
            cards.removeAllViews();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                // Uses the array position when a candidate has no index field.
                int index = item.optInt("index", i);
                GlassCard card = new GlassCard(context,
                        confirmed && session.optInt("selected_index", -1) == index);
                LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardLp.topMargin = dp(context, 12); cards.addView(card, cardLp);
                boolean deleted = item.optBoolean("deleted"), ready = item.optBoolean("preview_available") && !deleted;
                card.addView(text(context, "候选 " + (index + 1) + (confirmed && session.optInt("selected_index", -1) == index ? " · 已保留" : ""), 17));
                String description = item.optString("error"); if (deleted) description = "已回收";
                else if (description.isEmpty()) description = ready ? "已生成，可以试听" : "正在生成…";
                card.addView(text(context, description, 13));
                if (ready) {
                    Button play = button(context, "试听候选 " + (index + 1));
                    // The tag keeps the idle label so stopAudio can restore it after "stop" or
                    // "loading".
                    play.setTag("试听候选 " + (index + 1));
                    NativeVoiceControls.action(play, 1);
                    NativeVoiceControls.smallGlyph(play, "play", 1);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.topMargin = dp(context, 8);
                    card.addView(play, lp);
                    String path = item.optString("sample_url");
                    play.setOnClickListener(v -> play(path, play));
                }
                if (!confirmed && !deleted) {
                    Button choose = button(context, "选择这个音色");
                    NativeVoiceControls.action(choose, 2);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = dp(context, 8); card.addView(choose, lp);
                    // Choosing is possible only in the choosing state, for a candidate with a
                    // preview, and never while another choice request is in flight.
                    choose.setEnabled(choosing && !selecting && ready);
                    choose.setOnClickListener(v -> select(index));
                }
            }
            refreshSubmit();
            // Bring the appearing candidate test area into view once. Avoid
            // repeated scroll jumps every time another candidate finishes.
            if (!revealedCandidates) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && item.optBoolean("preview_available")) {
                        revealedCandidates = true;
                        scroll.post(() -> {
                            if (closed || closing) return;
                            int target = Math.max(0, cards.getTop() - dp(context, 12));
                            if (motion(context)) scroll.smoothScrollTo(0, target);
                            else scroll.scrollTo(0, target);
                        }); break;
                    }
                }
            }
        }

        /**
         * Asks for the visibility of the chosen candidate: neutral cancels, negative saves it as
         * private, positive publishes it with confirm_public.
         */
        void select(int index) {
            if (closed || closing || selecting || confirmed) return;
            NativeVoiceControls.dialog(context).setTitle("选择音色使用范围")
                    .setMessage("私有：仅自己可用。连续十个月未使用，音色将自动删除。\n公开：所有人可使用。公开后不可撤销；连续十个月无人使用，音色将自动删除。\n自定义语音 API 音色仅支持私有。")
                    .setNeutralButton("取消", null)
                    .setNegativeButton("保存为私有", (d, w) -> saveSelection(index, false))
                    .setPositiveButton("公开音色", (d, w) -> saveSelection(index, true)).show();
        }

        /**
         * Posts the choice; setting selecting and rendering first disables every choose button
         * until the response arrives.
         */
        void saveSelection(int index, boolean isPublic) {
            if (closed || closing || selecting || confirmed) return;
            selecting = true; render(); JSONObject body = new JSONObject();
            try { body.put("index", index); body.put("is_public", isPublic); if (isPublic) body.put("confirm_public", true); }
            catch (Exception ignored) {}
            api.post(BASE + "/" + sessionId + "/select", body, response -> handler.post(() -> {
                selecting = false; if (response.isSuccessful()) confirmed = true;
                // If the page closed before a failed response, the default choice is sent so the
                // session is not left undecided.
                if (closed) { if (!confirmed) sendDefault(); return; }
                if (response.isSuccessful()) {
                    status.setText("音色已保存，正在回收其余候选…"); poll();
                    // With a returned profile id, the realtime clone offer opens through a new
                    // Library, whose missing details page lets the offer proceed.
                    int id = response.data.optInt("selected_profile_id");
                    if (id > 0) {
                        stopAudio();
                        new Library(context, api).offer(id);
                    }
                } else { signature = ""; render(); status.setText(response.message("选择未确认，请重试")); }
            }));
        }

        /**
         * Toggles the audition for a candidate button; files are always requested as mp3.
         */
        void play(String path, TextView button) {
            if (closed || closing) return;
            TextView previous = activePlay; stopAudio();
            if (previous == button) return;
            int version = playbackVersion; activePlay = button; button.setText("正在读取试听…");
            api.download(path, "mp3", file -> handler.post(() -> {
                // A file that arrives after the page closed is deleted right away, since leave has
                // already cleaned up.
                if (closed) { deletePreview(file); return; }
                // Every file is recorded before the staleness check, so even a superseded download
                // is deleted on leave.
                if (file != null) localPreviews.add(file);
                if (version != playbackVersion) return;
                if (file == null) { stopAudio(); status.setText("试听下载失败，请重试。"); return; }
                try {
                    MediaPlayer nextPlayer = previewPlayer(file);
                    player = nextPlayer;
                    nextPlayer.setOnPreparedListener(mp -> {
                        if (closed || version != playbackVersion || mp != player) return;
                        try { mp.start(); button.setText("停止试听"); }
                        catch (IllegalStateException e) { stopAudio(); status.setText("音频暂时无法播放，请重试。"); }
                    });
                    nextPlayer.setOnCompletionListener(mp -> { if (version == playbackVersion && mp == player) stopAudio(); });
                    nextPlayer.setOnErrorListener((mp, what, extra) -> {
                        if (version == playbackVersion && mp == player) {
                            stopAudio(); status.setText("音频暂时无法播放，请重试。");
                        }
                        return true;
                    });
                    nextPlayer.prepareAsync();
                } catch (Exception e) { stopAudio(); status.setText("音频暂时无法播放，请重试。"); }
            }));
        }

        /**
         * Invalidates pending callbacks, releases the player and restores the button label from
         * its tag, or to the plain audition label when there is no tag.
         */
        void stopAudio() {
            playbackVersion++;
            if (player != null) { try { player.release(); } catch (Exception ignored) {} player = null; }
            if (activePlay != null) activePlay.setText(activePlay.getTag() instanceof String
                    ? (String) activePlay.getTag() : "试听"); activePlay = null;
        }

        /**
         * Asks the server to keep its default candidate for this session, at most once, and only
         * when a session exists that is unfinished and has no choice made or in progress; the
         * response is ignored.
         */
        void sendDefault() {
            if (defaultSent || confirmed || selecting || sessionId.isEmpty() || terminal()) return;
            defaultSent = true; JSONObject body = new JSONObject();
            try { body.put("default", true); } catch (Exception ignored) {}
            api.post(BASE + "/" + sessionId + "/select", body, response -> {});
        }

        void deletePreview(File file) {
            if (file == null) return;
            try { if (file.getCanonicalPath().startsWith(context.getCacheDir().getCanonicalPath() + File.separator)) file.delete(); }
            catch (Exception ignored) {}
        }

        /**
         * Runs once on dismiss: stops polling and audio, sends the default choice if needed,
         * deletes the downloaded previews, then calls the host's no-argument load method by
         * reflection so the clone screen refreshes; a host without that method is ignored.
         */
        void leave() {
            if (closed) return; closed = true; scroll.animate().cancel();
            handler.removeCallbacks(tick); stopAudio(); sendDefault();
            for (File file : localPreviews) deletePreview(file); localPreviews.clear();
            try {
                Method load = cloneScreen.getClass().getDeclaredMethod("load");
                load.setAccessible(true); load.invoke(cloneScreen);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the GENDERS index of v, or 2 for any other value, including empty.
     */
    private static int genderIndex(String v) {
        for (int i = 0; i < GENDERS.length; i++) if (GENDERS[i].equals(v)) return i; return 2;
    }

    /**
     * Reads a field declared directly on the object's runtime class, private ones included;
     * inherited fields are not searched.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(target);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 48dp becomes 132 px.
     */
    private static int dp(Context c, int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }

    /**
     * Reads a static int color from NativeUi by name and forces it opaque; any failure, such as an
     * absent class or field, returns the fallback.
     */
    private static int palette(String field, int fallback) {
        try {
            Field value = Class.forName("cn.ka587.xingling.NativeUi").getDeclaredField(field);
            value.setAccessible(true); return value.getInt(null) | 0xff000000;
        } catch (Exception ignored) { return fallback; }
    }

    private static int background() { return palette("BACKGROUND", 0xFF14212B); }

    /**
     * sRGB relative luminance: each channel is linearized, then weighted; white gives 1.0 and
     * black 0.0.
     */
    private static double luminance(int color) {
        double[] weights = {0.2126, 0.7152, 0.0722}, sum = {0, 0, 0};
        for (int i = 0; i < 3; i++) {
            double value = ((color >> (16 - i * 8)) & 255) / 255d;
            sum[i] = value <= 0.04045d ? value / 12.92d
                    : Math.pow((value + 0.055d) / 1.055d, 2.4d);
        }
        return sum[0] * weights[0] + sum[1] * weights[1] + sum[2] * weights[2];
    }

    /**
     * Contrast ratio of two colors, from 1 for equal colors to 21 for black on white.
     */
    private static double contrast(int first, int second) {
        double a = luminance(first), b = luminance(second);
        return ((Math.max(a, b)) + 0.05) / (Math.min(a, b) + 0.05);
    }

    /**
     * Blends two colors channel by channel and drops alpha; ratio 0 returns first, 1 returns
     * second, and black with white at 0.5 gives gray 128 because 127.5 rounds up.
     */
    private static int mix(int first, int second, float ratio) {
        return Color.rgb(Math.round(Color.red(first) * (1 - ratio) + Color.red(second) * ratio),
                Math.round(Color.green(first) * (1 - ratio) + Color.green(second) * ratio),
                Math.round(Color.blue(first) * (1 - ratio) + Color.blue(second) * ratio));
    }

    /**
     * Moves preferred toward black on light backgrounds (luminance above 0.179) or white on dark
     * ones in 5% steps until contrast reaches 4.5. Step 20 is the pure fallback, so a color is
     * returned even when no step passes.
     */
    private static int readable(int preferred, int background) {
        int fallback = luminance(background) > 0.179d ? Color.BLACK : Color.WHITE;
        for (int step = 0; step <= 20; step++) {
            int candidate = mix(preferred, fallback, step / 20f);
            if (contrast(candidate, background) >= 4.5d) return candidate;
        }
        return fallback;
    }

    private static int foreground() {
        return readable(palette("TEXT", 0xFFEEEEEE), background());
    }

    /**
     * Rounded 14dp rectangle with a stroke whose width is given in dp.
     */
    private static GradientDrawable surface(Context c, int fill, int stroke, int width) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill);
        d.setCornerRadius(dp(c, 14)); d.setStroke(dp(c, width), stroke); return d;
    }

    /**
     * Plain text view in the readable foreground color with 8dp padding on every side.
     */
    private static TextView text(Context c, String value, int sp) {
        TextView t = new TextView(c); t.setText(value); t.setTextSize(sp);
        t.setTextColor(foreground());
        t.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8)); return t;
    }

    /**
     * Title marked as an accessibility heading, with a muted subtitle carrying 16dp of bottom
     * space.
     */
    private static void heading(LinearLayout parent, String title, String subtitle) {
        Context c = parent.getContext(); TextView t = text(c, title, 26);
        t.setTypeface(null, Typeface.BOLD); t.setAccessibilityHeading(true); parent.addView(t);
        TextView s = text(c, subtitle, 13);
        s.setTextColor(NativeVoiceControls.muted(c, background()));
        s.setPadding(dp(c, 8), 0, dp(c, 8), dp(c, 16)); parent.addView(s);
    }

    /**
     * Adds a 48dp square back button that runs action.
     */
    private static void addBack(LinearLayout parent, String label, Runnable action) {
        Context c = parent.getContext(); int size = dp(c, 48);
        ImageButton back = NativeVoiceControls.toolbarButton(c, label, "back");
        parent.addView(back, new LinearLayout.LayoutParams(size, size));
        back.setOnClickListener(v -> action.run());
    }

    private static Button button(Context c, String value) { return NativeVoiceControls.button(c, value); }

    /**
     * State 0 is idle, 1 is loading (the label offers cancel) and 2 is playing (the label offers
     * stop).
     */
    private static void setAuditionLabel(Button b, int state) {
        b.setText(state == 2 ? "停止试听" : state == 1 ? "取消试听" : "试听");
        NativeVoiceControls.action(b, 4);
        NativeVoiceControls.smallGlyph(b, state == 2 ? "stop" :
                state == 1 ? "cancel" : "play", 4);
    }

    /**
     * Creates a player for a local file with speech media attributes; if setup throws, the player
     * is released before rethrowing, and callers still have to prepare it.
     */
    private static MediaPlayer previewPlayer(File file) throws java.io.IOException {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setDataSource(file.getAbsolutePath());
        } catch (java.io.IOException | RuntimeException e) {
            player.release(); throw e;
        }
        return player;
    }

    /**
     * Follows the system-wide animator setting; the context is not used.
     */
    private static boolean motion(Context context) {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Radio group that draws a sliding pill behind the selected option. position is a fractional
     * child index that moves between options, and stretch briefly widens the pill while it moves.
     * onChoice runs only for user taps, not for choose called from code.
     */
    private static final class GlassChoice extends RadioGroup {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        final int tint;
        final int ink;
        int selected;
        float position, stretch;
        ValueAnimator slide;
        Runnable onChoice;

        GlassChoice(Context c, String[] labels) {
            super(c); setOrientation(HORIZONTAL); int paper = background();
            tint = NativeVoiceControls.accent(c);
            int fill = mix(paper, tint, 0.07f), select = mix(fill, tint, 0.23f);
            ink = readable(palette("TEXT", 0xFFEEEEEE), select);
            setBackground(surface(c, fill, mix(paper, tint, 0.3f), 1));
            for (String label : labels) {
                RadioButton button = new RadioButton(c); button.setId(View.generateViewId());
                button.setText(label);
                button.setTextColor(new android.content.res.ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{readable(ink, select), readable(palette(
                                "TEXT", 0xFFEEEEEE), fill)}));
                button.setButtonTintList(android.content.res.ColorStateList.valueOf(
                        readable(ink, fill))); button.setTextSize(14);
                button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                button.setMinHeight(dp(c, 48)); button.setPadding(dp(c, 6), dp(c, 5), dp(c, 6), dp(c, 5));
                button.setFocusable(true); button.setBackground(NativeVoiceControls.feedback(c, fill, fill, tint, false, true));
                addView(button, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            // selected already defaults to 0, so this initial check does not trigger onChoice.
            check(getChildAt(0).getId());
            setOnCheckedChangeListener((group, id) -> {
                // A tap lands here with next different from selected; a call from choose has
                // already updated selected, so it stops at the comparison.
                int next = indexOfChild(findViewById(id));
                if (next >= 0 && next != selected) { choose(next); if (onChoice != null) onChoice.run(); }
            });
        }

        /**
         * Moves the selection and animates the pill over 280 ms: position eases out cubically
         * during the first 78% and then holds, so at t = 0.39 it has covered 87.5% of the way.
         * stretch rises to 0.14 along a sine, then dips to -0.035 for a short settle.
         */
        void choose(int next) {
            if (next == selected) return;
            // selected is set before check so the change listener sees no change and does not call
            // onChoice again.
            selected = next; check(getChildAt(next).getId());
            if (slide != null) slide.cancel();
            if (!motion(getContext())) { position = next; stretch = 0; invalidate(); return; }
            float from = position;
            slide = ValueAnimator.ofFloat(0, 1);
            slide.setDuration(280); slide.setInterpolator(new android.view.animation.LinearInterpolator());
            slide.addUpdateListener(a -> {
                float t = (float) a.getAnimatedValue();
                position = from + (next - from) * (t < 0.78f ? 1 - (float) Math.pow(1 - t / 0.78f, 3) : 1);
                stretch = (float) Math.sin(t * Math.PI) * 0.14f;
                if (t >= 0.78f) stretch = (float) Math.sin((t - 0.78f) / 0.22f * Math.PI) * -0.035f;
                invalidate();
            });
            slide.start();
        }

        /**
         * Interpolates the pill between the two children around position and draws a fill, a
         * half-alpha outline and a ring around any focused option before the buttons. width is
         * half the blended child width, so with no stretch a 300px child centered at 150 gives a
         * pill from 3 to 297 px at 3px inset.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            if (getChildCount() > 0) {
                int left = Math.min(getChildCount() - 1, (int) position);
                int lower = Math.max(0, left), upper = Math.min(getChildCount() - 1, lower + 1);
                View a = getChildAt(lower), b = getChildAt(upper);
                float t = position - lower, center = (a.getLeft() + a.getRight()) * .5f * (1 - t) +
                        (b.getLeft() + b.getRight()) * .5f * t;
                float width = (a.getWidth() * (1 - t) + b.getWidth() * t) * (0.5f + stretch * .5f);
                float inset = dp(getContext(), 3);
                r.set(Math.max(inset, center - width + inset), inset,
                        Math.min(getWidth() - inset, center + width - inset), getHeight() - inset);
                p.setStyle(Paint.Style.FILL);
                p.setColor(mix(mix(background(), tint, 0.07f), tint, 0.23f));
                canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(getContext(), 1));
                p.setColor((ink & 0x00ffffff) | 0x80000000);
                canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, p);
                for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).isFocused()) {
                    View focused = getChildAt(i);
                    r.set(focused.getLeft() + inset, inset,
                            focused.getRight() - inset, getHeight() - inset);
                    p.setColor(ink);
                    canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, p);
                }
            }
            super.dispatchDraw(canvas);
        }

        /**
         * Snaps the pill to the selected option so a reattached group does not resume halfway
         * through a slide.
         */
        @Override protected void onDetachedFromWindow() {
            if (slide != null) slide.cancel(); position = selected; stretch = 0;
            super.onDetachedFromWindow();
        }
    }

    /**
     * Card that tilts and shows a soft spot under the touch or hover point; highlighted cards also
     * run a short beam around their rim, one lap every 5.4 seconds at about 30 frames per second.
     */
    private static final class GlassCard extends LinearLayout {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); final Path rim = new Path(), beam = new Path();
        final PathMeasure edge = new PathMeasure(); final Rect visible = new Rect();
        final boolean highlighted; final int accent; RadialGradient spot; ValueAnimator spotFade;
        boolean following; int spotAlpha = 255;
        GlassCard(Context c, boolean highlighted, int accent) {
            super(c); this.highlighted = highlighted; int paper = background();
            this.accent = accent;
            setOrientation(VERTICAL); setPadding(dp(c, 10), dp(c, 10), dp(c, 10), dp(c, 10));
            setBackground(surface(c, mix(paper, this.accent, 0.08f),
                    mix(paper, foreground(), 0.27f), 1));
            // Clipping to the rounded background keeps the spot inside the corners; the large
            // camera distance keeps the small tilt from looking distorted.
            setClipToOutline(true); setCameraDistance(dp(c, 1500));
        }
        GlassCard(Context c, boolean highlighted) {
            this(c, highlighted, palette("ACCENT", 0xFF07C160));
        }
        /**
         * Rebuilds the rim path 1dp inside the edges with 13dp corners and measures it for the
         * beam.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh); rim.reset();
            float inset = dp(getContext(), 1); rim.addRoundRect(inset, inset, w - inset, h - inset,
                    dp(getContext(), 13), dp(getContext(), 13), Path.Direction.CW); edge.setPath(rim, false);
        }
        /**
         * Tilts at most 2.8 degrees per axis toward the clamped pointer and places a 92dp radial
         * spot there in the accent color at low alpha; a pointer at the center gives no tilt and
         * one at the right edge gives a 2.8 degree Y rotation.
         */
        void follow(MotionEvent event) {
            if (!motion(getContext()) || getWidth() == 0 || getHeight() == 0) return;
            animate().cancel(); if (spotFade != null) spotFade.cancel(); spotAlpha = 255; following = true;
            float x = Math.max(0, Math.min(getWidth(), event.getX())), y = Math.max(0, Math.min(getHeight(), event.getY()));
            float nx = x * 2f / getWidth() - 1f;
            setRotationX((1f - 2f * y / getHeight()) * 2.8f); setRotationY(nx * 2.8f);
            spot = new RadialGradient(x, y, dp(getContext(), 92), accent & 0xffffff | 0x18000000, 0, Shader.TileMode.CLAMP);
            invalidate();
        }
        /**
         * Ends following: animates the tilt and spot away over 150 ms, or clears them at once when
         * animations are off.
         */
        void finishTouch() {
            if (!following) return; following = false;
            if (motion(getContext())) {
                animate().rotationX(0).rotationY(0).setDuration(150).start();
                spotFade = ValueAnimator.ofInt(255, 0); spotFade.setDuration(150);
                spotFade.addUpdateListener(a -> { spotAlpha = (int) a.getAnimatedValue(); if (spotAlpha == 0) spot = null; invalidate(); });
                spotFade.start();
            } else { spot = null; setRotationX(0); setRotationY(0); invalidate(); }
        }
        /**
         * Tracks the pointer while passing events on; when no child takes the down event no
         * further events arrive, so the spot is cleared right away.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) follow(event);
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) finishTouch();
            boolean handled = super.dispatchTouchEvent(event);
            if (!handled && action == MotionEvent.ACTION_DOWN) finishTouch(); return handled;
        }
        /**
         * Hover tracking is skipped under touch exploration, where hover events come from the
         * screen reader's finger.
         */
        @Override public boolean dispatchHoverEvent(MotionEvent event) {
            AccessibilityManager service = getContext().getSystemService(AccessibilityManager.class);
            if (service == null || !service.isTouchExplorationEnabled()) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_HOVER_ENTER || action == MotionEvent.ACTION_HOVER_MOVE) follow(event);
                if (action == MotionEvent.ACTION_HOVER_EXIT) finishTouch();
            }
            return super.dispatchHoverEvent(event);
        }
        /**
         * Draws the spot under the children and the beam over them; the beam is drawn only for
         * highlighted cards that are visible in a focused window, and only then is the next frame
         * requested.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            if (spot != null) { p.setShader(spot); p.setAlpha(Math.round(spotAlpha * 0.14f)); p.setStyle(Paint.Style.FILL); canvas.drawPath(rim, p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(getContext(), 2)); canvas.drawPath(rim, p); p.setShader(null); }
            super.dispatchDraw(canvas);
            if (!highlighted || !isShown() || !hasWindowFocus() || !getLocalVisibleRect(visible)) return;
            boolean animated = motion(getContext());
            float distance = edge.getLength(); if (distance <= 0) return;
            // The beam covers 18% of the rim and wraps around: with a 1000px rim, a start of 900
            // draws 900 to 1000 and then 0 to 80; with animations off it stays at the start.
            float start = animated ? (SystemClock.uptimeMillis() % 5400L) * distance / 5400f : 0f; beam.reset();
            float destination = start + distance * 0.18f; edge.getSegment(start, Math.min(distance, destination), beam, true);
            if (destination > distance) edge.getSegment(0, destination - distance, beam, true);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(getContext(), 2)); p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(accent & 0xffffff | 0x99000000); canvas.drawPath(beam, p);
            if (animated) postInvalidateDelayed(33);
        }
        /**
         * Regaining focus redraws so a highlighted card restarts its beam loop, which stops
         * requesting frames while the window has no focus.
         */
        @Override public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus); if (hasFocus && highlighted) invalidate();
        }
        /**
         * Cancels fades and tilt and clears the spot so a detached card does not keep animating.
         */
        @Override protected void onDetachedFromWindow() {
            if (spotFade != null) spotFade.cancel(); animate().cancel();
            spot = null; following = false; setRotationX(0); setRotationY(0); super.onDetachedFromWindow();
        }
    }

}
