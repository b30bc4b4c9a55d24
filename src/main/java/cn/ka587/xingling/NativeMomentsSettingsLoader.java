/*
 * Shows a cancellable progress dialog while one settings GET runs through NativeApiClient, then
 * passes the response to the caller's callback only if the requester and owner view can still show
 * it. The loader holds at most one pending Flight in active. Cancel, dismissal, the negative
 * button, detaching the owner view, or the arriving result all end a Flight through finish. Once a
 * Flight has ended, a result that arrives later is dropped.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

final class NativeMomentsSettingsLoader {
    /**
     * The pending Flight, or null. Each Flight compares itself to this field, so a result from a
     * cancelled Flight is ignored even after a newer load has started.
     */
    private Flight active;

    void load(
        Context requester,
        View ownerView,
        NativeApiClient api,
        NativeApiClient.JsonCallback done) {
        // The request is ignored, and done is never called, while a load is pending or the screen
        // cannot show a dialog.
        if (active != null || !available(requester, ownerView)) {
            return;
        }
        Flight flight = new Flight(requester, ownerView, done);
        // This is set before show and get, so a cancel or result that arrives during those calls
        // already finds this Flight active.
        active = flight;
        try {
            flight.show();
            api.get(
                NativePayloadProtection.s(""),
                flight);
        } catch (RuntimeException e) {
            // Clears the active slot and the listeners if showing the dialog or starting the
            // request throws, so later loads are not blocked.
            flight.finish();
            throw e;
        }
    }

    /**
     * A finishing or destroyed Activity fails at once. Any other Context is judged only by the
     * owner view being non-null, attached and shown.
     */
    private static boolean available(Context requester, View ownerView) {
        if (requester instanceof Activity) {
            Activity activity = (Activity) requester;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        }
        return ownerView != null && ownerView.isAttachedToWindow() && ownerView.isShown();
    }

    private final class Flight implements
        NativeApiClient.JsonCallback,
        DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnClickListener,
        View.OnAttachStateChangeListener {
        private final long started = SystemClock.elapsedRealtime();
        private Context context;
        private View owner;
        private NativeApiClient.JsonCallback callback;
        private ProgressDialog dialog;

        Flight(
            Context requester,
            View ownerView,
            NativeApiClient.JsonCallback done) {
            context = requester;
            owner = ownerView;
            callback = done;
        }

        void show() {
            dialog = new ProgressDialog(context);
            dialog.setTitle("\u670b\u53cb\u5708\u8bbe\u7f6e");
            dialog.setMessage("\u6b63\u5728\u52a0\u8f7d\u8bbe\u7f6e\u2026");
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                "\u53d6\u6d88",
                this);
            dialog.setOnCancelListener(this);
            dialog.setOnDismissListener(this);
            owner.addOnAttachStateChangeListener(this);
            dialog.show();
        }

        /**
         * Ends the flight at most once. It returns false if this Flight is no longer active.
         * Otherwise it clears active, detaches the listeners, dismisses the dialog and drops all
         * references, without calling the callback.
         */
        boolean finish() {
            if (active != this) {
                return false;
            }
            active = null;
            if (owner != null) {
                owner.removeOnAttachStateChangeListener(this);
            }
            if (dialog != null) {
                // The listeners are removed before dismiss so that the dismissal does not call
                // back into finish.
                dialog.setOnCancelListener(null);
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
            callback = null;
            owner = null;
            context = null;
            dialog = null;
            return true;
        }

        @Override
        public void onResult(NativeApiClient.Response response) {
            if (active != this) {
                return;
            }
            // Liveness is checked and done is copied before finish runs, because finish nulls
            // context, owner and callback.
            boolean live = available(context, owner);
            NativeApiClient.JsonCallback done = callback;
            finish();
            Log.i(
                "XinglingMomentsPerf",
                "settings_request elapsed_ms="
                    + (SystemClock.elapsedRealtime() - started)
                    + " status="
                    + (response == null ? 0 : response.status));
            // The callback is skipped if the screen went away during the request, but the dialog
            // has already been closed either way.
            if (!live || done == null) {
                return;
            }
            long rendered = SystemClock.elapsedRealtime();
            try {
                done.onResult(response);
            } finally {
                Log.i(
                    "XinglingMomentsPerf",
                    "settings_render elapsed_ms=" + (SystemClock.elapsedRealtime() - rendered));
            }
        }

        /**
         * Cancelling ends the flight without calling the callback, and the request itself is not
         * stopped.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            finish();
        }
    }
}
