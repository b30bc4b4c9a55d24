/*
 * Loads images from creator-studio routes as downsampled bitmaps on background threads and
 * delivers them to listeners on the main looper. read rejects bad routes, serves hits from a
 * byte-sized LRU cache, or joins or starts a Flight keyed by target size and path. fetch streams
 * the response into a temporary file under size and time limits, then decodes bounds and a
 * power-of-two sample. A change of api client or credential stops every flight and empties the
 * cache.
 */
package cn.ka587.xingling;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

final class NativeOutfitImageReads {
    interface Listener { void loaded(Bitmap bitmap); }
    interface Ticket { void cancel(Listener listener); }

    /**
     * 20 << 20 is 20,971,520 bytes; it caps both the declared content length and the bytes
     * actually copied.
     */
    private static final long MAX_BYTES = 20L << 20;

    /**
     * matches() must cover the whole path: a role id with no leading zero or a persona id of 1 to
     * 180 characters, at least one further segment, and an optional query with no fragment,
     * whitespace or backslash.
     */
    private static final Pattern ROUTE = Pattern.compile(
            "/api/creator-studio/(?:roles/[1-9][0-9]*|personas/[A-Za-z0-9_-]{1,180})(?:/[A-Za-z0-9_-]+)+(?:[?][^#\\s\\\\]*)?"
    );
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two downloads run at once and up to 24 wait; beyond that execute throws
     * RejectedExecutionException and read reports null.
     */
    private static final ThreadPoolExecutor IMAGES = new ThreadPoolExecutor(2, 2, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(24), run -> new Thread(run, "xingling-outfit-image"));
    /**
     * Capacity is 8 MiB of bitmap allocation, so one 1024×1024 ARGB_8888 bitmap (4 MiB) fills half
     * of it.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 << 20) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getAllocationByteCount(); }
    };
    /**
     * Uses the same keys as CACHE, so concurrent requests for one image share a single download.
     */
    private static final Map<String, Flight> FLIGHTS = new HashMap<>();
    private static NativeApiClient client;
    private static String credential;

    static {
        IMAGES.allowCoreThreadTimeOut(true);
    }

    static Ticket read(NativeAuthorStudio studio, String claim, String path,
                       int targetPixels, Listener listener) {
        // Stopped flights drop their listeners without calling them, and evicting the cache keeps
        // bitmaps loaded under another client or claim from being reused.
        if (client != studio.api || !Objects.equals(credential, claim)) {
            for (Flight flight : FLIGHTS.values()) flight.stop();
            FLIGHTS.clear();
            CACHE.evictAll();
            client = studio.api;
            credential = claim;
        }
        // Even a rejected path is answered by a posted callback, so the listener never runs before
        // read returns.
        if (path == null || path.length() > 1600 || !ROUTE.matcher(path).matches()) {
            return post(listener, null);
        }
        // For example "512:/api/creator-studio/roles/7/poster" is cached apart from the same path
        // at 256.
        String key = targetPixels + ":" + path;
        Bitmap bitmap = CACHE.get(key);
        if (bitmap != null) return post(listener, bitmap);
        Flight flight = FLIGHTS.get(key);
        if (flight != null) {
            flight.listeners.add(listener);
            return flight;
        }
        File cacheDir = studio.context.getCacheDir();
        Flight started = new Flight(key);
        started.listeners.add(listener);
        started.task = new FutureTask<>(() -> {
            Bitmap image = fetch(studio.api, claim, path, cacheDir, targetPixels);
            if (!Thread.currentThread().isInterrupted()) {
                MAIN.post(() -> started.finish(image));
            }
            return null;
        });
        // Registered before execute, because finish ignores a flight that is no longer in FLIGHTS.
        FLIGHTS.put(key, started);
        try {
            IMAGES.execute(started.task);
            return started;
        } catch (RejectedExecutionException failed) {
            FLIGHTS.remove(key);
            started.stop();
            return post(listener, null);
        }
    }

    private static Ticket post(Listener listener, Bitmap bitmap) {
        Runnable run = () -> listener.loaded(bitmap);
        MAIN.post(run);
        // The returned ticket only withdraws the pending post; its listener argument is unused.
        return ignored -> MAIN.removeCallbacks(run);
    }

    private static Bitmap fetch(NativeApiClient client, String creatorKey, String route,
                                File cacheDir, int targetPixels) {
        HttpURLConnection connection = null;
        File temporaryFile = null;
        try {
            // The 24-second deadline bounds the whole copy, while the read timeout bounds each
            // single read; passing the deadline returns null.
            long deadline = SystemClock.elapsedRealtime() + 24000;
            connection = (HttpURLConnection) NativePersonaMedia.call(client, "openMedia",
                    new Class[]{String.class, String.class, String.class},
                    client.absolute(route), "GET", creatorKey);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(7500);
            // Redirects are disabled, so a 3xx response fails here; an unknown length (-1) passes
            // and is capped during the copy.
            if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > MAX_BYTES) return null;
            String type = connection.getContentType();
            if (type != null && !(type.startsWith("image/") || type.startsWith("application/octet-stream"))) return null;
            temporaryFile = File.createTempFile("outfit-poster-", ".load", cacheDir);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporaryFile)) {
                byte[] buffer = new byte[32 << 10];
                long copied = 0;
                while (!Thread.currentThread().isInterrupted()
                        && SystemClock.elapsedRealtime() <= deadline) {
                    int length = input.read(buffer);
                    if (length < 0) {
                        if (Thread.currentThread().isInterrupted()) return null;
                        // Decode bounds before pixels so untrusted dimensions are rejected cheaply.
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(temporaryFile.getAbsolutePath(), bounds);
                        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                                || (long) Math.max(bounds.outWidth, bounds.outHeight) > 32000) return null;
                        long largestSide = Math.max(bounds.outWidth, bounds.outHeight);
                        int sample = 1;
                        while (largestSide > (long) targetPixels * sample) sample *= 2;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sample;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        return BitmapFactory.decodeFile(temporaryFile.getAbsolutePath(), options);
                    }
                    copied += length;
                    // The exception is caught below and yields null, and finally still deletes the
                    // partial file.
                    if (copied > MAX_BYTES) throw new IOException("outfit poster exceeds limit");
                    output.write(buffer, 0, length);
                }
                return null;
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
            if (temporaryFile != null) temporaryFile.delete();
        }
    }

    /**
     * The same Flight is the ticket for every listener that started or joined it.
     */
    private static final class Flight implements Ticket {
        final String key;
        final ArrayList<Listener> listeners = new ArrayList<>();
        FutureTask<?> task;
        Flight(String key) { this.key = key; }
        @Override public void cancel(Listener listener) {
            listeners.remove(listener);
            // The download stops only when its last listener leaves and this flight is still the
            // registered one.
            if (!listeners.isEmpty() || FLIGHTS.get(key) != this) return;
            FLIGHTS.remove(key);
            stop();
        }
        void stop() {
            listeners.clear();
            task.cancel(true);
            // remove takes a task that has not started out of the executor queue.
            IMAGES.remove(task);
        }
        /**
         * Runs on the main looper; a null result is not cached, so a later read retries the
         * download.
         */
        void finish(Bitmap bitmap) {
            if (FLIGHTS.get(key) != this) return;
            FLIGHTS.remove(key);
            if (bitmap != null) CACHE.put(key, bitmap);
            for (Listener listener : listeners) listener.loaded(bitmap);
            listeners.clear();
        }
    }
}
