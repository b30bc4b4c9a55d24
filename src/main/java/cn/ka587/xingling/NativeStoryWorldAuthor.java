/*
 * Builds an Android editing screen for a story world book that is held as one mutable JSON tree.
 * Chapters live in the book's nodes array, and each chapter's scene settings live under
 * story.scenes, keyed by chapter id. Every edit writes straight into that tree through field
 * callbacks, then markWorldbookDraftChanged flags the change and passes the tree to the optional
 * draft recovery helper. Views are never patched: show rebuilds the whole screen and runs only the
 * builder of the expanded section, and redraw does the same at the current scroll offset.
 * saveWorking uploads the tree as a server draft, while save validates it, prunes a deep copy and
 * posts or puts it, with the busy flag locking input until the callback returns.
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

/**
 * Two modes share this class. A null editPath means a new book, with the novel-style setup flow
 * and server draft saving. A non-null editPath edits an existing book and saves with a put to that
 * path. Separately, story.act_rules equal to 1 selects per-act rules, where each scene has its own
 * ending mode; any other value keeps the legacy rules with one book-wide ending.
 */
final class NativeStoryWorldAuthor {
    private final NativeStoryWorld.Screen screen;
    private final NativeStoryWorldAuthorUi ui;
    private final Runnable back;
    /**
     * Root of the edited tree. story, opening, end, scenes and cast below are live children of it,
     * fetched or created by object and array, so writing to them changes book directly.
     */
    private final JSONObject book;
    private final JSONObject story;
    private final JSONObject opening;
    private final JSONObject end;
    private final JSONObject scenes;
    private final JSONArray cast;
    /**
     * Attached to story only under per-act rules. Under legacy rules it is a detached object, so
     * its default name never reaches the saved book.
     */
    private final JSONObject narrator;
    private final NativeStoryWorldNovel novel;
    /**
     * Null for a new book. Otherwise it is the path that save puts the finished book to.
     */
    private final String editPath;
    /**
     * True only for edits whose path starts with the author-library prefix. Such saves are
     * submitted for review, and the save callback accepts the response itself as the book when the
     * review status is pending.
     */
    private final boolean publicWork;
    /**
     * Account id. show hands off to screen.newEditor when it is zero or negative, and both save
     * callbacks reject responses whose account_id differs from it.
     */
    private final long owner;
    private final Consumer<JSONObject> onSaved;
    /**
     * Maps actor id to the source persona or listing object used for avatars. It stays outside
     * book, so it is never saved.
     */
    private final JSONObject castMedia;
    /**
     * List order is the chapter numbering shown to the author. snapshot and save write this list
     * back into book.nodes.
     */
    private final ArrayList<JSONObject> chapters = new ArrayList<>();
    /**
     * Id of the one expanded top-level section; only that section's builder runs in show.
     */
    private String section = "story";
    /**
     * Id of the expanded actor in the cast list; an empty string means none is open. actionOpen
     * works the same way for chapter actions.
     */
    private String actorOpen = "";
    private String actionOpen = "";
    /**
     * Zero-based index of the chapter in the editor. Every path that removes chapters reselects
     * through selectChapter, so it stays inside the list.
     */
    private int selected;
    /**
     * Picker page holding the selected chapter, 20 chapters per page; chapter 45 has selected 44
     * and page 2.
     */
    private int page;
    /**
     * Set by every edit and cleared only after a successful draft or book save; leave uses it to
     * decide whether to warn.
     */
    private boolean changed;
    /**
     * Dashless random UUID: 32 hex characters used in the draft URL. resumeDraft replaces it to
     * continue an existing draft.
     */
    private String draftId = UUID.randomUUID().toString().replace("-", "");
    /**
     * Revision sent with each draft put and replaced by the revision the server returns.
     */
    private int draftRevision;
    /**
     * Stays null for edits of existing books and when binding returns null; every call through it
     * checks for null first.
     */
    private NativeWorldbookDrafts recovery;
    private Button saveButton;
    private Button draftButton;
    /**
     * Scroll anchor for show when keepPosition is true. It is set by panel, and by chapter to the
     * detail editor.
     */
    private LinearLayout activeSection;

    /**
     * Starts a blank book from the workspace seed with empty media, no edit path, owner 0 and a
     * no-op save callback. With owner 0, show hands off to screen.newEditor.
     */
    NativeStoryWorldAuthor(NativeStoryWorld.Screen screen, Runnable back) {
        this(screen, back, WorldbookWorkspaceUi.seed(), new JSONObject(), null, 0, ignored -> {
        });
    }

    NativeStoryWorldAuthor(
            NativeStoryWorld.Screen screen, Runnable back, JSONObject book, JSONObject media,
            String editPath, long owner, Consumer<JSONObject> onSaved
    ) {
        this.screen = screen;
        ui = new NativeStoryWorldAuthorUi(screen);
        this.back = back;
        this.book = book;
        this.editPath = editPath;
        this.owner = owner;
        this.onSaved = onSaved;
        // Only an existing author-library path counts as a public work. A null path, meaning a new
        // book, never does.
        publicWork = this.editPath != null && this.editPath.startsWith("/api/story-worlds/author-library/");
        castMedia = media == null ? new JSONObject() : media;
        story = object(this.book, "story");
        opening = object(story, "opening");
        end = object(story, "end");
        scenes = object(story, "scenes");
        cast = array(story, "cast");
        // perAct reads story, so story must already be assigned here.
        narrator = perAct() ? object(story, "narrator") : new JSONObject();
        if (!narrator.has("name")) {
            NativeStoryWorld.put(narrator, "name", "旁白");
        }
        // The novel flow exists only for new books. Its first callback rebuilds this screen at
        // step 1, and the second leaves through the same unsaved-change checks.
        novel = this.editPath == null
                ? new NativeStoryWorldNovel(screen, ui, () -> show(1, 0, false), this::leave)
                : null;
        if (!opening.has("speaker")) {
            NativeStoryWorld.put(opening, "speaker", "narrator");
        }
        // Keeps node objects by reference, so edits reach book. scene(node) makes sure each
        // chapter has an entry under scenes, and null entries are skipped.
        JSONArray nodes = this.book.optJSONArray("nodes");
        if (nodes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                if (node != null) {
                    chapters.add(node);
                    scene(node);
                }
            }
        }
        // A book without chapters gets one, so chapters.get(0) and the initial selected value of 0
        // are always valid.
        if (chapters.isEmpty()) {
            chapters.add(newChapter());
        }
        // Resets an unknown or missing start id to the first chapter. syncSpeaker and chapter
        // index with find on start and need it to match a chapter.
        if (find(chapters, this.book.optString("start")) < 0) {
            NativeStoryWorld.put(this.book, "start", id(chapters.get(0)));
        }
        // Infers a missing book-wide end mode: finite when any chapter already carries a non-empty
        // ending name, open otherwise.
        if (!end.has("mode")) {
            boolean ending = false;
            for (JSONObject node : chapters) {
                ending |= !node.optString("ending").isEmpty();
            }
            NativeStoryWorld.put(end, "mode", ending ? "finite" : "open");
        }
    }

    /**
     * Makes later saveWorking calls continue the given server draft instead of creating a new one.
     */
    void resumeDraft(String id, int revision) {
        draftId = id;
        draftRevision = revision;
    }

    private boolean perAct() {
        return story.optInt("act_rules") == 1;
    }

    /**
     * Binds recovery only for new books. When the draft came from an offline import and a helper
     * exists, the editor starts as changed, so leaving will offer to keep it.
     */
    void bindDraftRecovery(String accountKey, boolean importedOffline) {
        if (editPath != null) {
            return;
        }
        recovery = NativeWorldbookDrafts.bind(screen, accountKey, owner);
        if (importedOffline && recovery != null) {
            changed = true;
        }
    }

    /**
     * Replaces this editor with a fresh one built from the readable draft. This instance's book is
     * left untouched, so a failure keeps the current work.
     */
    void importDraft(JSONObject readable) {
        if (editPath != null || screen.busy) {
            return;
        }
        try {
            // The toString round trip makes a deep copy and lets a malformed tree fail into the
            // catch below.
            JSONObject chapterDraft = new JSONObject(readable.toString());
            chapterDraft.remove("id");
            chapterDraft.remove("version");
            NativeStoryWorld.put(chapterDraft, "format", "chapters-v1");
            JSONArray imported = chapterDraft.optJSONArray("nodes");
            JSONObject story = object(chapterDraft, "story");
            // Converts a legacy draft with exactly one chapter, no routes and no ending name into
            // per-act rules. act_rules is 0 both when it is missing and when it is explicitly 0,
            // and that single scene gets an open ending so it stays a free chat.
            if (story.optInt("act_rules") == 0
                    && imported != null && imported.length() == 1
                    && imported.optJSONObject(0) != null) {
                JSONObject chapter = imported.optJSONObject(0);
                if (array(chapter, "choices").length() == 0
                        && empty(chapter, "ending")) {
                    NativeStoryWorld.put(story, "act_rules", 1);
                    NativeStoryWorld.put(object(object(story, "scenes"), id(chapter)), "ending_mode", "open");
                }
            }
            NativeStoryWorldAuthor imports = new NativeStoryWorldAuthor(
                    screen, back, chapterDraft, new JSONObject(), null, owner, onSaved);
            // The draft id, revision and recovery must be copied before marking the import as
            // changed, because markWorldbookDraftChanged hands them to the recovery helper
            // together with the imported tree.
            imports.resumeDraft(draftId, draftRevision);
            imports.recovery = recovery;
            imports.markWorldbookDraftChanged();
            imports.show();
        } catch (JSONException invalid) {
            screen.error("这份草稿无法导入，原有内容未修改。");
        }
    }

    void show() {
        // An owner of zero or less means no account is bound, so the general new-book editor takes
        // over instead of this screen.
        if (owner <= 0L) {
            screen.newEditor(back);
            return;
        }
        show(-1, 0, false);
    }

    /** keepPosition 为 true 时滚动到当前展开的区块，否则按 originalY 恢复。 */
    private void show(int step, int originalY, boolean keepPosition) {
        // Only new books have the novel step, so start stays null when editing.
        Runnable start = novel == null ? null : () -> {
            screen.hideKeys(screen.root);
            novel.enter();
        };
        if (novel == null) {
            screen.fresh(publicWork ? "编辑广场世界书" : "编辑私有世界书", this::leave);
        } else {
            ui.screen(
                    "设置参与角色、开场和章节条件。读者通过对话达成条件后，由系统自动推进。",
                    false, step, start, this::leave);
        }
        if (publicWork) {
            screen.copy(screen.body, "提交后重新审核。通过前不会替换广场公开版。", 14);
        }
        // Cleared before rebuilding so a panel from the previous view is never used as the scroll
        // anchor.
        activeSection = null;
        sectionButton("story", "故事设定", this::info);
        sectionButton("cast", "参与角色 · " + cast.length() + " 位", this::cast);
        sectionButton("opening", "故事开场", this::opening);
        sectionButton("chapters", "章节与推进条件 · " + chapters.size() + " 章", this::chapter);
        // The legacy book-wide ending section exists only when per-act rules are off.
        if (!perAct()) {
            sectionButton("ending", "旧版结局设置", this::ending);
        }
        // The label and action follow the mode: public works confirm and submit for review, new
        // books save a playable version, and other edits save a new version.
        saveButton = ui.control(
                publicWork ? "提交审核" : editPath == null
                        ? "保存可试玩版本" : "保存新版本",
                true, () -> {
                    if (publicWork) {
                        screen.confirm("将修改提交审核？", "审核通过后才会更新广场，私有副本不变。",
                                "提交审核", this::save);
                    } else {
                        save();
                    }
                });
        // The save bar is added to root rather than body, so it stays outside the scrolling
        // section content.
        LinearLayout bottom = NativeStoryWorld.column(screen.a);
        NativeStoryWorld.padding(bottom, screen.a, 16, 4, 16, 8);
        bottom.addView(saveButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.root.addView(bottom);
        draftButton = null;
        // Only new books can hold a server draft, so editing an existing book shows no draft
        // button.
        if (editPath == null) {
            draftButton = ui.control("保存草稿", false, this::saveWorking);
        }
        if (draftButton != null) {
            screen.gap(screen.body, draftButton, 12);
        }
        // keepPosition scrolls to the expanded panel; otherwise the given offset is restored, such
        // as the offset that redraw reads before rebuilding.
        ui.scrollTo(originalY, keepPosition ? activeSection : null);
    }

    /**
     * Adds one section toggle and, when it is the active one, runs its builder right away, so the
     * panel lands directly under its button.
     */
    private void sectionButton(String id, String title, Runnable open) {
        boolean active = id.equals(section);
        Button button = ui.control(title + (active ? " · 已展开" : ""), false, () -> {
            if (screen.busy) return;
            screen.hideKeys(screen.root);
            // Pressing the already expanded button keeps it expanded, because section is set to
            // the same id again.
            section = id;
            show(-1, 0, true);
        });
        button.setSelected(active);
        screen.gap(screen.body, button, 8);
        if (active) open.run();
    }

    /**
     * Creates the expanded section's container, makes its heading view focusable and records it as
     * the scroll anchor.
     */
    private LinearLayout panel(String title, String help) {
        LinearLayout panel = ui.section(title, help);
        panel.getChildAt(0).setFocusable(true);
        activeSection = panel;
        screen.gap(screen.body, panel, 12);
        return panel;
    }

    /**
     * Rebuilds with the current offset and no anchor, so an edit that changes the layout keeps the
     * view roughly in place.
     */
    private void redraw() {
        show(-1, ui.offset(), false);
    }

    boolean hasUnsavedDraft() {
        return changed;
    }

    /**
     * Switches to another section and scrolls to it, as used by the prompt to add cast first.
     */
    private void go(String id) {
        section = id;
        show(-1, 0, true);
    }

    private void info() {
        LinearLayout panel = panel("故事设定", editPath == null ? "保存后仅当前账号可见。"
                : "会保存为独立修订版，已有存档不受影响。");
        field(panel, "书名", 54, false, book, "title");
        field(panel, "分类（如：校园）", 24, false, book, "category");
        // Tags are edited as one comma-separated string and stored as a deduplicated array; save
        // later removes the category from them and enforces the limits.
        ui.field(panel, "标签（用逗号分隔，最多 10 个）", 250, false, joined(book.optJSONArray("tags")),
                value -> { NativeStoryWorld.put(book, "tags", new JSONArray(split(value))); markWorldbookDraftChanged(); });
        field(panel, "故事简介", 540, true, book, "description");
        field(panel, "世界规则", 2200, true, book, "premise");
        if (perAct()) {
            ui.help(panel, "{{user}} 是玩家，{{char}} 是当前角色。模板句子都可直接修改或删除。");
        }
        WorldbookWorkspaceUi.image(screen, panel, book, "cover_id", "世界书封面",
                owner, this::mediaChanged);
        // A new book has no path yet, so cover generation is keyed by the draft id instead.
        screen.gap(panel, ui.control("AI 生成封面", false, () ->
                WorldbookWorkspaceUi.cover(screen, book, owner, editPath == null ? draftId : editPath,
                        this::mediaChanged)), 8);
        number(panel, "初始剧情金币", story, "starting_coins", 0, 1000);
        // Role aliases are created under book even when both fields stay empty.
        JSONObject aliases = object(book, "role_aliases");
        words(panel, "玩家在原故事中的称呼（可选）", 250, aliases, "user");
        words(panel, "绑定主角色在原故事中的称呼（可选）", 250, aliases, "char");
        // Extra creation tools appear only for new books.
        if (editPath == null) WorldbookCreation.attach(this, screen);
    }

    private void cast() {
        LinearLayout panel = panel("参与角色 · " + cast.length() + " 位",
                (perAct() ? "至少一位角色。" : "旧版规则至少四位角色。") + "每位都要有姓名、简介和故事身份；未上传头像时使用本地占位。");
        Button add = ui.control("创建角色", false, () -> addActor(null));
        // The cast is capped at 24; addActor checks the same cap, so both buttons turn off at that
        // point.
        add.setEnabled(cast.length() < 24);
        screen.gap(panel, add, 8);
        Button use = ui.control("添加已有角色", false, () -> source(null));
        use.setEnabled(cast.length() < 24);
        screen.gap(panel, use, 10);
        for (int index = 0; index < cast.length(); index++) {
            JSONObject actor = cast.optJSONObject(index); if (actor == null) continue;
            // Pressing an open actor closes it, and pressing a closed one opens it and closes any
            // other, because only one id is kept.
            boolean open = id(actor).equals(actorOpen);
            String actorName = actorName(id(actor));
            Button disclosure = ui.control(actorName + (open ? " · 已展开" : ""), false, () -> {
                screen.hideKeys(screen.root); actorOpen = open ? "" : id(actor); redraw();
            });
            disclosure.setSelected(open);
            avatarRow(panel, disclosure, castMedia.optJSONObject(id(actor)));
            if (open) {
                field(panel, "角色姓名", 40, false, actor, "name");
                field(panel, "人物简介", 800, true, actor, "bio");
                if (perAct()) WorldbookWorkspaceUi.image(screen, panel, actor, "avatar_id", "角色头像", owner, this::mediaChanged);
                field(panel, "故事身份", 180, false, actor, "identity");
                number(panel, "初始好感度（0–100）", actor, "starting_affection", 0, 100);
                // The id character is given only to the first actor added to an empty cast, and
                // its voice is not edited here.
                if ("character".equals(id(actor))) {
                    ui.help(panel, "绑定主角色使用人设设置里的音色，故事内不覆盖。");
                } else {
                    // A voice_profile_id of 0, or a missing one, means automatic assignment.
                    screen.gap(panel, ui.control(actor.optInt("voice_profile_id") == 0
                            ? "音色：自动分配" : "音色：自选 #" + actor.optInt("voice_profile_id"), false,
                            () -> pickVoice(actor, 0)), 8);
                }
                screen.gap(panel, ui.control("替换为已有角色", false, () -> source(actor)), 8);
                if (actor.has("persona_id") || actor.has("listing_id")) {
                    screen.gap(panel, ui.control("解除已有角色来源", false, () -> {
                        actor.remove("persona_id"); actor.remove("listing_id");
                        castMedia.remove(id(actor)); markWorldbookDraftChanged(); redraw();
                    }), 8);
                }
                // The index is captured when the list is drawn and is passed to removeActor with
                // the actor object.
                final int actorIndex = index;
                screen.gap(panel, ui.control("移除角色", false, () -> screen.confirm(
                        "移除「" + actorName + "」？", "章节中的出场、关联行动和条件也会移除。", "移除",
                        () -> removeActor(actorIndex, actor))), 12);
            }
        }
    }

    /**
     * Adds a blank actor or one copied from a chosen persona, opening it for editing.
     */
    private void addActor(JSONObject source) {
        if (screen.busy || cast.length() >= 24) return;
        // Whenever the cast is empty, the new actor gets the fixed id character; later actors get
        // a generated actor id.
        JSONObject actor = NativeStoryWorld.json("id", cast.length() == 0 ? "character"
                : newId("actor"));
        cast.put(actor); if (source != null) setSource(actor, source);
        // 第一位角色加入时，补到还没有出场角色的章节里。
        if (cast.length() == 1) for (JSONObject chapter : chapters) {
            if (array(scene(chapter), "actors").length() == 0) array(scene(chapter), "actors").put(id(actor));
        }
        // The new actor is expanded at once so its required fields are visible.
        actorOpen = id(actor); markWorldbookDraftChanged(); redraw();
    }

    /**
     * Removes an actor and every reference to it, so no chapter keeps pointing to the missing id.
     */
    private void removeActor(int index, JSONObject actor) {
        if (screen.busy) return;
        String actorId = id(actor);
        // Its avatar source is dropped as well, because castMedia is keyed by actor id.
        cast.remove(index); castMedia.remove(actorId);
        for (JSONObject chapter : chapters) {
            JSONObject current = scene(chapter); removeString(array(current, "actors"), actorId);
            // A chapter left with no actors falls back to the first remaining actor, keeping at
            // least one actor per chapter whenever the cast is not empty.
            if (array(current, "actors").length() == 0 && cast.length() > 0)
                array(current, "actors").put(id(cast.optJSONObject(0)));
            // Walks backwards so removing an action does not shift the indices still to visit;
            // removeAction also clears that action from goal lists.
            for (int at = array(current, "actions").length() - 1; at >= 0; at--) {
                JSONObject action = array(current, "actions").optJSONObject(at);
                if (actorId.equals(action.optString("actor"))) removeAction(current, at, action);
            }
            // Affection goals that target the removed actor are cleared here for scenes and,
            // below, for the book-wide end condition.
            clearAffection(current.optJSONObject("goal"), actorId);
        }
        clearAffection(end.optJSONObject("condition"), actorId);
        // syncSpeaker falls back to the narrator if the removed actor opened the story.
        syncSpeaker(); actorOpen = ""; markWorldbookDraftChanged(); redraw();
    }

    /**
     * Draws a 42 dp avatar beside the given button, which takes the rest of the row's width.
     */
    private void avatarRow(LinearLayout parent, Button disclosure, JSONObject media) {
        LinearLayout row = NativeStoryWorld.row(screen.a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Prefers avatar_url and falls back to cover_url; without a media object the screen gets
        // an empty string.
        String avatar = media == null ? "" : NativeStoryWorld.Screen.safeCastArt(media.optString("avatar_url", media.optString("cover_url")));
        row.addView(screen.roleImage(avatar), new LinearLayout.LayoutParams(
                NativeStoryWorld.dp(screen.a, 42), NativeStoryWorld.dp(screen.a, 42)));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        param.leftMargin = NativeStoryWorld.dp(screen.a, 8); row.addView(disclosure, param);
        screen.gap(parent, row, 8);
    }

    /**
     * Asks which catalogue to browse, then opens page one of it; a null actor means the pick adds
     * a new cast member.
     */
    private void source(JSONObject actor) {
        choose("选择人设来源", new String[] { "我的人设", "人设广场" }, -1,
                index -> castSource(actor, index == 0 ? "mine" : "square", "", 0));
    }

    /**
     * Opens a searchable, paged picker of personas. Each search, page change or retry closes this
     * dialog and opens a new one with the same actor and source.
     */
    private void castSource(JSONObject actor, String source, String query, int cursor) {
        if (screen.busy) return; screen.hideKeys(screen.root);
        LinearLayout search = NativeStoryWorld.column(screen.a);
        NativeStoryWorld.padding(search, screen.a, 16, 0, 16, 10);
        // The field keeps the current query; its change callback does nothing, and the text is
        // read only when a search starts.
        EditText keyword = ui.field(search, "搜索角色名", 80, false, query, ignored -> {});
        LinearLayout body = NativeStoryWorld.column(screen.a);
        ScrollView scroll = new ScrollView(screen.a); scroll.addView(body);
        search.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                NativeStoryWorld.dp(screen.a, 310)));
        // The neutral search button is rewired after showing, so pressing it runs find instead of
        // the dialog's default close.
        AlertDialog dialog = screen.alert().setTitle("mine".equals(source) ? "我的人设" : "人设广场")
                .setView(search).setNegativeButton("取消", null).setNeutralButton("搜索", null).create();
        // Resize mode keeps the list usable beside the keyboard, and the keyboard starts hidden.
        screen.showAlert(dialog); dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // A new query always restarts from cursor 0, meaning the first page.
        Runnable find = () -> { dialog.dismiss(); castSource(actor, source, keyword.getText().toString().trim(), 0); };
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(ignored -> find.run());
        keyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        keyword.setOnEditorActionListener((ignored, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false; find.run(); return true;
        });
        // The stamp is captured before the request, so a reply that arrives after the screen has
        // moved on is dropped.
        int stamp = screen.stamp; boolean mine = "mine".equals(source); screen.loading(body, "正在读取人设…");
        // The two sources page differently: mine sends a page number of at least 1, and the square
        // sends a before cursor, with 0 for the newest entries.
        screen.api.get("/api/story-worlds/authoring/cast?source=" + source + "&q="
                + Uri.encode(query) + (mine ? "&page=" + Math.max(cursor, 1)
                : "&before=" + cursor), response -> {
            // Replies are also ignored once the author has closed the dialog.
            if (!screen.current(stamp) || !dialog.isShowing()) return;
            // On failure the message and a retry button replace the loading view, keeping the same
            // query and cursor.
            body.removeAllViews(); if (!response.isSuccessful()) {
                ui.help(body, response.message("无法读取人设")); screen.gap(body, ui.control("重试", false,
                    new CastSourceRunnable(this, dialog, actor, source, query, cursor)), 8); return;
            }
            JSONArray choices = response.data.optJSONArray("items");
            // An empty or missing items list shows a notice instead of buttons.
            if (choices == null || choices.length() == 0) ui.help(body, "没有找到可添加的角色。");
            if (choices != null) for (int at = 0; at < choices.length(); at++) {
                JSONObject option = choices.optJSONObject(at); if (option == null) continue;
                Button choice = ui.control(option.optString("name", "未命名角色"), false, () -> {
                    // With no target actor the choice adds a new cast member; otherwise it
                    // replaces the source and name of the existing one.
                    dialog.dismiss(); if (actor == null) addActor(option); else { setSource(actor, option); markWorldbookDraftChanged(); redraw(); }
                }); avatarRow(body, choice, option);
            }
            // For mine, cursor 0 requested page 1, so has_more gives next = max(1, 0) + 1 = 2. For
            // the square the server supplies next_before directly, and 0 means no further page.
            int next = mine ? (response.data.optBoolean("has_more") ? Math.max(1, cursor) + 1 : 0)
                    : response.data.optInt("next_before");
            if (next > 0) screen.gap(body, ui.control("下一页人设", false, () -> { dialog.dismiss();
                castSource(actor, source, query, next); }), 8);
            // For mine both cursor 0 and 1 mean page 1, so the return button appears only past
            // page 1; for the square any non-zero cursor is past the first page.
            if (cursor > 1 || (!mine && cursor > 0)) screen.gap(body, ui.control("返回第一页", false, () -> { dialog.dismiss();
                castSource(actor, source, query, 0); }), 8);
        });
    }

    // Retries a cast-source page: closes its dialog and opens the same query and cursor again.
    void applyCastSource(AlertDialog dialog, JSONObject actor, String source, String query, int cursor) {
        dialog.dismiss(); castSource(actor, source, query, cursor);
    }

    private void setSource(JSONObject actor, JSONObject source) {
        // 人设与平台角色来源二选一；名称取自来源角色。
        actor.remove("listing_id"); actor.remove("persona_id");
        // A positive listing_id marks a platform listing; otherwise the source's id is kept as
        // persona_id.
        if (source.optLong("listing_id") > 0L) {
            NativeStoryWorld.put(actor, "listing_id", source.optLong("listing_id"));
        } else NativeStoryWorld.put(actor, "persona_id", source.optString("id"));
        NativeStoryWorld.put(actor, "name", source.optString("name", actor.optString("name")));
        // Stores the whole source object so avatarRow can show its picture.
        NativeStoryWorld.put(castMedia, id(actor), source);
    }

    /**
     * Loads one page of voices after the given cursor and shows them as a single-choice list for
     * this actor.
     */
    private void pickVoice(JSONObject actor, int after) {
        // The error line is used as a status line while loading and is cleared when the reply
        // arrives.
        int stamp = screen.stamp; screen.error("正在读取可用音色…");
        screen.api.get("/api/story-worlds/authoring/voices?after=" + after, response -> {
            // Replies are dropped when the screen has moved on or a save is running.
            if (!screen.current(stamp) || screen.busy) return; screen.error("");
            if (!response.isSuccessful()) { screen.error(response.message("无法读取音色")); return; }
            ArrayList<String> labels = new ArrayList<>(); ArrayList<Integer> ids = new ArrayList<>();
            // Index 0 is always automatic assignment with id 0, so labels and ids line up, except
            // for a trailing more label.
            labels.add("自动分配（每位 NPC 保存后保持稳定）"); ids.add(0);
            JSONArray voices = response.data.optJSONArray("voices"); if (voices != null) {
                for (int i = 0; i < voices.length(); i++) { JSONObject voice = voices.optJSONObject(i);
                    if (voice != null) { ids.add(voice.optInt("id")); labels.add(voice.optString("display_name")); } }
            } int next = response.data.optInt("next_after"); if (next > 0) labels.add("更多音色…");
            // The current voice is preselected only when it is on this page; otherwise indexOf
            // gives -1 and nothing is selected.
            choose(actorName(id(actor)) + "的音色", labels.toArray(new String[0]),
                    ids.indexOf(actor.optInt("voice_profile_id")), index -> {
                // The more label sits at index ids.size(), one past the last id, so picking it
                // loads the next page instead of storing an id.
                if (index == ids.size()) pickVoice(actor, next); else {
                    NativeStoryWorld.put(actor, "voice_profile_id", ids.get(index));
                    markWorldbookDraftChanged(); redraw();
                }
            });
        });
    }

    /**
     * Opening speakers are limited to the narrator and the actors of the start chapter.
     */
    private void opening() {
        LinearLayout panel = panel("故事开场", "聊天进入时只显示这一句，不显示幕次或长正文。发言者必须在开场章节出场，也可以用旁白。");
        // Runs before reading the speaker, so a stale speaker is shown and stored as the narrator.
        syncSpeaker(); String speaker = opening.optString("speaker");
        screen.gap(panel, ui.control("开场发言者：" + actorName(speaker), false, () -> actorChoice(
                "选择开场发言者", array(scene(chapters.get(find(chapters, book.optString("start")))), "actors"),
                speaker, "旁白", "narrator", value -> { NativeStoryWorld.put(opening, "speaker", value);
                    markWorldbookDraftChanged(); redraw(); })), 8);
        field(panel, "开场对白或旁白", 400, true, opening, "text");
        if (perAct()) {
            field(panel, "旁白姓名", 40, false, narrator, "name");
            WorldbookWorkspaceUi.image(screen, panel, narrator, "avatar_id", "旁白头像", owner, this::mediaChanged);
        }
    }

    /**
     * Resets the opening speaker to narrator when it is not among the start chapter's actors.
     * Callers run it after any change to the start chapter, cast or actors.
     */
    private void syncSpeaker() {
        JSONObject opener = chapters.get(find(chapters, book.optString("start")));
        String speaker = opening.optString("speaker");
        if (!"narrator".equals(speaker) && !has(array(scene(opener), "actors"), speaker))
            NativeStoryWorld.put(opening, "speaker", "narrator");
    }

    /**
     * Creates a chapter with a fresh id and no routes. Its scene gets the first cast member when
     * there is one, and under per-act rules the scene starts with an open ending.
     */
    private JSONObject newChapter() {
        JSONObject chapter = NativeStoryWorld.json("id", newId("chapter"), "choices", new JSONArray());
        JSONObject current = scene(chapter);
        if (cast.length() > 0) array(current, "actors").put(id(cast.optJSONObject(0)));
        if (perAct()) NativeStoryWorld.put(current, "ending_mode", "open");
        return chapter;
    }

    /**
     * Adds a route from chapter to next with a default label and no trigger.
     */
    private void link(JSONObject chapter, JSONObject next) {
        array(chapter, "choices").put(NativeStoryWorld.json(
                "id", newId("route"), "label", "达成条件后推进", "next", id(next)));
    }

    /**
     * Takes a 1-based chapter number, stores it zero-based with its page, collapses any open
     * action and redraws.
     */
    private void selectChapter(int number) {
        screen.hideKeys(screen.root); selected = number - 1; page = selected / 20;
        actionOpen = ""; redraw();
    }

    /**
     * Shows a paged chapter picker and the editor for the selected chapter, covering its text,
     * actors, actions, ending and routes.
     */
    private void chapter() {
        LinearLayout panel = panel("章节与推进条件", "为每一章选定出场角色与推进规则。读者没有手动跳章按钮。");
        // Passes the chapter count, the 1-based selected and start numbers and the current page,
        // with 20 chapters per page.
        panel.addView(ui.picker(chapters.size(), selected + 1, find(chapters, book.optString("start")) + 1,
                page, 20, 0, this::selectChapter, value -> { page = value; redraw(); }));
        JSONObject chapter = chapters.get(selected); JSONObject current = scene(chapter);
        // Marking this chapter as the start re-checks the opening speaker against its actors.
        panel.addView(ui.start(find(chapters, book.optString("start")) + 1, selected + 1, () -> {
            NativeStoryWorld.put(book, "start", id(chapter)); syncSpeaker(); markWorldbookDraftChanged(); redraw();
        }));
        // Appends a chapter at the end, up to 100, and under per-act rules only from a finite
        // scene. If the current chapter had no routes it is linked to the new one, and under
        // per-act rules its ending name is cleared because it is no longer final.
        Button addNext = ui.control("新增后续一幕", false, () -> {
            JSONObject next = newChapter(); chapters.add(next);
            if (array(chapter, "choices").length() == 0) {
                link(chapter, next);
                if (perAct()) NativeStoryWorld.put(chapter, "ending", "");
            }
            markWorldbookDraftChanged(); selectChapter(chapters.size());
        }); addNext.setEnabled(chapters.size() < 100 && (!perAct() || finiteAct(current)));
        screen.gap(panel, addNext, 10);
        if (perAct() && !finiteAct(current))
            ui.help(panel, "本幕为无结局：可以一直聊天，不会进入下一幕。改为有结局后才能添加后续幕。 ");
        // The detail editor is added to body rather than to the section panel and becomes the
        // scroll anchor.
        LinearLayout detail = ui.editor(selected + 1, null); activeSection = detail;
        screen.gap(screen.body, detail, 12);
        field(detail, "章节标题", 64, false, chapter, "title");
        field(detail, "时间点（可选）", 65, false, chapter, "time");
        field(detail, "章节背景与剧情（只给剧情模型）", 11000, true, chapter, "body");
        field(detail, "过往摘要（可选）", 400, true, chapter, "recap");
        field(detail, "入场旁白（可选）", 240, true, current, "intro");
        ui.heading(detail, "本章出场角色", 17); JSONArray actors = array(current, "actors");
        // With no cast there are no actor checkboxes, only a shortcut to the cast section.
        if (cast.length() == 0) screen.gap(detail, ui.control("先添加参与角色", false, () -> go("cast")), 8);
        for (int actorIndex = 0; actorIndex < cast.length(); actorIndex++) {
            JSONObject actor = cast.optJSONObject(actorIndex); String actorId = id(actor);
            boolean active = has(actors, actorId);
            // Turning an actor off also strips its affection goal and its actions from this
            // chapter, and syncSpeaker runs in case it opened the story.
            checkbox(detail, actorName(actorId), active, checked -> {
                // At most eight actors per chapter. The redraw puts the checkbox that was just
                // ticked back to unticked before the error shows.
                if (checked && actors.length() >= 8) {
                    redraw();
                    screen.error("每章最多安排八位角色，请先取消另一位角色的出场。");
                    return;
                }
                if (checked) actors.put(actorId);
                else { removeString(actors, actorId); clearAffection(current.optJSONObject("goal"), actorId);
                    for (int at = array(current, "actions").length() - 1; at >= 0; at--) {
                        JSONObject action = array(current, "actions").optJSONObject(at);
                        if (actorId.equals(action.optString("actor"))) removeAction(current, at, action);
                    } }
                syncSpeaker(); markWorldbookDraftChanged(); redraw();
            }); }

        renderActions(detail, current, actors);
        // Under per-act rules each scene chooses its own ending mode; only a finite scene shows a
        // goal, a death phrase and, when it is final, an ending name.
        JSONArray choices = array(chapter, "choices"); if (perAct()) {
            boolean active = finiteAct(current);
            ui.heading(detail, "本幕结局", 17);
            screen.gap(detail, ui.control(active ? "有结局 · 达成目标后推进" : "无结局 · 持续对话",
                    false, () -> choose("选择本幕结局模式", new String[] {
                            "无结局：持续对话，停留在本幕",
                            "有结局：达成目标后推进或通关" }, active ? 1 : 0, mode -> {
                                NativeStoryWorld.put(current, "ending_mode", mode == 1 ? "finite" : "open");
                                markWorldbookDraftChanged(); redraw(); })), 8);
            if (active) {
                ui.heading(detail, "本幕目标", 17); renderGoal(detail, object(current, "goal"),
                        actors, objectIds(array(current, "actions")));
                field(detail, "死亡判定对白（可选，精确匹配）", 120, false, current, "death_phrase");
                if (choices.length() == 0) field(detail, "结局名称（没有后续幕时）", 72, false, chapter, "ending");
            } else if (choices.length() > 0) ui.help(detail,
                    "当前为无结局；请移除后续路线及不可达的幕，或将本幕改回有结局。");
        }
        // Routes show under both rules; under legacy rules the goal shown above them is what
        // triggers the move.
        if (choices.length() > 0) {
            if (!perAct()) {
                ui.heading(detail, "自动推进条件", 17);
                renderGoal(detail, object(current, "goal"), actors, objectIds(array(current, "actions")));
            }
            ui.heading(detail, "达成后前往", 17);
            ui.help(detail, "若有多条路线，分别填写不同的触发对白。只有满足上面的条件才会切换章节。");
            for (int route = 0; route < choices.length(); route++)
                renderRoute(detail, chapter, choices, route);
        } else if (!perAct() && finite()) field(detail, "结局名称（最终章）", 72, false, chapter, "ending");
        else if (!perAct()) ui.help(detail, "这是最终章。没有结局时，此处可以继续对话。");
        // Up to six routes per chapter; adding one needs another chapter to point to, and under
        // per-act rules a finite scene.
        Button route = ui.control("添加后续章节路线", false, () -> pickChapter(
                chapter, "", next -> { link(chapter, next); markWorldbookDraftChanged(); redraw(); }));
        route.setEnabled(choices.length() < 6 && chapters.size() > 1 && (!perAct()
                || finiteAct(current))); screen.gap(detail, route, 8);
        // Removal is offered only while more than one chapter exists, so the list never becomes
        // empty.
        Button removeOne = ui.control("移除本章", false, () -> screen.confirm(
                "移除第 " + (selected + 1) + " 章？", "其他章节指向这里的路线会一并移除。", "移除", () -> {
            // Drops the chapter, its scene entry and any route in other chapters that pointed to
            // it.
            String removedId = id(chapter); chapters.remove(chapter); scenes.remove(removedId);
            for (JSONObject candidate : chapters) { JSONArray routes = array(candidate, "choices");
                for (int at = routes.length() - 1; at >= 0; at--)
                    if (removedId.equals(routes.optJSONObject(at).optString("next"))) routes.remove(at); }
            // A removed start chapter passes the start to the new first chapter, keeping start
            // valid for syncSpeaker.
            if (removedId.equals(book.optString("start"))) NativeStoryWorld.put(book, "start", id(chapters.get(0)));
            // Keeps the same position: removing chapter 1 of 3 selects the former chapter 2, and
            // removing chapter 3 of 3 selects chapter 2.
            syncSpeaker(); markWorldbookDraftChanged(); selectChapter(Math.min(selected + 1, chapters.size()));
        })); removeOne.setEnabled(chapters.size() > 1); screen.gap(detail, removeOne, 8);
    }

    /**
     * Draws one route's target button, text fields and remove button.
     */
    private void renderRoute(LinearLayout parent, JSONObject chapter, JSONArray routes, int index) {
        JSONObject route = routes.optJSONObject(index); String target = route.optString("next");
        // A target that no longer matches a chapter shows the prompt to choose one.
        int position = find(chapters, target); final int routeIndex = index;
        screen.gap(parent, ui.control(position < 0 ? "选择目标章节" : "目标：" + chapterName(position), false,
                () -> pickChapter(chapter, target, next -> {
                    NativeStoryWorld.put(route, "next", id(next)); markWorldbookDraftChanged(); redraw(); })), 8);
        field(parent, "路线名称", 84, false, route, "label");
        field(parent, "路线触发对白（单一路线可留空）", 120, false, route, "trigger");
        field(parent, "路线说明（可选）", 180, false, route, "consequence");
        // Removes by the index captured when drawn, then redraws so the remaining routes are
        // numbered again.
        screen.gap(parent, ui.control("移除这条路线", false, () -> { routes.remove(routeIndex); markWorldbookDraftChanged(); redraw(); }), 8);
    }

    /**
     * Offers every other chapter as a route target, hiding those already targeted by another route
     * of current.
     */
    private void pickChapter(JSONObject current, String selected, Consumer<JSONObject> consumer) {
        ArrayList<JSONObject> values = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
        int selectedIndex = -1; for (int i = 0; i < chapters.size(); i++) {
            JSONObject candidate = chapters.get(i); if (candidate == current) continue;
            JSONArray currentRoutes = array(current, "choices"); boolean used = false;
            // A chapter counts as used only when some route points to it and it is not the target
            // being replaced, so the current target stays selectable.
            for (int route = 0; route < currentRoutes.length(); route++) used |=
                    id(candidate).equals(currentRoutes.optJSONObject(route).optString("next")) && !id(candidate).equals(selected);
            // selectedIndex is counted in the filtered list, matching the labels passed to choose.
            if (used) continue; if (id(candidate).equals(selected)) selectedIndex = values.size();
            values.add(candidate); labels.add(chapterName(i));
        } choose("达成后前往哪个章节？", labels.toArray(new String[0]), selectedIndex,
                index -> consumer.accept(values.get(index)));
    }

    /**
     * Lists the scene's actions as collapsible entries and, for the one open action, edits its
     * text, actor, type and numbers.
     */
    private void renderActions(LinearLayout parent, JSONObject current, JSONArray actors) {
        ui.heading(parent, "章节行动", 17);
        ui.help(parent, "可以通过对白完成帮忙、交付、委托等行动。每项行动每次到访只结算一次。");
        JSONArray actions = array(current, "actions"); for (int index = 0; index < actions.length(); index++) {
            // Only one action is expanded, tracked by id, the same way as actors.
            JSONObject action = actions.optJSONObject(index); boolean open = id(action).equals(actionOpen);
            boolean unnamed = action.optString("label", "").trim().isEmpty();
            Button disclosure = ui.control(unnamed ? "未命名行动 " + (index + 1)
                    : action.optString("label"), false, () -> {
                actionOpen = open ? "" : id(action); screen.hideKeys(screen.root); redraw(); });
            disclosure.setSelected(open); screen.gap(parent, disclosure, 8);
            if (!open) continue; JSONObject current2 = action; final int actionIndex = index;
            field(parent, "行动名称", 60, false, action, "label");
            field(parent, "触发行动的角色对白", 120, false, current2, "phrase");
            words(parent, "同义对白（逗号分隔，最多 8 条）", 970, current2, "aliases");
            screen.gap(parent, ui.control("关联角色：" + actorName(current2.optString("actor")), false,
                    () -> actorChoice("关联哪位角色？", actors, current2.optString("actor"), null, null, value -> {
                        NativeStoryWorld.put(current2, "actor", value); markWorldbookDraftChanged(); redraw(); })), 8);
            // An unknown or missing kind is shown as index 0, the plain interaction.
            int currentType = 0; for (int kind = 0; kind < KINDS.length; kind++)
                if (KINDS[kind].equals(current2.optString("kind"))) currentType = kind;
            final int typeIndex = currentType;
            screen.gap(parent, ui.control("行动类型：" + ACTION_LABELS[currentType], false, () -> choose(
                    "行动类型", ACTION_LABELS, typeIndex, kind -> {
                        NativeStoryWorld.put(current2, "kind", KINDS[kind]);
                        // Choosing the marriage type raises a lower min_affection to 90, and the
                        // paid type turns a zero cost into 1; existing higher values are kept.
                        if (kind == 1 && current2.optInt("min_affection") < 90)
                            NativeStoryWorld.put(current2, "min_affection", 90);
                        if (kind == 2 && current2.optInt("cost") == 0)
                            NativeStoryWorld.put(current2, "cost", 1);
                        markWorldbookDraftChanged(); redraw(); })), 8);
            // The type captured at render sets these lower bounds: 90 affection for marriage, cost
            // 1 for the paid type, 0 otherwise.
            number(parent, "所需好感度", current2, "min_affection", typeIndex == 1 ? 90 : 0, 100);
            number(parent, "好感变化（可填负数）", current2, "affection_delta", -20, 20);
            number(parent, "花费剧情金币", current2, "cost", typeIndex == 2 ? 1 : 0, 1000);
            number(parent, "奖励剧情金币", current2, "reward", 0, 1000);
            screen.gap(parent, ui.control("移除行动", false, () -> screen.confirm("移除此行动？",
                    "引用它的条件选项会清除。", "移除", () -> { removeAction(current, actionIndex, current2);
                        actionOpen = ""; markWorldbookDraftChanged(); redraw(); })), 8);
        } Button add = ui.control("添加章节行动", false, () -> {
            // New actions default to the scene's first actor and the interaction type; the button
            // is off with no actors or with 12 actions.
            JSONObject action = NativeStoryWorld.json("id", newId("action"),
                    "actor", actors.optString(0), "kind", "interaction"); actions.put(action);
            actionOpen = id(action); markWorldbookDraftChanged(); redraw(); });
        add.setEnabled(actions.length() < 12 && actors.length() > 0); screen.gap(parent, add, 8);
    }

    /**
     * Removes an action from the scene and from both any_actions lists that may name it: this
     * scene's goal and the book-wide end condition.
     */
    private void removeAction(JSONObject chapter, int index, JSONObject action) {
        array(chapter, "actions").remove(index); JSONObject goal = chapter.optJSONObject("goal");
        JSONObject ending = end.optJSONObject("condition"); if (goal != null) removeString(array(goal, "any_actions"), id(action));
        if (ending != null) removeString(array(ending, "any_actions"), id(action));
    }

    /**
     * Edits a goal object: the text, optional phrase, turn and coin minimums, one actor's
     * affection threshold, any-of actions and visibility.
     */
    private void renderGoal(LinearLayout parent, JSONObject goal, JSONArray actors, JSONArray actions) {
        field(parent, "目标说明", 400, true, goal, "text");
        field(parent, "达成对白（可选）", 120, false, goal, "phrase");
        number(parent, "最少对话轮数（0 为不限）", goal, "turns", 0, 30);
        number(parent, "需要持有的剧情金币（0 为不限）", goal, "min_coins", 0, 1000);
        // The affection choice includes a none option with an empty value, which removes the
        // requirement. Choosing an actor keeps an existing minimum, or starts at 90.
        JSONObject affection = goal.optJSONObject("affection"); String actorId = affection == null ? "" :
                affection.optString("actor"); screen.gap(parent, ui.control("好感要求：" + (actorId.isEmpty()
                ? "不限" : actorName(actorId)), false, () -> actorChoice("哪位角色的好感需要达标？",
                actors, actorId, "不限", "", value -> { if (value.isEmpty()) goal.remove("affection");
                else NativeStoryWorld.put(goal, "affection", NativeStoryWorld.json("actor", value,
                        "min", affection == null ? 90 : affection.optInt("min", 90))); markWorldbookDraftChanged(); redraw(); })), 8);
        // The affection minimum field appears only once an actor is set, and its range starts at
        // 1.
        if (affection != null) number(parent, "至少达到的好感度", affection, "min", 1, 100);
        // Action checkboxes list only the actions passed in; checking adds the id, and unchecking
        // removes every copy of it.
        if (actions.length() > 0) { ui.help(parent, "完成下列任意一项行动（不选则不限制行动）。其他填写的条件仍须同时满足。");
            JSONArray anyActions = array(goal, "any_actions"); for (int i = 0; i < actions.length(); i++) {
                String actionId = actions.optString(i);
                checkbox(parent, actionName(actionId), has(anyActions, actionId), checked -> {
                    if (checked) anyActions.put(actionId); else removeString(anyActions, actionId);
                    markWorldbookDraftChanged(); });
            } }
        // Checkbox changes write at once but do not redraw.
        checkbox(parent, "让读者看到目标提示", goal.optBoolean("visible"), checked -> {
            NativeStoryWorld.put(goal, "visible", checked); markWorldbookDraftChanged(); });
    }

    /**
     * Legacy end settings: the book-wide mode and, when finite, the shared end condition.
     */
    private void ending() {
        LinearLayout panel = panel("结局设置", "有结局时，最后一章也需要达成设定的条件；没有结局时，读者可以继续对话。");
        screen.gap(panel, ui.control(finite() ? "故事会结束" : "故事不会结束", false,
                () -> choose("故事是否会结束？", new String[] { "不会结束：最终章继续对话",
                        "会结束：条件达成后自动完结" }, finite() ? 1 : 0, mode -> {
                            NativeStoryWorld.put(end, "mode", mode == 1 ? "finite" : "open");
                            markWorldbookDraftChanged(); redraw(); })), 8);
        if (!finite()) return;
        ui.help(panel, "各条路线的结局名称在对应的最终章填写；这里设置所有结局共用的条件。");
        // Null means no final chapter has been seen yet, so the first final chapter seeds each set
        // and later ones intersect with it.
        Set<String> commonActors = null;
        Set<String> commonActions = null;
        for (JSONObject chapter : chapters) {
            // Only chapters without routes are final, and only they can end the story.
            if (array(chapter, "choices").length() != 0) continue;
            JSONObject current = scene(chapter);
            Set<String> actors = new LinkedHashSet<>();
            Set<String> actions = new LinkedHashSet<>();
            // Both lists go through one loop. array returns the same stored actors array on each
            // call, while objectIds builds a new array, so the identity test sends each id to the
            // right set.
            for (JSONArray values : new JSONArray[] { array(current, "actors"),
                    objectIds(array(current, "actions")) }) {
                for (int i = 0; i < values.length(); i++)
                    (values == array(current, "actors") ? actors : actions).add(values.optString(i));
            }
            // Example: final chapters with actors x, y and y, z leave only y, so the end condition
            // offers only actors present in every final chapter.
            if (commonActors == null) commonActors = actors; else commonActors.retainAll(actors);
            if (commonActions == null) commonActions = actions; else commonActions.retainAll(actions);
        }
        // With no final chapter both lists are empty.
        renderGoal(panel, object(end, "condition"), commonActors == null ? new JSONArray()
                : new JSONArray(commonActors), commonActions == null ? new JSONArray()
                : new JSONArray(commonActions));
    }

    /**
     * Legacy book-wide mode; anything other than finite counts as open.
     */
    private boolean finite() {
        return "finite".equals(end.optString("mode"));
    }

    /**
     * Per-act scene mode; a missing ending_mode counts as open.
     */
    private static boolean finiteAct(JSONObject scene) {
        return "finite".equals(scene.optString("ending_mode"));
    }

    /**
     * Every edit path ends here. The recovery helper gets the live book and chapter list, not a
     * copy.
     */
    private void markWorldbookDraftChanged() {
        changed = true;
        if (recovery != null) {
            recovery.changed(draftId, draftRevision, book, chapters);
        }
    }

    /**
     * Media uploads change the book and the images, so the screen is rebuilt.
     */
    private void mediaChanged() { markWorldbookDraftChanged(); redraw(); }

    private JSONObject snapshot() {
        // 把当前章节列表写回 book 的 nodes。
        JSONArray nodes = new JSONArray();
        for (JSONObject chapter : chapters) nodes.put(chapter);
        // Returns book itself, so the draft sent is the live tree.
        NativeStoryWorld.put(book, "nodes", nodes); return book;
    }

    /**
     * Saves the current tree as a server draft for new books only, leaving the input on screen
     * whatever the result.
     */
    private void saveWorking() {
        if (screen.busy || editPath != null) { return; } if (!canWriteNativeDraft()) return;
        // The limit counts UTF-8 bytes, so Chinese text uses about three bytes per character.
        JSONObject draft = snapshot(); int bytes = draft.toString().getBytes(StandardCharsets.UTF_8).length;
        if (bytes > 950_000) { screen.error("草稿不能超过 950 KB。"); return; }
        // The stamp and session key are checked before sending and again in the callback, so a
        // reply after a screen or account change is ignored.
        int stamp = screen.stamp; String scopeKey = screen.api.worldbookSessionKey();
        if (!WorldbookWorkspaceUi.alive(screen, stamp, scopeKey)) return;
        // freeze returns the views it disabled, so only those are enabled again afterwards.
        screen.hideKeys(screen.root); screen.busy = true; ArrayList<View> locked = new ArrayList<>();
        freeze(screen.root, locked); screen.error("正在保存草稿…");
        screen.api.put("/api/story-worlds/drafts/" + draftId, NativeStoryWorld.json("account_id",
                owner, "draft", draft, "revision", draftRevision), response -> {
                    // The busy flag and frozen views are released before the result is checked, so
                    // a failed save leaves the editor usable.
                    if (!WorldbookWorkspaceUi.alive(screen, stamp, scopeKey)) return; screen.busy = false;
                    for (View view : locked) view.setEnabled(true);
                    JSONObject readableDraft = response.data.optJSONObject("entry");
                    // The save counts only if the server returned an entry for the same owner and
                    // the recovery helper accepts it.
                    if (!response.isSuccessful() || readableDraft == null || (owner > 0
                            && owner != response.data.optLong("account_id"))
                            || !acknowledgeNativeDraft(response.data, readableDraft)) {
                        screen.error(response.message("草稿未保存；当前输入仍保留。"));
                        return;
                    }
                    // Later draft puts send the revision the server just returned.
                    draftRevision = readableDraft.optInt("revision"); changed = false;
                    screen.error("草稿已保存。可在「我的世界书 → 世界书草稿」继续编辑。");
                });
    }

    /**
     * Leaves the editor: it refuses during a save, gives the recovery helper first say when there
     * are changes, and otherwise confirms before discarding.
     */
    private void leave() {
        if (screen.busy) return;
        // When the helper takes over, returning here skips the confirmation below.
        if (changed && offerNativeDraftLeave()) return;
        // Leaves at once when neither this editor nor the novel flow holds unsaved work.
        if (!changed && (novel == null || !novel.hasUnsaved())) {
            back.run();
            return;
        }
        screen.confirm("离开编辑页面？", "本次修改未保存。返回编辑可先点「保存草稿」。",
                "离开", back);
    }

    /**
     * True means the recovery helper handled leaving itself; without a helper it is always false.
     */
    private boolean offerNativeDraftLeave() {
        return recovery != null && recovery.leave(draftId, draftRevision, book, chapters,
                back, novel != null && novel.hasUnsaved());
    }

    /**
     * Opens the section holding the problem, scrolls to it and shows the message.
     */
    private void validation(String id, String message) { section = id; show(-1, 0, true); screen.error(message); }
    /**
     * A goal is valid only with text plus at least one condition that can be checked: turns,
     * coins, a phrase, an affection requirement or an any-of action list.
     */
    private boolean validGoal(JSONObject goal) {
        return goal != null && !empty(goal, "text") && (goal.optInt("turns") > 0
                || goal.optInt("min_coins") > 0 || !empty(goal, "phrase")
                || goal.optJSONObject("affection") != null || array(goal, "any_actions").length() > 0);
    }

    /**
     * Without a recovery helper every draft reply is accepted.
     */
    private boolean acknowledgeNativeDraft(JSONObject response, JSONObject saved) {
        return recovery == null || recovery.acknowledgeDraft(
                draftId, draftRevision, response, saved);
    }

    private void acknowledgeNativeBook(JSONObject response) {
        if (recovery != null) recovery.acknowledgeBook(draftId, draftRevision, response);
    }

    /**
     * Without a recovery helper writing is always allowed.
     */
    private boolean canWriteNativeDraft() {
        return recovery == null || recovery.canWrite();
    }

    /**
     * Validates the whole book, stopping at the first problem, then sends a pruned deep copy as a
     * new book or a new version.
     */
    private void save() {
        if (screen.busy) return; if (!canWriteNativeDraft()) return;
        // Checks run in screen order, from story settings through cast and opening to chapters, so
        // the first failure decides the section that opens.
        if (empty(book, "title") || empty(book, "category")) {
            validation("story", "请填写书名和分类。"); return;
        }
        // Normalising through split and joined drops blanks and duplicates, and the category is
        // removed from the tags before counting. A category of 校园 with tags 校园 and 青春 leaves one
        // tag.
        LinkedHashSet<String> tags = split(joined(book.optJSONArray("tags")));
        tags.remove(book.optString("category").trim());
        if (tags.size() > 10 || tags.stream().anyMatch(tag -> tag.length() > 24)) {
            validation("story", "最多 10 个标签，每个不超过 24 字。"); return;
        }
        NativeStoryWorld.put(book, "tags", new JSONArray(tags));
        // Per-act books need one actor; legacy books need four.
        int minimum = perAct() ? 1 : 4;
        if (cast.length() < minimum) { validation("cast", perAct()
                ? "请至少填写一位角色。" : "旧版世界书至少需要四位参与角色。"); return; }
        // The first incomplete actor is expanded so its empty fields are visible.
        for (int i = 0; i < cast.length(); i++) {
            JSONObject actor = cast.optJSONObject(i); if (empty(actor, "name") || empty(actor, "bio")
                    || empty(actor, "identity")) {
                actorOpen = id(actor); validation("cast", "请为「" + actorName(id(actor))
                        + "」填写姓名、人物简介和故事身份。"); return;
            }
        } syncSpeaker(); if (empty(opening, "text")) {
            validation("opening", "请填写开场对白或旁白。"); return; }
        // A narrator name is required only under per-act rules, where the narrator is part of the
        // book.
        if (perAct() && empty(narrator, "name")) {
            validation("opening", "请填写旁白姓名。"); return; }
        // Legacy finite books need a valid end condition.
        if (!perAct() && finite() && !validGoal(end.optJSONObject("condition"))) {
            validation("ending", "请为结局设置至少一个可核验的条件。"); return; }
        JSONArray normalizedNodes = new JSONArray();
        for (int index = 0; index < chapters.size(); index++) {
            JSONObject chapter = chapters.get(index); JSONObject current = scene(chapter);
            JSONArray routes = array(chapter, "choices"); JSONArray actors = array(current, "actors");
            String message = null;
            // Each chapter is checked in order. The first failure selects that chapter and its
            // picker page, then stops the save.
            if (empty(chapter, "title") || empty(chapter, "body")) message = "请填写标题和剧情背景。";
            else if (actors.length() == 0) message = "请选择至少一位出场角色。";
            else if (perAct() && !finiteAct(current) && routes.length() > 0)
                message = "无结局的幕不能有后续路线。";
            else if ((perAct() ? finiteAct(current) : routes.length() > 0)
                    && !validGoal(current.optJSONObject("goal"))) message = "请写明目标，并设置至少一个可核验条件。";
            else if (routes.length() == 0 && (perAct() ? finiteAct(current) : finite())
                    && empty(chapter, "ending")) message = "请填写此最终幕的结局名称。";
            // Routes need a label, and once there are two or more, each needs its own trigger
            // phrase.
            if (message == null) for (int route = 0; route < routes.length(); route++) {
                JSONObject choice = routes.optJSONObject(route);
                if (empty(choice, "label") || (routes.length() > 1 && empty(choice, "trigger"))) {
                    message = "请填写路线名称；有分支时也须设置各自的触发对白。"; break;
                }
            }
            if (message == null) {
                // Each action needs a label, a phrase and an actor who appears in this chapter;
                // the failing action is expanded.
                for (int action = 0; action < array(current, "actions").length(); action++) {
                    JSONObject item = array(current, "actions").optJSONObject(action);
                    if (empty(item, "label") || empty(item, "phrase")
                            || !has(actors, item.optString("actor"))) {
                        actionOpen = id(item); message = "请补齐行动的名称、触发对白和出场角色。";
                        break;
                    }
                }
            }
            if (message != null) { selected = index; page = index / 20;
                validation("chapters", "第 " + (index + 1) + " 章：" + message); return; }
            normalizedNodes.put(chapter);
        }
        // Writes the validated chapter order back into the live book before copying it.
        NativeStoryWorld.put(book, "nodes", normalizedNodes);
        JSONObject draft;
        // The copy lets the following pruning run without changing the book still on screen.
        try { draft = new JSONObject(book.toString()); } catch (JSONException invalid) {
            screen.error("草稿格式无效。"); return; }
        JSONArray nodes = draft.optJSONArray("nodes"); JSONObject draftStory = draft.optJSONObject("story");
        // Per-act books always send an open book-wide end; legacy open books drop the unused end
        // condition.
        if (perAct()) NativeStoryWorld.put(draftStory, "end", NativeStoryWorld.json("mode", "open"));
        else if (!finite()) draftStory.optJSONObject("end").remove("condition");
        // Fields that cannot apply are removed from each copied chapter: ending names from
        // chapters with routes or with an open ending, goals and death phrases from open per-act
        // scenes, and goals from legacy final chapters.
        for (int index = 0; index < nodes.length(); index++) {
            JSONObject node = nodes.optJSONObject(index); JSONObject current =
                    draftStory.optJSONObject("scenes").optJSONObject(id(node));
            boolean linear = array(node, "choices").length() > 0;
            if (linear || (perAct() ? !finiteAct(current) : !finite())) {
                node.remove("ending");
            }
            if (perAct() && !finiteAct(current)) { current.remove("goal"); current.remove("death_phrase"); }
            if (!perAct() && !linear) current.remove("goal");
        }
        // The size limit is checked again on the pruned copy that is actually sent.
        if (draft.toString().getBytes(StandardCharsets.UTF_8).length > 950_000) {
            screen.error("世界书不能超过 950 KB。"); return; }
        // The save button is disabled separately from freeze and enabled again in the callback.
        screen.hideKeys(screen.root); screen.busy = true; saveButton.setEnabled(false);
        screen.error(publicWork ? "正在校验并提交审核…" : "正在校验并保存私人世界书…"); int stamp = screen.stamp;
        ArrayList<View> locked = new ArrayList<>(); freeze(screen.root, locked);
        // Unlike saveWorking, this callback checks only the screen stamp.
        NativeApiClient.JsonCallback callback = response -> { if (!screen.current(stamp)) return;
            screen.busy = false; saveButton.setEnabled(true); for (View view : locked) view.setEnabled(true);
            // A public work pending review returns the submission itself; any other save returns
            // the book under the book key.
            JSONObject savedBook = publicWork
                    && "pending".equals(response.data.optString("review_status"))
                    ? response.data : response.data.optJSONObject("book");
            // New books are accepted without an owner check; edits must come back with the same
            // account_id.
            if (response.isSuccessful() && savedBook != null && (editPath == null
                    || response.data.optLong("account_id") == owner)) {
                changed = false; acknowledgeNativeBook(response.data);
                if (editPath == null) screen.openSavedBook(savedBook);
                else { back.run(); onSaved.accept(savedBook); }
            } else screen.error(response.message("没能保存世界书，请检查人物与章节设置。"));
        };
        // New books post to the books endpoint, adding the account id only when it is positive;
        // edits put the draft with the owner to editPath.
        if (editPath == null) screen.api.post("/api/story-worlds/books"
                + (owner > 0L ? "?account_id=" + owner : ""), draft, callback);
        else screen.api.put(editPath, NativeStoryWorld.json("account_id", owner, "draft", draft), callback);
    }

    /**
     * Walks the view tree and disables each enabled text field, compound button and button,
     * collecting them. Views that were already disabled are left out, so they stay disabled after
     * the unlock.
     */
    private static void freeze(View view, ArrayList<View> views) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) freeze(group.getChildAt(i), views);
        } else if ((view instanceof EditText || view instanceof CompoundButton || view instanceof Button)
                && view.isEnabled()) { views.add(view); view.setEnabled(false); }
    }

    /**
     * Shows a single-choice dialog. Nothing happens when labels are empty or a save is running.
     */
    private void choose(
            String title, String[] labels, int checked, IntConsumer select
    ) {
        if (screen.busy || labels.length == 0) return; screen.hideKeys(screen.root);
        // The one-element array holds the choice made inside the listener. A checked value of -1
        // preselects nothing, and confirming without a choice does nothing.
        int[] selected = {checked}; AlertDialog dialog = screen.alert().setTitle(title)
                .setSingleChoiceItems(labels, checked, (ignored, which) -> selected[0] = which)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (ignored, which) -> { if (selected[0] >= 0 && !screen.busy)
                    select.accept(selected[0]); }).create(); screen.showAlert(dialog);
    }

    /**
     * Lists the given actor ids by name, with an optional leading entry whose value is anyValue,
     * and preselects current when it is present.
     */
    private void actorChoice(String title, JSONArray actors, String current,
                             String anyLabel, String anyValue, Consumer<String> consumer) {
        ArrayList<String> labels = new ArrayList<>(); ArrayList<String> values = new ArrayList<>();
        if (anyLabel != null) { labels.add(anyLabel); values.add(anyValue); }
        for (int i = 0; i < actors.length(); i++) { String id = actors.optString(i);
            labels.add(actorName(id)); values.add(id); }
        choose(title, labels.toArray(new String[0]), values.indexOf(current),
                index -> consumer.accept(values.get(index)));
    }

    /**
     * Adds a checkbox that reports changes only while no save is running.
     */
    private void checkbox(LinearLayout parent, String title, boolean checked,
                          Consumer<Boolean> consumer) {
        CheckBox box = new CheckBox(screen.a); box.setText(title);
        box.setTextColor(screen.p.authorTitle);
        box.setMinHeight(NativeStoryWorld.dp(screen.a, 48)); box.setChecked(checked);
        box.setOnCheckedChangeListener((button, value) -> { if (!screen.busy) consumer.accept(value); });
        screen.gap(parent, box, 4);
    }

    /**
     * Binds a text field to target[key] as a string; changes during a save are ignored.
     */
    private void field(LinearLayout parent, String label, int max, boolean multiline,
                       JSONObject target, String key) {
        ui.field(parent, label, max, multiline, target.optString(key), value -> {
            if (!screen.busy) { NativeStoryWorld.put(target, key, value); markWorldbookDraftChanged(); }
        });
    }

    /**
     * Binds a comma-separated field to target[key] as a deduplicated string array.
     */
    private void words(LinearLayout parent, String label, int max, JSONObject target, String key) {
        ui.field(parent, label, max, false, joined(target.optJSONArray(key)), value -> {
            if (!screen.busy) { NativeStoryWorld.put(target, key, new JSONArray(split(value))); markWorldbookDraftChanged(); }
        });
    }

    /**
     * Binds a number field to target[key]. Text that cannot be parsed is stored as a string and
     * flagged, not rejected.
     */
    private void number(LinearLayout parent, String label, JSONObject target, String key,
                        int minimum, int maximum) {
        // A missing value shows max(minimum, 0), so the -20 to 20 affection change starts at 0.
        EditText field = ui.field(parent, label, 8, false,
                target.optString(key, "" + Math.max(minimum, 0)), value -> {
                    if (screen.busy) return; markWorldbookDraftChanged();
                    // An empty field stores that same floor value; typing 25 into the -20 to 20
                    // field stores 25 and is only flagged.
                    String trimmed = value.trim(); try {
                        NativeStoryWorld.put(target, key, trimmed.isEmpty()
                                ? Math.max(minimum, 0) : Integer.parseInt(trimmed));
                    } catch (NumberFormatException invalid) { NativeStoryWorld.put(target, key, trimmed); }
                });
        // The minus sign is allowed only when the range goes below zero.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | (minimum < 0
                ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        // When the field loses focus it shows a range error if the stored value is not an Integer
        // or lies outside minimum to maximum.
        field.setOnFocusChangeListener((view, focused) -> { if (!focused) field.setError(
                target.opt(key) != null && (!(target.opt(key) instanceof Integer)
                        || target.optInt(key) < minimum || target.optInt(key) > maximum)
                ? "请输入 " + minimum + " 至 " + maximum + " 的整数" : null); });
    }

    /**
     * Returns the chapter's scene object, creating and attaching an empty one if missing.
     */
    private JSONObject scene(JSONObject chapter) { return object(scenes, id(chapter)); }
    /**
     * Builds the 1-based label, for example 第 3 章 · 未命名 for an untitled third chapter.
     */
    private String chapterName(int index) {
        String title = chapters.get(index).optString("title").trim();
        return "第 " + (index + 1) + " 章" + (title.isEmpty() ? " · 未命名" : " · " + title);
    }

    /**
     * narrator maps to 旁白 and an unknown or empty id to 未选择; an actor with a blank name is
     * labelled by its 1-based cast position.
     */
    private String actorName(String id) {
        if ("narrator".equals(id)) return "旁白";
        for (int i = 0; i < cast.length(); i++) {
            JSONObject actor = cast.optJSONObject(i);
            if (id(actor).equals(id))
                return empty(actor, "name") ? "未命名角色 " + (i + 1) : actor.optString("name");
        } return "未选择";
    }

    /**
     * Searches the actions of every chapter; an unnamed action gets its 1-based position in its
     * own chapter, and an unknown id is returned as is.
     */
    private String actionName(String id) {
        for (JSONObject chapter : chapters) { JSONArray actions = array(scene(chapter), "actions");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i); if (id(action).equals(id))
                    return empty(action, "label") ? "未命名行动 " + (i + 1) : action.optString("label");
            }
        } return id;
    }

    /**
     * Collects the id of each object, with an empty string for non-object entries.
     */
    private static JSONArray objectIds(JSONArray values) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < values.length(); i++) ids.put(id(values.optJSONObject(i)));
        return ids;
    }
    /**
     * Removes the goal's affection requirement only when it targets the given actor; a null goal
     * is ignored.
     */
    private static void clearAffection(JSONObject goal, String actorId) {
        JSONObject item = goal == null ? null : goal.optJSONObject("affection");
        if (item != null && actorId.equals(item.optString("actor"))) goal.remove("affection");
    }
    /**
     * Prefix plus the first 18 characters of a UUID string, which include two hyphens, for example
     * chapter-xxxxxxxx-xxxx-xxxx.
     */
    private static String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 18);
    }
    /**
     * A null item yields an empty id, so comparisons never meet null.
     */
    private static String id(JSONObject item) { return item == null ? "" : item.optString("id"); }
    /**
     * Blank and whitespace-only values count as empty, and so do missing keys.
     */
    private static boolean empty(JSONObject item, String key) {
        return item.optString(key).trim().isEmpty();
    }
    /**
     * Linear search by id; -1 when no chapter matches.
     */
    private static int find(ArrayList<JSONObject> values, String id) {
        for (int i = 0; i < values.size(); i++) if (id(values.get(i)).equals(id)) return i;
        return -1;
    }
    /**
     * Fetch-or-create: a missing or non-object value is replaced by a new object attached to
     * parent, so later writes reach the tree.
     */
    private static JSONObject object(JSONObject parent, String key) {
        JSONObject value = parent.optJSONObject(key); if (value == null) {
            value = new JSONObject(); NativeStoryWorld.put(parent, key, value);
        } return value;
    }
    /**
     * Same fetch-or-create rule for arrays. Calls with the same key return the same stored
     * instance, which the identity test in ending relies on.
     */
    private static JSONArray array(JSONObject parent, String key) {
        JSONArray value = parent.optJSONArray(key); if (value == null) {
            value = new JSONArray(); NativeStoryWorld.put(parent, key, value);
        } return value;
    }
    /**
     * Compares each entry's string form with target.
     */
    private static boolean has(JSONArray values, String target) {
        for (int i = 0; i < values.length(); i++) if (target.equals(values.optString(i))) return true;
        return false;
    }
    /**
     * Removes every matching entry, walking backwards so removals do not skip entries.
     */
    private static void removeString(JSONArray values, String target) {
        for (int i = values.length() - 1; i >= 0; i--) if (target.equals(values.optString(i)))
            values.remove(i);
    }
    /**
     * Splits on ASCII comma, full-width comma, the ideographic enumeration comma or newline, trims
     * each part, drops blanks and keeps the first copy of each value in order.
     */
    private static LinkedHashSet<String> split(String value) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (String item : value.split("[,，、\\n]")) if (!item.trim().isEmpty()) result.add(item.trim());
        return result;
    }
    /**
     * Joins with a full-width comma, the reverse of split for editing; a null array gives an empty
     * string.
     */
    private static String joined(JSONArray values) {
        if (values == null) return ""; ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) items.add(values.optString(i));
        return String.join("，", items);
    }
    /**
     * Parallel to ACTION_LABELS by index. renderActions treats index 1 (marriage) and index 2
     * (hire) specially when setting defaults and lower bounds.
     */
    private static final String[] KINDS = {"interaction", "marriage", "hire", "favor"};
    private static final String[] ACTION_LABELS = {"互动／完成委托", "结下姻约（至少 90 好感）",
            "支付剧情金币委托", "凭好感请角色协助"};
}
