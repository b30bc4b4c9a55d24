/*
 * Adds a "creation start" card to an authoring screen with two routes to a story-world draft:
 * browse and preview server templates, or send a prompt to an AI assist endpoint and preview the
 * generated draft. Either draft can then be imported into the author's editor. Each button press
 * builds a Flow tied to the screen stamp and login session, and every async callback checks
 * active() so that stale results are dropped. AI requests are kept per author as Jobs in a static
 * map, so a pending or unconfirmed request outlives its panel. A later Flow for the same session
 * picks that Job up again and restores its choices.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

final class WorldbookCreation {
  private static final String TEMPLATES = "/api/story-worlds/creation/templates";
  private static final String ASSIST = "/api/story-worlds/creation/assist";
  /**
   * Holds at most one Job per author, because request() replaces the entry. The keys are weakly
   * held, so an entry disappears once its author object is no longer reachable. previous() ignores
   * a stored Job whose session differs from the Flow's session.
   */
  private static final WeakHashMap<NativeStoryWorldAuthor, Job> jobs = new WeakHashMap<>();

  private WorldbookCreation() {}

  /**
   * Appends the card to screen.body. Each press starts a fresh Flow, so widget state such as the
   * selected provider is per press, while request state lives in the shared jobs map.
   */
  static void attach(final NativeStoryWorldAuthor author, final NativeStoryWorld.Screen screen) {
    var box = WorldbookNativeUi.col(screen.a);
    WorldbookNativeUi.pad(box, 12, 12);
    box.setBackground(
        WorldbookNativeUi.shape(screen.a, screen.p.panel, screen.p.edge, 16));
    WorldbookNativeUi.heading(box, screen.p, "创作起点", 0);
    WorldbookNativeUi.note(box, screen.p, "用模板开篇，或用 AI 生成可编辑的剧情草稿。", 4);
    WorldbookNativeUi.add(
        box,
        WorldbookNativeUi.button(
            screen.a,
            screen.p,
            "选择世界书模板",
            false,
            () -> new Flow(author, screen).templates()),
        8);
    WorldbookNativeUi.add(
        box,
        WorldbookNativeUi.button(
            screen.a,
            screen.p,
            "AI 辅助创作",
            false,
            () -> new Flow(author, screen).assist()),
        8);
    WorldbookNativeUi.add(screen.body, box, 8);
  }

  /**
   * Represents one AI assist request. The payload is built once, including its random request_id,
   * so calling request() again on the same Job resends an identical body.
   */
  private static final class Job {
    final String session;
    final JSONObject payload;
    /**
     * Weak so that a finished job does not keep a closed Flow alive. complete() updates whichever
     * Flow observed the job last.
     */
    WeakReference<Flow> observer = new WeakReference<>(null);
    /**
     * True from request() until complete() runs, and sync() locks the form while it is set. retry
     * marks an outcome that was not confirmed, result holds the full successful response data, and
     * message is what sync() shows in the status line.
     */
    boolean pending;
    boolean retry;
    JSONObject result;
    String message = "";

    Job(final String session, final String prompt, final String provider, final boolean search) {
      this.session = session;
      this.payload =
          NativeStoryWorld.json(
              "request_id",
              UUID.randomUUID().toString().replace("-", ""),
              "prompt",
              prompt,
              "provider",
              provider,
              "search",
              search);
    }

    void observe(final Flow flow) {
      observer = new WeakReference<>(flow);
    }

    /**
     * Compares only the three user choices, not request_id. confirm() uses this to decide whether
     * the stored Job can be reused instead of creating a new one.
     */
    boolean matches(final String prompt, final String provider, final boolean search) {
      return prompt.equals(WorldbookNativeUi.getText(payload, "prompt"))
          && provider.equals(WorldbookNativeUi.getText(payload, "provider"))
          && search == payload.optBoolean("search");
    }
  }

  private static final class Flow {
    final NativeStoryWorldAuthor author;
    final NativeStoryWorld.Screen screen;
    final String session;
    /**
     * Captured at construction and compared by current(), so a Flow created for an earlier screen
     * state counts as stale.
     */
    final int stamp;
    final Map<String, JSONObject> providers = new LinkedHashMap<>();
    final ArrayList<Button> selections = new ArrayList<>();
    WorldbookNativeUi.Panel panel;
    JSONObject options;
    EditText prompt;
    Switch online;
    TextView rate;
    TextView status;
    Button previewLast;
    Button submit;
    String selected = "";

    Flow(final NativeStoryWorldAuthor author, final NativeStoryWorld.Screen screen) {
      this.author = author;
      this.screen = screen;
      this.session = screen.api.worldbookSessionKey();
      this.stamp = screen.stamp;
    }

    boolean current() {
      return screen.current(stamp) && WorldbookNativeUi.sameSession(screen.api, session);
    }

    /**
     * Has a side effect: a panel that is still open but no longer current is dismissed. Because of
     * this, every callback guarded by active() also closes panels whose login has changed.
     */
    boolean active() {
      if (panel == null || !panel.active()) return false;
      if (current()) return true;
      panel.dismiss();
      return false;
    }

    /**
     * Refuses to open any panel when the Flow is already stale, showing a toast instead.
     */
    boolean start(final String title) {
      if (!current()) {
        screen.toast("请登录后再使用世界书创作。");
        return false;
      }
      panel = new WorldbookNativeUi.Panel(screen.a, title);
      panel.show();
      return true;
    }

    void templates() {
      if (start("世界书模板")) listTemplates();
    }

    void listTemplates() {
      panel.reset("世界书模板");
      WorldbookNativeUi.note(panel.body, panel.p, "正在读取模板…", 4);
      screen.api.get(
          TEMPLATES,
          response -> {
            // The response arrives asynchronously, and by then the panel may be closed or the
            // session switched.
            if (!active()) return;
            panel.reset("世界书模板");
            var templates = response.data.optJSONArray("templates");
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
              final var template = templates.optJSONObject(i);
              final var id = WorldbookNativeUi.getText(template, "id");
              // Entries without an id are skipped because the id is needed to build the detail
              // URL.
              if (id.isEmpty()) continue;
              WorldbookNativeUi.add(
                  panel.body,
                  WorldbookNativeUi.button(
                      screen.a,
                      panel.p,
                      template.optString("title", "模板"),
                      false,
                      () -> template(id)),
                  12);
              WorldbookNativeUi.note(
                  panel.body, panel.p, WorldbookNativeUi.getText(template, "description"), 4);
            }
          });
    }

    void template(final String id) {
      if (!active()) return;
      panel.reset("预览模板");
      WorldbookNativeUi.note(panel.body, panel.p, "正在读取模板内容…", 4);
      screen.api.get(
          TEMPLATES + "/" + Uri.encode(id),
          response -> {
            if (!active()) return;
            var draft = response.data.optJSONObject("draft");
            if (WorldbookNativeUi.good(response, draft)) {
              // The back action returns to the template list rather than closing the panel.
              preview(draft, "预览模板", "模板不扣费 · 可在导入后修改", this::listTemplates);
            } else {
              panel.reset("预览模板");
              panel.inlineRetry(response.message("读取模板失败"), () -> template(id));
              WorldbookNativeUi.add(
                  panel.body,
                  WorldbookNativeUi.button(
                      screen.a, panel.p, "返回模板列表", false, this::listTemplates),
                  8);
            }
          });
    }

    void assist() {
      if (start("AI 辅助创作")) options();
    }

    void options() {
      panel.reset("AI 辅助创作");
      WorldbookNativeUi.note(panel.body, panel.p, "正在核对创作服务和费率…", 4);
      screen.api.get(
          ASSIST,
          response -> {
            if (!active()) return;
            // Both parts are required because form() and sync() dereference the search object
            // without a null check.
            if (WorldbookNativeUi.good(response, response.data.optJSONArray("providers"))
                && response.data.optJSONObject("search") != null) {
              // Kept on the Flow, since form() and sync() both read it later.
              options = response.data;
              form();
            } else {
              panel.reset("AI 辅助创作");
              panel.inlineRetry(response.message("读取创作配置失败"), this::options);
            }
          });
    }

    /**
     * Returns the author's stored Job only when it belongs to this Flow's session, so a request
     * made under another login is invisible here.
     */
    Job previous() {
      final var item = jobs.get(author);
      return item != null && session.equals(item.session) ? item : null;
    }

    void form() {
      panel.reset("AI 辅助创作");
      providers.clear();
      selections.clear();
      WorldbookNativeUi.note(panel.body, panel.p, "描述你的世界、主角和剧情走向。生成后先预览，再决定是否导入。", 4);
      final var job = previous();
      // When a Job exists, its provider is restored. Otherwise the server's default_provider is
      // used, with a built-in id as the fallback. The value is validated against the configured
      // providers further down.
      selected = job == null ? options.optString("default_provider", "aliyun") : WorldbookNativeUi.getText(job.payload, "provider");
      final var search = options.optJSONObject("search");
      final var searchReady = search.optBoolean("enabled") && search.optBoolean("available");
      final var configured = WorldbookNativeUi.list(options, "providers");
      WorldbookNativeUi.heading(panel.body, panel.p, "创作服务商", 12);
      for (int i = 0; i < configured.length(); i++) {
        final var provider = configured.optJSONObject(i);
        final var id = WorldbookNativeUi.getText(provider, "id");
        // Only providers marked configured get a button. The button label stays empty here and
        // showRate() fills it in.
        if (id.isEmpty() || !provider.optBoolean("configured")) continue;
        providers.put(id, provider);
        final var button =
            WorldbookNativeUi.button(
                screen.a,
                panel.p,
                "",
                false,
                () -> {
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
      // LinkedHashMap keeps the server order, so a restored or default provider that is
      // unavailable falls back to the first configured entry in that order.
      if (!providers.containsKey(selected)) selected = providers.keySet().iterator().next();
      WorldbookNativeUi.heading(panel.body, panel.p, "创作要求", 16);
      prompt =
          NativeStoryWorld.edit(
              screen.a,
              panel.p,
              "例如：写一个海底都市故事，主角寻找失落的航线，结局根据选择变化。",
              4,
              true);
      prompt.setContentDescription("创作要求，8 到 3000 个字");
      // Caps input at 3000 characters. The 8-character minimum is enforced separately in
      // confirm().
      prompt.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3_000)});
      if (job != null) prompt.setText(WorldbookNativeUi.getText(job.payload, "prompt"));
      WorldbookNativeUi.add(panel.body, prompt, 8);
      online = new Switch(screen.a);
      online.setText("本次使用联网搜索");
      online.setTextColor(panel.p.text);
      online.setMinHeight(WorldbookNativeUi.dp(screen.a, 48));
      // The switch is checked only when search is ready, and, if a Job is being restored, only
      // when that Job had search turned on.
      online.setChecked(searchReady && (job == null || job.payload.optBoolean("search")));
      online.setEnabled(searchReady);
      WorldbookNativeUi.add(panel.body, online, 8);
      // Distinguishes search that is available but turned off by the user from search the platform
      // does not offer at all.
      if (!searchReady) {
        WorldbookNativeUi.note(
            panel.body,
            panel.p,
            search.optBoolean("available")
                ? "你的联网搜索已关闭，可在 MCP 插件设置打开。"
                : "平台暂未开放联网搜索，可继续离线创作。",
            4);
      }
      rate = WorldbookNativeUi.note(panel.body, panel.p, "", 4);
      submit =
          WorldbookNativeUi.button(
              screen.a, panel.p, "生成草稿", true, this::confirm);
      WorldbookNativeUi.add(panel.body, submit, 12);
      previewLast =
          WorldbookNativeUi.button(
              screen.a,
              panel.p,
              "查看上次生成的草稿",
              false,
              () -> {
                final var viewed = previous();
                if (viewed != null && viewed.result != null) previewResult(viewed.result);
              });
      WorldbookNativeUi.add(panel.body, previewLast, 8);
      status = WorldbookNativeUi.note(panel.body, panel.p, "", 4);
      status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
      online.setOnCheckedChangeListener((button, checked) -> showRate());
      // Reattaches the stored Job so that complete() refreshes this form instead of an older Flow.
      if (job != null) job.observe(this);
      showRate();
      // Must run after every widget exists, because sync() touches the prompt, switch, buttons and
      // status without null checks.
      sync();
    }

    /**
     * Pairs buttons with providers by position, which relies on form() adding one button per put
     * in the same loop. The selected button gets a prefix and the selected state.
     */
    void showRate() {
      if (rate == null || !providers.containsKey(selected)) return;
      int index = 0;
      for (final var entry : providers.entrySet()) {
        final var button = selections.get(index++);
        final var selectedItem = selected.equals(entry.getKey());
        final var item = entry.getValue();
        button.setText(
            (selectedItem ? "已选 · " : "") + item.optString("name") + " · " + item.optString("model"));
        button.setSelected(selectedItem);
      }
      final var item = providers.get(selected);
      // search_hundredths is a per-call price in hundredths of the currency, formatted by
      // amount(). When search is off, only model usage is mentioned.
      rate.setText(
          online.isChecked()
              ? "联网搜索 "
                  + WorldbookNativeUi.amount(item.optInt("search_hundredths"))
                  + " 星灵币/次，按服务商确认的实际次数扣费。模型用量另计。"
              : "本次不联网，仅按模型用量计费。");
    }

    /**
     * Derives the whole form state from the stored Job. While it is pending, the prompt, provider
     * buttons, switch and submit button are all disabled.
     */
    void sync() {
      final var job = previous();
      final var pending = job != null && job.pending;
      prompt.setEnabled(!pending);
      for (final var button : selections) button.setEnabled(!pending);
      final var search = options.optJSONObject("search");
      // Even when not pending, the switch is re-enabled only if search is both enabled and
      // available.
      online.setEnabled(!pending && search.optBoolean("enabled") && search.optBoolean("available"));
      submit.setEnabled(!pending);
      // Shows three states: pending, "continue last request" when the Job is marked retry, and a
      // plain generate label otherwise.
      submit.setText(
          pending
              ? "正在生成…"
              : job != null && job.retry ? "继续上次请求" : "生成草稿");
      previewLast.setVisibility(job == null || job.result == null ? View.GONE : View.VISIBLE);
      // The status line is only overwritten when the Job has a message, so an empty message leaves
      // the earlier text in place.
      if (job != null && !job.message.isEmpty()) status.setText(job.message);
    }

    void confirm() {
      if (!active()) return;
      final var active = previous();
      // Ignores taps while a request is in flight.
      if (active != null && active.pending) return;
      final var text = prompt.getText().toString().trim();
      // The length check uses the trimmed text, so "  abc  " counts as 3 characters and is
      // rejected.
      if (text.length() < 8) {
        prompt.setError("请至少输入 8 个字的创作要求");
        prompt.requestFocus();
        return;
      }
      final var searchOn = online.isChecked();
      WorldbookNativeUi.hide(screen.a, prompt);
      // When the inputs match the stored Job, it either shows the cached result without sending
      // anything, or resends the same Job with the same request_id if its outcome was unconfirmed.
      if (active != null && active.matches(text, selected, searchOn)) {
        if (active.result != null) {
          previewResult(active.result);
          return;
        }
        if (active.retry) {
          request(active);
          return;
        }
      }
      // An unconfirmed Job with different inputs blocks new requests until the user restores the
      // original prompt, provider and search choice.
      if (active != null && active.retry) {
        status.setText("上次请求尚未确认。为避免重复扣费，请恢复原要求、服务商和联网选项后继续上次请求。");
        return;
      }
      final var provider = providers.get(selected);
      // The Job is created before confirmation but only stored by request(), so cancelling the
      // dialog leaves any previous Job untouched.
      final var job = new Job(session, text, selected, searchOn);
      screen.showAlert(
          screen
              .alert()
              .setTitle("确认生成草稿")
              .setMessage(
                  provider.optString("name")
                      + " · "
                      + provider.optString("model")
                      + "\n\n"
                      + rate.getText())
              .setNegativeButton("取消", null)
              .setPositiveButton("确认生成", (dialog, which) -> request(job))
              .create());
    }

    /**
     * Stores the Job before posting, so a form opened during the request already sees it as
     * pending.
     */
    void request(final Job job) {
      if (!active() || job.pending) return;
      jobs.put(author, job);
      job.pending = true;
      job.message = "正在生成草稿，请勿重复提交…";
      job.observe(this);
      this.sync();
      final var api = screen.api;
      // The client is captured so that complete() checks the session on the same client that sent
      // the request.
      api.post(ASSIST, job.payload, response -> complete(api, job, response));
    }

    /**
     * Static, so the callback does not hold the Flow that started it. It reaches the UI only
     * through job.observer.
     */
    static void complete(
        final NativeApiClient api, final Job job, final NativeApiClient.Response response) {
      // Cleared before the session check, so a Job finishing after a logout does not stay pending.
      job.pending = false;
      // After a session change the response is discarded, and the Job keeps its earlier result,
      // retry flag and message.
      if (!WorldbookNativeUi.sameSession(api, job.session)) return;
      if (WorldbookNativeUi.good(response, response.data.optJSONObject("draft"))) {
        job.result = response.data;
        job.retry = false;
        job.message = "草稿已生成，可预览后再导入。";
      } else {
        final var code = WorldbookNativeUi.getText(response.data, "code");
        // Marks the outcome as unconfirmed for: a non-positive status, 408, 504, any status of 500
        // or above without a code, the two busy codes, or a 402 whose message contains a
        // particular phrase. For example, 503 with no code sets retry, while 500 with a code does
        // not.
        job.retry = response.status <= 0
            || response.status == 408
            || response.status == 504
            || response.status >= 500 && code.isEmpty()
            || code.equals("creation_in_progress")
            || code.equals("creation_account_busy")
            || response.status == 402 && response.message("").contains("继续结算");
        job.message = response.message("暂未确认生成结果") + (job.retry ? "。继续上次请求不会重复调用已完成的生成。" : "");
      }
      final var flow = job.observer.get();
      // Updates the Flow only if it is still active and this Job is still the session's stored
      // Job, not one that replaced it.
      if (flow != null && flow.active() && flow.previous() == job) {
        flow.sync();
        // On success the panel moves straight to the preview.
        if (job.result != null) flow.previewResult(job.result);
      }
    }

    /**
     * The back action rebuilds the form, which restores its inputs from the stored Job.
     */
    void previewResult(final JSONObject result) {
      preview(
          result.optJSONObject("draft"),
          "预览 AI 草稿",
          result.optString("model", "AI 创作")
              + " · 模型 "
              + WorldbookNativeUi.amount(result.optInt("model_hundredths"))
              + " 星灵币 · 联网 "
              + result.optInt("search_calls")
              + " 次，"
              + WorldbookNativeUi.amount(result.optInt("search_hundredths"))
              + " 星灵币",
          this::form);
    }

    void preview(
        final JSONObject draft,
        final String title,
        final String meta,
        final Runnable back) {
      panel.reset(title);
      WorldbookNativeUi.add(
          panel.body,
          WorldbookNativeUi.button(screen.a, panel.p, "返回选择", false, back),
          0);
      // When the draft fails validation, no import button is shown and the editor is left
      // unchanged.
      final var chapters = readChapters(draft);
      if (chapters == null) {
        WorldbookNativeUi.note(panel.body, panel.p, "这份草稿不完整，未导入。原有内容未修改。", 8);
        return;
      }
      WorldbookNativeUi.heading(panel.body, panel.p, WorldbookNativeUi.getText(draft, "title"), 16);
      WorldbookNativeUi.note(panel.body, panel.p, meta, 4);
      WorldbookNativeUi.note(panel.body, panel.p, WorldbookNativeUi.getText(draft, "description"), 8);
      final var premise = WorldbookNativeUi.getText(draft, "premise");
      if (!premise.isEmpty()) WorldbookNativeUi.note(panel.body, panel.p, premise, 8);
      // An empty cast is treated as an outline-only template, and the user is told what must be
      // filled in after import.
      final var cast = WorldbookNativeUi.list(draft.optJSONObject("story"), "cast");
      WorldbookNativeUi.note(
          panel.body,
          panel.p,
          cast.length() > 0
              ? "参与角色 · " + cast.length() + " 位"
              : "此旧模板只有故事提纲；导入后请补齐四位角色、开场和章节条件。",
          8);
      WorldbookNativeUi.heading(panel.body, panel.p, "章节与分支 · " + chapters.size() + " 章", 16);
      for (final var chapter : chapters.values()) {
        WorldbookNativeUi.heading(
            panel.body,
            panel.p,
            WorldbookNativeUi.getText(chapter, "title")
                + (WorldbookNativeUi.getText(chapter, "id").equals(WorldbookNativeUi.getText(draft, "start"))
                    ? " · 开篇"
                    : ""),
            12);
        final var time = WorldbookNativeUi.getText(chapter, "time");
        final var ending = WorldbookNativeUi.getText(chapter, "ending");
        if (!time.isEmpty()) WorldbookNativeUi.note(panel.body, panel.p, time, 4);
        WorldbookNativeUi.note(panel.body, panel.p, WorldbookNativeUi.getText(chapter, "body"), 4);
        final var choices = WorldbookNativeUi.list(chapter, "choices");
        for (int i = 0; i < choices.length(); i++) {
          final var choice = choices.optJSONObject(i);
          WorldbookNativeUi.note(
              panel.body,
              panel.p,
              WorldbookNativeUi.getText(choice, "label")
                  + " → "
                  + WorldbookNativeUi.getText(chapters.get(WorldbookNativeUi.getText(choice, "next")), "title"),
              4);
        }
        if (!ending.isEmpty()) WorldbookNativeUi.note(panel.body, panel.p, "结局 · " + ending, 4);
      }
      WorldbookNativeUi.add(
          panel.body,
          WorldbookNativeUi.button(
              screen.a,
              panel.p,
              "导入到编辑器",
              true,
              () -> {
                if (!active()) return;
                // Asks for confirmation only when the editor holds unsaved work.
                if (author.hasUnsavedDraft()) {
                  new android.app.AlertDialog.Builder(screen.a)
                      .setTitle("替换未保存的草稿？")
                      .setMessage("导入会替换当前编辑器的内容。不会发布世界书。")
                      .setNegativeButton("取消", null)
                      .setPositiveButton("替换草稿", (dialog, which) -> apply(draft))
                      .show();
                } else {
                  apply(draft);
                }
              }),
          16);
    }

    /**
     * Checks active() again because the confirmation dialog can outlive a session change. The
     * panel is dismissed before the draft is imported.
     */
    void apply(final JSONObject draft) {
      if (!active()) return;
      panel.dismiss();
      author.importDraft(draft);
      screen.toast("草稿已导入，尚未保存");
    }
  }

  /**
   * Returns chapters keyed by id in node order, or null when any rule fails. The rules are: a
   * non-empty title; 2 to 120 nodes; each node with an id, title and body; unique ids; a start id
   * that exists; at most 6 choices per node; and each choice with a label and a next id that
   * exists. For example, three valid nodes with one choice pointing to a missing id return null.
   */
  private static Map<String, JSONObject> readChapters(final JSONObject draft) {
    if (draft == null || WorldbookNativeUi.getText(draft, "title").isEmpty()) return null;
    var nodes = WorldbookNativeUi.list(draft, "nodes");
    if (nodes.length() < 2 || nodes.length() > 120) return null;
    final Map<String, JSONObject> chapters = new LinkedHashMap<>();
    for (int i = 0; i < nodes.length(); i++) {
      var node = nodes.optJSONObject(i);
      var id = WorldbookNativeUi.getText(node, "id");
      if (id.isEmpty()
          || WorldbookNativeUi.getText(node, "title").isEmpty()
          || WorldbookNativeUi.getText(node, "body").isEmpty()
          || chapters.put(id, node) != null) return null;
    }
    if (!chapters.containsKey(WorldbookNativeUi.getText(draft, "start"))) return null;
    for (final var node : chapters.values()) {
      final var choices = WorldbookNativeUi.list(node, "choices");
      if (choices.length() > 6) return null;
      for (int i = 0; i < choices.length(); i++) {
        final var choice = choices.optJSONObject(i);
        if (!chapters.containsKey(WorldbookNativeUi.getText(choice, "next"))
            || WorldbookNativeUi.getText(choice, "label").isEmpty()) return null;
      }
    }
    return chapters;
  }
}
