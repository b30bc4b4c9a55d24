package cn.ka587.xingling;

/** Destructive action entry. The screen asks for confirmation first. */
public final class NativePersonaEditorView$PersonaDeleteClick implements Runnable {
    private final NativePersonaEditorView.Screen screen;
    public NativePersonaEditorView$PersonaDeleteClick(NativePersonaEditorView.Screen screen) {
        this.screen = screen;
    }
    /**
     * This only opens the confirmation. The actual delete runs from the dialog's confirm listener.
     */
    @Override public void run() {
        screen.showPersonaDeleteConfirmation();
    }
}
