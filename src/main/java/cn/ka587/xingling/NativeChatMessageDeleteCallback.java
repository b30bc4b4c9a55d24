/*
 * Receives the result of a message-delete request and has the chat screen refresh, whatever the
 * response contains.
 */
package cn.ka587.xingling;

public final class NativeChatMessageDeleteCallback implements NativeApiClient.JsonCallback {
    private final NativeChatView.Screen screen;

    public NativeChatMessageDeleteCallback(NativeChatView.Screen screen) { this.screen = screen; }

    @Override public void onResult(NativeApiClient.Response result) {
        screen.refreshAfterMessageDelete();
    }
}
