/*
 * Holds a panel and an AlertDialog, and dismisses that dialog as soon as the view it is registered
 * on detaches from the window.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.view.View;

class NativeQqHistoryPanelDismissListener implements View.OnAttachStateChangeListener {
    final NativeQqHistoryPanel panel;
    final AlertDialog dialog;

    NativeQqHistoryPanelDismissListener(NativeQqHistoryPanel nativeQqHistoryPanel, AlertDialog alertDialog) {
        this.panel = nativeQqHistoryPanel;
        this.dialog = alertDialog;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // The dialog is dismissed on every detach.
        this.dialog.dismiss();
    }
}
