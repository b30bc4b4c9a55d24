package cn.ka587.xingling;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Publishing from the creator home: the head entry, the source list paging and focus return. */
final class CreatorHomePublish {
    private static final String TAG = "creator_home_publish";

    private CreatorHomePublish() {}

    /** Adds the publish entry to the home page head, once. */
    static void attach(NativeAuthorStudio ui) {
        if (ui.page.head.findViewWithTag(TAG) != null) return;
        Button publish = CreatorPortfolioChrome.button(ui, "发布", true, () -> {});
        publish.setTag(TAG);
        publish.setContentDescription("发布作品");
        CreatorGlass.touch(publish, true, () -> {
            if (ui.page.front()) ui.publish();
        });
        int index = ui.page.head.indexOfChild(ui.page.head.findViewWithTag("creator_home_messages"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginEnd(ui.d(6));
        if (index >= 0) ui.page.head.addView(publish, index, params);
        else ui.page.head.addView(publish, params);
    }

    /** Gives a card tile focus again after its page closed. */
    static void focus(View tile) {
        tile.setFocusable(true);
        tile.requestFocus();
        tile.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * The directory page as the publish list reads it. A server that pages (directory_page 1)
     * is passed through; an older full list is cut to the page here.
     */
    static JSONObject sourcePage(JSONObject data, int offset, int size) {
        if (data == null) return new JSONObject();
        if (data.optInt("directory_page") == 1) return data;
        JSONArray all = data.optJSONArray("personas");
        if (all == null) return data;
        int start = Math.max(0, Math.min(offset, all.length()));
        JSONArray page = new JSONArray();
        for (int index = start; index < Math.min(all.length(), start + size); index++) page.put(all.opt(index));
        return NativeAuthorStudio.fields("directory_page", 1, "personas", page,
                "offset", start, "total", all.length());
    }
}
