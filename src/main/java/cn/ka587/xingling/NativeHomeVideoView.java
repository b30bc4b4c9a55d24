/*
 * Plays a silent, looping local video file into a TextureView that is scaled to fill the view, and
 * reports the first frame or a failure through callbacks. Each play first calls stopPlayback,
 * which bumps generation, and every async callback captures the generation and the TextureView it
 * was created for, so current() discards events from older sessions. The first-frame callback
 * waits until the decoder has signalled rendering start and the texture has produced a frame with
 * a nonzero timestamp. A 9-second timeout, surface destruction, detaching from the window or a
 * player error all go through fail, which stops playback and runs the failure callback at most
 * once.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

final class NativeHomeVideoView extends FrameLayout {
    private File pendingFile;
    private Runnable firstFrameTimeout;
    private Runnable playbackFailed;
    private Runnable renderingStarted;
    private TextureView textureView;
    private MediaPlayer player;
    /**
     * Session counter incremented by every stopPlayback; callbacks holding an older value are
     * ignored.
     */
    private long generation;
    private boolean decoderRendering;
    private long updatedTimestamp;
    private long shownFrameTimestamp;
    private int videoWidth;
    private int videoHeight;

    NativeHomeVideoView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * The ticket changes after each stop or play, so callers can tell sessions apart.
     */
    String playbackTicket() {
        return Long.toString(generation);
    }

    /**
     * A missing file runs onFailure synchronously, and the view stays GONE from the stopPlayback
     * call.
     */
    void play(File file, Runnable onFirstFrame, Runnable onFailure) {
        stopPlayback();
        // Captured after stopPlayback has already bumped generation, so it identifies this new
        // session.
        long ticket = generation;
        if (file == null || !file.isFile()) {
            if (onFailure != null) onFailure.run();
            return;
        }
        pendingFile = file;
        renderingStarted = onFirstFrame;
        playbackFailed = onFailure;
        TextureView view = new TextureView(getContext());
        textureView = view;
        view.setOpaque(false);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                prepare(ticket, view, surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (current(ticket, view)) centerCrop(view);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release its SurfaceTexture itself.
                if (current(ticket, view)) fail(ticket);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Only frames before the first reveal count, and a zero timestamp is not treated
                // as a real frame.
                if (!current(ticket, view) || player == null || shownFrameTimestamp != 0L) return;
                long frameTimestamp = surface.getTimestamp();
                if (frameTimestamp == 0L) return;
                updatedTimestamp = frameTimestamp;
                revealIfReady();
            }
        });
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(VISIBLE);
        // If no frame has been shown within 9000 ms, the session fails.
        firstFrameTimeout = () -> {
            if (shownFrameTimestamp == 0L) fail(ticket);
        };
        postDelayed(firstFrameTimeout, 9000L);
    }

    /**
     * generation is bumped first so any queued callback sees a stale ticket. The old view's
     * listener is detached before removal so its callbacks no longer arrive, and all frame and
     * size state is reset for the next play.
     */
    void stopPlayback() {
        generation++;
        clearTimeout();
        pendingFile = null;
        playbackFailed = null;
        renderingStarted = null;
        MediaPlayer old = player;
        player = null;
        if (old != null) old.release();
        TextureView oldView = textureView;
        textureView = null;
        if (oldView != null) {
            oldView.setSurfaceTextureListener(null);
            removeView(oldView);
        }
        decoderRendering = false;
        updatedTimestamp = 0L;
        shownFrameTimestamp = 0L;
        videoWidth = 0;
        videoHeight = 0;
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching while a file is pending counts as a failure, so the caller's failure callback
        // still runs.
        if (pendingFile != null) fail(generation);
        super.onDetachedFromWindow();
    }

    private boolean current(long ticket, TextureView expected) {
        return ticket == generation && expected == textureView && pendingFile != null;
    }

    private void prepare(long ticket, TextureView expected, SurfaceTexture texture) {
        // The player != null guard stops a second player from being built if the surface becomes
        // available again.
        if (!current(ticket, expected) || player != null) return;
        Surface surface = null;
        try {
            player = new MediaPlayer();
            surface = new Surface(texture);
            player.setSurface(surface);
            player.setDataSource(pendingFile.getAbsolutePath());
            player.setLooping(true);
            player.setVolume(0f, 0f);
            player.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
                if (mediaPlayer != player || !current(ticket, expected)) return;
                videoWidth = width;
                videoHeight = height;
                centerCrop(expected);
            });
            player.setOnPreparedListener(mediaPlayer -> {
                if (mediaPlayer != player || !current(ticket, expected)) return;
                videoWidth = mediaPlayer.getVideoWidth();
                videoHeight = mediaPlayer.getVideoHeight();
                centerCrop(expected);
                try {
                    mediaPlayer.start();
                } catch (RuntimeException ignored) {
                    fail(ticket);
                }
            });
            player.setOnInfoListener((mediaPlayer, what, ignored) -> {
                if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                        || mediaPlayer != player || !current(ticket, expected)) {
                    return false;
                }
                decoderRendering = true;
                revealIfReady();
                return true;
            });
            player.setOnErrorListener((mediaPlayer, ignored, ignoredExtra) -> {
                if (mediaPlayer == player && current(ticket, expected)) fail(ticket);
                return true;
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException ignored) {
            fail(ticket);
        } finally {
            // Only this local Surface wrapper is released here, after it has been handed to the
            // player.
            if (surface != null) surface.release();
        }
    }

    /**
     * The TextureView stretches the video to the view, and this matrix restores the aspect ratio
     * while cropping the overflow. For a 1080x1920 view and 1920x1080 video, fitX is 0.5625 and
     * fitY is 1.778, so x is scaled by 3.16 and y by 1 around the view center.
     */
    private void centerCrop(TextureView view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        float fitX = width / (float) videoWidth;
        float fitY = height / (float) videoHeight;
        float scale = Math.max(fitX, fitY);
        Matrix matrix = new Matrix();
        matrix.setScale(scale / fitX, scale / fitY, width / 2f, height / 2f);
        view.setTransform(matrix);
    }

    private void revealIfReady() {
        // Both signals are required, and setting shownFrameTimestamp makes the reveal happen only
        // once per session.
        if (!decoderRendering || updatedTimestamp == 0L || shownFrameTimestamp != 0L) return;
        shownFrameTimestamp = updatedTimestamp;
        clearTimeout();
        long ticket = generation;
        // The callback is deferred and the ticket checked again, because playback may stop before
        // the posted runnable runs.
        post(() -> {
            if (ticket != generation || shownFrameTimestamp == 0L) return;
            Runnable onFirstFrame = renderingStarted;
            renderingStarted = null;
            if (onFirstFrame != null) onFirstFrame.run();
        });
    }

    /**
     * The failure callback is read before stopPlayback clears it, then run after the cleanup.
     */
    private void fail(long ticket) {
        if (ticket != generation || pendingFile == null) return;
        Runnable onFailure = playbackFailed;
        stopPlayback();
        if (onFailure != null) onFailure.run();
    }

    private void clearTimeout() {
        if (firstFrameTimeout != null) removeCallbacks(firstFrameTimeout);
        firstFrameTimeout = null;
    }
}
