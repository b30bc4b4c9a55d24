/*
 * Builds the personal worldbook shelf, a two-tab list of created and added books, and supplies
 * shared helpers for contrast-checked button surfaces, cover loading and transparent touch
 * targets. begin() creates a Page, pins Screen.catalogSession to that page's session key and calls
 * show(); when mine is false, show() hands the page to WorldbookPublicGrid. The Page fetches
 * cursor-paged rows from /api/story-worlds, deduplicates them into books, and a BaseAdapter
 * renders them as BookRow views. Late responses are dropped by comparing the screen stamp and the
 * page's generation counter, and a session or account mismatch closes the screen. The editor and
 * detail flows return through catalogSaveReturn or callbacks that call show() again, and show()
 * reloads from the first page when dirty is set.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns /api/story-worlds/{square,mine}; public grid: WorldbookPublicGrid. */
final class WorldbookShelves {
    /**
     * Base path; path() appends /mine or /square, and bookPath() appends /books/{id}/{version}.
     */
    private static final String API = "/api/story-worlds";
    /**
     * Number of pages in a row that may add no new books while still returning a cursor before
     * load() stops chaining requests. With 3, the fourth such page blocks paging and shows the
     * retry button.
     */
    private static final int MAX_EMPTY_HOPS = 3;

    private WorldbookShelves() {
    }

    /**
     * Entry point for both shelves. The Page constructor reads the session key from the client,
     * and storing it on the screen lets allowCatalogEditor() and editorPortrait() check later work
     * against the same login.
     */
    static void begin(NativeStoryWorld.Screen screen, boolean mine) {
        Page page = new Page(screen, mine);
        // Pin the catalogue to the session it was opened for.
        screen.catalogSession = page.session;
        page.show();
    }

    /** Save callback: go back only for the owner that opened the editor. */
    static void finishCatalogEditor(NativeStoryWorld.Screen screen) {
        // On a session mismatch allowCatalogEditor() has already closed the screen, so no return
        // callback runs.
        if (!allowCatalogEditor(screen)) return;
        // The field is cleared before the callback runs, so a second call finds null and does
        // nothing.
        Runnable goBack = screen.catalogSaveReturn;
        screen.catalogSaveReturn = null;
        if (goBack != null) goBack.run();
    }

    /** Editor portrait over the app icon placeholder. */
    static ImageView editorPortrait(NativeStoryWorld.Screen screen, String url) {
        // The app icon is the placeholder, and it stays when the URL is rejected or no bitmap
        // arrives.
        ImageView view = new ImageView(screen.a);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setImageDrawable(screen.a.getApplicationInfo()
                .loadIcon(screen.a.getPackageManager()));
        if (url == null || url.contains("..") || !url.matches(
                "/(api/|persona-square/listings/)[A-Za-z0-9_/?&=%.~-]+")) {
            return view;
        }
        // The stamp is captured now so that a bitmap arriving after the screen has moved on can be
        // recognised and ignored.
        int stamp = screen.stamp;
        screen.api.loadBitmap(url, bitmap -> {
            // The bitmap is applied only if it is non-null, the screen is still at the captured
            // stamp, the view is still attached, and the login still matches the catalogue
            // session.
            if (bitmap == null || !screen.current(stamp)
                    || !view.isAttachedToWindow()
                    || !WorldbookNativeUi.sameSession(
                            screen.api, screen.catalogSession)) return;
            view.setImageBitmap(bitmap);
        });
        return view;
    }

    /** True only for the owner captured in this editor session. */
    static boolean allowCatalogEditor(NativeStoryWorld.Screen screen) {
        // A null catalogSession means no shelf page pinned a session, so the editor is allowed.
        // Otherwise the current login must match, and on a mismatch the screen is closed and false
        // is returned.
        if (screen.catalogSession == null
                || WorldbookNativeUi.sameSession(screen.api, screen.catalogSession)) {
            return true;
        }
        screen.close();
        return false;
    }

    /**
     * Returns 0 for null data or a missing account_id; load() treats any value of 0 or less as an
     * invalid response.
     */
    static long account(JSONObject data) {
        return data == null ? 0L : data.optLong("account_id");
    }

    /**
     * Starts from the shared button, enforces a 48dp minimum target, allows two lines of text, and
     * replaces the background with a 16-corner surface(). The tint list is cleared so the theme
     * tint does not recolour that drawable.
     */
    static Button glass(Context context, NativeStoryWorld.Palette palette, String text,
            boolean quiet, Runnable click) {
        Button button = WorldbookNativeUi.button(context, palette, text, quiet, click);
        button.setFocusable(true);
        button.setMinWidth(WorldbookNativeUi.dp(context, 48));
        button.setMinHeight(WorldbookNativeUi.dp(context, 48));
        button.setMaxLines(2);
        // Text stays on palette.text; surface() keeps it readable.
        button.setTextColor(palette.text);
        button.setBackgroundTintList(null);
        button.setBackground(surface(context, palette, quiet, 16));
        return button;
    }

    /**
     * Picks a fill colour that keeps palette.text at 4.5:1 or better, picks an accent that reaches
     * 3:1 against that fill, and wraps a focused/default state list in a ripple.
     */
    static RippleDrawable surface(Context context, NativeStoryWorld.Palette palette,
            boolean quiet, int corners) {
        // A quiet surface is 92% glass and 8% bg; any other surface is 82% panel and 18% bg.
        int fill = tone(palette.bg, quiet ? palette.glass : palette.panel,
                quiet ? .92 : .82);
        // Fall back to a palette surface that keeps text at 4.5:1 contrast.
        if (contrast(palette.text, fill) < 4.5) {
            // The fallbacks are tried in order: bg, then panel, then onGlass. onGlass is taken
            // without a contrast check, which is why the next test exists.
            if (contrast(palette.text, palette.bg) >= 4.5) fill = palette.bg;
            else if (contrast(palette.text, palette.panel) >= 4.5) fill = palette.panel;
            else fill = palette.onGlass;
        }
        // As a last resort the fill becomes black or white. A luminance of 0.179 is roughly where
        // text contrasts equally with both; white text (luminance 1) therefore gets black at 21:1.
        if (contrast(palette.text, fill) < 4.5) {
            fill = light(palette.text) > .179 ? Color.BLACK : Color.WHITE;
        }
        // If primary falls below 3:1 against the fill, the accent falls back to the text colour,
        // which the steps above have already brought to at least 4.5:1.
        int accent = contrast(palette.primary, fill) >= 3
                ? palette.primary : palette.text;
        // StateListDrawable uses the first state that matches, so the focused entry must be added
        // before the empty catch-all set. Focus draws a 2dp accent stroke; otherwise quiet
        // surfaces use the accent edge and the others use palette.edge.
        StateListDrawable content = new StateListDrawable();
        GradientDrawable focus = WorldbookNativeUi.shape(context, fill, accent, corners);
        focus.setStroke(WorldbookNativeUi.dp(context, 2), accent);
        content.addState(new int[]{android.R.attr.state_focused}, focus);
        content.addState(new int[]{}, WorldbookNativeUi.shape(context, fill,
                quiet ? accent : palette.edge, corners));
        // The ripple is the text RGB at alpha 0x24, about 14% opacity. The white shape serves only
        // as a mask that keeps the ripple inside the rounded corners.
        return new RippleDrawable(ColorStateList.valueOf((palette.text & 0xffffff) | 0x24000000),
                content, WorldbookNativeUi.shape(context, Color.WHITE, 0, corners));
    }

    /**
     * Blends each channel linearly: ratio 0 gives base and 1 gives tone. The result is opaque
     * because Color.rgb sets full alpha. Example: a base red of 0, a tone red of 200 and a ratio
     * of .82 give round(164) = 164.
     */
    static int tone(int base, int tone, double ratio) {
        return Color.rgb(
                (int) Math.round(Color.red(base) * (1 - ratio) + Color.red(tone) * ratio),
                (int) Math.round(Color.green(base) * (1 - ratio) + Color.green(tone) * ratio),
                (int) Math.round(Color.blue(base) * (1 - ratio) + Color.blue(tone) * ratio));
    }

    /**
     * The WCAG contrast ratio, from 1 to 21. The order of the arguments does not matter, because
     * the lighter luminance always goes in the numerator.
     */
    static double contrast(int foreground, int background) {
        double first = light(foreground);
        double second = light(background);
        return (Math.max(first, second) + .05) / (Math.min(first, second) + .05);
    }

    /**
     * Relative luminance: linearised sRGB channels weighted .2126, .7152 and .0722 for red, green
     * and blue.
     */
    private static double light(int color) {
        return .2126 * linear(Color.red(color)) + .7152 * linear(Color.green(color))
                + .0722 * linear(Color.blue(color));
    }

    /**
     * Converts an sRGB channel to linear light, using a straight segment up to .04045 and a 2.4
     * power curve above it. Example: 128 → .502 → ((.502+.055)/1.055)^2.4 ≈ .216.
     */
    private static double linear(int channel) {
        double value = channel / 255.0;
        return value <= .04045 ? value / 12.92 : Math.pow((value + .055) / 1.055, 2.4);
    }

    static void cover(NativeApiClient api, ImageView image, String url) {
        if (url.equals(image.getTag())) return;
        image.setTag(url);
        image.setImageBitmap(null);
        if (!url.startsWith("/api/") && !url.startsWith("/static/")
                && !url.startsWith("https://")) return;
        // A weak reference keeps the pending load from holding the view. The tag check drops a
        // bitmap that arrives after the row was rebound to a different URL.
        WeakReference<ImageView> ref = new WeakReference<>(image);
        api.loadBitmap(url, bitmap -> {
            ImageView current = ref.get();
            if (current != null && url.equals(current.getTag()) && bitmap != null) {
                current.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Example key: "created:7:abc:2". The same book id under a different kind, author or version
     * produces a different key, so both rows are kept.
     */
    private static String key(JSONObject item) {
        // Dedup key: kind, author, id and version.
        return WorldbookNativeUi.getText(item, "kind") + ":"
                + item.optLong("author_id") + ":"
                + WorldbookNativeUi.getText(item, "id") + ":"
                + item.optInt("version");
    }

    private static String title(JSONObject item) {
        // Uses the untitled label when the row has no title key.
        return item.optString("title", "未命名世界书");
    }

    private static String priceLabel(int price) {
        // A price of 0 shows the free label; any other value, negative included, is printed
        // followed by the coin unit.
        return price == 0 ? "免费" : price + " 星灵币";
    }

    /** Transparent accessible touch-target layer (48+ dp). */
    static Button hit(Context context, NativeStoryWorld.Palette palette, int radius, Runnable click) {
        // Used as a full-size overlay on top of a visual layout. It draws nothing until it is
        // focused (a 2dp ring in the text colour) or pressed (a text-colour ripple at alpha 0x30,
        // about 19%).
        Button button = new Button(context);
        button.setMinHeight(WorldbookNativeUi.dp(context, 48));
        button.setMinWidth(WorldbookNativeUi.dp(context, 48));
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setBackgroundTintList(null);
        button.setPadding(0, 0, 0, 0);
        StateListDrawable content = new StateListDrawable();
        GradientDrawable focus = WorldbookNativeUi.shape(context, Color.TRANSPARENT,
                palette.text, radius);
        focus.setStroke(WorldbookNativeUi.dp(context, 2), palette.text);
        content.addState(new int[]{android.R.attr.state_focused}, focus);
        content.addState(new int[]{}, WorldbookNativeUi.shape(context, Color.TRANSPARENT,
                Color.TRANSPARENT, radius));
        // Pressed ripple masked to the shared rounded shape.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                (palette.text & 0xffffff) | 0x30000000), content,
                WorldbookNativeUi.shape(context, Color.WHITE, 0, radius)));
        // The clicked view is ignored; the callback decides what to open.
        button.setOnClickListener(ignored -> click.run());
        return button;
    }

    static void addDiscover(
            LinearLayout land, Context context, NativeApiClient api) {
        // Adds two menu entries, separated by a divider: false opens the square and true opens the
        // personal shelf.
        land.addView(DiscoverMenuButton.create(
                context, -3, "世界书广场",
                () -> NativeStoryWorld.openCatalog(
                        context, api, false)));
        DiscoverMenuButton.addSeparator(context, land);
        land.addView(DiscoverMenuButton.create(
                context, -21, "我的世界书",
                () -> NativeStoryWorld.openCatalog(
                        context, api, true)));
    }

    /**
     * Holds the whole state of one open shelf: filters, paging cursor, deduplicated rows, saved
     * scroll position and the owner account. It listens for scrolling so it can fetch the next
     * page when the end of the list comes into view.
     */
    static final class Page implements AbsListView.OnScrollListener {
        /**
         * Selected filter tags, sent as repeated tag parameters in the order they were chosen.
         */
        final LinkedHashSet<String> tags = new LinkedHashSet<>();
        /**
         * Every non-empty cursor returned so far; when a cursor repeats, paging ends.
         */
        final LinkedHashSet<String> cursors = new LinkedHashSet<>();
        /**
         * Keys from key() for rows already in books; this set drops duplicates across pages.
         */
        final LinkedHashSet<String> seen = new LinkedHashSet<>();
        final ArrayList<JSONObject> books = new ArrayList<>();
        final NativeStoryWorld.Screen s;
        final Activity a;
        final NativeApiClient api;
        final NativeStoryWorld.Palette p;
        /** Session key the page was opened for; rechecked by active(). */
        final String session;
        final boolean mine;
        LinearLayout tools;
        Button filter;
        Button retry;
        TextView info;
        TextView footer;
        ListView view;
        BaseAdapter adapter;
        WorldbookOrbit orbit;

        /**
         * Screen stamp captured by show(); actions and callbacks compare against it through
         * active().
         */
        int stamp;
        /**
         * Incremented by reset() and by every load(); a response or posted load that carries an
         * older value is discarded.
         */
        int generation;
        /**
         * reset() zeroes these counters together with the rest of the paging state.
         */
        int publicSlide;
        int publicFocus;
        int publicBatch;
        int publicContacts;
        /**
         * Set while a book is being opened; create() and drafts() refuse to act while it is true,
         * and show(), reset() and finishOpen() clear it.
         */
        boolean opening;
        int publicA11yFocus;
        /**
         * Together with index, this is the list scroll position saved by remember() and restored
         * by show() when the page is rebuilt.
         */
        int offset;
        boolean loading;
        /**
         * Prevents load() from running until the retry button clears it; set by fail() or when
         * emptyHops passes its limit.
         */
        boolean blocked;
        int emptyHops;
        /**
         * False selects the first tab (created) and true the second (added from the square);
         * path() maps it to the shelf parameter.
         */
        boolean other;
        /**
         * Marks that books changed while another screen was up; the next show() calls reset() and
         * loads again from the first page.
         */
        boolean dirty;
        /**
         * True once a page has been accepted. Combined with an empty cursor it means the end of
         * the list was reached.
         */
        boolean started;
        /** Account id confirmed by the loaded pages. */
        long owner;
        int index;
        /**
         * An empty cursor before started means "fetch the first page"; after started it means "no
         * more pages".
         */
        String cursor = "";
        String q = "";
        String genre = "";
        String genreLabel = "";
        /**
         * Both are filled only from unfiltered responses and feed the genre and tag pickers in
         * filters().
         */
        JSONArray genres = new JSONArray();
        JSONArray availableTags = new JSONArray();

        Page(NativeStoryWorld.Screen screen, boolean mine) {
            s = screen;
            a = screen.a;
            api = screen.api;
            p = screen.p;
            // The session key is read once here; active() and show() later compare the live login
            // against it.
            session = api.worldbookSessionKey();
            this.mine = mine;
        }

        /**
         * Passes only when the screen is still at the expected stamp and the login is unchanged. A
         * changed login closes the screen, so a page opened for one account cannot act for
         * another.
         */
        boolean active(int expected) {
            if (!s.current(expected)) return false;
            if (WorldbookNativeUi.sameSession(api, session)) return true;
            s.close();
            return false;
        }

        /**
         * Rebuilds the whole screen on every call and takes the screen's stamp after fresh(), so
         * any callback holding an older stamp fails active().
         */
        void show() {
            s.fresh(mine ? "我的世界书" : "世界书广场", s::close);
            stamp = s.stamp;
            // Never paint a private page for an unverified login.
            if (session.isEmpty()
                    || !WorldbookNativeUi.sameSession(api, session)) {
                s.error("请先登录后查看世界书。");
                return;
            }
            opening = false;
            // The square is drawn by WorldbookPublicGrid; the personal shelf is a two-tab list.
            if (!mine) {
                WorldbookPublicGrid.mount(this);
                return;
            }
            // The default scroll container is replaced by a tools column above a ListView that
            // takes the remaining height.
            s.root.removeView(s.scroll);
            tools = WorldbookNativeUi.col(a);
            WorldbookNativeUi.pad(tools, 12, 2);
            LinearLayout tabs = WorldbookNativeUi.row(a);
            Button first = glass(a, p, mine ? "我创建的" : "官方推荐", !other,
                    () -> change(false));
            Button second = glass(a, p, mine ? "来自广场" : "社区作品", other,
                    () -> change(true));
            first.setSelected(!other);
            second.setSelected(other);
            // Mark the selected tab with a visible, spoken checkmark.
            (other ? second : first).setText("✓ " + (other ? second : first).getText());
            tabs.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Both tabs have weight 1 so they split the width; the second tab gets an 8dp start
            // margin as a gap.
            LinearLayout.LayoutParams shelfGap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            shelfGap.setMarginStart(WorldbookNativeUi.dp(a, 8));
            tabs.addView(second, shelfGap);
            WorldbookNativeUi.add(tools, tabs, 0);
            if (!mine) {
                filter = glass(a, p, "筛选", false, this::filters);
                s.bar.addView(filter);
                info = WorldbookNativeUi.note(tools, p, "", 1);
                info.setVisibility(View.GONE);
                filterLabel();
            } else {
                Button create = glass(a, p, "创建", false, Page.this::create);
                create.setContentDescription("创建世界书");
                s.bar.addView(create);
                Button draftButton = glass(a, p, "世界书草稿", false, Page.this::drafts);
                WorldbookNativeUi.add(tools, draftButton, 6);
            }
            // Retry clears blocked and restarts the hop count so that load() will accept the
            // request and auto-chain again.
            retry = glass(a, p, "重新加载", false, () -> {
                blocked = false;
                emptyHops = 0;
                retry.setVisibility(View.GONE);
                load();
            });
            retry.setVisibility(View.GONE);
            WorldbookNativeUi.add(tools, retry, 4);
            s.root.addView(tools, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view = new ListView(a);
            view.setDivider(null);
            view.setDividerHeight(0);
            view.setPadding(WorldbookNativeUi.dp(a, 12), 0,
                    WorldbookNativeUi.dp(a, 12), WorldbookNativeUi.dp(a, 12));
            view.setClipToPadding(false);
            // Items can take focus so that the overlay buttons inside the rows are reachable by
            // keyboard and switch access.
            view.setItemsCanFocus(true);
            if (!mine) {
                orbit = new WorldbookOrbit(a, p, api, Page.this::open);
                view.addHeaderView(orbit, null, false);
                orbit.bind(books);
            }
            footer = WorldbookNativeUi.text(a, "", 14, p.text, false);
            footer.setGravity(Gravity.CENTER);
            WorldbookNativeUi.pad(footer, 4, 10);
            view.addFooterView(footer, null, false);
            // Rows are reported as disabled so the ListView does not treat them as clickable
            // items; each BookRow's overlay button handles the tap instead.
            adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return books.size();
                }

                @Override
                public Object getItem(int position) {
                    return books.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return false;
                }

                @Override
                public boolean isEnabled(int position) {
                    return false;
                }

                @Override
                public View getView(int position, View old, ViewGroup parent) {
                    // Reuses a recycled BookRow when the ListView offers one; bind() replaces all
                    // of its text and its cover.
                    BookRow row = old instanceof BookRow
                            ? (BookRow) old : new BookRow(Page.this);
                    row.bind(books.get(position));
                    return row;
                }
            };
            view.setAdapter(adapter);
            view.setOnScrollListener(this);
            s.root.addView(view,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // A save may have marked the shelf dirty while the editor was open; reload now.
            if (dirty) {
                dirty = false;
                // reset() clears started and books, so the load() call at the end of show()
                // fetches the first page again.
                reset();
            }
            // The saved scroll position is restored only when returning to a page whose books are
            // still loaded.
            if (started && !books.isEmpty()) view.setSelectionFromTop(index, offset);
            if (blocked) retry.setVisibility(View.VISIBLE);
            footer();
            // Only the first show() of a page triggers a fetch; later calls reuse books and the
            // cursor.
            if (!started) load();
        }

        void create() {
            // Requires an active page that is not opening a book, a screen that is not busy, and
            // an owner confirmed by a loaded page. Saving in the editor calls created(), while
            // leaving it calls backFromEditor().
            if (active(stamp) && !opening && !s.busy && owner > 0) {
                remember();
                s.catalogSaveReturn = this::created;
                s.newEditor(this::backFromEditor);
            } else if (owner <= 0) {
                s.toast("请等待书架加载完成。");
            }
        }
        /**
         * Clears the save callback so that a later save does not run created() for this page.
         */
        void backFromEditor() { s.catalogSaveReturn = null; show(); }

        /**
         * After a save the page switches to the created tab and marks itself dirty, so show()
         * reloads and the new book appears.
         */
        void created() {
            WorldbookContactPane.changed();
            s.catalogSaveReturn = null;
            other = false;
            dirty = true;
            show();
        }

        /**
         * Stores the first visible adapter position and the pixel offset of its top edge below the
         * list padding. Nothing is stored when the list has no children.
         */
        void remember() {
            if (view != null && view.getChildCount() > 0) {
                index = view.getFirstVisiblePosition();
                offset = view.getChildAt(0).getTop() - view.getPaddingTop();
            }
        }

        /**
         * Selecting the tab that is already active does nothing; otherwise the paging state is
         * reset and show() rebuilds the tabs and loads the new shelf.
         */
        void change(boolean value) {
            if (value == other || !active(stamp)) return;
            other = value;
            reset();
            show();
        }

        void reset() {
            // Incrementing generation invalidates any response still in flight and any chained
            // load already posted.
            generation++;
            loading = false;
            blocked = false;
            started = false;
            opening = false;
            cursor = "";
            emptyHops = 0;
            index = 0;
            offset = 0;
            publicA11yFocus = 0;
            publicBatch = 0;
            publicFocus = 0;
            publicSlide = 0;
            books.clear();
            seen.clear();
            cursors.clear();
        }

        /**
         * Example: the personal shelf on its first tab with cursor "" gives
         * /api/story-worlds/mine?shelf=created, and after a cursor c2 it gives …&cursor=c2. The
         * square sends scope, q, genre and repeated tag parameters instead.
         */
        String path() {
            Uri.Builder builder = Uri.parse(API + (mine ? "/mine" : "/square"))
                    .buildUpon();
            if (mine) {
                builder.appendQueryParameter(
                        "shelf", other ? "added" : "created");
            } else {
                // /square has no shelf parameter.
                builder.appendQueryParameter(
                        "scope", other ? "community" : "recommended");
                if (!q.isEmpty()) builder.appendQueryParameter("q", q);
                if (!genre.isEmpty()) builder.appendQueryParameter("genre", genre);
                for (String tag : tags) builder.appendQueryParameter("tag", tag);
            }
            if (!cursor.isEmpty()) builder.appendQueryParameter("cursor", cursor);
            return builder.build().toString();
        }

        void load() {
            // Skips the request while one is already running, while blocked, when the page is
            // stale, or when started with no cursor left. Because && binds tighter than ||, the
            // last test reads (started && cursor.isEmpty()).
            if (loading || blocked || !active(stamp) || started && cursor.isEmpty()) {
                return;
            }
            int expected = stamp;
            // The token ties the response to this request. If reset() or a newer load() changes
            // generation, the response returns at once; reset() has already cleared loading in
            // that case.
            int token = ++generation;
            loading = true;
            footer();
            api.get(path(), response -> {
                if (generation != token) {
                    return;
                }
                // loading is cleared before the stamp check so that a page which is still the same
                // generation never stays stuck in the loading state.
                loading = false;
                if (!active(expected)) {
                    return;
                }
                // The account is read before the validity check; account() tolerates null data.
                long account = account(response.data);
                JSONArray rows = response.data.optJSONArray("items");
                if (!WorldbookNativeUi.good(response, rows)) {
                    fail(response.message("加载失败，请检查网络后重试。"));
                    return;
                }
                // Every page must come from the same account as the rows already shown.
                if (account <= 0 || owner > 0 && account != owner) {
                    // The first accepted page sets owner; any later page that reports another
                    // account, or a page with no account, closes the screen.
                    s.close();
                    return;
                }
                owner = account;
                started = true;
                s.notice.setVisibility(View.GONE);
                // Discovery options are taken only from unfiltered results, so a filtered query
                // cannot narrow the choices the filter dialog offers.
                if (q.isEmpty() && genre.isEmpty() && tags.isEmpty()) {
                    JSONArray discovered = response.data.optJSONArray("discovery");
                    JSONArray boundedTags = response.data.optJSONArray("tags");
                    // Discovery options come from the first page unless none were given yet.
                    if (discovered != null
                            && (cursor.isEmpty() || genres.length() == 0)) {
                        genres = discovered;
                    }
                    if (boundedTags != null) {
                        // The first page starts the tag list afresh and later pages merge into it;
                        // union() limits the list to 140 values.
                        availableTags = union(cursor.isEmpty()
                                ? new JSONArray() : availableTags, boundedTags);
                    }
                }
                int before = books.size();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject item = rows.optJSONObject(i);
                    // A row is kept only if it is an object with a non-empty id and a version
                    // above 0, and its key is new; seen.add returns false for a duplicate.
                    if (item != null && !WorldbookNativeUi.getText(item, "id").isEmpty()
                            && item.optInt("version") > 0
                            && seen.add(key(item))) {
                        books.add(item);
                    }
                }
                cursor = WorldbookNativeUi.getText(response.data, "cursor");
                // A cursor longer than 80 characters, or one already seen, ends paging. For
                // example, if the server returns c2 twice, the second add fails, the cursor
                // becomes "" and load() refuses further requests.
                if (cursor.length() > 80 || !cursor.isEmpty() && !cursors.add(cursor)) {
                    cursor = "";
                }
                // The list is refreshed when rows were added, or when it was empty before, so that
                // an empty first page still updates the header grid and the list.
                if (books.size() != before || before == 0) {
                    if (orbit != null) orbit.bind(books);
                    adapter.notifyDataSetChanged();
                }
                if (books.size() == before && !cursor.isEmpty()) {
                    // Example with a limit of 3: empty pages 1 to 3 each post another load, and
                    // the fourth sets blocked and turns the retry button into a "continue
                    // searching" button.
                    emptyHops++;
                    if (emptyHops > MAX_EMPTY_HOPS) {
                        blocked = true;
                        retry.setText("继续查找");
                        retry.setVisibility(View.VISIBLE);
                        footer();
                    } else {
                        // This page added nothing new; fetch the next one.
                        view.post(() -> {
                            if (generation == token) load();
                        });
                    }
                } else emptyHops = 0;
                footer();
            });
        }

        void fail(String message) {
            // Blocking stops scroll-triggered loads until the user presses retry.
            blocked = true;
            retry.setText("重新加载");
            retry.setVisibility(View.VISIBLE);
            s.error(message);
            footer();
        }

        void footer() {
            if (footer == null) return;
            // Priority order: loading text, then a blank while blocked, then an empty-state
            // message once the end is reached with no books, then the end marker or a blank.
            if (loading) {
                footer.setText(books.isEmpty() ? "正在加载世界书…" : "正在加载更多…");
            } else if (blocked) {
                footer.setText(" ");
            } else if (books.isEmpty() && started && cursor.isEmpty()) {
                // The empty message depends on the shelf and tab, and on the square on whether any
                // search, genre or tag filter is set.
                footer.setText(mine
                        ? other ? "还没有添加世界书。可以在世界书广场选一本。"
                        : "还没有创作。可以从模板开始，或自己写。"
                        : q.isEmpty() && tags.isEmpty() && genre.isEmpty() ? "暂时没有作品。"
                        : "没有找到匹配的世界书，请调整筛选。");
            } else {
                // The "all browsed" marker appears only when books exist and no cursor remains.
                footer.setText(books.isEmpty() || !cursor.isEmpty() ? " " : "已浏览全部");
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView list, int state) {
        }

        @Override
        public void onScroll(AbsListView list, int first, int visible, int total) {
            // The total includes the header and footer rows, so this fires once the footer comes
            // into view. A load is requested only when a started page is idle, not blocked, and
            // still has a cursor.
            if (list == view && started && !loading && !blocked && !cursor.isEmpty()
                    && visible != 0 && first + visible >= total) {
                // Capturing generation lets the posted load be skipped if a reset happens before
                // it runs.
                int expected = generation;
                // Load after this scroll callback rather than inside it.
                list.post(() -> {
                    if (list == view && generation == expected && active(stamp)) load();
                });
            }
        }

        /**
         * Merges two arrays as strings, keeping first-seen order with the current values first,
         * and drops empty strings and duplicates. It stops adding once 140 distinct values are
         * collected.
         */
        private static JSONArray union(JSONArray currentValues, JSONArray boundedValues) {
            LinkedHashSet<String> merged = new LinkedHashSet<>();
            for (JSONArray values : new JSONArray[]{currentValues, boundedValues}) {
                for (int i = 0; i < values.length(); i++) {
                    String value = values.optString(i);
                    if (!value.isEmpty() && merged.size() < 140) merged.add(value);
                }
            }
            return new JSONArray(merged);
        }

        void filterLabel() {
            // Joins the search text, the genre label and the tags with " · ". The line is hidden
            // and the filter button's description is reset when nothing is chosen.
            ArrayList<String> parts = new ArrayList<>();
            if (!q.isEmpty()) parts.add("搜索：" + q);
            if (!genreLabel.isEmpty()) parts.add(genreLabel);
            parts.addAll(tags);
            info.setText(TextUtils.join(" · ", parts));
            info.setVisibility(parts.isEmpty() ? View.GONE : View.VISIBLE);
            filter.setContentDescription(parts.isEmpty() ? "筛选世界书" : "筛选世界书，已应用条件");
        }

        void filters() {
            // The dialog edits copies (chosenGenre and chosenTags), so nothing changes until a
            // button is pressed. "Clear" applies empty filters, "view results" applies the edits,
            // and both pass the stamp captured here.
            if (!active(stamp)) return;
            int expected = stamp;
            Context context = s.alert().getContext();
            LinearLayout body = WorldbookNativeUi.col(context);
            WorldbookNativeUi.pad(body, 20, 12);
            TextView queryLabel = WorldbookNativeUi.text(context, "搜索作品", 15,
                    p.text, true);
            queryLabel.setId(View.generateViewId());
            WorldbookNativeUi.add(body, queryLabel, 0);
            EditText search = NativeStoryWorld.edit(
                    context, p, "书名、简介或标签", 1, false);
            search.setId(View.generateViewId());
            queryLabel.setLabelFor(search.getId());
            search.setInputType(InputType.TYPE_CLASS_TEXT);
            search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
            search.setText(q);
            WorldbookNativeUi.add(body, search, 6);
            // A two-slot array, holding the genre id and its label, lets the picker's lambda write
            // back both values.
            String[] chosenGenre = {genre, genreLabel};
            LinkedHashSet<String> chosenTags = new LinkedHashSet<>(tags);
            if (genres.length() > 0) {
                Button genreButton = glass(context, p,
                        chosenGenre[0].isEmpty() ? "题材：不限" : "题材：" + chosenGenre[1],
                        false, () -> {});
                genreButton.setOnClickListener(ignored -> genres(chosenGenre, genreButton));
                WorldbookNativeUi.add(body, genreButton, 8);
            }
            if (availableTags.length() > 0 || !chosenTags.isEmpty()) {
                Button tagButton = glass(context, p, "标签 · " + chosenTags.size(),
                        false, () -> {});
                tagButton.setOnClickListener(ignored -> tags(chosenTags, tagButton));
                WorldbookNativeUi.add(body, tagButton, 8);
            }
            ScrollView scrollView = new ScrollView(context);
            scrollView.addView(body);
            AlertDialog dialog = s.alert().setTitle("筛选世界书")
                    .setView(scrollView)
                    .setNegativeButton("取消", null)
                    .setNeutralButton("清空", (ignored, which) ->
                            apply("", "", "", new LinkedHashSet<>(), expected))
                    .setPositiveButton("查看结果", (ignored, which) ->
                            apply(search.getText().toString().trim(),
                                    chosenGenre[0], chosenGenre[1], chosenTags, expected))
                    .create();
            // Together with the focus request below, this keeps the soft keyboard from opening
            // over the dialog.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            // Focus the layout so the search field does not open the keyboard.
            body.setFocusableInTouchMode(true);
            body.requestFocus();
            s.showAlert(dialog);
        }

        void genres(String[] selected, Button display) {
            // Entry 0 is "unrestricted" with an empty id, and genres without an id are skipped.
            // indexOf returns -1 for a selected id that is no longer listed, so no item is
            // pre-checked.
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            ids.add("");
            labels.add("不限");
            for (int i = 0; i < genres.length(); i++) {
                JSONObject item = genres.optJSONObject(i);
                if (item == null || WorldbookNativeUi.getText(item, "id").isEmpty()) {
                    continue;
                }
                ids.add(WorldbookNativeUi.getText(item, "id"));
                labels.add(WorldbookNativeUi.getText(item, "name"));
            }
            AlertDialog dialog = s.alert().setTitle("题材")
                    .setSingleChoiceItems(labels.toArray(new String[0]),
                            ids.indexOf(selected[0]), (alert, which) -> {
                        selected[0] = ids.get(which);
                        // The label is kept only for a real genre, so filterLabel() shows nothing
                        // when "unrestricted" is chosen.
                        selected[1] = ids.get(which).isEmpty() ? "" : labels.get(which);
                        display.setText("题材：" + labels.get(which));
                        alert.dismiss();
                    })
                    .setNegativeButton("取消", null)
                    .create();
            s.showAlert(dialog);
        }

        void tags(LinkedHashSet<String> selected, Button display) {
            // Selected tags come first, so they stay listed even if the latest pages no longer
            // offer them; union() limits the list to 140 entries.
            JSONArray options = union(new JSONArray(selected), availableTags);
            String[] labels = new String[options.length()];
            boolean[] checked = new boolean[labels.length];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = options.optString(i);
                checked[i] = selected.contains(labels[i]);
            }
            // Checks are collected in a draft, so cancelling leaves the dialog's selection
            // untouched.
            LinkedHashSet<String> draft = new LinkedHashSet<>(selected);
            AlertDialog dialog = s.alert().setTitle("标签（最多 10 个）")
                    .setMultiChoiceItems(labels, checked, (alert, which, isChecked) -> {
                        // At 10 tags a new check is undone on the list view and in the checked
                        // array, and never added to the draft.
                        if (isChecked && draft.size() >= 10) {
                            checked[which] = false;
                            ((AlertDialog) alert).getListView().setItemChecked(which, false);
                            s.toast("最多选择 10 个标签。");
                        } else if (isChecked) draft.add(labels[which]);
                        else draft.remove(labels[which]);
                    })
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (alert, which) -> {
                        // Confirming copies the draft into the filter dialog's set, not into the
                        // page's tags; apply() does that later.
                        selected.clear();
                        selected.addAll(draft);
                        display.setText("标签 · " + selected.size());
                    })
                    .create();
            s.showAlert(dialog);
        }

        void apply(String value, String genreID, String genreName,
                LinkedHashSet<String> selected, int expected) {
            // Fails if the screen moved on after the dialog opened. Otherwise the filters are
            // replaced wholesale, the paging state is reset, and show() reloads from the first
            // page.
            if (!active(expected)) return;
            q = value;
            genre = genreID;
            genreLabel = genreName;
            tags.clear();
            tags.addAll(selected);
            reset();
            show();
        }

        /** Shows the loaded details once they match the requested row. */
        private void finishOpen(int expected, JSONObject row, Rect origin, View thumbnail,
                NativeApiClient.Response response) {
            // opening is cleared even when the response is rejected. A response is accepted only
            // if its book has the same id and version as the row that was tapped.
            if (!active(expected)) return;
            opening = false;
            JSONObject book = response.data.optJSONObject("book");
            if (!WorldbookNativeUi.good(response, book)
                    || !WorldbookNativeUi.getText(book, "id").equals(
                            WorldbookNativeUi.getText(row, "id"))
                    || book.optInt("version") != row.optInt("version")) {
                s.error(response.message("世界书暂不可读，请稍后重试。"));
                return;
            }
            WorldbookCoverArt.retainListed(book, row);
            // The origin rectangle is passed only when motion is allowed. Closing the details
            // returns through show(), and the second callback reopens the same row.
            s.openCatalogDetails(book, !motion() ? null : origin, this::show,
                    () -> open(row, thumbnail));
            // Each addAction() call is placed at index 1 or lower in the details body: a disabled
            // label if the book is already a contact, otherwise an enabled action that posts to
            // the book's contacts path.
            if (book.optJSONObject("contact") != null) {
                addAction("已加入通讯录", false, () -> {}, false);
            } else {
                addAction(mine ? "重新加入通讯录" : "加入通讯录", true,
                        () -> save(row, bookPath(row) + "/contacts", false), true);
            }
        }

        private Rect anchor(View source) {
            Rect at = new Rect();
            // Returns null when no part of the view is visible on screen.
            return source.getGlobalVisibleRect(at) ? at : null;
        }

        private boolean motion() {
            AccessibilityManager accessibility = a.getSystemService(AccessibilityManager.class);
            // Motion requires the app's motion setting and also requires touch exploration to be
            // off.
            return RoleCardEffects.motion(a)
                    && (accessibility == null || !accessibility.isTouchExplorationEnabled());
        }

        private void previewChat(String id, JSONObject row) {
            // Sends the confirmed owner's account id; when the chat returns, the public preview of
            // the row opens.
            s.launchWorldbookChat(id, NativeStoryWorld.json("account_id", owner), () -> publicPreview(row));
        }

        private void confirmPurchase(int price, boolean preflight, JSONObject row, String path) {
            int expected = s.stamp;
            if (!active(expected) || s.busy) return;
            // A free book, or a call marked as preflight, saves at once. A priced book first asks
            // for confirmation, and the stamp is checked again inside the confirm callback.
            if (price == 0 || preflight) save(row, path, true);
            else s.confirm("确认购买世界书", "《" + title(row) + "》需要 " + priceLabel(price)
                    + "。购买后会加入通讯录，不会购买角色卡。", "确认支付", () -> {
                        if (active(expected)) save(row, path, true);
                    });
        }

        void addAction(String text, boolean quiet, Runnable click, boolean enabled) {
            Button button = glass(a, p, text, quiet, click);
            button.setEnabled(enabled);
            LinearLayout.LayoutParams actionLayout =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionLayout.topMargin = WorldbookNativeUi.dp(a, 8);
            // Inserted right after the first child of the details body.
            s.body.addView(button, Math.min(1, s.body.getChildCount()),
                    actionLayout);
        }

        void save(JSONObject row, String path, boolean free) {
            // Needs a confirmed owner. When free is true, the row's price_tokens is sent as
            // expected_price_tokens; when it is false, only the account id is sent.
            if (!active(s.stamp) || s.busy || owner <= 0) return;
            pending(path, free ? NativeStoryWorld.json(
                    "account_id", owner, "expected_price_tokens",
                    row.optInt("price_tokens")) : NativeStoryWorld.json("account_id", owner),
                    "正在添加世界书…", response -> {
                        JSONObject book = response.data.optJSONObject("book");
                        if (!WorldbookNativeUi.good(response, book)) {
                            // A 409 or 404 marks the shelf dirty so that it reloads on return,
                            // since the listed row may be out of date.
                            if (response.status == 409 || response.status == 404) dirty = true;
                            s.error(response.message("未能添加世界书。"));
                            return;
                        }
                        dirty = true;
                        WorldbookContactPane.changed();
                        // The toast reports a purchase when the response charged more than zero.
                        s.toast(response.data.optInt("charged") > 0
                                ? "已购买并加入通讯录" : "已加入通讯录");
                        show();
                        // Contact actions open after the shelf is rebuilt; closing them marks the
                        // page dirty and shows it again.
                        WorldbookContactActions.open(
                                a, api, book, owner, () -> {
                                    dirty = true;
                                    show();
                                });
                    });
        }

        void pending(String path, JSONObject body, String message, Result result) {
            int expected = s.stamp;
            // busy is set before posting, so a second action is ignored until the response
            // arrives. The message is shown through s.error while waiting.
            if (!active(expected) || s.busy) return;
            s.busy = true;
            s.error(message);
            api.post(path, body, response -> {
                // If the screen has moved on, busy is left as it is and the result is not
                // delivered.
                if (!active(expected)) return;
                s.busy = false;
                result.done(response);
            });
        }

        private String bookPath(JSONObject row) {
            // The id is URI-encoded. Example: id "a b", version 3 →
            // /api/story-worlds/books/a%20b/3.
            return API + "/books/" + Uri.encode(WorldbookNativeUi.getText(row, "id"))
                    + "/" + row.optInt("version");
        }

        void drafts() {
            // Uses the same return wiring as create(), except that no confirmed owner is required.
            if (!active(stamp) || opening) return;
            if (s.busy) return;
            remember();
            s.catalogSaveReturn = this::created;
            s.workingDrafts(this::backFromEditor);
        }

        void open(JSONObject row, View thumbnail) {
            if (!active(stamp)) {
                return;
            }
            remember();
            // On return, the personal shelf always marks itself dirty, while the square does so
            // only when WorldbookPublicGrid reports that contacts changed. The last argument is 1
            // for the personal shelf and 0 for the square.
            WorldbookPersonalEntry.openShelf(s, row, thumbnail,
                    () -> {
                        if (mine
                                || WorldbookPublicGrid.contactsChanged(this)) {
                            dirty = true;
                        }
                        show();
                    }, owner, session, mine ? 1 : 0);
        }

        void publicPreview(JSONObject row) {
            // The same return handling as open(), but without a thumbnail to animate from.
            WorldbookPersonalEntry.open(s, row, null, () -> {
                if (mine
                        || WorldbookPublicGrid.contactsChanged(this)) {
                    dirty = true;
                }
                show();
            });
        }

        /**
         * Callback through which pending() delivers the POST response.
         */
        private interface Result {
            void done(NativeApiClient.Response response);
        }
    }

    /** One shelf row; the overlaid button opens the book. */
    private static final class BookRow extends LinearLayout {
        final Page page;
        final ImageView img;
        final TextView name;
        final TextView meta;
        final TextView desc;
        final Button open;
        /**
         * Set by bind() and read when the overlay is clicked, so a recycled row opens the book it
         * currently shows.
         */
        JSONObject item;

        BookRow(Page page) {
            super(page.a);
            this.page = page;
            setOrientation(VERTICAL);
            setPadding(0, WorldbookNativeUi.dp(this.page.a, 5), 0,
                    WorldbookNativeUi.dp(this.page.a, 5));
            FrameLayout stack = new FrameLayout(this.page.a);
            LinearLayout visual = WorldbookNativeUi.row(this.page.a);
            visual.setGravity(Gravity.CENTER_VERTICAL);
            WorldbookNativeUi.pad(visual, 12, 10);
            visual.setBackground(WorldbookNativeUi.shape(this.page.a,
                    this.page.p.panel, this.page.p.edge, 16));
            visual.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            img = new ImageView(this.page.a);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackground(WorldbookNativeUi.shape(this.page.a,
                    this.page.p.glass, Color.TRANSPARENT, 11));
            // Clipping to the outline makes the cover follow the rounded 11-radius background.
            img.setClipToOutline(true);
            visual.addView(img, new LinearLayout.LayoutParams(
                    WorldbookNativeUi.dp(this.page.a, 64),
                    WorldbookNativeUi.dp(this.page.a, 78)));
            LinearLayout text = WorldbookNativeUi.col(this.page.a);
            text.setPaddingRelative(WorldbookNativeUi.dp(this.page.a, 12), 0, 0, 0);
            name = WorldbookNativeUi.heading(text, this.page.p, "", 0);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            meta = WorldbookNativeUi.note(text, this.page.p, "", 3);
            meta.setMaxLines(2);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            desc = WorldbookNativeUi.note(text, this.page.p, "", 3);
            desc.setMaxLines(2);
            desc.setEllipsize(TextUtils.TruncateAt.END);
            visual.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            stack.addView(visual, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // item is read at click time, not at construction, which keeps recycled rows correct.
            open = WorldbookShelves.hit(this.page.a, this.page.p, 16,
                    () -> this.page.open(item, stack));
            stack.addView(open, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(stack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void bind(JSONObject row) {
            // The status comes from the contact label when one exists; otherwise it is chosen by
            // kind. Example: kind "recommendation" at price 0 gives the official-recommendation
            // text followed by the free label. Other kinds check purchased, then saved, then show
            // the price.
            item = row;
            name.setText(WorldbookShelves.title(row));
            desc.setText(WorldbookNativeUi.getText(row, "description"));
            String category = WorldbookNativeUi.getText(row, "category");
            String kind = WorldbookNativeUi.getText(row, "kind");
            JSONObject contact = row.optJSONObject("contact");
            String status;
            if (contact != null) status = contact.optString("label");
            else switch (kind) {
                case "created" -> status = "自建 · 未加入通讯录";
                case "bundled" -> status = row.optBoolean("saved")
                        ? "已加入通讯录" : "官方世界书";
                case "bundled_copy" -> status = "来自广场 · 未加入通讯录";
                case "acquired" -> status = "来自广场"
                        + (row.optBoolean("purchased") ? " · 已购买" : "");
                case "recommendation" -> status = "官方推荐 · "
                        + WorldbookShelves.priceLabel(row.optInt("price_tokens"));
                default -> status = row.optBoolean("purchased") ? "来自广场 · 已购买"
                        : row.optBoolean("saved") ? "已加入通讯录"
                        : WorldbookShelves.priceLabel(row.optInt("price_tokens"));
            }
            // Example: a status followed by " · 4 位角色" and then " · " plus the category, which is
            // omitted when the category is empty.
            meta.setText(status
                    + " · " + row.optInt("cast_count") + " 位角色"
                    + (category.isEmpty() ? "" : " · " + category));
            // The overlay button speaks the whole row.
            open.setContentDescription(WorldbookShelves.title(row) + "，" + meta.getText()
                    + (desc.getText().length() == 0 ? "" : "。" + desc.getText()));
            // cover() skips reloading when the URL matches the previous binding and clears the
            // image when it differs.
            WorldbookShelves.cover(page.api, img, WorldbookNativeUi.getText(row, "cover_url"));
        }
    }
}
