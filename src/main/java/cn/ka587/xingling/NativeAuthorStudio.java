/*
 * Builds the Android author studio for a creator community. It has pages to pick a contact role or
 * a world book to publish, lists drafts and review records, shows an author's role card, and
 * prices, buys, saves or withdraws world books. Each instance is bound to one host and one page.
 * Navigation creates a child page with a fresh instance and fills its body from API calls, and
 * every callback checks page.alive() before touching views. A static change counter is bumped
 * after successful writes, so pages set up with reloadOnChanges rebuild on resume only when
 * something changed. Writes need a CSRF token taken from a session, list or lookup response, and
 * the per-instance writing flag keeps them from overlapping.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeAuthorStudio {
    static final String API = "/api/creator-studio/roles";
    private static final String WORLDS = "/api/story-worlds";
    private static final int SOURCE_PAGE_SIZE = 10;
    /**
     * Shared by every instance and page in the process. It only ever increases, and it is compared
     * by value in reloadOnChanges, so the amount of the change does not matter.
     */
    private static long changeSerial;
    static void changed() { changeSerial++; }
    static long changes() { return changeSerial; }
    final NativeCreatorCommunity host;
    final NativeCreatorCommunity.Page page;
    final NativeApiClient api;
    final CreatorTheme theme;
    final Activity activity;
    final Context context;
    /**
     * Set just before a write request and cleared in that request's callback. While it is set,
     * createDraft, changeWorld, the start step in begin and card deletion ignore new taps on this
     * instance.
     */
    private boolean writing;

    /**
     * The API client, theme and activity come from the host, while the context comes from the page
     * body, so the page must already have its body view.
     */
    NativeAuthorStudio(NativeCreatorCommunity host, NativeCreatorCommunity.Page page) {
        this.host = host; this.page = page; api = host.userProfileApi(); theme = host.userProfileTheme();
        activity = host.authorStudioActivity(); context = page.body.getContext();
    }
    static void openSelf(NativeCreatorCommunity host, View origin) {
        NativeCreatorHome.attach(host, host.authorStudioPage("我的主页", origin), 0);
    }
    /**
     * The revision state takes priority unless it is empty, the text "null" or "approved", in
     * which case the listing status is used. For example, status "approved" with state "pending"
     * gives the review label, and status "draft" with state "" gives the draft label. Any unlisted
     * value falls through to the published label.
     */
    static String stateLabel(String status, String state) {
        String latest = state.isEmpty() || "null".equals(state) || "approved".equals(state) ? status : state;
        switch (latest) {
            case "pending":
            case "ai_review": return "审核中";
            case "rejected": return "已驳回";
            case "draft": return "草稿";
            case "generating": return "头像生成中";
            case "generation_failed": return "头像生成失败";
            default: return "已发布";
        }
    }
    int d(int value) { return CreatorGlass.dp(context, value); }
    /**
     * A strong label uses the ink colour and bold weight; any other label uses the muted colour.
     */
    TextView text(String value, int sp, boolean strong) {
        return CreatorGlass.label(context, value, sp, strong ? theme.ink : theme.muted, strong);
    }
    /**
     * Every child gets full width and wraps its content height. The top margin is given in dp and
     * converted here, so callers pass dp values.
     */
    void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = d(top);
        parent.addView(child, p);
    }
    void note(LinearLayout parent, String value) { add(parent, text(value, 14, false), 6); }
    void heading(LinearLayout parent, String value) {
        TextView title = text(value, 17, true); title.setAccessibilityHeading(true); add(parent, title, 12);
    }
    Button button(String value, boolean primary, Runnable action) {
        Button button = DirectoryUi.button(context, value, theme, primary, action);
        button.setMinHeight(d(48)); return button;
    }
    void action(LinearLayout parent, String value, boolean primary, Runnable action) {
        add(parent, button(value, primary, action), 8);
    }
    LinearLayout panel(LinearLayout parent) {
        LinearLayout box = DirectoryUi.column(context); box.setBackground(theme.panel(context, 18));
        box.setPaddingRelative(d(13), d(8), d(13), d(12)); add(parent, box, 10); return box;
    }
    /**
     * The builder uses the context of the host's user profile dialog rather than the page context.
     */
    AlertDialog.Builder dialog() { return new AlertDialog.Builder(host.userProfileDialog().getContext()); }
    /**
     * The alive check runs twice: once before showing the dialog and again when the user confirms,
     * because the page can close while the dialog is open.
     */
    void confirm(String title, String detail, String confirm, Runnable action) {
        if (!page.alive()) return;
        dialog().setTitle(title).setMessage(detail).setNegativeButton("取消", null)
                .setPositiveButton(confirm, (dialog, which) -> { if (page.alive()) action.run(); }).show();
    }
    static JSONObject fields(Object... values) {
        return with(new JSONObject(), values);
    }
    // Puts alternating key/value pairs into the object.
    static JSONObject with(JSONObject object, Object... values) {
        // Arguments must come as an even number of String key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. The
        // passed object itself is filled and returned, so with(book, …) changes the caller's book.
        try {
            for (int index = 0; index < values.length; index += 2)
                object.put((String) values[index], values[index + 1]);
        } catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
        return object;
    }
    static JSONArray tags(String raw) {
        // Any parse failure, including empty or malformed text, gives an empty array instead of an
        // error.
        try { return new JSONArray(raw); } catch (Exception ignored) { return new JSONArray(); }
    }
    static String error(NativeApiClient.Response response) {
        // The order is: no response gives the connection message; otherwise the trimmed server
        // "error" field; otherwise the response's own message with a generic fallback.
        if (response == null) return "连接失败，请重试";
        String error = response.data == null ? "" : response.data.optString("error").trim();
        return error.isEmpty() ? response.message("操作未完成，请重试") : error;
    }
    static boolean ok(NativeApiClient.Response response) {
        // Success needs a response, a successful status and a JSON body. An absent "ok" field
        // counts as true, so only an explicit false fails.
        return response != null && response.isSuccessful() && response.data != null && response.data.optBoolean("ok", true);
    }
    private void failure(String message, Runnable retry) {
        // Replaces the whole page body with the message and a retry button that runs the given
        // loader again.
        page.body.removeAllViews(); note(page.body, message);
        action(page.body, "重试", false, retry);
    }
    void publish() {
        dialog().setTitle("发布作品").setItems(new String[]{"发布角色卡", "发布世界书"}, (dialog, which) -> {
            if (!page.alive()) return;
            // Index 0 in the item list is roles; any other index goes to worlds.
            if (which == 0) publishRoles(); else publishWorlds();
        }).show();
    }
    void publishRoles() {
        dialog().setTitle("发布角色卡").setItems(new String[]{"从通讯录选择", "新建角色"}, (dialog, which) -> {
            if (!page.alive()) return;
            if (which == 0) publishExistingRoles();
            else newRole();
        }).show();
    }
    void publishWorlds() {
        NativeAuthorStudio child = new NativeAuthorStudio(host, host.authorStudioPage("选择要发布的世界书", null));
        // Author id 0 selects the viewer's own personal world list, starting at page 1 with no
        // cursor.
        Runnable reload = () -> child.loadWorlds(1, 0, "", null);
        child.reloadOnChanges(reload);
        reload.run();
    }
    static void openManagedRoles(NativeCreatorCommunity host) {
        NativeAuthorStudio child = new NativeAuthorStudio(host, host.authorStudioPage("草稿与审核记录", null));
        Runnable reload = () -> child.loadManagedRoles(0, null);
        child.reloadOnChanges(reload);
        reload.run();
    }
    // Reloads on resume only when something changed since the last load.
    private void reloadOnChanges(Runnable reload) {
        // The value is held in a one-element array so the lambda can update it. It starts at the
        // current counter, so a resume with no write since then does nothing.
        long[] seen = {changes()};
        page.resume = () -> { if (seen[0] != changes()) { seen[0] = changes(); reload.run(); } };
    }
    /**
     * A before value of 0 loads the first page. A null more button means a full load that clears
     * the body; otherwise the results are appended and that button is removed on success, or
     * re-enabled as a retry on failure.
     */
    private void loadManagedRoles(long before, Button more) {
        if (more == null) { page.body.removeAllViews(); note(page.body, "正在读取草稿与审核记录…"); }
        api.get(API + "?before=" + before, response -> {
            if (!page.alive()) return;
            if (!ok(response)) {
                if (more == null) failure(error(response), () -> loadManagedRoles(before, null));
                else { more.setEnabled(true); more.setText("加载失败，点击重试"); }
                return;
            }
            if (more == null) {
                page.body.removeAllViews();
                note(page.body, "草稿、审核中或被驳回的版本不会公开。已有的公开版在新版本审核通过前继续有效。");
            } else page.body.removeView(more);
            JSONArray items = response.data.optJSONArray("items");
            // The empty note appears only on the first page; an empty later page just drops the
            // button.
            if (before == 0 && (items == null || items.length() == 0)) note(page.body, "暂无草稿或审核记录。");
            if (items != null) CreatorOwnerCards.append(this, page.body, items);
            long next = response.data.optLong("next");
            // The cursor is followed only if it is positive and, after the first page, strictly
            // older than the current one, so a repeated or newer cursor cannot start a loop. For
            // example, before=0 returning next=120 offers before=120; if that call returns 120
            // again, no button is added.
            if (next > 0 && (before == 0 || next < before)) {
                // The button is created with a no-op action, and the real handler is attached
                // afterwards because it must refer to the button variable to disable it and pass
                // it along.
                Button button = button("加载更多", false, () -> {});
                CreatorGlass.touch(button, false, () -> {
                    if (!button.isEnabled()) return;
                    button.setEnabled(false); button.setText("正在加载…"); loadManagedRoles(next, button);
                });
                add(page.body, button, 8);
            }
        });
    }
    static void openSource(NativeCreatorCommunity host, NativeCreatorCommunity.Page page, String source) {
        NativeAuthorStudio child = new NativeAuthorStudio(host, page);
        // The resume hook is set without a change check, so this page reloads every time it comes
        // back into view. The first load runs immediately.
        page.resume = () -> child.manageSource(source); child.manageSource(source);
    }
    void manageSource(String source) {
        page.body.removeAllViews(); note(page.body, "正在加载角色发布状态…");
        api.get(API + "?source=" + Uri.encode(source), response -> {
            if (!page.alive()) return;
            if (!ok(response)) { failure(error(response), () -> manageSource(source)); return; }
            page.body.removeAllViews();
            JSONArray items = response.data.optJSONArray("items");
            // Existing listings for this source are shown as owner cards; without them the user is
            // offered a draft from the saved contact.
            if (items != null && items.length() > 0) CreatorOwnerCards.append(this, page.body, items);
            else {
                note(page.body, "保存通讯录角色后，可以创建广场草稿、设置背景与装扮。审核前不会公开。");
                action(page.body, "编辑发布稿和装扮", true, () -> loadSourceDetails(source));
            }
        });
    }
    /**
     * Accepts a persona either wrapped under "persona" or as the bare body. On failure it only
     * appends a note and leaves the current content in place.
     */
    private void loadSourceDetails(String source) {
        api.get("/api/personas/" + Uri.encode(source), response -> {
            if (!page.alive()) return;
            if (!ok(response)) { note(page.body, error(response)); return; }
            JSONObject role = response.data.optJSONObject("persona");
            if (role == null) role = response.data;
            // Case-insensitive match: any gender other than male, including a missing one, is sent
            // as female.
            String gender = "male".equalsIgnoreCase(role.optString("gender")) ? "male" : "female";
            createDraft(fields("source_persona_id", source, "gender", gender), null);
        });
    }
    private void newRole() { CreatorRoleEditorHandoff.open(this); }
    private void loadSources() { loadSources(0); }
    private void loadSources(int offset) {
        page.body.removeAllViews(); note(page.body, "正在读取通讯录…");
        api.get("/api/personas?directory_page=1&limit=" + SOURCE_PAGE_SIZE + "&offset=" + offset, response -> {
            if (!page.alive()) return;
            if (!ok(response)) { failure(error(response), () -> loadSources(offset)); return; }
            // The response is reshaped by CreatorHomePublish.sourcePage with the requested offset
            // and page size. Unless the result reports directory_page 1, it is treated as a format
            // error with a retry.
            JSONObject data = CreatorHomePublish.sourcePage(response.data, offset, SOURCE_PAGE_SIZE);
            if (data.optInt("directory_page") != 1) { failure("通讯录返回格式异常，请重试。", () -> loadSources(offset)); return; }
            page.body.removeAllViews(); JSONArray personas = data.optJSONArray("personas");
            if (personas == null || personas.length() == 0) {
                note(page.body, "还没有可发布的角色。"); action(page.body, "新建角色", true, this::newRole); return;
            }
            note(page.body, "选择角色后进入发布编辑器，提交审核前不会出现在广场。");
            for (int index = 0; index < personas.length(); index++) {
                JSONObject item = personas.optJSONObject(index); if (item == null) continue;
                // Entries without an id, or whose id is the text "null", are skipped rather than
                // offered for publishing.
                String id = item.optString("id").trim(); if (id.isEmpty() || "null".equals(id)) continue;
                // Exact-case match here: only "male" stays male.
                String gender = "male".equals(item.optString("gender")) ? "male" : "female";
                action(page.body, item.optString("name", "角色"), false,
                        () -> createDraft(fields("source_persona_id", id, "gender", gender), null));
            }
            // The offset echoed by the server wins over the requested one, and the total falls
            // back to the count received. For example, shown 10 with 10 personas and a total of 25
            // prints "11–20 / 25", previous loads offset 0 and next loads 20. At offset 20 with 5
            // personas it prints "21–25 / 25" and has no next button.
            int shown = data.optInt("offset", offset), total = data.optInt("total", personas.length());
            if (total > SOURCE_PAGE_SIZE)
                note(page.body, (shown + 1) + "–" + Math.min(shown + personas.length(), total) + " / " + total);
            if (shown > 0) action(page.body, "上一页", false, () -> loadSources(shown - SOURCE_PAGE_SIZE));
            if (shown + personas.length() < total)
                action(page.body, "下一页", false, () -> loadSources(shown + SOURCE_PAGE_SIZE));
            // The body was rebuilt, so the view jumps back to the top of the new page.
            page.scroll.scrollTo(0, 0);
        });
    }
    /**
     * Works in two steps: it fetches a publish session for a CSRF token, then posts the persona
     * with fixed defaults. The persona object is filled in place. A null feedback view makes the
     * method create and append its own status line.
     */
    void createDraft(JSONObject persona, TextView feedbackView) {
        if (writing) return; writing = true;
        TextView feedback = feedbackView == null ? text("", 14, false) : feedbackView;
        if (feedbackView == null) add(page.body, feedback, 10);
        feedback.setText("正在准备发布草稿…");
        api.get("/api/mobile/marketplace/publish-session", session -> {
            if (!page.alive()) return;
            if (!ok(session)) { writing = false; feedback.setText(error(session)); return; }
            JSONObject request = with(persona, "author_draft", true, "avatar_method", "existing",
                    "background_method", "none", "sale_type", "free", "preview_percent", 30,
                    "_csrf", session.data.optString("csrf_token"));
            api.post("/persona-square/publish", request, request.optString("_csrf"), response -> {
                writing = false; if (!page.alive()) return;
                // Any failure, or a missing or non-positive listing_id, gives id 0 and shows the
                // error text.
                int id = ok(response) ? response.data.optInt("listing_id") : 0;
                if (id <= 0) { feedback.setText(error(response)); return; }
                feedback.setText("发布草稿已准备好"); changed();
                // A draft result goes straight into begin without a confirmation. Its state is
                // "draft", so it starts a new revision rather than replacing a pending one; any
                // other status opens the card.
                if ("draft".equals(response.data.optString("status")))
                    begin(id, fields("state", "draft", "csrf_token", session.data.optString("csrf_token")), false);
                else openCard(fields("id", id));
            });
        });
    }
    /**
     * Renders a 54dp portrait beside the name and a state line, with a button that opens the card.
     * If the listing is published but its revision label differs, the line becomes "已发布 · 新版本"
     * followed by that label, for example with the review label appended.
     */
    void work(LinearLayout parent, JSONObject listing) {
        LinearLayout box = panel(parent); String name = listing.optString("name", "角色卡");
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(host.userProfilePortrait(listing.optString("avatar"), name), new LinearLayout.LayoutParams(d(54), d(54)));
        LinearLayout copy = DirectoryUi.column(context);
        copy.setPaddingRelative(d(10), 0, 0, 0);
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        add(copy, text(name, 17, true), 0);
        String state = stateLabel(listing.optString("status"), listing.optString("revision_state"));
        if (listing.optBoolean("published") && !"已发布".equals(state)) state = "已发布 · 新版本" + state;
        note(copy, state);
        add(box, row, 0);
        View manage = button("查看角色卡", false, () -> openCard(listing));
        manage.setContentDescription("查看角色卡：" + name);
        add(box, manage, 8);
    }
    static String worldPublications(int authorId) { return WORLDS + "/authors/" + authorId + "/publications"; }
    static void openPublishedWorlds(NativeCreatorCommunity host, int authorId) {
        NativeAuthorStudio child = new NativeAuthorStudio(host, host.authorStudioPage("已发布的世界书", null));
        Runnable reload = () -> child.loadWorlds(1, authorId, "", null);
        child.reloadOnChanges(reload);
        reload.run();
    }
    /**
     * Author id 0 pages the viewer's personal books by page number. Any other id pages that
     * author's publications by the before cursor. Both first loads pass page 1 with an empty
     * cursor.
     */
    private void loadWorlds(int requestedPage, int authorId, String cursor, Button more) {
        if (more == null) { page.body.removeAllViews(); note(page.body, "正在读取世界书…"); }
        String endpoint = authorId == 0
                ? WORLDS + "?source=personal&page=" + requestedPage
                : worldPublications(authorId) + "?before=" + Uri.encode(cursor);
        api.get(endpoint, response -> {
            if (!page.alive()) return;
            if (!ok(response)) {
                if (more == null) failure(error(response), () -> loadWorlds(requestedPage, authorId, cursor, null));
                else { more.setEnabled(true); more.setText("加载失败，点击重试"); }
                return;
            }
            long accountId = response.data.optLong("account_id");
            // A limit of -1, the value used when the field is absent, means pricing is not
            // offered.
            int maxPrice = response.data.optInt("publication_price_limit", -1);
            if (more == null) page.body.removeAllViews(); else page.body.removeView(more);
            JSONArray books = response.data.optJSONArray("items");
            if (books == null || books.length() == 0) {
                if (more != null) return;
                note(page.body, authorId == 0
                        ? "还没有自己保存的世界书。导入或创建后，可在这里选择发布。"
                        : "暂无公开世界书。");
                if (authorId == 0) action(page.body, "打开原生世界书库", true,
                        host::authorStudioOpenWorlds);
                return;
            }
            for (int index = 0; index < books.length(); index++) {
                JSONObject book = books.optJSONObject(index); if (book == null) continue;
                // Each book is given the account that fetched it, so a later write can check that
                // the same account is still signed in.
                with(book, "viewer_account_id", accountId);
                // In author mode, like data from the response is carried onto the book and the
                // shared row renderer is used instead of the pricing panel.
                if (authorId != 0) { CreatorWorldLikes.carry(this, book, response); world(page.body, book, false); continue; }
                LinearLayout box = panel(page.body);
                heading(box, book.optString("title", "世界书"));
                // Only an explicit false blocks publishing; a book without the key is treated as
                // publishable.
                if (book.has("publishable") && !book.optBoolean("publishable")) {
                    note(box, "来自其他作者，只能在你的世界书库使用。");
                    continue;
                }
                if (maxPrice < 0 || accountId <= 0) {
                    note(box, "服务器尚未开放世界书发布定价。");
                    continue;
                }
                boolean published = book.optBoolean("published");
                if (published) note(box, "已发布 · " + priceLabel(book.optInt("price_tokens")));
                action(box, published ? "修改售价" : "设置售价并发布", !published,
                        () -> worldPrice(book, maxPrice, published, response.data.optString("csrf_token")));
            }
            String next = response.data.optString("next", "");
            // The personal list relies on has_more. Author mode needs a non-empty cursor that
            // differs from the current one. The page number is only used in personal mode and the
            // cursor only in author mode.
            boolean moreAvailable = authorId == 0 ? response.data.optBoolean("has_more")
                    : !next.isEmpty() && !next.equals(cursor);
            if (moreAvailable) {
                Button load = button("加载更多", false, () -> {});
                CreatorGlass.touch(load, false, () -> {
                    if (!load.isEnabled()) return;
                    load.setEnabled(false); load.setText("正在加载…"); loadWorlds(requestedPage + 1, authorId, next, load);
                });
                add(page.body, load, 8);
            }
        });
    }
    private static String priceLabel(int price) {
        // Zero shows the free label; any other amount is formatted as coins by the wallet helper.
        return price == 0 ? "免费" : NativeCreatorWallet.coins(price);
    }
    private static void worldPriceDone() {
    }
    /**
     * Parses the trimmed text as an integer and accepts 0 through the limit inclusive. With a
     * limit of 500, "600" shows a range error and "0" confirms as free. After confirmation it
     * saves through the child instance, and it goes back only if the server echoes the same
     * price_tokens.
     */
    private void worldPriceInput(EditText input, int limit, NativeAuthorStudio child, boolean updating,
            String title, JSONObject book, String csrf, Button save, TextView status) {
        int price;
        try { price = Integer.parseInt(input.getText().toString().trim()); }
        catch (NumberFormatException invalid) {
            input.setError("请输入整数售价"); input.requestFocus(); return;
        }
        if (price < 0 || price > limit) {
            input.setError("售价须为 0 至 " + limit + " 星灵币"); input.requestFocus(); return;
        }
        child.confirm(updating ? "确认修改售价？" : "确认发布「" + title + "」？",
                "售价：" + priceLabel(price), updating ? "保存售价" : "确认发布",
                () -> child.changeWorld(book, true, false, price, csrf, save, status, response -> {
                    if (response.optInt("price_tokens", -1) == price)
                        host.authorStudioBack();
                    else status.setText("服务器未确认本次售价，请返回刷新后检查发布状态。");
                }));
    }
    /**
     * Builds a detail page on a new child instance. An owner gets price editing and withdrawal,
     * and the page closes on resume after any change instead of refreshing. A buyer who already
     * paid sees only the library link. Everyone else gets a buy or free-save button.
     */
    private void worldDetail(String title, JSONObject book, int price, boolean mine, boolean paid) {
        NativeCreatorCommunity.Page next = host.authorStudioPage("世界书", null);
        NativeAuthorStudio child = new NativeAuthorStudio(host, next);
        child.heading(next.body, title);
        child.note(next.body, "已发布 · 版本 " + book.optInt("version", 1) + " · " + priceLabel(price));
        String description = book.optString("description").trim();
        if (!description.isEmpty()) child.note(next.body, description);
        if (mine || paid) child.action(next.body, "打开原生世界书库", true,
                host::authorStudioOpenWorlds);
        TextView feedback = child.text("", 14, false);
        // The polite live region lets screen readers announce status text as it changes.
        child.add(next.body, feedback, 8); feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        CreatorWorldLikes.attach(child, book, mine);
        if (mine) {
            int maxPrice = book.optInt("publication_price_limit", -1);
            if (maxPrice >= 0 && book.optLong("viewer_account_id") > 0)
                child.action(next.body, "修改售价", false,
                        () -> child.worldPrice(book, maxPrice, true, ""));
            Button withdraw = child.button("撤下作品", false, () -> {});
            child.add(next.body, withdraw, 8);
            CreatorGlass.touch(withdraw, false, () -> child.confirm("撤下这本世界书？",
                    "只会从主页移除，不会删除已经保存的副本。", "撤下", () ->
                    child.changeWorld(book, false, false, -1, "", withdraw, feedback,
                            response -> host.authorStudioBack())));
            child.reloadOnChanges(host::authorStudioBack);
            return;
        }
        if (paid) return;
        Button action = child.button(price > 0 ? "购买 · " + priceLabel(price)
                : "免费保存到世界书", true, () -> {});
        // Sends the displayed price as the expected price, so the server can refuse the purchase
        // if the price has changed since the page was built.
        Runnable save = () -> child.changeWorld(book, true, true, price, "", action, feedback, response -> {
            action.setVisibility(View.GONE);
            int charged = response.optInt("charged");
            // A charge of zero, or a missing charge, shows the message for a saved copy without
            // payment.
            feedback.setText(charged > 0 ? "购买成功，已扣除 " + NativeCreatorWallet.coins(charged) + "。"
                    : "副本已保存，本次未扣费。");
            child.action(next.body, "打开原生世界书库", false,
                    host::authorStudioOpenWorlds);
        });
        CreatorGlass.touch(action, false, () -> {
            // Free books save at once; paid ones ask for confirmation first.
            if (price == 0) save.run();
            else child.confirm("确认购买「" + title + "」？",
                    "将从长期星灵币扣除 " + priceLabel(price) + "，并保存到你的世界书库。",
                    "确认购买", save);
        });
        child.add(next.body, action, 8);
    }
    /**
     * Works in two phases. With no token it loads the personal list for a token and the account
     * id, then calls itself again. With a token it posts either a purchase-save or a publication
     * change.
     */
    private void changeWorld(JSONObject book, boolean save, boolean purchase, int expected,
            String existingToken, Button button, TextView feedback, Consumer<JSONObject> complete) {
        if (writing || !button.isEnabled()) return;
        // Without a token, fetch one first and make sure the signed-in account is unchanged.
        if (existingToken.isEmpty()) {
            writing = true; button.setEnabled(false); feedback.setText("正在验证登录…");
            api.get(WORLDS + "?source=personal", response -> {
                // The flag is cleared and the button re-enabled before the recursive call, because
                // otherwise that call's guard would return immediately.
                writing = false; if (!page.alive()) return; button.setEnabled(true);
                String token = ok(response) ? response.data.optString("csrf_token") : "";
                long pinned = book.optLong("viewer_account_id");
                if (token.isEmpty()) feedback.setText(ok(response) ? "授权已过期，请重试。" : error(response));
                else if (pinned > 0 && pinned != response.data.optLong("account_id"))
                    feedback.setText("登录账号已变化，请重新打开世界书页面。");
                else changeWorld(book, save, purchase, expected, token, button, feedback, complete);
            });
            return;
        }
        // The book id is URL-encoded and the version defaults to 1, so id "a b" at version 3 gives
        // "a%20b/3".
        String key = Uri.encode(book.optString("id")) + "/" + book.optInt("version", 1);
        String endpoint = purchase ? worldPublications(book.optInt("author_id")) + "/" + key + "/save"
                : "/api/story-worlds/books/" + key + "/publication";
        JSONObject form = purchase ? fields("expected_price_tokens", expected)
                : fields("published", save);
        // A price is attached only when publishing with a non-negative expected value, so
        // withdrawal sends just the published flag.
        if (!purchase && save && expected >= 0) with(form, "price_tokens", expected);
        long pinned = book.optLong("viewer_account_id");
        if (pinned > 0) with(form, "account_id", pinned);
        writing = true; button.setEnabled(false);
        feedback.setText(purchase ? "正在保存世界书…" : "正在提交…");
        api.post(endpoint, form, existingToken, NativeUploadProgress.processing(feedback, response -> {
            // The counter is bumped before the alive check, so other pages learn about the write
            // even if this page has already closed.
            writing = false; if (ok(response)) changed();
            if (!page.alive()) return;
            button.setEnabled(true);
            if (!ok(response)) {
                feedback.setText(error(response));
                if (purchase && response != null && response.data != null
                        && "publication_price_changed".equals(response.data.optString("code"))) {
                    // The counter is bumped here because the call failed and was not counted
                    // above. That makes the list page reload on resume, and the button is
                    // repointed to go back to it.
                    changed(); button.setText("返回列表查看最新售价");
                    CreatorGlass.touch(button, false, host::authorStudioBack);
                }
                return;
            }
            feedback.setText("");
            complete.accept(response.data);
        }));
    }
    static void hidePrivateAction(JSONObject item, View action) {
        // Hides the action only when an item is marked author_private; a null view is ignored.
        if (action != null && item.optBoolean("author_private")) action.setVisibility(View.GONE);
    }
    void openCard(JSONObject source) {
        // Ids of zero or below, including a missing id, open nothing.
        int id = source.optInt("id"); if (id <= 0) return;
        NativeCreatorCommunity.Page next = host.authorStudioPage("角色卡", null); NativeAuthorStudio child = new NativeAuthorStudio(host, next);
        CreatorSharedCover.link(this, next, id);
        Runnable reload = () -> child.loadCard(id, source);
        // The resume hook reloads the card every time without a change check, and the first load
        // runs at once.
        next.resume = reload; reload.run();
    }
    private void loadCard(int id, JSONObject source) {
        page.body.removeAllViews(); note(page.body, "正在打开角色卡…");
        // Read-only portfolio entries use the public listing. It is accepted only when the ids
        // match and the viewer is its author, and fixed approved permissions are attached with
        // editing and deletion off.
        if (source.optBoolean("portfolio_read_only")) {
            api.get("/api/mobile/community/listings/" + id, listing -> {
                if (!page.alive()) return;
                JSONObject item = ok(listing) ? listing.data.optJSONObject("item") : null;
                if (item != null && item.optInt("id") == id && item.optBoolean("viewer_is_author")) {
                    JSONObject permissions = fields("has_published", true, "status", "approved",
                            "state", "approved", "can_edit", false, "can_delete", false);
                    showCard(id, source, permissions, with(item, "edit_url", ""));
                    return;
                }
                failure(error(listing), () -> loadCard(id, source));
            });
            return;
        }
        api.get(API + "/" + id, session -> {
            if (!page.alive()) return;
            if (!ok(session)) { failure(error(session), () -> loadCard(id, source)); return; }
            JSONObject permissions = session.data;
            // The public listing is fetched only once something has been published. If that fetch
            // fails, showCard gets null and builds the card from the owner profile.
            if (permissions.optBoolean("has_published")) {
                api.get("/api/mobile/community/listings/" + id, next -> { if (page.alive()) showCard(id, source, permissions, ok(next) ? next.data.optJSONObject("item") : null); });
            } else showCard(id, source, permissions, null);
        });
    }
    private void showCard(int id, JSONObject source, JSONObject owner, JSONObject listing) {
        boolean live = owner.optBoolean("has_published");
        JSONObject owned = owner.optJSONObject("profile"); if (owned == null) owned = new JSONObject();
        // Without a public listing, the card is built from the owner's profile, with the avatar
        // served by the studio API and the entry marked private and legacy.
        JSONObject card = listing == null ? fields("id", id,
                "name", owned.optString("role_name", source.optString("name", "角色")),
                "avatar", API + "/" + id + "/avatar", "cover", API + "/" + id + "/avatar",
                "can_install", false, "author_id", -1, "author_name", "我", "author_bio", "",
                "legacy", true, "author_private", true,
                "description", owned.optString("character_prompt"), "content", owned.optString("character_prompt"),
                "character_prompt", owned.optString("character_prompt"), "examples", owned.optString("output_examples"),
                "price", owned.optInt("price_tokens"),
                "sale_type", owned.optInt("price_tokens") > 0 ? "paid" : "free",
                "tags", tags(owned.optString("tags_json"))) : listing;
        // Installing is always turned off on the card before the host renders it.
        with(card, "can_install", false); host.authorStudioRender(page, id, card);
        LinearLayout root = DirectoryUi.column(context); root.setPaddingRelative(0, d(4), 0, d(8));
        // Inserted at index 0 so the status and actions appear before the rendered card content.
        page.body.addView(root, 0);
        String state = stateLabel(owner.optString("status"), owner.optString("state"));
        // A live listing with a different current state gets a prefix saying the public version
        // stays available while the new version shows that state.
        if (live && !"已发布".equals(state)) state = "公开版仍可访问 · 新版本" + state;
        note(root, state);
        if ("rejected".equals(owner.optString("state")) && !owner.optString("reason").isEmpty())
            note(root, "审核说明：" + owner.optString("reason"));
        if (owner.optBoolean("can_edit"))
            action(root, "重新编辑并发布", true, () -> begin(id, owner, true));
        // Deletion is offered unless can_delete is explicitly false, while editing needs an
        // explicit can_edit. A successful delete bumps the counter and goes back.
        if (owner.optBoolean("can_delete", true)) action(root, "删除作品", false, () -> confirm("删除这张角色卡？",
                "删除后从主页和广场移除，已经添加到通讯录的副本不受影响。", "删除", () -> {
                    if (writing) return; writing = true;
                    api.post(API + "/" + id, fields("action", "delete"),
                            owner.optString("csrf_token"), result -> {
                                writing = false; if (!page.alive()) return;
                                if (ok(result)) { changed(); host.authorStudioBack(); }
                                else note(root, error(result));
                            });
                }));
    }
    private void begin(int id, JSONObject owned, boolean confirm) {
        // A pending revision is replaced and pulled from review; any other state starts a new
        // revision. The confirmation is asked only when replacing and confirm is true.
        boolean replace = "pending".equals(owned.optString("state"));
        Runnable start = () -> {
            if (writing || !page.alive()) return;
            writing = true; JSONObject request = fields("action", replace ? "replace_pending" : "start",
                    "revision_id", owned.optLong("revision_id"), "_csrf", owned.optString("csrf_token"));
            api.post(API + "/" + id, request, owned.optString("csrf_token"), response -> {
                writing = false; if (!page.alive()) return;
                if (!ok(response)) { note(page.body, error(response)); return; }
                NativeAuthorStudio editorScope = new NativeAuthorStudio(host, host.authorStudioPage("编辑角色卡", null));
                // The counter is bumped before the editor opens, so pages behind it reload when
                // the user comes back.
                changed(); new NativeAuthorEditor(editorScope, id, response.data).show();
            });
        };
        if (replace && confirm) confirm("重新编辑待审核稿？",
                "当前稿件会退出审核。提交后，管理员只会看到新稿件。", "重新编辑", start);
        else start.run();
    }
    private void worldPrice(JSONObject book, int limit, boolean updating, String existingToken) {
        // Delegates the price dialog to WorldbookAuthorEntry, passing this instance as its scope.
        WorldbookAuthorEntry.price(this, book, limit, updating, existingToken);
    }

    /**
     * Gives other classes in the package access to the private changeWorld with the same arguments
     * and guards.
     */
    void changeWorldContact(JSONObject book, boolean save, boolean purchase, int expected,
            String csrf, Button button, TextView feedback, Consumer<JSONObject> complete) {
        changeWorld(book, save, purchase, expected, csrf, button, feedback, complete);
    }

    void publishExistingRoles() {
        NativeAuthorStudio child = new NativeAuthorStudio(host,
                host.authorStudioPage("选择要发布的角色", null));
        Runnable load = child::loadSources;
        // The resume hook reloads the directory from offset 0 every time this page returns,
        // without checking the change counter.
        child.page.resume = load;
        child.loadSources();
    }

    void world(LinearLayout parent, JSONObject book, boolean mine) {
        // Delegates row rendering to WorldbookAuthorEntry, where mine marks the viewer's own book.
        WorldbookAuthorEntry.row(this, parent, book, mine);
    }
}
