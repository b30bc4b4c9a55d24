/*
 * Plays one chat audio clip at a time from a local file and reports readiness, progress, pause,
 * amplitudes, completion and failure through a Callback; it also keeps a size-bounded on-disk
 * cache of downloaded clips. play either restarts the already prepared clip, swaps the callback of
 * a pending preparation, or stops everything and starts a new request tagged with an incremented
 * generation token. Files handed to prepare get a MediaPlayer whose prepared listener starts
 * playback, the visualizer and the 40 ms ticker. Each asynchronous result compares its token with
 * generation, so results for a stopped or replaced request are dropped; stop and fail release the
 * player and bump generation.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

final class NativeCachedAudioController {
  interface Callback {
    void onReady(long durationMs);
    void onProgress(long positionMs, long durationMs);
    void onPaused(long positionMs);
    void onAmplitude(float[] amplitudes);
    void onComplete();
    void onFailed();
  }

  /**
   * 128 MiB, that is 134,217,728 bytes; prune deletes older cached clips until the total is at or
   * below this.
   */
  private static final long MAX_CACHE_BYTES = 128L * 1024 * 1024;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final File cache;
  private MediaPlayer player;
  private boolean prepared;
  private String currentUrl = "";
  /**
   * displayedPosition only moves forward between seeks. For example, with displayedPosition 1000,
   * a frame 40 ms ago and an actual position of 1100, the ticker predicts 1040, and (1100-1040)/8
   * = 7 is clamped to a correction of 4, giving 1044.
   */
  private Callback callback; private int generation; private int displayedPosition; private long frameAt;
  /**
   * capturedWave is sized to the visualizer's capture size and is reused for every waveform read;
   * both are null when no visualizer is attached.
   */
  private Visualizer visualizer; private byte[] capturedWave; private final NativeAudioSpectrum spectrum = new NativeAudioSpectrum(22);
  // Advances the displayed position smoothly, nudging it toward the player's real position, and feeds the spectrum.
  private final Runnable ticker = new Runnable() { @Override public void run() { if (player == null || !prepared || !player.isPlaying()) return; long now = SystemClock.uptimeMillis(); int actual = player.getCurrentPosition(); int predicted = displayedPosition + (int) Math.min(100L, Math.max(0L, now - frameAt)); int correction = Math.max(-4, Math.min(4, (actual - predicted) / 8)); displayedPosition = Math.max(displayedPosition, Math.max(0, Math.min(player.getDuration(), predicted + correction))); frameAt = now; if (callback != null) { callback.onProgress(displayedPosition, player.getDuration()); if (visualizer != null && capturedWave != null) try { if (visualizer.getWaveForm(capturedWave) == Visualizer.SUCCESS) callback.onAmplitude(spectrum.update(capturedWave, visualizer.getSamplingRate() / 1000)); } catch (RuntimeException failure) { releaseVisualizer(); } } main.postDelayed(this, 40L); } };
  NativeCachedAudioController(Context context) {
    cache = new File(context.getApplicationContext().getFilesDir(), "chat-audio-cache");
  }

  /**
   * Disabling can throw on a dead session, so that error is swallowed and release still runs.
   * Clearing capturedWave stops the ticker from requesting amplitudes.
   */
  private void releaseVisualizer() { if (visualizer != null) { try { visualizer.setEnabled(false); } catch (RuntimeException ignored) {} visualizer.release(); visualizer = null; } capturedWave = null; }
  /**
   * Uses the largest supported capture size. If any step throws, playback continues without
   * amplitude callbacks.
   */
  private void attachVisualizer(MediaPlayer ready) { releaseVisualizer(); spectrum.reset(); try { Visualizer candidate = new Visualizer(ready.getAudioSessionId()); int[] range = Visualizer.getCaptureSizeRange(); candidate.setCaptureSize(range[1]); capturedWave = new byte[candidate.getCaptureSize()]; candidate.setEnabled(true); visualizer = candidate; } catch (RuntimeException ignored) { releaseVisualizer(); } }

  /**
   * Replaying the same URL reuses the prepared player. The same URL while still preparing just
   * switches the callback, and any other URL starts a fresh request.
   */
  void play(NativeApiClient api, String url, Callback newCallback) {
    // An empty URL fails at once without touching the current playback.
    if (url == null || url.isEmpty()) { newCallback.onFailed(); return; }
    if (url.equals(currentUrl) && player != null && prepared) {
      callback = newCallback;
      try {
        // A position within 250 ms of the end counts as finished and rewinds. For example, at
        // 11800 of 12000 ms the clip restarts from 0.
        if (player.getCurrentPosition() >= player.getDuration() - 250) player.seekTo(0);
        // Removing before posting keeps a single ticker chain running, so progress is not reported
        // twice per frame.
        spectrum.reset(); player.start(); displayedPosition = player.getCurrentPosition(); frameAt = SystemClock.uptimeMillis(); newCallback.onReady(player.getDuration()); main.removeCallbacks(ticker); main.post(ticker);
      } catch (RuntimeException ignored) { fail(newCallback); }
      return;
    } else if (url.equals(currentUrl) && !prepared) {
      // The pending onPrepared listener reads the callback field, so it will report to this new
      // callback.
      callback = newCallback; return;
    }
    // stop invalidates the old token before the new one is taken, so late results from the
    // previous URL are ignored.
    stop(); currentUrl = url; callback = newCallback; int token = ++generation;
    NativeChatAudioUi.play(this, api, url, token);
  }

  /**
   * Downloads url, copies the result to target on a worker thread, then prepares it back on the
   * main handler. The token is rechecked after each asynchronous hop.
   */
  private void downloadAndPrepare(NativeApiClient api, String url, File target, int token) {
    api.download(url, ".audio", compressedFile -> {
      if (token != generation) return;
      if (compressedFile == null || !compressedFile.isFile() || compressedFile.length() == 0) { fail(callback); return; }
      // File copying and fsync are kept off the main handler's thread.
      new Thread(() -> {
        File saved = save(compressedFile, target);
        main.post(() -> { if (token != generation) return; if (saved == null) fail(callback); else prepare(saved, token, api, url, false); });
      }, "chat-audio-cache").start();
    });
  }

  private File cacheFile(String url) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder();
      for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      return new File(cache, hex.toString() + ".audio");
    } catch (Exception failure) { throw new IllegalStateException(failure); }
  }

  /**
   * Copies into a temporary .part file, syncs it and renames it onto target, so target never holds
   * a partial copy. Returns null on any error or an empty copy.
   */
  private File save(File compressedFile, File target) {
    if (!cache.isDirectory() && !cache.mkdirs()) return null;
    // The thread id in the name keeps concurrent copies to the same target from sharing a
    // temporary file.
    File temporary = new File(cache, target.getName() + "." + Thread.currentThread().getId() + ".part");
    try (FileInputStream input = new FileInputStream(compressedFile); FileOutputStream output = new FileOutputStream(temporary)) {
      byte[] buffer = new byte[32 * 1024]; int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      // Data is forced to disk before the rename makes the file visible under its final name.
      output.getFD().sync();
      // After a successful rename the temporary path no longer exists, so the finally block
      // deletes only leftovers.
      if (temporary.length() == 0 || !temporary.renameTo(target)) return null;
      prune(target); return target;
    } catch (Exception ignored) { return null; } finally { if (temporary.exists()) temporary.delete(); }
  }

  /**
   * Deletes the oldest clips first, never keep, until the total fits. For example, with 60, 50 and
   * 40 MiB files (150 MiB) where the 40 is keep, removing the 60 leaves 90 MiB and stops.
   */
  private void prune(File keep) {
    File[] files = cache.listFiles(item -> item.isFile() && item.getName().endsWith(".audio"));
    if (files == null) return;
    Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
    long total = 0; for (File file : files) total += file.length();
    for (File file : files) { if (total <= MAX_CACHE_BYTES) return; if (file.equals(keep)) continue; long size = file.length(); if (file.delete()) total -= size; }
  }

  /**
   * Creates the MediaPlayer and prepares it asynchronously. When trySecondDownload is set, an
   * error deletes source and fetches it again instead of failing.
   */
  private void prepare(File source, int token, NativeApiClient api, String url, boolean trySecondDownload) {
    try {
      player = new MediaPlayer(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
      player.setDataSource(source.getAbsolutePath());
      // Ignores a stale preparation, then starts playback immediately, seeds the ticker's position
      // and clock, and reports the duration.
      player.setOnPreparedListener(ready -> { if (token != generation) return; prepared = true; ready.start(); displayedPosition = ready.getCurrentPosition(); frameAt = SystemClock.uptimeMillis(); attachVisualizer(ready); if (callback != null) callback.onReady(ready.getDuration()); main.post(ticker); });
      // Comparing against the current player ignores completion from a player already replaced.
      player.setOnCompletionListener(done -> { if (done != player) return; main.removeCallbacks(ticker); if (callback != null) { callback.onProgress(done.getDuration(), done.getDuration()); callback.onComplete(); } });
      // Returning true marks the error as handled, so MediaPlayer does not also fire its
      // completion listener.
      player.setOnErrorListener((unused, what, extra) -> { if (token != generation) return true; if (trySecondDownload) { release(); source.delete(); downloadAndPrepare(api, url, source, token); } else fail(callback); return true; });
      player.prepareAsync();
    } catch (Exception ignored) { if (token != generation) return; if (trySecondDownload) { release(); source.delete(); downloadAndPrepare(api, url, source, token); } else fail(callback); }
  }
  /**
   * A pause failure is treated like a playback failure: everything is stopped and onFailed is
   * reported.
   */
  void pause() { if (prepared && player != null) try { player.pause(); main.removeCallbacks(ticker); frameAt = SystemClock.uptimeMillis(); if (callback != null) callback.onPaused(player.getCurrentPosition()); } catch (RuntimeException ignored) { fail(callback); } }
  /**
   * fraction is clamped to 0..1 and scaled by duration. For example, 0.5 of 30000 ms seeks to
   * 15000, and 1.3 seeks to 30000.
   */
  void seekToFraction(float fraction) { if (player != null && prepared) try { int wanted = Math.round(Math.max(0f, Math.min(1f, fraction)) * player.getDuration()); player.seekTo(wanted); displayedPosition = wanted; frameAt = SystemClock.uptimeMillis(); if (callback != null) callback.onProgress(wanted, player.getDuration()); } catch (RuntimeException ignored) {} }
  void fromStart() { seekToFraction(0f); }
  boolean isPrepared() { return prepared && player != null; }
  boolean isPlaying() { return prepared && player != null && player.isPlaying(); }
  String currentUrl() { return currentUrl; }
  /**
   * Bumping generation makes every in-flight download or preparation callback drop its result.
   */
  void stop() { release(); generation++; currentUrl = ""; callback = null; }
  /**
   * The callback is passed in because stop clears the field before onFailed must be called.
   */
  private void fail(Callback target) { stop(); if (target != null) target.onFailed(); }
  /**
   * The ticker is removed first because it reads player, which is nulled here.
   */
  private void release() { main.removeCallbacks(ticker); releaseVisualizer(); prepared = false; if (player != null) { player.release(); player = null; } }

  /**
   * Feeds a local file for the request identified by token; a null file fails the current
   * callback.
   */
  void acceptLocalVoice(File source, NativeApiClient api, String url, int token) {
    if (token != generation) return;
    if (source == null) fail(callback); else prepare(source, token, api, url, false);
  }

  /**
   * True while a request is preparing or actively playing, and false when idle or paused.
   */
  boolean reservesPlayback() {
    if (callback == null) return false;
    if (!prepared) return true;
    return isPlaying();
  }
}
