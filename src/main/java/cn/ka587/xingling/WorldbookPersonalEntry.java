/*
 * Shows the detail screen for one worldbook and the actions it allows: join, enter, buy, edit or
 * remove from contacts. Most entry points check the list row and call the main open, which builds
 * an Entry and calls read. read fetches the book and hands it to render, which may call
 * publication, join or launch. Search rows are tagged in a weak map with the client, account and
 * session they came from, so clicks on rows from an old session are refused. Each async callback
 * checks the stamp it captured before touching the screen, and begin/end use the shared
 * screen.busy flag so only one network action runs at a time.
 */
package cn.ka587.xingling;

import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorldbookPersonalEntry {
    /**
     * Base path for every request made here; Key.path and the contact-removal URL add to it.
     */
    private static final String API = "/api/story-worlds";
    /**
     * Highest price_tokens value accepted; a price outside 0 to 1,000,000 shows an error instead
     * of a buy button.
     */
    private static final int MAX_PRICE = 1_000_000;
    // Search rows remembered with the client, account and session they were fetched for.
    private static final WeakHashMap<JSONObject, Ticket> SEARCH = new WeakHashMap<>();

    /**
     * Returns null when the request failed. Modes other than 1 and 2 get the items back as they
     * are, with no tickets. In modes 1 and 2, each non-null row object is stored with a Ticket, so
     * later clicks can be checked against the client and session it was fetched for.
     */
    static JSONArray searchRows(int mode, NativeApiClient.Response response, String session,
            NativeApiClient api) {
        if (!response.isSuccessful()) return null;
        JSONArray items = response.data.optJSONArray("items");
        if (mode != 1 && mode != 2) return items;
        long account = response.data.optLong("account_id");
        // If the account is missing or the session changed while the request was in flight, the
        // result is null, so in these modes no untagged rows reach the list.
        if (items == null || account <= 0 || !sameSession(api, session)) return null;
        for (int index = 0; index < items.length(); index += 1) {
            JSONObject item = items.optJSONObject(index);
            if (item != null) SEARCH.put(item, new Ticket(api, account, session));
        }
        return items;
    }

    /**
     * Returns true when the click is handled here: a stale or untagged row gets an accessibility
     * announcement, and a recommendation opens the square. Returns false so the caller opens the
     * normal detail page.
     */
    static boolean consumeHomeClick(NativeApiClient api, JSONObject item, View source) {
        Ticket ticket = SEARCH.get(item);
        if (ticket == null || !ticket.valid(api)) {
            source.announceForAccessibility("搜索结果已失效，请重新搜索。");
            return true;
        }
        if (!isRecommendation(item)) return false;
        WorldbookRecommendations.openSquare(source, api, item.optString("id"));
        return true;
    }

    /**
     * Uses the ticket's account and session, so read later rejects a response for any other
     * account. A stale ticket or a recommendation just closes the stage.
     */
    static void openHome(NativeStoryWorld.Screen stage, JSONObject item, Rect origin,
            Runnable back) {
        Ticket ticket = SEARCH.get(item);
        if (ticket == null || !ticket.valid(stage.api) || isRecommendation(item)) {
            stage.close();
            return;
        }
        open(stage, item, origin, back, ticket.account, ticket.session, false, false, null);
    }

    static void open(NativeStoryWorld.Screen stage, JSONObject item, Rect origin, Runnable back) {
        // Account 0 means read accepts any positive account_id the server returns.
        open(stage, item, origin, back, 0, stage.api.worldbookSessionKey(), false, false, null);
    }

    /**
     * contactOnly makes read fail if the book has no contact entry. The caller's back becomes the
     * refresh callback, which enables the remove-from-contacts button and runs after a removal.
     */
    static void openContact(NativeStoryWorld.Screen stage, JSONObject membership, long account,
            String session, Runnable back) {
        open(stage, membership, null, stage::close, account, session, true, false, back);
    }

    /**
     * Drops the click when the account, session or stage is no longer valid. Publishing is mounted
     * only for category 2 rows of kind "created". Category 0 passes no refresh callback, so no
     * remove button appears.
     */
    static void openShelf(NativeStoryWorld.Screen stage, JSONObject item, View source,
            Runnable back, long account, String session, int category) {
        if (account <= 0 || !sameSession(stage.api, session)
                || !stage.current(stage.stamp) || stage.returning || stage.busy) return;
        if (isRecommendation(item)) {
            WorldbookRecommendations.openSquare(source, stage.api, item.optString("id"));
            return;
        }
        Rect origin = new Rect();
        // A source view with no visible area gives a null origin rather than an empty rect.
        open(stage, item, source.getGlobalVisibleRect(origin) && !origin.isEmpty() ? origin : null,
                back, account, session, false,
                category == 2 && "created".equals(item.optString("kind")),
                category == 0 ? null : back);
    }

    static void open(NativeStoryWorld.Screen stage, JSONObject item, Rect origin, Runnable back,
            long account, String session, boolean contactOnly, boolean allowPublish,
            Runnable changed) {
        // Stale, busy or returning stages ignore the call. An unusable key, a recommendation or a
        // changed session shows an error page that keeps only the back action.
        if (!stage.current(stage.stamp) || stage.busy || stage.returning) return;
        Key key = Key.from(item);
        if (key == null || isRecommendation(item) || !sameSession(stage.api, session)) {
            stage.fresh("世界书详情", back);
            stage.error("这条世界书记录已失效，请返回刷新。");
            return;
        }
        new Entry(stage, back, session, contactOnly, allowPublish, changed).read(
                key, item, origin, account, true);
    }

    /**
     * State for one detail page. Its callbacks compare the stamp they captured with the screen's
     * current stamp, so a rebuilt page ignores late responses.
     */
    static final class Entry {
        final NativeStoryWorld.Screen screen;
        final Runnable back;
        final String session;
        final boolean requireContact;
        final boolean publish;
        final Runnable refresh;

        Entry(NativeStoryWorld.Screen source, Runnable back, String session,
                boolean requireContact, boolean publish, Runnable refresh) {
            this.screen = source;
            this.back = back;
            this.session = session;
            this.requireContact = requireContact;
            this.publish = publish;
            this.refresh = refresh;
        }

        /**
         * A changed session also closes the screen; a stale stamp or a returning screen just
         * reports false.
         */
        boolean active(int stamp) {
            if (!screen.current(stamp) || screen.returning) return false;
            if (sameSession(screen.api, session)) return true;
            screen.close();
            return false;
        }

        /**
         * expected > 0 pins the account the server must report. allowMigrate allows one hop to a
         * newer personal version. Example: square book atlas/3 has a contact whose book_id is
         * personal-<32 hex>/1. That key does not match atlas, so read runs again for the personal
         * key with allowMigrate false. On that second pass a missing contact is an error.
         */
        void read(Key key, JSONObject listed, Rect origin, long expected, boolean allowMigrate) {
            if (!sameSession(screen.api, session)) {
                screen.close();
                return;
            }
            screen.fresh("世界书详情", back);
            // The stamp is read after fresh() resets the screen, so responses for any earlier page
            // fail active().
            int stamp = screen.stamp;
            screen.busy = true;
            screen.loading(screen.body, "正在读取世界书…");
            Runnable retry = () -> read(key, listed, null, expected, allowMigrate);
            screen.api.get(key.path(), response -> {
                if (!active(stamp)) return;
                // busy is cleared before validation so the retry button in fail() can run.
                screen.busy = false;
                JSONObject book = response.data.optJSONObject("book");
                long account = response.data.optLong("account_id");
                // A success with no account, or with an account other than the expected one, is
                // treated as a failure.
                if (!response.isSuccessful() || account <= 0
                        || (expected > 0 && account != expected) || !key.matches(book)) {
                    fail(stamp, response.message("未能读取世界书，请重试。"), retry);
                    return;
                }
                JSONObject membership = book.optJSONObject("contact");
                if (key.author == 0) {
                    // The contact entry may point at a newer personal version of this book.
                    Key actual = Key.member(membership);
                    if (actual != null && !actual.matches(book)) {
                        if (allowMigrate) read(actual, null, origin, account, false);
                        else fail(stamp, "个人世界书已有新版本，请重试。", retry);
                        return;
                    }
                    // Contact mode and the post-migration pass both require a contact entry.
                    if ((requireContact || !allowMigrate) && membership == null) {
                        fail(stamp, "这本世界书不在通讯录中，请返回刷新。", retry);
                        return;
                    }
                }
                if (listed != null) WorldbookCoverArt.retainListed(book, listed);
                render(key, book, origin, account, membership);
            });
        }

        /**
         * Replaces the body with the error and a focused retry button. The retry runs only if this
         * page is still active and idle.
         */
        void fail(int stamp, String message, Runnable retry) {
            screen.body.removeAllViews();
            screen.error(message);
            action("重试", false, () -> {
                if (active(stamp) && !screen.busy) retry.run();
            }).requestFocus();
        }

        /**
         * Publications go to publication(). A personal book without a contact gets a join preview.
         * A contact either enters directly or first joins again when its entry is in the legacy
         * form. The cast, edit and remove sections then follow.
         */
        void render(Key key, JSONObject book, Rect origin, long account, JSONObject membership) {
            screen.renderPersonalHero(book, origin, back);
            int stamp = screen.stamp;
            Runnable reload = () -> read(key, null, null, account, true);
            if (key.author != 0) {
                publication(stamp, key, book, account, reload);
            } else if (membership == null) {
                if (!book.optBoolean("archived")) {
                    Button add = action("加入个人世界书", true, null);
                    add.setTag("story-join-personal");
                    add.setOnClickListener(v -> join(stamp, key, account, add, false));
                }
                note("这里只预览，不创建存档。加入个人世界书后，开场才建立进度。");
            } else {
                Key active = Key.member(membership);
                // A legacy entry has no personal key yet, so entering calls join with open set,
                // which creates the personal copy and then launches it.
                boolean legacy = key.legacy(membership);
                if (active == null && !legacy) {
                    screen.error("个人世界书状态暂不可用，请返回刷新。");
                } else {
                    Button enter = action("进入个人世界书", true, null);
                    enter.setTag("story-open-personal");
                    enter.setOnClickListener(v -> {
                        if (legacy) join(stamp, key, account, enter, true);
                        else launch(stamp, active, account, enter, reload);
                    });
                }
                note("所有入口共用同一份进度，不影响普通聊天。角色可在私有编辑中更换，无须绑定人设。");
            }
            if (NativeStoryWorld.array(book, "reviewed_cast").length() > 0) {
                LinearLayout cast = screen.section();
                screen.renderPersonalCast(cast, book);
                screen.gap(screen.body, cast, 10);
            }
            // Editing is offered only for a personal book in the contacts whose id and version
            // still match the key.
            if (key.author == 0 && membership != null && book.optBoolean("editable") && key.matches(book)) {
                action("编辑私有世界书", false, () -> {
                    if (!active(stamp) || screen.busy) return;
                    WorldbookEditionEditor.open(screen.a, screen.api, book, account, false,
                            () -> { if (active(stamp)) reload.run(); });
                });
                if (publish) HomeWorldbookShelf.mountPersonalPublication(
                        screen, book, account, session);
            }
            // Removal needs a personal book, a refresh callback and an existing contact.
            if (key.author != 0 || refresh == null || membership == null) return;
            Button leave = action("从通讯录移出", false, null);
            leave.setOnClickListener(v -> {
                if (!active(stamp) || screen.busy) return;
                screen.confirm("移出通讯录？", "不会删除进度或购买记录。重新加入可恢复已保存的私有修改。",
                        "移出", () -> {
                    if (!begin(stamp, leave, "正在从通讯录移出…")) return;
                    // The id is URL-encoded; the version and account go in the path and query.
                    screen.api.delete(API + "/private-library/"
                            + Uri.encode(key.id) + "/" + key.version
                            + "?account_id=" + account, response -> {
                        if (!end(stamp, leave)) return;
                        if (!ok(response, account)) {
                            screen.error(response.message("未能移出通讯录，请重试。"));
                            return;
                        }
                        changed();
                        screen.toast("已从通讯录移出");
                        back.run();
                        // Skipped when refresh is the same runnable as back, so it does not run
                        // twice.
                        if (refresh != back) refresh.run();
                    });
                });
            });
        }

        /**
         * saved, owned and playable must all be booleans, saved must equal playable, and saved
         * must imply owned. For example, saved=true with owned=false shows the error and a refresh
         * button.
         */
        void publication(int stamp, Key key, JSONObject publication, long account, Runnable reload) {
            Object saved = publication.opt("saved");
            Object owned = publication.opt("owned");
            Object playable = publication.opt("playable");
            if (!(saved instanceof Boolean) || !(owned instanceof Boolean)
                    || !(playable instanceof Boolean) || !saved.equals(playable)
                    || ((Boolean) saved && !(Boolean) owned)) {
                screen.error("购买状态暂不可用，请刷新详情后重试。");
                action("刷新详情", false, () -> { if (active(stamp) && !screen.busy) reload.run(); });
                return;
            }
            if ((Boolean) saved) {
                Button open = action("进入个人世界书", true, null);
                open.setTag("story-open-personal");
                open.setOnClickListener(v -> launch(stamp, key, account, open, reload));
                return;
            }
            // A missing price defaults to -1, so it fails the range check.
            int price = publication.optInt("price_tokens", -1);
            if (price < 0 || price > MAX_PRICE) {
                screen.error("此作品的售价暂不可用。");
                return;
            }
            String priceText = price + " 星灵币";
            // Example: price 120, not owned gives "购买并加入个人世界书 · 120 星灵币" and a confirm dialog.
            // Owned books rejoin without a charge or a dialog.
            String label = (Boolean) owned
                    ? "重新加入个人世界书（不扣费）"
                    : price == 0 ? "加入个人世界书" : "购买并加入个人世界书 · " + priceText;
            Button save = action(label, true, null);
            save.setTag("worldbook-public-primary");
            save.setOnClickListener(v -> {
                if (!active(stamp) || screen.busy) return;
                Runnable commit = () -> {
                    if (!begin(stamp, save, "正在加入个人世界书…")) return;
                    // The displayed price is sent as expected_price_tokens. A 409 reply reloads
                    // the details instead of showing an error.
                    screen.api.post(key.path() + "/save", NativeStoryWorld.json(
                            "account_id", account, "expected_price_tokens", price), response -> {
                        if (!end(stamp, save)) return;
                        if (!ok(response, account)) {
                            if (response.status == 409) reload.run();
                            else screen.error(response.message("未能加入个人世界书，请重试。"));
                            return;
                        }
                        changed();
                        screen.toast("已加入个人世界书");
                        reload.run();
                    });
                };
                // Paid books that are not owned yet need an explicit confirmation first.
                if (price == 0 || (boolean) owned) commit.run();
                else screen.confirm("确认购买世界书", "《" + publication.optString("title")
                        + "》需要 " + priceText + "。购买仅加入这本世界书，不会购买角色卡。",
                        "确认支付", commit);
            });
        }

        /**
         * The reply must hold a book whose contact entry gives a personal key matching that same
         * book. With open set, the session launches at once and its reload re-reads the new key.
         * Otherwise a toast shows and the page re-reads with allowMigrate false.
         */
        void join(int stamp, Key key, long account, Button button, boolean open) {
            if (!begin(stamp, button, "正在加入个人世界书…")) return;
            screen.api.post(key.path() + "/contacts", NativeStoryWorld.json(
                    "account_id", account), response -> {
                if (!end(stamp, button)) return;
                JSONObject book = response.data.optJSONObject("book");
                Key member = Key.member(book == null ? null : book.optJSONObject("contact"));
                if (!ok(response, account) || member == null || !member.matches(book)) {
                    screen.error(response.message("未能加入个人世界书，请重试。"));
                    return;
                }
                changed();
                if (open) launch(stamp, member, account, button,
                        () -> read(member, null, null, account, true));
                else {
                    screen.toast("已加入个人世界书");
                    read(member, null, null, account, false);
                }
            });
        }

        /**
         * Two reply forms are accepted. Legacy: a persona_id of "worldbook-" plus 32 hex digits,
         * with no run id. Newer: a 32-hex run id plus a thread id of 1 to 180 letters, digits, '_'
         * or '-', not starting with any of the three reserved prefixes. Anything else is reported
         * as unavailable.
         */
        void launch(int stamp, Key key, long account, Button button, Runnable reload) {
            if (!begin(stamp, button, "正在准备剧情会话…")) return;
            screen.api.post(key.path() + "/chat", NativeStoryWorld.json(
                    "account_id", account, "resume_legacy", true), response -> {
                if (!end(stamp, button)) return;
                String threadId = response.data.optString("persona_id");
                String runId = response.data.optString("resume_run_id", "");
                boolean legacy = threadId.matches("worldbook-[a-f0-9]{32}") && runId.isEmpty();
                boolean v7 = runId.matches("[a-f0-9]{32}")
                        && threadId.matches("[A-Za-z0-9_-]{1,180}")
                        && !threadId.startsWith("worldbook-")
                        && !threadId.startsWith("wb-stage-")
                        && !threadId.startsWith("__qq_scope_");
                if (!ok(response, account) || (!legacy && !v7)) {
                    screen.error(response.message("剧情会话暂时不可用，请重试。"));
                    return;
                }
                screen.openStandalone(threadId, runId, reload);
            });
        }

        /**
         * Adds a button of at least 48dp height to the body with an 8 gap and returns it so the
         * caller can tag it or set a listener.
         */
        Button action(String label, boolean primary, Runnable action) {
            Button button = NativeStoryWorld.button(
                    screen.a, screen.p, label, primary, action);
            button.setMinHeight(NativeStoryWorld.dp(screen.a, 48));
            screen.gap(screen.body, button, 8);
            return button;
        }

        void note(String text) {
            LinearLayout layout = screen.section();
            screen.copy(layout, text, 13);
            screen.gap(screen.body, layout, 10);
        }

        void changed() {
            WorldbookContactPane.changed();
        }

        /**
         * Refuses when the page is stale or already busy. Otherwise it marks the screen busy,
         * disables the button and shows the message in the error line as progress.
         */
        boolean begin(int stamp, Button button, String message) {
            if (!active(stamp) || screen.busy) return false;
            screen.busy = true;
            button.setEnabled(false);
            screen.error(message);
            return true;
        }

        /**
         * Returns false when the page has moved on, so the caller drops the response. Otherwise it
         * clears busy, re-enables the button and empties the status line.
         */
        boolean end(int stamp, Button button) {
            if (!active(stamp)) return false;
            screen.busy = false;
            button.setEnabled(true);
            screen.error("");
            return true;
        }

        /**
         * Success also requires that the reply names the same account the request was sent for.
         */
        boolean ok(NativeApiClient.Response response, long account) {
            return response.isSuccessful() && response.data.optLong("account_id") == account;
        }
    }

    /**
     * author is 0 for personal or square books and positive for an author's publication; the two
     * use different paths.
     */
    static final class Key {
        final long author;
        final String id;
        final int version;

        private Key(long author, String id, int version) {
            this.author = author;
            this.id = id;
            this.version = version;
        }

        /**
         * A publication without a positive author_id gives null; other kinds get author 0.
         */
        static Key from(JSONObject item) {
            if (item == null) return null;
            boolean publication = "publication".equals(item.optString("kind"));
            long author = publication ? item.optLong("author_id", -1) : 0;
            return publication && author <= 0 ? null : make(
                    author, item.optString("id"), item.optInt("version"));
        }

        /**
         * Only ids of the form personal-<32 hex> count as a personal membership.
         */
        static Key member(JSONObject membership) {
            if (membership == null) return null;
            String id = membership.optString("book_id");
            return id.matches("personal-[a-f0-9]{32}")
                    ? make(0, id, membership.optInt("version")) : null;
        }

        /**
         * The version must be positive and the id 1 to 64 lowercase characters starting with a
         * letter or digit; a personal-<32 hex> id is 41 characters.
         */
        static Key make(long author, String id, int version) {
            return version > 0 && id.matches("[a-z0-9][a-z0-9_-]{0,63}")
                    ? new Key(author, id, version) : null;
        }

        /**
         * With author 0 the author_id check is skipped; only id and version must match.
         */
        boolean matches(JSONObject book) {
            return book != null && id.equals(book.optString("id"))
                    && version == book.optInt("version")
                    && (author == 0 || author == book.optLong("author_id"));
        }

        /**
         * Example: Key(0,"atlas",3) gives /api/story-worlds/books/atlas/3, and Key(42,"atlas",3)
         * gives /api/story-worlds/authors/42/publications/atlas/3.
         */
        String path() {
            return API + (author == 0 ? "/books/"
                    : "/authors/" + author + "/publications/") + Uri.encode(id)
                    + "/" + version;
        }

        /**
         * Matches a contact entry with an empty book_id and version 0 whose square source points
         * at this non-personal key's id and version.
         */
        boolean legacy(JSONObject membership) {
            return author == 0 && !id.startsWith("personal-") && membership != null
                    && "".equals(membership.opt("book_id"))
                    && membership.optInt("version", -1) == 0
                    && "square".equals(membership.optString("source"))
                    && membership.optLong("source_author", -1) == 0
                    && id.equals(membership.optString("source_id"))
                    && version == membership.optInt("source_version");
        }
    }

    private static boolean sameSession(NativeApiClient api, String session) {
        return WorldbookNativeUi.sameSession(api, session);
    }

    private static boolean isRecommendation(JSONObject item) {
        return item != null && "recommendation".equals(item.optString("kind"));
    }

    /**
     * Saved per search row; valid only for the same client instance and while its session is still
     * current.
     */
    private static final class Ticket {
        final NativeApiClient api;
        final long account;
        final String session;

        Ticket(NativeApiClient api, long account, String session) {
            this.api = api;
            this.account = account;
            this.session = session;
        }

        boolean valid(NativeApiClient current) {
            return api == current && sameSession(current, session);
        }
    }

    private WorldbookPersonalEntry() {
    }
}
