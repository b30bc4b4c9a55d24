/*
 * Plays a muted, looping background clip on a TextureView, faded in after the first frame and
 * cropped to fill the view. Off the UI thread, a catalog is read from the server or the cache, and
 * pool() merges it with the story's uploaded backgrounds into portrait and landscape lists.
 * setState, setEnabled, next and the surface callbacks all funnel into sync(), which picks the
 * clip for the current orientation and index, tells the listener its label, and starts or stops
 * playback. Clip files come from MemoryBackgroundCache on a small worker pool, and results are
 * posted back to the view. A result is dropped when its Pending no longer matches the current job.
 * A clip that fails or does not render in time is marked unavailable and is skipped until the next
 * reset.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMemoryVideo implements TextureView.SurfaceTextureListener {
    interface Listener {
        void changed(String label, boolean nextEnabled);
    }

    private static final int CATALOG_VERSION = 1;
    private static final int CLIP_LIMIT = 50;
    private static final long MAX_BYTES = 50L * 1024L * 1024L;
    private static final int READY_TIMEOUT = 10_000;
    private static final String NAME = "[a-z0-9][a-z0-9_-]{2,63}";
    private static final String ROOT = "/static/assets/memory-story/builtin-videos/";
    private static final String UPLOAD = "/static/assets/memory-story/backgrounds/";
    /**
     * Two workers with an unbounded queue, whose idle threads time out after 20 seconds because of
     * allowCoreThreadTimeOut.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(
            2, 2, 20, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> new Thread(r, "memory-background"));

    static {
        WORK.allowCoreThreadTimeOut(true);
    }

    private final NativeApiClient api;
    private final TextureView texture;
    private final JSONObject story;
    private final Listener listener;
    /**
     * Sources that failed during this showing; it is cleared when the view becomes visible again
     * or is re-enabled.
     */
    private final Set<String> unavailable = new HashSet<>();
    private final MemoryBackgroundCache cache;
    private List<Clip> portrait = Collections.emptyList();
    private List<Clip> landscape = Collections.emptyList();
    private Pending catalogJob;
    private Pending videoJob;
    private Clip selected;
    private MediaPlayer player;
    private Surface surface;
    private Runnable timeout;
    private boolean enabled = true;
    private boolean visible;
    private boolean wide;
    private boolean reduced;
    /**
     * Once true, the catalog is never fetched again for this instance, even after hiding.
     */
    private boolean catalogReady;
    private int portraitIndex;
    private int landscapeIndex;
    private int videoWidth;
    private int videoHeight;
    private boolean closed;

    NativeMemoryVideo(Context context, NativeApiClient api, TextureView texture, JSONObject story, Listener listener) {
        this.api = api;
        this.texture = texture;
        this.story = story;
        this.listener = listener;
        this.cache = new MemoryBackgroundCache(context.getCacheDir());
        texture.setOpaque(false);
        texture.setAlpha(0f);
        texture.setSurfaceTextureListener(this);
    }

    private void loadCatalog() {
        // Runs only when playback could actually happen and no fetch is pending or already done.
        if (!visible || !enabled || reduced || catalogReady || catalogJob != null || closed) return;
        Pending pending = new Pending();
        catalogJob = pending;
        String url = api.absolute(ROOT + "manifest.json");
        pending.future = WORK.submit(() -> {
            JSONObject parsed;
            try {
                byte[] raw = cache.fetchCatalog(url, pending.job);
                parsed = parseCatalog(raw);
                try {
                    // Written only after parseCatalog accepted the bytes, so a catalog with the
                    // wrong version is never cached.
                    cache.saveCatalog(url, raw, pending.job);
                } catch (Exception ignored) {
                    // 编目缓存写入失败不影响本次已校验的列表。
                }
            } catch (Exception error) {
                // Falls back to the cached catalog; if that also fails, the empty object yields
                // empty pools and the plain starry background.
                try {
                    parsed = parseCatalog(cache.readCatalog(url, pending.job));
                } catch (Exception ignored) {
                    parsed = new JSONObject();
                }
            }
            JSONObject catalog = parsed;
            List<Clip> nextPortrait = pool(catalog, "portrait");
            List<Clip> nextLandscape = pool(catalog, "landscape");
            texture.post(() -> {
                // A cancelled or superseded fetch, or one finishing after hide or close, leaves
                // the state untouched; catalogReady is then still false, so a later loadCatalog
                // can retry.
                if (catalogJob != pending || closed || !visible) return;
                catalogJob = null;
                catalogReady = true;
                portrait = nextPortrait;
                landscape = nextLandscape;
                sync();
            });
        });
    }

    private static JSONObject parseCatalog(byte[] raw) throws Exception {
        JSONObject catalog = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if (catalog.optInt("version") != CATALOG_VERSION) {
            throw new IllegalArgumentException("Unknown background catalog");
        }
        return catalog;
    }

    /**
     * Built-in entries must match kind, a 64-hex sha256, a name ending with "-" plus the hash's
     * first 10 hex characters, a matching .webp poster and a valid size. For example,
     * "portrait/aurora-0123456789.mp4" with a hash starting "0123456789" gives the name
     * "aurora-0123456789".
     */
    private List<Clip> pool(JSONObject catalog, String kind) {
        List<Clip> out = new ArrayList<>();
        List<Clip> serverOut = new ArrayList<>();
        JSONArray values = catalog.optJSONArray(kind);
        if (values != null) {
            for (int index = 0; index < Math.min(CLIP_LIMIT, values.length()); index++) {
                JSONObject item = values.optJSONObject(index);
                if (item == null) continue;
                String video = item.optString("video");
                String poster = item.optString("poster");
                String hash = item.optString("sha256");
                long bytes = item.optLong("bytes", -1);
                if (!video.startsWith(kind + "/")
                        || !video.endsWith(".mp4")
                        || !hash.matches("[0-9a-f]{64}")) continue;
                String name = video.substring(kind.length() + 1, video.length() - 4);
                if (!name.matches(NAME)
                        || !name.endsWith("-" + hash.substring(0, 10))
                        || !poster.equals(kind + "/" + name + ".webp")
                        || !validSize(bytes)) continue;
                String label = item.optString("label", "云端星空");
                out.add(new Clip(
                        ROOT + video,
                        label.substring(0, Math.min(24, label.length())),
                        bytes,
                        hash));
            }
        }
        // Uploads need an entry in background_media_versions keyed by the exact path, with a
        // matching revision; the revision is appended as ?mv=, so a new revision yields a new
        // source string. These clips carry an empty hash.
        JSONObject durable = story.optJSONObject("background_media");
        JSONObject versions = story.optJSONObject("background_media_versions");
        JSONArray media = durable == null ? null : durable.optJSONArray(kind);
        String root = UPLOAD + ("landscape".equals(kind) ? "landscape/" : "");
        if (media != null && versions != null) {
            for (int index = 0; index < Math.min(CLIP_LIMIT, media.length()); index++) {
                String video = media.optString(index);
                if (!video.startsWith(root)
                        || !video.endsWith(".mp4")) continue;
                String name = video.substring(root.length(), video.length() - 4);
                if (!name.matches(NAME)) continue;
                JSONObject revision = versions.optJSONObject(video);
                if (revision == null) continue;
                String version = revision.optString("revision");
                long bytes = revision.optLong("bytes", -1);
                if (!validSize(bytes)
                        || !version.matches("[0-9a-f]{1,24}-[0-9a-f]{1,16}")) continue;
                (name.startsWith("custom-") ? out : serverOut).add(new Clip(
                        video + "?mv=" + version,
                        "服务器背景",
                        bytes,
                        ""));
            }
        }
        // Only the first builtIn entries (built-ins plus custom uploads) can be swapped to the
        // front. For example, with 3 such entries and 2 server ones, nextInt(3) picks index 0 to
        // 2. The other uploads can lead only when the front part is empty.
        int builtIn = out.size();
        out.addAll(serverOut);
        if (!out.isEmpty()) {
            Collections.swap(out, 0, new Random().nextInt(builtIn <= 0 ? out.size() : builtIn));
        }
        return out;
    }

    private static boolean validSize(long bytes) {
        return bytes >= 12 && bytes <= MAX_BYTES;
    }

    private List<Clip> current() {
        return wide ? landscape : portrait;
    }

    private Clip choice() {
        List<Clip> values = current();
        // The indices are valid only because next() wraps them modulo the current pool size.
        return values.isEmpty() ? null : values.get(wide ? landscapeIndex : portraitIndex);
    }

    void next() {
        // Needs at least two clips; the newly chosen clip is removed from unavailable so it gets
        // another try.
        if (closed || current().size() < 2) return;
        if (wide) landscapeIndex = (landscapeIndex + 1) % landscape.size();
        else portraitIndex = (portraitIndex + 1) % portrait.size();
        unavailable.remove(choice().source);
        sync();
    }

    void setEnabled(boolean value) {
        if (closed || enabled == value) return;
        enabled = value;
        if (value) {
            unavailable.clear();
            loadCatalog();
        } else if (catalogJob != null) {
            // Disabling cancels a pending catalog fetch, and sync() then stops any playback.
            catalogJob.cancel();
            catalogJob = null;
        }
        sync();
    }

    void setState(boolean nextVisible, boolean nextWide, boolean nextReduced) {
        if (closed) return;
        // Only a change from hidden to visible clears the failure set.
        boolean opened = nextVisible && !visible;
        visible = nextVisible;
        wide = nextWide;
        reduced = nextReduced;
        if (opened) unavailable.clear();
        if (!visible && catalogJob != null) {
            catalogJob.cancel();
            catalogJob = null;
        }
        if (visible) loadCatalog();
        sync();
    }

    private void sync() {
        Clip desired = !closed && visible && enabled && !reduced ? choice() : null;
        // The listener gets the desired clip's label before the availability filter, and "next" is
        // offered only when the pool holds more than one clip.
        listener.changed(desired == null ? "高清星空" : desired.label, desired != null && current().size() > 1);
        if (desired != null && (!texture.isAvailable() || unavailable.contains(desired.source))) desired = null;
        // Compares identity, so an unchanged choice keeps playing without a restart.
        if (desired == selected) return;
        stopPlayer();
        if (desired != null) resolve(desired);
    }

    private void resolve(Clip clip) {
        selected = clip;
        Pending pending = new Pending();
        videoJob = pending;
        String url = api.absolute(clip.source);
        pending.future = WORK.submit(() -> {
            File video = null;
            try {
                video = cache.clip(url, clip.bytes, clip.hash, pending.job);
            } catch (Exception ignored) {
                // 获取失败时由 fail 标记不可用，星空底色接管。
            }
            File ready = video;
            texture.post(() -> {
                // Drops the result if this job was replaced or cancelled, or if the view is now
                // hidden, closed or without a surface.
                if (videoJob != pending || selected != clip || !visible || closed || !texture.isAvailable())
                    return;
                videoJob = null;
                if (ready == null) fail(clip);
                else prepare(clip, ready);
            });
        });
    }

    private void prepare(Clip clip, File video) {
        videoWidth = 0;
        videoHeight = 0;
        try {
            SurfaceTexture value = texture.getSurfaceTexture();
            if (value == null) {
                stopPlayer();
                return;
            }
            surface = new Surface(value);
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setVolume(0f, 0f);
            player.setLooping(true);
            // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns,
            // so the stream can close here.
            try (FileInputStream input = new FileInputStream(video)) {
                player.setDataSource(input.getFD());
            }
            player.setOnVideoSizeChangedListener((mp, width, height) -> {
                // Callbacks from a player that has since been replaced or released are ignored.
                if (mp != player) return;
                videoWidth = width;
                videoHeight = height;
                crop();
            });
            player.setOnPreparedListener(mp -> {
                if (mp != player || selected != clip || !visible || closed) return;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                crop();
                try {
                    mp.start();
                } catch (RuntimeException error) {
                    fail(clip);
                }
            });
            player.setOnInfoListener((mp, information, extra) -> {
                if (mp == player
                        && visible && selected == clip
                        && information == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    clearTimeout();
                    // The view stays fully transparent until the first frame renders, then shows
                    // at 0.49 alpha.
                    texture.setAlpha(0.49f);
                }
                return false;
            });
            player.setOnErrorListener((mp, information, extra) -> {
                if (mp == player) fail(clip);
                // Returning true marks the error as handled, so no completion callback follows.
                return true;
            });
            // If no frame renders within READY_TIMEOUT ms, the clip is marked failed; only the
            // rendering-start event cancels this.
            timeout = () -> {
                if (selected == clip) fail(clip);
            };
            texture.postDelayed(timeout, READY_TIMEOUT);
            player.prepareAsync();
        } catch (Exception error) {
            fail(clip);
        }
    }

    /**
     * Does not call sync(), so the starry background stays until the next state change picks a
     * clip again.
     */
    private void fail(Clip clip) {
        unavailable.add(clip.source);
        stopPlayer();
    }

    /**
     * Center-crops the video to fill the view. For example, a 1080x1920 view showing a 1920x1080
     * video gives a scale of max(0.5625, 1.778) = 1.778, so x is scaled by 3.16 and y by 1.0
     * around the center. This undoes TextureView's default stretch.
     */
    private void crop() {
        int width = texture.getWidth();
        int height = texture.getHeight();
        if (width < 1 || height < 1 || videoWidth < 1 || videoHeight < 1) return;
        float scale = Math.max(width / (float) videoWidth, height / (float) videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale(
                videoWidth * scale / width,
                videoHeight * scale / height,
                width / 2f,
                height / 2f);
        texture.setTransform(matrix);
    }

    private void clearTimeout() {
        if (timeout != null) {
            texture.removeCallbacks(timeout);
            timeout = null;
        }
    }

    private void stopPlayer() {
        // Cancels any pending fetch first, so a late result cannot start a player after this.
        if (videoJob != null) {
            videoJob.cancel();
            videoJob = null;
        }
        clearTimeout();
        texture.setAlpha(0f);
        MediaPlayer value = player;
        player = null;
        selected = null;
        // The player is released before the Surface it draws into.
        if (value != null) value.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Final: every later call returns early because closed is set.
     */
    void close() {
        if (closed) return;
        closed = true;
        if (catalogJob != null) {
            catalogJob.cancel();
            catalogJob = null;
        }
        stopPlayer();
        texture.setSurfaceTextureListener(null);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        sync();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        crop();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        stopPlayer();
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    private static final class Clip {
        /**
         * The relative path plus any ?mv= revision; it is also the key in unavailable.
         */
        final String source;
        final String label;
        final long bytes;
        final String hash;

        Clip(String source, String label, long bytes, String hash) {
            this.source = source;
            this.label = label;
            this.bytes = bytes;
            this.hash = hash;
        }
    }

    /**
     * Pairs a cache job flag with its Future. cancel() flags the job, interrupts a running task,
     * and removes a queued one from WORK.
     */
    private static final class Pending {
        final MemoryBackgroundCache.Job job = new MemoryBackgroundCache.Job();
        Future<?> future;

        void cancel() {
            job.cancel();
            if (future != null) {
                future.cancel(true);
                if (future instanceof Runnable) WORK.remove((Runnable) future);
            }
        }
    }
}
