/*
 * Holds a panel and a confirmation AlertDialog, and closes that dialog when the view it listens to
 * is detached from the window, so the dialog does not outlive its view.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.view.View;

class NativeQqHistoryPanelConfirmDismissListener implements View.OnAttachStateChangeListener {
    final NativeQqHistoryPanel panel;
    final AlertDialog confirm;

    NativeQqHistoryPanelConfirmDismissListener(NativeQqHistoryPanel nativeQqHistoryPanel, AlertDialog alertDialog) {
        this.panel = nativeQqHistoryPanel;
        this.confirm = alertDialog;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Attaching does nothing; only detaching closes the confirmation.
        this.confirm.dismiss();
    }
}
