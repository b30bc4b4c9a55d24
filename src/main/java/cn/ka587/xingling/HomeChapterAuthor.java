/*
 * Edits a chapter-based story book held as a JSON tree in memory and sends it to the story-world
 * API. The constructor takes the story, opening, end, scenes and cast objects out of the book,
 * creating any that are absent, and keeps the node list as a chapter list, so every editor widget
 * writes straight into those shared objects. show() rebuilds the whole screen and expands only the
 * section named by `section`; edits call markWorldbookDraftChanged(), and most then call redraw()
 * to re-render at the current scroll offset. save() checks each section in order, jumps to the
 * first one that fails with a message, then sends a pruned deep copy and unfreezes the controls
 * when the stamped response arrives.
 */
package cn.ka587.xingling;

import static cn.ka587.xingling.NativeStoryWorld.put;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeChapterAuthor {
    /**
     * Chapters per picker page; selectChapter and save derive the page as index / BATCH, so the
     * 0-based chapter 45 lands on page 2.
     */
    private static final int BATCH = 20;
    /**
     * Stored kind values, parallel by index to ACTION_LABELS; renderActions treats index 1 and
     * index 2 specially, so reordering either array changes which kind gets the affection and cost
     * minimums.
     */
    private static final String[] KINDS = {"interaction", "marriage", "hire", "favor"};
    private static final String[] ACTION_LABELS = {
            "互动／完成委托", "结下姻约（至少 90 好感）", "支付剧情金币委托",
            "凭好感请角色协助"};
    private final NativeStoryWorld.Screen screen;
    private final HomeChapterUi ui;
    private final Runnable back;
    private final JSONObject book;

    /**
     * Null means a new book that save() POSTs; otherwise save() PUTs the draft to this path, and a
     * path under the author-library prefix turns saving into a review submission.
     */
    private final String editPath;
    /**
     * Account id of the editing user; show() does nothing when it is zero or negative, and save()
     * rejects any response whose account_id differs.
     */
    private final long owner;
    private final Consumer<JSONObject> onSaved;
    private final boolean publicWork;
    /**
     * Persona objects keyed by actor id, used only to draw avatars; setSource adds entries and
     * actor removal or detaching deletes them.
     */
    private final JSONObject castMedia;

    /**
     * These are live references inside book (created by object() when absent), so writes through
     * them end up in book.toString() at save time.
     */
    private final JSONObject story;
    private final JSONObject opening;
    private final JSONObject end;
    private final JSONObject scenes;
    private final JSONArray cast;
    /**
     * For legacy books this is a detached object that is never stored in story, so a name typed
     * here is not saved.
     */
    private final JSONObject narrator;
    /**
     * The same JSONObject instances as the book's nodes; save() rebuilds the nodes array from this
     * list in its current order.
     */
    private final ArrayList<JSONObject> chapters = new ArrayList<>();
    /**
     * Key of the one expanded section; `selected` is the 0-based chapter being edited and `page`
     * the picker page shown.
     */
    private String section = "story";
    private int selected;
    private int page;
    /**
     * Ids of the expanded actor and action; an empty string means all are collapsed.
     */
    private String actorOpen = "";
    private String actionOpen = "";
    private Button saveButton;
    /**
     * Last panel or chapter form built during show(), used as the scroll target when a section is
     * opened.
     */
    private LinearLayout activeSection;
    /**
     * Set by every edit, cleared only when a save succeeds; leave() uses it to decide whether to
     * ask before going back.
     */
    private boolean changed;
    private HomeWorkingDrafts.State workingDraft;

    HomeChapterAuthor(NativeStoryWorld.Screen screen, Runnable back, JSONObject book,
                      JSONObject cast, String editPath, long owner,
                      Consumer<JSONObject> onSaved) {
        this.screen = screen;
        ui = new HomeChapterUi(screen);
        this.back = back;
        this.book = book;
        this.editPath = editPath;
        this.owner = owner;
        this.onSaved = onSaved;
        // Only an edit path under the public author-library prefix counts as public work; a null
        // path is always private.
        publicWork = editPath != null && editPath.startsWith("/api/story-worlds/author-library/");
        castMedia = cast == null ? new JSONObject() : cast;
        story = object(this.book, "story");
        opening = object(story, "opening");
        end = object(story, "end");
        scenes = object(story, "scenes");
        this.cast = array(story, "cast");
        // Per-act books keep the narrator inside story; legacy books get a throwaway object.
        narrator = perAct() ? object(story, "narrator") : new JSONObject();
        if (!narrator.has("name")) put(narrator, "name", "旁白");
        // A missing speaker defaults to the narrator, which syncSpeaker always accepts.
        if (!opening.has("speaker")) put(opening, "speaker", "narrator");
        JSONArray nodes = this.book.optJSONArray("nodes");
        if (nodes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                if (node == null) continue;
                chapters.add(node);
                // Called for its side effect: it creates an empty scene under scenes for each
                // chapter id, so later scene() lookups find an attached object.
                scene(node);
            }
        }
        // An empty or missing node list still yields one chapter, so index 0 and `selected` are
        // always valid.
        if (chapters.isEmpty()) chapters.add(newChapter());
        // A start id that matches no chapter, including a missing one, is reset to the first
        // chapter so find() on start never returns -1 afterwards.
        if (find(chapters, this.book.optString("start")) < 0) {
            put(this.book, "start", id(chapters.get(0)));
        }
        // With no stored mode, the mode is inferred: if any chapter has a non-blank ending name
        // the book is finite, e.g. three chapters where only the last names an ending give
        // "finite".
        if (!end.has("mode")) {
            boolean finite = false;
            for (JSONObject node : chapters) {
                finite |= !node.optString("ending").isEmpty();
            }
            put(end, "mode", finite ? "finite" : "open");
        }
    }

    /**
     * act_rules == 1 selects per-act rules (each scene has its own ending_mode and the narrator is
     * editable); any other value selects the legacy rules with one book-wide end.
     */
    private boolean perAct() {
        return story.optInt("act_rules") == 1;
    }

    /**
     * Template for a new per-act book: one open-ended act with id act-1, matched by start and by
     * the scenes key, and one role that is present in it and speaks the opening.
     */
    static JSONObject seed() {
        return NativeStoryWorld.json(
                "schema", 1,
                "format", "chapters-v1",
                "title", "",
                "category", "",
                "tags", new JSONArray(),
                "description", "",
                "premise", "{{user}} 初次来到这里，由 {{char}} 带他认识这个世界。",
                "start", "act-1",
                "nodes", new JSONArray().put(NativeStoryWorld.json(
                        "id", "act-1",
                        "title", "初次相遇",
                        "body", "{{user}} 推开门，发现 {{char}} 正在等一个答复。",
                        "choices", new JSONArray())),
                "story", NativeStoryWorld.json(
                        "act_rules", 1,
                        "cast", new JSONArray().put(NativeStoryWorld.json(
                                "id", "role-1",
                                "name", "",
                                "identity", "初遇的向导",
                                "bio", "想知道 {{user}} 为何来到这里。")),
                        "opening", NativeStoryWorld.json(
                                "speaker", "role-1",
                                "text", "{{user}}，你想从哪里开始？"),
                        "narrator", NativeStoryWorld.json("name", "旁白"),
                        "end", NativeStoryWorld.json("mode", "open"),
                        "scenes", NativeStoryWorld.json("act-1", NativeStoryWorld.json(
                                "actors", new JSONArray().put("role-1"),
                                "actions", new JSONArray(),
                                "ending_mode", "open"))));
    }

    /**
     * New-book editor: no edit path, no cast media and a save callback that does nothing, since
     * new books finish through the shelf instead.
     */
    HomeChapterAuthor(NativeStoryWorld.Screen screen, Runnable back, long owner) {
        this(screen, back, seed(), new JSONObject(), null, owner,
                saved -> {});
    }

    void show() {
        if (owner <= 0) return;
        show(-1, 0, false);
    }

    /**
     * Rebuilds the screen from scratch each time; scrollY restores a previous offset, while
     * scroll=true scrolls to the section that was just drawn.
     */
    private void show(int result, int scrollY, boolean scroll) {
        if (!HomeWorldbookShelf.allowCatalogEditor(screen)) return;
        screen.fresh("新建世界书", this::leave);
        ui.help(screen.body,
                "设置参与角色、开场和章节条件。保存后仅当前账号可见。");
        HomeChapterCreation.attach(this, screen);
        if (publicWork) {
            screen.copy(screen.body,
                    "提交后重新审核。通过前不会替换广场公开版。", 14);
        }
        // Cleared first so that only a panel built by the open section's drawer becomes the scroll
        // target.
        activeSection = null;
        sectionButton("story", "故事设定", this::info);
        sectionButton("cast", "参与角色 · " + cast.length() + " 位", this::cast);
        sectionButton("opening", "故事开场", this::opening);
        sectionButton("chapters",
                "章节与推进条件 · " + chapters.size() + " 章",
                this::chapter);
        // The book-wide ending section exists only under legacy rules; per-act books set endings
        // per scene.
        if (!perAct()) sectionButton("ending", "旧版结局设置", this::ending);
        saveButton = ui.control(publicWork ? "提交审核"
                : editPath == null ? "保存世界书" : "保存新版本", true,
                () -> {
                    if (publicWork) {
                        screen.confirm("将修改提交审核？",
                                "审核通过后才会更新广场，私有副本不变。",
                                "提交审核", this::save);
                    } else save();
                });
        LinearLayout footer = NativeStoryWorld.column(screen.a);
        NativeStoryWorld.padding(footer, screen.a, 16, 4, 16, 8);
        // Adds the working-draft action ahead of the save button; it does nothing for public or
        // already saved books.
        addWorkingDraftAction(footer);
        footer.addView(saveButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.root.addView(footer);
        ui.scrollTo(scrollY, scroll ? activeSection : null);
    }

    /**
     * Tabs always render, but the drawer runs only for the open key, so only one section's widgets
     * exist and are bound to the JSON at a time.
     */
    private void sectionButton(String key, String label, Runnable drawer) {
        boolean open = key.equals(section);
        Button tab = ui.control(label + (open ? " · 已展开" : ""), false, () -> {
            // Ignored while a save is running so the frozen screen is not rebuilt mid-request.
            if (screen.busy) return;
            screen.hideKeys(screen.root);
            section = key;
            show(-1, 0, true);
        });
        tab.setSelected(open);
        screen.gap(screen.body, tab, 8);
        if (open) drawer.run();
    }

    /**
     * Each drawer starts with this; it marks the panel as the scroll target and lets its heading
     * take focus.
     */
    private LinearLayout panel(String title, String summary) {
        LinearLayout panel = ui.section(title, summary);
        panel.getChildAt(0).setFocusable(true);
        activeSection = panel;
        screen.gap(screen.body, panel, 12);
        return panel;
    }

    /**
     * Used after edits so the rebuild keeps the user's scroll position instead of jumping to the
     * section.
     */
    private void redraw() {
        show(-1, ui.offset(), false);
    }

    boolean hasUnsavedDraft() {
        return changed;
    }

    /**
     * Replaces this editor with a new one over a deep copy of the draft; id and version are
     * dropped so it saves as a new book, and the working-draft state is handed over so checkpoints
     * continue.
     */
    void importDraft(JSONObject draft) {
        // Only allowed for unsaved new books and not while a save is running.
        if (editPath != null || screen.busy) return;
        try {
            JSONObject imported = new JSONObject(draft.toString());
            imported.remove("id");
            imported.remove("version");
            put(imported, "format", "chapters-v1");
            JSONArray nodes = imported.optJSONArray("nodes");
            JSONObject storyDraft = object(imported, "story");
            // A legacy draft with exactly one node that has no routes and no ending name is
            // upgraded to per-act rules with an open ending on that node's scene.
            if (storyDraft.optInt("act_rules") == 0 && nodes != null
                    && nodes.length() == 1) {
                JSONObject act = nodes.optJSONObject(0);
                if (act != null && array(act, "choices").length() == 0
                        && empty(act, "ending")) {
                    put(storyDraft, "act_rules", 1);
                    put(object(object(storyDraft, "scenes"), id(act)),
                            "ending_mode", "open");
                }
            }
            HomeChapterAuthor target = new HomeChapterAuthor(
                    screen, back, imported, new JSONObject(),
                    null, owner, onSaved);
            target.workingDraft = workingDraft;
            target.show();
            // The imported content counts as unsaved straight away, so leaving asks first.
            target.markWorldbookDraftChanged();
        } catch (JSONException ignored) {
            // On a parse failure the current editor and its book stay as they were.
            screen.error("这份草稿无法导入，原有内容未修改。");
        }
    }

    private void go(String next) {
        section = next;
        show(-1, 0, true);
    }

    private void info() {
        LinearLayout panel = panel("故事设定", editPath == null
                ? "保存后仅当前账号可见。" : "会保存为独立修订版，已有存档不受影响。");
        field(panel, "书名", 54, false, book, "title");
        field(panel, "分类（如：校园）", 24, false, book, "category");
        // Tags are shown joined and stored through split(), so duplicates and blank entries
        // disappear on each edit.
        ui.field(panel, "标签（用逗号分隔，最多 10 个）", 250, false,
                joined(book.optJSONArray("tags")),
                value -> {
                    put(book, "tags", new JSONArray(split(value)));
                    markWorldbookDraftChanged();
                });
        field(panel, "故事简介", 540, true, book, "description");
        field(panel, "世界规则", 2200, true, book, "premise");
        if (perAct()) ui.help(panel,
                "{{user}} 是玩家，{{char}} 是当前角色。模板句子都可直接修改或删除。");
        number(panel, "初始剧情金币", story, "starting_coins", 0, 1000);
        // Created on demand inside book, so the alias words are saved with it.
        JSONObject aliases = object(book, "role_aliases");
        words(panel, "玩家在原故事中的称呼（可选）", 250, aliases, "user");
        words(panel, "绑定主角色在原故事中的称呼（可选）", 250, aliases, "char");
    }

    private void cast() {
        LinearLayout panel = panel("参与角色 · " + cast.length() + " 位",
                (perAct() ? "至少一位角色。" : "旧版规则至少四位角色。")
                        + "每位都要有姓名、简介和故事身份；未上传头像时使用本地占位。");
        Button create = ui.control("创建角色", false, () -> addActor(null));
        // Both add buttons are disabled at 24 actors, matching the cap addActor also enforces.
        create.setEnabled(cast.length() < 24);
        screen.gap(panel, create, 8);
        Button choose = ui.control("添加已有角色", false, () -> source(null));
        choose.setEnabled(cast.length() < 24);
        screen.gap(panel, choose, 10);
        for (int i = 0; i < cast.length(); i++) {
            JSONObject actor = cast.optJSONObject(i);
            if (actor == null) continue;
            // Clicking an expanded actor collapses it; clicking another expands it instead, since
            // actorOpen holds one id.
            boolean open = id(actor).equals(actorOpen);
            String label = actorName(id(actor));
            Button tab = ui.control(label + (open ? " · 已展开" : ""), false, () -> {
                screen.hideKeys(screen.root);
                actorOpen = open ? "" : id(actor);
                redraw();
            });
            tab.setSelected(open);
            avatarRow(panel, tab, castMedia.optJSONObject(id(actor)));
            if (!open) continue;
            field(panel, "角色姓名", 40, false, actor, "name");
            field(panel, "人物简介", 800, true, actor, "bio");
            field(panel, "故事身份", 180, false, actor, "identity");
            number(panel, "初始好感度（0–100）", actor, "starting_affection", 0, 100);
            // The id "character" is what addActor gives the first actor added to an empty cast;
            // that actor gets a note instead of a voice picker.
            if ("character".equals(id(actor))) {
                ui.help(panel, "绑定主角色使用人设设置里的音色，故事内不覆盖。");
            } else {
                screen.gap(panel, ui.control(actor.optInt("voice_profile_id") == 0
                                ? "音色：自动分配"
                                : "音色：自选 #" + actor.optInt("voice_profile_id"), false,
                        () -> pickVoice(actor, 0)), 8);
            }
            screen.gap(panel, ui.control("替换为已有角色", false,
                    () -> source(actor)), 8);
            // The detach button appears only when the actor came from an existing persona or
            // listing.
            if (actor.has("persona_id") || actor.has("listing_id")) screen.gap(panel,
                    ui.control("解除已有角色来源", false, () -> {
                        actor.remove("persona_id");
                        actor.remove("listing_id");
                        castMedia.remove(id(actor));
                        markWorldbookDraftChanged();
                        redraw();
                    }), 8);
            // Loop index captured for the confirm callback, which removes by position.
            int index = i;
            screen.gap(panel, ui.control("移除角色", false,
                    () -> screen.confirm("移除「" + label + "」？",
                            "章节中的出场、关联行动和条件也会移除。",
                            "移除", () -> removeActor(index, actor))), 12);
        }
    }

    /**
     * Adds a blank actor or one sourced from a persona; the first actor in an empty cast gets the
     * fixed id "character", others a random one.
     */
    private void addActor(JSONObject persona) {
        if (screen.busy || cast.length() >= 24) return;
        JSONObject actor = NativeStoryWorld.json("id",
                cast.length() == 0 ? "character" : newId("actor"));
        cast.put(actor);
        if (persona != null) setSource(actor, persona);
        // Length 1 after the put means the cast was empty, so every chapter with no actors gets
        // this actor, which keeps the one-actor rule of save() satisfiable.
        if (cast.length() == 1) for (JSONObject chapter : chapters) {
            if (array(scene(chapter), "actors").length() == 0) {
                array(scene(chapter), "actors").put(id(actor));
            }
        }
        actorOpen = id(actor);
        markWorldbookDraftChanged();
        redraw();
    }

    /**
     * Removes an actor and every reference to it: chapter presence, its actions, affection goals
     * and the opening speaker.
     */
    private void removeActor(int index, JSONObject actor) {
        if (screen.busy) return;
        String actorId = id(actor);
        cast.remove(index);
        castMedia.remove(actorId);
        for (JSONObject chapter : chapters) {
            JSONObject scene = scene(chapter);
            removeString(array(scene, "actors"), actorId);
            // A chapter left with no actors gets the first remaining actor, e.g. removing the only
            // actor of a chapter in a cast of three puts the cast's first actor there.
            if (array(scene, "actors").length() == 0 && cast.length() > 0) {
                array(scene, "actors").put(id(cast.optJSONObject(0)));
            }
            // Walks backwards because removeAction deletes by index, and removing forward would
            // skip the entry that slides into the freed slot.
            for (int action = array(scene, "actions").length() - 1;
                 action >= 0; action--) {
                JSONObject item = array(scene, "actions").optJSONObject(action);
                if (actorId.equals(item.optString("actor"))) {
                    removeAction(scene, action, item);
                }
            }
            clearAffection(scene.optJSONObject("goal"), actorId);
        }
        // The book-wide end condition is cleared too, since it can name the same actor.
        clearAffection(end.optJSONObject("condition"), actorId);
        // Resets the opening speaker to the narrator if the removed actor was speaking it.
        syncSpeaker();
        actorOpen = "";
        markWorldbookDraftChanged();
        redraw();
    }

    /**
     * Puts a 42dp portrait before the tab; the image comes from avatar_url, else cover_url, else
     * an empty string when no persona is attached.
     */
    private void avatarRow(LinearLayout parent, Button tab, JSONObject persona) {
        LinearLayout row = NativeStoryWorld.row(screen.a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        String uri = persona == null ? "" : persona.optString("avatar_url",
                persona.optString("cover_url"));
        row.addView(HomeWorldbookShelf.editorPortrait(screen, uri),
                new LinearLayout.LayoutParams(NativeStoryWorld.dp(screen.a, 42),
                        NativeStoryWorld.dp(screen.a, 42)));
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        weight.leftMargin = NativeStoryWorld.dp(screen.a, 8);
        row.addView(tab, weight);
        screen.gap(parent, row, 8);
    }

    /**
     * A null target adds a new actor from the chosen persona; otherwise the persona replaces the
     * target's source.
     */
    private void source(JSONObject target) {
        choose("选择人设来源", new String[] {"我的人设", "人设广场"}, -1,
                choice -> castSource(target, choice == 0 ? "mine" : "square", "", 0));
    }

    // Retries a cast-source page: closes its dialog and opens the same query and page again.
    void applyCastSource(AlertDialog dialog, JSONObject target, String source, String query, int first) {
        dialog.dismiss();
        castSource(target, source, query, first);
    }

    /**
     * Shows a searchable persona picker whose list fills asynchronously; each search, page change
     * or retry dismisses this dialog and opens a fresh one.
     */
    private void castSource(JSONObject target, String source, String query, int first) {
        if (screen.busy) return;
        screen.hideKeys(screen.root);
        LinearLayout form = NativeStoryWorld.column(screen.a);
        NativeStoryWorld.padding(form, screen.a, 16, 0, 16, 10);
        EditText search = ui.field(form, "搜索角色名", 80, false, query, value -> {});
        LinearLayout list = NativeStoryWorld.column(screen.a);
        ScrollView scroller = new ScrollView(screen.a);
        scroller.addView(list);
        form.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                NativeStoryWorld.dp(screen.a, 310)));
        AlertDialog dialog = screen.alert()
                .setTitle("mine".equals(source) ? "我的人设" : "人设广场").setView(form)
                .setNegativeButton("取消", null).setNeutralButton("搜索", null).create();
        screen.showAlert(dialog);
        // Keeps the keyboard hidden when the dialog opens and resizes the dialog when it is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A new search always restarts at the first page with the trimmed text.
        Runnable search_ = () -> {
            dialog.dismiss();
            castSource(target, source, search.getText().toString().trim(), 0);
        };
        // Bound after showAlert because getButton returns null before the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> search_.run());
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            search_.run();
            return true;
        });
        // Stamp taken before the request; the callback does nothing if the screen has moved on,
        // editing is no longer allowed or this dialog was closed.
        int request = screen.stamp;
        boolean mine = "mine".equals(source);
        screen.loading(list, "正在读取人设…");
        // "mine" pages by number with 1 as the first page, the square pages by a before cursor;
        // e.g. first=0 asks for page=1 or before=0.
        screen.api.get("/api/story-worlds/authoring/cast?source=" + source +
                "&q=" + Uri.encode(query) + (mine
                ? "&page=" + Math.max(first, 1)
                : "&before=" + first), response -> {
            if (!screen.current(request) || !HomeWorldbookShelf.allowCatalogEditor(screen) || !dialog.isShowing()) {
                return;
            }
            list.removeAllViews();
            if (!response.isSuccessful()) {
                ui.help(list, response.message("无法读取人设"));
                screen.gap(list, ui.control("重试", false,
                        new HomeChapterAuthorCastSourceRunnable(this, dialog, target, source, query, first)), 8);
                return;
            }
            JSONArray personas = response.data.optJSONArray("items");
            // An empty result shows a message, while a missing items array also skips the loop
            // below.
            if (personas == null || personas.length() == 0) {
                ui.help(list, "没有找到可添加的角色。");
            }
            if (personas != null) for (int i = 0; i < personas.length(); i++) {
                JSONObject persona = personas.optJSONObject(i);
                if (persona == null) continue;
                avatarRow(list, ui.control(persona.optString("name", "未命名角色"),
                        false, () -> {
                    dialog.dismiss();
                    if (target == null) addActor(persona);
                    else {
                        setSource(target, persona);
                        markWorldbookDraftChanged();
                        redraw();
                    }
                }), persona);
            }
            // For "mine", has_more gives the next page number, e.g. first 0 gives 2 and first 2
            // gives 3, otherwise 0; for the square the server's next_before is used, and 0 hides
            // the next button.
            int next = mine
                    ? response.data.optBoolean("has_more")
                    ? Math.max(1, first) + 1 : 0
                    : response.data.optInt("next_before");
            if (next > 0) screen.gap(list, ui.control("下一页人设", false, () -> {
                dialog.dismiss();
                castSource(target, source, query, next);
            }), 8);
            // A back-to-first-page button appears past page 1 of "mine" or whenever the square
            // list was opened with a cursor.
            if (first > 1 || !mine && first > 0) {
                screen.gap(list, ui.control("返回第一页", false, () -> {
                    dialog.dismiss();
                    castSource(target, source, query, 0);
                }), 8);
            }
        });
    }

    /**
     * Clears both source keys first so the actor keeps exactly one: listing_id when the persona
     * has a positive one, otherwise the persona's id.
     */
    private void setSource(JSONObject actor, JSONObject persona) {
        actor.remove("listing_id");
        actor.remove("persona_id");
        if (persona.optLong("listing_id") > 0) {
            put(actor, "listing_id", persona.optLong("listing_id"));
        } else {
            put(actor, "persona_id", persona.optString("id"));
        }
        // Takes the persona's name, falling back to the actor's current name when the persona has
        // none.
        put(actor, "name", persona.optString("name", actor.optString("name")));
        put(castMedia, id(actor), persona);
    }

    /**
     * Pages through voices with an after cursor; the list always starts with the automatic option
     * whose id is 0, and a trailing "more" entry loads the next page.
     */
    private void pickVoice(JSONObject actor, int after) {
        int request = screen.stamp;
        screen.error("正在读取可用音色…");
        screen.api.get("/api/story-worlds/authoring/voices?after=" + after, response -> {
            if (!screen.current(request) || !HomeWorldbookShelf.allowCatalogEditor(screen)
                    || screen.busy) return;
            // Clears the loading message shown before the request.
            screen.error("");
            if (!response.isSuccessful()) {
                screen.error(response.message("无法读取音色"));
                return;
            }
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> ids = new ArrayList<>();
            labels.add("自动分配（每位 NPC 保存后保持稳定）");
            ids.add(0);
            JSONArray voices = response.data.optJSONArray("voices");
            if (voices != null) for (int i = 0; i < voices.length(); i++) {
                JSONObject voice = voices.optJSONObject(i);
                if (voice == null) continue;
                ids.add(voice.optInt("id"));
                labels.add(voice.optString("display_name"));
            }
            int next = response.data.optInt("next_after");
            // The "more" entry has no id, so its index is exactly ids.size(); e.g. auto plus 5
            // voices gives ids of size 6 and "more" at index 6.
            if (next > 0) labels.add("更多音色…");
            choose(actorName(id(actor)) + "的音色", labels.toArray(new String[0]),
                    ids.indexOf(actor.optInt("voice_profile_id")), choice -> {
                        if (choice == ids.size()) {
                            pickVoice(actor, next);
                            return;
                        }
                        put(actor, "voice_profile_id", ids.get(choice));
                        markWorldbookDraftChanged();
                        redraw();
                    });
        });
    }

    /**
     * Opening speaker choices are the actors present in the start chapter plus the narrator.
     */
    private void opening() {
        LinearLayout panel = panel("故事开场",
                "聊天进入时只显示这一句，不显示幕次或长正文。发言者必须在开场章节出场，也可以用旁白。");
        // Run before reading the speaker so the button never shows an actor who is no longer
        // present in the start chapter.
        syncSpeaker();
        String current = opening.optString("speaker");
        screen.gap(panel, ui.control("开场发言者：" + actorName(current), false,
                () -> actorChoice("选择开场发言者",
                        array(scene(chapters.get(find(chapters, book.optString("start")))), "actors"),
                        current, "旁白", "narrator",
                        value -> {
                            put(opening, "speaker", value);
                            markWorldbookDraftChanged();
                            redraw();
                        })), 8);
        field(panel, "开场对白或旁白", 400, true, opening, "text");
        if (perAct()) field(panel, "旁白姓名", 40, false, narrator, "name");
    }

    /**
     * Falls back to the narrator when the opening speaker is not present in the start chapter;
     * called after any change to the start chapter, its actors or the cast.
     */
    private void syncSpeaker() {
        JSONObject start = chapters.get(find(chapters, book.optString("start")));
        String speaker = opening.optString("speaker");
        if (!"narrator".equals(speaker) &&
                !has(array(scene(start), "actors"), speaker)) {
            put(opening, "speaker", "narrator");
        }
    }

    /**
     * New chapters get a random id, the first cast member as their one actor when the cast is not
     * empty, and an open ending under per-act rules.
     */
    private JSONObject newChapter() {
        JSONObject chapter = NativeStoryWorld.json("id", newId("chapter"), "choices", new JSONArray());
        JSONObject scene = scene(chapter);
        if (cast.length() > 0) array(scene, "actors").put(id(cast.optJSONObject(0)));
        if (perAct()) put(scene, "ending_mode", "open");
        return chapter;
    }

    /**
     * Adds a route from one chapter to another with a default label and its own random id.
     */
    private void link(JSONObject from, JSONObject to) {
        array(from, "choices").put(NativeStoryWorld.json(
                "id", newId("route"), "label", "达成条件后推进", "next", id(to)));
    }

    /**
     * Takes a 1-based chapter number, stores it 0-based, moves the picker to its page and
     * collapses any open action.
     */
    private void selectChapter(int chapter) {
        screen.hideKeys(screen.root);
        selected = chapter - 1;
        page = selected / BATCH;
        actionOpen = "";
        redraw();
    }

    private void chapter() {
        LinearLayout panel = panel("章节与推进条件",
                "为每一章选定出场角色与推进规则。读者没有手动跳章按钮。");
        // The picker receives 1-based numbers for the selected and start chapters.
        panel.addView(ui.picker(chapters.size(), selected + 1,
                find(chapters, book.optString("start")) + 1, page, BATCH, 0,
                this::selectChapter, value -> {
                    page = value;
                    redraw();
                }));
        JSONObject chapter = chapters.get(selected);
        JSONObject scene = scene(chapter);
        panel.addView(ui.start(find(chapters, book.optString("start")) + 1,
                selected + 1, () -> {
                    put(book, "start", id(chapter));
                    syncSpeaker();
                    markWorldbookDraftChanged();
                    redraw();
                }));
        // Appends a chapter at the end; if the current chapter had no routes it gets a route to
        // the new one and loses its ending name, since it is no longer final.
        Button addChapter = ui.control("新增后续一幕", false, () -> {
            JSONObject item = newChapter();
            chapters.add(item);
            if (array(chapter, "choices").length() == 0) {
                link(chapter, item);
                if (perAct()) put(chapter, "ending", "");
            }
            markWorldbookDraftChanged();
            selectChapter(chapters.size());
        });
        // Limited to 100 chapters, and under per-act rules only an act with an ending can lead on.
        addChapter.setEnabled(chapters.size() < 100 && (!perAct() || finiteAct(scene)));
        screen.gap(panel, addChapter, 10);
        if (perAct() && !finiteAct(scene)) {
            ui.help(panel, "本幕为无结局：可以一直聊天，不会进入下一幕。改为有结局后才能添加后续幕。 ");
        }

        // The chapter editor is added to the screen body rather than the panel, and becomes the
        // scroll target instead of the panel.
        LinearLayout form = ui.editor(selected + 1, null);
        activeSection = form;
        screen.gap(screen.body, form, 12);
        field(form, "章节标题", 64, false, chapter, "title");
        field(form, "时间点（可选）", 65, false, chapter, "time");
        field(form, "章节背景与剧情（只给剧情模型）", 11000, true, chapter, "body");
        field(form, "过往摘要（可选）", 400, true, chapter, "recap");
        field(form, "入场旁白（可选）", 240, true, scene, "intro");
        ui.heading(form, "本章出场角色", 17);
        JSONArray presentActors = array(scene, "actors");
        if (cast.length() == 0) screen.gap(form, ui.control("先添加参与角色",
                false, () -> go("cast")), 8);
        for (int i = 0; i < cast.length(); i++) {
            String actorId = id(cast.optJSONObject(i));
            boolean present = has(presentActors, actorId);
            checkbox(form, actorName(actorId), present, value -> {
                // Checking a ninth actor redraws to undo the tick and shows an error instead of
                // adding.
                if (value && presentActors.length() >= 8) {
                    redraw();
                    screen.error("每章最多安排八位角色，请先取消另一位角色的出场。");
                    return;
                }
                if (value) presentActors.put(actorId);
                else {
                    removeString(presentActors, actorId);
                    clearAffection(scene.optJSONObject("goal"), actorId);
                    for (int action = array(scene, "actions").length() - 1;
                         action >= 0; action--) {
                        JSONObject item = array(scene, "actions").optJSONObject(action);
                        if (actorId.equals(item.optString("actor"))) removeAction(scene, action, item);
                    }
                }
                // Keeps the opening speaker valid when the start chapter's actors change.
                syncSpeaker();
                markWorldbookDraftChanged();
                redraw();
            });
        }
        renderActions(form, scene, presentActors);

        JSONArray choices = array(chapter, "choices");
        if (perAct()) {
            boolean finite = finiteAct(scene);
            ui.heading(form, "本幕结局", 17);
            screen.gap(form, ui.control(finite
                            ? "有结局 · 达成目标后推进" : "无结局 · 持续对话", false, () -> choose("选择本幕结局模式",
                            new String[] {"无结局：持续对话，停留在本幕",
                                    "有结局：达成目标后推进或通关"},
                            finite ? 1 : 0, value -> {
                                put(scene, "ending_mode", value == 1
                                        ? "finite" : "open");
                                markWorldbookDraftChanged();
                                redraw();
                            })), 8);
            if (finite) {
                ui.heading(form, "本幕目标", 17);
                // Goal options are limited to this chapter's present actors and its own action
                // ids.
                renderGoal(form, object(scene, "goal"), presentActors,
                        objectIds(array(scene, "actions")));
                field(form, "死亡判定对白（可选，精确匹配）", 120, false,
                        scene, "death_phrase");
                // A finite act with no routes is a final act, so it needs an ending name.
                if (choices.length() == 0) field(form, "结局名称（没有后续幕时）", 72,
                        false, chapter, "ending");
            } else if (choices.length() > 0) {
                // Shown when an open act still has routes, which save() rejects.
                ui.help(form, "当前为无结局；请移除后续路线及不可达的幕，或将本幕改回有结局。");
            }
        }

        if (choices.length() > 0) {
            // Under legacy rules the goal is only meaningful when the chapter has routes to
            // advance along.
            if (!perAct()) {
                ui.heading(form, "自动推进条件", 17);
                renderGoal(form, object(scene, "goal"), presentActors,
                        objectIds(array(scene, "actions")));
            }
            ui.heading(form, "达成后前往", 17);
            ui.help(form,
                    "若有多条路线，分别填写不同的触发对白。只有满足上面的条件才会切换章节。");
            for (int i = 0; i < choices.length(); i++) {
                renderRoute(form, chapter, choices, i);
            }
        } else if (!perAct() && finite()) {
            field(form, "结局名称（最终章）", 72, false, chapter, "ending");
        } else if (!perAct()) {
            ui.help(form, "这是最终章。没有结局时，此处可以继续对话。");
        }
        Button addRoute = ui.control("添加后续章节路线", false,
                () -> pickChapter(chapter, "", target -> {
                    link(chapter, target);
                    markWorldbookDraftChanged();
                    redraw();
                }));
        // At most 6 routes, needs another chapter to point at, and under per-act rules only a
        // finite act can route onward.
        addRoute.setEnabled(choices.length() < 6 && chapters.size() > 1
                && (!perAct() || finiteAct(scene)));
        screen.gap(form, addRoute, 8);
        Button removeChapter = ui.control("移除本章", false, () ->
                screen.confirm("移除第 " + (selected + 1) + " 章？",
                        "其他章节指向这里的路线会一并移除。",
                        "移除", () -> {
                            // Removes the chapter, its scene and every route from other chapters
                            // that points at it, then moves the start to the first chapter if
                            // needed.
                            String chapterId = id(chapter);
                            chapters.remove(chapter);
                            scenes.remove(chapterId);
                            for (JSONObject item : chapters) {
                                JSONArray routes = array(item, "choices");
                                for (int j = routes.length() - 1; j >= 0; j--) {
                                    if (chapterId.equals(routes.optJSONObject(j)
                                            .optString("next"))) {
                                        routes.remove(j);
                                    }
                                }
                            }
                            if (chapterId.equals(book.optString("start"))) put(book,
                                    "start", id(chapters.get(0)));
                            syncSpeaker();
                            markWorldbookDraftChanged();
                            // Selects the same position clamped to the new size, e.g. removing
                            // chapter 3 of 3 selects chapter 2, while removing chapter 1 selects
                            // the new first chapter.
                            selectChapter(Math.min(selected + 1, chapters.size()));
                        }));
        removeChapter.setEnabled(chapters.size() > 1);
        screen.gap(form, removeChapter, 8);
    }

    /**
     * Draws one route's target button and text fields; removal is by index, and the following
     * redraw rebuilds the indices.
     */
    private void renderRoute(LinearLayout form, JSONObject chapter,
                             JSONArray choices, int index) {
        JSONObject choice = choices.optJSONObject(index);
        String target = choice.optString("next");
        int targetIndex = find(chapters, target);
        screen.gap(form, ui.control(targetIndex < 0
                        ? "选择目标章节" : "目标：" + chapterName(targetIndex), false,
                () -> pickChapter(chapter, target, value -> {
                    put(choice, "next", id(value));
                    markWorldbookDraftChanged();
                    redraw();
                })), 8);
        field(form, "路线名称", 84, false, choice, "label");
        field(form, "路线触发对白（单一路线可留空）", 120, false,
                choice, "trigger");
        field(form, "路线说明（可选）", 180, false, choice, "consequence");
        screen.gap(form, ui.control("移除这条路线", false, () -> {
            choices.remove(index);
            markWorldbookDraftChanged();
            redraw();
        }), 8);
    }

    /**
     * Lists target chapters other than the source, leaving out any already routed from it, but
     * keeps the route's current target so it can be re-picked and preselected.
     */
    private void pickChapter(JSONObject from, String current,
                             Consumer<JSONObject> consumer) {
        ArrayList<JSONObject> items = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        int preselect = -1;
        for (int i = 0; i < chapters.size(); i++) {
            JSONObject item = chapters.get(i);
            if (item == from) continue;
            boolean routed = false;
            JSONArray routes = array(from, "choices");
            for (int j = 0; j < routes.length(); j++) {
                // An item counts as already routed when some route points at it and it is not the
                // target being changed.
                routed |= id(item).equals(routes.optJSONObject(j).optString("next"))
                        && !id(item).equals(current);
            }
            if (!routed) {
                if (id(item).equals(current)) preselect = items.size();
                items.add(item);
                labels.add(chapterName(i));
            }
        }
        choose("达成后前往哪个章节？", labels.toArray(new String[0]), preselect,
                index -> consumer.accept(items.get(index)));
    }

    /**
     * Lists this chapter's actions as tabs with one expanded at a time; the actors array limits
     * which present actor an action can be tied to.
     */
    private void renderActions(LinearLayout form, JSONObject scene, JSONArray actors) {
        ui.heading(form, "章节行动", 17);
        ui.help(form, "可以通过对白完成帮忙、交付、委托等行动。每项行动每次到访只结算一次。");
        JSONArray actions = array(scene, "actions");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            boolean open = id(action).equals(actionOpen);
            Button tab = ui.control(action.optString("label", "").trim().isEmpty()
                    ? "未命名行动 " + (i + 1) : action.optString("label"), false, () -> {
                actionOpen = open ? "" : id(action);
                screen.hideKeys(screen.root);
                redraw();
            });
            tab.setSelected(open);
            screen.gap(form, tab, 8);
            if (!open) continue;
            field(form, "行动名称", 60, false, action, "label");
            field(form, "触发行动的角色对白", 120, false, action, "phrase");
            words(form, "同义对白（逗号分隔，最多 8 条）", 970, action, "aliases");
            screen.gap(form, ui.control("关联角色：" + actorName(action.optString("actor")),
                    false, () -> actorChoice("关联哪位角色？", actors,
                            action.optString("actor"), null, null, value -> {
                                put(action, "actor", value);
                                markWorldbookDraftChanged();
                                redraw();
                            })), 8);
            // Unknown or missing kinds show as the first kind, "interaction".
            int selectedKind = 0;
            for (int k = 0; k < KINDS.length; k++) {
                if (KINDS[k].equals(action.optString("kind"))) selectedKind = k;
            }
            int finalSelectedKind = selectedKind;
            screen.gap(form, ui.control("行动类型：" + ACTION_LABELS[selectedKind],
                    false, () -> choose("行动类型", ACTION_LABELS, finalSelectedKind,
                            value -> {
                                put(action, "kind", KINDS[value]);
                                // Choosing marriage lifts min_affection to at least 90, and
                                // choosing hire sets cost to 1 when it was 0, matching the
                                // minimums of the number fields below.
                                if (value == 1 && action.optInt("min_affection") < 90) {
                                    put(action, "min_affection", 90);
                                }
                                if (value == 2 && action.optInt("cost") == 0) {
                                    put(action, "cost", 1);
                                }
                                markWorldbookDraftChanged();
                                redraw();
                            })), 8);
            // The allowed minimum follows the stored kind: 90 affection for marriage and 1 coin
            // for hire.
            number(form, "所需好感度", action, "min_affection",
                    selectedKind == 1 ? 90 : 0, 100);
            number(form, "好感变化（可填负数）", action, "affection_delta", -20, 20);
            number(form, "花费剧情金币", action, "cost", selectedKind == 2 ? 1 : 0, 1000);
            number(form, "奖励剧情金币", action, "reward", 0, 1000);
            int index = i;
            screen.gap(form, ui.control("移除行动", false, () -> screen.confirm(
                    "移除此行动？", "引用它的条件选项会清除。", "移除", () -> {
                        removeAction(scene, index, action);
                        actionOpen = "";
                        markWorldbookDraftChanged();
                        redraw();
                    })), 8);
        }
        // New actions default to the chapter's first present actor and the interaction kind;
        // adding is limited to 12 actions and needs at least one present actor.
        Button add = ui.control("添加章节行动", false, () -> {
            JSONObject action = NativeStoryWorld.json("id", newId("action"),
                    "actor", actors.optString(0), "kind", "interaction");
            actions.put(action);
            actionOpen = id(action);
            markWorldbookDraftChanged();
            redraw();
        });
        add.setEnabled(actions.length() < 12 && actors.length() > 0);
        screen.gap(form, add, 8);
    }

    /**
     * Besides deleting the action, strips its id from the scene goal's and the book-wide end
     * condition's any_actions lists.
     */
    private void removeAction(JSONObject scene, int index, JSONObject action) {
        array(scene, "actions").remove(index);
        JSONObject goal = scene.optJSONObject("goal");
        JSONObject ending = end.optJSONObject("condition");
        if (goal != null) removeString(array(goal, "any_actions"), id(action));
        if (ending != null) removeString(array(ending, "any_actions"), id(action));
    }

    /**
     * Book-wide mode, used under legacy rules.
     */
    private boolean finite() {
        return "finite".equals(end.optString("mode"));
    }

    /**
     * Per-scene mode, used under per-act rules.
     */
    private static boolean finiteAct(JSONObject scene) {
        return "finite".equals(scene.optString("ending_mode"));
    }

    /**
     * Legacy-only section for the book-wide ending and the condition shared by all final chapters.
     */
    private void ending() {
        LinearLayout panel = panel("结局设置",
                "有结局时，最后一章也需要达成设定的条件；没有结局时，读者可以继续对话。");
        screen.gap(panel, ui.control(finite() ? "故事会结束" : "故事不会结束", false,
                () -> choose("故事是否会结束？", new String[] {"不会结束：最终章继续对话",
                                "会结束：条件达成后自动完结"},
                        finite() ? 1 : 0, value -> {
                            put(end, "mode", value == 1 ? "finite" : "open");
                            markWorldbookDraftChanged();
                            redraw();
                        })), 8);
        if (!finite()) return;
        ui.help(panel, "各条路线的结局名称在对应的最终章填写；这里设置所有结局共用的条件。");
        Set<String> actors = null;
        Set<String> actions = null;
        // Only final chapters (no routes) count; the shared condition may use only actors and
        // actions present in all of them, e.g. actors {a,b} and {b,c} leave {b}.
        for (JSONObject chapter : chapters) {
            if (array(chapter, "choices").length() != 0) continue;
            JSONObject scene = scene(chapter);
            Set<String> currentActors = new LinkedHashSet<>();
            Set<String> currentActions = new LinkedHashSet<>();
            JSONArray presentActors = array(scene, "actors");
            JSONArray sceneActions = objectIds(array(scene, "actions"));
            for (int i = 0; i < presentActors.length(); i++) {
                currentActors.add(presentActors.optString(i));
            }
            for (int i = 0; i < sceneActions.length(); i++) {
                currentActions.add(sceneActions.optString(i));
            }
            if (actors == null) actors = currentActors;
            else actors.retainAll(currentActors);
            if (actions == null) actions = currentActions;
            else actions.retainAll(currentActions);
        }
        // With no final chapter the sets stay null and no actor or action options are offered.
        renderGoal(panel, object(end, "condition"),
                actors == null ? new JSONArray() : new JSONArray(actors),
                actions == null ? new JSONArray() : new JSONArray(actions));
    }

    /**
     * Draws the fields of one goal object; the affection goal is stored as an actor id plus a
     * minimum, and any_actions means any one of the ticked actions satisfies that part.
     */
    private void renderGoal(LinearLayout form, JSONObject rules,
                            JSONArray availableActors, JSONArray availableActions) {
        field(form, "目标说明", 400, true, rules, "text");
        field(form, "达成对白（可选）", 120, false, rules, "phrase");
        number(form, "最少对话轮数（0 为不限）", rules, "turns", 0, 30);
        number(form, "需要持有的剧情金币（0 为不限）", rules, "min_coins", 0, 1000);
        JSONObject affection = rules.optJSONObject("affection");
        String actor = affection == null ? "" : affection.optString("actor");
        screen.gap(form, ui.control("好感要求：" + (actor.isEmpty() ? "不限" : actorName(actor)),
                false, () -> actorChoice("哪位角色的好感需要达标？", availableActors,
                        actor, "不限", "", value -> {
                            // Picking the empty "no limit" value removes the affection
                            // requirement; picking an actor keeps an existing minimum or starts at
                            // 90.
                            if (value.isEmpty()) rules.remove("affection");
                            else put(rules, "affection", NativeStoryWorld.json(
                                    "actor", value, "min",
                                    affection == null ? 90 : affection.optInt("min", 90)));
                            markWorldbookDraftChanged();
                            redraw();
                        })), 8);
        // The minimum field is drawn only once an affection requirement exists.
        if (affection != null) {
            number(form, "至少达到的好感度", affection, "min", 1, 100);
        }
        if (availableActions.length() > 0) {
            ui.help(form, "完成下列任意一项行动（不选则不限制行动）。其他填写的条件仍须同时满足。");
            JSONArray any = array(rules, "any_actions");
            for (int i = 0; i < availableActions.length(); i++) {
                String action = availableActions.optString(i);
                // These toggles edit any_actions in place without a redraw.
                checkbox(form, actionName(action), has(any, action), value -> {
                    if (value) any.put(action); else removeString(any, action);
                    markWorldbookDraftChanged();
                });
            }
        }
        checkbox(form, "让读者看到目标提示", rules.optBoolean("visible"), value -> {
            put(rules, "visible", value);
            markWorldbookDraftChanged();
        });
    }

    /**
     * While saving nothing happens; with unsaved edits the working-draft recovery prompt gets the
     * first chance, then a plain confirmation.
     */
    private void leave() {
        if (screen.busy) return;
        if (changed) {
            if (offerWorldbookRecoveryLeave()) return;
            screen.confirm("离开编辑页面？", "本次修改未保存。返回编辑后可以继续修改或保存。",
                    "离开", back);
        } else back.run();
    }

    /**
     * Opens the failing section and scrolls to it before showing the message, so the error is not
     * cleared by the rebuild.
     */
    private void validation(String nextSection, String message) {
        section = nextSection;
        show(-1, 0, true);
        screen.error(message);
    }

    /**
     * A goal is valid only with a text and at least one condition that can be checked: turns,
     * coins, a phrase, an affection requirement or any action.
     */
    private boolean validGoal(JSONObject rules) {
        return rules != null && !empty(rules, "text") && (rules.optInt("turns") > 0
                || rules.optInt("min_coins") > 0 || !empty(rules, "phrase")
                || rules.optJSONObject("affection") != null
                || array(rules, "any_actions").length() > 0);
    }

    /**
     * Checks run in order story, cast, opening, legacy ending, chapters, and the first failure
     * stops the save.
     */
    private void save() {
        if (screen.busy || !HomeWorldbookShelf.allowCatalogEditor(screen)) return;
        if (empty(book, "title") || empty(book, "category")) {
            validation("story", "请填写书名和分类。");
            return;
        }
        // Normalizes tags through split(), drops a tag equal to the category, then enforces at
        // most 10 tags of at most 24 characters each.
        Set<String> tags = split(joined(book.optJSONArray("tags")));
        tags.remove(book.optString("category").trim());
        if (tags.size() > 10 || tags.stream().anyMatch(tag -> tag.length() > 24)) {
            validation("story", "最多 10 个标签，每个不超过 24 字。"); return;
        }
        put(book, "tags", new JSONArray(tags));
        // Per-act books need one actor, legacy books four.
        if (cast.length() < (perAct() ? 1 : 4)) {
            validation("cast", perAct() ? "请至少填写一位角色。"
                    : "旧版世界书至少需要四位参与角色。");
            return;
        }
        for (int i = 0; i < cast.length(); i++) {
            JSONObject actor = cast.optJSONObject(i);
            if (empty(actor, "name") || empty(actor, "bio") || empty(actor, "identity")) {
                // Expands the incomplete actor so its fields are visible after the jump.
                actorOpen = id(actor);
                validation("cast", "请为「" + actorName(id(actor)) +
                        "」填写姓名、人物简介和故事身份。");
                return;
            }
        }
        // Corrects the speaker before the opening checks so a stale actor cannot be saved.
        syncSpeaker();
        if (empty(opening, "text")) {
            validation("opening", "请填写开场对白或旁白。");
            return;
        }
        if (perAct() && empty(narrator, "name")) {
            validation("opening", "请填写旁白姓名。");
            return;
        }
        if (!perAct() && finite() && !validGoal(end.optJSONObject("condition"))) {
            validation("ending", "请为结局设置至少一个可核验的条件。");
            return;
        }
        JSONArray output = new JSONArray();
        for (int i = 0; i < chapters.size(); i++) {
            JSONObject chapter = chapters.get(i);
            JSONObject scene = scene(chapter);
            JSONArray routes = array(chapter, "choices");
            JSONArray sceneActors = array(scene, "actors");
            String invalid = null;
            if (empty(chapter, "title") || empty(chapter, "body")) {
                invalid = "请填写标题和剧情背景。";
            } else if (sceneActors.length() == 0) {
                invalid = "请选择至少一位出场角色。";
            } else if (perAct() && !finiteAct(scene) && routes.length() > 0) {
                invalid = "无结局的幕不能有后续路线。";
            } else if ((perAct() ? finiteAct(scene) : routes.length() > 0)
                    && !validGoal(scene.optJSONObject("goal"))) {
                invalid = "请写明目标，并设置至少一个可核验条件。";
            } else if (routes.length() == 0 && (perAct()
                    ? finiteAct(scene) : finite()) && empty(chapter, "ending")) {
                invalid = "请填写此最终幕的结局名称。";
            }
            for (int j = 0; invalid == null && j < routes.length(); j++) {
                JSONObject route = routes.optJSONObject(j);
                // A route always needs a label; a trigger phrase is required only when there are
                // two or more routes.
                if (empty(route, "label") || routes.length() > 1 && empty(route, "trigger")) {
                    invalid = "请填写路线名称；有分支时也须设置各自的触发对白。";
                }
            }
            for (int j = 0; invalid == null && j < array(scene, "actions").length(); j++) {
                JSONObject action = array(scene, "actions").optJSONObject(j);
                if (empty(action, "label") || empty(action, "phrase")
                        || !has(sceneActors, action.optString("actor"))) {
                    // Expands the failing action; its actor must still be present in the chapter.
                    actionOpen = id(action);
                    invalid = "请补齐行动的名称、触发对白和出场角色。";
                }
            }
            if (invalid != null) {
                // Selects the failing chapter and its picker page before jumping there.
                selected = i; page = i / BATCH;
                validation("chapters", "第 " + (i + 1) + " 章：" + invalid);
                return;
            }
            output.put(chapter);
        }
        put(book, "nodes", output);
        JSONObject draft;
        try {
            // Deep copy so the pruning below changes only what is sent, not the editor's state.
            draft = new JSONObject(book.toString());
        } catch (JSONException e) { screen.error("草稿格式无效。"); return; }
        JSONArray draftNodes = draft.optJSONArray("nodes");
        JSONObject draftStory = draft.optJSONObject("story");
        // Per-act books send a plain open book-wide end; legacy books with an open end drop its
        // condition.
        if (perAct()) put(draftStory, "end", NativeStoryWorld.json("mode", "open"));
        else if (!finite()) draftStory.optJSONObject("end").remove("condition");
        for (int i = 0; i < draftNodes.length(); i++) {
            JSONObject draftChapter = draftNodes.optJSONObject(i);
            JSONObject draftScene = draftStory.optJSONObject("scenes").optJSONObject(id(draftChapter));
            boolean hasRoutes = array(draftChapter, "choices").length() > 0;
            // Ending names are dropped from chapters that have routes or whose act or book does
            // not end.
            if (hasRoutes || (perAct() ? !finiteAct(draftScene) : !finite())) draftChapter.remove("ending");
            if (perAct() && !finiteAct(draftScene)) {
                draftScene.remove("goal");
                draftScene.remove("death_phrase");
            }
            // Legacy final chapters advance nowhere, so their goal is dropped.
            if (!perAct() && !hasRoutes) draftScene.remove("goal");
        }
        // Measured in UTF-8 bytes, so Chinese text counts three bytes per character toward the
        // 950,000-byte limit.
        if (draft.toString().getBytes(StandardCharsets.UTF_8).length > 950_000) {
            screen.error("世界书不能超过 950 KB。");
            return;
        }
        // Marks the screen busy and disables inputs so no edit or second save can slip in during
        // the request.
        screen.hideKeys(screen.root); screen.busy = true;
        saveButton.setEnabled(false);
        screen.error(publicWork ? "正在校验并提交审核…" : "正在校验并保存私人世界书…");
        int request = screen.stamp;
        ArrayList<View> frozen = new ArrayList<>();
        freeze(screen.root, frozen);
        // Stale responses are ignored; otherwise the busy flag and every control this save
        // disabled are restored before the result is checked.
        NativeApiClient.JsonCallback done = response -> {
            if (!screen.current(request) || !HomeWorldbookShelf.allowCatalogEditor(screen)) return;
            screen.busy = false;
            saveButton.setEnabled(true);
            for (View view : frozen) view.setEnabled(true);
            // A public submission still pending review returns the whole response data; otherwise
            // the saved book sits under "book".
            JSONObject saved = publicWork &&
                    "pending".equals(response.data.optString("review_status"))
                    ? response.data : response.data.optJSONObject("book");
            if (!response.isSuccessful() || saved == null ||
                    response.data.optLong("account_id") != owner) {
                screen.error(response.message("没能保存世界书，请检查人物与章节设置。"));
                return;
            }
            // Clears the unsaved flag and records the working draft as saved.
            workingDraftSaved();
            if (editPath == null) {
                HomeWorldbookShelf.finishCatalogEditor(screen);
            } else {
                back.run();
                onSaved.accept(saved);
            }
        };
        // New books POST with the owner as a query parameter; existing ones PUT the draft wrapped
        // with the owner id.
        if (editPath == null) screen.api.post("/api/story-worlds/books" +
                (owner > 0 ? "?account_id=" + owner : ""), draft, done);
        else screen.api.put(editPath, NativeStoryWorld.json(
                "account_id", owner, "draft", draft), done);
    }

    /**
     * Walks the view tree and disables enabled text fields, check boxes and buttons, recording
     * each one so the callback re-enables only what was disabled here.
     */
    static void freeze(View view, ArrayList<View> changed) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                freeze(group.getChildAt(i), changed);
            }
            return;
        }
        if ((view instanceof EditText || view instanceof CompoundButton
                || view instanceof Button) && view.isEnabled()) {
            changed.add(view); view.setEnabled(false);
        }
    }

    /**
     * Single-choice dialog; the selection lives in a one-element array the click handler can
     * update, and OK passes it on only if it is at least 0 and no save is running.
     */
    private void choose(String title, String[] labels, int checked,
                        IntConsumer consumer) {
        if (screen.busy || labels.length == 0) return;
        screen.hideKeys(screen.root);
        int[] chosen = {checked};
        AlertDialog dialog = screen.alert()
                .setTitle(title)
                .setSingleChoiceItems(labels, checked, (ignored, index) ->
                        chosen[0] = index)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (ignored, button) -> {
                    // With checked -1 and no tap, OK does nothing.
                    if (chosen[0] >= 0 && !screen.busy) consumer.accept(chosen[0]);
                })
                .create();
        screen.showAlert(dialog);
    }

    /**
     * Maps actor ids to display names; the optional empty entry goes first, and the current value
     * is preselected through its index in values.
     */
    private void actorChoice(String title, JSONArray ids, String current,
                             String emptyLabel, String emptyValue,
                             Consumer<String> consumer) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        if (emptyLabel != null) {
            labels.add(emptyLabel);
            values.add(emptyValue);
        }
        for (int i = 0; i < ids.length(); i++) {
            String value = ids.optString(i);
            labels.add(actorName(value));
            values.add(value);
        }
        choose(title, labels.toArray(new String[0]), values.indexOf(current),
                index -> consumer.accept(values.get(index)));
    }

    private void checkbox(LinearLayout parent, CharSequence label, boolean checked,
                          Consumer<Boolean> consumer) {
        CheckBox box = new CheckBox(screen.a);
        box.setText(label);
        box.setTextColor(screen.p.text);
        box.setMinHeight(NativeStoryWorld.dp(screen.a, 48));
        box.setChecked(checked);
        // Toggles during a save are ignored, though the box still shows the new state.
        box.setOnCheckedChangeListener((view, value) -> {
            if (!screen.busy) consumer.accept(value);
        });
        screen.gap(parent, box, 4);
    }

    /**
     * Binds a text field to one key of a JSON object, storing the raw text on each change while
     * not busy.
     */
    private void field(LinearLayout parent, String label, int max, boolean lines,
                       JSONObject owner, String key) {
        ui.field(parent, label, max, lines, owner.optString(key), value -> {
            if (screen.busy) return;
            put(owner, key, value);
            markWorldbookDraftChanged();
        });
    }

    /**
     * Same as field() but stores the text as a deduplicated list through split().
     */
    private void words(LinearLayout parent, String label, int max, JSONObject owner,
                       String key) {
        ui.field(parent, label, max, false, joined(owner.optJSONArray(key)), value -> {
            if (screen.busy) return;
            put(owner, key, new JSONArray(split(value)));
            markWorldbookDraftChanged();
        });
    }

    /**
     * Binds an integer field: an empty value stores max(min, 0), e.g. 0 for the -20 to 20 range,
     * and text that does not parse is stored as is so the check below flags it.
     */
    private void number(LinearLayout parent, String label, JSONObject owner,
                        String key, int min, int max) {
        EditText field = ui.field(parent, label, 8, false,
                owner.optString(key, String.valueOf(Math.max(min, 0))), value -> {
                    if (screen.busy) return;
                    markWorldbookDraftChanged();
                    String text = value.trim();
                    try {
                        put(owner, key, text.isEmpty()
                                ? Math.max(min, 0) : Integer.parseInt(text));
                    } catch (NumberFormatException e) {
                        put(owner, key, text);
                    }
                });
        // A sign key is allowed only when negative values are in range.
        field.setInputType(InputType.TYPE_CLASS_NUMBER
                | (min < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        // Checks the stored value when focus leaves: a non-Integer or out-of-range value shows the
        // range error, a missing key shows none.
        field.setOnFocusChangeListener((view, focused) -> {
            if (focused) return;
            Object value = owner.opt(key);
            field.setError((value != null && (!(value instanceof Integer)
                    || owner.optInt(key) < min || owner.optInt(key) > max))
                    ? "请输入 " + min + " 至 " + max + " 的整数" : null);
        });
    }

    /**
     * Scenes are keyed by chapter id and created on first access, so this always returns an object
     * attached to scenes.
     */
    private JSONObject scene(JSONObject chapter) {
        return object(scenes, id(chapter));
    }

    /**
     * Gives a 1-based label with the trimmed title, or an unnamed marker when the title is blank.
     */
    private String chapterName(int index) {
        String title = chapters.get(index).optString("title").trim();
        return "第 " + (index + 1) + " 章" + (title.isEmpty()
                ? " · 未命名" : " · " + title);
    }

    /**
     * Resolves "narrator", then cast ids with a numbered fallback for blank names, e.g. the
     * unnamed third actor gets number 3; any other id shows as not chosen.
     */
    private String actorName(String value) {
        if ("narrator".equals(value)) return "旁白";
        for (int i = 0; i < cast.length(); i++) {
            JSONObject actor = cast.optJSONObject(i);
            if (id(actor).equals(value)) return empty(actor, "name")
                    ? "未命名角色 " + (i + 1) : actor.optString("name");
        }
        return "未选择";
    }

    /**
     * Searches every chapter, since the book-wide condition can name actions from several; an
     * unknown id is shown as the raw id.
     */
    private String actionName(String value) {
        for (JSONObject chapter : chapters) {
            JSONArray actions = array(scene(chapter), "actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (id(action).equals(value)) return empty(action, "label")
                        ? "未命名行动 " + (i + 1) : action.optString("label");
            }
        }
        return value;
    }

    /**
     * Collects the id of each object, with "" for non-object entries.
     */
    private static JSONArray objectIds(JSONArray objects) {
        JSONArray output = new JSONArray();
        for (int i = 0; i < objects.length(); i++) {
            output.put(id(objects.optJSONObject(i)));
        }
        return output;
    }

    /**
     * Drops the affection requirement only when it names this actor; a null goal is skipped.
     */
    private static void clearAffection(JSONObject rules, String actorId) {
        JSONObject affection = rules == null ? null : rules.optJSONObject("affection");
        if (affection != null && actorId.equals(affection.optString("actor"))) {
            rules.remove("affection");
        }
    }

    /**
     * Takes the first 18 characters of a random UUID, i.e. the 8-4-4 hex groups with their
     * hyphens, so "actor-" gives a 24-character id.
     */
    private static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 18);
    }

    private static String id(JSONObject object) {
        return object == null ? "" : object.optString("id");
    }

    /**
     * A missing key and whitespace-only text both count as empty.
     */
    private static boolean empty(JSONObject object, String key) {
        return object.optString(key).trim().isEmpty();
    }

    /**
     * Linear search by id, giving -1 when no item matches.
     */
    private static int find(ArrayList<JSONObject> items, String id) {
        for (int i = 0; i < items.size(); i++) {
            if (id(items.get(i)).equals(id)) return i;
        }
        return -1;
    }

    /**
     * Returns the existing child object or creates and attaches an empty one, so writes to the
     * result always land in the owner.
     */
    private static JSONObject object(JSONObject owner, String key) {
        JSONObject value = owner.optJSONObject(key);
        if (value == null) {
            value = new JSONObject();
            put(owner, key, value);
        }
        return value;
    }

    /**
     * Same get-or-create rule as object(), for arrays.
     */
    private static JSONArray array(JSONObject owner, String key) {
        JSONArray value = owner.optJSONArray(key);
        if (value == null) {
            value = new JSONArray();
            put(owner, key, value);
        }
        return value;
    }

    private static boolean has(JSONArray values, String wanted) {
        for (int i = 0; i < values.length(); i++) {
            if (wanted.equals(values.optString(i))) return true;
        }
        return false;
    }

    /**
     * Walks backwards so every copy of the value is removed without skipping shifted entries.
     */
    private static void removeString(JSONArray values, String wanted) {
        for (int i = values.length() - 1; i >= 0; i--) {
            if (wanted.equals(values.optString(i))) values.remove(i);
        }
    }

    /**
     * Splits on ASCII comma, full-width comma, enumeration comma and newline, trims, drops blanks
     * and keeps first-seen order without duplicates, e.g. "a，b、a" gives [a, b].
     */
    private static Set<String> split(String value) {
        Set<String> output = new LinkedHashSet<>();
        for (String part : value.split("[,，、\\n]")) {
            if (!part.trim().isEmpty()) output.add(part.trim());
        }
        return output;
    }

    /**
     * Joins with the full-width comma, which split() accepts, so a shown list reads back
     * unchanged.
     */
    private static String joined(JSONArray values) {
        if (values == null) return "";
        ArrayList<String> output = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) output.add(values.optString(i));
        return String.join("，", output);
    }

    /**
     * Working drafts apply only to new private books; the state is created on first use and kept
     * on the editor for later checkpoints.
     */
    private void addWorkingDraftAction(LinearLayout footer) {
        if (publicWork || editPath != null) return;
        HomeWorkingDrafts.State state = workingDraft;
        if (state == null) workingDraft = state = HomeWorkingDrafts.State.fresh();
        HomeWorkingDrafts.addSave(footer, this, screen, book, chapters,
                owner, state);
    }

    /**
     * Every edit path ends here so the unsaved flag and the draft checkpoint stay in step.
     */
    private void markWorldbookDraftChanged() {
        changed = true;
        WorldbookDraftCheckpoint.changed(workingDraft, screen, book, chapters, owner);
    }

    /**
     * True when the checkpoint took over the leave flow, in which case leave() shows no
     * confirmation of its own.
     */
    private boolean offerWorldbookRecoveryLeave() {
        return WorldbookDraftCheckpoint.offerLeave(workingDraft, screen,
                book, chapters, owner, back);
    }

    /**
     * Restores draft state from a stored key and last save time so later checkpoints continue that
     * draft.
     */
    void resumeWorkingDraft(String key, int lastSavedAt) {
        workingDraft = new HomeWorkingDrafts.State(key, lastSavedAt);
    }

    /**
     * Called after a successful save, and public so working-draft code can report its own saves.
     */
    void workingDraftSaved() {
        changed = false;
        WorldbookDraftCheckpoint.saved(workingDraft, screen, owner);
    }
}
