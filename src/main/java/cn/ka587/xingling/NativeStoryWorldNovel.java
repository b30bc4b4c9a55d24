/*
 * Runs the Android screen that imports a novel, uploads its chapters to a server draft in batches,
 * analyses the chapters one at a time, lets the author edit each result and then saves a world
 * book. `draft` mirrors the server's counts (received, expected, completed, analyzing, first),
 * `local` holds chapters not yet uploaded, and `working` is an editable copy of the fetched
 * chapter `original`, with `dirty` tracking unsaved edits. Every request captures `screen.stamp`
 * first, and its callback returns early unless `screen.current(stamp)` still holds, so replies to
 * a replaced screen are dropped. The flow runs enter → read → sync (plus loadProviders) → render,
 * then upload → checkNovel → uploadBatch chain, then startAnalysis → analyzeNext chain, then
 * finish. Failed writes go through recover, which re-syncs before rendering again.
 */
package cn.ka587.xingling;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeStoryWorldNovel {
  private static final String PATH = "/api/story-worlds/novel";
  private static final String SKILL_ID = "worldbook-breakdown";

  private final NativeStoryWorld.Screen screen;
  private final NativeStoryWorldAuthorUi ui;
  private final Runnable manual;
  private final Runnable leave;
  /**
   * Chapters waiting to be uploaded. The constructor and clearLocal each leave one blank entry, so
   * `local.get(localSelected - 1)` in prepare always finds an element.
   */
  private final ArrayList<NativeStoryWorldNovelText.Chapter> local = new ArrayList<>();

  private NativeStoryWorldNovelText.Limits limits;
  /**
   * Server draft state, or null when no draft exists; setDraft is the only writer and resets
   * per-draft state when the id changes.
   */
  private JSONObject draft;
  /**
   * Chapter as last fetched or saved; working is a deep copy that the fields edit in place, and
   * discarding edits copies original again.
   */
  private JSONObject original;
  private JSONObject working;
  private JSONArray providers = new JSONArray();

  private String title = "";
  private String male = "";
  private String female = "";
  private String role = "male";
  private String provider = "platform";
  private String providerError = "";
  private String message = "";
  /**
   * Scroll position captured by remember and handed back to ui.scrollTo on the next render.
   */
  private int offset;
  /**
   * 1-based story start chosen before a draft exists; once a draft exists the server's "first" is
   * used instead.
   */
  private int first = 1;
  private int selected = 1;
  private int localSelected = 1;
  /**
   * 0 when no resumed upload is under way; otherwise the 1-based draft number of local.get(0),
   * which fixes the numbering in shift.
   */
  private int uploadStart;
  private int page;
  private int localPage;
  /**
   * True when local holds the whole book rather than only the remaining chapters, which makes
   * shift return 0.
   */
  private boolean fullTxt;
  private boolean running;
  /**
   * Set by the pause button; analyzeNext checks it only between chapters, so the chapter in flight
   * still finishes.
   */
  private boolean pause;
  /**
   * Set when the last sync failed; render then shows only a refresh control until a sync succeeds.
   */
  private boolean refreshRequired;
  private boolean dirty;
  private ProgressBar progress;
  private TextView progressText;
  private String skillTitle = "";

  NativeStoryWorldNovel(
      NativeStoryWorld.Screen screen,
      NativeStoryWorldAuthorUi ui,
      Runnable manual,
      Runnable leave) {
    this.screen = screen;
    this.ui = ui;
    this.manual = manual;
    this.leave = leave;
    local.add(new NativeStoryWorldNovelText.Chapter());
  }

  /**
   * Counts whitespace-only text as empty, so a blank form plus one blank chapter is not unsaved; a
   * dirty chapter edit always is.
   */
  boolean hasUnsaved() {
    if (dirty || !title.trim().isEmpty() || !male.trim().isEmpty() || !female.trim().isEmpty()) {
      return true;
    }
    for (NativeStoryWorldNovelText.Chapter chapter : local) {
      if (!chapter.source.trim().isEmpty() || !chapter.title.trim().isEmpty()) return true;
    }
    return false;
  }

  /**
   * The header's manual action saves the scroll position before running manual; the first read
   * also loads providers and focuses chapter 1.
   */
  void enter() {
    ui.screen(
        "导入原作，让 AI 按时间线拆解成可选择的故事。",
        true,
        0,
        () -> {
          remember();
          manual.run();
        },
        leave);
    read(true, 1);
  }

  private String path() {
    // Needs a non-null draft; the id is URI-encoded so it stays one path segment.
    return PATH + "/" + Uri.encode(draft.optString("id"));
  }

  private String chapterPath(int number) {
    return path() + "/chapters/" + number;
  }

  private int received() {
    return draft == null ? 0 : draft.optInt("received");
  }

  /**
   * Unlike received and pending, expected and completed assume a draft is present.
   */
  private int expected() {
    return draft.optInt("expected");
  }

  private int completed() {
    return draft.optInt("completed");
  }

  private boolean pending() {
    return draft != null && draft.optBoolean("analyzing");
  }

  /**
   * Zero-based picker page for a 1-based chapter: with batch 20, chapter 20 gives 19/20 = 0 and
   * chapter 21 gives 20/20 = 1.
   */
  private int pageFor(int number) {
    return (number - 1) / limits.batch;
  }

  /**
   * Number of draft chapters that come before local.get(0). With no draft or a whole TXT it is 0;
   * during a pinned resume it is uploadStart - 1; otherwise it is received(). For example,
   * received 30 and uploadStart 0 gives 30, so the first local chapter is shown as chapter 31.
   */
  private int shift() {
    return draft == null || fullTxt
        ? 0
        : uploadStart > 0 ? uploadStart - 1 : received();
  }

  /**
   * Deep copy by serialising and reparsing, so edits to the copy never reach the source object;
   * the checked JSONException is rethrown unchecked.
   */
  private static JSONObject copy(JSONObject value) {
    try {
      return new JSONObject(value.toString());
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  private static String coins(long value) {
    // Converts hundredths to a two-decimal string, e.g. 1234 → "12.34"; Locale.ROOT keeps the
    // decimal point a dot.
    return String.format(Locale.ROOT, "%.2f", value / 100.0);
  }

  private void setDraft(JSONObject value) {
    // The reset runs only when replacing an existing draft with a different id or with null; going
    // from no draft to a new one keeps the local chapters and the form.
    if (draft != null && (value == null || !draft.optString("id").equals(value.optString("id")))) {
      dirty = false;
      working = null;
      original = null;
      selected = 1;
      page = 0;
      // Local text from a resumed upload belongs to the old draft, so it is dropped.
      if (uploadStart > 0) clearLocal();
    }
    draft = value;
  }

  /**
   * Marks the chapter clean and moves the picker to the page that contains it.
   */
  private void setChapter(JSONObject value, int number) {
    original = value;
    working = copy(value);
    dirty = false;
    selected = number;
    page = pageFor(number);
  }

  private void clearLocal() {
    local.clear();
    local.add(new NativeStoryWorldNovelText.Chapter());
    localSelected = 1;
    localPage = 0;
    uploadStart = 0;
    fullTxt = false;
  }

  /**
   * Stored in message as well, because render rebuilds the view and shows message again.
   */
  private void report(String value) {
    message = value;
    screen.error(value);
  }

  private void remember() {
    offset = ui.offset();
    screen.hideKeys(screen.root);
  }

  private boolean allowSwitch() {
    if (!dirty) return true;
    report("请先保存本章修改，或放弃修改后再继续。");
    return false;
  }

  /**
   * Walks the view tree and toggles only EditText fields; buttons stay enabled, and read relies on
   * screen.busy to ignore repeated taps.
   */
  private void formEnabled(View view, boolean enabled) {
    if (view instanceof EditText) {
      view.setEnabled(enabled);
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        formEnabled(group.getChildAt(index), enabled);
      }
    }
  }

  private void busy(boolean value) {
    screen.busy = value;
    formEnabled(screen.body, !value);
  }

  /**
   * A negative focus keeps the current scroll by saving it first. When configRequired is set the
   * dirty check is skipped and providers are reloaded. Success and failure both end in render.
   */
  private void read(boolean configRequired, int focus) {
    if (screen.busy) return;
    if (focus < 0) remember();
    if (!configRequired && !allowSwitch()) return;
    busy(true);
    report("正在读取小说规则和草稿…");
    int stamp = screen.stamp;
    sync(
        stamp,
        () -> {
          if (configRequired) {
            loadProviders(stamp, () -> render(focus, false, false));
          } else {
            render(focus, false, false);
          }
        },
        () -> render(focus, false, false),
        null);
  }

  /**
   * Loads limits, skill and draft from PATH. Missing or failed limits set refreshRequired and run
   * failure. When messageOverride comes from recover, the sync outcome is appended to that message
   * instead of replacing it.
   */
  private void sync(int stamp, Runnable success, Runnable failure, String messageOverride) {
    screen.api.get(
        PATH,
        response -> {
          if (!screen.current(stamp)) return;
          JSONObject value = response.data.optJSONObject("limits");
          try {
            if (!response.isSuccessful() || value == null) {
              throw new IllegalArgumentException(response.message("无法读取小说导入规则。"));
            }
            limits = new NativeStoryWorldNovelText.Limits(
                value.optInt("chapter"),
                value.optInt("total"),
                value.optInt("chapters"),
                value.optInt("batch"));
          } catch (IllegalArgumentException error) {
            refreshRequired = true;
            report(messageOverride == null ? error.getMessage() : messageOverride + " 进度未能刷新，请先刷新再继续。");
            failure.run();
            return;
          }
          JSONObject skill = response.data.optJSONObject("skill");
          // The skill title is shown only when the server's skill has the expected id; otherwise
          // generic headings are used.
          skillTitle = skill != null && SKILL_ID.equals(skill.optString("id"))
              ? skill.optString("title")
              : "";
          JSONObject next = response.data.optJSONObject("draft");
          // Detects a resumed upload whose last batch the server already stored, for example
          // received 50 of expected 50 after a lost reply, so the local copy and the form can be
          // discarded.
          boolean alreadyDone = uploadStart > 0
              && draft != null
              && next != null
              && draft.optString("id").equals(next.optString("id"))
              && next.optInt("received") == next.optInt("expected");
          setDraft(next);
          refreshRequired = false;
          if (alreadyDone) {
            clearLocal();
            male = female = title = "";
            report("服务器已确认原文上传完成，请核对章节后再开始分析。");
          } else {
            report(messageOverride == null
                ? (pending() ? "服务器仍在处理本章，完成后刷新进度。" : "")
                : messageOverride + (pending() ? " 服务器仍在处理本章，请稍后刷新。" : " 已同步服务器进度。"));
          }
          // A chapter is fetched only when every chapter is received, no book is saved and there
          // are no unsaved edits; otherwise render runs directly.
          if (draft == null || received() != expected() || draft.optJSONObject("book") != null || dirty) {
            success.run();
          } else {
            // Clamps the selection to the received range, e.g. selected 50 with received 40 gives
            // 40; without a working chapter yet, the story start chapter is loaded.
            int active = Math.max(1, Math.min(selected, received()));
            // success is passed as both callbacks, so the screen renders even if the chapter read
            // fails.
            fetchChapter(stamp, working == null ? draft.optInt("first", 1) : active, success, success);
          }
        });
  }

  /**
   * On failure the previous provider list is kept and only an error note is set; done runs in both
   * cases.
   */
  private void loadProviders(int stamp, Runnable done) {
    screen.api.get(
        PATH + "/providers",
        response -> {
          if (!screen.current(stamp)) return;
          JSONArray next = response.data.optJSONArray("items");
          if (response.isSuccessful() && next != null) {
            providers = next;
            providerError = "";
          } else {
            providerError = "暂时无法读取已保存的自定义服务商，可以继续使用平台默认服务商。";
          }
          done.run();
        });
  }

  private void fetchChapter(int stamp, int number, Runnable done, Runnable failure) {
    screen.api.get(
        chapterPath(number),
        response -> {
          if (!screen.current(stamp)) return;
          JSONObject value = response.data.optJSONObject("chapter");
          if (response.isSuccessful() && value != null) {
            setChapter(value, number);
            done.run();
          } else {
            report(response.message("未能读取第 " + number + " 章，请重试。"));
            failure.run();
          }
        });
  }

  /**
   * Stops the analysis loop, then re-syncs so the screen shows the server's real progress together
   * with the failure message.
   */
  private void recover(int stamp, NativeApiClient.Response response, String fallback) {
    running = false;
    pause = false;
    String message = response.message(fallback);
    sync(stamp, () -> render(-1, false, false), () -> render(-1, false, false), message);
  }

  /**
   * Rebuilds the whole body. keepChapters scrolls to the editor, keepChapterList scrolls to the
   * picker; otherwise the saved offset is restored.
   */
  private void render(int scroll, boolean keepChapters, boolean keepChapterList) {
    ui.screen("导入原作，让 AI 按时间线拆解成可选择的故事。", true, scroll,
        () -> { remember(); manual.run(); }, leave);
    progress = null;
    progressText = null;
    report(message);
    if (limits == null || refreshRequired) {
      LinearLayout section = ui.section("小说草稿", "先同步服务器进度，再继续上传或分析。已保存的章节不会丢失。");
      section.addView(ui.control(uploadStart > 0 ? "刷新上传进度" : "刷新草稿", true, () -> read(true, -1)));
      screen.gap(screen.body, section, 14);
      return;
    }
    // During analysis only progress and a pause button are shown. The button is created with a
    // no-op action because its listener disables the button itself. screen.busy is set directly so
    // that reads are ignored while the loop runs.
    if (running) {
      screen.gap(screen.body, analysisProgress(), 14);
      Button pauseButton = ui.control("本章结束后暂停", false, () -> {});
      screen.gap(screen.body, pauseButton, 0);
      pauseButton.setOnClickListener(view -> {
        pause = true;
        pauseButton.setEnabled(false);
        report("当前章完成并结算后暂停。");
      });
      screen.busy = true;
      ui.scrollTo(0, null);
      return;
    }
    JSONObject book = draft == null ? null : draft.optJSONObject("book");
    // Chooses one view: a saved book only opens it, a fully received draft opens the chapter
    // editor, and anything else opens the upload form.
    if (book != null) {
      LinearLayout section = ui.section("小说世界书已保存", NativeStoryWorldAuthorUi.startLabel(draft.optInt("first", 1)));
      section.addView(ui.control("打开已保存的世界书", true, () -> screen.openSavedBook(book)));
      screen.gap(screen.body, section, 14);
    } else if (draft != null && received() >= expected()) {
      editor(keepChapters, keepChapterList);
    } else {
      prepare(keepChapters, keepChapterList);
    }
    if (draft != null) {
      screen.gap(screen.body, ui.control(
          book == null ? "移除小说草稿" : "清理草稿，导入另一本",
          false,
          () -> remove(book != null)), 12);
    }
  }

  /**
   * Builds the upload form. The title, hero and provider fields appear only before a draft exists;
   * the chapter picker and editor number local chapters after the hidden, already received ones.
   */
  private void prepare(boolean keepChapters, boolean keepChapterList) {
    if (draft == null) {
      LinearLayout form = ui.section(
          skillTitle.isEmpty() ? "小说与主角" : skillTitle,
          (skillTitle.isEmpty() ? "" : "按原作顺序生成剧情、任务和选择。")
              + "填写两位主角，用户代入所选角色，绑定的 AI 人设代入另一位。");
      ui.field(form, "书名", 54, false, title, value -> title = value);
      ui.field(form, "男主原名", 48, false, male, value -> male = value);
      ui.field(form, "女主原名", 48, false, female, value -> female = value);
      screen.gap(form, ui.control("用户扮演：" + (role.equals("male") ? "男主" : "女主"),
          false, this::chooseRole), 8);
      screen.gap(form, ui.control("拆解服务商：" + providerName(provider), false, this::chooseProvider), 8);
      ui.help(form, "默认使用平台服务商和管理员默认模型；选择自定义服务商不扣星灵币，上游可能按自己的规则计费。");
      if (!providerError.isEmpty()) {
        ui.help(form, providerError);
        form.addView(ui.control("重新读取服务商", false, () -> read(true, -1)));
      }
      screen.gap(screen.body, form, 14);
    }
    LinearLayout source = ui.section(draft == null ? "导入章节" : "继续上传原文",
        "选择 UTF-8 TXT 或逐章粘贴正文。一章是一个故事段，每章最多 "
            + limits.chapter + " 字；全书最多 " + (limits.total / 10000) + " 万字、"
            + limits.chapters + " 章。");
    ui.unfold(source, "查看 TXT 分章规则",
        "把「第一章」「第 2 回」「Chapter 3」等标题放在单独一行。首个标题前的正文作为序章；无标题时按一章导入。超限会指出章节，不会截断。");
    if (draft != null) {
      ui.help(source, "已保存 " + received() + " / " + expected()
          + " 章。可选择原 TXT 或只包含剩余章节的 TXT，也可粘贴剩下的章节。");
    }
    screen.gap(source, ui.control(draft == null ? "导入 TXT 文件" : "选择 TXT 继续上传", false, this::pickTxt), 8);
    screen.gap(screen.body, source, 14);

    int hidden = shift();
    // The first edit during a resume pins uploadStart to hidden + 1, so the local numbering stays
    // fixed even if a later sync changes received(); e.g. received 30 gives 31.
    Runnable started = () -> {
      if (draft != null && uploadStart == 0) uploadStart = hidden + 1;
    };
    // The start marker is shifted by hidden so it lines up with local indices.
    LinearLayout list = ui.picker(local.size(), localSelected, draft == null
        ? first
        : draft.optInt("first", 1) - hidden, localPage, limits.batch, hidden,
        this::selectLocal, value -> { remember(); localPage = value; render(-1, false, true); });
    Button add = ui.control("添加一章并粘贴", false, () -> {
      started.run();
      local.add(new NativeStoryWorldNovelText.Chapter());
      selectLocal(local.size());
    });
    // Adding is blocked for a whole TXT and once the numbered total reaches the cap; e.g. expected
    // 50, hidden 30 and 20 local chapters disables it.
    add.setEnabled(!fullTxt && local.size() + hidden < (draft == null ? limits.chapters : expected()));
    list.addView(add);
    screen.gap(screen.body, list, 14);

    if (draft == null) {
      screen.gap(screen.body, ui.start(first, localSelected, () -> {
        remember();
        first = localSelected;
        render(-1, false, false);
      }), 14);
    } else {
      screen.gap(screen.body, ui.start(draft.optInt("first", 1), draft.optInt("first", 1), null), 14);
    }
    NativeStoryWorldNovelText.Chapter value = local.get(localSelected - 1);
    int number = localSelected + hidden;
    // A chapter already stored on the server is read-only here; this can happen only when hidden
    // is 0, as with a whole TXT during a resume.
    boolean locked = draft != null && number <= received();
    LinearLayout editor = ui.editor(number, () -> {
      screen.hideKeys(screen.root);
      ui.scrollTo(0, list);
    });
    if (locked) {
      ui.help(editor, "本章已保存在草稿中；续传期间仅可查看，上传完成后可再修改。");
    }
    ui.field(editor, "章节标题", 0, false, value.title, locked, text -> {
      started.run();
      value.title = text;
    });
    ui.field(editor, "章节原文", 0, true, value.source, locked, text -> {
      started.run();
      value.source = text;
    });
    if (!fullTxt && !locked && local.size() > 1) {
      editor.addView(ui.control("移除本章", false, () -> {
        started.run();
        int index = localSelected;
        local.remove(index - 1);
        // Keeps the start marker on the same chapter: removing one before it decrements first, and
        // removing the start chapter itself clamps first, e.g. 5 chapters with first 5 → remove 5
        // → first 4.
        if (draft == null) {
          if (index < first) first--;
          else if (index == first) first = Math.min(first, local.size());
        }
        selectLocal(Math.min(index, local.size()));
      }));
    }
    screen.gap(screen.body, editor, 14);
    screen.gap(screen.body, ui.control(
        draft == null ? "保存草稿并准备分析" : "继续保存剩余章节",
        true,
        this::upload), 8);
    ui.scrollTo(offset, keepChapters ? editor : keepChapterList ? list : null);
  }

  private void selectLocal(int number) {
    remember();
    localSelected = number;
    localPage = pageFor(number);
    render(-1, true, false);
  }

  /**
   * Dialog index 0 maps to "male" and any other index to "female"; a pick re-renders the button
   * label.
   */
  private void chooseRole() {
    remember();
    screen.showAlert(screen.alert()
        .setTitle("用户扮演哪位主角？")
        .setSingleChoiceItems(new String[] {"男主", "女主"}, role.equals("male") ? 0 : 1, (dialog, index) -> {
          role = index == 0 ? "male" : "female";
          dialog.dismiss();
          render(-1, false, false);
        })
        .setNegativeButton("取消", null)
        .create());
  }

  /**
   * An id that is not found in the loaded list (e.g. providers failed to load) gets a label
   * deferring to the server's configuration.
   */
  private String providerName(String id) {
    if (id.equals("platform")) return "平台默认服务商";
    for (int index = 0; index < providers.length(); index++) {
      JSONObject item = providers.optJSONObject(index);
      if (item != null && id.equals(item.optString("id"))) return item.optString("name");
    }
    return "原服务商（以服务器当前配置为准）";
  }

  /**
   * Lists the platform first, then loaded providers, skipping empty or repeated ids and falling
   * back to the id when a name is missing. indexOf returns -1 for an unlisted provider, which
   * leaves nothing checked.
   */
  private void chooseProvider() {
    remember();
    ArrayList<String> ids = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    ids.add("platform");
    names.add(providerName("platform"));
    for (int index = 0; index < providers.length(); index++) {
      JSONObject item = providers.optJSONObject(index);
      if (item == null) continue;
      String id = item.optString("id");
      if (!id.isEmpty() && !ids.contains(id)) {
        ids.add(id);
        names.add(item.optString("name", id));
      }
    }
    screen.showAlert(screen.alert()
        .setTitle("选择拆解服务商")
        .setSingleChoiceItems(names.toArray(new String[0]), ids.indexOf(provider), (dialog, index) -> {
          provider = ids.get(index);
          dialog.dismiss();
          render(-1, false, false);
        })
        .setNegativeButton("取消", null)
        .create());
  }

  /**
   * With a draft, the TXT must contain either all expected chapters or exactly the remaining ones;
   * e.g. expected 50 and received 30 accepts 50 or 20. A whole file pins uploadStart to 1, a
   * remainder to 31.
   */
  private void pickTxt() {
    remember();
    screen.pickNovel(limits, chapters -> {
      boolean whole = draft != null && chapters.size() == expected();
      if (draft != null && !whole && chapters.size() != expected() - received()) {
        report("请选包含全部 " + expected() + " 章或剩余 " + (expected() - received()) + " 章的 TXT。");
        return;
      }
      Runnable apply = () -> {
        local.clear();
        local.addAll(chapters);
        localSelected = 1;
        localPage = 0;
        fullTxt = whole;
        uploadStart = draft == null ? 0 : whole ? 1 : received() + 1;
        if (draft == null) first = 1;
        report("已读取 " + chapters.size() + " 章。保存草稿前不会调用模型。");
        render(-1, false, false);
      };
      // Asks before replacing only when local chapters hold some text.
      if (hasLocalText()) {
        screen.confirm("替换待上传的章节？", "这会替换还没上传的本地文本。", "替换为 TXT", apply);
      } else {
        apply.run();
      }
    });
  }

  private boolean hasLocalText() {
    for (NativeStoryWorldNovelText.Chapter chapter : local) {
      if (!chapter.source.trim().isEmpty() || !chapter.title.trim().isEmpty()) return true;
    }
    return false;
  }

  private void upload() {
    remember();
    int number = shift() + 1;
    // The local chapters must reach exactly the last expected chapter; e.g. received 30 and 20
    // local chapters gives 20 + 31 - 1 = 50.
    if (draft != null && local.size() + number - 1 != expected()) {
      report("还需准备第 " + number + " 至第 " + expected() + " 章的原文。");
      return;
    }
    // A new book needs a title and two hero names that still differ after tidy.
    if (draft == null
        && (title.trim().isEmpty() || male.trim().isEmpty() || female.trim().isEmpty()
            || NativeStoryWorldNovelText.tidy(male).equals(NativeStoryWorldNovelText.tidy(female)))) {
      report("请填写书名和两个不同的主角原名。");
      return;
    }
    busy(true);
    report("正在核对章节字数…");
    int stamp = screen.stamp;
    // resumeHash is the draft's "characters" value only when local starts right after the received
    // chapters; otherwise it is 0. It is passed to checkNovel with the offset number - 1.
    int resumeHash = draft != null && number == received() + 1 ? draft.optInt("characters") : 0;
    // Snapshot of the list, so later changes to local do not alter which chapters are checked; the
    // chapter objects themselves are shared.
    ArrayList<NativeStoryWorldNovelText.Chapter> copy = new ArrayList<>(local);
    screen.checkNovel(limits, copy, number - 1, resumeHash, chapters -> {
      if (!screen.current(stamp)) return;
      // An existing draft skips creation and uploads straight from number.
      if (draft != null) {
        uploadStart = number;
        uploadBatch(stamp, number, chapters, 0);
        return;
      }
      screen.api.post(PATH, NativeStoryWorld.json(
          "title", title,
          "male", male,
          "female", female,
          "player_role", role,
          "provider", provider,
          "count", chapters.size(),
          "first", first), response -> {
        if (!screen.current(stamp)) return;
        JSONObject next = response.data.optJSONObject("draft");
        if (!response.isSuccessful() || next == null) {
          // Keeps local numbered from chapter 1 while recover syncs, since the server may have
          // created the draft anyway.
          uploadStart = 1;
          recover(stamp, response, "未能确认草稿创建，请刷新后继续。");
          return;
        }
        setDraft(next);
        uploadStart = 1;
        fullTxt = true;
        uploadBatch(stamp, 1, chapters, 0);
      });
    }, value -> {
      if (!screen.current(stamp)) return;
      busy(false);
      report(value);
    });
  }

  /**
   * Sends chapters in batch-sized slices, recursing from each reply; index is 0-based in chapters
   * and the server start is start + index. For example, batch 20 and 45 chapters sends starts at
   * offsets 0, 20 and 40, the last carrying 5 chapters.
   */
  private void uploadBatch(int stamp, int start, ArrayList<NativeStoryWorldNovelText.Chapter> chapters, int index) {
    if (index == chapters.size()) {
      // After the last batch the local text and the form are cleared, and the story start chapter
      // is loaded for editing.
      clearLocal();
      male = female = title = "";
      report("草稿已保存，可开始逐章分析。");
      fetchChapter(stamp, draft.optInt("first", 1), () -> render(-1, true, false), () -> render(-1, false, false));
      return;
    }
    JSONArray items = new JSONArray();
    int end = Math.min(chapters.size(), index + limits.batch);
    for (int value = index; value < end; value++) {
      NativeStoryWorldNovelText.Chapter chapter = chapters.get(value);
      items.put(NativeStoryWorld.json("title", chapter.title, "source", chapter.source));
    }
    screen.api.put(path() + "/chapters", NativeStoryWorld.json("start", start + index, "items", items), response -> {
      if (!screen.current(stamp)) return;
      JSONObject next = response.data.optJSONObject("draft");
      if (!response.isSuccessful() || next == null) {
        recover(stamp, response, "未能确认这批章节是否保存，请刷新后继续。");
        return;
      }
      setDraft(next);
      report("正在保存原文 · " + received() + " / " + expected() + " 章");
      uploadBatch(stamp, start, chapters, end);
    });
  }

  /**
   * The billing note depends on the provider stored in the draft setup, with platform assumed when
   * setup or the provider is absent.
   */
  private LinearLayout analysisProgress() {
    JSONObject setup = draft.optJSONObject("setup");
    boolean platform = setup == null || setup.optString("provider", "platform").equals("platform");
    LinearLayout section = ui.section(
        skillTitle.isEmpty() ? "AI 分析进度" : skillTitle + " · 分析进度",
        platform
            ? "平台按每章成功交付时的实际 Tokens 和管理员费率结算。失败或重试不会重复扣费。"
            : "使用已选的自定义服务商，不扣星灵币；请求失败也不会切回平台。");
    ui.help(section, "拆解服务商：" + providerName(setup == null
        ? "platform"
        : setup.optString("provider", "platform")));
    progress = new ProgressBar(screen.a, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(expected());
    progress.setProgressTintList(ColorStateList.valueOf(screen.p.authorButton));
    progress.setContentDescription("章节拆解进度");
    screen.gap(section, progress, 8);
    progressText = NativeStoryWorld.text(screen.a, "", 14, screen.p.authorHelp, false);
    section.addView(progressText);
    refreshProgress();
    return section;
  }

  /**
   * Does nothing unless render has just built the progress views, which it clears first.
   */
  private void refreshProgress() {
    if (progress == null || progressText == null) return;
    progress.setProgress(completed());
    progressText.setText("已分析 " + completed() + " / " + expected() + " 章 · 累计 "
        + coins(draft.optLong("cost_hundredths")) + " 星灵币");
  }

  private void editor(boolean keepChapters, boolean keepChapterList) {
    LinearLayout progressSection = analysisProgress();
    // The analyse and refresh buttons appear only while chapters remain; once done, a save-book
    // button is added below the editor.
    boolean done = completed() == expected();
    if (!done) {
      Button analyze = ui.control(completed() > 0 ? "继续逐章分析" : "开始逐章分析", true, this::startAnalysis);
      // Disabled while the server reports a chapter still analysing.
      analyze.setEnabled(!pending());
      screen.gap(progressSection, analyze, 8);
      screen.gap(progressSection, ui.control("刷新分析进度", false, () -> read(false, -1)), 8);
    }
    screen.gap(screen.body, progressSection, 14);
    LinearLayout list = ui.picker(received(), selected, draft.optInt("first", 1), page,
        limits.batch, 0, this::selectChapter,
        value -> { remember(); page = value; render(-1, false, true); });
    screen.gap(screen.body, list, 14);
    screen.gap(screen.body, ui.start(draft.optInt("first", 1), selected, this::changeStart), 14);
    LinearLayout editor = ui.editor(selected, () -> {
      screen.hideKeys(screen.root);
      ui.scrollTo(0, list);
    });
    // working stays null when the chapter read failed, so only a retry control is shown.
    if (working == null) {
      editor.addView(ui.control("重新读取本章", false, () -> selectChapter(selected)));
    } else {
      editChapter(editor);
    }
    screen.gap(screen.body, editor, 14);
    if (done) screen.gap(screen.body, ui.control("保存世界书", true, this::finish), 8);
    ui.scrollTo(offset, keepChapters ? editor : keepChapterList ? list : null);
  }

  /**
   * Blocked by unsaved edits; a failed read only clears busy and leaves the current view in place.
   */
  private void selectChapter(int number) {
    if (!allowSwitch()) return;
    remember();
    busy(true);
    fetchChapter(screen.stamp, number, () -> { message = ""; render(-1, true, false); }, () -> busy(false));
  }

  /**
   * Unanalysed chapters edit their title and source; analysed chapters edit result fields, choices
   * and, for the last chapter, the ending. The numbers passed to editField are forwarded to
   * ui.field.
   */
  private void editChapter(LinearLayout target) {
    JSONObject result = working.optJSONObject("result");
    if (result == null) {
      editField(target, "章节标题", working, "title", 0, false);
      editField(target, "章节原文", working, "source", 0, true);
    } else {
      JSONObject fee = working.optJSONObject("fee");
      if (fee != null) {
        ui.help(target, fee.optString("kind").equals("custom")
            ? "本章已分析 · 自定义服务商，不扣星灵币"
            : "本章已结算 " + coins(fee.optLong("cost_hundredths")) + " 星灵币 · 输入 "
                + fee.optInt("input_tokens") + " / 输出 " + fee.optInt("output_tokens")
                + " Tokens" + (fee.optBoolean("partial") ? " · 只计可核算部分" : ""));
      }
      editField(target, "章节标题", result, "title", 64, false);
      editField(target, "故事时间", result, "time", 65, false);
      editField(target, "改编剧情", result, "body", 2200, true);
      editField(target, "本章任务", result, "task", 180, true);
      editField(target, "剧情摘要", result, "recap", 400, true);
      JSONArray choices = NativeStoryWorld.array(result, "choices");
      for (int index = 0; index < choices.length(); index++) {
        JSONObject choice = choices.optJSONObject(index);
        if (choice == null) continue;
        ui.heading(target, "剧情选项 " + (index + 1), 16);
        editField(target, "选项文字", choice, "label", 84, false);
        editField(target, "选项结果", choice, "consequence", 180, true);
      }
      if (selected == expected()) {
        editField(target, "结局名称", result, "ending", 72, false);
        editField(target, "结局正文", result, "ending_body", 1000, true);
      }
      ui.unfold(target, "查看原文", working.optString("source"));
    }
    Button save = ui.control("保存本章修改", false, this::saveChapter);
    save.setEnabled(!pending());
    screen.gap(target, save, 8);
    target.addView(ui.control("放弃本章修改", false, () -> {
      remember();
      // Copies original again into a fresh working, dropping all edits.
      setChapter(original, selected);
      report("已放弃本章未保存的修改。");
      render(-1, true, false);
    }));
  }

  /**
   * Writes straight into the given object, which lives inside working, and marks the chapter
   * dirty.
   */
  private void editField(LinearLayout target, String label, JSONObject object, String name, int limit, boolean multiline) {
    ui.field(target, label, limit, multiline, object.optString(name), value -> {
      NativeStoryWorld.put(object, name, value);
      dirty = true;
    });
  }

  /**
   * An analysed chapter sends its whole result; an unanalysed one is validated against the limits
   * first, and a validation error stops the save.
   */
  private void saveChapter() {
    if (!dirty) {
      report("本章没有未保存的修改。");
      return;
    }
    JSONObject result = working.optJSONObject("result");
    JSONObject body;
    if (result != null) {
      body = NativeStoryWorld.json("result", result);
    } else {
      try {
        NativeStoryWorldNovelText.Chapter value = NativeStoryWorldNovelText.validate(
            new NativeStoryWorldNovelText.Chapter(working.optString("title"), working.optString("source")),
            limits,
            selected);
        body = NativeStoryWorld.json("title", value.title, "source", value.source);
      } catch (IllegalArgumentException error) {
        report(error.getMessage());
        return;
      }
    }
    remember();
    busy(true);
    int stamp = screen.stamp;
    // The chapter number is captured so the reply is applied to the chapter that was sent.
    int number = selected;
    screen.api.put(chapterPath(number), body, response -> {
      if (!screen.current(stamp)) return;
      JSONObject saved = response.data.optJSONObject("chapter");
      JSONObject nextDraft = response.data.optJSONObject("draft");
      if (response.isSuccessful() && saved != null && nextDraft != null) {
        setDraft(nextDraft);
        setChapter(saved, number);
        report("第 " + number + " 章已保存。");
        render(-1, true, false);
      } else {
        busy(false);
        report(response.message("未能保存本章，请检查内容后重试。"));
      }
    });
  }

  /**
   * Makes the selected chapter the story start on the server and re-renders with the returned
   * draft.
   */
  private void changeStart() {
    remember();
    busy(true);
    int stamp = screen.stamp;
    int start = selected;
    screen.api.put(path() + "/start", NativeStoryWorld.json("first", start), response -> {
      if (!screen.current(stamp)) return;
      JSONObject next = response.data.optJSONObject("draft");
      if (response.isSuccessful() && next != null) {
        setDraft(next);
        report(NativeStoryWorldAuthorUi.startLabel(start));
        render(-1, false, false);
      } else {
        busy(false);
        report(response.message("未能保存故事起点，请重试。"));
      }
    });
  }

  /**
   * Refuses while edits are unsaved; render shows the progress view before the first request goes
   * out.
   */
  private void startAnalysis() {
    if (!allowSwitch()) return;
    remember();
    running = true;
    pause = false;
    render(-1, false, false);
    analyzeNext(screen.stamp);
  }

  /**
   * Each step analyses chapter completed() + 1 and stops on pause or when every chapter is done. A
   * reply that is missing data or reports completed below the requested number is passed to
   * recover.
   */
  private void analyzeNext(int stamp) {
    if (pause || completed() >= expected()) {
      running = false;
      pause = false;
      message = completed() == expected()
          ? "全部章节已拆解，可检查结果并保存世界书。"
          : "已暂停。下一次从第 " + (completed() + 1) + " 章继续。";
      render(-1, false, false);
      return;
    }
    int number = completed() + 1;
    report("正在分析第 " + number + " 章…");
    screen.api.post(chapterPath(number) + "/analyze", NativeStoryWorld.json(), response -> {
      if (!screen.current(stamp)) return;
      JSONObject next = response.data.optJSONObject("draft");
      JSONObject chapter = response.data.optJSONObject("chapter");
      if (!response.isSuccessful() || next == null || chapter == null || next.optInt("completed") < number) {
        recover(stamp, response, "未能确认本章分析结果。");
        return;
      }
      setDraft(next);
      setChapter(chapter, number);
      refreshProgress();
      // Queues the next step on the view's message queue instead of recursing inside the callback,
      // and checks the stamp again when it runs.
      screen.root.post(() -> { if (screen.current(stamp)) analyzeNext(stamp); });
    });
  }

  /**
   * Posts the current story start; on success the saved book is opened, and on failure recover
   * re-syncs.
   */
  private void finish() {
    if (!allowSwitch()) return;
    remember();
    busy(true);
    int stamp = screen.stamp;
    report("正在保存小说世界书…");
    screen.api.post(path() + "/finish", NativeStoryWorld.json("first", draft.optInt("first", 1)), response -> {
      if (!screen.current(stamp)) return;
      JSONObject book = response.data.optJSONObject("book");
      if (!response.isSuccessful() || book == null) {
        recover(stamp, response, "尚未确认保存结果。");
        return;
      }
      screen.openSavedBook(book);
    });
  }

  /**
   * Refused while the server is analysing. After a confirmed delete, the draft, local chapters,
   * form, role, provider, start and scroll are all reset to their defaults.
   */
  private void remove(boolean saved) {
    if (pending()) {
      report("当前章节仍在分析，请等结果返回再移除草稿。");
      return;
    }
    screen.confirm("移除小说草稿？",
        saved ? "已保存的世界书仍在书库里。" : "草稿及未保存的修改会移除。已完成章节的服务商费用不会退回。",
        "移除草稿",
        () -> {
          remember();
          busy(true);
          int stamp = screen.stamp;
          screen.api.delete(path(), response -> {
            if (!screen.current(stamp)) return;
            if (!response.isSuccessful()) {
              recover(stamp, response, "未能确认草稿是否移除。");
              return;
            }
            setDraft(null);
            clearLocal();
            male = female = title = "";
            role = "male";
            provider = "platform";
            first = 1;
            offset = 0;
            report("草稿已移除。");
            render(-1, false, false);
          });
        });
  }
}
