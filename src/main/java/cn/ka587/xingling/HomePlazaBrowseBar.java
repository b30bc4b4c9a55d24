/*
 * Builds the native browse bar for the worldbook plaza and keeps it in step with the plaza's
 * state. mount moves the plaza's search input into a new CreatorBrowseBar, wires its handlers back
 * to plaza methods, and stores the bar as the tag of plaza.tools. mounted reads that tag back, so
 * sync and updateSearchVisibility do nothing until mount has run. sync copies scope, filter,
 * search and shuffle state from the plaza onto the bar.
 */
package cn.ka587.xingling;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

final class HomePlazaBrowseBar {
    private HomePlazaBrowseBar() {}

    static void mount(LinearLayout root, WorldbookPlaza.Plaza plaza) {
        ViewGroup oldParent = (ViewGroup) plaza.input.getParent();
        // The input must leave its previous parent before the bar can adopt it, since a view has
        // only one parent.
        if (oldParent != null) oldParent.removeView(plaza.input);
        CreatorBrowseBar bar = new CreatorBrowseBar(plaza.activity, plaza.theme,
                plaza.input, option -> {
                    // Every handler except submit first checks plaza.active(), so events arriving
                    // while the plaza is inactive are ignored. Option 0 turns recommendations on
                    // and fetches picks; any other option turns them off.
                    if (!plaza.active()) return;
                    plaza.recommend = option == 0;
                    if (plaza.recommend) plaza.fetchPicks();
                    plaza.paintMode();
                },
                () -> { if (plaza.active()) plaza.toggleSearch(true, true); },
                () -> {
                    if (!plaza.active()) return;
                    // Clearing the text and submitting resets results to an unfiltered query
                    // before search is hidden.
                    plaza.input.setText("");
                    plaza.submit();
                    plaza.toggleSearch(false, false);
                },
                plaza::submit,
                () -> {
                    if (plaza.active() && !plaza.screen.busy) {
                        plaza.screen.plazaFilter(plaza.tagOptions);
                    }
                },
                () -> {
                    if (!plaza.active()) return;
                    plaza.recommend = true;
                    plaza.fetchPicks();
                    plaza.fillFeatured(true);
                    plaza.paintMode();
                },
                "全部", plaza.recommend ? 0 : 1);
        bar.setTag("worldbook-plaza-native-browse");
        plaza.tools.setTag(bar);
        WorldbookNativeUi.add(root, bar, 3);
        prepareButtons(bar, WorldbookNativeUi.dp(plaza.activity, 48), plaza.theme.ink);
        updateSearchVisibility(plaza);
    }

    /**
     * Recurses through the bar, giving each button a 48dp minimum width and height and focus
     * styling in the theme ink.
     */
    private static void prepareButtons(View view, int size, int selectedText) {
        if (view instanceof Button) {
            Button button = (Button) view;
            button.setMinHeight(size);
            button.setMinimumHeight(size);
            button.setMinWidth(size);
            button.setMinimumWidth(size);
            HomeWorkingDrafts.setFocus(button, selectedText);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                prepareButtons(group.getChildAt(index), size, selectedText);
            }
        }
    }

    private static CreatorBrowseBar mounted(WorldbookPlaza.Plaza plaza) {
        Object tag = plaza.tools == null ? null : plaza.tools.getTag();
        return tag instanceof CreatorBrowseBar ? (CreatorBrowseBar) tag : null;
    }

    static void updateSearchVisibility(WorldbookPlaza.Plaza plaza) {
        CreatorBrowseBar bar = mounted(plaza);
        if (bar != null && bar.isSearching() != plaza.searching) bar.showSearch(plaza.searching);
    }

    static void sync(WorldbookPlaza.Plaza plaza) {
        CreatorBrowseBar bar = mounted(plaza);
        if (bar == null) return;
        updateSearchVisibility(plaza);
        bar.syncWorldbookScope(plaza.recommend ? 0 : 1);
        // The caption text becomes the filter label only while tags are selected; otherwise the
        // indicator gets an empty string.
        boolean filtered = !plaza.screen.tags.isEmpty();
        bar.indicateFilters(filtered ? plaza.caption.getText().toString() : "", filtered);
        // INVISIBLE rather than GONE keeps the shuffle button's space in the bar when the plaza
        // hides its own.
        bar.shuffle.setVisibility(
                plaza.shuffle.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        bar.shuffle.setEnabled(plaza.shuffle.isEnabled());
    }

}
