/*
 * Adds a "creation start" panel to a story-world screen with two routes into the chapter editor:
 * previewing a server template, or asking an AI service to generate a draft. Each button press
 * builds a fresh Flow that opens a modal panel, fetches data through screen.api, checks the
 * returned draft with readChapters, renders a preview and, once confirmed, hands the draft to
 * ShelfChapterAuthor.importDraft. AI requests live in a static map as one Job per author, so a
 * pending or finished generation outlives the panel and a later Flow can attach to it again. Every
 * asynchronous callback re-checks active() before touching the UI, because the login, the screen
 * or the panel may have changed while the request was in flight.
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

final class ShelfChapterCreation {
    private static final String TEMPLATES = "/api/story-worlds/creation/templates";
    private static final String ASSIST = "/api/story-worlds/creation/assist";
    /**
     * Holds at most one Job per author; weak keys let an entry disappear once its author is no
     * longer strongly reachable elsewhere, and a new request for the same author replaces the old
     * entry.
     */
    private static final WeakHashMap<ShelfChapterAuthor, Job> jobs = new WeakHashMap<>();

    private ShelfChapterCreation() {}

    /**
     * Appends the panel to screen.body; each button builds a new Flow, so no state carries between
     * presses except what is stored in jobs.
     */
    static void attach(ShelfChapterAuthor author, NativeStoryWorld.Screen screen) {
        LinearLayout panel = WorldbookNativeUi.col(screen.a);
        WorldbookNativeUi.pad(panel, 12, 12);
        panel.setBackground(WorldbookNativeUi.shape(screen.a, screen.p.panel, screen.p.edge, 16));
        WorldbookNativeUi.heading(panel, screen.p, "创作起点", 0);
        WorldbookNativeUi.note(panel, screen.p,
                    "用模板开篇，或用 AI 生成可编辑的剧情草稿。", 4);
        WorldbookNativeUi.add(panel, WorldbookNativeUi.button(screen.a, screen.p,
                "选择世界书模板", false, () -> new Flow(author, screen).templates()), 8);
        WorldbookNativeUi.add(panel, WorldbookNativeUi.button(screen.a, screen.p,
                "AI 辅助创作", false, () -> new Flow(author, screen).assist()), 8);
        WorldbookNativeUi.add(screen.body, panel, 8);
    }

    /**
     * One AI generation request. The payload, including a random request_id (a UUID with its
     * hyphens removed), is built once, so resending the same Job resends the same id; the retry
     * path depends on this so a resumed request can be matched to the first attempt. pending spans
     * post to complete, retry marks a failure that may be resumed, result keeps the whole response
     * data once a draft arrives, and message is the status text that sync shows.
     */
    private static final class Job {
        final String session;
        final JSONObject payload;
        JSONObject result;
        boolean pending;
        boolean retry;
        String message = "";
        /**
         * Weak, so a dismissed Flow is not kept alive through the static jobs map; complete only
         * notifies the Flow if it is still reachable.
         */
        WeakReference<Flow> observer = new WeakReference<>(null);

        Job(String session, String prompt, String provider, boolean search) {
            this.session = session;
            payload = NativeStoryWorld.json(
                    "request_id", UUID.randomUUID().toString().replace("-", ""),
                    "prompt", prompt,
                    "provider", provider,
                    "search", search);
        }

        void observe(Flow flow) {
            observer = new WeakReference<>(flow);
        }

        /**
         * Compares the form inputs with the stored payload; confirm uses it to decide whether the
         * form still describes the previous request.
         */
        boolean matches(String prompt, String provider, boolean search) {
            return prompt.equals(WorldbookNativeUi.getText(payload, "prompt"))
                    && provider.equals(WorldbookNativeUi.getText(payload, "provider"))
                    && search == payload.optBoolean("search");
        }
    }

    /**
     * One opened panel. The session key and screen stamp are captured at construction, so later
     * callbacks can tell whether the user has switched accounts or the screen has been rebuilt
     * since.
     */
    private static final class Flow {
        final ShelfChapterAuthor author;
        final NativeStoryWorld.Screen screen;
        final String session;
        final int stamp;
        final Map<String, JSONObject> providers = new LinkedHashMap<>();
        final ArrayList<Button> selections = new ArrayList<>();
        String selected = "";
        JSONObject options;
        WorldbookNativeUi.Panel panel;
        EditText prompt;
        Switch online;
        TextView rate;
        Button submit;
        Button previewLast;
        TextView status;

        Flow(ShelfChapterAuthor author, NativeStoryWorld.Screen screen) {
            this.author = author;
            this.screen = screen;
            session = screen.api.worldbookSessionKey();
            stamp = screen.stamp;
        }

        /**
         * True only when the screen still carries this stamp, a session exists, it equals the
         * catalog's session and the API client is still on that same session.
         */
        boolean current() {
            return screen.current(stamp) && session != null
                    && session.equals(screen.catalogSession)
                    && WorldbookNativeUi.sameSession(screen.api, session);
        }

        /**
         * A panel that is still open but no longer current is dismissed here, so a late callback
         * closes the UI instead of filling it with data from another session.
         */
        boolean active() {
            if (panel == null || !panel.active()) return false;
            if (current()) return true;
            panel.dismiss();
            return false;
        }

        /**
         * Must succeed before any method that uses panel; it returns false without creating a
         * panel when catalog editing is not allowed or the session is not current.
         */
        boolean start(String title) {
            if (!WorldbookShelves.allowCatalogEditor(screen)) return false;
            if (!current()) {
                screen.toast("请登录后再使用世界书创作。");
                return false;
            }
            panel = new WorldbookNativeUi.Panel(screen.a, title);
            panel.show();
            return true;
        }

        void templates() {
            if (!start("世界书模板")) return;
            listTemplates();
        }

        /**
         * Shows a placeholder, then rebuilds the list when the response arrives; the failure path
         * offers an inline retry that calls this method again.
         */
        void listTemplates() {
            panel.reset("世界书模板");
            WorldbookNativeUi.note(panel.body, panel.p, "正在读取模板…", 4);
            screen.api.get(TEMPLATES, response -> {
                if (!active()) return;
                panel.reset("世界书模板");
                JSONArray templates = response.data.optJSONArray("templates");
                if (!WorldbookNativeUi.good(response, templates)) {
                    panel.inlineRetry(response.message("读取模板失败"), this::listTemplates);
                    return;
                }
                if (templates.length() == 0) {
                    WorldbookNativeUi.note(panel.body, panel.p,
                            "暂时没有可用模板，也可以手动创作。", 4);
                    return;
                }
                WorldbookNativeUi.note(panel.body, panel.p,
                        "选一个模板先预览。导入后可以编辑，不会自动保存。", 4);
                for (int i = 0; i < templates.length(); i++) {
                    JSONObject item = templates.optJSONObject(i);
                    String id = WorldbookNativeUi.getText(item, "id");
                    // Entries without an id are skipped, since the id is captured by the button's
                    // lambda and used to build the detail URL.
                    if (id.isEmpty()) continue;
                    WorldbookNativeUi.add(panel.body, WorldbookNativeUi.button(screen.a, panel.p,
                            item.optString("title", "模板"), false,
                            () -> template(id)), 12);
                    WorldbookNativeUi.note(panel.body, panel.p,
                            WorldbookNativeUi.getText(item, "description"), 4);
                }
            });
        }

        void template(String id) {
            if (!active()) return;
            panel.reset("预览模板");
            WorldbookNativeUi.note(panel.body, panel.p, "正在读取模板内容…", 4);
            // Uri.encode keeps an id containing slashes or spaces inside a single path segment.
            screen.api.get(TEMPLATES + "/" + Uri.encode(id), response -> {
                if (!active()) return;
                JSONObject draft = response.data.optJSONObject("draft");
                if (WorldbookNativeUi.good(response, draft)) {
                    // Templates are previewed with a fixed no-charge note, and the back button
                    // returns to the list.
                    preview(draft, "预览模板", "模板不扣费 · 可在导入后修改", this::listTemplates);
                } else {
                    panel.reset("预览模板");
                    panel.inlineRetry(response.message("读取模板失败"), () -> template(id));
                    WorldbookNativeUi.add(panel.body, WorldbookNativeUi.button(screen.a, panel.p,
                            "返回模板列表", false, this::listTemplates), 8);
                }
            });
        }

        void assist() {
            if (!start("AI 辅助创作")) return;
            options();
        }

        /**
         * Fetches the provider list and search settings; both the providers array and the search
         * object must be present, because form and sync read search without a null check. The
         * response data is kept in options for them.
         */
        void options() {
            panel.reset("AI 辅助创作");
            WorldbookNativeUi.note(panel.body, panel.p, "正在核对创作服务和费率…", 4);
            screen.api.get(ASSIST, response -> {
                if (!active()) return;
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

        /**
         * Returns the author's job only if it was created under this Flow's session; a job from
         * another login is ignored but left in the map.
         */
        Job previous() {
            Job job = jobs.get(author);
            return job == null || !session.equals(job.session) ? null : job;
        }

        /**
         * Rebuilds the form. providers and selections are cleared together and filled in the same
         * order, because showRate pairs the n-th button with the n-th map entry.
         */
        void form() {
            panel.reset("AI 辅助创作");
            providers.clear();
            selections.clear();
            WorldbookNativeUi.note(panel.body, panel.p,
                    "描述你的世界、主角和剧情走向。生成后先预览，再决定是否导入。", 4);
            Job previous = previous();
            // A previous job's provider wins over the server default; "aliyun" is used only when
            // options has no default_provider.
            selected = previous == null
                    ? options.optString("default_provider", "aliyun")
                    : WorldbookNativeUi.getText(previous.payload, "provider");
            JSONObject search = options.optJSONObject("search");
            boolean allowSearch = search.optBoolean("enabled") && search.optBoolean("available");
            JSONArray list = WorldbookNativeUi.list(options, "providers");
            WorldbookNativeUi.heading(panel.body, panel.p, "创作服务商", 12);
            for (int i = 0; i < list.length(); i++) {
                JSONObject provider = list.optJSONObject(i);
                String id = WorldbookNativeUi.getText(provider, "id");
                // Providers without an id or not marked configured get no button and cannot be
                // selected.
                if (id.isEmpty() || !provider.optBoolean("configured")) continue;
                providers.put(id, provider);
                Button choice = WorldbookNativeUi.button(screen.a, panel.p,
                        "", false, () -> {
                            selected = id;
                            showRate();
                        });
                selections.add(choice);
                WorldbookNativeUi.add(panel.body, choice, 8);
            }
            if (providers.isEmpty()) {
                WorldbookNativeUi.note(panel.body, panel.p,
                        "暂无可用的创作服务。你可以使用模板或手动创作。", 8);
                return;
            }
            // Falls back to the first configured provider. Example: default "aliyun" is not
            // configured and the list is [a (configured), b (not configured)], so selected becomes
            // a.
            if (!providers.containsKey(selected)) selected = providers.keySet().iterator().next();
            WorldbookNativeUi.heading(panel.body, panel.p, "创作要求", 16);
            prompt = NativeStoryWorld.edit(screen.a, panel.p,
                    "例如：写一个海底都市故事，主角寻找失落的航线，结局根据选择变化。", 4, true);
            prompt.setContentDescription("创作要求，8 到 3000 个字");
            // Caps input at 3000 characters; the 8-character minimum is enforced in confirm.
            prompt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3000)});
            if (previous != null) prompt.setText(WorldbookNativeUi.getText(previous.payload, "prompt"));
            WorldbookNativeUi.add(panel.body, prompt, 8);
            online = new Switch(screen.a);
            online.setText("本次使用联网搜索");
            online.setTextColor(panel.p.text);
            online.setMinHeight(WorldbookNativeUi.dp(screen.a, 48));
            // The switch starts on only when search is allowed and there is either no previous job
            // or that job used search.
            online.setChecked(allowSearch && (previous == null || previous.payload.optBoolean("search")));
            online.setEnabled(allowSearch);
            WorldbookNativeUi.add(panel.body, online, 8);
            // The note separates search that the platform offers but the user has turned off from
            // search the platform does not offer.
            if (!allowSearch) {
                WorldbookNativeUi.note(panel.body, panel.p,
                        search.optBoolean("available")
                                ? "你的联网搜索已关闭，可在 MCP 插件设置打开。"
                                : "平台暂未开放联网搜索，可继续离线创作。",
                        4);
            }
            rate = WorldbookNativeUi.note(panel.body, panel.p, "", 4);
            submit = WorldbookNativeUi.button(screen.a, panel.p, "生成草稿", true,
                    this::confirm);
            WorldbookNativeUi.add(panel.body, submit, 12);
            previewLast = WorldbookNativeUi.button(screen.a, panel.p,
                    "查看上次生成的草稿", false, () -> {
                        Job job = previous();
                        if (job != null && job.result != null) previewResult(job.result);
                    });
            WorldbookNativeUi.add(panel.body, previewLast, 8);
            status = WorldbookNativeUi.note(panel.body, panel.p, "", 4);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            // Registered after every field exists, so showRate never runs against a half-built
            // form.
            online.setOnCheckedChangeListener((view, checked) -> showRate());
            // Reattaches an existing job to this new form, so a generation started from an earlier
            // panel updates this one when it finishes.
            if (previous != null) previous.observe(this);
            showRate();
            sync();
        }

        /**
         * Does nothing until form has built the rate view and a configured provider is selected.
         * It relabels every provider button, marking the chosen one, then shows the per-search
         * price from search_hundredths or the no-search note.
         */
        void showRate() {
            if (rate == null || !providers.containsKey(selected)) return;
            int index = 0;
            for (Map.Entry<String, JSONObject> entry : providers.entrySet()) {
                Button choice = selections.get(index++);
                boolean chosen = selected.equals(entry.getKey());
                JSONObject provider = entry.getValue();
                choice.setText((chosen ? "已选 · " : "")
                        + provider.optString("name") + " · " + provider.optString("model"));
                choice.setSelected(chosen);
            }
            JSONObject provider = providers.get(selected);
            rate.setText(online.isChecked()
                    ? "联网搜索 " + WorldbookNativeUi.amount(provider.optInt("search_hundredths"))
                            + " 星灵币/次，按服务商确认的实际次数扣费。模型用量另计。"
                    : "本次不联网，仅按模型用量计费。");
        }

        /**
         * Locks the inputs while the author's job is pending; submit reads "continue last request"
         * when the job failed in a resumable way, and the old-draft button appears only once a
         * result exists.
         */
        void sync() {
            Job job = previous();
            boolean pending = job != null && job.pending;
            prompt.setEnabled(!pending);
            for (Button choice : selections) choice.setEnabled(!pending);
            JSONObject search = options.optJSONObject("search");
            online.setEnabled(!pending && search.optBoolean("enabled") && search.optBoolean("available"));
            submit.setEnabled(!pending);
            submit.setText(pending ? "正在生成…"
                    : job != null && job.retry ? "继续上次请求" : "生成草稿");
            previewLast.setVisibility(job == null || job.result == null ? View.GONE : View.VISIBLE);
            // An empty message leaves the current status text unchanged.
            if (job != null && !job.message.isEmpty()) status.setText(job.message);
        }

        /**
         * Decision order: a pending job blocks submission; if the inputs match the previous job, a
         * stored result is previewed without a new charge and a resumable failure resends the same
         * Job with the same request_id; a resumable job with different inputs blocks; otherwise a
         * new Job is offered for confirmation.
         */
        void confirm() {
            if (!active()) return;
            Job job = previous();
            if (job != null && job.pending) return;
            String value = prompt.getText().toString().trim();
            if (value.length() < 8) {
                prompt.setError("请至少输入 8 个字的创作要求");
                prompt.requestFocus();
                return;
            }
            boolean search = online.isChecked();
            WorldbookNativeUi.hide(screen.a, prompt);
            if (job != null && job.matches(value, selected, search)) {
                if (job.result != null) {
                    previewResult(job.result);
                    return;
                }
                if (job.retry) {
                    request(job);
                    return;
                }
            }
            // An unconfirmed request may only be resumed with identical inputs, to avoid double charging
            if (job != null && job.retry) {
                status.setText("上次请求尚未确认。为避免重复扣费，请恢复原要求、服务商和联网选项后继续上次请求。");
                return;
            }
            JSONObject provider = providers.get(selected);
            // Built before the dialog so its request_id is fixed; cancelling simply drops it.
            Job next = new Job(session, value, selected, search);
            new AlertDialog.Builder(screen.a)
                    .setTitle("确认生成草稿")
                    .setMessage(provider.optString("name") + " · " + provider.optString("model")
                            + "\n\n" + rate.getText())
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认生成", (dialog, which) -> request(next))
                    .show();
        }

        /**
         * Stores the job in jobs before posting, replacing any earlier job for this author, and
         * marks it pending with sync so the buttons lock at once. The API client is captured so
         * complete checks the session against the client that sent the request.
         */
        void request(Job job) {
            if (!active() || job.pending) return;
            jobs.put(author, job);
            job.pending = true;
            job.message = "正在生成草稿，请勿重复提交…";
            job.observe(this);
            sync();
            NativeApiClient api = screen.api;
            api.post(ASSIST, job.payload, response ->
                    complete(api, job, response));
        }

        /**
         * Static so it works after the Flow is gone. pending is cleared first, so a response that
         * arrives after a session change still leaves the job free to be submitted again.
         */
        static void complete(NativeApiClient api, Job job, NativeApiClient.Response response) {
            job.pending = false;
            // After a session change the response is dropped: no result or message is stored.
            if (!WorldbookNativeUi.sameSession(api, job.session)) return;
            if (WorldbookNativeUi.good(response, response.data.optJSONObject("draft"))) {
                job.result = response.data;
                job.retry = false;
                job.message = "草稿已生成，可预览后再导入。";
            } else {
                String code = WorldbookNativeUi.getText(response.data, "code");
                // Network failures, timeouts and busy/in-progress states may be resumed with the same request id
                job.retry = response.status <= 0 || response.status == 408
                        || response.status == 504 || (response.status >= 500 && code.isEmpty())
                        || code.equals("creation_in_progress")
                        || code.equals("creation_account_busy")
                        || (response.status == 402
                        && response.message("").contains("继续结算"));
                job.message = response.message("暂未确认生成结果")
                        + (job.retry ? "。继续上次请求不会重复调用已完成的生成。" : "");
            }
            Flow flow = job.observer.get();
            // Only the Flow still tracking this exact job is refreshed; if a newer job replaced
            // it, previous() returns that one and this update is skipped.
            if (flow != null && flow.active() && flow.previous() == job) {
                flow.sync();
                if (job.result != null) flow.previewResult(job.result);
            }
        }

        /**
         * Builds the cost line from model_hundredths, search_calls and search_hundredths in the
         * response; back returns to form, which refills itself from the stored job.
         */
        void previewResult(JSONObject source) {
            preview(source.optJSONObject("draft"), "预览 AI 草稿",
                    source.optString("model", "AI 创作") + " · 模型 "
                            + WorldbookNativeUi.amount(source.optInt("model_hundredths"))
                            + " 星灵币 · 联网 " + source.optInt("search_calls") + " 次，"
                            + WorldbookNativeUi.amount(source.optInt("search_hundredths")) + " 星灵币",
                    this::form);
        }

        /**
         * Validates the draft before showing anything beyond the back button; an invalid draft
         * shows a note and offers no import.
         */
        void preview(JSONObject draft, String title, String cost, Runnable back) {
            panel.reset(title);
            WorldbookNativeUi.add(panel.body, WorldbookNativeUi.button(screen.a, panel.p,
                    "返回选择", false, back), 0);
            Map<String, JSONObject> chapters = readChapters(draft);
            if (chapters == null) {
                WorldbookNativeUi.note(panel.body, panel.p,
                        "这份草稿不完整，未导入。原有内容未修改。", 8);
                return;
            }
            WorldbookNativeUi.heading(panel.body, panel.p, WorldbookNativeUi.getText(draft, "title"), 16);
            WorldbookNativeUi.note(panel.body, panel.p, cost, 4);
            WorldbookNativeUi.add(panel.body, WorldbookNativeUi.button(screen.a, panel.p,
                    "导入到编辑器", true, () -> {
                        if (!active()) return;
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
            if (!premise.isEmpty()) WorldbookNativeUi.note(panel.body, panel.p, premise, 8);
            // An empty cast marks an older outline-only template, and the note tells the user what
            // to fill in after import.
            JSONArray cast = WorldbookNativeUi.list(draft.optJSONObject("story"), "cast");
            WorldbookNativeUi.note(panel.body, panel.p,
                    cast.length() > 0
                            ? "参与角色 · " + cast.length() + " 位"
                            : "此旧模板只有故事提纲；导入后请补齐四位角色、开场和章节条件。", 8);
            WorldbookNativeUi.heading(panel.body, panel.p, "章节与分支 · " + chapters.size() + " 章", 16);
            // Chapters appear in draft order, and the node whose id equals draft.start is labelled
            // as the opening.
            for (JSONObject node : chapters.values()) {
                WorldbookNativeUi.heading(panel.body, panel.p,
                        WorldbookNativeUi.getText(node, "title")
                                + (WorldbookNativeUi.getText(node, "id").equals(
                                WorldbookNativeUi.getText(draft, "start")) ? " · 开篇" : ""), 12);
                String time = WorldbookNativeUi.getText(node, "time");
                String ending = WorldbookNativeUi.getText(node, "ending");
                if (!time.isEmpty()) WorldbookNativeUi.note(panel.body, panel.p, time, 4);
                WorldbookNativeUi.note(panel.body, panel.p, WorldbookNativeUi.getText(node, "body"), 4);
                JSONArray choices = WorldbookNativeUi.list(node, "choices");
                for (int i = 0; i < choices.length(); i++) {
                    JSONObject choice = choices.optJSONObject(i);
                    // Each choice target is looked up in chapters; readChapters has already
                    // checked that every next id exists.
                    WorldbookNativeUi.note(panel.body, panel.p,
                            WorldbookNativeUi.getText(choice, "label") + " → "
                                    + WorldbookNativeUi.getText(
                                    chapters.get(WorldbookNativeUi.getText(choice, "next")),
                                    "title"), 4);
                }
                if (!ending.isEmpty()) WorldbookNativeUi.note(panel.body, panel.p,
                        "结局 · " + ending, 4);
            }
        }

        /**
         * Re-checks active because the replace dialog can be confirmed after the session changed;
         * the panel is dismissed before the editor receives the draft.
         */
        void apply(JSONObject draft) {
            if (!active()) return;
            panel.dismiss();
            author.importDraft(draft);
            screen.toast("草稿已导入，尚未保存");
        }
    }

    // Returns the chapters keyed by id, or null when the draft is incomplete or inconsistent
    private static Map<String, JSONObject> readChapters(JSONObject draft) {
        if (draft == null
                || WorldbookNativeUi.getText(draft, "title").isEmpty()) return null;
        // A missing format is accepted; any other value besides chapters-v1 rejects the draft.
        String format = WorldbookNativeUi.getText(draft, "format");
        if (!format.isEmpty() && !format.equals("chapters-v1")) return null;
        JSONArray nodes = WorldbookNativeUi.list(draft, "nodes");
        // Between 2 and 120 nodes inclusive.
        if (nodes.length() < 2 || nodes.length() > 120) return null;
        Map<String, JSONObject> chapters = new LinkedHashMap<>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            String id = WorldbookNativeUi.getText(node, "id");
            // Map.put returning a prior value means the id was already seen, so a duplicate id
            // rejects the whole draft.
            if (id.isEmpty()
                    || WorldbookNativeUi.getText(node, "title").isEmpty()
                    || WorldbookNativeUi.getText(node, "body").isEmpty()
                    || chapters.put(id, node) != null) return null;
        }
        // The start id must name one of the collected chapters.
        if (!chapters.containsKey(WorldbookNativeUi.getText(draft, "start"))) return null;
        for (JSONObject node : chapters.values()) {
            JSONArray choices = WorldbookNativeUi.list(node, "choices");
            // At most six choices per chapter, each needing a non-empty label and a next id that
            // names an existing chapter.
            if (choices.length() > 6) return null;
            for (int i = 0; i < choices.length(); i++) {
                JSONObject choice = choices.optJSONObject(i);
                if (!chapters.containsKey(WorldbookNativeUi.getText(choice, "next"))
                        || WorldbookNativeUi.getText(choice, "label").isEmpty()) return null;
            }
        }
        return chapters;
    }
}
