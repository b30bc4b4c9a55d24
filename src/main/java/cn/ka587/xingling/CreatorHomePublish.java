package cn.ka587.xingling;

import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.json.JSONArray;
import org.json.JSONObject;

/** Publishing from the creator home: the footer control, the source list paging and focus return. */
final class CreatorHomePublish {
    private static final String TAG = "creator_home_publish";

    private CreatorHomePublish() {}

    /** Adds the publish control to the home page footer, once. */
    static void attach(NativeAuthorStudio ui) {
        if (ui.page.frame.findViewWithTag(TAG) != null) return;
        ImageButton publish = ProfilePublishFooter.create(ui.context, ui.theme.base, ui.theme.ink, ui.theme.accent, () -> {
            if (ui.page.front()) ui.publish();
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ui.d(56), ui.d(56), Gravity.BOTTOM | Gravity.END);
        params.setMarginEnd(ui.d(20));
        params.bottomMargin = ui.d(20);
        ui.page.frame.addView(publish, params);
        ProfilePublishFooter.layUnder(ui.page.frame, ui.page.body, publish, ui.theme.base, ui.d(96));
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
