/*
 * Edits a chapter-based world book held as one JSON object, changing it in place as the user types
 * or picks options, and sends it to the server for saving or review. The sub-objects under story
 * (opening, end, scenes, cast) and the chapter list all point into that same object, so every edit
 * shows up in the book directly. After an edit, the code sets changed and usually calls redraw,
 * which rebuilds the whole screen through show. Between rebuilds, only the expanded section, the
 * expanded actor and action, and the chapter picker state survive, held in fields. Per-chapter
 * data lives in story.scenes keyed by chapter id and is created on demand by scene, object and
 * array. save checks the parts in a fixed order and jumps to the first failing section. It then
 * strips a copy, checks its size, and sends it with the screen frozen, and any response whose
 * stamp is stale is dropped.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

final class ShelfChapterAuthor {
    /**
     * Chapters shown per picker page; a chapter's page is its zero-based index divided by this, so
     * index 45 lands on page 2.
     */
    private static final int BATCH = 20;
    /**
     * Parallel to ACTION_LABELS by index. renderActions maps a stored kind string back to its
     * index, and an unknown or missing kind falls to index 0. Index 1 raises min_affection to at
     * least 90 and index 2 gives cost at least 1.
     */
    private static final String[] KINDS = {"interaction", "marriage", "hire", "favor"};
    private static final String[] ACTION_LABELS = {"互动／完成委托", "结下姻约（至少 90 好感）",
            "支付剧情金币委托", "凭好感请角色协助"};

    private final NativeStoryWorld.Screen screen;
    private final ShelfChapterUi ui;
    private final Runnable back;
    /**
     * The live book object being edited; story, opening, end, scenes and cast below are containers
     * fetched from or created inside it, so writing to them writes into the book.
     */
    private final JSONObject book;
    private final String editPath;
    private final long owner;
    private final Consumer<JSONObject> onSaved;
    private final boolean publicWork;
    /**
     * Source items keyed by actor id, used only for avatars; it is kept outside book, so it never
     * becomes part of the saved payload.
     */
    private final JSONObject castMedia;
    private final JSONObject story;
    private final JSONObject opening;
    private final JSONObject end;
    private final JSONObject scenes;
    private final JSONArray cast;
    /**
     * Same chapter objects as book.nodes, in display order; nodes is replaced from this list only
     * when save passes validation.
     */
    private final ArrayList<JSONObject> chapters = new ArrayList<>();
    /**
     * Key of the one expanded section; the matching render method runs inside show.
     */
    private String section = "story";
    /**
     * Id of the expanded actor and action respectively; an empty string means none is expanded.
     */
    private String actorOpen = "";
    private String actionOpen = "";
    /**
     * Zero-based index into chapters of the chapter being edited, and the picker page it is shown
     * on.
     */
    private int selected;
    private int page;
    /**
     * Dirty flag: set by every edit, cleared only on a successful save, and read by leave to ask
     * before discarding.
     */
    private boolean changed;
    /**
     * Layout of the most recently built panel or chapter editor; show passes it to scrollTo when
     * the scroll position should follow the section.
     */
    private LinearLayout activeSection;
    private Button saveButton;

    ShelfChapterAuthor(NativeStoryWorld.Screen screen, Runnable back, JSONObject book,
                       JSONObject media, String editPath, long owner,
                       Consumer<JSONObject> onSaved) {
        this.screen = screen;
        ui = new ShelfChapterUi(screen);
        this.back = back;
        this.book = book;
        this.editPath = editPath;
        this.owner = owner;
        this.onSaved = onSaved;
        // A path under the author-library prefix marks a public work; this switches titles, help
        // text, the confirm step before saving, and how the save response is judged.
        publicWork = this.editPath != null && this.editPath.startsWith("/api/story-worlds/author-library/");
        castMedia = media == null ? new JSONObject() : media;
        // object and array attach empty containers when missing, so all of these exist from here
        // on and later code can write into them without null checks.
        story = object(this.book, "story");
        opening = object(story, "opening");
        end = object(story, "end");
        scenes = object(story, "scenes");
        cast = array(story, "cast");
        if (!opening.has("speaker")) {
            NativeStoryWorld.put(opening, "speaker", "narrator");
        }
        // Entries of nodes that are not objects are dropped; scene(chapter) makes sure every kept
        // chapter has an entry in scenes, which the save stripping step relies on.
        JSONArray nodes = this.book.optJSONArray("nodes");
        if (nodes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject chapter = nodes.optJSONObject(i);
                if (chapter != null) {
                    chapters.add(chapter);
                    scene(chapter);
                }
            }
        }
        // A book with no chapters starts with two, the first routed to the second.
        if (chapters.isEmpty()) {
            for (int i = 0; i < 2; i++) {
                chapters.add(newChapter());
            }
            link(chapters.get(0), chapters.get(1));
        }
        // The start id is reset to the first chapter when it is missing or names no chapter;
        // opening, syncSpeaker and the chapter panel index chapters with find(start) and rely on
        // it being found.
        if (find(chapters, this.book.optString("start")) < 0) {
            NativeStoryWorld.put(this.book, "start", id(chapters.get(0)));
        }
        // When no mode is stored, it is inferred: finite if any chapter has a non-empty ending
        // name, otherwise open.
        if (!end.has("mode")) {
            boolean finite = false;
            for (JSONObject chapter : chapters) {
                finite |= !chapter.optString("ending").isEmpty();
            }
            NativeStoryWorld.put(end, "mode", finite ? "finite" : "open");
        }
    }

    /**
     * Blank new book: schema 1, no edit path, owner 0 and a save callback that does nothing.
     */
    ShelfChapterAuthor(NativeStoryWorld.Screen screen, Runnable back) {
        this(screen, back, NativeStoryWorld.json("schema", 1, "format", "chapters-v1"),
                new JSONObject(), null, 0, saved -> {});
    }

    void show() { show(-1, 0, false); }

    /**
     * Rebuilds the whole screen each time. Section buttons come in fixed order and only the
     * expanded one renders its content beneath itself. When keepOffset is true, activeSection is
     * passed as the scroll anchor in place of none.
     */
    private void show(int page, int offset, boolean keepOffset) {
        // Returns without touching the screen when the catalog editor is not allowed.
        if (!WorldbookShelves.allowCatalogEditor(screen)) return;
        screen.fresh(publicWork ? "编辑广场世界书" : editPath == null ? "新建世界书" : "编辑私有世界书",
                this::leave);
        if (publicWork) {
            ui.help(screen.body, "修改提交后重新审核。通过前不会替换广场公开版，也不会改变通讯录副本。");
        }
        ui.help(screen.body, "设置参与角色、开场和章节条件。读者通过对话达成条件后，由系统自动推进。");
        // The creation helper is attached only when making a new book, not when editing one.
        if (editPath == null) ShelfChapterCreation.attach(this, screen);
        // Cleared so that only the panel built during this pass becomes the anchor.
        activeSection = null;
        sectionButton("story", "故事设定", this::info);
        sectionButton("cast", "参与角色 · " + cast.length() + " 位", this::cast);
        sectionButton("opening", "故事开场", this::opening);
        sectionButton("chapters", "章节与推进条件 · " + chapters.size() + " 章", this::chapter);
        sectionButton("ending", "结局设置", this::ending);
        // Public works ask for confirmation before save; the guard repeats the busy and permission
        // checks because the button can be pressed while a request is running.
        saveButton = ui.control(publicWork ? "提交审核" : editPath == null ? "保存世界书" : "保存私有副本",
                true, () -> {
            if (screen.busy || !WorldbookShelves.allowCatalogEditor(screen)) return;
            if (publicWork) {
                screen.confirm("将修改提交审核？", "审核通过后才会更新广场，私有副本不变。",
                        "提交审核", this::save);
            } else {
                save();
            }
        });
        LinearLayout footer = NativeStoryWorld.column(screen.a);
        NativeStoryWorld.padding(footer, screen.a, 16, 4, 16, 8);
        footer.addView(saveButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.root.addView(footer);
        ui.scrollTo(offset, keepOffset ? activeSection : null);
    }

    private void sectionButton(String key, String title, Runnable render) {
        // Clicking an already expanded section keeps it expanded; there is no collapse, only
        // switching.
        boolean expanded = key.equals(section);
        Button button = ui.control(title + (expanded ? " · 已展开" : ""), false, () -> {
            if (screen.busy) return;
            screen.hideKeys(screen.root);
            section = key;
            show(-1, 0, true);
        });
        button.setSelected(expanded);
        screen.gap(screen.body, button, 8);
        if (expanded) render.run();
    }

    /**
     * Adds a titled section to the body and records it as activeSection; the first child is made
     * focusable.
     */
    private LinearLayout panel(String title, String help) {
        LinearLayout layout = ui.section(title, help);
        layout.getChildAt(0).setFocusable(true);
        activeSection = layout;
        screen.gap(screen.body, layout, 12);
        return layout;
    }

    /**
     * Rebuild that keeps the current scroll offset, used after edits that change what is shown.
     */
    private void redraw() { show(-1, ui.offset(), false); }
    boolean hasUnsavedDraft() { return changed; }

    /**
     * Only for new books and only when idle. The source is deep-copied through a string round
     * trip, so the caller's object is never changed. id and version are dropped and the format is
     * forced. A fresh editor is built with empty media and marked changed, so leaving it asks for
     * confirmation. On a parse failure only an error is shown.
     */
    void importDraft(JSONObject source) {
        if (editPath != null || screen.busy) return;
        try {
            JSONObject draft = new JSONObject(source.toString());
            draft.remove("id");
            draft.remove("version");
            NativeStoryWorld.put(draft, "format", "chapters-v1");
            ShelfChapterAuthor creator = new ShelfChapterAuthor(screen, back, draft,
                    new JSONObject(), null, 0, onSaved);
            creator.changed = true;
            creator.show();
        } catch (JSONException error) {
            screen.error("这份草稿无法导入，原有内容未修改。");
        }
    }

    /**
     * Switches the expanded section and rebuilds with the scroll following the new section.
     */
    private void go(String tab) {
        section = tab;
        show(-1, 0, true);
    }

    private void info() {
        LinearLayout layout = panel("故事设定", publicWork ? "只修改广场稿，个人存档不受影响。"
                : editPath == null ? "保存后仅当前账号可见。" : "会保存为独立修订版，已有存档不受影响。");
        field(layout, "书名", 54, false, book, "title");
        field(layout, "分类（如：校园）", 24, false, book, "category");
        // Tags are edited as one comma-joined string and stored back as an array produced by
        // split, so duplicates and blank entries vanish on each edit.
        ui.field(layout, "标签（用逗号分隔，最多 10 个）", 250, false,
                joined(book.optJSONArray("tags")), value -> {
            NativeStoryWorld.put(book, "tags", new JSONArray(split(value)));
            changed = true;
        });
        field(layout, "故事简介", 540, true, book, "description");
        field(layout, "世界规则", 2200, true, book, "premise");
        number(layout, "初始剧情金币", story, "starting_coins", 0, 1000);
        // role_aliases is created in the book even if both alias fields stay blank.
        JSONObject aliases = object(book, "role_aliases");
        words(layout, "玩家在原故事中的称呼（可选）", 250, aliases, "user");
        words(layout, "绑定主角色在原故事中的称呼（可选）", 250, aliases, "char");
    }

    private void cast() {
        // Cast is capped at 24; both add buttons are disabled at the cap and addActor checks it
        // again.
        LinearLayout layout = panel("参与角色 · " + cast.length() + " 位", "至少四位非玩家角色。每位都要有姓名、简介和故事身份；角色不必每章出场。");
        Button create = ui.control("创建角色", false, () -> addActor(null));
        create.setEnabled(cast.length() < 24);
        screen.gap(layout, create, 8);
        Button contact = ui.control("添加已有角色", false, () -> source(null));
        contact.setEnabled(cast.length() < 24);
        screen.gap(layout, contact, 10);
        for (int i = 0; i < cast.length(); i++) {
            JSONObject actor = cast.optJSONObject(i);
            if (actor == null) continue;
            // open is captured at render time, so the toggle collapses this actor if it was open
            // and otherwise opens it in place of any other.
            boolean open = id(actor).equals(actorOpen);
            String name = actorName(id(actor));
            Button toggle = ui.control(name + (open ? " · 已展开" : ""), false, () -> {
                screen.hideKeys(screen.root);
                actorOpen = open ? "" : id(actor);
                redraw();
            });
            toggle.setSelected(open);
            avatarRow(layout, toggle, castMedia.optJSONObject(id(actor)));
            if (!open) continue;
            field(layout, "角色姓名", 40, false, actor, "name");
            field(layout, "人物简介", 800, true, actor, "bio");
            field(layout, "故事身份", 180, false, actor, "identity");
            number(layout, "初始好感度（0–100）", actor, "starting_affection", 0, 100);
            // The id "character" is given only to the first actor ever added to an empty cast.
            if ("character".equals(id(actor))) {
                ui.help(layout, "绑定主角色使用人设设置里的音色，故事内不覆盖。");
            } else {
                // voice_profile_id 0 or absent means automatic assignment.
                screen.gap(layout, ui.control(actor.optInt("voice_profile_id") == 0
                        ? "音色：自动分配" : "音色：自选 #" + actor.optInt("voice_profile_id"),
                        false, () -> pickVoice(actor, 0)), 8);
            }
            screen.gap(layout, ui.control("替换为已有角色", false, () -> source(actor)), 8);
            // Clearing the source removes both ids and the cached avatar but keeps the copied
            // name.
            if (actor.has("persona_id") || actor.has("listing_id")) {
                screen.gap(layout, ui.control("解除已有角色来源", false, () -> {
                    actor.remove("persona_id");
                    actor.remove("listing_id");
                    castMedia.remove(id(actor));
                    changed = true;
                    redraw();
                }), 8);
            }
            // Cast position captured for the remove callback; the confirm runs before any redraw,
            // so the index still matches.
            int index = i;
            screen.gap(layout, ui.control("移除角色", false, () -> screen.confirm(
                    "移除「" + name + "」？", "章节中的出场、关联行动和条件也会移除。", "移除",
                    () -> removeActor(index, actor))), 12);
        }
    }

    /**
     * The first actor in an empty cast gets id "character", later ones a random id. When the cast
     * has just reached one member, every chapter with no actors gets this actor, so each chapter
     * has someone on stage. The new actor is expanded.
     */
    private void addActor(JSONObject source) {
        if (screen.busy || cast.length() >= 24) return;
        JSONObject actor = NativeStoryWorld.json("id", cast.length() == 0 ? "character" : newId("actor"));
        cast.put(actor);
        if (source != null) setSource(actor, source);
        if (cast.length() == 1) {
            for (JSONObject chapter : chapters) {
                if (array(scene(chapter), "actors").length() == 0) {
                    array(scene(chapter), "actors").put(id(actor));
                }
            }
        }
        actorOpen = id(actor);
        changed = true;
        redraw();
    }

    /**
     * Removes the actor at index and every reference to it in each chapter: its stage entry
     * (falling back to the first remaining actor when a chapter would be left empty), its actions,
     * and an affection goal on it. It also clears such a goal from the ending condition and resets
     * the opening speaker if that actor was speaking.
     */
    private void removeActor(int index, JSONObject actor) {
        if (screen.busy) return;
        String actorId = id(actor);
        cast.remove(index);
        castMedia.remove(actorId);
        for (JSONObject chapter : chapters) {
            JSONObject scene = scene(chapter);
            removeString(array(scene, "actors"), actorId);
            if (array(scene, "actors").length() == 0 && cast.length() > 0) {
                array(scene, "actors").put(id(cast.optJSONObject(0)));
            }
            // Walks actions from the end so removing one does not shift entries not yet visited.
            for (int j = array(scene, "actions").length() - 1; j >= 0; j--) {
                JSONObject action = array(scene, "actions").optJSONObject(j);
                if (actorId.equals(action.optString("actor"))) removeAction(scene, j, action);
            }
            clearAffection(scene.optJSONObject("goal"), actorId);
        }
        clearAffection(end.optJSONObject("condition"), actorId);
        syncSpeaker();
        actorOpen = "";
        changed = true;
        redraw();
    }

    /**
     * Puts a 42dp portrait before the toggle, which takes the remaining width with weight 1; the
     * avatar uses avatar_url, then cover_url, then an empty string when there is no media.
     */
    private void avatarRow(LinearLayout layout, Button toggle, JSONObject media) {
        LinearLayout row = NativeStoryWorld.row(screen.a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        String avatar = media == null ? "" : media.optString("avatar_url", media.optString("cover_url"));
        row.addView(WorldbookShelves.editorPortrait(screen, avatar),
                new LinearLayout.LayoutParams(NativeStoryWorld.dp(screen.a, 42),
                        NativeStoryWorld.dp(screen.a, 42)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = NativeStoryWorld.dp(screen.a, 8);
        row.addView(toggle, params);
        screen.gap(layout, row, 8);
    }

    /**
     * Choice 0 lists the user's own personas and the other choice the public square; a null actor
     * means the pick adds a new actor in place of replacing one.
     */
    private void source(JSONObject actor) {
        choose("选择人设来源", new String[]{"我的人设", "人设广场"}, -1,
                index -> castSource(actor, index == 0 ? "mine" : "square", "", 0));
    }

    /**
     * Each search, page change or retry dismisses this dialog and opens a new one through
     * recursion. For "mine", before is a page number where 0 counts as page 1. For the square, it
     * is the server cursor next_before, with 0 meaning the first page.
     */
    private void castSource(JSONObject actor, String source, String query, int before) {
        if (screen.busy) return;
        screen.hideKeys(screen.root);
        LinearLayout layout = NativeStoryWorld.column(screen.a);
        NativeStoryWorld.padding(layout, screen.a, 16, 0, 16, 10);
        EditText search = ui.field(layout, "搜索角色名", 80, false, query, value -> {});
        LinearLayout list = NativeStoryWorld.column(screen.a);
        ScrollView scroll = new ScrollView(screen.a);
        scroll.addView(list);
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeStoryWorld.dp(
                screen.a, 310)));
        AlertDialog dialog = screen.alert().setTitle("mine".equals(source)
                ? "我的人设" : "人设广场")
                .setView(layout).setNegativeButton("取消", null).setNeutralButton("搜索", null).create();
        screen.showAlert(dialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Runnable run = () -> {
            dialog.dismiss();
            castSource(actor, source, search.getText().toString().trim(), 0);
        };
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(view -> run.run());
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            run.run();
            return true;
        });
        // The response is ignored if the screen has moved on, editing is no longer allowed, or the
        // user closed the dialog.
        int stamp = screen.stamp;
        boolean mine = "mine".equals(source);
        screen.loading(list, "正在读取人设…");
        screen.api.get("/api/story-worlds/authoring/cast?source=" + source + "&q="
                + Uri.encode(query) + (mine ? "&page=" + Math.max(before, 1) : "&before=" + before),
                response -> {
                    if (!screen.current(stamp) || !WorldbookShelves.allowCatalogEditor(screen)
                            || !dialog.isShowing()) return;
                    list.removeAllViews();
                    if (!response.isSuccessful()) {
                        ui.help(list, response.message("无法读取人设"));
                        screen.gap(list, ui.control("重试", false, () -> {
                            dialog.dismiss();
                            castSource(actor, source, query, before);
                        }), 8);
                        return;
                    }
                    JSONArray items = response.data.optJSONArray("items");
                    // An empty or missing list shows a notice; each item becomes a row that adds a
                    // new actor or replaces the given actor's source.
                    if (items == null || items.length() == 0) ui.help(list, "没有找到可添加的角色。");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item == null) continue;
                            Button row = ui.control(item.optString("name", "未命名角色"), false, () -> {
                                dialog.dismiss();
                                if (actor == null) addActor(item);
                                else {
                                    setSource(actor, item);
                                    changed = true;
                                    redraw();
                                }
                            });
                            avatarRow(list, row, item);
                        }
                    }
                    JSONObject data = response.data;
                    // For "mine", next is the following page when has_more is set, else 0: before
                    // 0 or 1 gives 2, before 2 gives 3. For the square, the server's next_before
                    // is used. A next of 0 adds no next-page button.
                    int next = mine ? data.optBoolean("has_more") ? Math.max(1, before) + 1 : 0
                            : data.optInt("next_before");
                    if (next > 0) {
                        screen.gap(list, ui.control("下一页人设", false, () -> {
                            dialog.dismiss();
                            castSource(actor, source, query, next);
                        }), 8);
                    }
                    // The back-to-first button appears on "mine" pages after the first and on any
                    // square page reached through a cursor.
                    if (before > 1 || (!mine && before > 0)) {
                        screen.gap(list, ui.control("返回第一页", false, () -> {
                            dialog.dismiss();
                            castSource(actor, source, query, 0);
                        }), 8);
                    }
                });
    }

    /**
     * listing_id is stored when the item has a positive one, otherwise the item's id becomes
     * persona_id, so an actor never keeps both. The name falls back to the actor's existing name,
     * and the item is cached under the actor's id for its avatar.
     */
    private void setSource(JSONObject actor, JSONObject item) {
        actor.remove("listing_id");
        actor.remove("persona_id");
        if (item.optLong("listing_id") > 0) {
            NativeStoryWorld.put(actor, "listing_id", item.optLong("listing_id"));
        } else {
            NativeStoryWorld.put(actor, "persona_id", item.optString("id"));
        }
        NativeStoryWorld.put(actor, "name", item.optString("name", actor.optString("name")));
        NativeStoryWorld.put(castMedia, id(actor), item);
    }

    /**
     * after is the voice list cursor, 0 for the first page; the error line doubles as a status
     * line while loading and is cleared when the reply arrives.
     */
    private void pickVoice(JSONObject actor, int after) {
        int stamp = screen.stamp;
        screen.error("正在读取可用音色…");
        screen.api.get("/api/story-worlds/authoring/voices?after=" + after, response -> {
            if (!screen.current(stamp) || !WorldbookShelves.allowCatalogEditor(screen) || screen.busy) return;
            screen.error("");
            if (!response.isSuccessful()) {
                screen.error(response.message("无法读取音色"));
                return;
            }
            // labels and ids stay parallel, with entry 0 always automatic assignment (id 0); a
            // current voice not on this page gives index -1, so nothing is preselected.
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Integer> ids = new ArrayList<>();
            labels.add("自动分配（每位 NPC 保存后保持稳定）");
            ids.add(0);
            JSONArray voices = response.data.optJSONArray("voices");
            if (voices != null) {
                for (int i = 0; i < voices.length(); i++) {
                    JSONObject voice = voices.optJSONObject(i);
                    if (voice == null) continue;
                    ids.add(voice.optInt("id"));
                    labels.add(voice.optString("display_name"));
                }
            }
            int next = response.data.optInt("next_after");
            // The extra "more" entry sits just past the last voice id.
            if (next > 0) labels.add("更多音色…");
            choose(actorName(id(actor)) + "的音色", labels.toArray(new String[0]),
                    ids.indexOf(actor.optInt("voice_profile_id")), index -> {
                        // Picking the extra entry loads the next page with after set to next and
                        // opens a new chooser.
                        if (index == ids.size()) pickVoice(actor, next);
                        else {
                            NativeStoryWorld.put(actor, "voice_profile_id", ids.get(index));
                            changed = true;
                            redraw();
                        }
                    });
        });
    }

    private void opening() {
        // Speakers offered are the actors on stage in the start chapter plus the narrator;
        // syncSpeaker runs first so a speaker no longer on stage is shown and stored as the
        // narrator.
        LinearLayout layout = panel("故事开场", "聊天进入时只显示这一句，不显示幕次或长正文。发言者必须在开场章节出场，也可以用旁白。");
        syncSpeaker();
        String speaker = opening.optString("speaker");
        screen.gap(layout, ui.control("开场发言者：" + actorName(speaker), false, () -> actorChoice(
                "选择开场发言者", array(scene(chapters.get(find(chapters, book.optString("start")))), "actors"),
                speaker, "旁白", "narrator", value -> {
                    NativeStoryWorld.put(opening, "speaker", value);
                    changed = true;
                    redraw();
                })), 8);
        field(layout, "开场对白或旁白", 400, true, opening, "text");
    }

    /**
     * Resets the opening speaker to narrator when it is not on stage in the start chapter; called
     * after any change to stage lists, the start chapter or the cast.
     */
    private void syncSpeaker() {
        JSONObject first = chapters.get(find(chapters, book.optString("start")));
        String speaker = opening.optString("speaker");
        if (!"narrator".equals(speaker) && !has(array(scene(first), "actors"), speaker)) {
            NativeStoryWorld.put(opening, "speaker", "narrator");
        }
    }

    /**
     * New chapter with a random id and an empty choices array; scene() creates its scenes entry,
     * and the first cast member, if any, is put on stage.
     */
    private JSONObject newChapter() {
        JSONObject chapter = NativeStoryWorld.json("id", newId("chapter"), "choices", new JSONArray());
        JSONObject scene = scene(chapter);
        if (cast.length() > 0) array(scene, "actors").put(id(cast.optJSONObject(0)));
        return chapter;
    }

    /**
     * Appends a route to from whose next is to's id, with a default label.
     */
    private void link(JSONObject from, JSONObject to) {
        array(from, "choices").put(NativeStoryWorld.json("id", newId("route"),
                "label", "达成条件后推进", "next", id(to)));
    }

    /**
     * value is one-based: value 21 gives selected 20 and page 20 / 20 = 1. The open action is
     * collapsed because it belonged to the previous chapter.
     */
    private void selectChapter(int value) {
        screen.hideKeys(screen.root);
        selected = value - 1;
        page = selected / BATCH;
        actionOpen = "";
        redraw();
    }

    private void chapter() {
        // The picker shows chapter numbers one-based with the start chapter marked; paging only
        // changes page and redraws.
        LinearLayout layout = panel("章节与推进条件", "为每一章选定出场角色与推进规则。读者没有手动跳章按钮。");
        layout.addView(ui.picker(chapters.size(), selected + 1,
                find(chapters, book.optString("start")) + 1, page, BATCH, 0,
                this::selectChapter, value -> { page = value; redraw(); }));
        JSONObject chapter = chapters.get(selected);
        JSONObject scene = scene(chapter);
        layout.addView(ui.start(find(chapters, book.optString("start")) + 1, selected + 1, () -> {
            NativeStoryWorld.put(book, "start", id(chapter));
            syncSpeaker();
            changed = true;
            redraw();
        }));
        Button add = ui.control("新增章节", false, () -> {
            JSONObject next = newChapter();
            chapters.add(next);
            // The new chapter is auto-linked only when the current chapter has no routes and no
            // ending name; it is then selected as the last chapter.
            if (array(chapter, "choices").length() == 0 && chapter.optString("ending").isEmpty()) link(chapter, next);
            changed = true;
            selectChapter(chapters.size());
        });
        // At most 100 chapters.
        add.setEnabled(chapters.size() < 100);
        screen.gap(layout, add, 10);
        LinearLayout info = ui.editor(selected + 1, null);
        // The chapter editor replaces the panel as activeSection, so scrolling follows it.
        activeSection = info;
        screen.gap(screen.body, info, 12);
        field(info, "章节标题", 64, false, chapter, "title");
        field(info, "时间点（可选）", 65, false, chapter, "time");
        field(info, "章节背景与剧情（只给剧情模型）", 11_000, true, chapter, "body");
        field(info, "过往摘要（可选）", 400, true, chapter, "recap");
        field(info, "入场旁白（可选）", 240, true, scene, "intro");
        ui.heading(info, "本章出场角色", 17);
        JSONArray present = array(scene, "actors");
        if (cast.length() == 0) screen.gap(info, ui.control("先添加参与角色", false,
                () -> go("cast")), 8);
        for (int i = 0; i < cast.length(); i++) {
            String actor = id(cast.optJSONObject(i));
            boolean checked = has(present, actor);
            checkbox(info, actorName(actor), checked, value -> {
                // At most eight actors per chapter; redraw runs before the error so the checkbox
                // returns to the stored state.
                if (value && present.length() >= 8) {
                    redraw();
                    screen.error("每章最多安排八位角色，请先取消另一位角色的出场。");
                    return;
                }
                if (value) present.put(actor);
                else {
                    removeString(present, actor);
                    clearAffection(scene.optJSONObject("goal"), actor);
                    for (int j = array(scene, "actions").length() - 1; j >= 0; j--) {
                        JSONObject action = array(scene, "actions").optJSONObject(j);
                        if (actor.equals(action.optString("actor"))) removeAction(scene, j, action);
                    }
                }
                syncSpeaker();
                changed = true;
                redraw();
            });
        }
        renderActions(info, scene, present);
        JSONArray routes = array(chapter, "choices");
        // A chapter with routes needs a goal, built from this chapter's actors and action ids. A
        // final chapter gets an ending name in finite mode and a note otherwise.
        if (routes.length() > 0) {
            ui.heading(info, "自动推进条件", 17);
            renderGoal(info, object(scene, "goal"), present, objectIds(array(scene, "actions")));
            ui.heading(info, "达成后前往", 17);
            ui.help(info, "若有多条路线，分别填写不同的触发对白。只有满足上面的条件才会切换章节。");
            for (int i = 0; i < routes.length(); i++) renderRoute(info, chapter, routes, i);
        } else if (finite()) {
            field(info, "结局名称（最终章）", 72, false, chapter, "ending");
        } else {
            ui.help(info, "这是最终章。没有结局时，此处可以继续对话。");
        }
        Button addRoute = ui.control("添加后续章节路线", false, () -> pickChapter(chapter, "", next -> {
            link(chapter, next);
            changed = true;
            redraw();
        }));
        // Up to six routes, and only when another chapter exists to point at.
        addRoute.setEnabled(routes.length() < 6 && chapters.size() > 1);
        screen.gap(info, addRoute, 8);
        // Removing a chapter first removes its actions, which clears their ids from the ending
        // condition. It then removes the chapter and its scene and drops routes in other chapters
        // that point to it, moving start to the first chapter if needed. Finally it selects the
        // chapter now at the same position, or the last one: removing index 4 of 5 calls
        // selectChapter(min(5, 4)), giving selected 3.
        Button remove = ui.control("移除本章", false, () -> screen.confirm("移除第 " + (selected + 1)
                + " 章？", "其他章节指向这里的路线会一并移除。", "移除", () -> {
            String removed = id(chapter);
            for (int j = array(scene, "actions").length() - 1; j >= 0; j--) {
                removeAction(scene, j, array(scene, "actions").optJSONObject(j));
            }
            chapters.remove(chapter);
            scenes.remove(removed);
            for (JSONObject item : chapters) {
                JSONArray items = array(item, "choices");
                for (int i = items.length() - 1; i >= 0; i--) {
                    if (removed.equals(items.optJSONObject(i).optString("next"))) items.remove(i);
                }
            }
            if (removed.equals(book.optString("start"))) NativeStoryWorld.put(book, "start", id(chapters.get(0)));
            syncSpeaker();
            changed = true;
            selectChapter(Math.min(selected + 1, chapters.size()));
        }));
        // The last remaining chapter cannot be removed.
        remove.setEnabled(chapters.size() > 1);
        screen.gap(info, remove, 8);
    }

    private void renderRoute(LinearLayout info, JSONObject chapter, JSONArray routes, int index) {
        JSONObject route = routes.optJSONObject(index);
        String next = route.optString("next");
        // A route whose target is gone or unset shows a prompt to choose one.
        int target = find(chapters, next);
        screen.gap(info, ui.control(target < 0 ? "选择目标章节" : "目标：" + chapterName(target),
                false, () -> pickChapter(chapter, next, value -> {
                    NativeStoryWorld.put(route, "next", id(value));
                    changed = true;
                    redraw();
                })), 8);
        field(info, "路线名称", 84, false, route, "label");
        field(info, "路线触发对白（单一路线可留空）", 120, false, route, "trigger");
        field(info, "路线说明（可选）", 180, false, route, "consequence");
        screen.gap(info, ui.control("移除这条路线", false, () -> {
            // index was captured when this screen was built; the redraw rebuilds all routes with
            // fresh indexes.
            routes.remove(index);
            changed = true;
            redraw();
        }), 8);
    }

    /**
     * Lists every chapter except from and those it already routes to. The current target is kept
     * so it can be reselected and is preselected.
     */
    private void pickChapter(JSONObject from, String current, Consumer<JSONObject> selectedChapter) {
        ArrayList<JSONObject> targets = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        int selectedIndex = -1;
        for (int i = 0; i < chapters.size(); i++) {
            JSONObject target = chapters.get(i);
            if (target == from) continue;
            JSONArray routes = array(from, "choices");
            boolean linked = false;
            for (int j = 0; j < routes.length(); j++) {
                linked |= id(target).equals(routes.optJSONObject(j).optString("next"))
                        && !id(target).equals(current);
            }
            if (linked) continue;
            if (id(target).equals(current)) selectedIndex = targets.size();
            targets.add(target);
            labels.add(chapterName(i));
        }
        choose("达成后前往哪个章节？", labels.toArray(new String[0]), selectedIndex,
                index -> selectedChapter.accept(targets.get(index)));
    }

    private void renderActions(LinearLayout info, JSONObject scene, JSONArray present) {
        ui.heading(info, "章节行动", 17);
        ui.help(info, "可以通过对白完成帮忙、交付、委托等行动。每项行动每次到访只结算一次。");
        JSONArray actions = array(scene, "actions");
        // The open action is matched by id, and each toggle swaps between that action and none.
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            boolean open = id(action).equals(actionOpen);
            Button toggle = ui.control(action.optString("label", "").trim().isEmpty()
                    ? "未命名行动 " + (i + 1) : action.optString("label"), false, () -> {
                        actionOpen = open ? "" : id(action);
                        screen.hideKeys(screen.root);
                        redraw();
                    });
            toggle.setSelected(open);
            screen.gap(info, toggle, 8);
            if (!open) continue;
            field(info, "行动名称", 60, false, action, "label");
            field(info, "触发行动的角色对白", 120, false, action, "phrase");
            words(info, "同义对白（逗号分隔，最多 8 条）", 970, action, "aliases");
            screen.gap(info, ui.control("关联角色：" + actorName(action.optString("actor")), false,
                    () -> actorChoice("关联哪位角色？", present, action.optString("actor"), null,
                            null, value -> {
                        NativeStoryWorld.put(action, "actor", value);
                        changed = true;
                        redraw();
                    })), 8);
            // Maps the stored kind to its label index; an unknown or missing kind is shown as
            // index 0.
            int kind = 0;
            for (int j = 0; j < KINDS.length; j++) {
                if (KINDS[j].equals(action.optString("kind"))) kind = j;
            }
            int selectedKind = kind;
            screen.gap(info, ui.control("行动类型：" + ACTION_LABELS[kind], false,
                    () -> choose("行动类型", ACTION_LABELS, selectedKind, value -> {
                        NativeStoryWorld.put(action, "kind", KINDS[value]);
                        // Switching to the marriage kind raises min_affection to 90 if lower, and
                        // switching to hire sets cost 1 when it was 0, so the minimums enforced
                        // below already hold.
                        if (value == 1 && action.optInt("min_affection") < 90) {
                            NativeStoryWorld.put(action, "min_affection", 90);
                        }
                        if (value == 2 && action.optInt("cost") == 0) {
                            NativeStoryWorld.put(action, "cost", 1);
                        }
                        changed = true;
                        redraw();
                    })), 8);
            // The allowed minimum depends on the kind read at render time: 90 for marriage and 1
            // for hire cost, otherwise 0.
            number(info, "所需好感度", action, "min_affection", kind == 1 ? 90 : 0, 100);
            number(info, "好感变化（可填负数）", action, "affection_delta", -20, 20);
            number(info, "花费剧情金币", action, "cost", kind == 2 ? 1 : 0, 1000);
            number(info, "奖励剧情金币", action, "reward", 0, 1000);
            int removeIndex = i;
            screen.gap(info, ui.control("移除行动", false, () -> screen.confirm("移除此行动？",
                    "引用它的条件选项会清除。", "移除", () -> {
                        removeAction(scene, removeIndex, action);
                        actionOpen = "";
                        changed = true;
                        redraw();
                    })), 8);
        }
        Button add = ui.control("添加章节行动", false, () -> {
            JSONObject action = NativeStoryWorld.json("id", newId("action"),
                    "actor", present.optString(0), "kind", "interaction");
            actions.put(action);
            actionOpen = id(action);
            changed = true;
            redraw();
        });
        add.setEnabled(actions.length() < 12 && present.length() > 0);
        screen.gap(info, add, 8);
    }

    /**
     * Removes the action at index and its id from this chapter's goal and from the ending
     * condition; array creates an empty any_actions on either goal if absent.
     */
    private void removeAction(JSONObject scene, int index, JSONObject action) {
        array(scene, "actions").remove(index);
        JSONObject goal = scene.optJSONObject("goal");
        JSONObject ending = end.optJSONObject("condition");
        if (goal != null) removeString(array(goal, "any_actions"), id(action));
        if (ending != null) removeString(array(ending, "any_actions"), id(action));
    }

    private boolean finite() { return "finite".equals(end.optString("mode")); }

    /**
     * The ending condition may only use actors and actions present in every final chapter, one
     * with no routes. Finals staging {a, b} and {b, c} offer only b. With no final chapters, both
     * lists are empty.
     */
    private void ending() {
        LinearLayout layout = panel("结局设置", "有结局时，最后一章也需要达成设定的条件；没有结局时，读者可以继续对话。");
        screen.gap(layout, ui.control(finite() ? "故事会结束" : "故事不会结束", false, () ->
                choose("故事是否会结束？", new String[]{"不会结束：最终章继续对话",
                        "会结束：条件达成后自动完结"}, finite() ? 1 : 0, value -> {
                    NativeStoryWorld.put(end, "mode", value == 1 ? "finite" : "open");
                    changed = true;
                    redraw();
                })), 8);
        if (!finite()) return;
        ui.help(layout, "各条路线的结局名称在对应的最终章填写；这里设置所有结局共用的条件。");
        Set<String> actors = null;
        Set<String> actions = null;
        for (JSONObject chapter : chapters) {
            if (array(chapter, "choices").length() != 0) continue;
            JSONObject scene = scene(chapter);
            Set<String> chapterActors = new LinkedHashSet<>();
            Set<String> chapterActions = new LinkedHashSet<>();
            JSONArray presentActors = array(scene, "actors");
            JSONArray sceneActions = objectIds(array(scene, "actions"));
            for (int i = 0; i < presentActors.length(); i++) {
                chapterActors.add(presentActors.optString(i));
            }
            for (int i = 0; i < sceneActions.length(); i++) {
                chapterActions.add(sceneActions.optString(i));
            }
            if (actors == null) actors = chapterActors;
            else actors.retainAll(chapterActors);
            if (actions == null) actions = chapterActions;
            else actions.retainAll(chapterActions);
        }
        renderGoal(layout, object(end, "condition"),
                actors == null ? new JSONArray() : new JSONArray(actors),
                actions == null ? new JSONArray() : new JSONArray(actions));
    }

    /**
     * Edits a goal shared by chapter routes and the ending. Picking the empty choice removes the
     * affection requirement. Picking an actor keeps any existing min, defaulting to 90. Action
     * checkboxes edit any_actions without a redraw.
     */
    private void renderGoal(LinearLayout layout, JSONObject goal, JSONArray actors, JSONArray actions) {
        field(layout, "目标说明", 400, true, goal, "text");
        field(layout, "达成对白（可选）", 120, false, goal, "phrase");
        number(layout, "最少对话轮数（0 为不限）", goal, "turns", 0, 30);
        number(layout, "需要持有的剧情金币（0 为不限）", goal, "min_coins", 0, 1000);
        JSONObject affection = goal.optJSONObject("affection");
        String selectedActor = affection == null ? "" : affection.optString("actor");
        Runnable chooseAffection = () -> actorChoice("哪位角色的好感需要达标？",
                actors, selectedActor, "不限", "", value -> {
                    if (value.isEmpty()) goal.remove("affection");
                    else NativeStoryWorld.put(goal, "affection", NativeStoryWorld.json(
                            "actor", value, "min",
                            affection == null ? 90 : affection.optInt("min", 90)));
                    changed = true;
                    redraw();
                });
        screen.gap(layout, ui.control("好感要求：" + (selectedActor.isEmpty() ? "不限"
                : actorName(selectedActor)), false, chooseAffection), 8);
        if (affection != null) number(layout, "至少达到的好感度", affection, "min", 1, 100);
        if (actions.length() > 0) {
            ui.help(layout, "完成下列任意一项行动（不选则不限制行动）。其他填写的条件仍须同时满足。");
            JSONArray selectedActions = array(goal, "any_actions");
            for (int i = 0; i < actions.length(); i++) {
                String id = actions.optString(i);
                checkbox(layout, actionName(id), has(selectedActions, id), value -> {
                    if (value) selectedActions.put(id);
                    else removeString(selectedActions, id);
                    changed = true;
                });
            }
        }
        checkbox(layout, "让读者看到目标提示", goal.optBoolean("visible"), value -> {
            NativeStoryWorld.put(goal, "visible", value);
            changed = true;
        });
    }

    /**
     * Discarding unsaved edits needs confirmation; with no changes it goes back at once.
     */
    private void leave() {
        if (screen.busy) return;
        if (changed) screen.confirm("离开编辑页面？", "未保存的修改不会保留。", "离开", back);
        else back.run();
    }

    /**
     * Opens the failing section, scrolls to it, then shows the message, in that order so the
     * rebuild does not hide the error.
     */
    private void validation(String tab, String message) {
        section = tab;
        show(-1, 0, true);
        screen.error(message);
    }

    /**
     * A goal counts only with text plus at least one checkable condition: turns, coins, phrase, an
     * affection requirement or a listed action.
     */
    private boolean validGoal(JSONObject goal) {
        return goal != null && !empty(goal, "text") && (goal.optInt("turns") > 0
                || goal.optInt("min_coins") > 0 || !empty(goal, "phrase")
                || goal.optJSONObject("affection") != null || array(goal, "any_actions").length() > 0);
    }

    /**
     * Checks run in order: title and category, tags, cast size, actor fields, opening text, ending
     * condition, then each chapter. The first failure opens the matching section and stops the
     * save.
     */
    private void save() {
        if (screen.busy || !WorldbookShelves.allowCatalogEditor(screen)) return;
        if (empty(book, "title") || empty(book, "category")) {
            validation("story", "请填写书名和分类。");
            return;
        }
        // Tags are re-split, so duplicates collapse, and any tag equal to the category is dropped
        // before the limit of 10 tags of 24 characters each is checked; the cleaned list is
        // written back.
        Set<String> tags = split(joined(book.optJSONArray("tags")));
        tags.remove(book.optString("category").trim());
        if (tags.size() > 10 || tags.stream().anyMatch(tag -> tag.length() > 24)) {
            validation("story", "最多 10 个标签，每个不超过 24 字。");
            return;
        }
        NativeStoryWorld.put(book, "tags", new JSONArray(tags));
        if (cast.length() < 4) {
            validation("cast", "请至少创建或添加四位参与角色。");
            return;
        }
        for (int i = 0; i < cast.length(); i++) {
            JSONObject actor = cast.optJSONObject(i);
            if (empty(actor, "name") || empty(actor, "bio") || empty(actor, "identity")) {
                actorOpen = id(actor);
                validation("cast", "请为「" + actorName(id(actor)) + "」填写姓名、人物简介和故事身份。");
                return;
            }
        }
        // Run before the opening check so a stale speaker is saved as narrator.
        syncSpeaker();
        if (empty(opening, "text")) {
            validation("opening", "请填写开场对白或旁白。");
            return;
        }
        if (finite() && !validGoal(end.optJSONObject("condition"))) {
            validation("ending", "请为结局设置至少一个可核验的条件。");
            return;
        }
        // Chapters are checked in order; nodes is replaced only after all pass, so a failure
        // leaves the stored node list unchanged.
        JSONArray saved = new JSONArray();
        for (int i = 0; i < chapters.size(); i++) {
            JSONObject chapter = chapters.get(i);
            JSONObject scene = scene(chapter);
            JSONArray routes = array(chapter, "choices");
            JSONArray present = array(scene, "actors");
            String problem = null;
            if (empty(chapter, "title") || empty(chapter, "body")) {
                problem = "请填写标题和剧情背景。";
            } else if (present.length() == 0) {
                problem = "请选择至少一位出场角色。";
            } else if (routes.length() > 0 && !validGoal(scene.optJSONObject("goal"))) {
                problem = "请写明目标，并设置至少一个自动推进条件。";
            } else if (routes.length() == 0 && finite() && empty(chapter, "ending")) {
                problem = "请填写此最终章的结局名称。";
            }
            if (problem == null) {
                for (int j = 0; j < routes.length(); j++) {
                    JSONObject route = routes.optJSONObject(j);
                    if (empty(route, "label") || (routes.length() > 1 && empty(route, "trigger"))) {
                        problem = "请填写路线名称；有分支时也须设置各自的触发对白。";
                        break;
                    }
                }
            }
            if (problem == null) {
                for (int j = 0; j < array(scene, "actions").length(); j++) {
                    JSONObject action = array(scene, "actions").optJSONObject(j);
                    if (empty(action, "label") || empty(action, "phrase")
                            || !has(present, action.optString("actor"))) {
                        actionOpen = id(action);
                        problem = "请补齐行动的名称、触发对白和出场角色。";
                        break;
                    }
                }
            }
            // The failing chapter becomes selected on its page; for action problems actionOpen
            // already names the action to expand.
            if (problem != null) {
                selected = i;
                page = i / BATCH;
                validation("chapters", "第 " + (i + 1) + " 章：" + problem);
                return;
            }
            saved.put(chapter);
        }
        NativeStoryWorld.put(book, "nodes", saved);
        final JSONObject payloadSource;
        try {
            // The payload is a deep copy, so stripping below never alters what the user is
            // editing.
            payloadSource = new JSONObject(book.toString());
        } catch (JSONException error) {
            screen.error("草稿格式无效。");
            return;
        }
        // Strip fields from the copy that do not apply to the chapter's role or the story mode.
        JSONArray nodes = payloadSource.optJSONArray("nodes");
        JSONObject payloadStory = payloadSource.optJSONObject("story");
        // Open mode drops the ending condition. Chapters with routes, and all chapters in open
        // mode, get an empty ending name, and final chapters lose their goal. The goal lookup
        // relies on every chapter having a scenes entry, ensured since load.
        if (!finite()) payloadStory.optJSONObject("end").remove("condition");
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject chapter = nodes.optJSONObject(i);
            boolean hasRoute = array(chapter, "choices").length() > 0;
            if (hasRoute || !finite()) NativeStoryWorld.put(chapter, "ending", "");
            if (!hasRoute) payloadStory.optJSONObject("scenes").optJSONObject(id(chapter)).remove("goal");
        }
        // 972_800 bytes is 950 × 1024, matching the 950 KB limit in the message; the size is
        // measured in UTF-8.
        if (payloadSource.toString().getBytes(StandardCharsets.UTF_8).length > 972_800) {
            screen.error("世界书不能超过 950 KB。");
            return;
        }
        screen.hideKeys(screen.root);
        // busy blocks every editing callback, and the frozen controls are re-enabled when the
        // reply arrives.
        screen.busy = true;
        saveButton.setEnabled(false);
        screen.error(publicWork ? "正在校验并提交审核…" : "正在校验并保存私人世界书…");
        int token = screen.stamp;
        ArrayList<View> frozen = new ArrayList<>();
        freeze(screen.body, frozen);
        NativeApiClient.JsonCallback done = response -> {
            if (!screen.current(token) || !WorldbookShelves.allowCatalogEditor(screen)) return;
            screen.busy = false;
            saveButton.setEnabled(true);
            for (View view : frozen) view.setEnabled(true);
            // Public submissions succeed only when the reply's review_status is pending, and the
            // whole reply is the result; private saves take the book object from the reply. Edits
            // also require the reply's account_id to match owner.
            JSONObject permanent = publicWork
                    ? "pending".equals(response.data.optString("review_status")) ? response.data : null
                    : response.data.optJSONObject("book");
            if (!response.isSuccessful() || permanent == null
                    || (editPath != null && response.data.optLong("account_id") != owner)) {
                screen.error(response.message("没能保存世界书，请检查人物与章节设置。"));
                return;
            }
            // A new book finishes the catalog editor; an edit goes back first, then passes the
            // saved result to onSaved.
            changed = false;
            if (editPath == null) WorldbookShelves.finishCatalogEditor(screen);
            else {
                back.run();
                onSaved.accept(permanent);
            }
        };
        // New books post the payload as is; edits wrap it as draft together with account_id.
        if (editPath == null) screen.api.post("/api/story-worlds/books", payloadSource, done);
        else screen.api.put(editPath, NativeStoryWorld.json("account_id", owner,
                "draft", payloadSource), done);
    }

    /**
     * Collects and disables only editable controls that are currently enabled, so re-enabling the
     * list restores exactly the earlier state.
     */
    private static void freeze(View view, ArrayList<View> views) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) freeze(group.getChildAt(i), views);
        } else if ((view instanceof EditText || view instanceof CompoundButton
                || view instanceof Button) && view.isEnabled()) {
            views.add(view);
            view.setEnabled(false);
        }
    }

    /**
     * No dialog opens while busy or with no labels. picked starts at current, so confirming
     * without tapping reuses it. The callback runs only when something is selected and the screen
     * is still idle.
     */
    private void choose(String title, String[] labels, int current, IntConsumer selected) {
        if (screen.busy || labels.length == 0) return;
        screen.hideKeys(screen.root);
        final int[] picked = {current};
        AlertDialog dialog = screen.alert().setTitle(title)
                .setSingleChoiceItems(labels, current, (ignored, which) -> picked[0] = which)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (ignored, which) -> {
                    if (picked[0] >= 0 && !screen.busy) selected.accept(picked[0]);
                }).create();
        screen.showAlert(dialog);
    }

    /**
     * An optional empty entry comes first when emptyLabel is given; a current id not in the list
     * gives index -1, so nothing is preselected.
     */
    private void actorChoice(String title, JSONArray actors, String current, String emptyLabel,
                             String emptyValue, Consumer<String> selected) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        if (emptyLabel != null) {
            labels.add(emptyLabel);
            ids.add(emptyValue);
        }
        for (int i = 0; i < actors.length(); i++) {
            String actor = actors.optString(i);
            labels.add(actorName(actor));
            ids.add(actor);
        }
        choose(title, labels.toArray(new String[0]), ids.indexOf(current),
                index -> selected.accept(ids.get(index)));
    }

    private void checkbox(LinearLayout layout, String label, boolean checked,
                          Consumer<Boolean> changed) {
        CheckBox box = new CheckBox(screen.a);
        box.setText(label);
        box.setTextColor(screen.p.text);
        box.setMinHeight(NativeStoryWorld.dp(screen.a, 48));
        box.setChecked(checked);
        box.setOnCheckedChangeListener((ignored, value) -> {
            // Changes made while busy are not applied.
            if (!screen.busy) changed.accept(value);
        });
        screen.gap(layout, box, 4);
    }

    /**
     * Writes each reported value straight into target under key and marks the book changed, except
     * while busy.
     */
    private void field(LinearLayout layout, String hint, int maximum, boolean multi,
                       JSONObject target, String key) {
        ui.field(layout, hint, maximum, multi, target.optString(key), value -> {
            if (!screen.busy) {
                NativeStoryWorld.put(target, key, value);
                changed = true;
            }
        });
    }

    /**
     * Comma-joined editing of a string array, stored back through split.
     */
    private void words(LinearLayout layout, String hint, int maximum, JSONObject target, String key) {
        ui.field(layout, hint, maximum, false, joined(target.optJSONArray(key)), value -> {
            if (!screen.busy) {
                NativeStoryWorld.put(target, key, new JSONArray(split(value)));
                changed = true;
            }
        });
    }

    /**
     * Shows max(minimum, 0) when the key is absent, without storing it. An empty entry stores
     * max(minimum, 0), so empty affection_delta gives 0. Digits store an int. Text that fails to
     * parse is stored as the raw string, and focus loss then flags it along with out-of-range
     * ints.
     */
    private void number(LinearLayout layout, String hint, JSONObject target, String key,
                        int minimum, int maximum) {
        EditText field = ui.field(layout, hint, 8, false,
                target.optString(key, "" + Math.max(minimum, 0)), value -> {
                    if (screen.busy) return;
                    changed = true;
                    String trimmed = value.trim();
                    try {
                        NativeStoryWorld.put(target, key, trimmed.isEmpty()
                                ? Math.max(minimum, 0) : Integer.parseInt(trimmed));
                    } catch (NumberFormatException error) {
                        NativeStoryWorld.put(target, key, trimmed);
                    }
                });
        // The signed flag is added only for fields whose minimum is negative.
        field.setInputType(InputType.TYPE_CLASS_NUMBER
                | (minimum < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        field.setOnFocusChangeListener((view, focused) -> {
            if (focused) return;
            Object raw = target.opt(key);
            boolean invalid = raw != null && (!(raw instanceof Integer)
                    || target.optInt(key) < minimum || target.optInt(key) > maximum);
            field.setError(invalid ? "请输入 " + minimum + " 至 " + maximum + " 的整数" : null);
        });
    }

    private JSONObject scene(JSONObject chapter) {
        return object(scenes, id(chapter));
    }

    private String chapterName(int index) {
        String title = chapters.get(index).optString("title").trim();
        // Builds "第 n 章" from the one-based index, plus the title or an unnamed marker.
        return "第 " + (index + 1) + " 章" + (title.isEmpty() ? " · 未命名" : " · " + title);
    }

    /**
     * The narrator gets its own label, an unnamed actor a fallback with its one-based cast
     * position, and an id not in the cast the "not chosen" label.
     */
    private String actorName(String actor) {
        if ("narrator".equals(actor)) return "旁白";
        for (int i = 0; i < cast.length(); i++) {
            JSONObject item = cast.optJSONObject(i);
            if (id(item).equals(actor)) return empty(item, "name")
                    ? "未命名角色 " + (i + 1) : item.optString("name");
        }
        return "未选择";
    }

    /**
     * Searches every chapter's actions, so ids from any chapter resolve; an unknown id is shown as
     * is.
     */
    private String actionName(String action) {
        for (JSONObject chapter : chapters) {
            JSONArray actions = array(scene(chapter), "actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject item = actions.optJSONObject(i);
                if (id(item).equals(action)) return empty(item, "label")
                        ? "未命名行动 " + (i + 1) : item.optString("label");
            }
        }
        return action;
    }

    private static JSONArray objectIds(JSONArray objects) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < objects.length(); i++) result.put(id(objects.optJSONObject(i)));
        return result;
    }

    /**
     * Removes the goal's affection requirement only when it names this actor; a null goal is
     * ignored.
     */
    private static void clearAffection(JSONObject goal, String actor) {
        JSONObject affection = goal == null ? null : goal.optJSONObject("affection");
        if (affection != null && actor.equals(affection.optString("actor"))) goal.remove("affection");
    }

    /**
     * Keeps the first 18 characters of a UUID string, its first three hyphen-separated groups (8,
     * 4 and 4 hex digits), after the prefix and a hyphen.
     */
    private static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 18);
    }

    /**
     * A null object has id "", which matches no real id from newId.
     */
    private static String id(JSONObject value) { return value == null ? "" : value.optString("id"); }
    private static boolean empty(JSONObject value, String key) {
        return value.optString(key).trim().isEmpty();
    }

    private static int find(ArrayList<JSONObject> chapters, String id) {
        for (int i = 0; i < chapters.size(); i++) if (id(chapters.get(i)).equals(id)) return i;
        return -1;
    }

    /**
     * Returns the object under key, attaching a new empty one when missing or not an object, so
     * callers can always write into the result.
     */
    private static JSONObject object(JSONObject owner, String key) {
        JSONObject value = owner.optJSONObject(key);
        if (value == null) NativeStoryWorld.put(owner, key, value = new JSONObject());
        return value;
    }

    /**
     * Same as object, for arrays.
     */
    private static JSONArray array(JSONObject owner, String key) {
        JSONArray value = owner.optJSONArray(key);
        if (value == null) NativeStoryWorld.put(owner, key, value = new JSONArray());
        return value;
    }

    private static boolean has(JSONArray values, String needle) {
        for (int i = 0; i < values.length(); i++) if (needle.equals(values.optString(i))) return true;
        return false;
    }

    /**
     * Walks backwards so every occurrence is removed without skipping entries.
     */
    private static void removeString(JSONArray values, String target) {
        for (int i = values.length() - 1; i >= 0; i--) if (target.equals(values.optString(i))) values.remove(i);
    }

    /**
     * Splits on ASCII comma, full-width comma, ideographic comma and newline, then trims and drops
     * blanks. A linked set removes repeats while keeping first order: "a，b, a\n" gives [a, b].
     */
    private static Set<String> split(String value) {
        Set<String> result = new LinkedHashSet<>();
        for (String item : value.split("[,，、\\n]")) if (!item.trim().isEmpty()) {
            result.add(item.trim());
        }
        return result;
    }

    private static String joined(JSONArray values) {
        if (values == null) return "";
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) items.add(values.optString(i));
        // Joins with the full-width comma, which split accepts, so a join followed by a split
        // round-trips.
        return String.join("，", items);
    }
}
