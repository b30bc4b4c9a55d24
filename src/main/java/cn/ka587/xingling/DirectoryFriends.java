/*
 * Shows the signed-in user's mutual-follow friends as a scrollable list of cards, fetched page by
 * page from the relationships endpoint. Each load bumps a generation counter, and every
 * asynchronous response is dropped unless it still matches, so invalidate, reset or a newer load
 * silently cancels older requests. Searches go to the server first; if the server rejects or
 * ignores the query, the code switches to fetching plain pages and filtering names locally,
 * scanning up to a small page budget per load. Only one status note and one footer button live in
 * the list at a time.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

final class DirectoryFriends {
    private static final String FRIENDS =
            "/api/mobile/community/relationships?kind=friends&limit=10&before=";
    /**
     * Pages fetched per load in local-filter mode: a load starting with budget 4 can request pages
     * 4, 3, 2 and 1 before stopping.
     */
    private static final int LEGACY_SCAN_LIMIT = 4;

    private final Context context;
    private final NativeApiClient api;
    private final CreatorTheme t;
    final ScrollView scroll;
    private final LinearLayout list;
    /**
     * Friend ids already rendered, so overlapping pages never add a card twice; rows without an id
     * all read as 0 and share one slot.
     */
    private final HashSet<Integer> shown = new HashSet<>();
    private View status;
    private View footer;
    private boolean loading;
    private boolean firstStale = true;
    /**
     * Request token; callbacks compare their captured value to this and return when it has moved
     * on.
     */
    private int generation;
    /**
     * Starts 30 seconds in the past so the age check in ensureFresh passes on the very first call.
     */
    private long firstFetchedAt = -30_000L;
    private String query = "";
    private boolean legacySearch;

    DirectoryFriends(Context context, NativeApiClient api, CreatorTheme t) {
        this.context = context;
        this.api = api;
        this.t = t;
        scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        LinearLayout stack = DirectoryUi.column(context);
        stack.setPaddingRelative(CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 4),
                CreatorGlass.dp(context, 14), CreatorGlass.dp(context, 12));
        stack.addView(note("只有互相关注的用户才会出现在这里。"));
        list = DirectoryUi.column(context);
        stack.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(stack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reloads only while visible, and only when the first page is marked stale or is at least 30
     * seconds old.
     */
    void ensureFresh() {
        if (scroll.isShown() && (firstStale || SystemClock.elapsedRealtime() - firstFetchedAt >= 30_000)) {
            load(0);
        }
    }

    /**
     * Unlike reset, keeps the query, search mode and timestamp, and shows a searching note when
     * visible.
     */
    void invalidate() {
        generation++;
        loading = false;
        firstStale = true;
        clearRows();
        if (scroll.isShown()) describe("正在搜索好友…");
    }

    /**
     * Returns to the initial state without adding any status note; used when the server asks for
     * authentication.
     */
    void reset() {
        generation++;
        loading = false;
        firstStale = true;
        firstFetchedAt = -30_000L;
        query = "";
        legacySearch = false;
        clearRows();
    }

    private void clearRows() {
        list.removeAllViews();
        shown.clear();
        status = null;
        footer = null;
        scroll.scrollTo(0, 0);
    }

    void setQuery(String raw) {
        // An unchanged query is skipped only while the first page is fresh, so re-entering the
        // same text after invalidation still reloads.
        if (!firstStale && query.equals(raw)) return;
        query = raw;
        // Each new query tries server-side search again before falling back.
        legacySearch = false;
        // A changed query invalidates every fetched page, not only the first.
        invalidate();
        if (scroll.isShown()) load(0);
    }

    private void load(long before) {
        // The loading flag blocks overlapping loads; invalidate and reset clear it, and the
        // generation bump keeps the abandoned response from landing.
        if (loading || api == null) return;
        loading = true;
        int requestId = ++generation;
        // A cursor of 0 means the first page, which replaces the list; any other cursor appends to
        // the rows already shown.
        if (before == 0) clearRows();
        clearFooter();
        describe(query.isEmpty() ? "正在加载好友…" : "正在搜索好友…");
        fetch(requestId, before, before, legacySearch, LEGACY_SCAN_LIMIT);
    }

    /**
     * scanStart is the cursor this load began at and scanBefore the page being requested now; they
     * differ only while local filtering auto-scans forward.
     */
    private void fetch(int requestId, long scanStart, long scanBefore,
                       boolean forceLocal, int pagesLeft) {
        // Captures the query so a later setQuery cannot change how this response is matched.
        String requestQuery = query;
        String endpoint = FRIENDS + scanBefore
                + (forceLocal || requestQuery.isEmpty() ? "" : "&q=" + Uri.encode(requestQuery));
        api.get(endpoint, response -> {
            if (requestId != generation) return;
            if (response != null && response.authenticationRequired) {
                reset();
                return;
            }
            RelationshipSlice page = CreatorCatalog.good(response)
                    ? RelationshipSlice.read(response.data, scanBefore) : null;
            // Remote search counts as unsupported on HTTP 400 or 422, or on a parsed page whose
            // friend_search flag is missing or false.
            boolean unknownRemoteQuery = !requestQuery.isEmpty() && !forceLocal
                    && ((response != null && (response.status == 400 || response.status == 422))
                    || (page != null && !response.data.optBoolean("friend_search")));
            if (unknownRemoteQuery) {
                // The server rejected or ignored the query; from now on fetch
                // plain pages and filter them locally.
                legacySearch = true;
                // Retries the same cursor with the same budget, so the rejected request does not
                // use up a page.
                fetch(requestId, scanStart, scanBefore, true, pagesLeft);
                return;
            }
            if (page == null) {
                loading = false;
                describe("");
                footer(requestQuery.isEmpty() ? "好友加载失败，点击重试" : "好友搜索失败，点击重试",
                        () -> load(scanBefore));
                return;
            }
            int before = shown.size();
            // Locale.ROOT keeps case folding independent of the device language when matching
            // names.
            String lowerQuery = requestQuery.toLowerCase(java.util.Locale.ROOT);
            describe("");
            for (JSONObject friend : page.rows) {
                // Rows the server returns that are not mutual are skipped in both modes.
                if (!RelationshipSlice.mutual(friend)) continue;
                int id = friend.optInt("id");
                if (forceLocal
                        && !displayName(friend).toLowerCase(java.util.Locale.ROOT).contains(lowerQuery)) {
                    continue;
                }
                if (shown.add(id)) addFriend(friend);
            }
            // Local filtering found no new match on this page; scan the next
            // page automatically while the page budget allows.
            if (forceLocal && shown.size() == before && page.next > 0 && pagesLeft > 1) {
                describe("正在搜索好友…");
                fetch(requestId, scanStart, page.next, true, pagesLeft - 1);
                return;
            }
            loading = false;
            // Refreshes the freshness timestamp when the scan began at the first page or the first
            // page had never been loaded successfully.
            if (scanStart == 0 || firstStale) {
                firstFetchedAt = SystemClock.elapsedRealtime();
                firstStale = false;
            }
            // The empty-state message differs by whether a query is active and whether more pages
            // remain to check.
            if (shown.isEmpty()) {
                if (!requestQuery.isEmpty()) {
                    describe(page.next > 0 ? "已检查一批好友，可继续搜索。" : "没有找到匹配的互关好友。");
                } else {
                    describe(page.next > 0 ? "这一批没有可显示的好友。" : "还没有互相关注的好友。");
                }
            }
            if (page.next > 0) {
                // Copies the page into a local so the footer lambda captures the cursor of this
                // response.
                RelationshipSlice next = page;
                footer(forceLocal ? "继续搜索好友" : "加载下一批好友",
                        () -> load(next.next));
            }
        });
    }

    private void describe(String text) {
        // Keeps at most one status note by removing the previous one; empty text just clears it.
        if (status != null) {
            list.removeView(status);
            status = null;
        }
        if (!text.isEmpty()) {
            status = note(text);
            list.addView(status);
        }
    }

    private static String displayName(JSONObject friend) {
        return friend.optString("name", "").trim();
    }

    private TextView note(String text) {
        TextView view = CreatorGlass.label(context, text, 14, t.muted, false);
        view.setPaddingRelative(CreatorGlass.dp(context, 8), CreatorGlass.dp(context, 12),
                CreatorGlass.dp(context, 8), CreatorGlass.dp(context, 12));
        // A polite live region lets accessibility services announce loading and empty-state
        // messages as they change.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }

    private void clearFooter() {
        if (footer != null) {
            list.removeView(footer);
            footer = null;
        }
    }

    /**
     * Replaces any existing footer so only one retry or next-page button exists.
     */
    private void footer(String label, Runnable action) {
        clearFooter();
        footer = DirectoryUi.button(context, label, t, false, action);
        addCard(footer);
    }

    private void addCard(View child) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = CreatorGlass.dp(context, 8);
        list.addView(child, p);
    }

    private void open(int id, boolean chat) {
        // After the profile or chat closes, forces a first-page reload (for example, to pick up
        // unread counts) unless the list was invalidated meanwhile.
        int opened = generation;
        NativeCreatorCommunity.openContactFriend(context, api, id, chat, () -> {
            if (opened != generation) return;
            firstStale = true;
            ensureFresh();
        });
    }

    private void addFriend(JSONObject friend) {
        int id = friend.optInt("id");
        String name = displayName(friend);
        // Blank names fall back to a generic label, and an empty bio falls back to the
        // mutual-follow caption.
        if (name.isEmpty()) name = "好友";
        LinearLayout card = new LinearLayout(context);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPaddingRelative(CreatorGlass.dp(context, 5), CreatorGlass.dp(context, 4),
                CreatorGlass.dp(context, 8), CreatorGlass.dp(context, 4));
        card.setBackground(t.panel(context, 18));

        LinearLayout body = new LinearLayout(context);
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setMinimumHeight(CreatorGlass.dp(context, 52));
        body.setPaddingRelative(CreatorGlass.dp(context, 6), CreatorGlass.dp(context, 5),
                CreatorGlass.dp(context, 6), CreatorGlass.dp(context, 5));
        FriendAvatar.add(body, api, name, friend.optString("avatar"), t);
        LinearLayout text = DirectoryUi.column(context);
        TextView title = CreatorGlass.label(context, name, 15, t.ink, true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        String bio = friend.optString("bio").trim();
        TextView sub = CreatorGlass.label(context, bio.isEmpty() ? "互相关注" : bio, 13, t.muted, false);
        sub.setMaxLines(2);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(sub);
        // Zero width with weight 1 lets the text column take the leftover space, so long names
        // ellipsize before the unread badge.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(CreatorGlass.dp(context, 8));
        body.addView(text, textParams);
        TextView unread = CreatorInboxEntry.badge(context);
        CreatorInboxEntry.count(unread, friend.optInt("unread"));
        body.addView(unread);
        body.setContentDescription("查看" + name + "的主页");
        // Tapping the body opens the profile; the separate button below opens a private chat.
        CreatorGlass.touch(body, false, () -> open(id, false));
        card.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView messageButton = DirectoryUi.button(context, "私信", t, false, () -> open(id, true));
        messageButton.setContentDescription("给" + name + "发私信");
        card.addView(messageButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addCard(card);
    }
}
