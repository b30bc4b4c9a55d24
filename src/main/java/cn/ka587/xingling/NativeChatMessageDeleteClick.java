/*
 * Dialog button listener for deleting one chat message: when pressed, it hands its stored position
 * and message to the screen's deleteMessageFromNative, ignoring which button fired.
 */
package cn.ka587.xingling;

import android.content.DialogInterface;

import org.json.JSONObject;

public final class NativeChatMessageDeleteClick implements DialogInterface.OnClickListener {
    private final NativeChatView.Screen screen;
    private final int index;
    private final JSONObject message;

    public NativeChatMessageDeleteClick(NativeChatView.Screen screen, int index, JSONObject message) {
        this.screen = screen;
        this.index = index;
        this.message = message;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        screen.deleteMessageFromNative(index, message);
    }
}
