/*
 * Builds a scrollable list of the signed-in user's world books from the contacts endpoint. The
 * list has a status line, a button that opens the catalog, a column of book rows, and a tail
 * column that holds the retry or load-more button. Callers drive it through setQuery: a session
 * change resets everything, a query change invalidates, and a reload runs when nothing is loaded,
 * the shared change counter has moved, or 15 seconds have passed. load fetches one page, drops
 * stale responses by comparing a generation number, and appends books not yet shown. Row actions
 * report back through updated, which bumps the counter and reloads when the pane is visible.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorldbookContactPane {
    private static final String API = "/api/story-worlds/contacts";
    /**
     * Process-wide counter bumped by changed(), so every pane can notice world book edits made
     * anywhere by comparing it with observed.
     */
    private static int changes;
    private final Context context;
    private final NativeApiClient api;
    private final CreatorTheme theme;
    final ScrollView scroll;
    private final LinearLayout body;
    private final TextView status;
    private final LinearLayout rows;
    private final LinearLayout tail;
    /**
     * Keys of the form id/version for rows already shown, so a book that repeats across pages gets
     * only one row.
     */
    private final HashSet<String> displayed = new HashSet<>();
    private String session = "";
    private String query = "";
    /**
     * Incremented by each load and invalidate, and a response is applied only while its captured
     * value still matches.
     */
    private int generation;
    /**
     * Value of changes at the last successful load; it starts at -1 so it differs from the
     * counter's initial 0 until a load succeeds.
     */
    private int observed = -1;
    /**
     * Account id from the first good response; later pages that report another account are treated
     * as errors.
     */
    private long account;
    /**
     * elapsedRealtime of the last successful load, where 0 means nothing is loaded.
     */
    private long loadedAt;
    private boolean loading;

    WorldbookContactPane(Context context, NativeApiClient api, CreatorTheme theme) {
        this.context = context;
        this.api = api;
        this.theme = theme;
        scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        body = DirectoryUi.column(context);
        body.setPaddingRelative(
                CreatorGlass.dp(context, 12),
                CreatorGlass.dp(context, 8),
                CreatorGlass.dp(context, 12),
                CreatorGlass.dp(context, 18));
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        status = CreatorGlass.label(context, "", 14, theme.ink, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(body, status, 0);
        add(body, DirectoryUi.button(this.context, "创建或管理世界书", theme,
                false, () -> NativeStoryWorld.openCatalog(this.context, api, true)), 5);
        rows = DirectoryUi.column(context);
        tail = DirectoryUi.column(context);
        add(body, rows, 5);
        add(body, tail, 8);
    }

    static void changed( ) {
        changes++;
    }

    void openSquare( ) {
        NativeStoryWorld.openCatalog(context, api, false);
    }

    /**
     * Raising generation orphans any request in flight, and clearing loading and loadedAt lets the
     * next setQuery start a fresh load.
     */
    void invalidate( ) {
        generation++;
        loading = false;
        loadedAt = 0;
    }

    void reset( ) {
        session = "";
        account = 0;
        query = "";
        invalidate();
        clear();
    }

    void setQuery(String query) {
        // The client's current session, where an empty string means signed out.
        String current = api.personaImportSession();
        if (current.isEmpty()) {
            reset();
            status.setText("登录后可查看通讯录里的世界书。");
            return;
        }
        if (!current.equals(session)) {
            reset();
            session = current;
        }
        // A new query restarts paging, and the old rows are cleared when load runs with an empty
        // cursor.
        if (!query.equals(this.query)) {
            invalidate();
            this.query = query;
        }
        // Stays true only while the request for the current generation is pending.
        if (loading) {
            return;
        }
        // Reload when never loaded, when books changed elsewhere, or after 15 seconds.
        if (loadedAt == 0 || observed != changes
                || SystemClock.elapsedRealtime() - loadedAt > 15_000) {
            load("");
        }
    }

    private void clear( ) {
        rows.removeAllViews();
        tail.removeAllViews();
        displayed.clear();
        status.setText("");
        scroll.scrollTo(0, 0);
    }

    private void load(String cursor) {
        if (loading) {
            return;
        }
        // An empty cursor means the first page, so everything is cleared; for later pages the
        // existing rows stay and only the tail buttons are removed.
        if (cursor.isEmpty()) {
            clear();
        } else {
            tail.removeAllViews();
        }
        int requested = ++generation;
        // Captured before the request, so an edit made while it is pending leaves observed behind
        // and causes another reload.
        int changes = WorldbookContactPane.changes;
        String session = this.session;
        loading = true;
        status.setText("正在读取世界书…");
        api.get(API + "?q=" + Uri.encode(query) + "&cursor=" + Uri.encode(cursor), response -> {
            // Ignore responses to requests that were superseded.
            if (requested != generation) {
                return;
            }
            loading = false;
            // If the session changed while the request was out, the result belongs to another
            // login and the pane is wiped.
            if (!session.equals(api.personaImportSession())) {
                reset();
                return;
            }
            long accountId = response.data.optLong("account_id");
            JSONArray items = response.isSuccessful()
                    ? response.data.optJSONArray("items")
                    : null;
            // A failed response, a missing account, or an account that differs from the one
            // earlier pages came from shows an error and a retry for the same cursor.
            if (items == null || accountId <= 0
                    || account != 0 && account != accountId) {
                status.setText(response.message("未能读取世界书，请重试。"));
                add(tail, DirectoryUi.button(context, "重试", theme, false,
                        () -> load(cursor)), 0);
                return;
            }
            account = accountId;
            loadedAt = SystemClock.elapsedRealtime();
            observed = changes;
            for (int i = 0; i < items.length(); i++) {
                JSONObject book = items.optJSONObject(i);
                if (book == null || book.optInt("version") < 1
                        || book.optString("id").isEmpty()) {
                    continue;
                }
                // For example, book "abc" at version 3 gives "abc/3", so the same book at a new
                // version gets its own row.
                String key = book.optString("id") + '/' + book.optInt("version");
                if (displayed.add(key)) {
                    addBook(book);
                }
            }
            // Uses the server's total when present, otherwise the number of distinct rows shown.
            status.setText(displayed.isEmpty()
                    ? (query.isEmpty() ? "还没有世界书。可以去广场添加，或创建一本自己的世界书。"
                    : "没有找到符合条件的世界书。")
                    : "共 " + response.data.optInt("total", displayed.size())
                    + " 本 · 编辑仅影响自己的副本");
            String next = response.data.optString("cursor");
            // A cursor equal to the one just requested is not offered, so a server that echoes the
            // cursor cannot produce an endless chain of load-more buttons.
            if (!next.isEmpty() && !next.equals(cursor)) {
                add(tail, DirectoryUi.button(context, "加载更多", theme, false,
                        () -> load(next)), 0);
            }
        });
    }

    /**
     * Callback from row actions: it marks books changed for all panes and reloads now only if this
     * pane is on screen; otherwise the next setQuery reloads because loadedAt is 0.
     */
    private void updated( ) {
        changed();
        invalidate();
        if (scroll.isShown()) {
            setQuery(query);
        }
    }

    private void addBook(JSONObject book) {
        JSONObject contact = book.optJSONObject("contact");
        // Books without a contact object get no row.
        if (contact == null) {
            return;
        }
        String title = book.optString("title", "世界书");
        String source = "created".equals(contact.optString("source"))
                ? "自建"
                : contact.optBoolean("purchased")
                        ? "来自广场 · 已购买"
                        : "来自广场";
        int castCount = book.optInt("cast_count");
        Button row = DirectoryUi.button(context, title + '\n' + source
                        + " · " + castCount + " 位角色", theme, false,
                () -> {
                    // Opens the actions only while the pane's session still matches the client's,
                    // so an old row does nothing after a sign-out or account switch.
                    if (session.equals(api.personaImportSession())) {
                        WorldbookContactActions.open(context, api, book, account, this::updated);
                    }
                });
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.setPaddingRelative(CreatorGlass.dp(context, 14),
                CreatorGlass.dp(context, 10), CreatorGlass.dp(context, 14),
                CreatorGlass.dp(context, 10));
        row.setContentDescription(title + "，" + source
                + "，" + castCount + " 位角色，查看世界书");
        add(rows, row, 8);
    }

    private void add(LinearLayout layout, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = CreatorGlass.dp(context, topDp);
        layout.addView(child, params);
    }

    /**
     * Lets other code take the same counter that changed() bumps and compare stamps.
     */
    static int worldbookChangeStamp( ) {
        return changes;
    }
}
