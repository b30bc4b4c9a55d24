/*
 * Writes each toggle from a multi-choice dialog into a shared boolean array, so another handler
 * can later read which rows were ticked.
 */
package cn.ka587.xingling;

import android.content.DialogInterface;

public final class NativeChatMultiChoiceClick implements DialogInterface.OnMultiChoiceClickListener {
    private final boolean[] checked;

    public NativeChatMultiChoiceClick(boolean[] checked) { this.checked = checked; }

    @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }
}
