/*
 * Builds the personal "mine" worldbook shelf inside a NativeStoryWorld.Screen. It shows a
 * cursor-paged list of created or saved books, a button that opens a new-book editor, and
 * publication controls for one personal book. Creation ties an editor to the worldbook session key
 * and an account id. openEditor stores it in screen.homeShelfCreation, and the catalog-editor
 * hooks and editorPortrait check that stored value before acting, closing the screen once the
 * session differs. Asynchronous callbacks compare screen.stamp, and in Shelf also a generation
 * counter, so responses that arrive for a replaced screen or tab are dropped.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Insets;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeWorldbookShelf {
    /**
     * Pairs the session key that was current when an editor was opened with the owner account id
     * taken from a server response.
     */
    static final class Creation {
        final String session;
        final long account;
        Creation(String session, long account) { this.session = session; this.account = account; }
        /**
         * Valid only while the account id is positive and WorldbookNativeUi still reports the
         * captured session as the API client's current one.
         */
        boolean valid(NativeStoryWorld.Screen screen) {
            return account > 0 && WorldbookNativeUi.sameSession(screen.api, session);
        }
    }

    private static final String MINE = "mine";
    /**
     * The prefix ends in "shelf=", so Shelf.load appends "added" or "created", and a cursor when
     * it has one.
     */
    private static final String API = "/api/story-worlds/mine?shelf=";

    private HomeWorldbookShelf() {}

    /**
     * Returns false so the caller can handle persona-only screens or sources other than "mine"
     * itself; otherwise it builds a shelf on the created tab and reports the screen as handled.
     */
    static boolean mount(NativeStoryWorld.Screen screen) {
        if (screen.onlyPersona != null || !MINE.equals(screen.source)) return false;
        new Shelf(screen).show(false);
        return true;
    }

    /**
     * Lays the shelf out edge to edge and paints the window and both system bars with the theme
     * base color. The appearance mask covers both light-bar flags, so a dark theme clears them
     * rather than leaving earlier values set.
     */
    private static void fitShelfWindow(NativeStoryWorld.Screen screen,
                                       CreatorTheme theme) {
        Window window = screen.dialog.getWindow();
        if (window == null) return;
        screen.window.setBackgroundColor(theme.base);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(theme.base);
        window.setNavigationBarColor(theme.base);
        window.setDecorFitsSystemWindows(false);
        WindowInsetsController controller = window.getInsetsController();
        if (controller != null) controller.setSystemBarsAppearance(
                theme.light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        // Horizontal and bottom padding take the larger of the bar/cutout inset and the mandatory
        // gesture inset, and the bottom also covers the keyboard. For example, a bar bottom of 48,
        // a gesture bottom of 60 and no keyboard give 60; with an 800 px keyboard it becomes 800.
        screen.window.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets base = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
                            | WindowInsets.Type.tappableElement()
                            | WindowInsets.Type.displayCutout());
            Insets gesture = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.mandatorySystemGestures());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            int left = Math.max(base.left, gesture.left);
            int right = Math.max(base.right, gesture.right);
            int bottom = Math.max(ime.bottom, Math.max(base.bottom, gesture.bottom));
            // setPadding requests a new layout, so it is only called when a value actually
            // changed.
            if (view.getPaddingLeft() != left || view.getPaddingTop() != base.top
                    || view.getPaddingRight() != right
                    || view.getPaddingBottom() != bottom) {
                view.setPadding(left, base.top, right, bottom);
            }
            return insets;
        });
        // Forces the listener to run now instead of waiting for the next inset change.
        screen.window.requestApplyInsets();
    }

    /** Opens the worldbook editor from the plaza. */
    static void openFromPlaza(NativeStoryWorld.Screen screen) {
        // Ignored while another operation holds screen.busy; needs a signed-in worldbook session.
        if (screen.onlyPersona != null || screen.busy) return;
        String session = screen.api.worldbookSessionKey();
        if (!WorldbookNativeUi.sameSession(screen.api, session)) {
            screen.error("请登录后再新建世界书");
            return;
        }
        // The stamp lets the callback detect that the screen was rebuilt or closed while the
        // request was in flight.
        int stamp = screen.stamp;
        screen.busy = true;
        screen.error("正在打开编辑器…");
        // The owner-scoped shelf response carries the account id.
        screen.api.get("/api/story-worlds/mine?shelf=created&limit=1",
                response -> {
                    if (!screen.current(stamp)) return;
                    screen.busy = false;
                    // If the session changed during the request, the screen closes instead of
                    // opening an editor for an outdated owner.
                    if (!WorldbookNativeUi.sameSession(screen.api, session)) {
                        screen.close();
                        return;
                    }
                    // A missing body or a missing account_id gives 0, which is treated as a
                    // failure below.
                    long account = response.data == null ? 0
                            : response.data.optLong("account_id");
                    if (!response.isSuccessful() || account <= 0) {
                        screen.error(response.message("未能打开编辑器，请重试"));
                        return;
                    }
                    // Leaving this editor returns to the plaza library view.
                    openEditor(screen, new Creation(session, account),
                            screen::library);
                });
    }

    /**
     * Records the creation on the screen, then opens the chapter editor for its account. The
     * editor's back action returns through `back` only if this same Creation instance is still
     * stored and valid. If another editor replaced it or the session changed, the screen closes
     * instead.
     */
    private static void openEditor(NativeStoryWorld.Screen screen,
                                   Creation creation, Runnable back) {
        if (!creation.valid(screen)) return;
        screen.homeShelfCreation = creation;
        new HomeChapterAuthor(screen, () -> {
            if (screen.homeShelfCreation == creation && creation.valid(screen)) {
                screen.homeShelfCreation = null;
                back.run();
            } else {
                screen.close();
            }
        }, creation.account).show();
    }

    /**
     * Matches by session string and requires the stored creation to still be valid; a null
     * creation never matches.
     */
    static boolean sameEditor(NativeStoryWorld.Screen screen, String session) {
        Creation creation = screen.homeShelfCreation;
        return creation != null && creation.session.equals(session)
                && creation.valid(screen);
    }

    /**
     * Side effect: a mismatch closes the whole screen before returning false.
     */
    static boolean allowCatalogEditor(NativeStoryWorld.Screen screen) {
        String session = screen.api.worldbookSessionKey();
        if (sameEditor(screen, session)) return true;
        screen.close();
        return false;
    }

    /**
     * After a successful save, clears the editor marker, switches to the personal shelf and
     * reloads it, then shows a confirmation message.
     */
    static void finishCatalogEditor(NativeStoryWorld.Screen screen) {
        if (!allowCatalogEditor(screen)) return;
        screen.homeShelfCreation = null;
        screen.source = MINE;
        screen.library();
        screen.error("已保存到我创建的世界书");
    }

    /**
     * The app icon serves as a placeholder until the image loads. Paths longer than 320
     * characters, containing "..", or not under /api/ or /persona-square/listings/ with the listed
     * characters never trigger a request.
     */
    static ImageView editorPortrait(NativeStoryWorld.Screen screen, String path) {
        ImageView view = new ImageView(screen.a);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setImageDrawable(screen.a.getApplicationInfo()
                .loadIcon(screen.a.getPackageManager()));
        if (path == null || path.length() > 320 || path.contains("..")
                || !path.matches("/(api/|persona-square/listings/)[A-Za-z0-9_/?&=%.~-]+")) {
            return view;
        }
        int stamp = screen.stamp;
        Creation creation = screen.homeShelfCreation;
        // The bitmap is applied only if the screen stamp, the attachment state and the same valid
        // editor creation all still hold when the load completes.
        screen.api.loadBitmap(path, bitmap -> {
            if (bitmap != null && screen.current(stamp) && view.isAttachedToWindow()
                    && screen.homeShelfCreation == creation
                    && creation != null && creation.valid(screen)) {
                view.setImageBitmap(bitmap);
            }
        });
        return view;
    }

    private static int dp(Context context, int value) {
        return CreatorGlass.dp(context, value);
    }

    /**
     * Sets both the View and TextView minimum sizes to 48dp, because TextView keeps its own
     * minimum. Styles the button as an unselected profile tab.
     */
    private static Button button(Context context, String label, CreatorTheme theme, Runnable run) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMaxLines(2);
        button.setMinimumWidth(dp(context, 48));
        button.setMinWidth(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setMinHeight(dp(context, 48));
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setFocusable(true);
        button.setPaddingRelative(dp(context, 10), dp(context, 4),
                dp(context, 10), dp(context, 4));
        HomeProfileRestore.profileTab(button, false, theme);
        button.setOnClickListener(view -> run.run());
        return button;
    }

    /**
     * Adds a full-width, start-aligned entry button with 8dp side margins and 4dp vertical
     * margins.
     */
    private static void addEntry(LinearLayout container, String label,
                                 CreatorTheme theme, Runnable run) {
        Context context = container.getContext();
        Button button = button(context, label, theme, run);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setPaddingRelative(dp(context, 16), dp(context, 4), dp(context, 16),
                dp(context, 4));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMarginStart(dp(context, 8));
        layout.setMarginEnd(dp(context, 8));
        layout.topMargin = dp(context, 4);
        layout.bottomMargin = dp(context, 4);
        container.addView(button, layout);
    }

    /**
     * Adds a plaza entry and a "mine" entry separated by a divider. The second looks up the
     * story-world screen and does nothing if none is returned.
     */
    static void addDiscover(LinearLayout container, Context context,
                             NativeApiClient api, Runnable close) {
        container.addView(DiscoverMenuButton.create(context, -3, "世界书广场",
                close));
        DiscoverMenuButton.addSeparator(context, container);
        container.addView(DiscoverMenuButton.create(context, -21, "我的世界书",
                () -> {
                    NativeStoryWorld.Screen screen =
                            NativeStoryWorld.screen(context, api);
                    if (screen != null) {
                        screen.source = MINE;
                        screen.library();
                    }
                }));
    }

    /** Adds the owner's publication controls for a personal worldbook. */
    static void mountPersonalPublication(NativeStoryWorld.Screen screen,
                                         JSONObject item, long account, String session) {
        // A fresh theme is built per call; mount does nothing if the screen or owner is already
        // stale.
        new Publication(screen, item,
                new Creation(session, account),
                new CreatorTheme()).mount();
    }

    /** Owns one explicit publication state transition for a personal card. */
    private static final class Publication {
        final NativeStoryWorld.Screen screen;
        final JSONObject item;
        /**
         * Screen stamp at construction; active() compares against it so late callbacks are
         * ignored.
         */
        final int stamp;
        final Context context;
        final CreatorTheme theme;
        final Creation owner;
        final String path;
        TextView status;
        Button action;
        /**
         * sending blocks repeated submissions and stays true after a confirmed publish.
         */
        boolean hasContact, sending;

        Publication(NativeStoryWorld.Screen screen, JSONObject item, Creation owner, CreatorTheme theme) {
            this.screen = screen;
            this.item = item;
            this.owner = owner;
            this.theme = theme;
            this.stamp = screen.stamp;
            this.context = screen.a;
            // Built from the item's id and version, e.g. id "abc" with version 3 gives
            // "/api/story-worlds/books/abc/3".
            this.path = "/api/story-worlds/books/" + this.item.optString("id")
                    + "/" + this.item.optInt("version");
            // A book already in the owner's contacts skips the contact step in submit.
            this.hasContact = this.item.optJSONObject("contact") != null;
        }

        boolean active() { return screen.current(stamp) && owner.valid(screen); }

        /**
         * The status line is always added, but the publish button only appears when the item is
         * marked publishable.
         */
        void mount() {
            if (!active()) return;
            status = CreatorGlass.label(context, "", 14, theme.ink, false);
            status.setPaddingRelative(dp(context, 4), dp(context, 10),
                    dp(context, 4), dp(context, 2));
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            screen.body.addView(status);
            status.setText(publicationState(item));
            if (!item.optBoolean("publishable")) return;
            action = button(context, "发布到世界书广场", theme, this::confirm);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(context, 6);
            screen.body.addView(action, params);
        }
        /**
         * review_status takes precedence; only an unknown or empty status falls back to the
         * published flag.
         */
        static String publicationState(JSONObject item) {
            switch (item.optString("review_status")) {
                case "pending": return "已提交审核，通过后会在世界书广场展示。";
                case "rejected": return "发布未通过审核。";
                case "withdrawn": return "作品已撤下。";
                default: return item.optBoolean("published")
                        ? "已发布到世界书广场。" : "当前仅自己可见。";
            }
        }
        /**
         * The dialog text mentions the extra contact step only when the book is not yet in the
         * contacts.
         */
        void confirm() {
            if (!active() || sending) return;
            String message = "将「" + item.optString("title", "这本世界书") + "」作为免费作品提交发布。";
            if (!hasContact) message += "发布前会先把它添加到你的世界书通讯录。";
            new AlertDialog.Builder(context)
                    .setTitle("发布世界书").setMessage(message)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认发布", (d, w) -> submit()).show();
        }
        /**
         * Publishing takes up to two sequential requests: add to contacts when needed, then
         * publish. The button stays disabled until one of them fails.
         */
        void submit() {
            if (!active() || sending) return;
            sending = true;
            action.setEnabled(false);
            status.setText("正在提交发布…");
            if (hasContact) {
                publish();
                return;
            }
            screen.api.post(path + "/contacts", request(false), response -> {
                if (!active()) return;
                JSONObject data = response.data;
                // The contact response must echo the owner's account id; any other id counts as a
                // failure.
                if (!response.isSuccessful() || data == null
                        || data.optLong("account_id") != owner.account) {
                    fail(response, "未能加入世界书通讯录，请重试");
                    return;
                }
                // Recorded so a later retry after a failed publish skips the contact request.
                hasContact = true;
                publish();
            });
        }
        void publish() {
            if (!active()) return;
            screen.api.post(path + "/publication", request(true), response -> {
                if (!active()) return;
                JSONObject data = response.data;
                if (!response.isSuccessful() || data == null) {
                    fail(response, "发布未成功，请重试");
                    return;
                }
                // Success means published immediately or queued as "pending" review; any other
                // reply cannot be confirmed.
                if (!data.optBoolean("published")
                        && !"pending".equals(data.optString("review_status"))) {
                    fail(response, "未能确认发布结果，请返回书架刷新");
                    return;
                }
                // The button is hidden and sending stays true, so the same card cannot submit
                // again.
                status.setText(publicationState(data));
                action.setVisibility(View.GONE);
            });
        }
        /**
         * The body always names the owner account; a publish request also sets published and a
         * price of 0 tokens.
         */
        JSONObject request(boolean publish) {
            JSONObject body = new JSONObject();
            try {
                body.put("account_id", owner.account);
                if (publish) { body.put("published", true); body.put("price_tokens", 0); }
            } catch (JSONException impossible) { throw new AssertionError(impossible); }
            return body;
        }
        /**
         * Re-enables the button and shows the server message, or the fallback when there is none.
         */
        void fail(NativeApiClient.Response response, String fallback) {
            sending = false;
            action.setEnabled(true);
            status.setText(response.message(fallback));
        }
    }

    /** Paginated personal shelf of created or saved worldbooks. */
    static final class Shelf extends BaseAdapter implements AbsListView.OnScrollListener {
        final NativeStoryWorld.Screen screen;
        final Context c;
        final NativeApiClient api;
        final String session;
        final CreatorTheme theme = new CreatorTheme();
        /**
         * Rows keep server order; seen holds "id:version" keys so a book repeated across pages
         * appears once.
         */
        final ArrayList<JSONObject> rows = new ArrayList<>();
        final HashSet<String> seen = new HashSet<>();
        /**
         * generation grows on each tab switch so responses for the old tab are dropped; offset is
         * the numeric cursor of the last accepted page.
         */
        int stamp, generation, offset;
        String cursor = "";
        /**
         * Stays 0 until the first successful page; every later page must report the same account
         * id.
         */
        long account;
        /**
         * added is true on the saved tab; more, loading and failed together gate load().
         */
        boolean added, more, loading, failed;
        Button newBook, created, saved, retry;
        ListView list;
        TextView status;

        Shelf(NativeStoryWorld.Screen screen) {
            this.screen = screen;
            c = screen.a;
            api = screen.api;
            session = api.worldbookSessionKey();
        }

        /**
         * Inactive once the screen is rebuilt or the worldbook session key changes.
         */
        boolean active() { return screen.current(stamp) && session.equals(api.worldbookSessionKey()); }
        /**
         * Rebuilds the whole screen, so it also serves as the return path from editors and book
         * pages. The stamp is read after screen.fresh so it matches the rebuilt screen.
         */
        void show(boolean selectAdded) {
            if (!session.equals(api.worldbookSessionKey())) { screen.close(); return; }
            screen.fresh("我的世界书", screen::close);
            stamp = screen.stamp;
            fitShelfWindow(screen, theme);
            // The editor returns to a new shelf on the same tab that was open when it started.
            newBook = button(c, "新建", theme, () -> {
                if (!active() || account <= 0) return;
                Creation creation = new Creation(session, account);
                boolean restore = added;
                openEditor(screen, creation, () -> show(restore));
            });
            // A new Shelf has no account yet, so "new" stays disabled until the first page
            // supplies one.
            newBook.setEnabled(account > 0);
            screen.bar.addView(newBook);
            LinearLayout scopes = new LinearLayout(c);
            scopes.setPaddingRelative(dp(c, 12), dp(c, 2),
                    dp(c, 12), dp(c, 4));
            created = button(c, "我创建的", theme, () -> choose(false));
            saved = button(c, "我收藏的", theme, () -> choose(true));
            scopes.addView(created, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            second.setMarginStart(dp(c, 8));
            scopes.addView(saved, second);
            // The screen's scroll body is swapped for the tab row at the same position. Drafts are
            // attached after it, and the list is inserted at index + 1 with weight 1 to take the
            // remaining height.
            int index = screen.root.indexOfChild(screen.scroll);
            screen.root.removeView(screen.scroll);
            screen.root.addView(scopes, index);
            HomeWorkingDrafts.attach(this, screen.root, index + 1);
            list = new ListView(c);
            list.setDivider(null); list.setDividerHeight(0);
            list.setItemsCanFocus(true); list.setSelector(android.R.color.transparent);
            list.setClipToPadding(false);
            list.setPaddingRelative(dp(c, 12), 0, dp(c, 12), dp(c, 10));
            list.setTag("worldbook-mine-list");
            LinearLayout footer = new LinearLayout(c);
            footer.setOrientation(LinearLayout.VERTICAL);
            status = CreatorGlass.label(c, "", 14, theme.ink, false);
            status.setGravity(Gravity.CENTER);
            status.setPadding(0, dp(c, 8), 0, dp(c, 8));
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            footer.addView(status);
            retry = button(c, "重新加载", theme, () -> { failed = false; load(); });
            footer.addView(retry);
            // The footer is not selectable and holds the status line and the retry button.
            list.addFooterView(footer, null, false);
            screen.root.addView(list, index + 1, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            list.setAdapter(this); list.setOnScrollListener(this);
            select(selectAdded);
        }
        /**
         * Tapping the tab that is already selected does nothing.
         */
        void choose(boolean saved) {
            if (!active() || added == saved) return;
            select(saved);
        }
        /**
         * Increments generation so any page in flight is discarded, resets paging and
         * deduplication, restyles both tabs, scrolls to the top and requests the first page.
         */
        void select(boolean saved) {
            generation++; added = saved; offset = 0;
            rows.clear(); seen.clear(); cursor = ""; more = true; loading = false; failed = false;
            HomeProfileRestore.profileTab(created, !added, theme);
            HomeProfileRestore.profileTab(this.saved, added, theme);
            notifyDataSetChanged(); list.setSelection(0); load();
        }
        void load() {
            if (loading || failed || !more || !active()) return;
            loading = true; drawStatus();
            // The generation and offset are captured so the callback can reject stale pages and
            // require the cursor to advance.
            int expected = generation, expectedOffset = offset;
            // For example, the saved tab with cursor "20" requests
            // "/api/story-worlds/mine?shelf=added&cursor=20".
            String path = API + (added ? "added" : "created")
                    + (cursor.isEmpty() ? "" : "&cursor=" + cursor);
            api.get(path, response -> {
                // A stale response leaves the loading flag alone; select() already reset it for
                // the new tab.
                if (!active() || expected != generation) return;
                loading = false;
                JSONArray items = response.data == null ? null : response.data.optJSONArray("items");
                long account = response.data == null ? 0 : response.data.optLong("account_id");
                // A change of account id between pages is treated as a failure rather than mixing
                // two owners' books.
                if (!response.isSuccessful() || items == null || account <= 0
                        || this.account != 0 && this.account != account) {
                    failed = true; drawStatus(); return;
                }
                this.account = account;
                newBook.setEnabled(true);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // Items need an id of 1 to 64 lowercase letters, digits, "_" or "-" starting
                    // with a letter or digit, and a positive version.
                    if (item == null || !item.optString("id").matches("[a-z0-9][a-z0-9_-]{0,63}")
                            || item.optInt("version") <= 0) continue;
                    if (seen.add(item.optString("id") + ":" + item.optInt("version"))) rows.add(item);
                }
                String nextCursor = response.data.optString("cursor");
                // Paging continues only on a non-empty page whose cursor is a positive integer of
                // at most six digits beyond the offset used. For example, from offset 0 a cursor
                // "20" advances offset to 20. A later cursor "20", or "0", stops paging.
                more = items.length() > 0 && nextCursor.matches("[1-9][0-9]{0,5}")
                        && Integer.parseInt(nextCursor) > expectedOffset;
                if (more) { cursor = nextCursor; offset = Integer.parseInt(nextCursor); }
                drawStatus(); notifyDataSetChanged();
                // Re-checks the scroll position so a page too short to fill the list can request
                // the next page without the user scrolling.
                if (!rows.isEmpty()) onScroll(list, list.getFirstVisiblePosition(),
                        list.getChildCount(), list.getCount());
            });
        }
        /**
         * The status shows loading, failure or an empty-tab message in that order of priority; the
         * retry button appears only after a failure.
         */
        void drawStatus() {
            status.setText(loading ? "正在加载世界书…" : failed ? "暂时无法加载世界书"
                    : rows.isEmpty() ? (added ? "还没有收藏的世界书" : "还没有创建的世界书") : "");
            status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
            retry.setVisibility(failed ? View.VISIBLE : View.GONE);
        }
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        /**
         * Ids are positions, which is why select() calls notifyDataSetChanged after clearing rows.
         */
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reuse, ViewGroup parent) {
            JSONObject book = rows.get(position);
            // Recycled rows are always Buttons; the click listener is replaced for the current
            // book each time.
            Button item = reuse instanceof Button ? (Button) reuse : button(c, "", theme, () -> {});
            item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            item.setText(book.optString("title", "未命名世界书"));
            item.setOnClickListener(view -> {
                if (active()) {
                    boolean restore = added;
                    // Opens the book page with a return action that rebuilds the shelf on the same
                    // tab, passing 1 for saved and 2 for created.
                    WorldbookPersonalEntry.openShelf(
                            screen, book, view, () -> show(restore), account, session,
                            restore ? 1 : 2);
                }
            });
            return item;
        }
        @Override public void onScrollStateChanged(AbsListView absList, int state) {}
        /**
         * total includes the footer, so the check fires when the last book row is visible. For
         * example, first 10, visible 9, total 20 gives 19, which is not below 19, so a load is
         * scheduled.
         */
        @Override public void onScroll(AbsListView absList, int first, int visible, int total) {
            if (visible <= 0 || rows.isEmpty() || !more || loading || failed) return;
            if (first + visible < total - 1) return;
            int expected = generation;
            // Posted so load runs after the current scroll or layout pass, and only if the list
            // and tab generation are unchanged.
            list.post(() -> { if (absList == list && expected == generation) load(); });
        }
    }
}
