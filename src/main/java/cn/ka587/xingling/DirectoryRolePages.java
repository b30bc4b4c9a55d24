/*
 * Shows a paged, grouped list of personas in a scroll view. Pages come from the /api/personas
 * endpoint, and when a response lacks paging data the whole list is paged locally instead. Callers
 * bind a screen, toggle visibility with setActive, and start loads through refresh, setCriteria or
 * the page buttons. Each path that supersedes a load bumps the generation counter so late
 * callbacks are dropped. fetch chooses between remote mode, which renders the server slice with
 * its group sizes, and legacy mode, where renderLegacy filters, groups and slices the full array
 * before render; render records its inputs so restoreTheme can rebuild the page elsewhere.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectoryRolePages {
    /**
     * Page size, used as the request limit, for local slicing and for page numbering.
     */
    private static final int PAGE = 10;
    /**
     * Index order matches type(): 0 for default personas, 2 for marketplace personas, 1 for all
     * others; the length also validates the server's group_sizes array.
     */
    private static final String[] GROUPS = {
        "\u5e73\u53f0\u9ed8\u8ba4\u89d2\u8272", "\u81ea\u5efa\u89d2\u8272", "\u5e7f\u573a\u89d2\u8272"
    };
    private final LinearLayout rows;
    private final ScrollView scroll;
    private final Context context;
    private final CreatorTheme theme;
    private final NativeApiClient api;
    private NativeContactsView.Screen screen;
    private String query = "";
    private int filter;
    private int offset;
    /**
     * Bit mask of collapsed groups, bit 1 << index per group, flipped by header taps.
     */
    private int hidden;
    /**
     * Callbacks capture this value and are ignored if it has moved on, so any increment cancels
     * the pending response.
     */
    private int generation;
    private boolean loading;
    private boolean active;
    /**
     * True after a response carried directory_page 1 and a full group_sizes array; pushed and
     * legacy lists are then ignored.
     */
    private boolean remote;
    private boolean checked;
    /**
     * Starting far below zero keeps the 15000 ms check in refresh satisfied even right after boot,
     * when elapsedRealtime is near zero.
     */
    private long refreshedAt = -30000;
    /**
     * Set while the query is being typed; blocks receive and refresh until setCriteria applies the
     * new criteria.
     */
    private boolean editingQuery;
    private boolean stale;
    private JSONArray legacy;
    private String renderedPage;
    // Last rendered page, kept so a replacement view can restore it.
    private long themeScope, themeStamp;
    /**
     * Inputs of the last render, with the generation and stamps at that moment, read by
     * restoreTheme on a replacement instance.
     */
    private JSONArray themeBatch;
    private int[] themeCounts;
    private int themeTotal;
    private int themeGeneration;

    DirectoryRolePages(LinearLayout rows, ScrollView scroll, CreatorTheme theme, NativeApiClient api) {
        this.rows = rows;
        this.scroll = scroll;
        this.context = rows.getContext();
        this.theme = theme;
        this.api = api;
    }

    void bind(NativeContactsView.Screen screen) {
        this.screen = screen;
    }

    /**
     * Pushed lists are taken only before any successful fetch and outside remote mode or query
     * editing, so they cannot overwrite a fetched page.
     */
    void receive(NativeContactsView.Screen screen, JSONArray personas, boolean render) {
        bind(screen);
        if (remote || checked || editingQuery) {
            return;
        }
        legacy = personas;
        if (render) {
            renderLegacy();
        }
    }

    void setActive(boolean active) {
        this.active = active;
        if (!active && loading) {
            // Drop the in-flight request while hidden.
            generation++;
            loading = false;
            stale = true;
        }
    }

    /**
     * An initial call forces staleness so it fetches whenever allowed. Otherwise a fresh, checked
     * list is throttled: refreshed 10000 ms ago it returns, 16000 ms ago it fetches.
     */
    void refresh(boolean initial) {
        if (initial) {
            NativeVisibleReads.endWarmWindow(api);
        }
        if (initial) {
            stale = true;
        }
        if (!active || screen == null || loading || editingQuery) {
            return;
        }
        if (!stale && checked && SystemClock.elapsedRealtime() - refreshedAt < 15000) {
            return;
        }
        fetch();
    }

    /**
     * Cancels any pending response and marks data stale without fetching; the next refresh
     * reloads.
     */
    void invalidateAfterSave() {
        generation++;
        loading = false;
        stale = true;
    }

    void invalidateQuery() {
        generation++;
        loading = false;
        editingQuery = true;
        if (active) {
            loadingNotice(true);
        }
    }

    /**
     * While editing, the call always proceeds even with unchanged criteria, because
     * invalidateQuery already replaced the list with a loading notice.
     */
    void setCriteria(String query, int filter) {
        if (!editingQuery && this.query.equals(query) && this.filter == filter) {
            return;
        }
        editingQuery = false;
        this.query = query;
        this.filter = filter;
        go(0);
    }

    void reset() {
        themeScope = 0;
        themeBatch = null;
        themeCounts = null;
        generation++;
        editingQuery = stale = checked = active = remote = loading = false;
        refreshedAt = -30000;
        query = "";
        offset = hidden = filter = 0;
        legacy = null;
        screen = null;
        renderedPage = null;
        rows.removeAllViews();
        scroll.scrollTo(0, 0);
    }

    /**
     * Clamps the offset at zero. Legacy data renders immediately from memory; a fetch is made in
     * remote mode or before any success, and only while active, otherwise stale makes the next
     * refresh fetch.
     */
    private void go(int newOffset) {
        generation++;
        loading = false;
        offset = Math.max(0, newOffset);
        scroll.scrollTo(0, 0);
        if (active && !remote && legacy != null) {
            renderLegacy();
        }
        if (remote || !checked) {
            stale = true;
            if (active) {
                if (remote) {
                    loadingNotice(!query.isEmpty());
                }
                fetch();
            }
        }
    }

    /**
     * The mask is sent as the hidden parameter and drives local slicing.
     */
    private int effectiveHidden() {
        // Collapsed groups only apply to the unfiltered directory.
        return query.isEmpty() && filter == 0 ? hidden : 0;
    }

    private void fetch() {
        if (screen == null || api == null) {
            return;
        }
        themeScope = NativeVisibleReads.sessionStamp(api);
        loading = true;
        // Shows the notice only when the list is empty or holds a single child that is not a
        // rendered page, so a visible page stays up during refreshes.
        if (rows.getChildCount() == 0 || renderedPage == null && rows.getChildCount() == 1) {
            loadingNotice(!query.isEmpty());
        }
        final int requestGeneration = ++generation;
        String path = "/api/personas?directory_page=1&limit=" + PAGE + "&offset=" + offset
            + "&category=" + filter + "&hidden=" + effectiveHidden();
        if (!query.isEmpty()) {
            path += "&q=" + Uri.encode(query);
        }
        api.get(path, response -> {
            // A newer request, reset, invalidation or page change has superseded this one.
            if (requestGeneration != generation) {
                return;
            }
            loading = false;
            JSONObject data = response == null ? null : response.data;
            JSONArray payload = data == null ? null : data.optJSONArray("personas");
            // Checked before the failure branch so an authentication failure clears all state and
            // views instead of offering a retry.
            if (response != null && response.authenticationRequired) {
                reset();
                return;
            }
            // Status 409 counts as success if personas are present. On failure any earlier retry
            // button is removed so only one exists, and a shown page is kept below it.
            if (payload == null || !(CreatorCatalog.good(response) || response.status == 409)) {
                stale = true;
                View retry = rows.findViewWithTag("role-directory-retry");
                if (retry != null) rows.removeView(retry);
                if (renderedPage == null) rows.removeAllViews();
                View error = DirectoryUi.button(context, "\u89d2\u8272\u8bfb\u53d6\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5", theme, false,
                    this::fetch);
                error.setTag("role-directory-retry");
                rows.addView(error);
                return;
            }
            checked = true;
            stale = false;
            refreshedAt = SystemClock.elapsedRealtime();
            JSONArray counts = data.optJSONArray("group_sizes");
            // Without server-side paging the full list is paged locally.
            remote = data.optInt("directory_page") == 1 && counts != null && counts.length() == GROUPS.length;
            // Legacy lists are cached and paged by renderLegacy, which also clamps the offset.
            if (!remote) {
                legacy = payload;
                NativeDirectoryCache.savePersonas(context, payload);
                renderLegacy();
                return;
            }
            legacy = null;
            offset = Math.max(0, data.optInt("offset"));
            int total = Math.max(0, data.optInt("total"));
            // Negative group sizes become zero.
            int[] sizes = new int[GROUPS.length];
            for (int index = 0; index < sizes.length; index++) {
                sizes[index] = Math.max(0, counts.optInt(index));
            }
            render(payload, sizes, total);
        });
    }

    private void loadingNotice(boolean search) {
        renderedPage = null;
        rows.removeAllViews();
        NativeLoadingFeedback.directory(rows,
            note(search ? "\u6b63\u5728\u641c\u7d22\u4eba\u8bbe\u5361\u2026" : "\u6b63\u5728\u52a0\u8f7d\u89d2\u8272\u2026"));
    }

    private int type(JSONObject persona) {
        return screen.isDefaultPersona(persona) ? 0 : screen.isMarketplacePersona(persona) ? 2 : 1;
    }

    private void renderLegacy() {
        if (screen == null || legacy == null) {
            return;
        }
        // Entries without an id are skipped. The keyword is matched case-insensitively against
        // name, id and provider joined by spaces; filter 0 keeps all groups, otherwise filter
        // minus one is the only kept group index.
        List<List<JSONObject>> bySource = new ArrayList<>(GROUPS.length);
        for (String ignored : GROUPS) bySource.add(new ArrayList<>());
        String keyword = query.toLowerCase(Locale.ROOT);
        int legacyHidden = effectiveHidden();
        for (int index = 0; index < legacy.length(); index++) {
            JSONObject persona = legacy.optJSONObject(index);
            if (persona == null || persona.optString("id").isEmpty()) continue;
            if (!keyword.isEmpty() && !(persona.optString("name") + " " + persona.optString("id")
                + " " + persona.optString("llm_provider")).toLowerCase(Locale.ROOT).contains(keyword)) {
                continue;
            }
            int source = type(persona);
            if (filter == 0 || filter == source + 1) {
                bySource.get(source).add(persona);
            }
        }
        int[] counts = new int[GROUPS.length];
        int total = 0;
        for (int index = 0; index < counts.length; index++) {
            counts[index] = bySource.get(index).size();
            // Only open groups count toward the total, so collapsed groups take no page slots.
            if ((legacyHidden & (1 << index)) == 0) total += counts[index];
        }
        // Clamps to the start of the last page: total 25 gives 24 / 10 * 10 = 20, so offset 30
        // becomes 20; total 0 gives 0.
        offset = Math.min(offset, Math.max(0, total - 1) / PAGE * PAGE);
        JSONArray slice = new JSONArray();
        int group = 0;
        // group holds how many open items precede this group; items whose overall position is in
        // [offset, offset + PAGE) are taken. Counts {4, 12, 0} at offset 10: group 0 yields none,
        // group 1 yields items 6 to 11.
        for (int index = 0; index < GROUPS.length; index++) {
            if ((legacyHidden & (1 << index)) != 0) continue;
            for (int item = Math.max(0, offset - group);
                 item < Math.min(counts[index], offset + PAGE - group); item++) {
                slice.put(bySource.get(index).get(item));
            }
            group += counts[index];
        }
        render(slice, counts, total);
    }

    private void render(JSONArray personas, int[] counts, int total) {
        // Stored before the signature check, so a skipped rebuild still refreshes what
        // restoreTheme reads.
        themeBatch = personas;
        themeCounts = counts;
        themeTotal = total;
        themeGeneration = generation;
        themeScope = NativeVisibleReads.sessionStamp(api);
        themeStamp = NativeVisibleReads.stamp(api);
        View staleRetry = rows.findViewWithTag("role-directory-retry");
        if (staleRetry != null) rows.removeView(staleRetry);
        int effectiveHidden = effectiveHidden();
        // Skip rebuilding when the same page is already shown.
        String signature = query + "\0" + filter + ":" + effectiveHidden + ":" + offset + ":"
            + total + ":" + Arrays.toString(counts) + personas;
        if (signature.equals(renderedPage)) {
            return;
        }
        renderedPage = signature;
        rows.removeAllViews();
        boolean empty = true;
        // Empty only when every group count is zero; the message depends on whether any query or
        // filter is set.
        for (int count : counts) empty &= count == 0;
        if (empty) {
            rows.addView(note(query.isEmpty() && filter == 0
                ? "\u8fd8\u6ca1\u6709\u89d2\u8272\uff0c\u70b9\u51fb\u9876\u90e8\u300c\u65b0\u5efa\u4eba\u8bbe\u300d\u5f00\u59cb\u3002" : "\u6ca1\u6709\u627e\u5230\u5339\u914d\u7684\u89d2\u8272\u3002"));
            return;
        }
        List<List<JSONObject>> bySource = new ArrayList<>(GROUPS.length);
        for (String ignored : GROUPS) bySource.add(new ArrayList<>());
        // At most PAGE entries are drawn and regrouped locally by type(), so server items fall
        // under headers by local classification.
        for (int index = 0; index < Math.min(PAGE, personas.length()); index++) {
            JSONObject persona = personas.optJSONObject(index);
            if (persona != null && !persona.optString("id").isEmpty()) {
                bySource.get(type(persona)).add(persona);
            }
        }
        for (int index = 0; index < GROUPS.length; index++) {
            if (counts[index] == 0) continue;
            int bit = 1 << index;
            boolean open = (effectiveHidden & bit) == 0;
            // Open groups with nothing on this page are skipped; collapsed ones keep their header.
            if (open && bySource.get(index).isEmpty()) continue;
            TextView header;
            // Headers are tappable only in the unfiltered view; a tap flips the group's bit and
            // returns to the first page.
            if (query.isEmpty() && filter == 0) {
                header = DirectoryUi.button(context, GROUPS[index] + "  \u00b7  " + counts[index]
                    + (open ? "  \u2303" : "  \u2304"), theme, false, () -> {
                    hidden ^= bit;
                    go(0);
                });
                header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                header.setContentDescription(GROUPS[index] + "\uff0c" + counts[index] + " \u4e2a\uff0c"
                    + (open ? "\u6536\u8d77" : "\u5c55\u5f00"));
            } else {
                header = note(GROUPS[index] + " \u00b7 " + counts[index]);
                header.setAccessibilityHeading(true);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = CreatorGlass.dp(context, 6);
            rows.addView(header, params);
            for (JSONObject persona : bySource.get(index)) {
                rows.addView(screen.personaRow(persona));
            }
        }
        if (total > PAGE) {
            // Offset 20 with total 25 reads page 3 of 3.
            TextView pageNote = note("\u7b2c " + (offset / PAGE + 1) + " / "
                + ((total - 1) / PAGE + 1) + " \u6279");
            pageNote.setGravity(Gravity.CENTER);
            rows.addView(pageNote);
            LinearLayout controls = new LinearLayout(context);
            controls.setBaselineAligned(false);
            if (offset > 0) {
                controls.addView(pageButton("\u4e0a\u4e00\u6279\u89d2\u8272", -PAGE),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            if (offset + PAGE < total) {
                LinearLayout.LayoutParams next = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (offset > 0) next.setMarginStart(CreatorGlass.dp(context, 8));
                controls.addView(pageButton("\u52a0\u8f7d\u4e0b\u4e00\u6279\u89d2\u8272", PAGE), next);
            }
            rows.addView(controls);
        }
    }

    private TextView note(String message) {
        TextView view = CreatorGlass.label(context, message, 14, theme.muted, false);
        view.setPadding(CreatorGlass.dp(context, 8), CreatorGlass.dp(context, 12),
            CreatorGlass.dp(context, 8), CreatorGlass.dp(context, 12));
        return view;
    }

    /**
     * The delta applies to the offset at tap time; go clamps a negative result to zero.
     */
    private Button pageButton(String label, int delta) {
        return DirectoryUi.button(context, label, theme, false, () -> go(offset + delta));
    }

    /**
     * Returns -1 when the session stamp changed since the old instance's last fetch or render,
     * with nothing copied; 0 when criteria are copied but the page must be fetched; 1 when the old
     * page is re-rendered and scroll restored. Acceptance needs no newer generation since that
     * render, no query editing, no staleness and an unchanged read stamp.
     */
    int restoreTheme(DirectoryRolePages old, NativeContactsView.Screen replacementScreen) {
        long current = NativeVisibleReads.sessionStamp(api);
        if (current != old.themeScope) {
            return -1;
        }
        themeScope = old.themeScope;
        screen = replacementScreen;
        query = old.query;
        filter = old.filter;
        offset = old.offset;
        hidden = old.hidden;
        remote = old.remote;
        legacy = old.legacy;
        boolean accepted = old.generation == old.themeGeneration
            && !old.editingQuery && !old.stale
            && NativeVisibleReads.stamp(api) == old.themeStamp;
        if (!accepted) return 0;
        refreshedAt = old.refreshedAt;
        if (old.renderedPage == null || old.themeBatch == null) return 0;
        render(old.themeBatch, old.themeCounts, old.themeTotal);
        // Set after render so refresh throttles against the copied refreshedAt instead of fetching
        // at once.
        checked = true;
        int scrollY = old.scroll.getScrollY();
        NativeThemeContent.restoreScroll(scroll, scrollY);
        return 1;
    }
}
