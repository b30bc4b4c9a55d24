/*
 * Builds the native editing flow for one worldbook owned by an account: a public-square work is
 * sent for review, and a private copy is saved directly. open validates the item and session, then
 * load fetches the editor payload for the requested version. If the payload holds a draft, load
 * hands it to ShelfChapterAuthor; otherwise it builds a form of book fields, tags, cast roles and
 * a paged chapter list. Chapter edits open on a second screen, and both screens save through save,
 * which rebuilds the whole body from the main form with draft so a chapter edit travels with the
 * book fields. The server's version, the snapshot in original and the single pending role
 * replacement are shared instance state, and screen.busy blocks overlapping saves and navigation
 * while a request runs.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are created only through open; one instance serves one editing session and keeps
 * references to the form views it builds.
 */
final class WorldbookEditionEditor {
    /**
     * Server field names for the four book inputs; index i matches fields[i] and the labels and
     * limits arrays in load, so these orders must stay aligned.
     */
    private static final String[] BOOK_KEYS = {"title", "category", "description", "premise"};
    /**
     * Role field order; Role.fields and the required-name array in save follow the same index
     * order.
     */
    private static final String[] ROLE_KEYS = {"name", "identity", "bio"};
    /**
     * Chapter field order; the last entry is the ending, which showChapter may leave without an
     * input.
     */
    private static final String[] CHAPTER_KEYS = {"title", "time", "body", "recap", "ending"};

    private final NativeStoryWorld.Screen screen;
    private final String id;
    private final String path;
    private final long owner;
    private final boolean publicWork;
    private final String session;
    private final Runnable done;
    /**
     * Filled in load before original is taken; draft reads every entry, so it is only called after
     * load has built the form.
     */
    private final EditText[] fields = new EditText[4];
    private final ArrayList<Role> roles = new ArrayList<>();
    private LinearLayout chapters;
    private LinearLayout more;
    private EditText tags;
    /**
     * Snapshot of draft(null) taken once the book and cast inputs exist; it stays null on the
     * draft hand-off path or a failed load, which save treats as not ready and leave treats as
     * nothing to lose.
     */
    private JSONObject original;
    /**
     * Editor version returned by the server, not the one requested; every later paging, chapter
     * and save path is built from it.
     */
    private int version;

    private WorldbookEditionEditor(NativeStoryWorld.Screen screen, String id, long owner,
                                   boolean publicWork, String session, Runnable done) {
        this.screen = screen;
        this.id = id;
        this.owner = owner;
        this.publicWork = publicWork;
        this.session = session;
        this.done = done;
        // Both libraries share one shape, e.g. a private book yields
        // /api/story-worlds/private-library/ plus the encoded id and a slash, and later requests
        // append the version number.
        path = "/api/story-worlds" + (publicWork ? "/author-library/" : "/private-library/")
                + Uri.encode(id) + "/";
    }

    static void open(Context context, NativeApiClient api, JSONObject item,
                     long owner, boolean publicWork, Runnable done) {
        // The session key is read first so sameSession can confirm it still matches, and the same
        // key is passed on by reading for every callback.
        String session = api.worldbookSessionKey();
        String id = item.optString("id");
        int version = item.optInt("version");
        // Does nothing unless the owner id is positive, the version is at least 1, the id is
        // personal- followed by exactly 32 lowercase hex digits, and the session still matches.
        if (owner <= 0 || version < 1 || !id.matches("personal-[a-f0-9]{32}")
                || !WorldbookNativeUi.sameSession(api, session)) {
            return;
        }
        NativeStoryWorld.Screen next = WorldbookContactActions.screen(context, api);
        if (next != null) {
            new WorldbookEditionEditor(next, id, owner, publicWork, session, done).load(version);
        }
    }

    /**
     * Passes the target screen, a stamp captured when a request or view was set up, and this
     * editor's session to WorldbookContactActions.active; every async callback checks it first and
     * returns early when it is false.
     */
    private boolean reading(NativeStoryWorld.Screen target, int token) {
        return WorldbookContactActions.active(target, token, session);
    }

    private String commit() {
        return publicWork ? "提交审核" : "保存私有副本";
    }

    /**
     * A successful response counts only if it also names owner as account_id; a missing account_id
     * reads as 0 and fails, because open requires a positive owner.
     */
    private boolean ok(NativeApiClient.Response response) {
        return response.isSuccessful() && response.data.optLong("account_id") == owner;
    }

    /**
     * wanted is the version from the list item; the form is built inside the response callback, so
     * every view reference is set only after a successful read.
     */
    private void load(int wanted) {
        // leave is the back handler, so closing the editor first checks for unsaved changes.
        screen.fresh(publicWork ? "编辑广场世界书" : "编辑私有世界书", this::leave);
        screen.error("正在读取编辑资料…");
        int token = screen.stamp;
        screen.api.get(path + wanted, response -> {
            if (!reading(screen, token)) return;
            JSONObject book = response.data.optJSONObject("book");
            // An editor_version below 1, including a missing one read as 0, is treated as a failed
            // open.
            if (!ok(response) || book == null || response.data.optInt("editor_version") < 1) {
                screen.error(response.message("未能打开编辑器，请返回列表刷新。"));
                return;
            }
            screen.error("");
            version = response.data.optInt("editor_version");
            JSONObject draft = response.data.optJSONObject("draft");
            // When the server returns a draft, the form below is skipped and ShelfChapterAuthor
            // takes over with the cast media indexed by id, the versioned path and owner; original
            // stays null on this path.
            if (draft != null) {
                JSONObject media = new JSONObject();
                JSONArray array = NativeStoryWorld.array(response.data, "cast_media");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item != null) NativeStoryWorld.put(media, item.optString("id"), item);
                }
                screen.catalogSession = session;
                new ShelfChapterAuthor(screen, screen::close, draft, media, path + version,
                        owner, edition -> {
                            announceSaved();
                            done.run();
                        }).show();
                return;
            }
            LinearLayout form = screen.section();
            screen.copy(form, publicWork ? "这是广场作品。提交后重新审核，未通过前不替换当前公开版。"
                    : "仅自己可见；此处保存不会更改广场原书或原有存档。", 14);
            if (publicWork && "rejected".equals(response.data.optString("review_status"))) {
                screen.copy(form, "上次未通过：" + response.data.optString("review_note"), 14);
            }
            String[] labels = {"书名", "分类", "简介", "世界规则"};
            int[] limits = {54, 24, 540, 2200};
            // Each input gets the matching label, limit and key; title and category are
            // single-line, while description and rules get three minimum lines.
            for (int i = 0; i < fields.length; i++) {
                fields[i] = input(form, labels[i], book.optString(BOOK_KEYS[i]),
                        limits[i], i < 2 ? 1 : 3);
            }
            ArrayList<String> values = new ArrayList<>();
            JSONArray array = NativeStoryWorld.array(book, "tags");
            // The category is left out of the editable tags because draft drops any tag equal to
            // the category; e.g. category A with tags [A, B] shows only B.
            for (int i = 0; i < array.length(); i++) {
                if (!array.optString(i).equals(book.optString("category"))) values.add(array.optString(i));
            }
            tags = input(form, "标签（一行一个，最多 10 个）", String.join("\n", values),
                    540, 2);
            screen.gap(screen.body, form, 10);
            JSONArray cast = NativeStoryWorld.array(response.data, "cast");
            if (cast.length() > 0) {
                LinearLayout people = screen.section();
                screen.copy(people, cast.length() + " 位角色 · 头像和背景不是必填项", 14);
                // Role replacement is offered only for private copies, and only when the server
                // sets can_replace_role.
                boolean replaceable = !publicWork && response.data.optBoolean("can_replace_role");
                if (replaceable) {
                    screen.copy(people, "可保留原角色直接游玩。每次保存最多换一个角色；已开始的存档继续使用开局时的版本。", 14);
                }
                // Null cast entries get no inputs, so roles can be shorter than cast while the
                // labels keep the cast index.
                for (int i = 0; i < cast.length(); i++) {
                    JSONObject item = cast.optJSONObject(i);
                    if (item == null) continue;
                    String listedId = item.optString("id");
                    EditText name = input(people, "角色 " + (i + 1) + " · 姓名",
                            item.optString("name"), 40, 1);
                    EditText identity = input(people, "故事身份", item.optString("identity"),
                            180, 2);
                    EditText bio = input(people, "人物简介", item.optString("bio"),
                            800, 3);
                    // The three inputs are stored in ROLE_KEYS order so draft and save can walk
                    // them by index.
                    Role role = new Role(listedId, new EditText[] {name, identity, bio});
                    roles.add(role);
                    if (replaceable) addReplacementControl(people, role, item.optString("name"));
                }
                screen.gap(screen.body, people, 10);
            }
            // Taken after every book and role input exists and before any replacement is picked,
            // so leave later detects field edits, tag changes and a pending replacement alike.
            original = draft(null);
            // This save button sends the book and cast fields with no chapter.
            screen.gap(screen.body, WorldbookShelves.glass(screen.a, screen.p,
                    commit(), true, () -> save(screen, null)), 12);

            chapters = screen.section();
            more = NativeStoryWorld.column(screen.a);
            screen.copy(chapters, "章节正文 · 编辑不会改变跳转和推进条件", 14);
            screen.gap(screen.body, chapters, 6);
            screen.gap(screen.body, more, 4);
            // Paging starts at offset 0; the first page of chapters comes from the same response
            // as the book.
            addChapters(response.data, 0);
        });
    }

    /**
     * The glass button gets an empty action, and its real click handler is set right after; that
     * handler opens the picker only while no save runs and the main screen's check still passes.
     */
    private void addReplacementControl(LinearLayout people, Role role, String name) {
        Button choose = WorldbookShelves.glass(screen.a, screen.p,
                "替换为已有角色", false, () -> {
                });
        choose.setContentDescription("替换为已有角色：" + name);
        choose.setOnClickListener(view -> {
            if (!screen.busy && reading(screen, screen.stamp)) {
                new RoleSourcePicker(role, choose).show();
            }
        });
        screen.gap(people, choose, 6);
        // The note starts hidden and is shown by setReplacement; the polite live region lets
        // accessibility services announce its text when it changes.
        role.replacementNote = NativeStoryWorld.text(screen.a, "", 14, screen.p.text, false);
        role.replacementNote.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        role.replacementNote.setVisibility(View.GONE);
        screen.gap(people, role.replacementNote, 12);
    }

    /**
     * At most one role replacement is pending per save; setReplacement sets and clears
     * replacementTarget and replacement together, so a non-null target always has a non-null body.
     */
    private JSONObject replacement;
    private Role replacementTarget;

    /**
     * Hides the previous target's note before switching, so picking a persona for role 2 after
     * role 1 leaves only role 2's note visible and drops role 1's choice; a null candidate clears
     * both fields.
     */
    private void setReplacement(Role role, JSONObject candidate) {
        if (replacementTarget != null) replacementTarget.replacementNote.setVisibility(View.GONE);
        replacementTarget = candidate == null ? null : role;
        // Sends the role's listed id as actor_id and the chosen persona's id as persona_id.
        replacement = candidate == null ? null : NativeStoryWorld.json(
                "actor_id", role.id, "persona_id", candidate.optString("id"));
        if (candidate != null) {
            role.replacementNote.setText("待保存：改用「" + candidate.optString("name")
                    + "」的姓名、简介和头像。故事身份不变。");
            role.replacementNote.setVisibility(View.VISIBLE);
        }
    }

    /**
     * sent is the offset this page was requested at; one button per chapter is appended to
     * chapters, while more holds at most the one load-more button.
     */
    private void addChapters(JSONObject data, int sent) {
        JSONArray items = NativeStoryWorld.array(data, "chapters");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // Each button captures its own item, so a tap opens that chapter's id even after later
            // pages are added.
            screen.gap(chapters, WorldbookShelves.glass(screen.a, screen.p,
                    item.optString("title", "章节"), false,
                    () -> showChapter(item.optString("id"))), 6);
        }
        // Cleared on every page so the previous load-more button disappears once a new page
        // arrives.
        more.removeAllViews();
        // A page with has_more but no items ends paging, which avoids requesting the same offset
        // again.
        if (data.optBoolean("has_more") && items.length() > 0) {
            // E.g. a first page of 20 chapters at offset 0 makes next 20, and a second page of 15
            // from there makes next 35.
            int next = sent + items.length();
            // The stamp is captured when the button is made, so later taps are ignored once
            // reading fails for it.
            int token = screen.stamp;
            Button load = WorldbookShelves.glass(screen.a, screen.p, "加载更多章节", false,
                    () -> {
                    });
            load.setOnClickListener(view -> {
                if (screen.busy || !reading(screen, token)) return;
                // Disabled while the request runs so repeated taps cannot request the same page
                // twice; it is re-enabled only when the response still passes reading.
                load.setEnabled(false);
                screen.api.get(path + version + "?offset=" + next, response -> {
                    if (!reading(screen, token)) return;
                    load.setEnabled(true);
                    // A page reporting a different editor version is rejected rather than mixed
                    // into the list.
                    if (!ok(response) || response.data.optInt("editor_version") != version) {
                        screen.error(response.message("未能读取章节，请刷新后重试。"));
                        return;
                    }
                    addChapters(response.data, next);
                });
            });
            screen.gap(more, load, 4);
        }
    }

    /**
     * Opens a second screen for one chapter; values and originalChapter are arrays so the back
     * handler, set before loading, sees the inputs filled in later.
     */
    private void showChapter(String chapter) {
        if (screen.busy || !reading(screen, screen.stamp)) return;
        NativeStoryWorld.Screen detail = WorldbookContactActions.screen(screen.a, screen.api);
        if (detail == null) return;
        EditText[] values = new EditText[CHAPTER_KEYS.length];
        JSONObject[] originalChapter = new JSONObject[1];
        // Back compares the current chapter JSON with the snapshot; before the chapter loads, the
        // snapshot is null and back just closes.
        detail.fresh("编辑章节", () -> {
            if (detail.busy) return;
            if (originalChapter[0] != null && !originalChapter[0].toString().equals(
                    chapter(chapter, values).toString())) {
                detail.confirm("放弃章节修改？", "未保存的正文修改不会保留。",
                        "放弃修改", detail::close);
            } else detail.close();
        });
        int token = detail.stamp;
        detail.error("正在读取章节…");
        // The chapter id is URI-encoded after the versioned path and /chapters/.
        screen.api.get(path + version + "/chapters/" + Uri.encode(chapter), response -> {
            if (!reading(detail, token)) return;
            JSONObject item = response.data.optJSONObject("chapter");
            if (!ok(response) || item == null) {
                detail.error(response.message("未能读取此章节。"));
                return;
            }
            detail.error("");
            LinearLayout form = detail.section();
            String[] labels = {"章节标题", "时间点", "正文", "摘要", "结局名称"};
            int[] limits = {64, 65, 11000, 400, 72};
            int[] lines = {1, 1, 8, 3, 1};
            for (int i = 0; i < values.length; i++) {
                // The ending field is only offered for chapters that already have one.
                if (i == CHAPTER_KEYS.length - 1 && item.optString("ending").isEmpty()) continue;
                // A skipped ending leaves values[4] null; chapter writes an empty string for it,
                // so the snapshot and the saved body stay consistent.
                values[i] = input(form, labels[i], item.optString(CHAPTER_KEYS[i]),
                        limits[i], lines[i]);
            }
            // Snapshot for the back check, taken right after the inputs are filled.
            originalChapter[0] = chapter(chapter, values);
            detail.gap(detail.body, form, 8);
            detail.copy(detail.body, "此次提交也会保存编辑页上已填写的世界书资料。", 14);
            detail.gap(detail.body, WorldbookShelves.glass(detail.a, detail.p,
                    commit(), true, () -> {
                        // Only title and body are checked here; save then checks the book and role
                        // fields on the main screen and reports any gap on this chapter screen.
                        if (required(detail, values[0], "章节标题")
                                && required(detail, values[2], "正文")) {
                            save(detail, chapter(chapter, values));
                        }
                    }), 8);
        });
    }

    /**
     * Builds the chapter payload in CHAPTER_KEYS order with trimmed values; null inputs become
     * empty strings.
     */
    private JSONObject chapter(String id, EditText[] values) {
        JSONObject item = NativeStoryWorld.json("id", id);
        for (int i = 0; i < values.length; i++) {
            NativeStoryWorld.put(item, CHAPTER_KEYS[i], values[i] == null ? "" : value(values[i]));
        }
        return item;
    }

    /**
     * Rebuilds the full request body from the current inputs on each call, so the same method
     * serves both the unsaved-change snapshot and the save request.
     */
    private JSONObject draft(JSONObject chapter) {
        JSONObject book = new JSONObject();
        for (int i = 0; i < fields.length; i++) {
            NativeStoryWorld.put(book, BOOK_KEYS[i], value(fields[i]));
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Tags are split on line breaks and trimmed; blank lines and the current category are
        // dropped, and duplicates are removed in first-seen order, e.g. lines ' a ', 'a', '', 'b'
        // with category 'b' give [a].
        for (String raw : value(tags).split("\\r?\\n")) {
            String value = raw.trim();
            if (!value.isEmpty() && !value.equals(value(fields[1]))) values.add(value);
        }
        NativeStoryWorld.put(book, "tags", new JSONArray(values));
        JSONObject body = NativeStoryWorld.json("account_id", owner, "book", book);
        JSONArray cast = new JSONArray();
        for (Role role : roles) {
            JSONObject item = NativeStoryWorld.json("id", role.id);
            for (int i = 0; i < ROLE_KEYS.length; i++) {
                NativeStoryWorld.put(item, ROLE_KEYS[i], value(role.fields[i]));
            }
            cast.put(item);
        }
        // cast is sent only when the form has at least one role, and replace_role and chapter only
        // when they are set.
        if (!roles.isEmpty()) NativeStoryWorld.put(body, "cast", cast);
        if (replacement != null) NativeStoryWorld.put(body, "replace_role", replacement);
        if (chapter != null) NativeStoryWorld.put(body, "chapter", chapter);
        return body;
    }

    /**
     * target is the screen where save was pressed, either the main screen or a chapter screen;
     * errors and focus go to it, while busy is tracked on both screens.
     */
    private void save(NativeStoryWorld.Screen target, JSONObject chapter) {
        // screen.busy guards the main screen even when saving from a chapter screen, and a null
        // original means the form was never built.
        if (screen.busy || original == null || !reading(target, target.stamp)) return;
        // Checks run in form order and stop at the first empty field, which gets the error and
        // focus.
        if (!required(target, fields[0], "书名") || !required(target, fields[1], "分类")) return;
        String[] role = {"角色姓名", "故事身份", "人物简介"};
        for (Role candidate : roles) {
            for (int i = 0; i < ROLE_KEYS.length; i++) {
                if (!required(target, candidate.fields[i], role[i])) return;
            }
        }
        // The body is built here, before any confirmation, so the request carries the values
        // present when save was pressed.
        JSONObject body = draft(chapter);
        // Counted after duplicates and the category are removed, so eleven lines with one
        // duplicate still pass.
        if (NativeStoryWorld.array(body.optJSONObject("book"), "tags").length() > 10) {
            target.error("每本世界书最多 10 个标签。");
            return;
        }
        // Re-checks busy and the stamp because on the public path this runs only after the confirm
        // dialog.
        Runnable commit = () -> {
            if (screen.busy || !reading(target, target.stamp)) return;
            screen.busy = target.busy = true;
            target.hideKeys(target.root);
            ArrayList<View> controls = new ArrayList<>();
            // Every enabled button and text field on the target screen is disabled and remembered,
            // so only those are re-enabled when the response arrives.
            freeze(target.body, controls);
            target.error(publicWork ? "正在提交审核…" : "正在保存私有副本…");
            int token = target.stamp;
            screen.api.put(path + version, body, response -> {
                if (!reading(target, token)) return;
                screen.busy = target.busy = false;
                for (View view : controls) view.setEnabled(true);
                // Public saves succeed only when the server reports the review as pending; private
                // saves need a book in the reply.
                if (!ok(response) || (publicWork
                        ? !"pending".equals(response.data.optString("review_status"))
                        : response.data.optJSONObject("book") == null)) {
                    target.error(response.message("未能保存，请检查资料或返回刷新。"));
                    return;
                }
                // A chapter screen is closed before the main editor, so both close together.
                if (target != screen) target.close();
                screen.close();
                announceSaved();
                done.run();
            });
        };
        if (publicWork) {
            target.confirm("将修改提交审核？", "审核通过后才会更新广场。已购买的私有副本不会改变。",
                    "提交审核", commit);
        } else commit.run();
    }

    /**
     * Back handler of the main screen; it is ignored while a save runs and asks before discarding
     * when the rebuilt draft differs from the snapshot.
     */
    private void leave() {
        if (screen.busy) return;
        if (original != null && !original.toString().equals(draft(null).toString())) {
            screen.confirm("放弃未保存的修改？", "离开后本次修改不会保留。",
                    "放弃修改", screen::close);
        } else screen.close();
    }

    private void announceSaved() {
        screen.toast(publicWork ? "已提交审核。广场作品在通过后才更新。" : "已保存私有副本");
    }

    /**
     * Every read trims, so spaces alone never count as a filled field, and changing only
     * surrounding spaces never counts as an edit.
     */
    private static String value(EditText field) {
        return field.getText().toString().trim();
    }

    /**
     * Marks the empty field and also writes to the given screen's error line, since the field may
     * sit on a different screen from the one shown.
     */
    private static boolean required(NativeStoryWorld.Screen screen, EditText field, String name) {
        if (!value(field).isEmpty()) return true;
        field.setError("请填写" + name);
        field.requestFocus();
        screen.error("请填写" + name + "。若字段在上一页，可返回补全。");
        return false;
    }

    // Disables every enabled button and text field below view and collects them for re-enabling.
    private static void freeze(View view, ArrayList<View> changed) {
        // Only leaf views are disabled; groups are walked but left enabled.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                freeze(group.getChildAt(i), changed);
            }
        } else if ((view instanceof Button || view instanceof EditText) && view.isEnabled()) {
            changed.add(view);
            view.setEnabled(false);
        }
    }

    /**
     * length is the nominal limit, and the filter allows twice as many characters, e.g. a title
     * limit of 54 accepts up to 108.
     */
    private EditText input(LinearLayout container, String label, String value,
                           int length, int lines) {
        EditText field = NativeStoryWorld.edit(screen.a, screen.p, "",
                length * 2, lines > 1);
        // A generated id lets the label point at the field through setLabelFor.
        field.setId(View.generateViewId());
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | (lines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length * 2)});
        field.setMinLines(lines);
        field.setMinHeight(NativeStoryWorld.dp(screen.a, 48));
        // The text is set after the filter is installed, so a longer starting value is cut to the
        // doubled limit.
        field.setText(value);
        TextView title = NativeStoryWorld.text(screen.a, label, 14,
                screen.p.text, true);
        title.setLabelFor(field.getId());
        screen.gap(container, title, 4);
        screen.gap(container, field, 10);
        return field;
    }

    /**
     * Holds one cast member's listed id, its three inputs in ROLE_KEYS order, and the note view,
     * which exists only when replacement is offered.
     */
    private static final class Role {
        final String id;
        final EditText[] fields;
        TextView replacementNote;

        Role(String id, EditText[] fields) {
            this.id = id;
            this.fields = fields;
        }
    }

    /**
     * Dialog that searches the account's own personas page by page and lets the user pick one to
     * replace target; token is the main screen's stamp at the moment the picker is constructed.
     */
    private final class RoleSourcePicker {
        private final int token = screen.stamp;
        private final Role target;
        private final Button opener;
        private AlertDialog dialog;
        private EditText search;
        private RadioGroup options;
        private LinearLayout footer;
        private ScrollView scroll;
        private TextView status;
        private String query = "";
        private int request;

        RoleSourcePicker(Role target, Button opener) {
            this.target = target;
            this.opener = opener;
        }

        /**
         * The positive button sets the pending replacement only for a checked option tagged with
         * its JSON item; the neutral clear button is added only when this role already holds the
         * pending choice.
         */
        void show() {
            screen.hideKeys(screen.root);
            AlertDialog.Builder builder = screen.alert();
            Context context = builder.getContext();
            LinearLayout root = NativeStoryWorld.column(context);
            NativeStoryWorld.padding(root, context, 20, 4, 20, 12);
            scroll = new ScrollView(context);
            scroll.addView(root);
            TextView note = new TextView(context);
            note.setText("替换「" + value(target.fields[0])
                    + "」的姓名、简介和头像，不改故事身份或推进条件。重新选择会覆盖上一次未保存的选择。");
            screen.gap(root, note, 8);
            TextView title = new TextView(context);
            title.setText("搜索我的人设");
            search = new EditText(context);
            search.setId(View.generateViewId());
            title.setLabelFor(search.getId());
            search.setInputType(InputType.TYPE_CLASS_TEXT);
            search.setSingleLine(true);
            search.setMinHeight(NativeStoryWorld.dp(context, 48));
            search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            screen.gap(root, title, 3);
            screen.gap(root, search, 6);
            screen.gap(root, action("搜索", this::search), 6);
            status = new TextView(context);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            screen.gap(root, status, 8);
            options = new RadioGroup(context);
            options.setOrientation(LinearLayout.VERTICAL);
            root.addView(options);
            footer = NativeStoryWorld.column(context);
            root.addView(footer);
            builder.setTitle("选择替换人设").setView(scroll).setNegativeButton("取消", null)
                    .setPositiveButton("使用此人设", (ignored, pressed) -> {
                        View selected = options.findViewById(
                                options.getCheckedRadioButtonId());
                        if (reading(screen, token) && selected != null
                                && selected.getTag() instanceof JSONObject) {
                            setReplacement(target, (JSONObject) selected.getTag());
                        }
                    });
            if (replacementTarget == target) {
                builder.setNeutralButton("清除选择", (ignored, pressed) -> {
                    if (reading(screen, token)) setReplacement(target, null);
                });
            }
            dialog = builder.create();
            dialog.setOnDismissListener(ignored -> {
                if (reading(screen, token) && opener.isAttachedToWindow()) opener.requestFocus();
            });
            screen.showAlert(dialog);
            // Dialog buttons exist only once the dialog shows, so if showAlert did not show it the
            // setup below is skipped.
            if (!dialog.isShowing()) return;
            int[] dialogButtons = {
                    AlertDialog.BUTTON_POSITIVE,
                    AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL};
            for (int buttonName : dialogButtons) {
                Button control = dialog.getButton(buttonName);
                if (control != null) {
                    control.setMinHeight(NativeStoryWorld.dp(context, 48));
                    control.setMinWidth(NativeStoryWorld.dp(context, 48));
                }
            }
            if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            search.setOnEditorActionListener((ignored, action, event) -> {
                if (action != EditorInfo.IME_ACTION_SEARCH) return false;
                search();
                return true;
            });
            // The positive button tracks whether any option is checked; load disables it again
            // each time the list is rebuilt.
            options.setOnCheckedChangeListener((ignored, checked) ->
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setEnabled(checked != View.NO_ID));
            // The first load uses an empty query and page 1.
            load(1);
        }

        private Button action(String label, Runnable handler) {
            Button button = new Button(search.getContext());
            button.setText(label);
            button.setMinHeight(NativeStoryWorld.dp(button.getContext(), 48));
            button.setMinWidth(NativeStoryWorld.dp(button.getContext(), 48));
            button.setOnClickListener(view -> handler.run());
            return button;
        }

        /**
         * A new search always restarts at page 1 with the trimmed query.
         */
        private void search() {
            query = value(search);
            screen.hideKeys(search);
            load(1);
        }

        /**
         * Does nothing once the dialog is closed or the main screen fails the reading check.
         */
        private void load(int page) {
            if (!dialog.isShowing() || !reading(screen, token)) return;
            // Only the latest request may fill the list.
            int mine = ++request;
            options.clearCheck();
            options.removeAllViews();
            footer.removeAllViews();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            status.setText("正在读取人设…");
            screen.api.get("/api/story-worlds/authoring/cast?source=mine&q="
                    + Uri.encode(query) + "&page=" + page, response -> {
                // A stale response is discarded, e.g. a page requested as request 3 that arrives
                // after a newer search raised request to 4.
                if (mine != request || !dialog.isShowing() || !reading(screen, token)) return;
                if (!ok(response)) {
                    status.setText(response.message("无法读取当前账号的人设，请重试。"));
                    footer.addView(action("重试", () -> load(page)));
                    return;
                }
                JSONArray array = NativeStoryWorld.array(response.data, "items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    // Entries without an id or a name are not offered.
                    if (item == null || item.optString("id").isEmpty()
                            || item.optString("name").isEmpty()) continue;
                    RadioButton option = new RadioButton(options.getContext());
                    option.setId(View.generateViewId());
                    option.setText(item.optString("name"));
                    option.setMinHeight(NativeStoryWorld.dp(option.getContext(), 48));
                    option.setTag(item);
                    options.addView(option, new RadioGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Re-checks the persona already pending for this role; replacement is non-null
                    // whenever replacementTarget is set.
                    if (replacementTarget == target && item.optString("id").equals(
                            replacement.optString("persona_id"))) {
                        options.check(option.getId());
                    }
                }
                status.setText(options.getChildCount() == 0
                        ? "没有匹配的人设。可取消并保留原角色。" : "请选择一个人设");
                // A previous-page button appears from page 2 on, and a next-page button only when
                // the server reports more.
                if (page > 1) footer.addView(action("上一页", () -> load(page - 1)));
                if (response.data.optBoolean("has_more")) {
                    footer.addView(action("下一页", () -> load(page + 1)));
                }
                // Posted so the scroll position resets after the new options are laid out.
                scroll.post(() -> scroll.scrollTo(0, 0));
            });
        }
    }
}
