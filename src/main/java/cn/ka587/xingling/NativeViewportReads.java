/*
 * Delays image, drawable and one-shot work until a view is actually on screen, and runs reads on
 * three bounded executor lanes. Each request becomes a Ticket that waits for its view to attach,
 * then joins the Window shared by all tickets under the same root view. The Window listens to
 * layout, scroll and pre-draw events, folds them into one posted scan, and fires tickets whose
 * views have a visible rectangle. Media tickets share a global limit on loads in flight, and each
 * finished load rescans every live window. Cache keys and guarded callbacks tie results to the
 * client's read epoch and a source session, so results that arrive after a change become null.
 */
package cn.ka587.xingling;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/** Shared visibility scheduling and bounded executors for image, frame and asset reads. */
final class NativeViewportReads {
    /**
     * Upper bound, checked in scan, on media loads that have started but not yet called done.
     */
    private static final int MAX_VISIBLE_MEDIA = 2;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService BITMAPS =
            NativeReadBudget.lane("image-read", 3, 24);
    private static final ExecutorService FRAMES =
            NativeReadBudget.lane("video-frame", 1, 4);
    private static final ExecutorService ASSETS =
            NativeReadBudget.lane("asset-read", 2, 8);
    /**
     * Maps a root view to its Window with a weak key and a weak value, so neither keeps a
     * hierarchy alive. A waiting Ticket holds its Window strongly, which keeps the entry usable
     * while tickets are pending.
     */
    private static final WeakHashMap<View, WeakReference<Window>> WINDOWS =
            new WeakHashMap<>();
    /**
     * Raised in fire before a media load starts and lowered by its done action.
     */
    private static int visibleMedia;

    /**
     * Keys take the form epoch:sha256hex(session):url, so the same URL read under another epoch or
     * session gets a different key.
     */
    static String bitmapKey(NativeApiClient client, String url,
            String sourceSession) {
        return bitmapPrefix(client, sourceSession) + url;
    }

    /**
     * True only if the key was built for the client's current epoch and its current persona import
     * session.
     */
    static boolean ownsBitmap(NativeApiClient client, String key) {
        return key.startsWith(bitmapPrefix(client, client.personaImportSession()));
    }

    /** Strips the epoch and session-hash prefix added by bitmapKey. */
    static String bitmapUrl(String key) {
        return key.substring(key.indexOf(':', key.indexOf(':') + 1) + 1);
    }

    private static String bitmapPrefix(NativeApiClient client,
            String sourceSession) {
        // String.valueOf turns a null session into the text "null", so a null session still hashes
        // to a fixed value.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    String.valueOf(sourceSession).getBytes(
                            StandardCharsets.UTF_8));
            StringBuilder owner = new StringBuilder().append(client.readEpoch())
                    .append(':');
            for (byte value : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first; for example, the
                // byte 0xA3 becomes "a3".
                owner.append(Character.forDigit((value >>> 4) & 0xf, 16))
                        .append(Character.forDigit(value & 0xf, 16));
            }
            return owner.append(':').toString();
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    static ExecutorService bitmapExecutor() {
        return BITMAPS;
    }

    /** File name built from the first 16 bytes of a SHA-256 over the inputs. */
    static String previewName(String sessionKey, String persona, String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (url + "\n" + sessionKey + "\n" + persona)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("preview-");
            for (int i = 0; i < 16; i++) {
                name.append(Character.forDigit((digest[i] >>> 4) & 0xf, 16))
                        .append(Character.forDigit(digest[i] & 0xf, 16));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    static NativeApiClient.FileCallback guardFile(NativeApiClient client,
            NativeApiClient.FileCallback callback, String sourceSession) {
        // A null callback stays null, so callers can pass one through unchanged.
        if (callback == null) return null;
        PersonaCatalogReads.Session guard = new PersonaCatalogReads.Session(client,
                sourceSession);
        // The guard captures the session at request time; if the client has moved on when the file
        // arrives, the callback gets null instead.
        return file -> callback.onResult(guard.matches(client) ? file : null);
    }

    static void enqueueBitmap(ExecutorService cancellable,
            NativeApiClient client, String url, String sourceSession,
            String downloadSession) {
        PersonaCatalogReads.Session guard = new PersonaCatalogReads.Session(client,
                sourceSession);
        // The epoch is compared when the task finally runs, not when it is queued. A read that
        // waited past an epoch change is skipped, and its download session is finished with null
        // on the main thread. A rejected task gets the same null finish.
        submit(cancellable, () -> {
            if (guard.epoch != client.readEpoch())
                MAIN.post(() -> client.finishScopedBitmap(downloadSession, null));
            else client.runScopedBitmap(url, sourceSession, downloadSession);
        }, () -> client.finishScopedBitmap(downloadSession, null));
    }

    static NativeApiClient.BitmapCallback guardBitmap(NativeApiClient client,
            NativeApiClient.BitmapCallback callback, String sourceSession) {
        PersonaCatalogReads.Session guard = new PersonaCatalogReads.Session(client,
                sourceSession);
        return bitmap -> callback.onResult(guard.matches(client) ? bitmap : null);
    }

    static NativeApiClient.DrawableCallback guardDrawable(NativeApiClient client,
            NativeApiClient.DrawableCallback callback, String sourceSession) {
        PersonaCatalogReads.Session guard = new PersonaCatalogReads.Session(client,
                sourceSession);
        return drawable -> callback.onResult(guard.matches(client) ? drawable : null);
    }

    static void submitDrawable(Runnable read, NativeApiClient.DrawableCallback callback) {
        // submitAsset is the only one of these three that accepts a null callback.
        submit(BITMAPS, read, () -> callback.onResult(null));
    }

    static void submitAsset(Runnable read, NativeApiClient.FileCallback callback) {
        submit(ASSETS, read, () -> {
            if (callback != null) callback.onResult(null);
        });
    }

    static void submitFrame(Runnable read, NativeApiClient.BitmapCallback callback) {
        submit(FRAMES, read, () -> callback.onResult(null));
    }

    private static void submit(ExecutorService executor, Runnable read,
            Runnable reject) {
        // A rejected read reports failure through the reject action, posted to the main thread,
        // instead of throwing to the caller.
        try { executor.execute(read); }
        catch (RejectedExecutionException shutdown) { MAIN.post(reject); }
    }

    static void bitmap(NativeApiClient client, String asset,
            NativeApiClient.BitmapCallback callback, View target) {
        showBitmap(client, asset, callback, target, target);
    }

    static void reference(NativeApiClient client, String asset,
            NativeApiClient.BitmapCallback callback, View owner) {
        // The parent's visibility decides when the load starts, while the owner's attachment
        // decides whether the result is delivered; without a View parent nothing loads.
        if (owner.getParent() instanceof View) {
            showBitmap(client, asset, callback, (View) owner.getParent(), owner);
        }
    }

    private static void showBitmap(NativeApiClient client, String asset,
            NativeApiClient.BitmapCallback callback, View observed, View target) {
        if (observed == null || asset == null || asset.isEmpty()) return;
        // The session is captured now and checked again before loading and when the bitmap
        // arrives.
        PersonaCatalogReads.Session guard = new PersonaCatalogReads.Session(client);
        new Ticket(observed, true, done -> {
            // done must run on every path, including this early exit, or visibleMedia stays raised
            // and blocks other media tickets at the limit.
            if (!guard.matches(client)) { done.run(); return; }
            client.loadBitmapOn(asset, bitmap -> {
                // finally runs done even if the callback throws.
                try {
                    if (target.isAttachedToWindow() && guard.matches(client))
                        callback.onResult(bitmap);
                } finally { done.run(); }
            }, BITMAPS);
        }).watch();
    }

    static void drawable(NativeApiClient client, String path,
            NativeApiClient.DrawableCallback callback, View target) {
        if (target == null || path == null || path.isEmpty()) return;
        PersonaCatalogReads.Session guard = new PersonaCatalogReads.Session(client);
        new Ticket(target, true, done -> {
            if (!guard.matches(client)) { done.run(); return; }
            client.loadDrawable(path, drawable -> {
                try {
                    if (target.isAttachedToWindow() && guard.matches(client))
                        callback.onResult(drawable);
                } finally { done.run(); }
            });
        }).watch();
    }

    /**
     * Runs callback once, the first time target is attached and has a visible area. It is not
     * counted against the media limit.
     */
    static void once(View target, Runnable callback) {
        if (target != null) new Ticket(target, false, done -> callback.run()).watch();
    }

    private interface Start { void run(Runnable done); }

    /**
     * A single pending request tied to a view. watch registers for attach events, each attach
     * joins the root's Window, and a detach leaves it. fire is reached only from scan while the
     * ticket is pending, so it happens at most once; afterwards the ticket leaves its window and
     * drops its listener.
     */
    private static final class Ticket implements View.OnAttachStateChangeListener {
        final View view;
        final boolean media;
        final Start start;
        Window waiting;
        boolean fired;

        Ticket(View view, boolean media, Start start) {
            this.view = view;
            this.media = media;
            this.start = start;
        }

        void watch() {
            view.addOnAttachStateChangeListener(this);
            // A view that is already attached gets no attach callback, so the attach path runs
            // directly.
            if (view.isAttachedToWindow()) onViewAttachedToWindow(view);
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            // Ignores attach events after firing or while the ticket is already queued in a
            // window.
            if (fired || waiting != null) return;
            View root = v.getRootView();
            WeakReference<Window> ref = WINDOWS.get(root);
            // Reuses the root's Window while it is still reachable; otherwise a new one replaces
            // the cleared weak entry.
            waiting = ref != null ? ref.get() : null;
            if (waiting == null) {
                waiting = new Window(root);
                WINDOWS.put(root, new WeakReference<>(waiting));
            }
            waiting.add(this);
        }

        /**
         * The ticket keeps its attach listener after a detach, so attaching again queues it again.
         */
        @Override
        public void onViewDetachedFromWindow(View v) { remove(); }

        void remove() {
            if (waiting != null) {
                waiting.remove(this);
                waiting = null;
            }
        }

        void fire() {
            fired = true;
            remove();
            view.removeOnAttachStateChangeListener(this);
            // The count rises before start runs, so scans in the meantime see the slot as taken.
            // done lowers it and asks every live window to rescan, because the freed slot may let
            // a waiting media ticket start. Non-media tickets get a no-op done and never touch the
            // count.
            if (media) {
                visibleMedia++;
                start.run(() -> {
                    visibleMedia--;
                    for (WeakReference<Window> ref : new ArrayList<>(WINDOWS.values())) {
                        Window window = ref.get();
                        if (window != null) window.schedule();
                    }
                });
            } else start.run(() -> {});
        }
    }

    /**
     * Holds ViewTreeObserver listeners only while it has pending tickets. The posted flag folds
     * any number of layout, scroll and pre-draw events into a single scan on the main looper.
     */
    private static final class Window
            implements ViewTreeObserver.OnGlobalLayoutListener,
            ViewTreeObserver.OnScrollChangedListener,
            ViewTreeObserver.OnPreDrawListener {
        final View root;
        final Rect rect = new Rect();
        final LinkedHashSet<Ticket> pending = new LinkedHashSet<>();
        final Runnable scan = this::scan;
        ViewTreeObserver tree;
        boolean posted;
        /**
         * Starts as GONE so that the first VISIBLE value seen in onPreDraw schedules a scan.
         */
        int visibility = View.GONE;

        Window(View root) { this.root = root; }

        void add(Ticket ticket) {
            pending.add(ticket);
            // A tree observer can stop being alive, so the listeners are registered on a fresh one
            // whenever the old one is null or dead.
            if (tree == null || !tree.isAlive()) {
                tree = root.getViewTreeObserver();
                tree.addOnGlobalLayoutListener(this);
                tree.addOnScrollChangedListener(this);
                tree.addOnPreDrawListener(this);
            }
            schedule();
        }

        void remove(Ticket ticket) {
            pending.remove(ticket);
            // Listeners stay while any ticket is pending; the last removal unregisters them and
            // cancels a queued scan.
            if (!pending.isEmpty()) return;
            if (tree != null && tree.isAlive()) {
                tree.removeOnGlobalLayoutListener(this);
                tree.removeOnScrollChangedListener(this);
                tree.removeOnPreDrawListener(this);
            }
            tree = null;
            MAIN.removeCallbacks(scan);
            posted = false;
        }

        void schedule() {
            if (!posted && !pending.isEmpty()) {
                posted = true;
                MAIN.post(scan);
            }
        }

        void scan() {
            // Cleared first so that events arriving after this point can post another scan.
            posted = false;
            visibility = root.getWindowVisibility();
            // An invisible window fires nothing; onPreDraw schedules again once it turns visible.
            if (visibility != View.VISIBLE) return;
            // Iterates over a copy because fire removes tickets from pending, and the contains
            // check skips tickets that left after the copy was taken. For example, with
            // visibleMedia at 1, the first media ticket in view fires and raises it to 2; later
            // media tickets in this pass wait, while non-media ones can still fire.
            for (Ticket ticket : new ArrayList<>(pending)) {
                View view = ticket.view;
                if (pending.contains(ticket)
                        && (!ticket.media || visibleMedia < MAX_VISIBLE_MEDIA)
                        && view.isAttachedToWindow() && view.isShown()
                        && view.getGlobalVisibleRect(rect))
                    ticket.fire();
            }
        }

        @Override
        public void onGlobalLayout() { schedule(); }

        @Override
        public void onScrollChanged() { schedule(); }

        @Override
        public boolean onPreDraw() {
            // Pre-draw catches visibility changes that cause no layout or scroll; returning true
            // never cancels drawing.
            int next = root.getWindowVisibility();
            if (visibility != next) {
                visibility = next;
                if (visibility == View.VISIBLE) schedule();
            }
            return true;
        }
    }
}
