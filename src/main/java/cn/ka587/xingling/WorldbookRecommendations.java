/*
 * Builds horizontal shelves of world-book recommendations and a detail panel for a single
 * recommendation. Each entry point creates a Shelf and registers it as an attach listener. The
 * shelf then loads when attached if it has never rendered, its data is older than TTL, or the
 * session key changed. Shelves without a listing share one cached Feed per API client and session,
 * so shelves that load at the same time wait on a single request. Related shelves request their
 * own listing instead. A card tap opens a Detail panel that fetches the item and offers saving,
 * playing or a cast member's role card; it ignores any reply that arrives after the panel closed
 * or the session changed.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Horizontal world-book recommendation shelves and their detail panel. */
final class WorldbookRecommendations {
    /**
     * Base path for every request here. fetch adds a listing_id query for related shelves, and
     * Detail adds an encoded id, optionally followed by /save or /chat.
     */
    private static final String BASE = "/api/story-worlds/recommendations";
    /**
     * Freshness window in milliseconds, measured with SystemClock.elapsedRealtime. It governs both
     * reloads on attach and the shared feed cache, so a shelf reattached 46 seconds after
     * rendering fetches again.
     */
    private static final long TTL = 45_000;
    /**
     * Cap on how many response items are read. With 20 items, only the first 12 are examined, and
     * any of those lacking an id are skipped, so fewer may show.
     */
    private static final int MAX_CARDS = 12;
    /**
     * Holds one shared feed per API client, keyed weakly so an entry can go away with its client.
     * Only shelves with listing 0 use it.
     */
    private static final WeakHashMap<NativeApiClient, Feed> feeds = new WeakHashMap<>();

    private WorldbookRecommendations() {}

    /**
     * Opens the detail panel without a community host, so tapping a cast row falls through to the
     * MainActivity branch in role.
     */
    static void plazaOpen(View anchor, NativeApiClient api, String listingId) {
        open(anchor, api, null, listingId);
    }

    static void openSquare(View anchor, NativeApiClient api, String listingId) {
        open(anchor, api, null, listingId);
    }

    /**
     * Discover, plaza and community shelves use listing 0, so they read the shared feed and show a
     * message rather than hiding when empty or signed out.
     */
    static void discover(LinearLayout parent, NativeApiClient api) {
        mount(parent, api, null, 0, "世界书精选", false);
    }

    static void plaza(LinearLayout parent, NativeApiClient api) {
        mount(parent, api, null, 0, "世界书轮播", false);
    }

    static void community(LinearLayout parent, NativeCreatorCommunity host, NativeApiClient api) {
        mount(parent, api, host, 0, "世界书轮播", false);
    }

    /**
     * Related shelves fetch per listing and hide when empty or signed out; a non-positive id
     * mounts nothing.
     */
    static void related(LinearLayout parent, NativeCreatorCommunity host, NativeApiClient api, int listingId) {
        if (listingId > 0) {
            mount(parent, api, host, listingId, "关联世界书", true);
        }
    }

    /** Inserts a compact shelf right below the anchor, only when the anchor sits in a vertical LinearLayout. */
    static void homeEntry(NativeMarketplaceView.Screen host, LinearLayout anchor) {
        if (!(anchor.getParent() instanceof LinearLayout homeBody) || homeBody.getOrientation() != LinearLayout.VERTICAL) {
            return;
        }
        // Compact mode with no host and listing 0, so this shelf also reads the shared feed.
        Shelf shelf = new Shelf(anchor.getContext(), host.api, null, 0, "世界书精选", false, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = WorldbookNativeUi.dp(anchor.getContext(), 6);
        // The listener is registered before insertion, so adding the root to an attached layout
        // already triggers the first load.
        observe(shelf);
        // Index plus one places the shelf directly after the anchor among its siblings.
        homeBody.addView(shelf.root, homeBody.indexOfChild(anchor) + 1, params);
    }

    private static void mount(LinearLayout parent, NativeApiClient api, NativeCreatorCommunity host, int listingId, String title, boolean hideEmpty) {
        // Without an activity, no shelf is created at all.
        if (WorldbookNativeUi.activity(parent.getContext()) == null) return;
        Shelf shelf = new Shelf(parent.getContext(), api, host, listingId, title, hideEmpty, false);
        observe(shelf);
        WorldbookNativeUi.add(parent, shelf.root, 12);
    }

    /** Shelves load when their root gets attached to a window. */
    private static void observe(Shelf shelf) {
        shelf.root.addOnAttachStateChangeListener(shelf);
    }

    /**
     * Ties a mounted shelf to its load state. It is the listener that triggers loads on attach and
     * the callback target that fetch delivers responses to.
     */
    private static final class Shelf implements View.OnAttachStateChangeListener {
        final NativeApiClient api;
        final NativeCreatorCommunity host;
        final NativeStoryWorld.Palette palette = new NativeStoryWorld.Palette();
        final LinearLayout root;
        final LinearLayout content;
        final int listing;
        final boolean hideEmpty;
        final boolean compact;
        /**
         * Elapsed-realtime stamp of the last successful render; compared with TTL only once
         * rendered is true.
         */
        long updated;
        /**
         * Prevents overlapping loads; finish, unsigned and invalidate each clear it.
         */
        boolean pending;
        boolean rendered;
        /**
         * Session key captured when a load starts; fetch treats an empty key as signed out.
         */
        String session = "";

        Shelf(Context context, NativeApiClient api, NativeCreatorCommunity host, int listing, String title, boolean hideEmpty, boolean compact) {
            this.api = api;
            this.host = host;
            this.listing = listing;
            this.hideEmpty = hideEmpty;
            this.compact = compact;
            root = WorldbookNativeUi.col(context);
            // Compact shelves have no heading or hint.
            WorldbookNativeUi.pad(root, 0, compact ? 0 : 4);
            if (!compact) {
                WorldbookNativeUi.heading(root, palette, title, 0);
                if (!hideEmpty) WorldbookNativeUi.note(root, palette, "左右滑动浏览 · 角色卡和世界书可以分开添加", 4);
            }
            content = WorldbookNativeUi.col(context);
            WorldbookNativeUi.add(root, content, compact ? 0 : 8);
        }

        @Override public void onViewAttachedToWindow(View view) {
            // Reloads on first attach, after TTL expires, or when the session key no longer
            // matches. Otherwise the existing content is kept.
            if (!rendered || SystemClock.elapsedRealtime() - updated >= TTL || !WorldbookNativeUi.sameSession(api, session)) load();
        }

        @Override public void onViewDetachedFromWindow(View view) {
        }

        void load() {
            // A detached shelf skips the load here and loads on its next attach instead.
            if (pending || !root.isAttachedToWindow()) return;
            session = api.worldbookSessionKey();
            // State is set before fetch because a fresh cached feed makes fetch call finish
            // synchronously, which then replaces this placeholder.
            pending = true;
            root.setVisibility(View.VISIBLE);
            content.removeAllViews();
            TextView loading = WorldbookNativeUi.note(content, palette, "正在加载世界书…", compact ? 0 : 4);
            if (compact) {
                loading.setMinHeight(WorldbookNativeUi.dp(root.getContext(), 48));
                loading.setGravity(Gravity.CENTER_VERTICAL);
            }
            loading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            fetch(this);
        }

        /**
         * Runs when a reply arrived under a different session. Clearing rendered and session
         * forces a reload on the next attach, and the shelf stays hidden until then.
         */
        void invalidate() {
            pending = false;
            rendered = false;
            session = "";
            content.removeAllViews();
            root.setVisibility(View.GONE);
        }

        /**
         * Called for an empty session key. Related shelves hide, while the others show a sign-in
         * note.
         */
        void unsigned() {
            pending = false;
            content.removeAllViews();
            if (hideEmpty) root.setVisibility(View.GONE);
            else WorldbookNativeUi.note(content, palette, "登录后可以查看世界书。", 4);
        }

        void finish(NativeApiClient.Response response) {
            pending = false;
            // pending is already cleared, so a shelf detached mid-request drops the reply and
            // reloads on attach if it has not rendered yet.
            if (!root.isAttachedToWindow()) return;
            content.removeAllViews();
            JSONArray items = response.data.optJSONArray("items");
            Context context = root.getContext();
            // On failure nothing is marked rendered, and each retry button calls load again.
            if (!WorldbookNativeUi.good(response, items)) {
                if (compact) WorldbookNativeUi.add(content, WorldbookNativeUi.button(context, palette, "世界书加载失败 · 重试", false, this::load), 0);
                else {
                    WorldbookNativeUi.note(content, palette, response.message("无法加载世界书推荐"), 4);
                    WorldbookNativeUi.add(content, WorldbookNativeUi.button(context, palette, "重新加载", false, this::load), 8);
                }
                return;
            }
            // Stamped before layout, so reattaching within TTL reuses this content.
            rendered = true;
            updated = SystemClock.elapsedRealtime();
            // The compact path handles an empty list itself instead of hiding or showing a note.
            if (compact) {
                compactStrip(items);
                return;
            }
            if (items.length() == 0) {
                if (hideEmpty) root.setVisibility(View.GONE);
                else WorldbookNativeUi.note(content, palette, "暂时没有推荐，去世界书馆挑一本吧。", 4);
                return;
            }
            HorizontalScrollView scroll = new HorizontalScrollView(context);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            LinearLayout row = WorldbookNativeUi.row(context);
            row.setBaselineAligned(false);
            scroll.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            WorldbookNativeUi.add(content, scroll, 0);
            for (int i = 0; i < Math.min(items.length(), MAX_CARDS); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries that are not objects or have no id are skipped without counting against
                // the cap.
                if (item == null || WorldbookNativeUi.getText(item, "id").isEmpty()) continue;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WorldbookNativeUi.dp(context, 204), ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMarginEnd(WorldbookNativeUi.dp(context, 10));
                row.addView(tile(context, api, host, palette, item), params);
            }
            // Prev/next controls appear only when at least two tiles were added.
            if (row.getChildCount() > 1) {
                LinearLayout controls = WorldbookNativeUi.row(context);
                Button prev = WorldbookNativeUi.button(context, palette, "上一张", false, () -> move(scroll, -1));
                Button next = WorldbookNativeUi.button(context, palette, "下一张", false, () -> move(scroll, 1));
                LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
                prevParams.setMarginEnd(WorldbookNativeUi.dp(context, 8));
                controls.addView(prev, prevParams);
                controls.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
                // Each button is enabled only while the scroll view can still move that way.
                // Running this on both scroll and layout changes sets the right state after the
                // first layout, before any scrolling.
                Runnable state = () -> {
                    prev.setEnabled(scroll.canScrollHorizontally(-1));
                    next.setEnabled(scroll.canScrollHorizontally(1));
                };
                scroll.setOnScrollChangeListener((v, sx, sy, osx, osy) -> state.run());
                scroll.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> state.run());
                WorldbookNativeUi.add(content, controls, 8);
            }
        }

        /**
         * Renders a single-line carousel showing one item at a time, with optional arrows.
         */
        private void compactStrip(JSONArray rawItems) {
            Context context = root.getContext();
            ArrayList<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < Math.min(rawItems.length(), MAX_CARDS); i++) {
                JSONObject item = rawItems.optJSONObject(i);
                if (!WorldbookNativeUi.getText(item, "id").isEmpty()) items.add(item);
            }
            // With no usable item, offers the full library instead. The tap does nothing if the
            // session key changed since the load.
            if (items.isEmpty()) {
                WorldbookNativeUi.add(content, WorldbookNativeUi.button(context, palette, "打开世界书馆", false, () -> {
                    Activity activity = WorldbookNativeUi.activity(context);
                    if (activity != null && WorldbookNativeUi.sameSession(api, session)) NativeStoryWorld.open(activity, api);
                }), 0);
                return;
            }
            LinearLayout row = WorldbookNativeUi.row(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // A one-element array so the button lambdas can change the shared selection index.
            final int[] selected = {0};
            final Button main = WorldbookNativeUi.button(context, palette, "", false, () -> {
                // If the session changed since loading, the tap reloads the shelf rather than
                // opening an item from the old session.
                if (!WorldbookNativeUi.sameSession(api, session)) load();
                else open(root, api, host, WorldbookNativeUi.getText(items.get(selected[0]), "id"));
            });
            main.setTextSize(13);
            main.setSingleLine(true);
            main.setEllipsize(TextUtils.TruncateAt.END);
            WorldbookNativeUi.pad(main, 8, 4);
            Runnable refresh = () -> {
                JSONObject item = items.get(selected[0]);
                String title = item.optString("title", item.optString("book_title", "世界书"));
                String detail = WorldbookNativeUi.list(item, "cast").length() > 0 ? "角色组合" : "纯世界书";
                main.setText("世界书 · " + title);
                main.setContentDescription("首页世界书：" + title + "，" + detail + "，第 " + (selected[0] + 1) + " 张，共 " + items.size() + " 张");
            };
            // Both arrows wrap around. With 3 items, previous from 0 gives (0+3-1)%3 = 2, and
            // following from 2 gives (2+1)%3 = 0.
            Button previous = WorldbookNativeUi.button(context, palette, "‹", false, () -> { selected[0] = (selected[0] + items.size() - 1) % items.size(); refresh.run(); });
            Button following = WorldbookNativeUi.button(context, palette, "›", false, () -> { selected[0] = (selected[0] + 1) % items.size(); refresh.run(); });
            previous.setContentDescription("上一张首页世界书");
            following.setContentDescription("下一张首页世界书");
            WorldbookNativeUi.pad(previous, 0, 0);
            WorldbookNativeUi.pad(following, 0, 0);
            int arrow = WorldbookNativeUi.dp(context, 48);
            LinearLayout.LayoutParams middle = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
            // With a single item, there are no arrows and the main button gets no side margins.
            if (items.size() > 1) {
                row.addView(previous, new LinearLayout.LayoutParams(arrow, ViewGroup.LayoutParams.WRAP_CONTENT));
                middle.setMarginStart(WorldbookNativeUi.dp(context, 8));
                middle.setMarginEnd(WorldbookNativeUi.dp(context, 8));
            }
            row.addView(main, middle);
            if (items.size() > 1) row.addView(following, new LinearLayout.LayoutParams(arrow, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Sets the label and description for index 0 before the row is shown.
            refresh.run();
            WorldbookNativeUi.add(content, row, 0);
        }
    }

    /**
     * Cache and request state for one session. pending means a request is in flight, and waiting
     * lists the shelves to serve when it returns. Weak references let a discarded shelf be
     * collected while waiting.
     */
    private static final class Feed {
        final String session;
        boolean pending;
        long loaded;
        NativeApiClient.Response response;
        final ArrayList<WeakReference<Shelf>> waiting = new ArrayList<>();
        Feed(String session) { this.session = session; }
    }

    private static void fetch(Shelf shelf) {
        NativeApiClient api = shelf.api;
        String session = shelf.session;
        // Uses the session captured in load, not a fresh read, so the reply check below compares
        // against the key the request started with.
        if (session.isEmpty()) { shelf.unsigned(); return; }
        // Listing requests skip the shared cache. A reply arriving after a session change
        // invalidates the shelf instead of rendering.
        if (shelf.listing > 0) {
            api.get(BASE + "?listing_id=" + shelf.listing, response -> {
                if (WorldbookNativeUi.sameSession(api, session)) shelf.finish(response); else shelf.invalidate();
            });
            return;
        }
        Feed feed = feeds.get(api);
        // A changed session replaces the map entry. The old feed's in-flight callback still holds
        // its own reference but will find it is no longer current.
        if (feed == null || !Objects.equals(feed.session, session)) {
            feed = new Feed(session);
            feeds.put(api, feed);
        }
        // A cached good response younger than TTL is delivered immediately, without queuing or a
        // request.
        if (feed.response != null && SystemClock.elapsedRealtime() - feed.loaded < TTL) {
            shelf.finish(feed.response); return;
        }
        feed.waiting.add(new WeakReference<>(shelf));
        // If a request is already in flight, this shelf is served by that callback.
        if (feed.pending) return;
        feed.pending = true;
        Feed current = feed;
        api.get(BASE, response -> {
            current.pending = false;
            // The reply counts as current only if this feed is still the one in the map and the
            // session key is unchanged. Only a current, good reply is cached, so failures are
            // delivered to waiters but trigger a new request next time.
            boolean current_ = feeds.get(api) == current && Objects.equals(api.worldbookSessionKey(), current.session);
            if (current_ && WorldbookNativeUi.good(response, response.data.optJSONArray("items"))) {
                current.response = response;
                current.loaded = SystemClock.elapsedRealtime();
            }
            // The list is copied and emptied before delivery, so each waiting shelf gets this
            // reply exactly once and later registrations start a new request.
            ArrayList<WeakReference<Shelf>> waiting = new ArrayList<>(current.waiting);
            current.waiting.clear();
            for (WeakReference<Shelf> reference : waiting) {
                Shelf target = reference.get();
                if (target == null) continue;
                if (current_) target.finish(response); else target.invalidate();
            }
        });
    }

    private static void move(HorizontalScrollView scroll, int direction) {
        // 214 dp is the 204 dp tile width plus its 10 dp end margin, so one press moves exactly
        // one card.
        int distance = direction * WorldbookNativeUi.dp(scroll.getContext(), 214);
        // When the system disables animators, the scroll jumps instead of animating.
        if (ValueAnimator.areAnimatorsEnabled()) scroll.smoothScrollBy(distance, 0); else scroll.scrollBy(distance, 0);
    }

    /**
     * Builds one card: a cover with a type badge, title, cast or category line, and a view button
     * that opens the detail panel for the item's id.
     */
    private static View tile(Context context, NativeApiClient api, NativeCreatorCommunity host, NativeStoryWorld.Palette palette, JSONObject item) {
        LinearLayout card = WorldbookNativeUi.col(context);
        card.setBackground(WorldbookNativeUi.shape(context, palette.panel, palette.edge, 18));
        card.setClipToOutline(true);
        FrameLayout cover = new FrameLayout(context);
        cover.setBackground(WorldbookNativeUi.shape(context, palette.glass, 0, 0));
        card.addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WorldbookNativeUi.dp(context, 104)));
        ImageView image = new ImageView(context);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        artwork(api, image, WorldbookNativeUi.getText(item, "cover_url"));
        String title = item.optString("title", item.optString("book_title", "世界书"));
        JSONArray cast = WorldbookNativeUi.list(item, "cast");
        TextView kind = WorldbookNativeUi.text(context,
                cast.length() > 0 ? "角色 × 世界书" : "纯世界书", 12, Color.WHITE, true);
        WorldbookNativeUi.pad(kind, 8, 4);
        kind.setBackground(WorldbookNativeUi.shape(context, 0xDC231A32, 0, 9));
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
        badge.setMarginStart(WorldbookNativeUi.dp(context, 9));
        badge.topMargin = WorldbookNativeUi.dp(context, 8);
        cover.addView(kind, badge);
        LinearLayout body = WorldbookNativeUi.col(context);
        WorldbookNativeUi.pad(body, 11, 8);
        card.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The title is limited to two lines and the subtitle below to one, keeping card heights
        // close.
        WorldbookNativeUi.limit(WorldbookNativeUi.heading(body, palette, title, 0), 2);
        WorldbookNativeUi.limit(WorldbookNativeUi.note(body, palette, cast.length() > 0 ? castNames(cast) : item.optString("category", "剧情互动"), 4), 1);
        int price = item.optInt("price_tokens");
        // The price is shown in the label only when it is positive; a missing price reads as 0.
        Button open = WorldbookNativeUi.button(context, palette, price > 0 ? "查看 · " + price + " 星灵币" : "查看世界书", false, () -> open(card, api, host, item.optString("id")));
        open.setContentDescription("查看世界书：" + title + (price > 0 ? "，" + price + " 星灵币" : ""));
        WorldbookNativeUi.add(body, open, 8);
        return card;
    }

    /**
     * Joins cast entries with " · ", putting the label first when present, and skips non-object
     * entries. For [{label:"A",name:"B"},{name:"C"}] the result is "A：B · C".
     */
    static String castNames(JSONArray cast) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < cast.length(); i++) {
            JSONObject role = cast.optJSONObject(i);
            if (role == null) continue;
            if (names.length() > 0) names.append(" · ");
            if (!WorldbookNativeUi.getText(role, "label").isEmpty()) names.append(role.optString("label")).append('：');
            names.append(role.optString("name", "角色"));
        }
        return names.toString();
    }

    /**
     * An empty URL makes no request. The loaded bitmap is applied only if the view is still in a
     * hierarchy and the bitmap is not null.
     */
    private static void artwork(NativeApiClient api, ImageView image, String url) {
        if (url.isEmpty()) return;
        api.loadBitmap(url, bitmap -> { if (bitmap != null && image.getParent() != null) image.setImageBitmap(bitmap); });
    }

    /**
     * Requires an activity context and a non-empty id; otherwise nothing opens.
     */
    private static void open(View anchor, NativeApiClient api, NativeCreatorCommunity host, String id) {
        Activity activity = WorldbookNativeUi.activity(anchor.getContext());
        if (activity == null || id.isEmpty()) return;
        new Detail(new WorldbookNativeUi.Panel(activity, "世界书推荐"), api, host, anchor, id).open();
    }

    /**
     * Holds one open detail panel. Every asynchronous reply checks active before touching the
     * views, and busy blocks overlapping save, play and role actions.
     */
    private static final class Detail {
        final WorldbookNativeUi.Panel panel;
        final NativeApiClient api;
        final NativeCreatorCommunity host;
        final View anchor;
        final String path;
        final String session;
        JSONObject item;
        boolean saved;
        boolean playable;
        boolean busy;
        TextView status;
        Button action;
        Button play;

        Detail(WorldbookNativeUi.Panel panel, NativeApiClient api, NativeCreatorCommunity host, View anchor, String id) {
            this.panel = panel;
            this.api = api;
            this.host = host;
            this.anchor = anchor;
            // The id is URI-encoded so it stays a single path segment.
            path = BASE + '/' + Uri.encode(id);
            // Fixed for the panel's lifetime; active compares it with the current key.
            session = api.worldbookSessionKey();
        }

        void open() {
            // Without a session key the panel is never shown.
            if (session.isEmpty()) return;
            panel.show();
            load();
        }

        void load() {
            panel.reset("世界书推荐");
            WorldbookNativeUi.note(panel.body, panel.p, "正在读取世界书详情…", 4);
            api.get(path, response -> {
                if (!active()) return;
                item = response.data.optJSONObject("item");
                // A bad reply clears the body and offers an inline retry that runs load again.
                if (!WorldbookNativeUi.good(response, item)) { panel.body.removeAllViews(); panel.inlineRetry(response.message("推荐详情暂不可用"), this::load); return; }
                saved = item.optBoolean("saved");
                playable = item.optBoolean("playable");
                render();
            });
        }

        void render() {
            Activity activity = panel.a;
            LinearLayout body = panel.body;
            NativeStoryWorld.Palette palette = panel.p;
            JSONArray cast = WorldbookNativeUi.list(item, "cast");
            panel.reset(cast.length() == 0 ? "纯世界书" : "角色与世界书");
            String cover = WorldbookNativeUi.getText(item, "cover_url");
            if (!cover.isEmpty()) {
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackground(WorldbookNativeUi.shape(activity, palette.glass, 0, 16));
                image.setClipToOutline(true);
                image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                body.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WorldbookNativeUi.dp(activity, 144)));
                artwork(api, image, cover);
            }
            WorldbookNativeUi.heading(body, palette, item.optString("title", item.optString("book_title")), 12);
            String book = item.optString("book_title");
            if (!book.isEmpty() && !book.equals(item.optString("title"))) WorldbookNativeUi.note(body, palette, "世界书 · " + book, 6);
            String info = WorldbookNativeUi.getText(item, "description");
            if (!info.isEmpty()) WorldbookNativeUi.note(body, palette, info, 8);
            if (cast.length() > 0) {
                WorldbookNativeUi.heading(body, palette, "角色卡", 16);
                WorldbookNativeUi.note(body, palette, "点头像查看角色卡。添加世界书不会替你添加角色。", 4);
                for (int i = 0; i < cast.length(); i++) {
                    JSONObject role = cast.optJSONObject(i);
                    if (role == null) continue;
                    LinearLayout row = WorldbookNativeUi.row(activity);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    WorldbookNativeUi.pad(row, 8, 4);
                    row.setMinimumHeight(WorldbookNativeUi.dp(activity, 54));
                    row.setBackground(WorldbookNativeUi.ripple(activity, 0x33888BAA, palette.glass, palette.edge, 14));
                    row.setFocusable(true);
                    ImageView avatar = new ImageView(activity);
                    avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatar.setBackground(WorldbookNativeUi.shape(activity, palette.panel, palette.edge, 24));
                    avatar.setClipToOutline(true);
                    avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    row.addView(avatar, new LinearLayout.LayoutParams(WorldbookNativeUi.dp(activity, 48), WorldbookNativeUi.dp(activity, 48)));
                    artwork(api, avatar, WorldbookNativeUi.getText(role, "avatar_url"));
                    String name = role.optString("name", "角色卡");
                    String relation = WorldbookNativeUi.getText(role, "label");
                    TextView label = WorldbookNativeUi.text(activity, (relation.isEmpty() ? "" : relation + " · ") + name + "  ›", 16, palette.text, true);
                    WorldbookNativeUi.pad(label, 10, 2);
                    row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
                    row.setContentDescription("打开角色卡：" + name + (relation.isEmpty() ? "" : "，" + relation));
                    row.setOnClickListener(view -> { if (!busy) { panel.dismiss(); role(activity, api, host, role, anchor); } });
                    WorldbookNativeUi.add(body, row, 8);
                }
            }
            // Creating these before the status note lets update reference all three views.
            play = WorldbookNativeUi.button(activity, palette, "进入世界书", true, this::play);
            WorldbookNativeUi.add(body, play, 14);
            action = WorldbookNativeUi.button(activity, palette, "加入通讯录", !playable, this::confirmSave);
            WorldbookNativeUi.add(body, action, 8);
            status = WorldbookNativeUi.note(body, palette, "", 6);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            update(saved ? "已加入通讯录，原书进度不变。" : "");
        }

        /**
         * Returns false once the panel is closed. A session change also dismisses the panel, so
         * stale details cannot be acted on.
         */
        boolean active() { if (!panel.active()) return false; if (WorldbookNativeUi.sameSession(api, session)) return true; panel.dismiss(); return false; }

        void update(String message) {
            // Save is disabled while busy or already saved; play is hidden unless the item is
            // playable.
            action.setEnabled(!busy && !saved); int price = item.optInt("price_tokens");
            action.setText(saved ? "世界书已添加" : price > 0 ? "只添加世界书 · " + price + " 星灵币" : "单独添加世界书");
            play.setVisibility(playable ? View.VISIBLE : View.GONE); play.setEnabled(playable && !busy); status.setText(message);
        }

        void confirmSave() {
            // A priced save needs confirmation in a dialog, while a free save starts directly. The
            // dialog's confirm goes through save, which checks the guards again.
            if (busy || saved || !active()) return; int price = item.optInt("price_tokens");
            if (price <= 0) { save(); return; }
            new AlertDialog.Builder(panel.a).setTitle("确认添加世界书？")
                    .setMessage("将花费 " + price + " 星灵币，只添加世界书，不会购买或添加角色卡。")
                    .setNegativeButton("取消", null).setPositiveButton("确认添加", (d,w) -> save()).show();
        }

        void save() {
            if (busy || saved || !active()) return; busy = true; update("正在添加世界书…");
            // Sends the price shown in the panel as expected_price_tokens with the request.
            api.post(path + "/save", NativeStoryWorld.json("expected_price_tokens", item.optInt("price_tokens")), response -> {
                // Success means the reply carries a book object. A successful save reloads the
                // details so the panel shows the server's state.
                busy = false; if (!active()) return; saved = WorldbookNativeUi.good(response, response.data.optJSONObject("book"));
                if (saved) load(); else update(response.message("未能加入通讯录，请重试"));
            });
        }

        void play() {
            if (busy || !playable || !active()) return; busy = true; update("正在准备剧情…");
            api.post(path + "/chat", new JSONObject(), response -> {
                busy = false; if (!active()) return; String personaId = WorldbookNativeUi.getText(response.data, "persona_id");
                // A persona id counts as valid only as "worldbook-" followed by exactly 32
                // lowercase hex digits; anything else is reported as a failure.
                if (!response.isSuccessful() || !personaId.matches("worldbook-[a-f0-9]{32}")) { update(response.message("暂时无法进入剧情，请重试")); return; }
                update("");
                NativeStoryWorld.Screen world = new NativeStoryWorld.Screen(panel.a, api);
                // When the standalone world closes, focus returns to the play button if the panel
                // is still active.
                world.openStandalone(personaId, "", () -> { world.close(); if (active()) play.requestFocus(); });
            });
        }
    }

    /**
     * Ignores roles without a positive id. A community host handles the role itself; otherwise
     * only a MainActivity opens the home card, with its role-install callback.
     */
    private static void role(Activity activity, NativeApiClient api, NativeCreatorCommunity host, JSONObject role, View anchor) {
        int id = role.optInt("id"); if (id <= 0) return;
        JSONObject target = NativeStoryWorld.json("id", id, "role_name", role.optString("name"),
                "seller_user_id", role.optInt("author_id"), "avatar_url", WorldbookNativeUi.getText(role, "avatar_url"),
                "background_url", WorldbookNativeUi.getText(role, "background_url"));
        if (host != null) host.openRecommendedRole(id, target, anchor);
        else if (activity instanceof MainActivity) NativeCreatorCommunity.openHomeCard(activity, api, target, anchor,
                ((MainActivity) activity)::installWorldbookRole, () -> {}, () -> {});
    }
}
