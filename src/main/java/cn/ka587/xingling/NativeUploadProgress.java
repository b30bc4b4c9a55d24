/*
 * Shows upload progress for a JSON request as a determinate bar placed under an anchor TextView.
 * On the main thread, watch wraps the caller's callback in a Tracked and records it per anchor,
 * replacing any earlier tracker there. The uploading thread then calls enter with that callback,
 * size with the body length, count to wrap its output stream, and exit when done; these share
 * state through a thread-local. Metered turns bytes written into thousandths and hands them to
 * Tracked, which batches repaints onto the main thread. When the result arrives, onResult moves to
 * the main thread, removes the bar and forwards the response.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final class NativeUploadProgress {
    /**
     * Progress scale: the bar runs from 0 to 1000, so each unit is a tenth of a percent.
     */
    private static final int MAX = 1_000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Lets size and count, which receive no callback, find the tracker that enter set on the same
     * thread.
     */
    private static final ThreadLocal<Tracked> ACTIVE = new ThreadLocal<>();
    /**
     * Weak keys and weak values keep this map from holding either the view or its tracker alive;
     * it lets a new upload on the same anchor find and finish the previous one.
     */
    private static final WeakHashMap<TextView, WeakReference<Tracked>> PANELS =
            new WeakHashMap<>();

    private NativeUploadProgress() {
    }

    static NativeApiClient.JsonCallback track(TextView anchor,
                                              NativeApiClient.JsonCallback next) {
        return watch(anchor, next, false);
    }

    static NativeApiClient.JsonCallback processing(TextView anchor,
                                                   NativeApiClient.JsonCallback next) {
        return watch(anchor, next, true);
    }

    private static NativeApiClient.JsonCallback watch(
            TextView anchor, NativeApiClient.JsonCallback next, boolean showAfterTransfer) {
        // Off the main thread, or with a null argument, the callback comes back unwrapped and no
        // progress is shown; PANELS and the views are only touched from the main thread.
        if (anchor == null || next == null
                || Looper.myLooper() != Looper.getMainLooper())
            return next;
        WeakReference<Tracked> old = PANELS.get(anchor);
        // Finishing the older tracker removes its bar, so an anchor carries at most one bar.
        if (old != null && old.get() != null) old.get().finish();
        Tracked tracked = new Tracked(anchor, next);
        PANELS.put(anchor, new WeakReference<>(tracked));
        // If the result arrives within 150 ms, showProcessing finds the tracker finished and does
        // nothing.
        if (showAfterTransfer) MAIN.postDelayed(tracked::showProcessing, 150L);
        return tracked;
    }

    static void enter(NativeApiClient.JsonCallback callback) {
        // A callback that is not a Tracked clears the slot, so a tracker left over from an earlier
        // request on this thread is not reused.
        if (callback instanceof Tracked tracked) ACTIVE.set(tracked);
        else ACTIVE.remove();
    }

    static void exit() {
        ACTIVE.remove();
    }

    static void size(long total) {
        Tracked tracked = ACTIVE.get();
        // Unknown or zero lengths leave total at 0, which later makes count return the raw stream.
        if (tracked == null || total <= 0L) return;
        tracked.total = total;
        MAIN.post(() -> tracked.paint(0, false));
    }

    static OutputStream count(OutputStream out) {
        Tracked tracked = ACTIVE.get();
        return tracked == null || tracked.total <= 0L
                ? out : new Metered(out, tracked);
    }

    /**
     * Example: 250 of 1000 bytes gives 250, 1 of 3 gives 333, and sent at or above total gives
     * 1000; dividing in double avoids overflowing a long product.
     */
    static int units(long sent, long total) {
        if (total <= 0L || sent <= 0L) return 0;
        return sent >= total ? MAX : (int) ((double) sent / total * MAX);
    }

    private static final class Tracked
            implements NativeApiClient.JsonCallback {
        final WeakReference<TextView> anchor;
        final NativeApiClient.JsonCallback next;
        private final Runnable drain = this::drainBytes;
        private boolean drainPosted;
        private int latestUnits;
        ProgressBar bar;
        long total;
        boolean finished;

        Tracked(TextView anchor, NativeApiClient.JsonCallback next) {
            this.anchor = new WeakReference<>(anchor);
            this.next = next;
        }

        /**
         * Called from the upload thread; progress only rises, and at most one drain is queued per
         * 50 ms, so writes reaching 10, 20 and 30 units inside one window cause a single paint at
         * 30.
         */
        synchronized void bytes(int units) {
            if (units <= latestUnits) return;
            latestUnits = units;
            if (drainPosted) return;
            drainPosted = true;
            MAIN.postDelayed(drain, 50L);
        }

        private void drainBytes() {
            int units;
            synchronized (this) {
                // The flag is cleared under the lock before painting, so bytes arriving after this
                // point queue a fresh drain.
                drainPosted = false;
                units = latestUnits;
            }
            paint(units, false);
        }

        void transferred() {
            MAIN.post(() -> paint(MAX, true));
        }

        /**
         * Adds the bar lazily, directly after the text; it returns null, and no progress is drawn,
         * unless the text is attached and sits in a vertical LinearLayout.
         */
        ProgressBar ensureBar(TextView text) {
            if (bar != null) return bar;
            if (!(text.getParent() instanceof LinearLayout parent)
                    || !text.isAttachedToWindow()
                    || parent.getOrientation() != LinearLayout.VERTICAL)
                return null;
            Context context = text.getContext();
            NativeTheme.Palette palette = NativeTheme.current(context);
            bar = new ProgressBar(context, null,
                    android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(false);
            bar.setMax(MAX);
            bar.setProgressTintList(ColorStateList.valueOf(palette.accent));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(
                    NativeLoadingFeedback.mix(palette.background, palette.text, 0.2f)));
            bar.setContentDescription("上传进度");
            bar.setFocusable(false);
            bar.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    NativeLoadingFeedback.dp(context, 6));
            params.topMargin = NativeLoadingFeedback.dp(context, 6);
            params.bottomMargin = NativeLoadingFeedback.dp(context, 10);
            parent.addView(bar, parent.indexOfChild(text) + 1, params);
            return bar;
        }

        void paint(int units, boolean transferred) {
            TextView text = anchor.get();
            if (finished || text == null) return;
            ProgressBar progress = ensureBar(text);
            if (progress == null) return;
            // The bar never moves backwards, so a late drain cannot undo the full bar set by
            // transferred.
            if (progress.getProgress() < units) {
                progress.setProgress(units, NativeLoadingFeedback.motionAllowed());
            }
            if (transferred) {
                text.setText("文件已传输，正在等待服务器处理…");
                progress.setContentDescription("文件已传输，等待服务器确认");
            }
        }

        void showProcessing() {
            TextView text = anchor.get();
            if (finished || text == null) return;
            ProgressBar progress = ensureBar(text);
            if (progress == null) return;
            // When motion is not allowed, the bar is hidden instead of showing an animated
            // indeterminate state.
            if (NativeLoadingFeedback.motionAllowed()) {
                progress.setIndeterminateTintList(ColorStateList.valueOf(
                        NativeTheme.current(text.getContext()).accent));
                progress.setIndeterminate(true);
                progress.setContentDescription("正在等待发布确认");
            } else {
                progress.setVisibility(View.GONE);
            }
        }

        /**
         * Runs only once; the PANELS entry is removed only if it still points at this tracker, so
         * a newer tracker on the same anchor survives. Queued paint calls become no-ops through
         * the finished check.
         */
        void finish() {
            if (finished) return;
            finished = true;
            MAIN.removeCallbacks(drain);
            TextView text = anchor.get();
            if (text != null) {
                WeakReference<Tracked> active = PANELS.get(text);
                if (active != null && active.get() == this) PANELS.remove(text);
            }
            if (bar != null && bar.getParent() instanceof ViewGroup parent) {
                parent.removeView(bar);
            }
            bar = null;
        }

        @Override
        public void onResult(NativeApiClient.Response response) {
            // finish changes views, so results delivered on another thread are re-posted to the
            // main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                MAIN.post(() -> onResult(response));
                return;
            }
            finish();
            next.onResult(response);
        }
    }

    private static final class Metered extends OutputStream {
        private final OutputStream out;
        private final Tracked tracked;
        private long sent;

        Metered(OutputStream out, Tracked tracked) {
            this.out = out;
            this.tracked = tracked;
        }

        @Override
        public void write(int value) throws IOException {
            out.write(value);
            advanced(1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length)
                throws IOException {
            out.write(bytes, offset, length);
            advanced(length);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            out.close();
            // The transfer counts as complete only when exactly total bytes passed through this
            // stream; for example, 500 of 500 leads to paint with 1000 and the waiting message.
            if (sent == tracked.total) tracked.transferred();
        }

        void advanced(int count) {
            sent += count;
            // Capped at 999 so the bar reaches full only through close; example: 2000 of 2000
            // bytes gives 1000, shown as 999.
            int units = Math.min(MAX - 1, units(sent, tracked.total));
            tracked.bytes(units);
        }
    }
}
