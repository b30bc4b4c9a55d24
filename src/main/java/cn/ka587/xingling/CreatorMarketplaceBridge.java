package cn.ka587.xingling;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** The home marketplace's grid of released cards and how a release names its creator. */
final class CreatorMarketplaceBridge {
    private CreatorMarketplaceBridge() {}

    /** Switches home from the swipe feed to the grid, the counterpart of showSwipeMode. */
    static void open(NativeMarketplaceView.Screen screen) {
        screen.homeSuspend();
        screen.gridMode = true;
        screen.swipeRoot.setVisibility(View.GONE);
        screen.gridRoot.setVisibility(View.VISIBLE);
        screen.feed.leaveForGrid();
        screen.load();
        screen.notifyModeChanged();
    }

    /** Names the release and its creator on a grid card. */
    static void decorateRelease(NativeMarketplaceView.Screen screen, LinearLayout card, JSONObject item,
                                TextView name) {
        String role = item.optString("name", "角色");
        String author = CreatorCommunityChrome.cardAuthor(item);
        name.setText(role);
        name.setContentDescription(role + "，" + author);
        card.setContentDescription("查看" + role + "，" + author);
    }
}
