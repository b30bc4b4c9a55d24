/*
 * Dialog click listener that checks neither the dialog nor the which argument, so any button it is
 * attached to calls deleteCurrentPersona on the screen supplied at construction.
 */
package cn.ka587.xingling;

import android.content.DialogInterface;

/** Deletes the current persona once the dialog is confirmed. */
public final class NativePersonaEditorView$PersonaDeleteConfirm
        implements DialogInterface.OnClickListener {
    private final NativePersonaEditorView.Screen screen;
    public NativePersonaEditorView$PersonaDeleteConfirm(NativePersonaEditorView.Screen screen) {
        this.screen = screen;
    }
    @Override public void onClick(DialogInterface dialog, int which) {
        screen.deleteCurrentPersona();
    }
}
