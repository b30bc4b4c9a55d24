package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Unread counts of the chat list: badges, read receipts and the count of the other chats. */
final class NativeChatListUnread {
    private static final Set<NativeChatListView.Screen> SCREENS =
            Collections.newSetFromMap(new WeakHashMap<>());

    private NativeChatListUnread() {
    }

    static void register(NativeChatListView.Screen screen) {
        SCREENS.add(screen);
    }

    /**
     * Called (by reflection, from NativeChatHistoryCache) after the server accepted a read receipt:
     * the conversation's unread count becomes the one reported, 0 when none is.
     */
    static void applyReadReceipt(NativeApiClient api, JSONObject data) {
        if (data == null) return;
        String personaId = data.optString("persona_id", "").trim();
        if (personaId.isEmpty()) return;
        int unread = Math.max(0, data.optInt("unread", 0));
        for (NativeChatListView.Screen screen : new ArrayList<>(SCREENS)) {
            if (screen.api == api) screen.setUnread(personaId, unread);
        }
    }

    /** Unread messages of every conversation in the list response except personaId. */
    static int othersUnread(JSONObject listData, String personaId) {
        JSONArray conversations = listData == null ? null : listData.optJSONArray("conversations");
        int total = 0;
        for (int index = 0; conversations != null && index < conversations.length(); index++) {
            JSONObject item = conversations.optJSONObject(index);
            if (item == null || item.optString("persona_id").equals(personaId)) continue;
            total += Math.max(0, item.optInt("unread", 0));
        }
        return total;
    }

    /** A red pill with the count, "99+" above 99. */
    static TextView badge(Context context, int unread) {
        TextView badge = new TextView(context);
        badge.setText(unread > 99 ? "99+" : String.valueOf(unread));
        badge.setTextSize(11f);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(NativeUi.dp(context, 20));
        badge.setPadding(NativeUi.dp(context, 6), 0, NativeUi.dp(context, 6), 0);
        badge.setBackground(NativeUi.round(Color.rgb(250, 81, 81), NativeUi.dp(context, 10), 0, Color.TRANSPARENT));
        return badge;
    }
}
