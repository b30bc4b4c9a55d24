/*
 * Replaces a contacts page header with three tabs (ROLES, BOOKS, FRIENDS), an action rail and a
 * collapsible search bar, and shows only the active tab's scroll. install checks the page's view
 * tree, wraps the role list and builds this view inside the old header row; the static entry
 * points reach the instance through find. Each tab keeps its own query and search-open flag, and
 * typed text is applied through one pending Runnable that is debounced, flushed or cancelled. The
 * active tab is kept per api client only while an import session string is non-empty.
 */
package cn.ka587.xingling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.WeakHashMap;

import org.json.JSONArray;

/** Contact tabs plus the action/search rails. */
@SuppressLint("ViewConstructor")
final class NativeContactsTabs extends LinearLayout {
    /**
     * Order must match ROLES, BOOKS and FRIENDS, since labels, hints, queries and expanded flags
     * are all indexed by tab; the FRIENDS label also sets the tab width.
     */
    private static final String[] LABELS = {"人设卡", "世界书", "我的好友"};
    /**
     * Hint text for the search field and content description for topSearch, indexed by the current
     * tab.
     */
    private static final String[] SEARCH = {"搜索人设卡", "搜索世界书", "搜索好友名字"};
    private static final int ROLES = 0, BOOKS = 1, FRIENDS = 2;
    /**
     * Weak keys let an entry go once its client is unreachable; select writes it only during an
     * import session, the constructor reads it and reset removes it.
     */
    private static final WeakHashMap<NativeApiClient, Integer> ACTIVE_TAB = new WeakHashMap<>();
    /** Three tabs at the widest label's width, plus padding. */
    private final int tabsWidthNeeded;

    private final CreatorTheme colors = new CreatorTheme();
    private final LinearLayout host;
    private final NativeApiClient api;
    private final ScrollView roles;
    private final DirectoryRolePages rolePages;
    private final DirectoryFriends friends;
    private final WorldbookContactPane books;
    private final FrameLayout header;
    private final LinearLayout actions;
    private final LinearLayout searchBar;
    private final EditText search;
    private final Button createRole;
    private final Button square;
    private final Button topSearch;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Trimmed query per tab, starting empty; changeQuery skips a value equal to the stored one.
     */
    private final String[] queries = {"", "", ""};
    /**
     * Search-open flag per tab; an open bar hides the pills and actions and stops onMeasure from
     * stacking.
     */
    private final boolean[] expanded = new boolean[LABELS.length];
    private ContactPills pills;
    private int tab;
    private int inlineHeight;
    /**
     * Set while code writes the field's text, so the watcher does not treat a restored or cleared
     * query as typing.
     */
    private boolean populating;
    /**
     * The one pending query application, or null; it clears itself when it runs.
     */
    private Runnable applyLater;

    private NativeContactsTabs(LinearLayout root, LinearLayout brokenRoles,
            ScrollView scroll, View createButton, NativeApiClient api) {
        super(root.getContext());
        Context context = getContext();
        host = root;
        this.api = api;
        // A stored tab is used only while personaImportSession is non-empty, otherwise the page
        // starts on ROLES.
        Integer persistedTab = ACTIVE_TAB.get(api);
        tab = persistedTab != null && !android.text.TextUtils.isEmpty(api.personaImportSession())
                ? persistedTab : ROLES;
        roles = scroll;
        rolePages = new DirectoryRolePages(brokenRoles, scroll, colors, api);
        friends = new DirectoryFriends(context, api, colors);
        books = new WorldbookContactPane(context, api, colors);
        setGravity(Gravity.CENTER_VERTICAL);
        setBaselineAligned(false);
        // Probe at size 13, the pill text size, used only to measure label width and line height.
        TextView probe = CreatorGlass.label(context, "", 13, colors.ink, true);
        // Only the widest measured label can grow; every narrow label keeps the
        // compact 48dp minimum touch target.
        float widest = probe.getPaint().measureText(LABELS[FRIENDS]);
        // Example at density 2 with the FRIENDS label measuring 52px: ceil(52)+24 = 76 is below
        // 96, so each tab is 96px and tabsWidthNeeded is 3*96+16 = 304.
        int tabWidth = Math.max(CreatorGlass.dp(context, 48),
                (int) Math.ceil(widest) + CreatorGlass.dp(context, 12));
        tabsWidthNeeded = tabWidth * LABELS.length + CreatorGlass.dp(context, 8);
        // Used for the pills' height and, less 10dp, the capsule's height.
        inlineHeight = Math.max(CreatorGlass.dp(context, 48),
                probe.getLineHeight() + CreatorGlass.dp(context, 16));

        // Holds the pills and search bar stacked in the same slot; in the horizontal layout its
        // weight of 1 takes whatever width the actions leave.
        header = new FrameLayout(context);
        addView(header, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Needs header and inlineHeight to exist already, since the pills are sized from
        // inlineHeight and added to header.
        installPills();

        actions = new LinearLayout(context);
        actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actions.setBaselineAligned(false);
        // Clicking this forwards to the page's original create button, so its existing handler
        // still runs.
        createRole = DirectoryUi.button(context, "新建人设", colors, true, createButton::performClick);
        createRole.setPaddingRelative(CreatorGlass.dp(context, 11), CreatorGlass.dp(context, 4),
                CreatorGlass.dp(context, 11), CreatorGlass.dp(context, 4));
        createRole.setSingleLine(true);
        LayoutParams createParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        createParams.setMarginStart(CreatorGlass.dp(context, 8));
        actions.addView(createRole, createParams);
        square = DirectoryUi.button(context, "逛广场", colors, true, books::openSquare);
        square.setPaddingRelative(CreatorGlass.dp(context, 11), CreatorGlass.dp(context, 4),
                CreatorGlass.dp(context, 11), CreatorGlass.dp(context, 4));
        LayoutParams squareParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        squareParams.setMarginStart(CreatorGlass.dp(context, 8));
        actions.addView(square, squareParams);
        // topSearch and the close button both call toggleSearch, so opening and closing share one
        // path.
        topSearch = DirectoryUi.button(context, "搜索", colors, false, this::toggleSearch);
        LayoutParams searchParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchParams.setMarginStart(CreatorGlass.dp(context, 8));
        actions.addView(topSearch, searchParams);
        LayoutParams actionsParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.gravity = Gravity.END;
        addView(actions, actionsParams);

        // Hidden until the current tab's expanded flag is set; paintSearch changes its visibility.
        searchBar = new LinearLayout(context);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setBaselineAligned(false);
        searchBar.setVisibility(GONE);
        header.addView(searchBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        search = new EditText(context);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Queries are capped at 50 characters.
        search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        DirectoryUi.field(search, colors);
        searchBar.addView(search, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = DirectoryUi.button(context, "关闭", colors, false, this::toggleSearch);
        close.setContentDescription("关闭并清空搜索");
        LayoutParams closeParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.setMarginStart(CreatorGlass.dp(context, 8));
        searchBar.addView(close, closeParams);
        // Typing is trimmed and applied after the debounce, unless populating marks a programmatic
        // change.
        DirectoryUi.watch(search, value -> {
            if (!populating) changeQuery(value.trim(), true);
        });
        // The IME search key applies any pending query at once instead of waiting for the
        // debounce.
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            flushQuery();
            hideKeyboard();
            return true;
        });

        // BOOKS and FRIENDS scrolls join the host below the role scroll with weight 1 each;
        // paintTab keeps only the active one visible.
        host.addView(books.scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        host.addView(friends.scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Sets the first visibilities, hint and text for the starting tab.
        paintTab();
    }

    /**
     * Replaces the contacts header with tabs when the page has the expected shape;
     * otherwise mounts the plain contacts page.
     */
    static void install(LinearLayout broken, LinearLayout brokenRoles,
            EditText brokenSearch, NativeApiClient api) {
        // Expected shape: exactly three children, a LinearLayout header at 0, the old search
        // field's parent at 1 and the role list's ScrollView at 2; any other shape gets the plain
        // contacts page.
        if (broken.getChildCount() != 3 || !(broken.getChildAt(0) instanceof LinearLayout)
                || !(brokenRoles.getParent() instanceof ScrollView)
                || brokenSearch.getParent() != broken.getChildAt(1)
                || brokenRoles.getParent() != broken.getChildAt(2)) {
            NativeMainConversation.mountContacts(broken, api);
            return;
        }
        LinearLayout shellHeader = (LinearLayout) broken.getChildAt(0);
        // The header must be a title TextView followed by the create button, which is reused at
        // 192.
        if (shellHeader.getChildCount() != 2 || !(shellHeader.getChildAt(0) instanceof TextView)) {
            NativeMainConversation.mountContacts(broken, api);
            return;
        }
        Context context = broken.getContext();
        ScrollView shellScroll = (ScrollView) brokenRoles.getParent();
        // The role list is wrapped in a column inside the same ScrollView; the column takes its
        // start, top and end padding plus a 12dp bottom, and the role list is appended after
        // mountContacts has received the column.
        LinearLayout roleContent = DirectoryUi.column(context);
        roleContent.setPaddingRelative(brokenRoles.getPaddingStart(), brokenRoles.getPaddingTop(),
                brokenRoles.getPaddingEnd(), CreatorGlass.dp(context, 12));
        ViewGroup.LayoutParams scrollParams = brokenRoles.getLayoutParams();
        shellScroll.removeView(brokenRoles);
        shellScroll.addView(roleContent, scrollParams);
        NativeMainConversation.mountContacts(broken, roleContent, api);
        // Padding now lives on roleContent, so it is cleared here to avoid doubling it.
        brokenRoles.setPadding(0, 0, 0, 0);
        roleContent.addView(brokenRoles, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Taken before removeAllViews so the tabs can forward clicks to it.
        View oldCreate = shellHeader.getChildAt(1);
        shellHeader.removeAllViews();
        // Removes the old search row; the header stays at child 0, where find looks for this view.
        broken.removeViewAt(1);
        shellHeader.addView(new NativeContactsTabs(broken, brokenRoles, shellScroll, oldCreate, api),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns false when no tabs are installed so the caller can render another way; the cards
     * count as visible only while ROLES is active.
     */
    static boolean renderRoles(View root, NativeContactsView.Screen screen, JSONArray cards) {
        NativeContactsTabs tabs = find(root);
        if (tabs == null) return false;
        tabs.rolePages.receive(screen, cards, tabs.tab == ROLES);
        return true;
    }

    /**
     * Rebinds the role pages to the screen before refreshing; false means no tabs were found.
     */
    static boolean refreshRoles(View root, NativeContactsView.Screen screen, boolean forceRefresh) {
        NativeContactsTabs tabs = find(root);
        if (tabs == null) return false;
        tabs.rolePages.bind(screen);
        tabs.rolePages.refresh(forceRefresh);
        return true;
    }

    static void personaSaved(View root) {
        NativeContactsTabs tabs = find(root);
        if (tabs != null) tabs.rolePages.invalidateAfterSave();
    }

    /**
     * Re-applies the stored query to the active BOOKS or FRIENDS pane; ROLES is not refreshed
     * here.
     */
    static void onShown(View root) {
        NativeContactsTabs tabs = find(root);
        if (tabs != null) tabs.refreshTab();
    }

    /**
     * The pending query is cancelled first so a stale search cannot land after the reset; the
     * pills are rebuilt so the capsule is placed again without animation.
     */
    static void reset(View root) {
        NativeContactsTabs tabs = find(root);
        if (tabs == null) return;
        tabs.cancelDebounce();
        ACTIVE_TAB.remove(tabs.api);
        for (int index = 0; index < tabs.queries.length; index++) {
            tabs.queries[index] = "";
            tabs.expanded[index] = false;
        }
        tabs.friends.reset();
        tabs.books.reset();
        tabs.rolePages.reset();
        tabs.tab = ROLES;
        tabs.installPills();
        tabs.paintTab();
    }

    /**
     * Path is root, then its first child (the old header row), then that row's first child, which
     * install fills with this view.
     */
    private static NativeContactsTabs find(View root) {
        if (!(root instanceof LinearLayout)) return null;
        View first = ((LinearLayout) root).getChildAt(0);
        View header = first instanceof LinearLayout ? ((LinearLayout) first).getChildAt(0) : null;
        return header instanceof NativeContactsTabs ? (NativeContactsTabs) header : null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Whenever the window regains focus while this view is shown on BOOKS, the BOOKS query is
        // applied again.
        if (hasFocus && isShown() && tab == BOOKS) refreshTab();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fields stay null until the constructor assigns them, so any earlier measure pass skips
        // the stacking logic.
        if (header != null && actions != null) {
            int available = MeasureSpec.getSize(widthMeasureSpec)
                    - getPaddingStart() - getPaddingEnd();
            // createRole and square never show together, so the wider of the two is counted and
            // the choice does not depend on the tab.
            int actionWidth = measuredWidth(topSearch)
                    + Math.max(measuredWidth(createRole), measuredWidth(square));
            // Example: 500px available, tabsWidthNeeded 304 and actionWidth 220 give 524 > 500, so
            // the actions stack below the tabs; an unbounded width or open search never stacks.
            boolean stack = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                    && !expanded[tab] && available < tabsWidthNeeded + actionWidth;
            // Layout params change only when the orientation flips; stacked, the header fills the
            // width with no weight and the actions get a 6dp top margin.
            if (getOrientation() != (stack ? VERTICAL : HORIZONTAL)) {
                setOrientation(stack ? VERTICAL : HORIZONTAL);
                LayoutParams headerParams = (LayoutParams) header.getLayoutParams();
                headerParams.width = stack ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
                headerParams.weight = stack ? 0 : 1;
                ((LayoutParams) actions.getLayoutParams()).topMargin = stack
                        ? CreatorGlass.dp(getContext(), 6) : 0;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Old pills are dropped and new ones added at index 0, so the search bar draws above them in
     * the FrameLayout.
     */
    private void installPills() {
        if (pills != null) header.removeView(pills);
        pills = new ContactPills(getContext());
        pills.setBackground(colors.panel(getContext(), 20));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, inlineHeight, Gravity.CENTER_VERTICAL);
        header.addView(pills, 0, params);
    }

    /**
     * The old tab's pending query is applied before switching, since the pending Runnable targets
     * the tab it was made for.
     */
    private void select(int newTab) {
        if (tab == newTab) return;
        flushQuery();
        hideKeyboard();
        search.clearFocus();
        tab = newTab;
        // The choice is stored only during an import session, matching the check in the
        // constructor.
        if (!android.text.TextUtils.isEmpty(api.personaImportSession())) ACTIVE_TAB.put(api, newTab);
        paintTab();
        refreshTab();
        // ROLES gets a non-forced role refresh and the host is told the contacts list is showing
        // again.
        if (tab == ROLES) {
            rolePages.refresh(false);
            NativeMainConversation.onContactsShown(host);
        }
    }

    private void refreshTab() {
        if (tab == BOOKS) books.setQuery(queries[BOOKS]);
        else if (tab == FRIENDS) friends.setQuery(queries[FRIENDS]);
    }

    private void paintTab() {
        // Returns until searchBar has been built, since the rest uses the search widgets.
        if (searchBar == null) return;
        rolePages.setActive(tab == ROLES);
        roles.setVisibility(tab == ROLES ? VISIBLE : GONE);
        books.scroll.setVisibility(tab == BOOKS ? VISIBLE : GONE);
        friends.scroll.setVisibility(tab == FRIENDS ? VISIBLE : GONE);
        search.setHint(SEARCH[tab]);
        // populating stays set around setText so loading this tab's query does not restart the
        // debounce.
        populating = true;
        search.setText(queries[tab]);
        // Puts the cursor after the restored text.
        search.setSelection(search.length());
        populating = false;
        paintSearch(false);
    }

    private void toggleSearch() {
        // Flips the flag; closing clears the text and applies the empty query at once (debounce
        // false flushes straight away).
        boolean open = expanded[tab] = !expanded[tab];
        if (!open) {
            hideKeyboard();
            search.clearFocus();
            populating = true;
            search.setText("");
            populating = false;
            changeQuery("", false);
        }
        paintSearch(true);
        // On close, focus goes to topSearch so it does not stay in the hidden field.
        if (open) focusSearch(); else topSearch.requestFocus();
    }

    /**
     * The keyboard request is posted so it runs after the field gains focus; it is skipped if the
     * tab changed, the bar closed or focus left in the meantime.
     */
    private void focusSearch() {
        int focusedTab = tab;
        search.requestFocus();
        search.post(() -> {
            if (focusedTab != tab || !expanded[focusedTab] || !search.hasFocus()) return;
            InputMethodManager input = getContext().getSystemService(
                    InputMethodManager.class);
            if (input != null) input.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /** Swaps the tab pills and the search bar, animating the one that appears. */
    private void paintSearch(boolean animate) {
        // While search is open the actions are hidden too, so the header's search bar can take the
        // row; createRole shows only on ROLES and square only on BOOKS.
        boolean open = expanded[tab];
        topSearch.setContentDescription(SEARCH[tab]);
        pills.setVisibility(open ? GONE : VISIBLE);
        actions.setVisibility(open ? GONE : VISIBLE);
        createRole.setVisibility(tab == ROLES ? VISIBLE : GONE);
        square.setVisibility(tab == BOOKS ? VISIBLE : GONE);
        View entering = open ? searchBar : pills;
        // Cancels any running animation and resets alpha and scale on both views, so a quick
        // toggle never leaves one half-faded.
        for (View view : new View[] {searchBar, pills}) {
            view.animate().cancel();
            view.setAlpha(1);
            view.setScaleX(1);
        }
        searchBar.setVisibility(open ? VISIBLE : GONE);
        // Without animation, or when CreatorGlass.motion returns false, the views stay at full
        // alpha and scale.
        if (!animate || !CreatorGlass.motion(getContext())) return;
        entering.setAlpha(0.64f);
        if (open) {
            // Pivot at the bar's far edge so it grows out from the search button's side; before
            // the first layout the header width stands in.
            entering.setPivotX(entering.getWidth() == 0 ? header.getWidth() : entering.getWidth());
            entering.setScaleX(0.88f);
        }
        entering.animate().alpha(1).scaleX(1).setDuration(200L)
                .setInterpolator(new DecelerateInterpolator(1.4f)).start();
    }

    /**
     * Equal values do nothing. The target pane is invalidated at once and the new query applied
     * later; for example, typing "a" then "ab" quickly cancels the first run and applies only
     * "ab", 240ms after the last key.
     */
    private void changeQuery(String value, boolean debounce) {
        if (value.equals(queries[tab])) return;
        queries[tab] = value;
        cancelDebounce();
        // Captured so the delayed run still targets the tab that was typed into, even after a tab
        // switch.
        int targetTab = tab;
        if (targetTab == FRIENDS) friends.invalidate();
        else if (targetTab == BOOKS) books.invalidate();
        else rolePages.invalidateQuery();
        // Clearing applyLater first tells cancelDebounce and flushQuery that nothing is pending.
        applyLater = () -> {
            applyLater = null;
            if (targetTab == FRIENDS) friends.setQuery(queries[targetTab]);
            else if (targetTab == BOOKS) books.setQuery(queries[targetTab]);
            else rolePages.setCriteria(queries[targetTab], 0);
        };
        if (debounce) handler.postDelayed(applyLater, 240); else flushQuery();
    }

    private void cancelDebounce() {
        if (applyLater == null) return;
        handler.removeCallbacks(applyLater);
        applyLater = null;
    }

    /**
     * Removes the queued callback and runs it now, so the query is applied once and not again by
     * the handler.
     */
    private void flushQuery() {
        if (applyLater == null) return;
        Runnable pending = applyLater;
        handler.removeCallbacks(pending);
        pending.run();
    }

    private void hideKeyboard() {
        InputMethodManager input = getContext().getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    /**
     * Width comes from the label text, compound padding, start margin and 2dp of slack, so it does
     * not depend on an earlier measure pass or on the button being visible.
     */
    private int measuredWidth(Button button) {
        float labelWidth = button.getPaint().measureText(button.getText().toString());
        return (int) Math.ceil(labelWidth)
                + button.getCompoundPaddingStart() + button.getCompoundPaddingEnd()
                + ((LayoutParams) button.getLayoutParams()).getMarginStart()
                + CreatorGlass.dp(getContext(), 2);
    }

    /** Carries the tab, queries and search state over from an old instance. */
    static boolean restoreTheme(View root, View oldRoot, NativeContactsView.Screen screen) {
        // Both roots must hold tabs; the old instance's pending query is cancelled and its role
        // pages set inactive before their state moves across.
        NativeContactsTabs tabs = find(root);
        NativeContactsTabs oldTabs = find(oldRoot);
        if (tabs == null || oldTabs == null) return false;
        oldTabs.cancelDebounce();
        oldTabs.rolePages.setActive(false);
        int restored = tabs.rolePages.restoreTheme(oldTabs.rolePages, screen);
        // A negative result from the role pages means nothing is carried over; otherwise bit 0
        // becomes the return value, so 1 or 3 give true and 0 or 2 give false.
        if (restored < 0) return false;
        // Copies queries and search flags for all three tabs, then rebuilds the pills and repaints
        // for the restored tab.
        System.arraycopy(oldTabs.queries, 0, tabs.queries, 0, tabs.queries.length);
        System.arraycopy(oldTabs.expanded, 0, tabs.expanded, 0, tabs.expanded.length);
        tabs.tab = oldTabs.tab;
        tabs.installPills();
        tabs.paintTab();
        tabs.refreshTab();
        return (restored & 1) != 0;
    }

    /** Row of tab labels with a capsule that slides under the selected one. */
    private final class ContactPills extends FrameLayout {
        /**
         * Added after the capsule, so the labels draw over it.
         */
        private final LinearLayout row;
        private final View capsule;
        /**
         * False until the capsule has been positioned once; the first placement never animates.
         */
        private boolean placed;

        ContactPills(Context context) {
            super(context);
            capsule = new View(context);
            capsule.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            capsule.setBackground(colors.selected(context, 16));
            addView(capsule, new FrameLayout.LayoutParams(
                    0, inlineHeight - CreatorGlass.dp(context, 10), Gravity.CENTER_VERTICAL));
            row = new LinearLayout(context);
            row.setPadding(CreatorGlass.dp(context, 4), 0, CreatorGlass.dp(context, 4), 0);
            addView(row, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // One button per label, each with weight 1, so all tabs share the row width equally.
            for (int index = 0; index < LABELS.length; index++) {
                Button label = new Button(context);
                label.setAllCaps(false);
                label.setText(LABELS[index]);
                label.setTextColor(colors.ink);
                label.setTextSize(13);
                label.setLetterSpacing(0);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setMinWidth(0);
                label.setMinimumWidth(0);
                label.setMinimumHeight(CreatorGlass.dp(context, 48));
                label.setStateListAnimator(null);
                label.setBackgroundTintList(null);
                // The focused state uses a round shape built with colors.ink and every other state
                // one built with 0; a ripple tinted ink at alpha 42 wraps it, masked by a white
                // round shape.
                StateListDrawable focusBorder = new StateListDrawable();
                focusBorder.addState(new int[] {android.R.attr.state_focused},
                        CreatorGlass.round(context, 0, 16, colors.ink));
                focusBorder.addState(new int[] {}, CreatorGlass.round(context, 0, 16, 0));
                label.setBackground(new RippleDrawable(
                        ColorStateList.valueOf(CreatorTheme.alpha(colors.ink, 42)),
                        focusBorder, CreatorGlass.round(context, Color.WHITE, 16, 0)));
                label.setPadding(CreatorGlass.dp(context, 3), 0, CreatorGlass.dp(context, 3), 0);
                // Copy of the loop index for the click lambda.
                int current = index;
                // select updates the tab, then the capsule slides to the new label.
                label.setOnClickListener(view -> {
                    select(current);
                    paint(true);
                });
                row.addView(label, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            // Layout changes can move the labels, so the capsule is set again on first layout and
            // on width changes.
            row.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                // Repaint on first layout or when the row's width changes.
                if (!placed || right - left != oldRight - oldLeft) paint(false);
            });
            paint(false);
        }

        /**
         * Labels are always restyled; the capsule is skipped while the selected label has no width
         * yet, and the layout listener calls paint again later.
         */
        private void paint(boolean animate) {
            for (int index = 0; index < LABELS.length; index++) {
                Button label = (Button) row.getChildAt(index);
                label.setSelected(index == tab);
                label.setTypeface(Typeface.DEFAULT, index == tab ? Typeface.BOLD : Typeface.NORMAL);
            }
            View selected = row.getChildAt(tab);
            if (selected.getWidth() == 0) return;
            LayoutParams params = (LayoutParams) capsule.getLayoutParams();
            // Layout params are set only when the width really changes, avoiding a needless
            // relayout.
            if (params.width != selected.getWidth()) {
                params.width = selected.getWidth();
                capsule.setLayoutParams(params);
            }
            capsule.animate().cancel();
            if (!placed || !animate || !CreatorGlass.motion(getContext())) {
                // translationX is the label's left inside the row, row padding included, since
                // capsule and row share the same parent origin.
                capsule.setTranslationX(selected.getLeft());
                capsule.setScaleX(1);
                placed = true;
                return;
            }
            // The capsule starts 8% wider and settles to scale 1 while sliding, with a mild
            // overshoot over 235ms.
            capsule.setScaleX(1.08f);
            capsule.animate().translationX(selected.getLeft()).scaleX(1)
                    .setDuration(235).setInterpolator(new OvershootInterpolator(0.65f)).start();
        }
    }
}
