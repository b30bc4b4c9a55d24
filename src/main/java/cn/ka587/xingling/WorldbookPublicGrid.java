/*
 * Builds the public worldbook plaza on top of a WorldbookShelves page: a ListView whose header
 * holds a featured carousel, browse controls and tools, and whose rows show books in a grid of one
 * to three columns. The page object holds the shared state (books, cursor, batch start, carousel
 * slide, saved focus markers), and this class reads and writes it so a rebuilt grid can restore
 * scroll, slide and focus. Search, scope and batch actions reset or move that state, then notify
 * the Cards adapter. Its notifyDataSetChanged also refreshes the carousel from the current window
 * of eight books. Grid cards and covers bind JSON book objects, load cover bitmaps asynchronously
 * and draw a glow that follows the pointer.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorldbookPublicGrid {
    // Focus marker for the featured carousel; grid cards use their book index + 1, 0 means none.
    private static final int FEATURED_FOCUS = -1;
    private final WorldbookShelves.Page page;
    private final Activity activity;
    private final CreatorTheme theme;
    private final int columns;
    private final int coverHeight;
    private final CreatorCardCarousel deck;
    private final EditText search;
    private final CreatorBrowseBar controls;
    private final ListView feed;
    private final Cards rows;
    /**
     * Copy of the books the carousel currently shows; it is compared with the batch sublist so the
     * deck is rebound only when that slice changes.
     */
    private final ArrayList<JSONObject> featured = new ArrayList<>();
    /**
     * Book index where a pending batch should start once a load has brought that many books; -1
     * means nothing is waiting. nextBatch sets it before loading and Cards.notifyDataSetChanged
     * consumes it.
     */
    private int requestedBatch = -1;

    /**
     * Derives layout from the screen width in dp and builds the carousel, search box, browse bar
     * and list once; nothing reaches a window until attach runs.
     */
    private WorldbookPublicGrid(WorldbookShelves.Page page) {
        this.page = page;
        activity = page.a;
        theme = new CreatorTheme();
        int width = activity.getResources().getConfiguration().screenWidthDp;
        // Three columns from 660dp, two from 310dp, otherwise one; for example 400dp gives 2.
        columns = width >= 660 ? 3 : width >= 310 ? 2 : 1;
        // Cover height in dp is about 1.5 times the card width, less 10, clamped to 138..260. For
        // 400dp and 2 columns: 400-36-10 = 354, 354*3/4 = 265, minus 10 gives 255.
        coverHeight = Math.min(
                260,
                Math.max(138, ((width - 36 - 10 * (columns - 1)) * 3 / (2 * columns)) - 10));
        // The carousel builds each slide with featuredCover and sends taps to openFeatured.
        deck = new CreatorCardCarousel(activity, theme, this::featuredCover,
                this::openFeatured, true);
        search = new EditText(activity);
        search.setHint("搜索世界书");
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        // The browse bar calls back into this class for scope, search open/close/submit and the
        // next-batch action; its starting scope index is 1 when page.other is set, else 0.
        controls = new CreatorBrowseBar(activity, theme, search, this::selectScope,
                this::openSearch, this::closeSearch, this::submitSearch, page::filters,
                this::nextBatch, "社区作品", page.other ? 1 : 0);
        controls.enableWorldbookParity();
        // Only the keyboard's search action submits; other actions return false so the default
        // editor handling still runs.
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            submitSearch();
            return true;
        });
        // Dividers and the list selector are off because each card draws its own ripple and focus
        // outline; setItemsCanFocus lets the buttons inside rows take focus.
        feed = new ListView(activity);
        feed.setDivider(null);
        feed.setDividerHeight(0);
        feed.setSelector(android.R.color.transparent);
        feed.setVerticalScrollBarEnabled(false);
        feed.setClipToPadding(false);
        feed.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        feed.setItemsCanFocus(true);
        rows = new Cards();
    }

    /**
     * Each mount builds a fresh grid; afterwards the instance is reached only through the
     * listeners and adapter it installs.
     */
    static void mount(WorldbookShelves.Page page) { new WorldbookPublicGrid(page).attach(); }

    static boolean contactsChanged(WorldbookShelves.Page page) {
        // Compares the stamp recorded in attach with the contact pane's current one, so a caller
        // can tell whether worldbook data moved on since the grid was attached.
        return page.publicContacts != WorldbookContactPane.worldbookChangeStamp();
    }

    /**
     * Replaces the screen's scroll content with the feed, rebuilds the top bar, points the page's
     * view, adapter, tools, summary, filter and retry fields at this grid's widgets, then restores
     * scroll and focus or starts the first load.
     */
    private void attach() {
        NativeStoryWorld.Screen screen = page.s;
        // Removing the old scroll view first leaves the feed, added at the end, as the content
        // that fills the root.
        screen.root.removeView(screen.scroll);
        screen.window.setBackground(theme.background(activity));
        screen.root.setBackgroundColor(0);
        screen.root.setPaddingRelative(dpToPx(16), 0, dpToPx(16), dpToPx(10));
        // On screens wider than 732dp the content column is capped at 732dp and centred
        // horizontally.
        if (activity.getResources().getConfiguration().screenWidthDp > 732)
            screen.root.setLayoutParams(new FrameLayout.LayoutParams(
                    dpToPx(732), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        screen.bar.setPaddingRelative(0, 0, 0, 0);
        screen.bar.setMinimumHeight(dpToPx(52));
        screen.bar.setBackgroundColor(0);
        screen.bar.removeAllViews();
        screen.bar.addView(backButton(), new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        TextView heading = line(18, theme.ink, true);
        heading.setText("世界书广场");
        heading.setMaxLines(2);
        heading.setAccessibilityHeading(true);
        heading.setPaddingRelative(dpToPx(10), 0, 0, 0);
        screen.bar.addView(heading, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The catalog opens only when page.active accepts the page's stamp at click time.
        Button mine = WorldbookShelves.glass(activity, page.p, "我的世界书", false, () -> {
            if (page.active(page.stamp)) NativeStoryWorld.openCatalog(activity, page.api, true);
        });
        // Max width is a third of the screen width in dp, clamped to 88..132dp; for example 360dp
        // gives 120dp.
        mine.setMaxWidth(dpToPx(Math.max(88, Math.min(
                132, activity.getResources().getConfiguration().screenWidthDp / 3))));
        mine.setMaxLines(2);
        focusOutline(mine);
        screen.bar.addView(mine, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.notice.setTextColor(theme.ink);
        screen.notice.setBackgroundColor(theme.base);
        // These assignments hand the page the grid's list, adapter, tools column and summary
        // label. The page.filter cast assumes the filter control's first child is a Button.
        page.view = feed;
        page.adapter = rows;
        page.orbit = null;
        page.tools = WorldbookNativeUi.col(activity);
        page.info = controls.summary;
        page.filter = (Button) controls.filter.getChildAt(0);
        updateFilterSummary();
        // Retry clears the blocked flag and the emptyHops counter, hides itself and loads again;
        // it starts visible only when the page was already blocked.
        page.retry = WorldbookShelves.glass(activity, page.p, "重新加载", false, () -> {
            page.blocked = false;
            page.emptyHops = 0;
            page.retry.setVisibility(View.GONE);
            page.load();
        });
        focusOutline(page.retry);
        page.retry.setVisibility(page.blocked ? View.VISIBLE : View.GONE);
        WorldbookNativeUi.add(page.tools, page.retry, 4);
        // The header stacks the carousel, browse bar, tools and a section label above the rows. It
        // is added as a non-selectable header, so adapter positions begin at the first grid row.
        PublicHeader header = new PublicHeader();
        WorldbookNativeUi.add(header, deck, 0);
        WorldbookNativeUi.add(header, controls, 3);
        WorldbookNativeUi.add(header, page.tools, 0);
        TextView all = CreatorGlass.label(activity, "世界书作品", 17, theme.ink, true);
        all.setAccessibilityHeading(true);
        WorldbookNativeUi.add(header, all, 8);
        feed.addHeaderView(header, null, false);
        page.footer = WorldbookNativeUi.text(activity, "", 14, theme.muted, false);
        page.footer.setGravity(Gravity.CENTER);
        page.footer.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        WorldbookNativeUi.pad(page.footer, 4, 10);
        feed.addFooterView(page.footer, null, false);
        // A dirty page is reset before binding. Otherwise a load still marked in flight from an
        // earlier attach gets page.generation bumped and loading cleared, leaving that request
        // under an older generation and letting a new load start.
        if (page.dirty) {
            page.dirty = false;
            page.reset();
        } else if (page.loading) {
            page.generation++;
            page.loading = false;
        }
        // Records the current stamp so contactsChanged reports false until the contact pane's
        // stamp changes.
        page.publicContacts = WorldbookContactPane.worldbookChangeStamp();
        // The carousel is filled before the adapter is set, so the header shows the current window
        // on the first layout.
        updateFeatured();
        feed.setAdapter(rows);
        // The saved scroll position is reapplied only when an earlier load already produced books.
        if (page.started && !page.books.isEmpty())
            feed.setSelectionFromTop(page.index, page.offset);
        feed.setOnScrollListener(page);
        screen.root.addView(feed, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        usePlazaSystemBars(screen);
        restoreFocus();
        page.footer();
        // The first load runs only when the page never started, so mounting again keeps the books
        // already loaded.
        if (!page.started) page.load();
    }

    /**
     * Makes the dialog's status and navigation bars transparent, with light-bar flags matching the
     * theme, and puts back the earlier colours and flags when the feed leaves the window. Without
     * a dialog window it does nothing.
     */
    private void usePlazaSystemBars(NativeStoryWorld.Screen screen) {
        Window window = screen.dialog == null ? null : screen.dialog.getWindow();
        if (window == null) return;
        WindowInsetsController controls =
                window.getInsetsController();
        int previousStatus = window.getStatusBarColor();
        int previousNavigation = window.getNavigationBarColor();
        // Only the two light-bar bits are saved, so the restore at detach changes nothing else in
        // the appearance mask.
        int previousAppearance = controls == null ? 0 : controls.getSystemBarsAppearance() & (
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        // The mask limits the change to the light status and navigation flags; a dark theme clears
        // both.
        if (controls != null)
            controls.setSystemBarsAppearance(theme.light ?
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        // Restore the dialog's previous bar colours once the plaza leaves the window.
        feed.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }

            @Override public void onViewDetachedFromWindow(View view) {
                // The listener removes itself first, so the restore runs once even if the feed is
                // attached and detached again.
                view.removeOnAttachStateChangeListener(this);
                window.setStatusBarColor(previousStatus);
                window.setNavigationBarColor(previousNavigation);
                if (controls != null)
                    controls.setSystemBarsAppearance(previousAppearance,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        });
    }

    private int dpToPx(int value) { return CreatorGlass.dp(activity, value); }

    /**
     * Builds a 48dp back button that draws BackIcon over a rounded panel. The panel gains a 2dp
     * ink stroke when focused, and an ink ripple is clipped by a mask with the same radius;
     * tapping closes the screen.
     */
    private ImageButton backButton() {
        ImageButton button = new ImageButton(activity);
        button.setContentDescription("返回");
        button.setTooltipText("返回");
        button.setImageDrawable(new BackIcon());
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setMinimumWidth(dpToPx(48));
        button.setMinimumHeight(dpToPx(48));
        button.setFocusable(true);
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = theme.panel(activity, 16);
        focused.setStroke(dpToPx(2), theme.ink);
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        // The empty state set goes last because StateListDrawable uses the first entry that
        // matches.
        state.addState(new int[0], theme.panel(activity, 16));
        GradientDrawable mask = WorldbookNativeUi.shape(activity, Color.WHITE, 0, 16);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(CreatorTheme.alpha(theme.ink, 52)), state, mask));
        button.setOnClickListener(view -> page.s.close());
        return button;
    }

    private void updateFilterSummary() {
        // page.filterLabel fills page.info, which attach pointed at the browse bar's summary. An
        // empty summary shows the default no-filter text and turns the active indicator off.
        page.filterLabel();
        String summary = page.info.getText().toString();
        controls.indicateWorldbookFilters(summary.isEmpty() ? "不限题材 · 不限标签"
                : summary, !summary.isEmpty());
    }

    /**
     * Opens the search row seeded with page.q and puts the cursor at the end. It asks for the soft
     * keyboard on the next frame, after focus settles, and only if the field still has focus then.
     */
    private void openSearch() {
        if (!page.active(page.stamp)) return;
        search.setText(page.q);
        controls.showSearch(true);
        search.requestFocus();
        search.setSelection(search.length());
        search.post(() -> {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (search.hasFocus() && input != null) input.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Hides the keyboard and collapses the search row, then moves focus to the first child of the
     * open-search control so keyboard users are not left on a hidden field.
     */
    private void closeSearch() {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
        search.clearFocus();
        controls.showSearch(false);
        controls.openSearch.getChildAt(0).requestFocus();
    }

    /**
     * Trims the entered text and closes the row. It reloads only when the text differs from
     * page.q, so submitting the same query again keeps the current results.
     */
    private void submitSearch() {
        if (!page.active(page.stamp)) return;
        String value = search.getText().toString().trim();
        closeSearch();
        if (value.equals(page.q)) return;
        page.q = value;
        updateFilterSummary();
        reload();
    }

    /**
     * Index 1 sets page.other and any other index clears it. Choosing the current scope, or acting
     * while the page is inactive, does nothing; otherwise the scope row is re-marked and the list
     * reloads.
     */
    private void selectScope(int index) {
        boolean other = index == 1;
        if (page.other == other || !page.active(page.stamp)) return;
        page.other = other;
        controls.markWorldbookScopes();
        reload();
    }

    /**
     * Advances the window by eight books. If the next start is already loaded it jumps there. If a
     * cursor remains, it stores the current book count as the target and loads, and
     * Cards.notifyDataSetChanged switches once those books arrive. With no cursor it wraps to 0:
     * for example 20 books at batch 16 gives next 24, so the window returns to 0.
     */
    private void nextBatch() {
        // Ignored while a load is running or the page is blocked, so repeated taps cannot start
        // several loads.
        if (!page.active(page.stamp) || page.loading || page.blocked) return;
        requestedBatch = -1;
        int next = page.publicBatch + 8;
        if (next < page.books.size()) selectBatch(next);
        else if (!page.cursor.isEmpty()) {
            requestedBatch = page.books.size();
            page.load();
        } else if (page.publicBatch != 0) selectBatch(0);
        else controls.announceForAccessibility("没有更多世界书");
    }

    /**
     * Moving the window resets the carousel slide and both focus markers, rebinds the rows (which
     * also refreshes the carousel), and scrolls to the top.
     */
    private void selectBatch(int value) {
        page.publicBatch = value;
        page.publicSlide = page.publicFocus = page.publicA11yFocus = 0;
        rows.notifyDataSetChanged();
        feed.setSelectionFromTop(0, 0);
    }

    /**
     * Drops any pending batch target, resets the page, hides retry and the notice, rebinds the
     * list at the top and starts a fresh load.
     */
    private void reload() {
        requestedBatch = -1;
        page.reset();
        page.retry.setVisibility(View.GONE);
        page.retry.setText("重新加载");
        page.s.notice.setVisibility(View.GONE);
        rows.notifyDataSetChanged();
        feed.setSelectionFromTop(0, 0);
        page.load();
    }

    /**
     * The carousel shows books from publicBatch up to publicBatch+8, clamped to the list size;
     * with 12 books and batch 8 it shows indices 8 to 11. Clamping the start too turns an
     * out-of-range batch into an empty slice.
     */
    private void updateFeatured() {
        int start = Math.min(page.publicBatch, page.books.size());
        int end = Math.min(page.books.size(), start + 8);
        List<JSONObject> next = page.books.subList(start, end);
        // The sublist is a view of page.books, so it is copied into featured before binding. The
        // equals check skips rebinding, and resetting the slide, when the same books are already
        // shown.
        if (featured.equals(next)) return;
        featured.clear();
        featured.addAll(next);
        deck.bind(featured);
        deck.restoreWorldbookPosition(page.publicSlide);
    }

    /**
     * Takes the saved keyboard and accessibility markers and clears them on the page. It reapplies
     * them after the next layout, once the rows that carry the targets exist.
     */
    private void restoreFocus() {
        int keyboard = page.publicFocus;
        int accessibility = page.publicA11yFocus;
        page.publicFocus = page.publicA11yFocus = 0;
        if (keyboard == 0 && accessibility == 0) return;
        int stamp = page.stamp;
        feed.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                feed.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Gives up if the page now shows another view, the feed is hidden, or the stamp
                // captured before layout is no longer active.
                if (page.view != feed || !feed.isShown() || !page.active(stamp)) return;
                View keyboardTarget = focusTarget(keyboard);
                if (keyboardTarget != null) keyboardTarget.requestFocus();
                View accessibilityTarget = focusTarget(accessibility);
                if (accessibilityTarget != null)
                    accessibilityTarget.performAccessibilityAction(
                            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            }
        });
    }

    // Resolves a focus marker to a visible view, or null when it is not on screen.
    private View focusTarget(int marker) {
        if (marker == 0) return null;
        // Grid targets are found by the tag "worldbook:" plus the book index that each open button
        // carries; marker minus one gives that index, so marker 5 finds tag worldbook:4.
        View target = marker == FEATURED_FOCUS ? featuredAction(deck.worldbookCard(page.publicSlide))
                : feed.findViewWithTag("worldbook:" + (marker - 1));
        return target != null && target.isShown() && target.getGlobalVisibleRect(new Rect()) ? target : null;
    }

    /**
     * Returns the first direct Button child of a carousel card, or null; nested buttons are not
     * searched.
     */
    private static Button featuredAction(View card) {
        if (!(card instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) card;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof Button) return (Button) child;
        }
        return null;
    }

    /**
     * Saves the carousel position. For the given view it also records whether it holds keyboard or
     * accessibility focus, under the marker restoreFocus later resolves.
     */
    private void rememberCarouselAndFocus(View focused, int marker) {
        page.publicSlide = deck.worldbookPosition();
        page.publicFocus = focused != null && focused.hasFocus() ? marker : 0;
        page.publicA11yFocus = focused != null && focused.isAccessibilityFocused() ? marker : 0;
    }

    private void openFeatured(JSONObject book, View cover) {
        rememberCarouselAndFocus(featuredAction(cover), FEATURED_FOCUS);
        page.open(book, cover);
    }

    /**
     * Carousel slides use a Cover without the fog layer that grid covers add.
     */
    private View featuredCover(JSONObject book) {
        Cover cover = new Cover(false);
        cover.bind(book);
        return cover;
    }

    private TextView line(int size, int color, boolean bold) {
        TextView view = CreatorGlass.label(activity, "", size, color, bold);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private static String name(JSONObject item) {
        // The default title is used only when the title key is absent.
        return item.optString("title", "未命名世界书");
    }

    /**
     * Prefers cast_count and falls back to the cast array's length. It returns an empty string
     * when neither gives a count, the no-cast label for zero, and the count with a suffix
     * otherwise; with no cast_count and a 3-item array it gives "3 位角色".
     */
    static String castLabel(JSONObject book) {
        int count = book.optInt("cast_count", -1);
        JSONArray cast = book.optJSONArray("cast");
        if (count < 0 && cast != null) count = cast.length();
        if (count < 0) return "";
        return count == 0 ? "纯世界书" : count + " 位角色";
    }

    /**
     * Puts a 2dp ink outline in the view's foreground for the focused state only, leaving the
     * view's own background untouched.
     */
    private void focusOutline(View view) {
        StateListDrawable state = new StateListDrawable();
        GradientDrawable focused = WorldbookNativeUi.shape(
                activity, Color.TRANSPARENT, theme.ink, 16);
        focused.setStroke(dpToPx(2), theme.ink);
        state.addState(new int[]{android.R.attr.state_focused}, focused);
        state.addState(new int[0], WorldbookNativeUi.shape(
                activity, Color.TRANSPARENT, Color.TRANSPARENT, 16));
        view.setForeground(state);
    }

    /**
     * A chevron drawn in a 24-unit box scaled to the bounds; the scaling also applies to the 1.7
     * stroke width.
     */
    private final class BackIcon extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BackIcon() {
            paint.setColor(theme.ink);
            paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            // Strokes from (14,5) to (7,12) to (14,19) form a left-pointing chevron.
            canvas.drawLine(14, 5, 7, 12, paint);
            canvas.drawLine(7, 12, 14, 19, paint);
            canvas.restore();
        }

        @Override public void setAlpha(int value) { paint.setAlpha(value); invalidateSelf(); }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override public int getIntrinsicWidth() { return dpToPx(24); }

        @Override public int getIntrinsicHeight() { return getIntrinsicWidth(); }
    }

    /**
     * Header column that refits the browse bar's scope row before measuring its children whenever
     * the available width or the font scale changes.
     */
    private final class PublicHeader extends LinearLayout {
        private int scopeWidth = -1;
        private float scopeFontScale;

        PublicHeader() {
            super(activity);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An unspecified width gives no usable size, so the refit is skipped then; the cached
            // width and scale keep it from running on every measure pass.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                        - getPaddingRight();
                float fontScale = getResources().getConfiguration().fontScale;
                if (width > 0 && (scopeWidth != width || scopeFontScale != fontScale)) {
                    controls.fitWorldbookScopeRow(width);
                    scopeWidth = width;
                    scopeFontScale = fontScale;
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Adapter where each position is one row of `columns` books, counted from page.publicBatch to
     * the end of the loaded list.
     */
    private final class Cards extends BaseAdapter {
        @Override public int getCount() {
            // Ceiling division of the books from the batch start; 11 books at batch 0 with 2
            // columns give (11+1)/2 = 6 rows, the last holding one card.
            return (page.books.size() - page.publicBatch + columns - 1) / columns;
        }

        @Override public Object getItem(int position) {
            // Returns the first book of the row.
            return page.books.get(page.publicBatch + position * columns);
        }

        @Override public long getItemId(int position) { return position; }

        @Override public boolean areAllItemsEnabled() { return false; }

        /**
         * Rows are never enabled, so the list does not treat row taps as item clicks; the open
         * button inside each card handles taps.
         */
        @Override public boolean isEnabled(int position) { return false; }

        /**
         * Also completes nextBatch. When requestedBatch now falls inside the loaded books, the
         * window jumps there, slide and focus markers are cleared, and the list scrolls to the top
         * after rebinding. updateFeatured runs on every notification so the carousel follows the
         * data.
         */
        @Override public void notifyDataSetChanged() {
            boolean selected = requestedBatch >= 0 && requestedBatch < page.books.size();
            if (selected) {
                page.publicBatch = requestedBatch;
                requestedBatch = -1;
                page.publicSlide = page.publicFocus = page.publicA11yFocus = 0;
            }
            updateFeatured();
            super.notifyDataSetChanged();
            if (selected) feed.setSelectionFromTop(0, 0);
        }

        @Override public View getView(int position, View convert, ViewGroup parent) {
            // Recycled rows are reused; anything else gets a new GridRow.
            GridRow row = convert instanceof GridRow ? (GridRow) convert : new GridRow();
            row.bind(position);
            return row;
        }
    }

    /**
     * One horizontal row of equal-weight cards, 10dp apart, with 10dp top padding.
     */
    private final class GridRow extends LinearLayout {
        private final GridCard[] cards = new GridCard[columns];

        GridRow() {
            super(activity);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.TOP);
            setPadding(0, dpToPx(10), 0, 0);
            for (int i = 0; i < columns; i++) {
                cards[i] = new GridCard();
                LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                if (i > 0) params.setMarginStart(dpToPx(10));
                addView(cards[i], params);
            }
        }

        void bind(int row) {
            for (int column = 0; column < columns; column++) {
                // Cells past the end are bound with null and turn invisible but keep their width,
                // so a short last row stays aligned with full rows.
                int index = page.publicBatch + row * columns + column;
                cards[column].bind(index < page.books.size() ? page.books.get(index) : null, index);
            }
        }
    }

    /**
     * Card with a cover, title, a cast or description line, topic and price. A full-size button on
     * top takes every tap and carries the spoken description, while the body hides itself and its
     * children from accessibility.
     */
    private final class GridCard extends FrameLayout {
        private final Cover art;
        private final TextView title;
        private final TextView subtitle;
        private final TextView topic;
        private final TextView price;
        private final Button open;
        private JSONObject book;
        private int bookIndex;

        GridCard() {
            super(activity);
            setBackground(theme.panel(activity, 20));
            setClipToOutline(true);
            setForeground(WorldbookGlassChrome.gridRim(activity, theme));
            LinearLayout body = WorldbookNativeUi.col(activity);
            body.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            art = new Cover(true);
            body.addView(art, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(coverHeight)));
            LinearLayout text = WorldbookNativeUi.col(activity);
            text.setPaddingRelative(dpToPx(8), dpToPx(5), dpToPx(8), dpToPx(6));
            text.setBackgroundColor(theme.glass);
            title = line(16, theme.ink, true);
            subtitle = line(13, theme.muted, false);
            text.addView(title);
            LinearLayout memberRow = WorldbookNativeUi.row(activity);
            memberRow.setGravity(Gravity.CENTER_VERTICAL);
            View peopleIcon = new CreatorGlass.Icon(activity, "comment", theme.muted, 12);
            peopleIcon.setBackground(WorldbookNativeUi.shape(
                    activity, theme.control, theme.line, 9));
            memberRow.addView(peopleIcon, new LinearLayout.LayoutParams(
                    dpToPx(18), dpToPx(18)));
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1);
            labelParams.setMarginStart(dpToPx(5));
            memberRow.addView(subtitle, labelParams);
            WorldbookNativeUi.add(text, memberRow, 2);
            LinearLayout meta = WorldbookNativeUi.row(activity);
            meta.setGravity(Gravity.CENTER_VERTICAL);
            topic = line(11, theme.muted, false);
            price = line(11, theme.ink, true);
            price.setGravity(Gravity.END);
            meta.addView(topic, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            meta.addView(price, new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            WorldbookNativeUi.add(text, meta, 3);
            body.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(body, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // getChildAt(1) is this open button, added after the body. Its focus state is saved
            // under marker bookIndex + 1, and it is passed to page.open as the cover view.
            open = WorldbookShelves.hit(activity, page.p, 20, () -> {
                if (book == null) return;
                View cover = getChildAt(1);
                rememberCarouselAndFocus(cover, bookIndex + 1);
                page.open(book, cover);
            });
            open.setStateListAnimator(null);
            addView(open, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * The cover glow follows a single finger on down and move; extra pointers or any other
         * action clear it. Card coordinates are used as they stand because the cover sits at the
         * card's top-left, so touches over the text fall outside the cover and clear the glow.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1) art.spot(event.getX(), event.getY());
                    else art.clearSpot();
                    break;
                default:
                    art.clearSpot();
                    break;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchHoverEvent(MotionEvent event) {
            // Only mouse hovers light the cover; hover exit or any other source clears it.
            if (event.isFromSource(InputDevice.SOURCE_MOUSE) &&
                    event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT) {
                art.spot(event.getX(), event.getY());
            } else art.clearSpot();
            return super.dispatchHoverEvent(event);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Clearing on detach keeps a glow from carrying over into a recycled card.
            art.clearSpot();
            super.onDetachedFromWindow();
        }

        /**
         * The glow and tag are reset even for a null item, so a recycled cell never keeps the
         * previous book's tag for focusTarget.
         */
        void bind(JSONObject item, int index) {
            art.clearSpot();
            book = item;
            bookIndex = index;
            open.setTag("worldbook:" + index);
            setVisibility(item == null ? INVISIBLE : VISIBLE);
            open.setEnabled(item != null);
            art.bind(item);
            if (item == null) return;
            String heading = name(item);
            String intro = WorldbookNativeUi.getText(item, "description");
            String subject = WorldbookNativeUi.getText(item, "category");
            JSONArray tags = item.optJSONArray("tags");
            // Uses the first tag when no category is given.
            if (subject.isEmpty() && tags != null) subject = tags.optString(0);
            int tokens = item.optInt("price_tokens");
            String members = castLabel(item);
            // Purchased wins, then saved, then free for zero or negative tokens, otherwise the
            // token count; price_tokens 30 with neither flag gives "30 星灵币".
            String value = item.optBoolean("purchased") ? "已购买" : item.optBoolean("saved") ? "已加入"
                    : tokens <= 0 ? "免费" : tokens + " 星灵币";
            title.setText(heading);
            subtitle.setText(members.isEmpty() ? intro : members);
            topic.setText(subject.isEmpty() ? "世界书" : "# " + subject);
            price.setText(value);
            // The spoken text joins title, cast, price label, topic and description, leaving out
            // the empty parts.
            open.setContentDescription("查看世界书：" + heading + (members.isEmpty() ? "" : "，" + members) +
                    "，" + value + (subject.isEmpty() ? "" : "，" + subject) +
                    (intro.isEmpty() ? "" : "。" + intro));
        }
    }

    /**
     * Cover that layers a gradient background, a placeholder with the title's first character and
     * the bitmap view, plus an optional fog layer. A radial glow follows the pointer while the
     * motion and spot effects are on.
     */
    private final class Cover extends FrameLayout {
        private final TextView placeholder;
        private final RoleCardArt image;
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean lit;
        private String path = "";

        Cover(boolean fog) {
            super(activity);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            setBackground(CreatorGlass.gradient(
                    activity, theme.strong, theme.media, 0, Gravity.NO_GRAVITY));
            placeholder = CreatorGlass.label(activity, "", 24, theme.ink, true);
            placeholder.setGravity(Gravity.CENTER);
            addView(placeholder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image = new RoleCardArt(activity, theme.media);
            addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (fog) CreatorCardFog.add(this, theme.glass);
        }

        void spot(float x, float y) {
            // Points outside the bounds, or disabled effects, clear the glow instead of drawing
            // it.
            if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight() ||
                    !RoleCardEffects.motion(activity) || !RoleCardEffects.spot(activity)) {
                clearSpot();
                return;
            }
            int color = theme.light ? theme.ink : theme.accent;
            // A new gradient centred on the pointer with a 115dp radius fades from alpha 42 to 0;
            // ink is used on light themes, accent otherwise.
            glow.setShader(new RadialGradient(x, y, dpToPx(115),
                    CreatorTheme.alpha(color, 42), CreatorTheme.alpha(color, 0),
                    Shader.TileMode.CLAMP));
            lit = true;
            invalidate();
        }

        void clearSpot() {
            if (!lit) return;
            lit = false;
            glow.setShader(null);
            invalidate();
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // The glow is drawn over the children only while the window has focus and motion stays
            // enabled. The same shader fills the area, then strokes a 2dp rim.
            if (!lit || !hasWindowFocus() || !RoleCardEffects.motion(activity)) return;
            glow.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getWidth(), getHeight(), glow);
            glow.setStyle(Paint.Style.STROKE);
            glow.setStrokeWidth(dpToPx(2));
            canvas.drawRect(0, 0, getWidth(), getHeight(), glow);
        }

        void bind(JSONObject item) {
            // codePointAt keeps a surrogate pair together, so the placeholder shows a whole
            // character rather than half of one.
            String title = item == null ? "" : name(item).trim();
            placeholder.setText(title.isEmpty() ? "" : new String(
                    Character.toChars(title.codePointAt(0))));
            String url = item == null ? "" : WorldbookNativeUi.getText(item, "cover_url");
            // Binding the same URL again keeps the current bitmap and skips the load.
            if (url.equals(path)) return;
            path = url;
            image.display(null);
            placeholder.setVisibility(VISIBLE);
            // Only URLs with these prefixes are fetched; any other value leaves the placeholder
            // showing.
            if (!url.startsWith("/api/") && !url.startsWith("/static/") &&
                    !url.startsWith("https://") &&
                    !url.startsWith("/persona-square/listings/")) return;
            // The callback holds the cover weakly and checks the path it was started for. A cover
            // since bound to another book ignores the late bitmap, and the callback does not keep
            // the view reachable.
            WeakReference<Cover> weakSelf = new WeakReference<>(this);
            String expectedPath = url;
            page.api.loadBitmap(url, bitmap -> {
                Cover self = weakSelf.get();
                if (self == null || !expectedPath.equals(self.path) || bitmap == null) return;
                self.image.display(bitmap);
                self.placeholder.setVisibility(GONE);
            });
        }
    }
}
