/*
 * Long-press listener for one chat message; it opens the selection menu through
 * NativeChatSelection.showMenu and returns that call's result as whether the press was consumed.
 */
package cn.ka587.xingling;

import android.view.View;

import org.json.JSONObject;

public final class NativeChatMessageLongClick implements View.OnLongClickListener {
    private final NativeChatView.Screen screen;
    private final int index;
    private final JSONObject message;

    public NativeChatMessageLongClick(NativeChatView.Screen screen, int index, JSONObject message) {
        this.screen = screen;
        this.index = index;
        this.message = message;
    }

    @Override public boolean onLongClick(View view) {
        return NativeChatSelection.showMenu(screen, message, view);
    }
}
