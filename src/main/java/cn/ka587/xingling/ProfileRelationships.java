/*
 * Shows paged lists of community relationships fetched ten at a time, with pills to switch kind:
 * followers, following and mutual follows, plus mutual likes when opened from the creator entry.
 * The constructor builds the page, the pill row, a list column and a footer. select and page
 * resume both call load, which clears or appends rows. load also fills the footer with loading
 * text, an error with retry, a load-more button or the empty message. A request counter shared by
 * every load drops responses that belong to an earlier load.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONObject;

final class ProfileRelationships {

    private static final String PATH = "/api/mobile/community/relationships";
    /**
     * LABELS, KINDS and EMPTY are all indexed by the same kind value, 0 to 3, so the three arrays
     * must stay in the same order.
     */
    private static final String[] LABELS = {"粉丝", "关注", "互关", "互赞"};
    private static final String[] KINDS = {"followers", "following", "friends", "mutual_likes"};
    private static final String[] EMPTY = {"还没有粉丝。", "你还没有关注任何人。",
            "互相关注后，就会显示在这里。", "你们互相为对方公开的角色卡点赞后，就会显示在这里。"};

    private final NativeCreatorCommunity host;
    private final NativeApiClient api;
    private final CreatorTheme theme;
    private final NativeCreatorCommunity.Page page;
    private final Context context;
    private final LinearLayout list;
    private final LinearLayout footer;
    private int kind;
    /**
     * Each load takes the next number, and only the response to the newest number is used.
     */
    private int request;

    /**
     * open accepts kinds 0 to 2 and shows three pills; any other kind does nothing.
     * openFromCreator also accepts 3 and shows all four pills.
     */
    static void open(NativeCreatorCommunity host, int kind, View caller, Runnable exit) {
        if (kind >= 0 && kind < 3)
            new ProfileRelationships(host, kind, caller, exit, false).load(0, true);
    }

    static void openFromCreator(NativeCreatorCommunity host, int kind, View caller) {
        if (kind >= 0 && kind < KINDS.length)
            new ProfileRelationships(host, kind, caller, null, true).load(0, true);
    }

    private ProfileRelationships(NativeCreatorCommunity host, int kind, View caller, Runnable exit,
                                 boolean creator) {
        this.host = host;
        this.kind = kind;
        api = host.userProfileApi();
        theme = host.userProfileTheme();
        page = host.authorStudioPage(creator ? "主页互动" : "关注与粉丝", caller);
        context = page.body.getContext();
        page.title.setAccessibilityHeading(true);
        page.exit = exit;
        // Returning to the page reloads the current kind from the first batch.
        page.resume = () -> load(0, true);
        CreatorGlass.Pills pills = new CreatorGlass.Pills(context,
                creator ? LABELS : Arrays.copyOf(LABELS, 3), kind, this::select, true);
        pills.setBackground(theme.panel(context, 20));
        float textSize = CreatorGlass.label(context, "", 13, theme.ink, true).getTextSize();
        // The pill row is at least 48dp tall and grows with text size: 1.53 times the label size,
        // rounded, plus 14dp. At density 3 with a 40 px label, that gives 61 + 42 = 103 px, below
        // the 144 px floor, so the row is 144 px.
        int pillHeight = Math.max(CreatorGlass.dp(context, 48f),
                Math.round(textSize * 1.53f) + CreatorGlass.dp(context, 14f));
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pillHeight);
        row.bottomMargin = CreatorGlass.dp(context, 8f);
        // Inserting the pills at the scroll view's index places them above the scrolling body,
        // outside it.
        page.layout.addView(pills, page.layout.indexOfChild(page.scroll), row);
        list = DirectoryUi.column(context);
        page.body.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footer = DirectoryUi.column(context);
        LinearLayout.LayoutParams foot = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        foot.topMargin = CreatorGlass.dp(context, 8f);
        page.body.addView(footer, foot);
    }

    private void select(int value) {
        kind = value;
        page.scroll.scrollTo(0, 0);
        load(0, true);
    }

    /**
     * before is the paging cursor, 0 for the first batch, and replace clears the rows already
     * shown. kind is copied into selected, and the callback drops its response if the page is gone
     * or a newer load has started. Switching pills quickly therefore never mixes two lists.
     */
    private void load(long before, boolean replace) {
        if (!page.alive()) return;
        int current = ++request;
        int selected = kind;
        if (replace) list.removeAllViews();
        showFooter("正在加载" + LABELS[selected] + "…", null, null);
        api.get(PATH + "?kind=" + KINDS[selected] + "&limit=10&before=" + before, response -> {
            if (!page.alive() || current != request) return;
            RelationshipSlice slice = CreatorCatalog.good(response)
                    ? RelationshipSlice.read(response.data, before) : null;
            // A failed or unreadable response keeps the rows already shown and offers a retry with
            // the same cursor and replace flag.
            if (slice == null) {
                showFooter("暂时无法读取" + LABELS[selected] + "。", "重试",
                        () -> load(before, replace));
                return;
            }
            // For the mutual-follow list (kind 2), rows failing RelationshipSlice.mutual are
            // skipped, so a batch may add fewer rows than it returned, or none.
            for (JSONObject row : slice.rows) {
                if (selected != 2 || RelationshipSlice.mutual(row)) addPerson(row, selected);
            }
            // A positive next cursor offers another batch, and the note appears only if nothing is
            // shown yet. Without a next cursor, the per-kind empty message appears only when the
            // list is empty.
            if (slice.next > 0) {
                String note = list.getChildCount() > 0 ? "" : "这一批没有可显示的用户。";
                RelationshipSlice nextSlice = slice;
                showFooter(note, "加载下一批", () -> load(nextSlice.next, false));
            } else showFooter(list.getChildCount() == 0 ? EMPTY[selected] : "", null, null);
        });
    }

    /**
     * Kind 3 always gets the mutual-like text. Otherwise a mutual row gets the mutual-follow text,
     * kind 0 says the person follows you, and the rest say you follow them. A blank name falls
     * back to a default name, and the bio follows a dot only when it is non-empty.
     */
    private void addPerson(JSONObject row, int shownKind) {
        int id = row.optInt("id");
        String trimmed = row.optString("name").trim();
        String name = trimmed.isEmpty() ? "星灵用户" : trimmed;
        String relation = shownKind == 3 ? "互相点赞"
                : RelationshipSlice.mutual(row)
                ? "互相关注" : shownKind == 0 ? "关注了你" : "已关注";
        String bio = CreatorCatalog.bio(row.optString("bio"));
        // A reported change reloads from the first batch, but only while the page is open and the
        // same kind is still shown.
        TextView action = host.profileRelationshipAction(page, id, row, (Consumer<JSONObject>) updated -> {
            if (page.alive() && kind == shownKind) load(0, true);
        });
        action.setMinHeight(CreatorGlass.dp(context, 48f));
        action.setMinimumWidth(CreatorGlass.dp(context, 48f));
        host.profileRelationshipRow(list, name, bio.isEmpty() ? relation : relation + " · " + bio,
                row.optString("avatar"), action,
                (Consumer<View>) public_avatar -> host.profileRelationshipAuthor(id, public_avatar));
    }

    /**
     * Replaces everything in the footer. An empty status shows no text and a null action shows no
     * button. The polite live region makes screen readers announce loading, error and empty
     * messages.
     */
    private void showFooter(String status, String actionLabel, Runnable action) {
        footer.removeAllViews();
        if (!status.isEmpty()) {
            TextView text = CreatorGlass.label(context, status, 14, theme.muted, false);
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            text.setPadding(CreatorGlass.dp(context, 12f), CreatorGlass.dp(context, 12f),
                    CreatorGlass.dp(context, 12f), CreatorGlass.dp(context, 12f));
            footer.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (action != null) footer.addView(
                DirectoryUi.button(context, actionLabel, theme, false, action),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
