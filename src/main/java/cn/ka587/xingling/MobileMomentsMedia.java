/*
 * Turns moment image URLs into bitmaps through three layers: a memory cache, a disk cache under
 * the app cache dir, and a network fetch, all keyed by a digest of the account storage id plus the
 * absolute URL. load answers memory hits at once and queues concurrent requests for one key in
 * PENDING. A single task on a three-thread pool then reads the disk or fetches. Its result is
 * posted to the main thread, cached, and delivered only to waiters whose identity is still
 * current. fetch follows redirects by hand and sends session credentials only to three known
 * origins. Other hosts must resolve to public addresses. Thumbnail ties one ImageView to one
 * request and offers tap-to-retry on failure.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class MobileMomentsMedia {
    private static final ExecutorService WORK = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * In-flight requests by cache key. Both load and the posted completion touch this map without
     * a lock, so load must be called on the main thread.
     */
    private static final Map<String, ArrayList<Client>> PENDING = new HashMap<>();
    /**
     * Sized in bytes. One 1680x1680 ARGB_8888 bitmap is 1680*1680*4 = 11,289,600 bytes, so only
     * one full-size image fits beside smaller ones.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
            16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Disk budget for cached .img files is 96 MiB, a .part file older than one hour counts as
     * stale, and one download is capped at 12 MiB.
     */
    private static final long MAX_DISK = 96L * 1024L * 1024L;
    private static final long TEMP_AGE = 60L * 60L * 1000L;
    private static final int MAX_FILE = 12 * 1024 * 1024;

    private static final class Client {
        final NativeApiClient api;
        final MobilePluginUi.Identity identity;
        final NativeApiClient.BitmapCallback callback;

        Client(
                NativeApiClient api,
                MobilePluginUi.Identity identity,
                NativeApiClient.BitmapCallback callback
        ) {
            this.api = api;
            this.identity = identity;
            this.callback = callback;
        }
    }

    /**
     * decode halves the sample size until the longer side is at most this many pixels.
     */
    private static final int MAX_EDGE = 1_680;

    /**
     * Uses the per-image version, falling back to media_revision. The version is added as a v
     * query parameter, so a new revision yields a new URL and therefore a new cache key. Versions
     * longer than 128 chars are ignored.
     */
    static String versioned(String url, JSONObject item, String imageName) {
        JSONObject versions = item.optJSONObject("image_versions");
        String version = versions == null ? "" : versions.optString(imageName, "");
        if (version.isEmpty()) version = item.optString("media_revision", "");
        if (version.isEmpty() || version.length() > 128) return url;
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("v", version)
                .build()
                .toString();
    }

    static void bind(
            ImageView image,
            NativeApiClient api,
            String url,
            NativeApiClient.BitmapCallback callback
    ) {
        Thumbnail thumbnail = new Thumbnail(image, api, url, callback);
        // The tag is set before loading so that onLoaded can tell whether the view has since been
        // bound to another thumbnail.
        image.setTag(thumbnail);
        thumbnail.load();
    }

    /**
     * Walks the view tree depth-first and calls load on every Thumbnail tag. load itself skips
     * thumbnails that are already loaded or in flight.
     */
    static void retryMissing(View root) {
        Object tag = root.getTag();
        if (tag instanceof Thumbnail) ((Thumbnail) tag).load();
        if (!(root instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) root;
        for (int index = 0; index < group.getChildCount(); index++) {
            retryMissing(group.getChildAt(index));
        }
    }

    static void load(
            NativeApiClient api,
            String url,
            NativeApiClient.BitmapCallback callback
    ) {
        load(api.accountAvatarContext(), api, url, callback);
    }

    static void load(
            Context context,
            NativeApiClient api,
            String url,
            NativeApiClient.BitmapCallback callback
    ) {
        // Invalid input is answered synchronously with null.
        if (context == null || url == null || url.trim().isEmpty()) {
            callback.onResult(null);
            return;
        }
        Context appContext = context.getApplicationContext();
        MobilePluginUi.Identity identity =
                new MobilePluginUi.Identity(appContext, api);
        if (identity.storage.isEmpty()) {
            callback.onResult(null);
            return;
        }
        String absolute = api.mediaAbsolute(url);
        // The storage id is part of the key, so two accounts never share a cached bitmap.
        String key = MobilePluginUi.digest(identity.storage + "\n" + absolute);
        Bitmap cached = MEMORY.get(key);
        if (cached != null) {
            // If the identity is stale, the cached bitmap is dropped and the callback is never
            // invoked.
            if (identity.current(appContext, api)) callback.onResult(cached);
            return;
        }
        Client client = new Client(api, identity, callback);
        ArrayList<Client> waiting = PENDING.get(key);
        // Joins a request already in flight; only the first caller for a key starts work.
        if (waiting != null) {
            waiting.add(client);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(client);
        PENDING.put(key, waiting);
        WORK.execute(() -> {
            Bitmap decoded;
            try {
                decoded = read(appContext, api, identity, absolute, key);
            } catch (IOException | RuntimeException ignored) {
                decoded = null;
            }
            Bitmap bitmap = decoded;
            MAIN.post(() -> {
                // The entry is removed before delivery, so a later load for the same key after a
                // failure starts a fresh attempt.
                ArrayList<Client> ready = PENDING.remove(key);
                if (bitmap != null) MEMORY.put(key, bitmap);
                if (ready == null) return;
                for (Client item : ready) {
                    if (item.identity.current(appContext, item.api)) {
                        item.callback.onResult(bitmap);
                    }
                }
            });
        });
    }

    /**
     * A bounds-only pass rejects undecodable files (width below 1) and images over 20,000 px on a
     * side or over 100 megapixels before any pixels are allocated. Example: for 4000x3000 the
     * sample size goes 1 (4000), then 2 (2000), then 4 (1000 ≤ 1680), giving a 1000x750 bitmap.
     */
    private static Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || bounds.outWidth > 20_000 || bounds.outHeight > 20_000
                || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize
                > MAX_EDGE) {
            options.inSampleSize *= 2;
        }
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static Bitmap read(
            Context context,
            NativeApiClient api,
            MobilePluginUi.Identity identity,
            String url,
            String key
    ) throws IOException {
        File dir = new File(context.getCacheDir(), "moments-media-v3");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // The file is named after the key digest, so the memory and disk layers share one
        // identity.
        File file = new File(dir, key + ".img");
        if (file.isFile()) {
            Bitmap cached = decode(file);
            if (cached != null) {
                // Touching the file marks it recently used for prune, which evicts by modification
                // time.
                file.setLastModified(System.currentTimeMillis());
                return cached;
            }
            // An unreadable cached file is deleted and then fetched again.
            file.delete();
        }
        // Once the account has changed, no network request is made.
        if (!identity.current(context, api)) return null;
        // Downloads into a unique temp file that is renamed only after a successful decode, so a
        // partial body never becomes a cache entry. The finally block removes the temp file on
        // every other path.
        File work = File.createTempFile("moment-", ".part", dir);
        try {
            fetch(api, identity, url, work);
            Bitmap decoded = decode(work);
            if (decoded != null && work.renameTo(file)) prune(dir, file);
            return decoded;
        } finally {
            work.delete();
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * The origin matches on host (case-insensitive), scheme and effective port. A null host never
     * matches.
     */
    private static boolean origin(URI left, URI right) {
        return left.getHost() != null && right.getHost() != null
                && left.getHost().equalsIgnoreCase(right.getHost())
                && left.getScheme().equalsIgnoreCase(right.getScheme())
                && port(left) == port(right);
    }

    /**
     * The host must contain a dot, and every resolved address must be public. One loopback,
     * wildcard, link-local, site-local or multicast address rejects the whole host.
     */
    private static void publicHost(String host) throws IOException {
        if (host == null || host.indexOf('.') < 0) {
            throw new IOException("Invalid media host");
        }
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || address.isMulticastAddress()) {
                throw new IOException("Invalid media host");
            }
        }
    }

    private static void fetch(
            NativeApiClient api,
            MobilePluginUi.Identity identity,
            String url,
            File destination
    ) throws IOException {
        // These are the only origins that receive the session. Every other host is fetched without
        // credentials.
        URI audio = URI.create(api.chatAudioMedia());
        URI accountOrigin = URI.create(identity.origin);
        URI importOrigin = URI.create(api.personaImportOrigin());
        URI current = URI.create(url);
        // Allows up to four requests. A redirect from the fourth ends the loop and throws.
        for (int redirect = 0; redirect < 4; redirect += 1) {
            // Each hop is checked again, so a redirect cannot switch to plain HTTP or add user
            // info.
            if (current.getHost() == null || current.getRawUserInfo() != null
                    || !"https".equalsIgnoreCase(current.getScheme())) {
                throw new IOException("HTTPS media required");
            }
            boolean first = origin(current, audio);
            boolean authenticated = first
                    || origin(current, accountOrigin)
                    || origin(current, importOrigin);
            HttpURLConnection connection;
            if (authenticated) {
                // The identity is checked again before each hop that carries the session.
                if (!identity.current(api.accountAvatarContext(), api)) {
                    throw new IOException("Session changed");
                }
                connection = api.openAccountAvatar(
                        current.toString(),
                        identity.session);
            } else {
                publicHost(current.getHost());
                connection = (HttpURLConnection) current.toURL().openConnection();
                connection.setRequestProperty("Accept", "image/avif,image/webp,image/*");
            }
            try {
                // Redirects are not followed automatically, so each target passes through the
                // origin and host checks above.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(7_000);
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String target = connection.getHeaderField("Location");
                    if (target == null || target.length() > 8_192) {
                        throw new IOException("Invalid media redirect");
                    }
                    // A relative Location is resolved against the current URI.
                    current = current.resolve(target);
                    continue;
                }
                if (status < 200 || status >= 300
                        || connection.getContentLengthLong() > MAX_FILE) {
                    throw new IOException("Unavailable media");
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[16_384];
                    long total = 0;
                    // The 16 s deadline covers the whole body; the 7 s read timeout only covers
                    // each single read.
                    long deadline = SystemClock.elapsedRealtime() + 16_000L;
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        if (total > MAX_FILE
                                || SystemClock.elapsedRealtime() > deadline) {
                            throw new IOException("Media limit exceeded");
                        }
                        output.write(buffer, 0, count);
                    }
                    // An empty body is an error, so no zero-byte temp file is ever decoded.
                    if (total == 0) throw new IOException("Empty media");
                    return;
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many media redirects");
    }

    /**
     * Synchronized because up to three workers may prune at once. It sums the sizes of the .img
     * files and deletes stale .part files. If the total is over 96 MiB, it deletes .img files
     * oldest first by modification time, never keep, until the total is back within budget.
     */
    private static synchronized void prune(File dir, File keep) {
        File[] files = dir.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        long total = 0;
        for (File file : files) {
            if (file.getName().endsWith(".img")) total += file.length();
            else if (file.getName().endsWith(".part")
                    && now - file.lastModified() > TEMP_AGE) {
                file.delete();
            }
        }
        if (total <= MAX_DISK) return;
        Arrays.sort(files, (left, right) -> Long.compare(
                left.lastModified(),
                right.lastModified()));
        for (File file : files) {
            if (file.equals(keep) || !file.getName().endsWith(".img")) continue;
            long size = file.length();
            if (file.delete()) total -= size;
            if (total <= MAX_DISK) return;
        }
    }

    private static final class Thumbnail {
        final ImageView view;
        final NativeApiClient api;
        final String url;
        final NativeApiClient.BitmapCallback ready;
        final MobilePluginUi.Identity account;
        /**
         * Both flags are read and written on the main thread. loading blocks duplicate requests,
         * and loaded stops retries after success.
         */
        boolean loaded;
        boolean loading;

        Thumbnail(
                ImageView image,
                NativeApiClient source,
                String link, NativeApiClient.BitmapCallback callback
        ) {
            view = image;
            api = source;
            url = link;
            ready = callback;
            // The account is captured at bind time. If it changes, the thumbnail stops loading and
            // ignores results.
            account = new MobilePluginUi.Identity(image.getContext(), source);
        }

        void load() {
            // Does nothing while a request is in flight, after success, or after an account
            // change, which makes repeated retryMissing calls harmless.
            if (loading || loaded || !account.current(view.getContext(), api)) return;
            loading = true;
            view.setContentDescription("正在加载朋友圈图片");
            MobileMomentsMedia.load(view.getContext(), api, url, this::onLoaded);
        }

        private void onLoaded(Bitmap bitmap) {
            loading = false;
            // Drops the result if the view has been rebound or the account has changed. loading is
            // still cleared first.
            if (view.getTag() != this
                    || !account.current(view.getContext(), api)) return;
            loaded = bitmap != null;
            if (loaded) {
                ready.onResult(bitmap);
            } else {
                view.setContentDescription("图片未加载，点按重试");
                // On failure the image becomes a tap target that calls load again.
                NativeUi.clickable(view, this::load);
            }
        }
    }
}
