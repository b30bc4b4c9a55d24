/*
 * Keeps a local copy of a worldbook draft that is being edited, as JSON checkpoint files grouped
 * by account and named by draft id and revision. `track` replaces one shared static `Pending`
 * snapshot and reschedules `FLUSH` on the main looper, so bursts of edits become one write. A
 * snapshot for a different screen, scope or key is written at once, and pausing the owning
 * activity also forces a write. `saved`/`acknowledge` delete the file after a cloud save, and
 * `offerLeave`/`retain` ask before leaving and then write immediately. File work runs in
 * submission order on the single `DISK` thread, and every result is posted back to the main
 * looper.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorldbookDraftCheckpoint {
    /**
     * Size cap in bytes, checked on the serialized bytes before writing and on both the file
     * length and the bytes read when loading.
     */
    private static final int MAX_BYTES = 4_000_000;
    /**
     * Each change pushes the flush to now + 450 ms, but never past 1800 ms after the first
     * unflushed change. With edits every 300 ms from t=0, the change at t=1500 schedules min(1950,
     * 1800) = 1800.
     */
    private static final int DELAY_MS = 450;
    private static final int MAX_DELAY_MS = 1800;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread, so a delete queued after a write of the same file runs after it, and reads see
     * earlier writes.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor();
    /**
     * A single shared instance, so `removeCallbacks` can cancel whatever flush is scheduled.
     */
    private static final Runnable FLUSH = WorldbookDraftCheckpoint::flush;
    private static Pending pending;
    /**
     * Static, so the lifecycle listener is registered at most once while this class stays loaded.
     */
    private static boolean listening;

    private WorldbookDraftCheckpoint() { }

    /**
     * Allows 1 to 64 characters with no dot, so `list` can split a file name such as
     * "tale-1.3.json" at its last dot before ".json".
     */
    static boolean validId(String id) {
        return id != null && id.matches("[a-z0-9][a-z0-9_-]{0,63}");
    }

    /**
     * The creation must have a positive account, still be the screen's current creation (same
     * reference) and share the screen's session.
     */
    private static boolean matches(NativeStoryWorld.Screen s, HomeWorldbookShelf.Creation c) {
        return c != null && c.account > 0L && s.homeShelfCreation == c
                && WorldbookNativeUi.sameSession(s.api, c.session);
    }

    static void changed(HomeWorkingDrafts.State w, NativeStoryWorld.Screen s, JSONObject d,
            ArrayList<JSONObject> nodes, long account) {
        HomeWorldbookShelf.Creation c = s.homeShelfCreation;
        if (w != null && matches(s, c) && c.account == account) {
            // The supplier re-runs `matches` at flush time, so a snapshot whose screen has since
            // switched creations is dropped unwritten.
            track(s, c, () -> matches(s, c), account, w.id, w.revision, d, nodes);
        }
    }

    static void track(NativeStoryWorld.Screen s, Object scope, BooleanSupplier valid,
            long account, String id, int rev, JSONObject d, ArrayList<JSONObject> nodes) {
        if (!valid.getAsBoolean() || account <= 0L || !validId(id) || rev < 0) return;
        // The older snapshot is flushed before being replaced, so edits from another draft or
        // screen are not lost.
        if (pending != null && (pending.screen != s || pending.scope != scope
                || !pending.key(account, id, rev))) flush();
        long now = SystemClock.uptimeMillis();
        // `first` carries over while snapshots keep replacing one another, which is what enforces
        // `MAX_DELAY_MS`.
        long first = pending == null ? now : pending.first;
        // `d` and `nodes` are held by reference and serialized only in `write`, so edits made to
        // them before the flush end up in the checkpoint.
        pending = new Pending(s, scope, valid, account, id, rev, d, nodes, first);
        MAIN.removeCallbacks(FLUSH);
        // `postAtTime` uses the uptime clock, the same clock as `now` and `first`.
        MAIN.postAtTime(FLUSH, Math.min(now + DELAY_MS, first + MAX_DELAY_MS));
        if (!listening) {
            listening = true;
            // The listener is registered on the application so that it receives pause events for
            // any activity.
            s.a.getApplication().registerActivityLifecycleCallbacks(new PauseListener());
        }
    }

    private static void flush() {
        Pending p = pending;
        // `pending` is cleared before writing, so a `track` that arrives during the write starts a
        // fresh debounce run.
        pending = null;
        MAIN.removeCallbacks(FLUSH);
        if (p == null || !p.valid.getAsBoolean()) return;
        // The screen generation is captured now, so the failure message appears only if the same
        // screen generation is still shown and not busy when the write result arrives.
        int generation = p.screen.stamp;
        p.write(ok -> {
            if (!ok && p.valid.getAsBoolean() && p.screen.current(generation)
                    && !p.screen.busy) {
                p.screen.error("本机草稿无法更新。当前输入还在，请尝试手动保存草稿。");
            }
        });
    }

    /**
     * Drops an unwritten snapshot for this key so that a later debounced write cannot recreate a
     * file that is being deleted or rewritten.
     */
    private static void cancel(long account, String id, int rev) {
        if (pending != null && pending.key(account, id, rev)) {
            pending = null;
            MAIN.removeCallbacks(FLUSH);
        }
    }

    static void saved(HomeWorkingDrafts.State w, NativeStoryWorld.Screen s, long account) {
        HomeWorldbookShelf.Creation c = s.homeShelfCreation;
        if (w == null || !matches(s, c) || c.account != account) return;
        acknowledge(s, () -> matches(s, c), account, w.id, w.revision);
    }

    /**
     * Deletes the local checkpoint for this revision and shows an error only if the file remains
     * and the screen is unchanged.
     */
    static void acknowledge(NativeStoryWorld.Screen s, BooleanSupplier valid,
            long account, String id, int rev) {
        int generation = s.stamp;
        delete(s.a, account, id, rev, ok -> {
            if (!ok && valid.getAsBoolean() && s.current(generation) && !s.busy) {
                s.error("已保存到云端。旧的本机副本未能移除，可从草稿列表删除。");
            }
        });
    }

    static boolean offerLeave(HomeWorkingDrafts.State w, NativeStoryWorld.Screen s,
            JSONObject d, ArrayList<JSONObject> nodes, long account, Runnable leave) {
        HomeWorldbookShelf.Creation c = s.homeShelfCreation;
        // Returns false without prompting when there is no matching creation for this account.
        if (w == null || !matches(s, c) || account != c.account) return false;
        return retain(s, c, () -> matches(s, c), account, w.id, w.revision, d, nodes,
                leave, false);
    }

    /**
     * Returns true once the confirmation dialog is shown. On confirm, the view is frozen, the
     * snapshot is written directly (not debounced), and `leave` runs only if the write succeeded.
     * `protectImport` adds a second sentence to the dialog body.
     */
    static boolean retain(NativeStoryWorld.Screen s, Object scope, BooleanSupplier valid,
            long account, String id, int rev, JSONObject d, ArrayList<JSONObject> nodes,
            Runnable leave, boolean protectImport) {
        if (!valid.getAsBoolean() || !validId(id) || rev < 0) return false;
        int generation = s.stamp;
        String body = protectImport
                ? "未同步的世界书修改会保存在本机，可到「我的世界书 → 世界书草稿」继续编辑。"
                + "未导入的小说原文和拆分进度不会保存。"
                : "未同步的世界书修改会保存在本机，可到「我的世界书 → 世界书草稿」继续编辑。";
        s.confirm("离开编辑页面？", body, "保留并离开", () -> {
            // Re-checked on confirm because the dialog can be answered after the screen or
            // creation has changed.
            if (!valid.getAsBoolean() || !s.current(generation) || s.busy) return;
            cancel(account, id, rev);
            s.busy = true;
            ArrayList<View> frozen = new ArrayList<>();
            // The views collected in `frozen` are re-enabled once the write reports back.
            HomeChapterAuthor.freeze(s.root, frozen);
            new Pending(s, scope, valid, account, id, rev, d, nodes, 0).write(ok -> {
                if (!s.current(generation)) return;
                s.busy = false;
                for (View view : frozen) view.setEnabled(true);
                if (!valid.getAsBoolean()) {
                    // If the creation stopped matching while writing, the screen closes instead of
                    // leaving.
                    s.close();
                } else if (ok) {
                    leave.run();
                } else {
                    s.error("无法保留本机草稿。当前输入还在，请尝试手动保存草稿。");
                }
            });
        });
        return true;
    }

    /**
     * One subdirectory per account, e.g. account 42 gives worldbook-working-v1/42 under the
     * no-backup files directory.
     */
    private static File directory(Context context, long account) {
        return new File(new File(context.getNoBackupFilesDir(), "worldbook-working-v1"),
                Long.toString(account));
    }

    /**
     * Id "tale-1" at revision 3 gives "tale-1.3.json".
     */
    private static File file(File directory, String id, int rev) {
        return new File(directory, id + "." + rev + ".json");
    }

    private static void complete(Consumer<Boolean> consumer, boolean ok) {
        // Consumers are always called on the main looper, even when the call fails before reaching
        // the disk thread.
        MAIN.post(() -> consumer.accept(ok));
    }

    static void delete(Context context, long account, String id, int rev,
            Consumer<Boolean> consumer) {
        if (account <= 0L || rev < 0 || !validId(id)) {
            complete(consumer, false);
            return;
        }
        cancel(account, id, rev);
        Context app = context.getApplicationContext();
        DISK.execute(() -> {
            File target = file(directory(app, account), id, rev);
            // Success means that none of the target, its ".bak" file or its ".new" file remains.
            new AtomicFile(target).delete();
            complete(consumer, !target.exists()
                    && !new File(target.getPath() + ".bak").exists()
                    && !new File(target.getPath() + ".new").exists());
        });
    }

    private static JSONObject read(File file, int rev) throws IOException, JSONException {
        // The length is checked before reading so an oversized file is not loaded, then checked
        // again on the bytes actually read.
        if (file.length() > MAX_BYTES) throw new IOException("checkpoint exceeds limit");
        byte[] bytes = new AtomicFile(file).readFully();
        if (bytes.length > MAX_BYTES) throw new IOException("checkpoint exceeds limit");
        JSONObject checkpoint = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // The revision stored inside the file must match the one in its name, and a "draft" object
        // must be present.
        if (rev < 0 || checkpoint.optInt("revision", -1) != rev
                || checkpoint.optJSONObject("draft") == null) {
            throw new IOException("invalid working draft");
        }
        return checkpoint;
    }

    static void list(Context context, long account, Consumer<ArrayList<Entry>> consumer) {
        Context app = context.getApplicationContext();
        DISK.execute(() -> {
            ArrayList<Entry> out = new ArrayList<>();
            if (account > 0L) {
                File directory = directory(app, account);
                File[] files = directory.listFiles((dir, name) -> name.endsWith(".json"));
                for (File file : files == null ? new File[0] : files) {
                    try {
                        String name = file.getName();
                        // `end` is the index of ".json"; for "tale-1.3.json" the last dot before
                        // it gives id "tale-1" and revision text "3". `dot <= 0` skips names with
                        // no dot or an empty id.
                        int end = name.length() - 5;
                        int dot = name.lastIndexOf('.', end - 1);
                        if (dot <= 0) continue;
                        String id = name.substring(0, dot);
                        if (!validId(id)) continue;
                        int rev = Integer.parseInt(name.substring(dot + 1, end));
                        // Rebuilding the name rejects non-canonical revisions such as
                        // "tale-1.03.json", which would otherwise parse as 3.
                        if (!name.equals(file(directory, id, rev).getName())) continue;
                        JSONObject checkpoint = read(file, rev);
                        out.add(new Entry(id, rev, checkpoint, checkpoint.getJSONObject("draft")));
                    } catch (IOException | JSONException | NumberFormatException ignored) {
                        // A damaged checkpoint is skipped; the others are still listed.
                    }
                }
                // Newest first by stored time (a missing time reads as 0 and sorts last), with
                // ties ordered by id and then revision.
                out.sort(Comparator.comparingLong((Entry entry) -> entry.time).reversed()
                        .thenComparing(entry -> entry.id).thenComparingInt(entry -> entry.revision));
            }
            MAIN.post(() -> consumer.accept(out));
        });
    }

    static void open(Context context, long account, String id, int rev,
            Consumer<JSONObject> consumer) {
        Context app = context.getApplicationContext();
        DISK.execute(() -> {
            JSONObject out = null;
            // Invalid arguments skip the read and deliver null.
            if (account > 0L && rev >= 0 && validId(id)) {
                try {
                    out = read(file(directory(app, account), id, rev), rev);
                } catch (IOException | JSONException ignored) {
                    // An unreadable or invalid checkpoint yields null.
                }
            }
            JSONObject result = out;
            MAIN.post(() -> consumer.accept(result));
        });
    }

    private static boolean store(Context context, long account, String id, int rev, byte[] bytes) {
        AtomicFile atomic = new AtomicFile(file(directory(context, account), id, rev));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(bytes);
            atomic.finishWrite(output);
            // Cleared after `finishWrite` so that a failure during the read-back does not call
            // `failWrite` on a stream that has already been finished.
            output = null;
            // Read the file back to confirm the bytes were written.
            return Arrays.equals(bytes, atomic.readFully());
        } catch (IOException ignored) {
            if (output != null) atomic.failWrite(output);
            return false;
        }
    }

    /**
     * One listed checkpoint. The title is trimmed and is empty when the draft has none; the time
     * is the epoch milliseconds at which it was written, or 0 if absent.
     */
    static final class Entry {
        final String id;
        final int revision;
        final String title;
        final long time;

        Entry(String id, int revision, JSONObject checkpoint, JSONObject draft) {
            this.id = id;
            this.revision = revision;
            this.title = draft.optString("title").trim();
            this.time = checkpoint.optLong("time");
        }
    }

    private static final class PauseListener implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityPaused(Activity activity) {
            // Flushes only when the paused activity owns the pending snapshot.
            if (pending != null && pending.screen.a == activity) flush();
        }

        @Override public void onActivityCreated(Activity a, Bundle s) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle s) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    private static final class Pending {
        final NativeStoryWorld.Screen screen;
        final Object scope;
        final BooleanSupplier valid;
        final long account;
        final String id;
        final int revision;
        final JSONObject book;
        final ArrayList<JSONObject> chapters;
        /**
         * Uptime of the first change in the debounce run; `retain` passes 0 because it is never
         * scheduled.
         */
        final long first;

        Pending(NativeStoryWorld.Screen screen, Object scope, BooleanSupplier valid, long account,
                String id, int revision, JSONObject book, ArrayList<JSONObject> chapters,
                long first) {
            this.screen = screen;
            this.scope = scope;
            this.valid = valid;
            this.account = account;
            this.id = id;
            this.revision = revision;
            this.book = book;
            this.chapters = chapters;
            this.first = first;
        }

        boolean key(long account, String id, int revision) {
            return this.account == account && this.revision == revision && this.id.equals(id);
        }

        /**
         * Copies every top-level key of `book` except "nodes" into a new object and sets "nodes"
         * from `chapters`, so `book` is not modified. Serialization runs on the calling thread;
         * only the file write goes to `DISK`.
         */
        void write(Consumer<Boolean> consumer) {
            byte[] bytes;
            try {
                JSONObject nextBook = new JSONObject();
                Iterator<String> keys = book.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!"nodes".equals(key)) nextBook.put(key, book.opt(key));
                }
                nextBook.put("nodes", new JSONArray(chapters));
                // The {revision, time, draft} shape here is what `read` validates.
                JSONObject checkpoint = new JSONObject()
                        .put("revision", revision)
                        .put("time", System.currentTimeMillis())
                        .put("draft", nextBook);
                bytes = checkpoint.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException ignored) {
                complete(consumer, false);
                return;
            }
            if (bytes.length > MAX_BYTES || revision < 0 || !validId(id)) {
                complete(consumer, false);
                return;
            }
            Context app = screen.a.getApplicationContext();
            DISK.execute(() -> complete(consumer, store(app, account, id, revision, bytes)));
        }
    }
}
