/*
 * Turns a composer EditText's input on or off; switching it off also moves focus away and hides
 * the soft keyboard.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class WorldbookComposerInput {
    private WorldbookComposerInput() {
    }

    /**
     * Nothing happens if the enabled state already matches. Enabling relies on
     * setFocusableInTouchMode(true), which also makes the view focusable again.
     */
    static void setEditable(EditText input, View keyboardRelease, boolean enabled) {
        if (input.isEnabled() == enabled) {
            return;
        }
        if (enabled) {
            input.setEnabled(true);
            input.setShowSoftInputOnFocus(true);
            input.setFocusableInTouchMode(true);
            return;
        }
        // Focus is read before disabling, because making the view unfocusable drops its focus.
        // keyboardRelease, when given, then takes focus.
        boolean hadFocus = input.hasFocus();
        input.setShowSoftInputOnFocus(false);
        input.setEnabled(false);
        input.setFocusableInTouchMode(false);
        input.setFocusable(false);
        if (hadFocus && keyboardRelease != null) {
            keyboardRelease.requestFocus();
        }
        // WindowInsetsController is preferred. If it is null, InputMethodManager is used instead,
        // and that path needs a window token.
        WindowInsetsController controller = input.getWindowInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.ime());
            return;
        }
        InputMethodManager manager = (InputMethodManager) input.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && input.getWindowToken() != null) {
            manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }
}
