/*
 * Plays one voice clip at a time from a URL. play() stops any current clip, claims the shared
 * audio owner, downloads the file through NativeChatAudioStore, then prepares and starts a
 * MediaPlayer with speech attributes and transient audio focus. Each ending path goes through
 * finishPlayback: completion, player error, a failed download or setup, stop, or a recording
 * interruption. It releases the player, discards the temporary file, abandons focus and clears the
 * callback. A generation counter, bumped on every finish, lets a late download result see that a
 * newer request has replaced it.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.File;

final class NativeAudioController {
    private static final String TAG = "XinglingVoice";

    /**
     * onStarted reports the player's duration, clamped to zero or more. After that, at most one of
     * onComplete or onFailed follows, and stop() delivers neither.
     */
    interface PlaybackCallback {
        void onStarted(long durationMs);

        void onComplete();

        void onFailed();
    }

    private final AudioManager audioManager;
    private final AudioAttributes audioAttributes;
    /**
     * Takes no action on focus changes. The same instance is passed when requesting and when
     * abandoning focus on older API levels.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> { };
    private AudioFocusRequest focusRequest;
    private MediaPlayer player;
    private File currentFile;
    private PlaybackCallback playbackCallback;
    /**
     * Incremented by every finishPlayback. A download result is used only if this still equals the
     * value captured when its play call began.
     */
    private long generation;

    NativeAudioController(Context context) {
        audioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    synchronized void play(NativeApiClient client, String url) {
        play(client, url, null);
    }

    synchronized void play(NativeApiClient client, String url, PlaybackCallback callback) {
        // Stopping first bumps the generation, so a download still pending from an earlier call is
        // discarded when it arrives. A blank URL therefore just stops playback.
        stop();
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        // If the claim is refused, the callback is told of failure and nothing is downloaded.
        if (!PersonaAudioOwner.claimNative(this)) {
            if (callback != null) callback.onFailed();
            return;
        }
        playbackCallback = callback;
        long targetGeneration = generation;
        NativeChatAudioStore.download(client, url, file -> {
            // The result may arrive after a stop or a newer play. The lock plus the generation
            // check make it act only for the newest request.
            synchronized (NativeAudioController.this) {
                // Three cases: a stale file is discarded; a null result that is still current goes
                // through finishPlayback and reports onFailed; a null result that is stale is only
                // logged.
                if (file == null || targetGeneration != generation) {
                    if (file != null) {
                        NativeChatAudioStore.discardTemporary(file);
                    }
                    if (file == null) {
                        Log.w(TAG, "Voice audio download did not produce a file");
                    }
                    if (file == null && targetGeneration == generation) {
                        finishPlayback(true, true);
                    }
                    return;
                }
                MediaPlayer next = null;
                try {
                    next = new MediaPlayer();
                    next.setAudioAttributes(audioAttributes);
                    next.setDataSource(file.getAbsolutePath());
                    next.setOnCompletionListener(finished -> finishPlayback(true, false));
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener, and the callback hears only onFailed.
                    next.setOnErrorListener((failed, what, extra) -> {
                        Log.w(TAG, "Voice playback failed what=" + what + " extra=" + extra);
                        finishPlayback(true, true);
                        return true;
                    });
                    next.prepare();
                    next.setVolume(1.0f, 1.0f);
                    // Focus is taken and the player and file are recorded before start(), so any
                    // later finishPlayback can release both.
                    requestAudioFocus();
                    currentFile = file;
                    player = next;
                    next.start();
                    PlaybackCallback started = playbackCallback;
                    if (started != null) {
                        started.onStarted(Math.max(0L, next.getDuration()));
                    }
                    Log.d(TAG, "Voice playback started");
                } catch (Exception e) {
                    Log.w(TAG, "Voice playback could not start", e);
                    // Once next has been stored in player, finishPlayback releases it, so only a
                    // player not yet stored is released here.
                    if (next != null && next != player) {
                        next.release();
                    }
                    NativeChatAudioStore.discardTemporary(file);
                    finishPlayback(true, true);
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void requestAudioFocus() {
        if (audioManager == null) return;
        // On API 26+ the built request is kept so abandonAudioFocus can pass the same object back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        if (audioManager == null) return;
        // Without a stored request, for example when stop() runs before focus was ever requested,
        // the listener-based call is used even on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    synchronized void stop() {
        finishPlayback(false, false);
    }

    private synchronized void finishPlayback(boolean notifyCompletion, boolean failed) {
        // Bumping here invalidates any pending download, whether this is an explicit stop or a
        // natural end.
        generation++;
        if (player != null) {
            // MediaPlayer.stop() throws when the player is in a state that cannot be stopped;
            // release still follows.
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
        if (currentFile != null) {
            NativeChatAudioStore.discardTemporary(currentFile);
            currentFile = null;
        }
        abandonAudioFocus();
        PlaybackCallback callback = playbackCallback;
        playbackCallback = null;
        // The callback is cleared before it is notified, so one play call's callback hears at most
        // once. stop() passes false and ends silently.
        if (!notifyCompletion || callback == null) return;
        if (failed) callback.onFailed(); else callback.onComplete();
    }

    /**
     * Ends playback as a failure, so a waiting callback receives onFailed.
     */
    void interruptForRecording() {
        finishPlayback(true, true);
    }
}
