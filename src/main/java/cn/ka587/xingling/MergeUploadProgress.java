/*
 * Throttles upload progress from a worker thread onto the main thread. Intermediate updates are
 * merged so that at most one delivery happens per 75 ms window, carrying the latest values. Zero
 * and completion updates are posted at once and cancel any pending delivery. Nothing is delivered
 * once the weakly held activity is gone, finishing or destroyed.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

final class MergeUploadProgress {
    private static final long MIN_MS = 75L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final WeakReference<Activity> activity;
    private final AuthorStudioUpload.Transfer transfer;
    private final Runnable flush = this::flush;
    private long sent;
    private long size;
    private boolean enqueued;

    MergeUploadProgress(Activity activity, AuthorStudioUpload.Transfer transfer) {
        this.activity = new WeakReference<>(activity);
        this.transfer = transfer;
    }

    synchronized void written(long sent, long size) {
        // Ignores invalid or backward updates, so the reported progress never decreases.
        if (size <= 0L || sent < 0L || sent > size || sent < this.sent) return;
        this.sent = sent;
        this.size = size;
        if (sent != 0L && sent != size) {
            if (!enqueued) {
                enqueued = true;
                MAIN.postDelayed(flush, MIN_MS);
            }
            return;
        }
        // Dropping the pending flush stops an older intermediate value from arriving after the
        // final one.
        MAIN.removeCallbacks(flush);
        enqueued = false;
        MAIN.post(() -> deliver(sent, size));
    }

    private void flush() {
        long sent;
        long size;
        synchronized (this) {
            // False when a zero or completion update has already superseded this flush.
            if (!enqueued) return;
            enqueued = false;
            sent = this.sent;
            size = this.size;
        }
        deliver(sent, size);
    }

    private void deliver(long sent, long size) {
        Activity current = activity.get();
        if (current == null || current.isFinishing() || current.isDestroyed()) return;
        transfer.written(sent, size);
    }
}
