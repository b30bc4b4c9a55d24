/*
 * Adapts NativeApiClient's JSON callback to the editor screen: every response is handed unchanged
 * to handleCurrentPersonaDeleteResult on the screen given at construction.
 */
package cn.ka587.xingling;

/** Passes the delete result back to the screen. */
public final class NativePersonaEditorView$PersonaDeleteCallback implements NativeApiClient.JsonCallback {
    private final NativePersonaEditorView.Screen screen;
    public NativePersonaEditorView$PersonaDeleteCallback(NativePersonaEditorView.Screen screen) {
        this.screen = screen;
    }
    @Override public void onResult(NativeApiClient.Response response) {
        screen.handleCurrentPersonaDeleteResult(response);
    }
}
