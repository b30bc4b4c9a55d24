/*
 * Builds an author's home area with a profile-settings button, a publish action and three tabs
 * (role cards, world books, likes), then loads the chosen tab's list from the server one page at a
 * time. show() must run first, because it records the author id and builds the tabs before the
 * first load(). Each load() bumps a request counter, and every response carries the number it was
 * started with, so a response that arrives after a tab switch is dropped. Paging re-enters fetch()
 * with the server's next cursor.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Creator Studio home card sections.*/final class NativeAuthorHomeSections {
    private static final String SELF = "/api/mobile/community/self-profile";
    private final NativeCreatorCommunity.Page page;
    private final NativeAuthorStudio studio;
    private final LinearLayout list;
    private int authorId;
    /**
     * Tab index: 0 role cards, 1 world books, 2 likes.
     */
    private int section;
    private int request;
    /**
     * Studio change counter as of the last load, compared by refreshIfChanged().
     */
    private long observed;

    NativeAuthorHomeSections(NativeCreatorCommunity host, NativeCreatorCommunity.Page page) {
        this.page = page;
        studio = new NativeAuthorStudio(host, page);
        list = DirectoryUi.column(studio.context);
    }

    void show(LinearLayout body, int userId) {
        authorId = userId;
        // Created with an empty action because the click is wired through CreatorGlass.touch
        // instead.
        Button settings = studio.button("编辑资料", false, () -> {
        });
        CreatorGlass.touch(settings, false, () -> studio.host.authorStudioProfileSettings(settings));
        page.head.addView(settings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, studio.d(48)));
        studio.action(body, "发布", true, studio::publish);
        CreatorGlass.Pills tabs = new CreatorGlass.Pills(studio.context,
                new String[]{"角色卡", "世界书", "点赞"}, 0, index -> {
            section = index;
            load();
        }, true);
        tabs.setMinimumHeight(studio.d(48));
        tabs.setBackground(studio.theme.panel(studio.context, 18));
        // Tab height leaves room for a 13-size bold label: text size × 1.5 plus 12dp, but never
        // below 48dp. For example, a 40px text size gives 60px + d(12).
        int labelHeight = (int) (studio.text("", 13, true).getTextSize() * 1.5F) + studio.d(12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(studio.d(48), labelHeight));
        params.topMargin = studio.d(12);
        body.addView(tabs, params);
        studio.add(body, list, 4);
        load();
    }

    void refreshIfChanged() {
        // The world-book tab reloads on every refresh, even when the change counter is unchanged.
        if (observed != NativeAuthorStudio.changes() || section == 1) load();
    }

    private void load() {
        observed = NativeAuthorStudio.changes();
        int sequence = ++request;
        list.removeAllViews();
        studio.note(list, "正在加载…");
        fetch(sequence, section, "", null);
    }

    private void fetch(int sequence, int loadedSection, String before, Button more) {
        // Each path ends in "?" or "&" so the before cursor can be appended directly; the first
        // page sends no cursor.
        String path = loadedSection == 2 ? SELF + "?section=likes&"
                : loadedSection == 1 ? NativeAuthorStudio.worldPublications(authorId) + "?"
                : "/api/creator-studio/roles?";
        studio.api.get(path + (before.isEmpty() ? "" : "before=" + Uri.encode(before)), response -> {
            // Drops responses for a closed page or for a load that a newer load() has replaced.
            if (!page.alive() || sequence != request) return;
            if (!NativeAuthorStudio.ok(response)) {
                // A failed first page replaces the list with the error and a retry. A failed later
                // page only resets its more button.
                if (more == null) {
                    list.removeAllViews();
                    studio.note(list, NativeAuthorStudio.error(response));
                    studio.action(list, "重试", false, this::load);
                } else {
                    more.setEnabled(true);
                    more.setText("加载失败，点击重试");
                }
                return;
            }
            if (more == null) list.removeAllViews(); else list.removeView(more);
            JSONArray items = response.data.optJSONArray("items");
            // The likes endpoint may return its entries under "listings" instead of "items".
            if (loadedSection == 2 && items == null) items = response.data.optJSONArray("listings");
            if (items == null || items.length() == 0) {
                // The empty-state note appears only on the first page; an empty later page just
                // ends the list.
                if (more == null) studio.note(list, loadedSection == 0 ? "还没有角色卡，点击「发布」开始创作。"
                        : loadedSection == 1 ? "还没有已发布的世界书。" : "还没有点赞的作品。");
            } else if (loadedSection == 2) studio.host.userProfileWorks(list, items);
            else if (loadedSection == 0) CreatorOwnerCards.append(studio, list, items);
            else {
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    if (loadedSection == 0) studio.work(list, item); else studio.world(list, item, true);
                }
            }
            String next = response.data.optString("next", "");
            // Paging stops on an empty, "0" or "null" cursor, or on a cursor equal to the one just
            // used, which would otherwise fetch the same page again.
            if (!next.isEmpty() && !"0".equals(next) && !"null".equals(next) && !next.equals(before)) {
                Button moreButton = studio.button("加载更多", false, () -> {
                });
                CreatorGlass.touch(moreButton, false, () -> {
                    // Ignores taps while the page is still loading.
                    if (!moreButton.isEnabled()) return;
                    moreButton.setEnabled(false);
                    moreButton.setText("正在加载…");
                    // Reuses the original sequence so that switching tabs also discards pages
                    // still in flight.
                    fetch(sequence, loadedSection, next, moreButton);
                });
                studio.add(list, moreButton, 8);
            }
        });
    }
}
