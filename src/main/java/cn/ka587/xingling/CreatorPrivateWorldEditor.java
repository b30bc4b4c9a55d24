/*
 * Lets the author edit a private world book on two levels. The book page loads the book's profile
 * fields, tags and a paged chapter list from one versioned URL. Each chapter button opens a nested
 * Chapter page that loads and edits that one chapter. Both levels save through write(), which PUTs
 * to the same URL and, on success, adopts the returned id and version, so later requests target
 * the newest version. The two levels share the outer saving flag and the original book object, so
 * a chapter save carries the book as last loaded, and a generation counter discards responses from
 * superseded loads.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** 作者本人私有世界书的编辑器：可编辑书的资料与章节正文。 */
final class CreatorPrivateWorldEditor {
    private final CreatorPrivateLibrary library;
    private final NativeAuthorStudio ui;
    private final TextView status;
    private final LinearLayout form;
    private final LinearLayout chapters;
    private final LinearLayout more;
    private final Button save;
    /**
     * keys and fields share indexes: fields[i] edits book key keys[i], and values() relies on this
     * order for slots 0 to 3.
     */
    private final String[] keys = {"title", "category", "description", "premise"};
    private final EditText[] fields = new EditText[4];
    private EditText tags;
    /**
     * Book object from the last successful load; it stays null until then, which makes both
     * saveBook() and Chapter.save() return early.
     */
    private JSONObject original;
    /**
     * Trimmed field values captured right after the form is built; dirty() compares against it,
     * and while it is null nothing counts as changed.
     */
    private String[] loaded;
    /**
     * True from the start of a PUT until its response arrives; Chapter pages read the same flag,
     * so book and chapter saves never overlap.
     */
    private boolean saving;
    private String id;
    private int version;
    /**
     * Bumped by every load(); callbacks compare it with the value they captured and ignore
     * themselves once a newer load has started.
     */
    private int generation;

    private CreatorPrivateWorldEditor(CreatorPrivateLibrary library, NativeAuthorStudio ui, JSONObject book) {
        this.library = library; this.ui = ui; id = book.optString("id"); version = book.optInt("version");
        status = live(ui); form = DirectoryUi.column(ui.context); chapters = DirectoryUi.column(ui.context);
        more = DirectoryUi.column(ui.context); save = CreatorPrivateLibrary.button(ui, "保存世界书", true, this::saveBook);
        ui.add(ui.page.body, status, 2); ui.add(ui.page.body, form, 8); ui.add(ui.page.body, save, 10);
        ui.add(ui.page.body, chapters, 18); ui.add(ui.page.body, more, 6);
        // Leaving is blocked while a save runs and needs confirmation while there are unsaved
        // edits.
        ui.page.dismissOverlay = () -> confirmLeaving(ui, saving, dirty(), () -> ui.host.backFromPrivateLibrary(ui.page));
    }

    static void start(CreatorPrivateLibrary library, NativeCreatorCommunity.Page page, JSONObject book) {
        NativeAuthorStudio ui = new NativeAuthorStudio(library.ui.host, page);
        new CreatorPrivateWorldEditor(library, ui, book).load();
    }

    /**
     * Shared guard used before and after every request; when it fails, the account-changed message
     * is shown instead of any data.
     */
    private boolean current() { return ui.page.alive() && library.current(); }

    /**
     * Both parts come from fields that write() replaces after each save, e.g. id "a b" and version
     * 3 give ".../private-library/a%20b/3".
     */
    private String url() { return "/api/story-worlds/private-library/" + Uri.encode(id) + "/" + version; }

    private void load() {
        // Clearing loaded and hiding the save button keeps dirty() false and saveBook()
        // unreachable until the new form exists.
        int requested = ++generation; loaded = null; original = null; save.setVisibility(View.GONE);
        form.removeAllViews(); chapters.removeAllViews(); more.removeAllViews();
        if (!current()) { status.setText("账号已变化，请返回后重新打开"); return; }
        status.setText("正在读取世界书…");
        ui.api.get(url(), response -> {
            // A response for an older generation is dropped silently, so a slow earlier load
            // cannot overwrite a newer form.
            if (!ui.page.alive() || generation != requested) return;
            if (!current()) { status.setText("账号已变化，请返回后重新打开"); return; }
            // A response is only used when the library accepts it and its data holds a book
            // object; anything else shows the error and a retry button.
            JSONObject book = library.accepts(response) ? response.data.optJSONObject("book") : null;
            if (book == null) {
                status.setText(CreatorPrivateLibrary.responseError(response, "未能读取这本世界书"));
                ui.add(form, CreatorPrivateLibrary.button(ui, "重试", false, this::load), 6); return;
            }
            original = book; status.setText("仅自己可见 · 保存不会公开发布");
            if (response.data.optJSONObject("draft") != null) status.setText("仅自己可见 · 可编辑资料和章节正文，人物、选项和通关条件保持不变");
            String[] names = {"书名", "分类", "简介", "世界规则"};
            int[] limits = {54, 24, 540, 2200};
            for (int i = 0; i < keys.length; i++)
                fields[i] = input(ui, form, names[i], book.optString(keys[i]), limits[i] * 2, i < 2 ? 1 : 3);
            StringBuilder tagText = new StringBuilder(); JSONArray array = book.optJSONArray("tags");
            if (array != null) for (int i = 0; i < array.length(); i++) {
                // Tags equal to the category are left out because saveBook() drops them too, so
                // they never appear as separate lines.
                String tag = array.optString(i); if (tag.isEmpty() || tag.equals(book.optString("category"))) continue;
                if (tagText.length() > 0) tagText.append('\n'); tagText.append(tag);
            }
            tags = input(ui, form, "标签（一行一个，最多 10 个）", tagText.toString(), 540, 2);
            // The snapshot is taken only after the tags field exists, since values() reads it.
            loaded = values(); save.setVisibility(View.VISIBLE);
            ui.add(chapters, ui.text("章节", 17, true), 0); addChapters(response.data, 0, requested);
        });
    }

    private String[] values() {
        String[] values = new String[5]; for (int i = 0; i < 4; i++) values[i] = fields[i].getText().toString().trim();
        values[4] = tags.getText().toString().trim(); return values;
    }

    private boolean dirty() { return loaded != null && !java.util.Arrays.equals(loaded, values()); }

    private void addChapters(JSONObject data, int offset, int requested) {
        // visible counts every returned row, including rows skipped below, so the next offset
        // advances by the server's row count.
        more.removeAllViews(); JSONArray rows = data.optJSONArray("chapters"); int visible = rows == null ? 0 : rows.length();
        for (int i = 0; i < visible; i++) {
            JSONObject row = rows.optJSONObject(i); if (row == null || row.optString("id").isEmpty()) continue;
            // One-element array so the click handler can pass its own button to
            // openPrivateLibraryPage.
            Button[] open = new Button[1];
            open[0] = CreatorPrivateLibrary.button(ui, row.optString("title", "未命名章节"), false, () -> {
            if (!ui.page.front() || !current() || saving) return;
            // A chapter save sends the book as last loaded (original), so unsaved book edits must
            // be saved first or they would be left out.
            if (dirty()) {
                CreatorPrivateLibrary.toast(ui, "请先保存当前世界书的资料，再编辑章节");
                return;
            }
            NativeCreatorCommunity.Page page = ui.host.openPrivateLibraryPage(ui.page, "编辑章节", open[0]);
            if (page != null) new Chapter(new NativeAuthorStudio(ui.host, page), row.optString("id")).load();
        }); ui.add(chapters, open[0], 7); }
        // The button appears only when the server reports more rows and this page returned at
        // least one.
        if (data.optBoolean("has_more") && visible > 0) {
            Button[] load = new Button[1];
            load[0] = CreatorPrivateLibrary.button(ui, "加载更多章节", false, () -> {
            if (!current() || generation != requested || !load[0].isEnabled()) return;
            // The next page starts after all rows seen so far, e.g. offset 0 with 20 rows requests
            // ?offset=20, and the page after that requests ?offset=40.
            load[0].setEnabled(false); ui.api.get(url() + "?offset=" + (offset + visible), response -> {
                // If a reload has happened meanwhile, the button stays disabled; those views were
                // already removed.
                if (!current() || generation != requested) return; load[0].setEnabled(true);
                if (!library.accepts(response)) { CreatorPrivateLibrary.toast(ui,
                        CreatorPrivateLibrary.responseError(response, "章节加载失败，请重试")); return; }
                addChapters(response.data, offset + visible, requested);
            });
        }); ui.add(more, load[0], 5); }
    }

    private void saveBook() {
        if (!ui.page.front() || !current() || original == null || saving) return;
        if (!dirty()) { CreatorPrivateLibrary.toast(ui, "没有需要保存的修改"); return; }
        // Title and category are required, and focus moves to the first empty one.
        String[] values = values(); if (values[0].isEmpty() || values[1].isEmpty()) {
            status.setText("请填写书名和分类"); fields[values[0].isEmpty() ? 0 : 1].requestFocus(); return;
        }
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        // Lines are trimmed, empty lines and the category are dropped, and duplicates keep their
        // first position, e.g. "a\na\nfantasy" with category "fantasy" gives ["a"].
        for (String part : values[4].split("\\r?\\n")) { String tag = part.trim(); if (!tag.isEmpty() && !values[1].equals(tag)) normalized.add(tag); }
        if (normalized.size() > 10) { status.setText("每本书最多 10 个标签"); tags.requestFocus(); return; }
        JSONObject replacement = NativeAuthorStudio.fields("title", values[0], "category", values[1],
                "description", values[2], "premise", values[3], "tags", new JSONArray(normalized));
        // On success the page scrolls to the top and reloads, which rebuilds the form from the new
        // version and resets the snapshot.
        write(ui, replacement, null, status, save, form, () -> { ui.page.scroll.scrollTo(0, 0); load(); });
    }

    private void write(NativeAuthorStudio surface, JSONObject book, JSONObject chapter, TextView line,
                       Button control, LinearLayout controls, Runnable saved) {
        // Every EditText in the given column and the save button stay disabled until the response
        // arrives, so values cannot change mid-save.
        saving = true; setFieldsEnabled(controls, false); control.setEnabled(false); line.setText("正在保存…");
        // The body always carries the owner's account id and a book; a chapter is added only for
        // chapter saves.
        JSONObject body = chapter == null ? NativeAuthorStudio.fields("account_id", Long.valueOf(library.owner), "book", book)
                : NativeAuthorStudio.fields("account_id", Long.valueOf(library.owner), "book", book, "chapter", chapter);
        ui.api.put(url(), body, response -> {
            // saving is cleared before the alive check, so a closed page does not leave later
            // saves blocked.
            saving = false; if (!surface.page.alive()) return; setFieldsEnabled(controls, true); control.setEnabled(true);
            if (!current()) { line.setText("账号已变化，请返回后重新打开"); return; }
            JSONObject result = library.accepts(response) ? response.data.optJSONObject("book") : null;
            // A result counts as saved only with a non-empty id and a positive version; otherwise
            // the edits stay in place and the error is shown.
            if (result == null || result.optString("id").isEmpty() || result.optInt("version") <= 0) {
                line.setText(CreatorPrivateLibrary.responseError(response, "未确认保存结果。可保留编辑内容，返回列表核对版本")); return;
            }
            id = result.optString("id"); version = result.optInt("version");
            CreatorPrivateLibrary.toast(surface, "已保存"); saved.run();
        });
    }

    /**
     * Returns true when it has handled the request itself with a toast or a dialog, and false only
     * when there is no save running and nothing unsaved.
     */
    private static boolean confirmLeaving(NativeAuthorStudio surface, boolean saving, boolean dirty, Runnable leave) {
        if (saving) { CreatorPrivateLibrary.toast(surface, "正在保存，请稍候"); return true; }
        if (!dirty) return false;
        AlertDialog dialog = new AlertDialog.Builder(surface.context).setTitle("放弃未保存的修改？")
                .setNegativeButton("继续编辑", null)
                .setPositiveButton("放弃修改", (ignored, which) -> {
            // The page is checked again because it may have changed while the dialog was open;
            // clearing dismissOverlay keeps this guard from stopping the leave.
            if (surface.page.alive() && surface.host.isCreatorTop(surface.page)) { surface.page.dismissOverlay = null; leave.run(); }
        }).create(); dialog.show(); CreatorPrivateLibrary.styleDialog(surface, dialog); return true;
    }

    private static TextView live(NativeAuthorStudio ui) {
        TextView line = ui.text("", 14, false); line.setTextColor(ui.theme.muted);
        // Polite live region, so accessibility services announce status changes.
        line.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return line;
    }

    private static void setFieldsEnabled(LinearLayout root, boolean enabled) {
        for (int i = 0; i < root.getChildCount(); i++) {
            // Only direct EditText children are toggled; labels and buttons are left alone.
            View child = root.getChildAt(i); if (child instanceof EditText) child.setEnabled(enabled);
        }
    }

    private static EditText input(NativeAuthorStudio ui, LinearLayout parent, String label,
                                  String value, int limit, int minLines) {
        // A generated id lets the label point to the field through setLabelFor.
        EditText input = new EditText(ui.context); input.setId(View.generateViewId());
        TextView text = ui.text(label, 14, true); text.setLabelFor(input.getId()); ui.add(parent, text, 11);
        input.setTextColor(ui.theme.ink); input.setHintTextColor(ui.theme.muted);
        input.setBackground(ui.theme.panel(ui.context, 14));
        input.setPaddingRelative(ui.d(12), ui.d(9), ui.d(12), ui.d(9));
        input.setMinHeight(ui.d(48)); input.setMinimumHeight(ui.d(48));
        input.setInputType(InputType.TYPE_CLASS_TEXT | (minLines > 1 ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        if (minLines == 1) input.setSingleLine(true); else { input.setMinLines(minLines); input.setGravity(Gravity.TOP | Gravity.START); }
        // The filter is set before the text, so TextView.setText cuts a longer stored value to the
        // limit.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) }); input.setText(value);
        ui.add(parent, input, 4); return input;
    }

    private final class Chapter {
        final NativeAuthorStudio surface;
        /**
         * Chapter keys; values() and save() rely on this order.
         */
        final String chapterId, keys[] = { "title", "time", "body", "recap", "ending" };
        final EditText[] fields = new EditText[5];
        final TextView status;
        final LinearLayout controls;
        final Button save;
        String[] loaded;

        Chapter(NativeAuthorStudio surface, String chapterId) {
            this.surface = surface; this.chapterId = chapterId; status = live(surface); controls = DirectoryUi.column(surface.context);
            save = CreatorPrivateLibrary.button(surface, "保存章节", true, this::save);
            surface.add(surface.page.body, status, 3); surface.add(surface.page.body, controls, 8); surface.add(surface.page.body, save, 12);
            // saving here is the outer editor's flag, so a book save in progress also blocks
            // leaving the chapter page.
            surface.page.dismissOverlay = () -> confirmLeaving(surface, saving, dirty(),
                    () -> surface.host.backFromPrivateLibrary(surface.page));
        }

        void load() {
            save.setVisibility(View.GONE); controls.removeAllViews(); status.setText("正在读取章节…");
            surface.api.get(url() + "/chapters/" + Uri.encode(chapterId), response -> {
                if (!surface.page.alive()) return;
                if (!current()) { status.setText("账号已变化，请返回后重新打开"); return; }
                JSONObject chapter = library.accepts(response) ? response.data.optJSONObject("chapter") : null;
                // The returned chapter must carry the requested id, or the page shows an error and
                // a retry button.
                if (chapter == null || !chapterId.equals(chapter.optString("id"))) {
                    status.setText(CreatorPrivateLibrary.responseError(response, "未能读取章节"));
                    surface.add(controls, CreatorPrivateLibrary.button(surface, "重试", false, this::load), 6); return;
                }
                status.setText("编辑正文不会删除已有选项或改变选项跳转。");
                String[] labels = { "章节标题", "时间点", "正文", "摘要", "结局名称" };
                int[] limits = { 64, 65, 11000, 400, 72 }, lines = { 1, 1, 7, 3, 1 };
                for (int i = 0; i < keys.length; i++) {
                    // The ending field is built only when the chapter already has an ending;
                    // fields[4] then stays null and values() reports "" for it.
                    if (i == 4 && chapter.optString(keys[i]).isEmpty()) break;
                    fields[i] = input(surface, controls, labels[i], chapter.optString(keys[i]), limits[i] * 2, lines[i]);
                }
                loaded = values(); save.setVisibility(View.VISIBLE);
            });
        }

        String[] values() {
            String[] values = new String[5];
            for (int i = 0; i < values.length; i++) values[i] = fields[i] == null ? "" : fields[i].getText().toString().trim();
            return values;
        }

        boolean dirty() { return loaded != null && !java.util.Arrays.equals(loaded, values()); }

        void save() {
            // A chapter save needs both the loaded book and a finished chapter load, because
            // write() sends original as the book.
            if (!current() || !surface.page.front() || saving || original == null || loaded == null) return;
            if (!dirty()) {
                CreatorPrivateLibrary.toast(surface, "没有需要保存的修改");
                return;
            }
            // Title and body are required; focus moves to the first empty one.
            String[] values = values(); if (values[0].isEmpty() || values[2].isEmpty()) {
                status.setText("请填写章节标题和正文"); fields[values[0].isEmpty() ? 0 : 2].requestFocus(); return;
            }
            JSONObject chapter = NativeAuthorStudio.fields("id", chapterId, "title", values[0],
                    "time", values[1], "body", values[2], "recap", values[3], "ending", values[4]);
            write(surface, original, chapter, status, save, controls, () -> {
                // The snapshot is refreshed before leaving so the guard no longer sees edits; the
                // book page then reloads to pick up the new version.
                loaded = values(); surface.host.backFromPrivateLibrary(surface.page); CreatorPrivateWorldEditor.this.load();
            });
        }
    }
}
