/*
 * Plays a video file muted and looping on a TextureView, scaled so it fills the view and trims the
 * overflowing axis. play stores the file and callbacks and starts a MediaPlayer at once if the
 * surface exists; otherwise onSurfaceTextureAvailable starts it later. A generation counter,
 * bumped by play and stopPlayback, makes listeners of a replaced player ignore their events. When
 * a NativeRealtimeCall watches it, the view stays transparent until frames arrive and reports each
 * change in frame presence to that owner.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;

/** Renders a muted, looping video wallpaper with center-crop semantics. */
final class NativeBackgroundVideoView extends TextureView implements TextureView.SurfaceTextureListener {
  private MediaPlayer player;
  private File pendingFile;
  private Runnable renderingStarted;
  private Runnable playbackFailed;
  /**
   * Bumped by every play and stop; each player's listeners capture the value current when it
   * started.
   */
  private long generation;
  private int videoWidth;
  private int videoHeight;
  private NativeRealtimeCall callFrameOwner;
  private boolean callHasFrame;

  NativeBackgroundVideoView(final Context context) {
    super(context);
    setSurfaceTextureListener(this);
    setOpaque(false);
  }

  void play(
      final File videoFile, final Runnable onRendering, final Runnable onFailure) {
    // Bumped before the old player is released, so that player's late events already count as
    // stale.
    final long playbackGeneration = ++generation;
    releasePlayer();
    pendingFile = videoFile;
    renderingStarted = onRendering;
    playbackFailed = onFailure;
    videoWidth = 0;
    videoHeight = 0;
    setVisibility(VISIBLE);
    if (isAvailable() && player == null) preparePlayback(playbackGeneration);
  }

  void stopPlayback() {
    generation++;
    pendingFile = null;
    renderingStarted = null;
    playbackFailed = null;
    releasePlayer();
    setVisibility(GONE);
  }

  private void preparePlayback(final long playbackGeneration) {
    if (player != null) return;
    final File videoFile = pendingFile;
    final SurfaceTexture surfaceTexture = getSurfaceTexture();
    // A missing file or surface texture, or a superseded generation, goes to fail, which itself
    // does nothing for a superseded generation.
    if (videoFile == null || !videoFile.isFile() || surfaceTexture == null
        || playbackGeneration != generation) {
      fail(playbackGeneration);
      return;
    }
    player = new MediaPlayer();
    final Surface surface = new Surface(surfaceTexture);
    try {
      player.setSurface(surface);
      surface.release();
      player.setDataSource(videoFile.getAbsolutePath());
      player.setLooping(true);
      player.setVolume(0, 0);
      player.setOnVideoSizeChangedListener((media, width, height) -> {
        if (playbackGeneration != generation || media != player) return;
        videoWidth = width;
        videoHeight = height;
        applyCenterCrop();
      });
      player.setOnInfoListener((media, what, extra) -> {
        // Only the first rendering start of the current player runs onRendering, and clearing the
        // field keeps it to one call.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
            && playbackGeneration == generation && media == player) {
          setCallFrame(true);
          final Runnable callback = renderingStarted;
          renderingStarted = null;
          if (callback != null) callback.run();
          return true;
        }
        return false;
      });
      player.setOnErrorListener((media, what, extra) -> {
        fail(playbackGeneration);
        return true;
      });
      // Playback starts only after the asynchronous prepare, once the size is known and the crop
      // is applied.
      player.setOnPreparedListener(media -> {
        if (playbackGeneration != generation || media != player) return;
        videoWidth = media.getVideoWidth();
        videoHeight = media.getVideoHeight();
        applyCenterCrop();
        media.start();
      });
      player.prepareAsync();
    } catch (final Exception error) {
      surface.release();
      fail(playbackGeneration);
    }
  }

  private void fail(final long playbackGeneration) {
    if (playbackGeneration != generation) return;
    final Runnable callback = playbackFailed;
    playbackFailed = null;
    renderingStarted = null;
    releasePlayer();
    setVisibility(GONE);
    if (callback != null) callback.run();
  }

  private void applyCenterCrop() {
    if (videoWidth <= 0 || videoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
    // TextureView stretches the video to the view, so the ratio undoes that stretch on one axis. A
    // 1920×1080 video (1.78) in a 1080×1920 view (0.5625) gives scaleX ≈ 3.16 and scaleY 1 about
    // the centre, so the height fits and the sides are cut.
    final float videoRatio = (float) videoWidth / videoHeight;
    final float viewRatio = (float) getWidth() / getHeight();
    final float scaleX;
    final float scaleY;
    if (videoRatio > viewRatio) {
      scaleX = videoRatio / viewRatio;
      scaleY = 1f;
    } else {
      scaleX = 1f;
      scaleY = viewRatio / videoRatio;
    }
    final Matrix matrix = new Matrix();
    matrix.setScale(scaleX, scaleY, getWidth() * 0.5f, getHeight() * 0.5f);
    setTransform(matrix);
  }

  private void releasePlayer() {
    final MediaPlayer current = player;
    player = null;
    // Frame loss is reported even when no player existed; setCallFrame ignores an unchanged state.
    setCallFrame(false);
    if (current == null) return;
    try {
      current.setSurface(null);
      current.reset();
    } catch (final Exception ignored) {}
    // release runs even if clearing the surface or reset threw.
    current.release();
  }

  @Override
  protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    applyCenterCrop();
  }

  @Override
  public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
    if (pendingFile != null && player == null) preparePlayback(generation);
  }

  @Override
  public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
    applyCenterCrop();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
    releasePlayer();
    // Returning true lets the view free the texture. pendingFile is kept, so a new texture
    // restarts playback through onSurfaceTextureAvailable.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
    if (player != null && getSurfaceTexture() == surfaceTexture) setCallFrame(true);
  }

  void watchCallFrame(final NativeRealtimeCall owner) {
    callFrameOwner = owner;
    // Keeps the view fully transparent until setCallFrame(true) makes it opaque.
    setAlpha(0f);
  }

  private void setCallFrame(final boolean active) {
    final NativeRealtimeCall owner = callFrameOwner;
    // The owner is notified only when the state actually changes.
    if (owner == null || callHasFrame == active) return;
    callHasFrame = active;
    setAlpha(active ? 1f : 0f);
    owner.onWallpaperFrameChanged(active);
  }

  boolean hasCallFrame() {
    return callHasFrame;
  }
}
