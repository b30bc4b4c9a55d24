/*
 * Deletes every ticked message once the dialog's confirm button is pressed, matching the checked
 * array to messages by position. The array must be at least as long as messages, or a high index
 * throws.
 */
package cn.ka587.xingling;

import android.content.DialogInterface;

import org.json.JSONArray;

public final class NativeChatMultiDeleteClick implements DialogInterface.OnClickListener {
    private final NativeChatView.Screen screen;
    private final JSONArray messages;
    private final boolean[] checked;

    public NativeChatMultiDeleteClick(NativeChatView.Screen screen, JSONArray messages, boolean[] checked) {
        this.screen = screen;
        this.messages = messages;
        this.checked = checked;
    }

    @Override public void onClick(DialogInterface dialog, int ignored) {
        int count = messages.length();
        for (int index = 0; index < count; index++) {
            // Entries that are not JSON objects are skipped; each ticked one gets its own delete
            // call, in ascending index order.
            if (checked[index] && messages.optJSONObject(index) != null) screen.deleteMessageFromNative(index, messages.optJSONObject(index));
        }
    }
}
