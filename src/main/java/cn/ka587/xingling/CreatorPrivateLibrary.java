/*
 * Lists one owner's private role cards or private world books on a creator page, fetching pages
 * from the API and showing each entry as a button row with a thumbnail and a status line. attach
 * builds the two entry buttons on the creator home; tapping one opens a page, builds an instance
 * for the home's account and calls reload. load sends a GET and adds rows through append. Tapping
 * a row opens an info dialog, the world editor, the managed-roles screen or editRole, and a long
 * press goes to confirmDelete. Every response is checked against the session captured at
 * construction and against the change counter, and the writing flag blocks loads and actions while
 * an edit fetch or delete is pending.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owner-only list of private role cards or world books, with paging, editing and deletion. */
final class CreatorPrivateLibrary {
    /**
     * Base path for listing worlds and, with an id and version appended, for deleting one.
     */
    static final String WORLDS = "/api/story-worlds/private-library";
    private static final String ROLES = "/api/personas";
    /**
     * Sent as page_size only for worlds. For roles it is the offset step of the pager and the
     * threshold for showing it, since the role request sends no size.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Index 0 opens roles and index 1 opens worlds; attach and the tab code both map index 1 to
     * true.
     */
    private static final String[] TITLES = {"私有人设卡", "私有世界书"};

    final NativeAuthorStudio ui;
    final long owner;
    final boolean worlds;
    final String session;
    private final Button[] tabs = new Button[2];
    private final TextView help;
    private final LinearLayout items, footer;
    /**
     * market is the selected role tab (true for added from the marketplace); loading marks a
     * pending listing request and makes repeat load-more taps do nothing; writing marks a pending
     * edit fetch or delete.
     */
    private boolean market, loading, writing;
    /**
     * change is bumped by every load, and a response whose captured number differs is dropped, so
     * only the latest request renders; shownOffset holds the role offset last reported by the
     * server so reload stays on that page.
     */
    private int change, shownOffset;

    private CreatorPrivateLibrary(NativeAuthorStudio ui, long owner, boolean worlds) {
        this.ui = ui;
        this.owner = owner;
        this.worlds = worlds;
        // The session is captured once here; current() compares against it, so a sign-in change
        // makes this page stale.
        session = ui.api.personaImportSession();
        // Only role libraries get the self-created and marketplace tabs.
        if (!worlds) addTabs();
        help = ui.text("", 14, false);
        help.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        updateHelp(true);
        ui.add(ui.page.body, help, 10);
        items = DirectoryUi.column(ui.context);
        footer = DirectoryUi.column(ui.context);
        ui.add(ui.page.body, items, 4);
        ui.add(ui.page.body, footer, 8);
        // Refetches whenever the page resumes, so changes made on pages opened from here show up.
        ui.page.resume = this::reload;
    }

    /** Builds the two profile entry buttons that open the private role and world libraries. */
    static LinearLayout attach(NativeAuthorStudio parent, NativeCreatorHome home) {
        Button[] buttons = new Button[TITLES.length];
        for (int i = 0; i < buttons.length; i++) {
            boolean targetWorlds = i == 1;
            Button button = button(parent, TITLES[i], false, null);
            buttons[i] = button;
            button.setTextSize(14);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(new Glyph(parent.d(17), button, true), null,
                    new Glyph(parent.d(14), button, false), null);
            button.setCompoundDrawablePadding(parent.d(6));
            button.setOnClickListener(v -> {
                // The account is read at click time, so while the home is still loading (account
                // <= 0) a toast is shown instead of opening a page.
                if (!parent.page.front()) return;
                long account = home.privateLibraryAccount();
                if (account <= 0) {
                    toast(parent, "请等主页资料加载完成后再打开私有作品");
                    return;
                }
                NativeCreatorCommunity.Page page = parent.host.openPrivateLibraryPage(parent.page, TITLES[targetWorlds ? 1 : 0], button);
                // A null page means nothing is built; otherwise the new instance's first load
                // starts at once.
                if (page != null) new CreatorPrivateLibrary(new NativeAuthorStudio(parent.host, page), account, targetWorlds).reload();
            });
        }
        LinearLayout group = PrivateLibraryChrome.pair(parent, parent.page.body, buttons[0], buttons[1], 14);
        group.setTag("creator_home_private_library");
        // Stays hidden until visibility() is called with a positive account.
        group.setVisibility(View.GONE);
        return group;
    }

    /** Shows the entries only once an owner account is known. */
    static void visibility(LinearLayout group, long account) { group.setVisibility(account > 0 ? View.VISIBLE : View.GONE); }

    /**
     * Tapping the tab that is already selected does nothing; switching tabs resets to offset 0 and
     * refetches with the other category.
     */
    private void addTabs() {
        LinearLayout tabsRow = new LinearLayout(ui.context);
        tabsRow.setOrientation(LinearLayout.HORIZONTAL);
        tabsRow.setPaddingRelative(ui.d(4), ui.d(4), ui.d(4), ui.d(4));
        tabsRow.setBaselineAligned(false);
        for (int i = 0; i < tabs.length; i++) {
            boolean target = i == 1;
            Button button = button(ui, target ? "从广场添加" : "自建角色", false, () -> {
                if (!canAct() || market == target) return;
                market = target;
                shownOffset = 0;
                PrivateLibraryChrome.showTab(tabs, target ? 1 : 0);
                updateHelp(true);
                load(0, "", false);
            });
            button.setGravity(Gravity.CENTER);
            button.setTextSize(14);
            tabs[i] = button;
        }
        PrivateLibraryChrome.addPair(ui, tabsRow, tabs[0], tabs[1]);
        ui.add(ui.page.body, tabsRow, 8);
        PrivateLibraryChrome.showTab(tabs, 0);
    }

    /**
     * When complete is false, a note is added that the server only returned unpublished roles;
     * load passes includes_published from each role response.
     */
    private void updateHelp(boolean complete) {
        help.setText(worlds ? "仅自己可见。自建世界书可编辑，官方收藏和已添加的世界书仅可查看。"
                : (market ? "这里是你从人设广场添加到通讯录的角色，不是你的发布作品。"
                : "这里是你在通讯录自建的角色。已发布的广场版本请从原卡更新。")
                + (complete ? "" : " 当前服务器只返回未公开的角色。"));
    }

    /**
     * An empty session is never current, so starting while signed out leads to the account-changed
     * message.
     */
    boolean current() { return !session.isEmpty() && session.equals(ui.api.personaImportSession()); }
    /**
     * Also requires the response's account_id to equal owner, so data for another account is
     * rejected.
     */
    boolean accepts(NativeApiClient.Response r) { return current() && NativeAuthorStudio.ok(r) && r.data.optLong("account_id") == owner; }
    /**
     * Worlds restart from the first cursor page; roles reload the offset last shown.
     */
    void reload() { load(worlds ? 0 : shownOffset, "", false); }

    /**
     * offset pages through roles, cursor pages through worlds, and append keeps the existing rows,
     * which only world load-more uses.
     */
    private void load(int offset, String cursor, boolean append) {
        if (!ui.page.alive() || writing) return;
        // The number is taken before the session check, so even an aborted call makes older
        // outstanding responses stale.
        int request = ++change;
        if (!current()) {
            loading = false;
            items.removeAllViews();
            footer.removeAllViews();
            message(footer, "登录账号已变化，请返回后重新打开私有作品。");
            return;
        }
        loading = true;
        if (!append) items.removeAllViews();
        footer.removeAllViews();
        message(footer, "正在读取" + (worlds ? "世界书" : "通讯录角色") + "…");
        boolean wantMarket = market;
        // Roles ask for category 3 on the marketplace tab and 2 on the self-created tab, always
        // with private_library and include_published set.
        String path = worlds
                ? WORLDS + "?page_size=" + PAGE_SIZE + (cursor.isEmpty() ? "" : "&cursor=" + Uri.encode(cursor))
                : ROLES + "?directory_page=1&private_library=1&include_published=1&category=" + (wantMarket ? 3 : 2) + "&offset=" + offset;
        ui.api.get(path, r -> {
            if (!ui.page.alive() || request != change) return;
            loading = false;
            // If the session changed while the request was pending, reload lands in the
            // account-changed branch.
            if (!current()) { reload(); return; }
            footer.removeAllViews();
            // Role responses also need private_library=true. On failure the server error is shown
            // with a retry that repeats the same offset, cursor and append.
            if (!accepts(r) || (!worlds && !r.data.optBoolean("private_library"))) {
                message(footer, responseError(r, "暂时无法读取私有作品"));
                ui.add(footer, button(ui, "重试", false, () -> load(offset, cursor, append)), 6);
                return;
            }
            JSONObject data = r.data;
            JSONArray source = data.optJSONArray(worlds ? "items" : "personas");
            String origin = wantMarket ? "marketplace_added" : "self_created";
            int length = source == null ? 0 : source.length();
            for (int i = 0; i < length; i++) {
                JSONObject person = source.optJSONObject(i);
                // Worlds keep every object. A role missing contact_origin defaults to the tab's
                // origin and is kept, while one carrying the other origin is skipped.
                if (person != null && (worlds || origin.equals(person.optString("contact_origin", origin)))) append(person, wantMarket);
            }
            if (worlds) {
                String token = data.optString("cursor", "");
                // Load more needs a new, non-empty cursor and a non-empty page, so a repeated
                // cursor cannot loop; its action does nothing while a load is pending.
                if (!token.isEmpty() && !token.equals(cursor) && length > 0)
                    ui.add(footer, button(ui, "加载更多", false, () -> { if (!loading) load(0, token, true); }), 5);
            } else {
                // Example: offset 10, 4 items, total 14 gives "11–14 / 14", with previous enabled
                // and next disabled because 10 + 4 is not below 14.
                shownOffset = Math.max(0, data.optInt("offset", offset));
                // The total is at least the number of rows received, even if the server reports
                // less.
                int total = Math.max(length, data.optInt("total", length));
                updateHelp(data.optBoolean("includes_published"));
                if (total > PAGE_SIZE && length != 0) {
                    message(footer, (shownOffset + 1) + "–" + Math.min(shownOffset + length, total) + " / " + total);
                    // Copied so the pager actions use this response's offset; previous is disabled
                    // at 0, so these buttons never request a negative offset.
                    int page = shownOffset;
                    Button previous = button(ui, "上一页", false, () -> load(page - PAGE_SIZE, "", false));
                    Button next = button(ui, "下一页", false, () -> load(page + PAGE_SIZE, "", false));
                    previous.setEnabled(shownOffset > 0);
                    next.setEnabled(shownOffset + length < total);
                    PrivateLibraryChrome.pair(ui, footer, previous, next, 5);
                }
            }
            // Counts child rows, so a page whose entries were all filtered or invalid also gets
            // the empty message.
            if (items.getChildCount() == 0) message(footer, worlds ? "这里还没有私有世界书" : (wantMarket ? "你还没从人设广场添加角色" : "通讯录还没有自建角色"));
            // Fresh loads scroll to the top, while appended world pages keep the reader's
            // position.
            if (!append) ui.page.scroll.scrollTo(0, 0);
        });
    }

    /**
     * Builds one row whose label, thumbnail, click and long-press behaviour depend on worlds, the
     * row's origin and its published flag.
     */
    private void append(JSONObject person, boolean marketRow) {
        String id = person.optString("id").trim();
        // Accepts only 1 to 180 letters, digits, underscores or hyphens, and rejects the text
        // "null" that org.json's optString returns for a JSON null.
        if (!id.matches("[A-Za-z0-9_-]{1,180}") || "null".equals(id)) return;
        String title = person.optString(worlds ? "title" : "name", "").trim();
        if (title.isEmpty()) title = worlds ? "未命名世界书" : "未命名角色卡";
        String name = title;
        // Published roles open the managed-roles screen and get no delete gesture here.
        boolean role3 = person.optBoolean("published");
        String worldKind = person.optString("kind");
        boolean bundled = worlds && "bundled".equals(worldKind);
        boolean worldReadOnly = worlds && !isAuthoredWorld(person, worldKind);
        String status = worlds
                ? (bundled ? "官方收藏 · 只读" : worldReadOnly ? "从广场添加 · 只读" : "自建 · 可编辑")
                : (marketRow ? "从广场添加 · 通讯录副本"
                : (role3 ? "自建 · 已发布" : "自建 · 未公开"));
        Button row = button(ui, name, false, null);
        SpannableString label = new SpannableString(name + "\n" + status);
        // The name is bold and the status after the newline is drawn at 85% size; the second span
        // starts at name.length() + 1 to skip the newline.
        label.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setSpan(new RelativeSizeSpan(0.85f), name.length() + 1, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        row.setText(label);
        row.setTextSize(16);
        row.setMinHeight(ui.d(worlds ? 88 : 68));
        row.setMaxLines(5);
        row.setEllipsize(TextUtils.TruncateAt.END);
        row.setCompoundDrawablePadding(ui.d(10));
        // World rows use a portrait 48×66 tile and role rows a square 42×42 tile.
        Thumbnail thumbnail = new Thumbnail(ui.d(worlds ? 48 : 42), ui.d(worlds ? 66 : 42), ui.theme, worlds);
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(thumbnail, null, new Glyph(ui.d(15), row, false), null);
        ui.add(items, row, 8);
        String referencedPath = "/api/personas/" + Uri.encode(id) + "/avatar";
        String image = (worlds ? person.optString("cover_url", "")
                : person.optString("avatar", referencedPath)).trim();
        // Roles always load their own avatar endpoint; worlds use the listed cover.
        if (worlds || image.equals(referencedPath)) referencedPath = image;
        // A world cover is fetched only when it matches the cover path with an id and a numeric
        // version; otherwise the placeholder drawing stays.
        if (!worlds || referencedPath.matches("/api/story-worlds/cover/[A-Za-z0-9_-]{1,180}/[0-9]{1,10}"))
            ui.api.loadBitmap(referencedPath, bitmap -> {
                // A late bitmap is dropped if the page closed, the account changed or a reload
                // removed this row.
                if (!ui.page.alive() || !current() || row.getParent() != items) return;
                thumbnail.show(bitmap);
            });
        row.setOnClickListener(v -> {
            if (!canAct()) return;
            // Published roles are managed elsewhere; read-only worlds show their description in a
            // dialog, editable worlds open the editor, and other roles go through editRole.
            if (role3 && !worlds) { NativeAuthorStudio.openManagedRoles(ui.host); return; }
            if (worldReadOnly) {
                String body = person.optString("description").trim();
                AlertDialog info = new AlertDialog.Builder(ui.context).setTitle(name).setMessage(status
                        + (body.isEmpty() ? "" : "\n\n" + body)).setPositiveButton("关闭", null).show();
                styleDialog(ui, info);
            } else if (worlds) {
                NativeCreatorCommunity.Page page = ui.host.openPrivateLibraryPage(ui.page, "编辑私有世界书", row);
                if (page != null) CreatorPrivateWorldEditor.start(this, page, person);
            }
            else editRole(id, row);
        });
        // Published rows get no long press. The others get a long-press delete plus an
        // accessibility action that names it, so screen readers can reach it.
        if (!role3) {
            row.setOnLongClickListener(v -> {
                if (canAct()) confirmDelete(person, name, bundled);
                return true;
            });
            row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(view, info);
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_LONG_CLICK,
                            (bundled ? "移除收藏：" : "删除：") + name));
                }
            });
        }
    }

    /**
     * When a contact object is present, its source must be "created" and editable must be true,
     * with a missing editable counting as false. Without it, kind must be "created" and a missing
     * editable defaults to true.
     */
    private static boolean isAuthoredWorld(JSONObject world, String kind) {
        JSONObject meta = world.optJSONObject("contact");
        if (meta != null) return "created".equals(meta.optString("source")) && world.optBoolean("editable");
        return "created".equals(kind) && world.optBoolean("editable", true);
    }

    /**
     * True only when the page is in front, no write is pending and the session is current; a stale
     * session triggers reload, which shows the account-changed message.
     */
    private boolean canAct() {
        if (!ui.page.front() || writing) return false;
        if (current()) return true;
        reload();
        return false;
    }

    /**
     * Disables the row and sets writing while the private edit data is fetched, then hands the
     * data to the role editor only if this page is still on top and the response matches owner.
     */
    private void editRole(String id, Button source) {
        writing = true;
        source.setEnabled(false);
        ui.api.get(roleSavePath(ROLES + "/" + Uri.encode(id), owner), r -> {
            writing = false;
            source.setEnabled(true);
            if (!ui.page.alive() || !ui.host.isCreatorTop(ui.page)) return;
            if (!current()) { reload(); return; }
            if (!accepts(r) || !r.data.optBoolean("private_library")) {
                toast(ui, responseError(r, "无法读取角色编辑资料"));
                return;
            }
            CreatorRoleEditorHandoff.openPrivate(ui, id, r.data, owner);
        });
    }

    /**
     * World deletes target the id and version with account_id, and role deletes use roleSavePath.
     * A toast reports the result and the list reloads whether or not the delete was confirmed.
     */
    private void confirmDelete(JSONObject person, String name, boolean bundled) {
        String action = bundled ? "移除收藏" : "删除";
        String message = worlds
                ? (bundled ? "只从你的私有世界书中移除，不影响官方原本或当前剧情。"
                : "会删除这本私有世界书及其本地剧情进度，不影响公开原作。")
                : "会从你的通讯录和私有作品中移除角色；相关记录将按应用既有的删除设置处理。";
        AlertDialog dialog = new AlertDialog.Builder(ui.context).setTitle(action + "「" + name + "」？")
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton(action, (d, which) -> {
                    // Checks again at confirm time, since the dialog may have stayed open while
                    // the page, session or writing state changed.
                    if (!ui.page.alive() || !ui.host.isCreatorTop(ui.page) || writing) return;
                    if (!current()) { reload(); return; }
                    String encoded = Uri.encode(person.optString("id"));
                    String path = worlds ? WORLDS + "/" + encoded + "/" + person.optInt("version")
                            + "?account_id=" + owner
                            : roleSavePath(ROLES + "/" + encoded, owner);
                    writing = true;
                    ui.api.delete(path, r -> {
                        writing = false;
                        if (!ui.page.alive()) return;
                        if (!current()) { reload(); return; }
                        toast(ui, accepts(r) ? (bundled ? "已移除收藏" : "已删除")
                                : responseError(r, "未确认删除结果，列表将重新读取"));
                        reload();
                    });
                }).create();
        dialog.show();
        styleDialog(ui, dialog);
    }

    /**
     * Example: account 42 and "/api/personas/a" give
     * "/api/personas/a?private_library=1&account_id=42"; an account of 0 or less returns the path
     * unchanged.
     */
    static String roleSavePath(String path, long account) {
        return account > 0 ? path + "?private_library=1&account_id=" + account : path;
    }

    /**
     * An authentication failure takes priority, then the server's trimmed error text; a null
     * response, null data or blank error yields the fallback.
     */
    static String responseError(NativeApiClient.Response response, String fallback) {
        if (response != null && response.authenticationRequired) return "登录已失效，请重新登录";
        String text = response == null || response.data == null ? "" : response.data.optString("error", "").trim();
        return text.isEmpty() ? fallback : text;
    }

    private void message(LinearLayout parent, String text) {
        TextView textView = ui.text(text, 14, false);
        textView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        textView.setTextColor(ui.theme.muted);
        ui.add(parent, textView, 8);
    }

    /**
     * getButton returns null until the dialog is created, so this is called after show and skips
     * missing buttons; the buttons get a 48dp minimum height.
     */
    static void styleDialog(NativeAuthorStudio ui, AlertDialog d) {
        for (int w : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button b = d.getButton(w); if (b != null) b.setMinimumHeight(ui.d(48));
        }
    }
    /**
     * Builds on the chrome button with start-aligned, multi-line, padded text so long names and
     * status lines wrap.
     */
    static Button button(NativeAuthorStudio ui, String text, boolean destructive, Runnable action) {
        Button button = PrivateLibraryChrome.button(ui, text, destructive, action);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setSingleLine(false);
        button.setPaddingRelative(ui.d(12), ui.d(9), ui.d(12), ui.d(9));
        return button;
    }
    static void toast(NativeAuthorStudio ui, String text) { Toast.makeText(ui.context, text, Toast.LENGTH_SHORT).show(); }

    /**
     * Draws a lock or a chevron on a 24-unit grid scaled to the bounds, and strokes it in the
     * button's current text color so it follows enabled and pressed colors.
     */
    private static final class Glyph extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Button b; final int size; final boolean lock;
        Glyph(int size, Button b, boolean lock) { this.size = size; this.lock = lock; this.b = b;
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeWidth(1.7f); }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public void draw(Canvas c) {
            p.setColor(b.getCurrentTextColor()); c.save(); c.translate(getBounds().left, getBounds().top);
            c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            if (lock) {
                c.drawRoundRect(4.5f, 10f, 19.5f, 21f, 2f, 2f, p);
                c.drawArc(8f, 3f, 16f, 11f, 180f, 180f, false, p);
                c.drawLine(8f, 7f, 8f, 10f, p); c.drawLine(16f, 7f, 16f, 10f, p);
                c.drawLine(12f, 14.5f, 12f, 17f, p);
            } else { c.drawLine(9f, 5f, 16f, 12f, p); c.drawLine(16f, 12f, 9f, 19f, p); }
            c.restore();
        }
        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { p.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Rounded tile that shows a book or person outline until show() receives a usable bitmap, then
     * draws that bitmap center-cropped.
     */
    private static final class Thumbnail extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Matrix matrix = new Matrix();
        final int width, height, shade, ink; final boolean book; Bitmap image; BitmapShader shader;
        Thumbnail(int width, int height, CreatorTheme theme, boolean book) {
            super(); this.width = width; this.height = height; shade = theme.glass;
            ink = CreatorTheme.readableOn(theme.muted, CreatorTheme.contrastInk(shade), 4.5, shade);
            this.book = book;
        }
        /**
         * Recycled or null bitmaps are ignored, so the outline stays.
         */
        void show(Bitmap source) {
            if (source != null && !source.isRecycled()) {
                image = source; shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                invalidateSelf();
            }
        }
        @Override public int getIntrinsicWidth() { return width; }
        @Override public int getIntrinsicHeight() { return height; }
        @Override public void draw(Canvas c) {
            // Book tiles round corners at 22% of the width; role tiles use 50%, which makes a
            // square tile a circle.
            float w = getBounds().width(), h = getBounds().height(), corner = w * (book ? .22f : .5f);
            c.save(); c.translate(getBounds().left, getBounds().top); p.setStyle(Paint.Style.FILL); p.setColor(shade);
            if (shader != null && !image.isRecycled()) {
                // Center-crop example: a 42×42 tile and a 100×200 bitmap give scale max(0.42,
                // 0.21) = 0.42, so the image is drawn 42×84 and shifted up by 21.
                float scale = Math.max(w / image.getWidth(), h / image.getHeight());
                matrix.setScale(scale, scale);
                matrix.postTranslate((w - image.getWidth() * scale) / 2f, (h - image.getHeight() * scale) / 2f);
                shader.setLocalMatrix(matrix); p.setShader(shader);
            }
            // The shader is cleared after the fill so the outline strokes use a plain color.
            c.drawRoundRect(0, 0, w, h, corner, corner, p); p.setShader(null);
            // The outline is drawn only while no image is set.
            if (shader == null) {
                p.setColor(ink); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w / 26f);
                if (book) {
                    c.drawRoundRect(w * .28f, h * .23f, w * .73f, h * .77f, w * .07f, w * .07f, p);
                    c.drawLine(w * .42f, h * .23f, w * .42f, h * .77f, p);
                } else {
                    c.drawCircle(w * .5f, h * .36f, w * .11f, p);
                    c.drawArc(w * .28f, h * .53f, w * .72f, h * .80f, 180f, 180f, false, p);
                }
            }
            c.restore();
        }
        @Override public void setAlpha(int alpha) { p.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { p.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
