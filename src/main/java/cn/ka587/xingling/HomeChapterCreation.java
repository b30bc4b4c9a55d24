/*
 * Opens native worldbook creation flows from a panel: browsing server templates or requesting an
 * AI-generated draft, previewing either, and importing it into the author's editor. attach adds
 * two buttons that each start a fresh Flow tied to the current screen stamp and worldbook session.
 * Flow fetches data through screen.api and redraws one Panel per step. AI requests live in Job
 * objects kept per author in a weak map, so a pending or unconfirmed request outlives the Flow
 * that started it and can be resumed later with the same request id. readChapters validates each
 * draft before it can be previewed or imported.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native entry points for worldbook chapter templates and generated drafts. */
final class HomeChapterCreation {
    private static final String TEMPLATES = "/api/story-worlds/creation/templates";
    private static final String ASSIST = "/api/story-worlds/creation/assist";
    /**
     * Holds at most one AI job per author, and weak keys let an author be collected along with its
     * job. A new request replaces the entry rather than removing the old one, and previous()
     * ignores entries from another session.
     */
    private static final WeakHashMap<HomeChapterAuthor, Job> jobs = new WeakHashMap<>();

    private HomeChapterCreation() {}

    /**
     * A Flow is only built when a button is tapped, so the session key and screen stamp are read
     * at tap time, not when this panel is drawn.
     */
    static void attach(HomeChapterAuthor author, NativeStoryWorld.Screen screen) {
        LinearLayout panel = WorldbookNativeUi.col(screen.a);
        WorldbookNativeUi.pad(panel, 12, 12);
        panel.setBackground(WorldbookNativeUi.shape(screen.a, screen.p.panel, screen.p.edge, 16));
        WorldbookNativeUi.heading(panel, screen.p, "创作起点", 0);
        WorldbookNativeUi.note(panel, screen.p, "用模板开篇，或用 AI 生成可编辑的剧情草稿。", 4);
        WorldbookNativeUi.add(panel, WorldbookNativeUi.button(screen.a, screen.p, "选择世界书模板", false,
                () -> new Flow(author, screen).templates()), 8);
        WorldbookNativeUi.add(panel, WorldbookNativeUi.button(screen.a, screen.p, "AI 辅助创作", false,
                () -> new Flow(author, screen).assist()), 8);
        WorldbookNativeUi.add(screen.body, panel, 8);
    }

    /**
     * State for one opened creation panel. Every async callback re-checks active() before touching
     * views, because the panel may have been closed or the screen rebuilt while the request was in
     * flight.
     */
    private static final class Flow {
        final HomeChapterAuthor author;
        final NativeStoryWorld.Screen screen;
        /**
         * The session and stamp are captured once. current() compares them later, so responses
         * that arrive after a login change or a screen rebuild are dropped.
         */
        final String session;
        final int stamp;
        /**
         * providers and selections are filled together in form, in the same order. showRate walks
         * both by position, so the button at index i belongs to the i-th provider key.
         */
        final Map<String, JSONObject> providers = new LinkedHashMap<>();
        final ArrayList<Button> selections = new ArrayList<>();
        JSONObject options;
        WorldbookNativeUi.Panel panel;
        EditText prompt;
        Switch online;
        TextView rate;
        Button submit;
        Button previewLast;
        TextView status;
        /**
         * The chosen provider id. It stays empty until form picks one from the previous job, the
         * server default, or the first configured provider.
         */
        String selected = "";

        Flow(HomeChapterAuthor author, NativeStoryWorld.Screen screen) {
            this.author = author;
            this.screen = screen;
            session = screen.api.worldbookSessionKey();
            stamp = screen.stamp;
        }

        boolean current() {
            return screen.current(stamp) && HomeWorldbookShelf.sameEditor(screen, session);
        }

        /**
         * Besides answering, this closes a panel whose screen or session went stale. Any callback
         * that checks it therefore also tears down outdated UI.
         */
        boolean active() {
            if (panel == null || !panel.active()) {
                return false;
            }
            if (current()) {
                return true;
            }
            panel.dismiss();
            return false;
        }

        /**
         * Refuses to open a panel when the screen is no longer current, and shows a login hint
         * instead. Callers must stop if it returns false, because panel is then still null or old.
         */
        boolean start(String title) {
            if (!current()) {
                screen.toast("请登录后再使用世界书创作。");
                return false;
            }
            panel = new WorldbookNativeUi.Panel(screen.a, title);
            panel.show();
            return true;
        }

        void templates() {
            if (!start("世界书模板")) {
                return;
            }
            listTemplates();
        }

        void listTemplates() {
            panel.reset("世界书模板");
            WorldbookNativeUi.note(panel.body, panel.p, "正在读取模板…", 4);
            // The panel is reset again on arrival to clear the loading note before drawing results
            // or the retry row.
            screen.api.get(TEMPLATES, response -> {
                if (!active()) {
                    return;
                }
                panel.reset("世界书模板");
                JSONArray templates = response.data.optJSONArray("templates");
                if (!WorldbookNativeUi.good(response, templates)) {
                    panel.inlineRetry(response.message("读取模板失败"), this::listTemplates);
                    return;
                }
                if (templates.length() == 0) {
                    WorldbookNativeUi.note(panel.body, panel.p, "暂时没有可用模板，也可以手动创作。", 4);
                    return;
                }
                WorldbookNativeUi.note(panel.body, panel.p, "选一个模板先预览。导入后可以编辑，不会自动保存。", 4);
                for (int i = 0; i < templates.length(); i++) {
                    JSONObject item = templates.optJSONObject(i);
                    String id = WorldbookNativeUi.getText(item, "id");
                    // Entries without an id are skipped, since the id is needed to fetch the
                    // template body.
                    if (id.isEmpty()) {
                        continue;
                    }
                    WorldbookNativeUi.add(panel.body, WorldbookNativeUi.button(screen.a, panel.p,
                            item.optString("title", "模板"), false, () -> template(id)), 12);
                    WorldbookNativeUi.note(panel.body, panel.p,
                            WorldbookNativeUi.getText(item, "description"), 4);
                }
            });
        }

        void template(String id) {
            if (!active()) {
                return;
            }
            panel.reset("预览模板");
            WorldbookNativeUi.note(panel.body, panel.p, "正在读取模板内容…", 4);
            // Uri.encode keeps an id with slashes or spaces as one path segment.
            screen.api.get(TEMPLATES + "/" + Uri.encode(id), response -> {
                if (!active()) {
                    return;
                }
                JSONObject draft = response.data.optJSONObject("draft");
                if (!WorldbookNativeUi.good(response, draft)) {
                    panel.reset("预览模板");
                    panel.inlineRetry(response.message("读取模板失败"), () -> template(id));
                    WorldbookNativeUi.add(panel.body, WorldbookNativeUi.button(screen.a, panel.p,
                            "返回模板列表", false, this::listTemplates), 8);
                    return;
                }
                // Templates show a no-charge billing line, and going back re-fetches the list
                // instead of reusing old buttons.
                preview(draft, "预览模板", "模板不扣费 · 可在导入后修改", this::listTemplates);
            });
        }

        void assist() {
            if (!start("AI 辅助创作")) {
                return;
            }
            options();
        }

        void options() {
            panel.reset("AI 辅助创作");
            WorldbookNativeUi.note(panel.body, panel.p, "正在核对创作服务和费率…", 4);
            screen.api.get(ASSIST, response -> {
                if (!active()) {
                    return;
                }
                // The config needs both a providers array and a search object, because form and
                // sync read search without a null check.
                if (!WorldbookNativeUi.good(response, response.data.optJSONArray("providers"))
                        || response.data.optJSONObject("search") == null) {
                    panel.reset("AI 辅助创作");
                    panel.inlineRetry(response.message("读取创作配置失败"), this::options);
                    return;
                }
                options = response.data;
                form();
            });
        }

        Job previous() {
            Job job = jobs.get(author);
            // Returns a job only if it belongs to the same worldbook session, so a job from
            // another account never fills this form.
            return job == null || !session.equals(job.session) ? null : job;
        }

        void form() {
            panel.reset("AI 辅助创作");
            providers.clear();
            selections.clear();
            WorldbookNativeUi.note(panel.body, panel.p, "描述你的世界、主角和剧情走向。生成后先预览，再决定是否导入。",
                    4);
            Job previous = previous();
            // When a job exists, its provider is preselected so that an unchanged resubmission
            // matches it in confirm. Otherwise the server default is used, with "aliyun" as the
            // fallback.
            selected = previous == null ? options.optString("default_provider", "aliyun")
                    : WorldbookNativeUi.getText(previous.payload, "provider");
            JSONObject search = options.optJSONObject("search");
            // The search switch is usable only when the platform offers search and the user has it
            // enabled.
            boolean ready = search.optBoolean("enabled") && search.optBoolean("available");
            JSONArray offered = WorldbookNativeUi.list(options, "providers");
            WorldbookNativeUi.heading(panel.body, panel.p, "创作服务商", 12);
            for (int i = 0; i < offered.length(); i++) {
                JSONObject provider = offered.optJSONObject(i);
                String id = WorldbookNativeUi.getText(provider, "id");
                // Providers with no id or not marked configured get no button and are not
                // selectable.
                if (id.isEmpty() || !provider.optBoolean("configured")) {
                    continue;
                }
                providers.put(id, provider);
                // The label starts blank. showRate fills it with name and model and marks the
                // selected one.
                Button button = WorldbookNativeUi.button(screen.a, panel.p, "", false, () -> {
                    selected = id;
                    showRate();
                });
                selections.add(button);
                WorldbookNativeUi.add(panel.body, button, 8);
            }
            if (providers.isEmpty()) {
                WorldbookNativeUi.note(panel.body, panel.p, "暂无可用的创作服务。你可以使用模板或手动创作。", 8);
                return;
            }
            // If the remembered provider is no longer offered, fall back to the first configured
            // one in server order.
            if (!providers.containsKey(selected)) {
                selected = providers.keySet().iterator().next();
            }
            WorldbookNativeUi.heading(panel.body, panel.p, "创作要求", 16);
            prompt = NativeStoryWorld.edit(screen.a, panel.p,
                    "例如：写一个海底都市故事，主角寻找失落的航线，结局根据选择变化。", 4, true);
            prompt.setContentDescription("创作要求，8 到 3000 个字");
            // The 3000-character cap is enforced here. The 8-character minimum is checked in
            // confirm after trimming.
            prompt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3000) });
            if (previous != null) {
                prompt.setText(WorldbookNativeUi.getText(previous.payload, "prompt"));
            }
            WorldbookNativeUi.add(panel.body, prompt, 8);
            online = new Switch(screen.a);
            online.setText("本次使用联网搜索");
            online.setTextColor(panel.p.text);
            online.setMinHeight(WorldbookNativeUi.dp(screen.a, 48));
            // Search starts on only when it is usable and the previous job, if any, used it. This
            // keeps a retry's parameters intact.
            online.setChecked(ready && (previous == null || previous.payload.optBoolean("search")));
            online.setEnabled(ready);
            WorldbookNativeUi.add(panel.body, online, 8);
            if (!ready) {
                // If search is available but not enabled, the user turned it off. If it is not
                // available, the platform has it off.
                WorldbookNativeUi.note(panel.body, panel.p, search.optBoolean("available")
                        ? "你的联网搜索已关闭，可在 MCP 插件设置打开。" : "平台暂未开放联网搜索，可继续离线创作。", 4);
            }
            rate = WorldbookNativeUi.note(panel.body, panel.p, "", 4);
            submit = WorldbookNativeUi.button(screen.a, panel.p, "生成草稿", true, this::confirm);
            WorldbookNativeUi.add(panel.body, submit, 12);
            previewLast = WorldbookNativeUi.button(screen.a, panel.p, "查看上次生成的草稿", false, () -> {
                Job job = previous();
                if (job != null && job.result != null) {
                    previewResult(job.result);
                }
            });
            WorldbookNativeUi.add(panel.body, previewLast, 8);
            status = WorldbookNativeUi.note(panel.body, panel.p, "", 4);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            online.setOnCheckedChangeListener((button, checked) -> showRate());
            // Re-attaching a previous job lets a request still running from an earlier panel
            // update this form when it completes.
            if (previous != null) {
                previous.observe(this);
            }
            showRate();
            sync();
        }

        void showRate() {
            if (rate == null || !providers.containsKey(selected)) {
                return;
            }
            // The index advances in step with the map's insertion order to pair each provider with
            // its button.
            int index = 0;
            for (Map.Entry<String, JSONObject> entry : providers.entrySet()) {
                Button button = selections.get(index++);
                boolean isSelected = selected.equals(entry.getKey());
                JSONObject provider = entry.getValue();
                button.setText((isSelected ? "已选 · " : "") + provider.optString("name") + " · "
                        + provider.optString("model"));
                button.setSelected(isSelected);
            }
            JSONObject chosen = providers.get(selected);
            // The rate text is also copied into the confirmation dialog, so it must be current
            // before confirm runs.
            rate.setText(online.isChecked()
                    ? "联网搜索 " + WorldbookNativeUi.amount(chosen.optInt("search_hundredths"))
                    + " 星灵币/次，按服务商确认的实际次数扣费。模型用量另计。"
                    : "本次不联网，仅按模型用量计费。");
        }

        void sync() {
            Job job = previous();
            // While a job is pending, every input and the submit button are disabled, which blocks
            // a second charge from a double tap.
            boolean busy = job != null && job.pending;
            prompt.setEnabled(!busy);
            for (Button button : selections) {
                button.setEnabled(!busy);
            }
            JSONObject search = options.optJSONObject("search");
            online.setEnabled(!busy && search.optBoolean("enabled") && search.optBoolean("available"));
            submit.setEnabled(!busy);
            // When the last job failed in a retryable way, the label reads as a resume instead of
            // a new generation.
            submit.setText(busy ? "正在生成…" : job != null && job.retry
                    ? "继续上次请求" : "生成草稿");
            previewLast.setVisibility(job == null || job.result == null ? View.GONE : View.VISIBLE);
            // The status is only overwritten when the job has a message, so a fresh form with no
            // job keeps it empty.
            if (job != null && !job.message.isEmpty()) {
                status.setText(job.message);
            }
        }

        void confirm() {
            if (!active()) {
                return;
            }
            Job previous = previous();
            if (previous != null && previous.pending) {
                return;
            }
            String value = prompt.getText().toString().trim();
            // The check runs on trimmed text. For example, "  abcdefg " trims to 7 characters and
            // is rejected.
            if (value.length() < 8) {
                prompt.setError("请至少输入 8 个字的创作要求");
                prompt.requestFocus();
                return;
            }
            boolean useSearch = online.isChecked();
            WorldbookNativeUi.hide(screen.a, prompt);
            // With the same prompt, provider and search flag, an existing result is shown again
            // instead of paying twice. An unconfirmed job is resent as the same Job, with the same
            // request_id.
            if (previous != null && previous.matches(value, selected, useSearch)) {
                if (previous.result != null) {
                    previewResult(previous.result);
                    return;
                }
                if (previous.retry) {
                    request(previous);
                    return;
                }
            }
            // While an unconfirmed job exists, a request with changed parameters is refused
            // instead of starting a second paid generation.
            if (previous != null && previous.retry) {
                status.setText("上次请求尚未确认。为避免重复扣费，请恢复原要求、服务商和联网选项后继续上次请求。");
                return;
            }
            JSONObject provider = providers.get(selected);
            // The Job is only registered in request, after the user confirms, so cancelling the
            // dialog discards it.
            Job job = new Job(session, value, selected, useSearch);
            screen.showAlert(screen.alert()
                    .setTitle("确认生成草稿")
                    .setMessage(provider.optString("name") + " · " + provider.optString("model") + "\n\n"
                            + rate.getText())
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认生成", (dialog, which) -> request(job))
                    .create());
        }

        void request(Job job) {
            if (!active() || job.pending) {
                return;
            }
            // The job is stored before posting so that previous() and sync() see it as pending at
            // once, replacing any older job for this author.
            jobs.put(author, job);
            job.pending = true;
            job.message = "正在生成草稿，请勿重复提交…";
            job.observe(this);
            sync();
            NativeApiClient api = screen.api;
            // The client is captured so complete can check the session even if this Flow is gone
            // by the time the response arrives.
            api.post(ASSIST, job.payload, response -> complete(api, job, response));
        }

        /**
         * Static so the in-flight callback reaches a Flow only through the job's weak observer and
         * does not keep a closed panel alive.
         */
        static void complete(NativeApiClient api, Job job, NativeApiClient.Response response) {
            // Pending is cleared before the session check, so a job whose session changed is not
            // left permanently busy.
            job.pending = false;
            if (!WorldbookNativeUi.sameSession(api, job.session)) {
                return;
            }
            if (WorldbookNativeUi.good(response, response.data.optJSONObject("draft"))) {
                job.result = response.data;
                job.retry = false;
                job.message = "草稿已生成，可预览后再导入。";
            } else {
                String code = WorldbookNativeUi.getText(response.data, "code");
                // Retry covers no response, timeout statuses, 5xx without an error code, the two
                // busy codes, and a 402 whose message contains the continue-settlement phrase. For
                // example, 503 with an empty code retries, while 400 with any code does not.
                job.retry = response.status <= 0 || response.status == 408 || response.status == 504
                        || (response.status >= 500 && code.isEmpty())
                        || code.equals("creation_in_progress") || code.equals("creation_account_busy")
                        || (response.status == 402 && response.message("").contains("继续结算"));
                job.message = response.message("暂未确认生成结果")
                        + (job.retry ? "。继续上次请求不会重复调用已完成的生成。" : "");
            }
            Flow flow = job.observer.get();
            // Only a Flow that is still open and still treats this job as its previous one is
            // refreshed. A newer job or a closed panel is left alone.
            if (flow == null || !flow.active() || flow.previous() != job) {
                return;
            }
            flow.sync();
            if (job.result != null) {
                flow.previewResult(job.result);
            }
        }

        void previewResult(JSONObject result) {
            // The billing line uses the costs the server reports for this result, with model and
            // search amounts formatted by WorldbookNativeUi.amount.
            preview(result.optJSONObject("draft"), "预览 AI 草稿",
                    result.optString("model", "AI 创作") + " · 模型 "
                            + WorldbookNativeUi.amount(result.optInt("model_hundredths"))
                            + " 星灵币 · 联网 " + result.optInt("search_calls") + " 次，"
                            + WorldbookNativeUi.amount(result.optInt("search_hundredths")) + " 星灵币",
                    this::form);
        }

        void preview(JSONObject draft, String title, String billing, Runnable back) {
            panel.reset(title);
            WorldbookNativeUi.add(panel.body, WorldbookNativeUi.button(screen.a, panel.p,
                    "返回选择", false, back), 0);
            Map<String, JSONObject> chapters = HomeChapterCreation.readChapters(draft);
            // A draft that fails validation shows a note and offers no import button, so the
            // editor is never touched.
            if (chapters == null) {
                WorldbookNativeUi.note(panel.body, panel.p,
                        "这份草稿不完整，未导入。原有内容未修改。", 8);
                return;
            }
            WorldbookNativeUi.heading(panel.body, panel.p,
                    WorldbookNativeUi.getText(draft, "title"), 16);
            WorldbookNativeUi.note(panel.body, panel.p, billing, 4);
            WorldbookNativeUi.add(panel.body, WorldbookNativeUi.button(screen.a, panel.p,
                    "导入到编辑器", true, () -> {
                if (!active()) {
                    return;
                }
                // Importing over unsaved work asks first. Otherwise the draft replaces the editor
                // content directly.
                if (author.hasUnsavedDraft()) {
                    new AlertDialog.Builder(screen.a)
                            .setTitle("替换未保存的草稿？")
                            .setMessage("导入会替换当前编辑器的内容。不会发布世界书。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("替换草稿", (dialog, which) -> apply(draft))
                            .show();
                } else {
                    apply(draft);
                }
            }), 16);
            WorldbookNativeUi.note(panel.body, panel.p,
                    WorldbookNativeUi.getText(draft, "description"), 8);
            String premise = WorldbookNativeUi.getText(draft, "premise");
            if (!premise.isEmpty()) {
                WorldbookNativeUi.note(panel.body, panel.p, premise, 8);
            }
            JSONArray cast = WorldbookNativeUi.list(draft.optJSONObject("story"), "cast");
            // A draft without a cast is shown as an outline only, telling the author what still
            // needs filling in.
            WorldbookNativeUi.note(panel.body, panel.p, cast.length() > 0
                    ? "参与角色 · " + cast.length() + " 位"
                    : "此旧模板只有故事提纲；导入后请补齐四位角色、开场和章节条件。", 8);
            WorldbookNativeUi.heading(panel.body, panel.p, "章节与分支 · " + chapters.size() + " 章", 16);
            for (JSONObject chapter : chapters.values()) {
                // The chapter whose id equals the draft's start id is marked as the opening.
                WorldbookNativeUi.heading(panel.body, panel.p, WorldbookNativeUi.getText(chapter, "title")
                        + (WorldbookNativeUi.getText(chapter, "id")
                        .equals(WorldbookNativeUi.getText(draft, "start")) ? " · 开篇" : ""), 12);
                String time = WorldbookNativeUi.getText(chapter, "time");
                String ending = WorldbookNativeUi.getText(chapter, "ending");
                if (!time.isEmpty()) {
                    WorldbookNativeUi.note(panel.body, panel.p, time, 4);
                }
                WorldbookNativeUi.note(panel.body, panel.p, WorldbookNativeUi.getText(chapter, "body"), 4);
                JSONArray choices = WorldbookNativeUi.list(chapter, "choices");
                for (int i = 0; i < choices.length(); i++) {
                    JSONObject choice = choices.optJSONObject(i);
                    // readChapters already checked that each choice's next id is a key in
                    // chapters, so this lookup finds a chapter title.
                    WorldbookNativeUi.note(panel.body, panel.p, WorldbookNativeUi.getText(choice, "label")
                            + " → " + WorldbookNativeUi.getText(chapters.get(
                            WorldbookNativeUi.getText(choice, "next")), "title"), 4);
                }
                if (!ending.isEmpty()) {
                    WorldbookNativeUi.note(panel.body, panel.p, "结局 · " + ending, 4);
                }
            }
        }

        void apply(JSONObject draft) {
            if (!active()) {
                return;
            }
            // The panel is closed before importing, so the editor update is not covered by the
            // preview.
            panel.dismiss();
            author.importDraft(draft);
            screen.toast("草稿已导入，尚未保存");
        }
    }

    /**
     * Returns chapters keyed by id in node order, or null if any rule fails. A draft needs a
     * title, a format that is empty or chapters-v1, and 1 to 100 nodes. Each node needs a unique
     * id, a title and a body. The start id must exist. Each chapter may have up to 6 choices, each
     * with a label and an existing next id.
     */
    private static Map<String, JSONObject> readChapters(JSONObject draft) {
        if (draft == null || WorldbookNativeUi.getText(draft, "title").isEmpty()) {
            return null;
        }
        String format = WorldbookNativeUi.getText(draft, "format");
        if (!format.isEmpty() && !format.equals("chapters-v1")) {
            return null;
        }
        JSONArray nodes = WorldbookNativeUi.list(draft, "nodes");
        if (nodes.length() < 1 || nodes.length() > 100) {
            return null;
        }
        Map<String, JSONObject> chapters = new LinkedHashMap<>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject chapter = nodes.optJSONObject(i);
            String id = WorldbookNativeUi.getText(chapter, "id");
            if (id.isEmpty() || WorldbookNativeUi.getText(chapter, "title").isEmpty()
                    || WorldbookNativeUi.getText(chapter, "body").isEmpty()
                    || chapters.put(id, chapter) != null) {
                return null;
            }
        }
        if (!chapters.containsKey(WorldbookNativeUi.getText(draft, "start"))) {
            return null;
        }
        for (JSONObject chapter : chapters.values()) {
            JSONArray choices = WorldbookNativeUi.list(chapter, "choices");
            if (choices.length() > 6) {
                return null;
            }
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.optJSONObject(i);
                if (!chapters.containsKey(WorldbookNativeUi.getText(choice, "next"))
                        || WorldbookNativeUi.getText(choice, "label").isEmpty()) {
                    return null;
                }
            }
        }
        return chapters;
    }

    /**
     * One AI generation request. It keeps its payload fixed so a resend is identical, and it
     * records pending, result and retry state for whichever form observes it.
     */
    private static final class Job {
        final String session;
        final JSONObject payload;
        boolean pending;
        JSONObject result;
        boolean retry;
        /**
         * A weak reference, so a finished request never keeps a closed Flow in memory.
         */
        WeakReference<Flow> observer = new WeakReference<>(null);
        String message = "";

        Job(String session, String prompt, String provider, boolean search) {
            this.session = session;
            // The request_id is the random UUID with its dashes removed, 32 hex characters. It is
            // fixed for the life of the job, so every resend carries the same id.
            payload = NativeStoryWorld.json("request_id", UUID.randomUUID().toString()
                    .replace("-", ""), "prompt", prompt, "provider", provider,
                    "search", search);
        }

        void observe(Flow flow) {
            observer = new WeakReference<>(flow);
        }

        /**
         * Compares the three user-chosen parameters. request_id is left out, so a form rebuilt
         * with the same inputs still matches the stored job.
         */
        boolean matches(String prompt, String provider, boolean search) {
            return prompt.equals(WorldbookNativeUi.getText(payload, "prompt"))
                    && provider.equals(WorldbookNativeUi.getText(payload, "provider"))
                    && search == payload.optBoolean("search");
        }
    }
}
