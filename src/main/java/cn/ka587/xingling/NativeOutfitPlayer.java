/*
 * Plays a muted video file to fill a FrameLayout and crossfades each new clip over the previous
 * one. play adds a Slot, a TextureView that owns its own MediaPlayer, as the pending slot at a
 * near-invisible alpha. Once the player reports that rendering has started and the texture has
 * updated, or a sampled pixel shows content, the slot fades in. It then becomes the visible slot
 * and the old one is disposed. A deadline fails the pending slot if no frame arrives in time.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

final class NativeOutfitPlayer {
    private static final long FADE_MS = 230L;
    private static final long MAX_FADE_STEP_MS = 48L;
    private static final long FIRST_FRAME_MS = 8_500L;
    private static final long COMPOSITOR_GRACE_MS = 4_000L;
    private static final long PRIME_DELAY_MS = 120L;
    private static final long PRIME_RETRY_MS = 280L;
    private static final int PRIME_ATTEMPTS = 3;
    /**
     * A small alpha above zero keeps the pending TextureView drawn, so it receives frames while
     * staying almost invisible.
     */
    private static final float WARMUP_ALPHA = 0.007843138F;
    private final FrameLayout stage;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Slot visible;
    private Slot pending;

    NativeOutfitPlayer(FrameLayout stage) {
        this.stage = stage;
    }

    /**
     * Replaces any clip still warming up. A missing file fails right away, and otherwise the
     * pending slot has 8.5 s to show a first frame.
     */
    void play(File file, boolean loop, Runnable start, Runnable complete, Runnable fail) {
        cancelPending();
        if (file == null || !file.isFile()) {
            fail.run();
            return;
        }
        Slot slot = new Slot(stage.getContext(), file, loop, start, complete, fail);
        pending = slot;
        slot.setAlpha(WARMUP_ALPHA);
        stage.addView(slot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ui.postDelayed(slot.deadline, FIRST_FRAME_MS);
    }

    private void cancelPending() {
        Slot old = pending;
        pending = null;
        if (old != null) old.dispose();
        if (visible != null) visible.setAlpha(1f);
    }

    /**
     * True only when the shown slot loops the same file and still has a decoder, so a caller can
     * skip restarting it.
     */
    boolean looping(File file) {
        return visible != null && visible.loop && visible.player != null
                && visible.file.equals(file);
    }

    void clear() {
        cancelPending();
        Slot old = visible;
        visible = null;
        if (old != null) old.dispose();
    }

    /**
     * Callbacks from slots that are neither pending nor visible are ignored. A failed pending slot
     * is removed. A failed visible slot keeps its view and only loses its decoder.
     */
    private void fail(Slot slot) {
        if (pending != slot && visible != slot) return;
        if (pending == slot) {
            pending = null;
            slot.dispose();
            if (visible != null) visible.setAlpha(1f);
        } else {
            slot.releaseDecoder();
        }
        slot.failed.run();
    }

    /**
     * Runs at most once per slot. It cancels the deadline and the pixel probe, then starts the
     * fade from the warm-up alpha.
     */
    private void firstFrame(Slot slot) {
        if (pending != slot || slot.rendered) return;
        slot.rendered = true;
        ui.removeCallbacks(slot.deadline);
        ui.removeCallbacks(slot.primeFrame);
        slot.setAlpha(WARMUP_ALPHA);
        slot.fadeTime = SystemClock.uptimeMillis();
        stage.postOnAnimation(slot.fadeFrame);
    }

    private void crossfade(Slot slot) {
        if (pending != slot || !slot.rendered) return;
        long now = SystemClock.uptimeMillis();
        // Each frame adds between 1 and 48 ms, so a 200 ms stall advances the fade by only 48 ms
        // and the 230 ms fade still spans at least five frames. Smoothstep eases it: a progress of
        // 0.25 gives an alpha of about 0.16.
        slot.fadeElapsed += Math.min(MAX_FADE_STEP_MS, Math.max(1, now - slot.fadeTime));
        slot.fadeTime = now;
        float progress = Math.min(1f, slot.fadeElapsed / (float) FADE_MS);
        slot.setAlpha(Math.max(WARMUP_ALPHA, progress * progress * (3f - 2f * progress)));
        if (progress < 1f) {
            stage.postOnAnimation(slot.fadeFrame);
            return;
        }
        Slot old = visible;
        pending = null;
        visible = slot;
        if (old != null) old.dispose();
        // The completion listener skips finished while this slot is still pending, so a clip that
        // ended during the fade reports it here.
        slot.started.run();
        if (visible == slot && slot.ended) slot.finished.run();
    }

    private final class Slot extends TextureView implements TextureView.SurfaceTextureListener {
        final File file;
        final boolean loop;
        final Runnable started;
        final Runnable finished;
        final Runnable failed;
        final Runnable deadline;
        final Runnable fadeFrame;
        final Runnable primeFrame;
        MediaPlayer player;
        Surface surface;
        int width;
        int height;
        long fadeElapsed;
        long fadeTime;
        boolean rendered;
        boolean renderedToSurface;
        boolean textureUpdated;
        boolean ended;
        boolean disposed;
        int primeAttempts;

        Slot(Context context, File source, boolean repeat, Runnable begin, Runnable end,
             Runnable error) {
            super(context);
            file = source;
            loop = repeat;
            started = begin;
            finished = end;
            failed = error;
            deadline = () -> fail(this);
            fadeFrame = () -> crossfade(this);
            primeFrame = this::primeTexture;
            setOpaque(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setSurfaceTextureListener(this);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
            // Only the current pending slot builds a player, so a slot replaced before its surface
            // arrived does nothing.
            if (disposed || pending != this) return;
            try {
                surface = new Surface(texture);
                MediaPlayer created = new MediaPlayer();
                player = created;
                created.setSurface(surface);
                created.setVolume(0f, 0f);
                created.setDataSource(file.getAbsolutePath());
                created.setLooping(loop);
                created.setOnVideoSizeChangedListener((mp, videoWidth, videoHeight) -> {
                    width = videoWidth;
                    height = videoHeight;
                    crop();
                });
                created.setOnInfoListener((mp, what, arg) -> {
                    if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) return false;
                    if (pending != this || renderedToSurface) return true;
                    renderedToSurface = true;
                    // Rendering start alone is not enough. If the texture has not updated yet, the
                    // deadline is pushed to 4 s, a redraw is requested and a pixel probe runs
                    // after 120 ms.
                    if (textureUpdated) {
                        firstFrame(this);
                    } else {
                        ui.removeCallbacks(deadline);
                        ui.postDelayed(deadline, COMPOSITOR_GRACE_MS);
                        postInvalidateOnAnimation();
                        ui.postDelayed(primeFrame, PRIME_DELAY_MS);
                    }
                    return true;
                });
                created.setOnPreparedListener(mp -> {
                    if (!disposed && pending == this) {
                        try {
                            mp.start();
                        } catch (RuntimeException e) {
                            fail(this);
                        }
                    }
                });
                created.setOnCompletionListener(mp -> {
                    ended = true;
                    // Completion is reported only for the shown slot when no newer clip is
                    // pending.
                    if (visible == this && pending == null) finished.run();
                });
                created.setOnErrorListener((mp, what, arg) -> {
                    fail(this);
                    return true;
                });
                created.prepareAsync();
            } catch (Exception error) {
                fail(this);
            }
        }

        /**
         * Copies the texture into a 2×2 bitmap and treats a non-transparent pixel as proof that a
         * frame arrived. The counter allows three reads, 280 ms apart. After that, the texture
         * update callback or the deadline decides.
         */
        private void primeTexture() {
            if (disposed || pending != this || rendered || !renderedToSurface
                    || !isAvailable()) return;
            Bitmap pixel = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            try {
                getBitmap(pixel);
                if (Color.alpha(pixel.getPixel(1, 1)) != 0) firstFrame(this);
            } catch (RuntimeException ignored) {
                // Reading the texture may fail; the attempt is repeated below.
            } finally {
                pixel.recycle();
            }
            if (pending != this || rendered) return;
            if (++primeAttempts < PRIME_ATTEMPTS) {
                postInvalidateOnAnimation();
                ui.postDelayed(primeFrame, PRIME_RETRY_MS);
            }
        }

        /**
         * TextureView stretches video to the view, so scaling the longer axis restores the aspect
         * ratio and crops around the centre. For example, 16:9 video in a 9:16 view gets scaleX ≈
         * 3.16 and scaleY 1.
         */
        private void crop() {
            if (width <= 0 || height <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
            float videoRatio = width / (float) height;
            float viewRatio = getWidth() / (float) getHeight();
            float scaleX = Math.max(1f, videoRatio / viewRatio);
            float scaleY = Math.max(1f, viewRatio / videoRatio);
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, getWidth() * .5f, getHeight() * .5f);
            setTransform(matrix);
        }

        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {
            crop();
        }

        @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            textureUpdated = true;
            if (renderedToSurface) firstFrame(this);
        }

        /**
         * Returning true lets the TextureView release the SurfaceTexture itself after the decoder
         * lets go.
         */
        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            releaseDecoder();
            return true;
        }

        /**
         * The fields are cleared before release, so looping() sees no player and a second call
         * does nothing.
         */
        void releaseDecoder() {
            MediaPlayer current = player;
            player = null;
            if (current != null) current.release();
            Surface currentSurface = surface;
            surface = null;
            if (currentSurface != null) currentSurface.release();
        }

        /**
         * Can be called more than once. Callbacks are removed from both ui and stage, because the
         * fade frames are posted on stage.
         */
        void dispose() {
            if (disposed) return;
            disposed = true;
            ui.removeCallbacks(deadline);
            ui.removeCallbacks(primeFrame);
            stage.removeCallbacks(fadeFrame);
            releaseDecoder();
            stage.removeView(this);
        }
    }
}
