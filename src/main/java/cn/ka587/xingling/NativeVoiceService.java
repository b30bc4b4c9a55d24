/*
 * Sends a voice-synthesis request for one message and reports the outcome through Callback. If the
 * server returns an audio URL it can play it at once; if it returns a job id, the job is polled on
 * the main-thread handler until it is ready, fails or runs out of attempts. The generation counter
 * is shared by all requests: cancel() bumps it, drops pending delayed polls and stops audio, and
 * any response carrying an older generation is ignored. loadExisting looks up voice already made
 * for a message without cancelling anything.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

final class NativeVoiceService {
    private static final String TAG = "XinglingVoice";

    /**
     * Each wider onReady overload forwards to the narrower one by default, so an implementer can
     * override only the form it needs. onMissing and the playback hooks do nothing unless
     * overridden.
     */
    interface Callback {
        void onReady(String audioUrl);

        default void onReady(String audioUrl, String transcript, boolean voiceOnly) {
            onReady(audioUrl);
        }

        default void onReady(String audioUrl, String transcript, boolean voiceOnly,
                             String partialVoiceMode, int segmentCount) {
            onReady(audioUrl, transcript, voiceOnly);
        }

        void onFailed(String message);

        default void onMissing() {
        }

        default void onPlaybackStarted(long durationMs) {
        }

        default void onPlaybackComplete() {
        }
    }

    private final NativeApiClient api;
    private final NativeAudioController audio;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by cancel(); each request captures the value at start and treats any later
     * mismatch as cancellation.
     */
    private long generation;

    NativeVoiceService(NativeApiClient api, NativeAudioController audio) {
        this.api = api;
        this.audio = audio;
    }

    /**
     * Uses billing "message", voice mode "custom" and no callback, and plays the audio as soon as
     * it is ready.
     */
    void synthesize(String personaId, String transcript,
                    String messageRef) {
        synthesize(personaId, transcript, messageRef, "message", "", "custom", null);
    }

    void synthesize(String personaId, String transcript,
                    String messageRef, String billingMode,
                    String generationToken, String voiceMode,
                    Callback callback) {
        synthesizeInternal(personaId, transcript, messageRef, billingMode, generationToken,
                voiceMode, callback, true, "repeat", 0);
    }

    /**
     * Passes playWhenReady=false, so audio is only reported through the callback and the caller
     * plays it later with playPrepared.
     */
    void synthesizePrepared(String personaId, String transcript,
                            String messageRef, String billingMode,
                            String generationToken, String voiceMode,
                            String partialVoiceMode, int segmentCount,
                            Callback callback) {
        synthesizeInternal(personaId, transcript, messageRef, billingMode, generationToken,
                voiceMode, callback, false, partialVoiceMode, segmentCount);
    }

    void synthesizePreparedLinked(String personaId, String transcript,
                                  String messageRef, String billingMode,
                                  String generationToken, String voiceMode,
                                  String partialVoiceMode, int segmentCount,
                                  Callback callback,
                                  JSONObject turnIdentity) {
        synthesizeInternalLinked(personaId, transcript, messageRef, billingMode, generationToken,
                voiceMode, callback, false, partialVoiceMode, segmentCount, turnIdentity);
    }

    private void synthesizeInternalLinked(String personaId,
                                          String transcript,
                                          String messageRef,
                                          String billingMode,
                                          String generationToken,
                                          String voiceMode,
                                          Callback callback,
                                          boolean playWhenReady,
                                          String partialVoiceMode,
                                          int segmentCount,
                                          JSONObject turnIdentity) {
        // Cancelling comes before validation, so even a call with a blank persona or transcript
        // stops earlier work and playback; that call then returns with no callback.
        cancel();
        if (personaId == null || personaId.trim().isEmpty()
                || transcript == null || transcript.trim().isEmpty()) return;
        // Read after cancel(), so this request owns the new generation value.
        long requestGeneration = generation;
        JSONObject body = new JSONObject();
        try {
            body.put("persona_id", personaId);
            body.put("message_ref", messageRef);
            body.put("text", transcript);
            body.put("billing_mode", billingMode == null ? "message" : billingMode);
            body.put("message_source", "native");
            // Must run after persona_id, message_ref and billing_mode are set, because
            // attachRequest reads them; it may replace the message_source written just above.
            NativeVoiceTurnIdentity.attachRequest(body, turnIdentity);
            body.put("partial_voice_mode", partialVoiceMode == null ? "mixed" : partialVoiceMode);
            // Negative counts are sent as 0.
            body.put("voice_segment_count", Math.max(0, segmentCount));
            if (generationToken != null && !generationToken.trim().isEmpty()) {
                body.put("preview_token", generationToken);
            }
            if (voiceMode != null && !voiceMode.trim().isEmpty()) {
                body.put("call_scope", voiceMode);
            }
        } catch (Exception ignored) {
            return;
        }
        api.post(NativePayloadProtection.decryptString(""), body, response -> {
            // Ignore responses that belong to a cancelled request.
            if (requestGeneration != generation) return;
            if (!response.isSuccessful()) {
                Log.w(TAG, "Voice synthesis request failed status=" + response.status);
                if (callback != null) callback.onFailed(response.message("语音生成失败"));
                return;
            }
            JSONObject data = response.data;
            // A missing "enabled" counts as true. When disabled, message billing reports missing
            // voice, and every other mode reports a failure.
            if (!data.optBoolean("enabled", true)) {
                if (callback != null) {
                    if ("message".equals(billingMode)) callback.onMissing();
                    else callback.onFailed("当前角色没有启用音色");
                }
                return;
            }
            String immediate = data.optString("audio_url", "");
            if (!immediate.isEmpty()) {
                if (callback != null) {
                    // Missing fields fall back to the request's own transcript, and voice_only
                    // defaults to true only under message billing.
                    callback.onReady(immediate, data.optString("transcript", transcript),
                            data.optBoolean("voice_only", "message".equals(billingMode)),
                            data.optString("partial_voice_mode", "mixed"),
                            data.optInt("voice_segment_count", 0));
                }
                if (playWhenReady) playAudio(immediate, callback);
                return;
            }
            String jobId = data.optString("job_id", "");
            if (!jobId.isEmpty()) {
                // Polling starts at attempt 0, whose first delay is 120 ms.
                poll(jobId, requestGeneration, 0, callback, playWhenReady);
            } else if (callback != null) {
                // Neither audio nor a job: only a "skipped" status under message billing counts as
                // missing; anything else is a failure.
                if ("message".equals(billingMode)
                        && "skipped".equals(data.optString("status", ""))) {
                    callback.onMissing();
                } else {
                    callback.onFailed("当前角色没有启用音色");
                }
            }
        });
    }

    private void synthesizeInternal(String personaId,
                                    String transcript,
                                    String messageRef,
                                    String billingMode,
                                    String generationToken,
                                    String voiceMode,
                                    Callback callback,
                                    boolean playWhenReady,
                                    String partialVoiceMode,
                                    int segmentCount) {
        synthesizeInternalLinked(personaId, transcript, messageRef, billingMode,
                generationToken, voiceMode, callback, playWhenReady, partialVoiceMode,
                segmentCount, null);
    }

    void loadExisting(String personaId, String messageRef,
                      Callback callback) {
        if (personaId == null || personaId.trim().isEmpty()
                || messageRef == null || messageRef.trim().isEmpty()) {
            if (callback != null) callback.onMissing();
            return;
        }
        // Persona and message reference are URL-encoded so "/" or spaces in them cannot break the
        // path.
        api.get(NativePayloadProtection.decryptString("")
                + Uri.encode(personaId) + "/" + Uri.encode(messageRef), response -> {
            if (!response.isSuccessful()) {
                if (callback != null) callback.onFailed(response.message(""));
                return;
            }
            JSONObject data = response.data;
            if (!data.optBoolean("exists", false)) {
                if (callback != null) callback.onMissing();
                return;
            }
            deliverExisting(data, callback, 0);
        });
    }

    /**
     * Reads one status snapshot. "ready" with a URL is delivered, "failed" or "insufficient" is a
     * failure, and any other state is polled again while a job id exists. Unlike poll, it never
     * checks the generation counter.
     */
    private void deliverExisting(JSONObject data,
                                 Callback callback,
                                 int pollAttempt) {
        String status = data.optString("status", "");
        String audioUrl = data.optString("audio_url", "");
        if ("ready".equals(status) && !audioUrl.isEmpty()) {
            if (callback != null) {
                callback.onReady(audioUrl, data.optString("transcript", ""),
                        data.optBoolean("voice_only", true),
                        data.optString("partial_voice_mode", "mixed"),
                        data.optInt("voice_segment_count", 0));
            }
            return;
        }
        if ("failed".equals(status) || "insufficient".equals(status)) {
            if (callback != null) {
                callback.onFailed(data.optString("error", "语音生成失败"));
            }
            return;
        }
        String jobId = data.optString("job_id", "");
        // At most 120 polls: 8 × 120 ms plus 112 × 500 ms is about 57 s of delay before the
        // timeout message.
        if (!jobId.isEmpty() && pollAttempt < 120) {
            handler.postDelayed(() -> api.get(NativePayloadProtection.decryptString("") + jobId, response -> {
                if (!response.isSuccessful()) {
                    // A failed poll re-checks the previous snapshot, which still holds the same
                    // job id, so polling simply continues with the attempt count raised.
                    deliverExisting(data, callback, pollAttempt + 1);
                    return;
                }
                deliverExisting(response.data, callback, pollAttempt + 1);
            }), pollAttempt < 8 ? 120L : 500L);
            return;
        }
        // Reached either after 120 attempts or at once when the status is unfinished and there is
        // no job id.
        if (callback != null) {
            callback.onFailed("语音生成超时，已显示文字");
        }
    }

    void playPrepared(String audioUrl) {
        playPrepared(audioUrl, null);
    }

    /**
     * Cancelling first makes sure only this clip plays and any pending synthesis result is
     * dropped.
     */
    void playPrepared(String audioUrl, Callback callback) {
        cancel();
        if (audioUrl != null && !audioUrl.trim().isEmpty()) playAudio(audioUrl, callback);
    }

    void cancel() {
        generation++;
        // A null token removes every pending runnable on this handler, including delayed polls
        // started by loadExisting.
        handler.removeCallbacksAndMessages(null);
        audio.stop();
    }

    private void poll(String jobId, long requestGeneration, int attempt,
                      Callback callback, boolean playWhenReady) {
        // Checked before scheduling, and checked again when the response arrives, because cancel()
        // can run while a request is in flight.
        if (requestGeneration != generation) return;
        // 240 attempts: 8 × 120 ms plus 232 × 500 ms is about 117 s of delay, not counting request
        // time.
        if (attempt >= 240) {
            if (callback != null) callback.onFailed("语音生成超时");
            return;
        }
        handler.postDelayed(() -> api.get(
                NativePayloadProtection.decryptString("") + jobId, response -> {
                    if (requestGeneration != generation) return;
                    // Failed HTTP polls are retried and still count toward the attempt limit.
                    if (!response.isSuccessful()) {
                        Log.w(TAG, "Voice job poll failed status=" + response.status);
                        poll(jobId, requestGeneration, attempt + 1, callback, playWhenReady);
                        return;
                    }
                    String status = response.data.optString("status", "");
                    String audioUrl = response.data.optString("audio_url", "");
                    if ("ready".equals(status) && !audioUrl.isEmpty()) {
                        Log.d(TAG, "Voice job is ready for playback");
                        if (callback != null) {
                            callback.onReady(audioUrl,
                                    response.data.optString("transcript", ""),
                                    response.data.optBoolean("voice_only", true),
                                    response.data.optString("partial_voice_mode", "mixed"),
                                    response.data.optInt("voice_segment_count", 0));
                        }
                        if (playWhenReady) playAudio(audioUrl, callback);
                        return;
                    }
                    if ("failed".equals(status) || "insufficient".equals(status)) {
                        Log.w(TAG, "Voice job ended without audio status=" + status);
                        if (callback != null) callback.onFailed(response.message("语音生成失败"));
                        return;
                    }
                    poll(jobId, requestGeneration, attempt + 1, callback, playWhenReady);
                }), attempt < 8 ? 120L : 500L);
    }

    private void playAudio(String audioUrl, Callback callback) {
        // Without a Callback, the controller gets a null playback callback. Otherwise playback
        // start and end are forwarded, and a load failure becomes onFailed.
        audio.play(api, audioUrl, callback == null ? null : new NativeAudioController.PlaybackCallback() {
            @Override
            public void onStarted(long durationMs) {
                callback.onPlaybackStarted(durationMs);
            }

            @Override
            public void onComplete() {
                callback.onPlaybackComplete();
            }

            @Override
            public void onFailed() {
                callback.onFailed("语音文件加载失败，已显示文字");
            }
        });
    }
}
