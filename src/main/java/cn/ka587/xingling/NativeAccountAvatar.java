/*
 * Keeps one avatar state for the signed-in account, keyed by a SHA-256 of the normalized origin
 * and the session's subject. It paints that state into bound ImageViews and an overlay callback,
 * and refreshes it from a disk cache and the network. bind and overlay get the State, paint the
 * best cached record at once, then call refresh. The first primary refresh reads both cache files
 * on the DISK thread, publishes on the main thread, then starts downloads on NETWORK; results come
 * back through MAIN, replace the record, are written by store and repainted. Jobs recheck that
 * they are the latest and that the identity is unchanged before and after work, so results from a
 * replaced job or another account are dropped.
 */
package cn.ka587.xingling;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

import org.json.JSONObject;

/**
 * Owns the account-scoped, disk-backed avatar consumed by native screens.
 */
final class NativeAccountAvatar {
    /**
     * select treats exactly this value and its "?v=" variants as primary requests, and
     * safeFallback refuses them as community sources.
     */
    static final String PATH = "/api/profile/avatar";

    /**
     * read rejects any file whose first int differs, so a different value here makes every
     * existing cache file a miss.
     */
    private static final int FORMAT = 0x584C4101; // Cache file header: source, etag, then PNG image.
    /**
     * 8 << 20 is 8,388,608 bytes; it caps the declared Content-Length, the streamed body and the
     * image bytes read back from disk.
     */
    private static final int MAX_DOWNLOAD = 8 << 20;
    /**
     * Longest edge kept in memory and on disk; decode scales anything larger down to it.
     */
    private static final int SIDE = 512;
    /**
     * prune keeps at most this many cache files; the oldest by modification time beyond it are
     * deleted.
     */
    private static final int RECORD_LIMIT = 12;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so cache reads, writes and prunes run one at a time in submit order.
     */
    private static final ExecutorService DISK = Executors.newSingleThreadExecutor();
    /**
     * Two workers let a primary and a fallback download run at the same time.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(2);
    /**
     * Weak keys let discarded views be collected without an unbind; each Target holds the defaults
     * its view is reset to.
     */
    private static final WeakHashMap<ImageView, Target> TARGETS = new WeakHashMap<>();
    /**
     * Volatile because worker threads compare a job's state with it in latest().
     */
    private static volatile State active;
    /**
     * Written on the main thread by onLoginRequired; while true, acquire and displayNameScope
     * return null.
     */
    private static boolean loginRequired;

    private NativeAccountAvatar() {
    }

    /**
     * Returns the State's scope token for a later sameScope check, or null with no usable
     * identity. A Target is made only on a view's first bind, so the defaults it captures survive
     * re-binds; the refresh is throttled.
     */
    static Object bind(NativeApiClient api, ImageView view, View placeholder) {
        State state = acquire(api);
        if (state == null) return null;
        Target target = TARGETS.get(view);
        if (target == null) {
            target = new Target(view, placeholder);
            TARGETS.put(view, target);
        }
        target.paint(view, state.best());
        refresh(api, state, PATH, true, false);
        return state.scope;
    }

    /**
     * True only for the token of the still-active State whose key still matches the session;
     * current tears the State down on a mismatch.
     */
    static boolean sameScope(NativeApiClient api, Object scope) {
        State state = active;
        return state != null && state.scope == scope && current(state, api);
    }

    /**
     * Ignored unless the view was bound and the State is current. Exact PATH refreshes the primary
     * slot with throttling, "PATH?v=" forces a primary refresh that skips the throttle and the
     * ETag, and any other accepted URL fills the community slot.
     */
    static void select(NativeApiClient api, ImageView view, String source) {
        State state = active;
        if (state == null || !TARGETS.containsKey(view) || !current(state, api) || source == null) return;
        if (PATH.equals(source)) {
            refresh(api, state, PATH, true, false);
        } else if (source.startsWith(PATH + "?v=")) {
            refresh(api, state, source, true, true);
        } else if (safeFallback(source, api.personaImportOrigin())) {
            refresh(api, state, source, false, false);
        }
    }

    /**
     * Hops to the main thread because it touches State. The new Overlay replaces any earlier one,
     * so only the latest callback gets updates. Empty is sent here only when the primary job has
     * finished with nothing to show; otherwise beginNetwork sends it later.
     */
    static void overlay(NativeApiClient api, NativeApiClient.DrawableCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> overlay(api, callback));
            return;
        }
        State state = acquire(api);
        if (state == null) {
            callback.onResult(null);
            return;
        }
        Overlay overlay = new Overlay(callback, api);
        state.overlay = overlay;
        overlay.publish(state.best());
        refresh(api, state, PATH, true, false);
        if (!state.account.running && state.best() == null) {
            overlay.empty();
        }
    }

    static void onLoginRequired(boolean required) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> onLoginRequired(required));
            return;
        }
        loginRequired = required;
        if (required) {
            // clearActive restores bound views and empties the overlay before the display name is
            // reset.
            clearActive();
            NativeAccountDisplayName.reset();
        }
    }

    /**
     * Reuses the active State when its key matches; otherwise a fresh State starts with
     * loadedLocal false, so its first primary refresh reads the disk cache before downloading.
     */
    private static State acquire(NativeApiClient api) {
        Identity identity = loginRequired ? null : identity(api);
        State state = active;
        if (identity != null && state != null && state.key.equals(identity.key)) return state;
        clearActive();
        if (identity == null) return null;
        File directory = new File(api.accountAvatarContext().getCacheDir(), "account-avatars-v1");
        state = new State(identity, directory);
        active = state;
        return state;
    }

    /**
     * The identity is recomputed from the client's origin and cookies on each call, so a logout or
     * account switch seen here resets every bound view.
     */
    private static boolean current(State state, NativeApiClient api) {
        if (state != active) return false;
        Identity identity = identity(api);
        if (identity != null && state.key.equals(identity.key)) return true;
        clearActive();
        return false;
    }

    /**
     * active is nulled first so in-flight jobs fail latest(); TARGETS is then emptied, so each
     * view must bind again.
     */
    private static void clearActive() {
        State old = active;
        active = null;
        for (ImageView view : TARGETS.keySet()) {
            if (view != null) TARGETS.get(view).reset(view);
        }
        TARGETS.clear();
        if (old != null && old.overlay != null) old.overlay.empty();
    }

    /**
     * With no record nothing is touched, so views keep what they show rather than being reset.
     */
    private static void publish(State state) {
        Record best = state.best();
        if (best == null) return;
        for (ImageView view : TARGETS.keySet()) {
            if (view != null) TARGETS.get(view).paint(view, best);
        }
        if (state.overlay != null) state.overlay.publish(best);
    }

    /**
     * The primary source is the literal "profile", a fallback's is the 64-hex digest of its path,
     * matching what read accepts. Without force, a job for the same source that is running or
     * started under 15 s ago is not repeated: a bind at 0 s and again at 10 s makes one request;
     * one at 16 s after completion makes another.
     */
    private static void refresh(NativeApiClient api, State state, String path,
                                boolean primary, boolean force) {
        String source = primary ? "profile" : digest(path);
        Job old = primary ? state.account : state.fallback;
        long now = SystemClock.elapsedRealtime();
        if (!force && old != null && old.source.equals(source)
                && (old.running || now - old.started < 15_000L)) {
            return;
        }
        // Installing the new job makes the old one fail latest(), so its later result is
        // discarded.
        Job job = new Job(state, api, path, source, primary, force);
        if (primary) {
            state.account = job;
        } else {
            state.fallback = job;
        }
        // Before the disk load, a fallback job is only stored in its slot; the primary load's
        // main-thread callback starts it.
        if (state.loadedLocal) {
            beginNetwork(job);
            return;
        }
        if (primary) {
            DISK.execute(() -> {
                Record newestProfile = read(state, true);
                Record newestCommunity = read(state, false);
                MAIN.post(() -> {
                    // A replaced or out-of-scope primary job drops its disk results here.
                    if (!job.valid()) return;
                    state.loadedLocal = true;
                    // Records set earlier by a network result are not overwritten by the older
                    // disk copies.
                    if (state.primary == null) state.primary = newestProfile;
                    if (state.community == null) state.community = newestCommunity;
                    publish(state);
                    beginNetwork(job);
                    Job fallback = state.fallback;
                    if (fallback != null && fallback.valid()) beginNetwork(fallback);
                });
            });
        }
    }

    /**
     * An ETag is sent only when not forced and the stored record came from the same source; an
     * empty string means no If-None-Match header.
     */
    private static void beginNetwork(Job job) {
        Record current = job.primary ? job.state.primary : job.state.community;
        String etag = !job.force && current != null && job.source.equals(current.source)
                ? current.etag : "";
        NETWORK.execute(() -> {
            Record downloaded = download(job, etag);
            MAIN.post(() -> {
                // Results of replaced jobs or of a changed identity are dropped before running is
                // cleared.
                if (!job.valid()) return;
                job.running = false;
                State state = job.state;
                // A null result (304, any non-200, error or undecodable image) keeps the existing
                // record.
                if (downloaded != null) {
                    if (job.primary) {
                        state.primary = downloaded;
                    } else {
                        state.community = downloaded;
                    }
                    // The in-memory record is set first; store rechecks validity on the DISK
                    // thread before writing.
                    DISK.execute(() -> store(job, downloaded));
                    publish(state);
                }
                // When the primary attempt ends with nothing cached, the overlay is told to show
                // its empty state.
                if (job.primary && state.best() == null && state.overlay != null) {
                    state.overlay.empty();
                }
            });
        });
    }

    /**
     * Runs on a NETWORK thread and rechecks the identity before any request. The session cookie
     * goes with every primary request, and with a fallback only for a relative path or the same
     * origin; other hosts get an empty cookie string. An unknown length (-1) and a missing content
     * type pass here; readBounded still enforces the size limit.
     */
    private static Record download(Job job, String etag) {
        if (!job.validWorker()) return null;
        Identity identity = identity(job.api);
        if (identity == null || !job.state.key.equals(identity.key)) return null;
        HttpURLConnection connection = null;
        try {
            String cookie = job.primary || sameOrigin(job.path, job.api.personaImportOrigin())
                    ? identity.cookie : "";
            connection = job.api.openAccountAvatar(job.path, cookie);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(7000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            int length = connection.getContentLength();
            String type = connection.getContentType();
            if (length > MAX_DOWNLOAD || type != null && !type.startsWith("image/")
                    && !type.startsWith("application/octet-stream")) {
                return null;
            }
            byte[] bytes;
            try (InputStream input = connection.getInputStream()) {
                bytes = readBounded(input, MAX_DOWNLOAD);
            }
            Bitmap bitmap = decode(bytes);
            if (bitmap == null) return null;
            // An ETag over 512 chars or holding CR or LF becomes empty, so it is never sent back
            // as a header and stays within read's 512-char check.
            String returnedEtag = connection.getHeaderField("ETag");
            if (returnedEtag == null || returnedEtag.length() > 512
                    || returnedEtag.indexOf('\r') >= 0 || returnedEtag.indexOf('\n') >= 0) {
                returnedEtag = "";
            }
            return new Record(bitmap, job.source, returnedEtag);
        } catch (IOException | RuntimeException ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Layout is an int header, a UTF source, a UTF ETag, then image bytes to end of file. The
     * source must be "profile" for the primary file or 64 lowercase hex for the community file.
     * Any failure counts as a cache miss.
     */
    private static Record read(State state, boolean primary) {
        if (state != active) return null;
        File file = state.file(primary);
        try (DataInputStream input = new DataInputStream(
                new BufferedInputStream(new AtomicFile(file).openRead()))) {
            if (input.readInt() != FORMAT) return null;
            String source = input.readUTF();
            String etag = input.readUTF();
            boolean validSource = primary
                    ? "profile".equals(source) : source.matches("[0-9a-f]{64}");
            if (!validSource || etag.length() > 512) return null;
            byte[] bytes = readBounded(input, MAX_DOWNLOAD);
            Bitmap bitmap = decode(bytes);
            if (bitmap == null) return null;
            // Touching the file marks it as recently used, so prune removes it last.
            file.setLastModified(System.currentTimeMillis());
            return new Record(bitmap, source, etag);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * validWorker is checked before writing and again just before finishWrite, so a session change
     * mid-write abandons the file; AtomicFile swaps the new content in only on finishWrite.
     */
    private static void store(Job job, Record record) {
        if (!job.validWorker()) return;
        AtomicFile atomicFile = new AtomicFile(job.state.file(job.primary));
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(FORMAT);
            data.writeUTF(record.source);
            data.writeUTF(record.etag);
            // PNG is lossless, so the quality argument of 100 has no effect.
            boolean encoded = record.bitmap.compress(Bitmap.CompressFormat.PNG, 100, data);
            data.flush();
            if (encoded && job.validWorker()) {
                atomicFile.finishWrite(output);
            } else {
                atomicFile.failWrite(output);
            }
        } catch (IOException | RuntimeException ignored) {
            if (output != null) atomicFile.failWrite(output);
            return;
        }
        // Pruning runs after both finishWrite and failWrite, but not after an exception.
        try {
            prune(job.state.directory);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Only names of 64 hex plus ".profile" or ".community" are counted. With 15 such files,
     * sorting oldest first deletes indexes 0 to 2 and keeps 12.
     */
    private static void prune(File directory) {
        File[] files = directory.listFiles((dir, name) ->
                name.matches("[0-9a-f]{64}\\.(profile|community)"));
        if (files == null || files.length <= RECORD_LIMIT) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int index = 0; index < files.length - RECORD_LIMIT; index++) {
            new AtomicFile(files[index]).delete();
        }
    }

    /**
     * Throws as soon as the total would pass max, so at most max bytes are buffered; with max
     * 8,388,608 a body of exactly that size passes and one more byte fails.
     */
    private static byte[] readBounded(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int count = input.read(buffer);
            if (count == -1) return output.toByteArray();
            if (output.size() + count > max) throw new IOException("Avatar data exceeds local limit");
            output.write(buffer, 0, count);
        }
    }

    /**
     * A bounds-only pass reads dimensions without pixels; zero, negative or over 32,768 px is
     * refused. inSampleSize doubles while largest/sample exceeds 1024: a 4000 px edge goes 1, 2,
     * 4, giving about 1000 px. That is then scaled to SIDE keeping aspect, 1000×750 becoming
     * 512×384; Math.max(1, …) keeps a 1000×1 image from getting height 0.
     */
    private static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int rawWidth = bounds.outWidth;
        int rawHeight = bounds.outHeight;
        int largest = Math.max(rawWidth, rawHeight);
        if (rawWidth <= 0 || rawHeight <= 0 || largest > 32_768) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (largest / options.inSampleSize > 1024) options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (decoded == null) return null;
        int sourceWidth = decoded.getWidth();
        int sourceHeight = decoded.getHeight();
        int sourceLargest = Math.max(sourceWidth, sourceHeight);
        if (sourceLargest <= SIDE) return decoded;
        int width = Math.max(1, sourceWidth * SIDE / sourceLargest);
        int height = Math.max(1, sourceHeight * SIDE / sourceLargest);
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        // createScaledBitmap can return the same object when sizes match, so the source is
        // recycled only when it differs.
        if (scaled != decoded) decoded.recycle();
        return scaled;
    }

    /**
     * Refuses values over 2048 chars, with backslashes, or protocol-relative. Relative paths pass
     * unless they are the primary endpoint or its query forms. Absolute URLs need a host, no user
     * info, and either https or the persona origin, which also lets that origin's http through.
     */
    private static boolean safeFallback(String value, String personaOrigin) {
        if (value.length() > 2048 || value.contains("\\") || value.startsWith("//")) return false;
        if (value.startsWith("/")) return !value.equals(PATH) && !value.startsWith(PATH + "?");
        try {
            URI uri = URI.create(value);
            return uri.getHost() != null && uri.getUserInfo() == null
                    && ("https".equalsIgnoreCase(uri.getScheme())
                    || sameOrigin(value, personaOrigin));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static boolean sameOrigin(String candidate, String origin) {
        if (candidate.startsWith("/") && !candidate.startsWith("//")) return true;
        try {
            URI left = URI.create(candidate);
            URI right = URI.create(origin);
            return left.getHost() != null && left.getHost().equalsIgnoreCase(right.getHost())
                    && left.getScheme() != null
                    && left.getScheme().equalsIgnoreCase(right.getScheme())
                    && port(left) == port(right);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * An explicit port wins; otherwise 443 for https and 80 for every other scheme.
     */
    private static int port(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort()
                : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * Exactly one xingling_session cookie is required; a second one rejects the identity. A
     * positive user_id from the token gives "account:<id>", so the key survives session renewal;
     * otherwise the session digest is the subject and a new session means a new key and cache.
     * Hashing the normalized origin in keeps one user's caches separate per server.
     */
    private static Identity identity(NativeApiClient api) {
        if (api == null) return null;
        try {
            String origin = api.personaImportOrigin();
            String cookies = api.personaImportSession();
            if (origin == null || cookies == null || cookies.length() > 32_768) return null;
            URI uri = URI.create(origin);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (host == null || !"https".equalsIgnoreCase(scheme)
                    && !"http".equalsIgnoreCase(scheme)) return null;
            String subject = null;
            String session = null;
            for (String item : cookies.split(";")) {
                String trimmed = item.trim();
                if (trimmed.startsWith("xingling_session=")) {
                    if (session != null) return null;
                    session = trimmed.substring("xingling_session=".length());
                }
            }
            if (session == null || session.length() < 24 || session.length() > 16_384
                    || "native-login-present".equals(session)) return null;
            long account = subject(session);
            if (account > 0) subject = "account:" + account;
            if (subject == null) subject = "opaque:" + digest(session);
            String origin16 = scheme.toLowerCase(Locale.ROOT) + "://"
                    + host.toLowerCase(Locale.ROOT) + ":" + port(uri);
            return new Identity(digest(origin16 + "\n" + subject), cookies);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A leading '.' marks the first segment as zlib-compressed. A separator and a later dot with a
     * non-empty middle are required: "abc.def.ghi" gives separator 3 and next dot 7 > 4, so "abc"
     * is decoded, while "abc..ghi" has next dot 4 and yields 0. The payload is capped at 64 KiB
     * and any failure yields 0.
     */
    private static long subject(String token) {
        int start = token.charAt(0) == '.' ? 1 : 0;
        int separator = token.indexOf('.', start);
        if (separator <= start || token.indexOf('.', separator + 1) <= separator + 1) return 0;
        try {
            byte[] raw = Base64.decode(token.substring(start, separator),
                    Base64.URL_SAFE | Base64.NO_WRAP);
            InputStream input = new ByteArrayInputStream(raw);
            if (start == 1) input = new InflaterInputStream(input);
            try (InputStream stream = input) {
                byte[] payload = readBounded(stream, 64 * 1024);
                JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                return claims.optLong("user_id", 0);
            }
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Lowercase hex SHA-256, 64 chars, matching the patterns in read and prune. The & 15 mask
     * undoes sign extension: byte 0xAB is -85, >> 4 gives -6, & 15 gives 10, written 'a'.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                output.append(Character.forDigit(item >> 4 & 15, 16))
                        .append(Character.forDigit(item & 15, 16));
            }
            return output.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Computes the same key as the avatar State without creating or clearing one.
     */
    static String displayNameScope(NativeApiClient api) {
        if (loginRequired) return null;
        Identity identity = identity(api);
        return identity == null ? null : identity.key;
    }

    /**
     * key is the 64-hex scope hash, also the cache file base name; cookie is the whole Cookie
     * header string.
     */
    private static final class Identity {
        final String key;
        final String cookie;

        Identity(String key, String cookie) {
            this.key = key;
            this.cookie = cookie;
        }
    }

    /**
     * Compared by reference in Target and Overlay to skip repeat paints; an empty etag means none
     * is known.
     */
    private static final class Record {
        final Bitmap bitmap;
        final String source;
        final String etag;

        Record(Bitmap bitmap, String source, String etag) {
            this.bitmap = bitmap;
            this.source = source;
            this.etag = etag;
        }
    }

    /**
     * scope is an identity token for sameScope. account and fallback are volatile because workers
     * read them; the other fields change on the main thread. best prefers the profile image over
     * the community one.
     */
    private static final class State {
        final Object scope = new Object();
        final String key;
        final File directory;
        volatile Job account;
        volatile Job fallback;
        Record primary;
        Record community;
        boolean loadedLocal;
        Overlay overlay;

        State(Identity identity, File directory) {
            this.key = identity.key;
            this.directory = directory;
        }

        Record best() {
            return primary != null ? primary : community;
        }

        File file(boolean primary) {
            return new File(directory, key + (primary ? ".profile" : ".community"));
        }
    }

    /**
     * defaultVisibility falls back to GONE when there is no placeholder.
     */
    private static final class Target {
        final WeakReference<View> placeholder;
        final Drawable defaultImage;
        final ImageView.ScaleType defaultScale;
        final int defaultVisibility;
        Record last;

        Target(ImageView view, View placeholder) {
            this.placeholder = new WeakReference<>(placeholder);
            defaultImage = view.getDrawable();
            defaultScale = view.getScaleType();
            defaultVisibility = placeholder != null ? placeholder.getVisibility() : View.GONE;
        }

        void paint(ImageView view, Record record) {
            if (record == null || last == record) return;
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(record.bitmap);
            View placeholderView = placeholder.get();
            if (placeholderView != null) placeholderView.setVisibility(View.GONE);
            last = record;
        }

        /**
         * A view never painted keeps its current look.
         */
        void reset(ImageView view) {
            if (last == null) return;
            view.setImageDrawable(defaultImage);
            view.setScaleType(defaultScale);
            View placeholderView = placeholder.get();
            if (placeholderView != null) placeholderView.setVisibility(defaultVisibility);
            last = null;
        }
    }

    /**
     * send swallows runtime exceptions from the callback, so one failing callback cannot interrupt
     * publishing or clearing.
     */
    private static final class Overlay {
        final NativeApiClient.DrawableCallback callback;
        final NativeApiClient api;
        Record last;

        Overlay(NativeApiClient.DrawableCallback callback, NativeApiClient api) {
            this.callback = callback;
            this.api = api;
        }

        void publish(Record record) {
            if (record == null || last == record) return;
            last = record;
            send(new BitmapDrawable(api.accountAvatarContext().getResources(), record.bitmap));
        }

        void empty() {
            last = null;
            send(null);
        }

        private void send(Drawable drawable) {
            try {
                callback.onResult(drawable);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * started feeds refresh's 15 s throttle; running is cleared on the main thread once a valid
     * result is handled.
     */
    private static final class Job {
        final State state;
        final NativeApiClient api;
        final String path;
        final String source;
        final boolean primary;
        final boolean force;
        final long started = SystemClock.elapsedRealtime();
        boolean running = true;

        Job(State state, NativeApiClient api, String path, String source,
            boolean primary, boolean force) {
            this.state = state;
            this.api = api;
            this.path = path;
            this.source = source;
            this.primary = primary;
            this.force = force;
        }

        /**
         * True while this job is still installed in its slot of the active State.
         */
        private boolean latest() {
            return state == active && (primary ? state.account : state.fallback) == this;
        }

        /**
         * Main-thread check; through current it may also clear the active State on an identity
         * mismatch.
         */
        boolean valid() {
            return latest() && current(state, api);
        }

        /**
         * Worker-thread check that never clears state; latest() runs again after the identity
         * check to catch a replacement that happened meanwhile.
         */
        boolean validWorker() {
            if (!latest()) return false;
            Identity identity = identity(api);
            return identity != null && state.key.equals(identity.key) && latest();
        }
    }
}
