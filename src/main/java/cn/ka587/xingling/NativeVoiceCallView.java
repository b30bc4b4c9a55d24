/*
 * Builds a full-screen voice-call screen for one character and runs each spoken exchange:
 * recognized speech lands in a hidden text field, is posted to either a marketplace session or a
 * persona message endpoint, and the reply is revealed on screen while it is synthesized and
 * played. create lays out the views and wires a Screen to automatic voice input, while load checks
 * the call policy, may show consent dialogs, then hands off to NativeRealtimeCall. Async callbacks
 * and posted timeouts capture an exchange generation and do nothing once it moves on. Backgrounds
 * load separately, with a poster image first and a video when one downloads.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class NativeVoiceCallView {
    private NativeVoiceCallView() {}

    /**
     * Longest wait, from starting synthesis, for the audio to be ready before the reply falls back
     * to text only.
     */
    private static final long SYNTHESIS_TIMEOUT_MS = 45_000L;
    /**
     * Longest wait, after audio is ready, for playback to report that it started before falling
     * back to text.
     */
    private static final long PLAYBACK_START_TIMEOUT_MS = 10_000L;
    /**
     * Longest wait, from sending the user's text, for any reply text to arrive; polling and
     * requests of that exchange are then ignored.
     */
    private static final long REPLY_TIMEOUT_MS = 24_000L;

    /**
     * Describes who is being called; the constructor turns every null string into a default so
     * later code can call isEmpty and Uri.encode without null checks.
     */
    static final class Target {
        final String scope;
        final String personaId;
        final String name;
        /**
         * Not final because a marketplace session that answers 410 is renewed and the new session
         * id is stored here for the retry.
         */
        String previewToken;
        final String listingId;
        final String backgroundUrl;
        final String backgroundPosterUrl;
        final boolean backgroundIsVideo;
        final String avatarUrl;

        Target(String scope, String personaId, String name, String previewToken, String listingId, String backgroundUrl, String backgroundPosterUrl, boolean backgroundIsVideo, String avatarUrl) {
            this.scope = scope == null ? "custom" : scope;
            this.personaId = personaId == null ? "" : personaId;
            // A null or blank name falls back to a fixed placeholder title.
            this.name = name == null || name.trim().isEmpty() ? "角色" : name;
            this.previewToken = previewToken == null ? "" : previewToken;
            this.listingId = listingId == null ? "" : listingId;
            this.backgroundUrl = backgroundUrl == null ? "" : backgroundUrl;
            this.backgroundPosterUrl = backgroundPosterUrl == null ? "" : backgroundPosterUrl;
            this.backgroundIsVideo = backgroundIsVideo;
            this.avatarUrl = avatarUrl == null ? "" : avatarUrl;
        }
    }

    interface Actions { void closeCall(); }

    /**
     * Owns the call state for one screen; all of it is touched on the main thread, because the
     * handler posts there and the UI listeners fire there.
     */
    static final class Screen {
        private final Context context;
        /**
         * Bound to the main looper so the timeouts and polls it posts run on the UI thread;
         * removing all its callbacks cancels every pending timeout and poll at once.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        final View root;
        private final NativeApiClient api;
        private final NativeVoiceService voice;
        private final Target target;
        private final TextView status;
        private final TextView transcript;
        private final TextView userText;
        private final ImageView microphone;
        private final EditText hiddenInput;
        final NativeBackgroundVideoView backgroundVideo;
        /**
         * Increments for each new exchange and on every interrupt, timeout, balance failure or
         * destroy; a callback whose captured value differs returns without acting.
         */
        private long exchangeGeneration;
        /**
         * True from sending the user's text until reply text is chosen or the exchange ends;
         * finishReplyTimeout acts only while it holds.
         */
        private boolean waitingReply;
        /**
         * True while a reply is being synthesized or spoken; interruptReply and the synthesis and
         * playback timeouts check it.
         */
        private boolean replyActive;
        private boolean connected;
        private NativeCharacterReveal.TextState transcriptReveal;
        private NativeCharacterReveal.Sequence transcriptSequence;
        /**
         * Set to the generation whose audio became ready, and -1 when none has, so the synthesis
         * timeout can tell that it no longer applies.
         */
        private long audioReadyGeneration = -1L;
        /**
         * Same scheme as audioReadyGeneration, for the moment playback actually starts; the
         * playback-start timeout skips when it matches.
         */
        private long playbackStartedGeneration = -1L;
        private String pendingReplyText = "";
        /**
         * Lets a 410 answer trigger at most one session renewal per sent message; sendVoiceText
         * resets it to zero.
         */
        private int marketplaceSessionRetryCount;

        /**
         * The exact trimmed text last sent; persona polling finds the user message whose text
         * equals this to locate the reply after it.
         */
        private String latestSent = "";
        /**
         * A fresh random id per message, passed with the send request and to synthesis so both
         * refer to the same exchange.
         */
        private String latestMessageId = "";
        private NativeAutoVoiceInput voiceInput;

        Screen(Context context, View root, NativeApiClient api, NativeVoiceService voice, Target target, TextView status, TextView transcript, TextView userText, ImageView microphone, EditText hiddenInput, NativeBackgroundVideoView backgroundVideo) {
            this.context = context;
            this.root = root;
            this.api = api;
            this.voice = voice;
            this.target = target;
            this.status = status;
            this.transcript = transcript;
            this.userText = userText;
            this.microphone = microphone;
            this.hiddenInput = hiddenInput;
            this.backgroundVideo = backgroundVideo;
            // Tapping either line of text is how the user cuts off a reply that is being spoken.
            View.OnClickListener interruptListener = view -> interruptReply();
            transcript.setOnClickListener(interruptListener);
            userText.setOnClickListener(interruptListener);
        }

        void setVoiceInput(NativeAutoVoiceInput value) { voiceInput = value; }

        /**
         * Must run after setVoiceInput so the idle timeout from the policy reaches the voice
         * input. Steps: claim a matching accepted incoming call, disable the microphone, fetch the
         * call policy, then either refuse, ask to enable calls, ask for first-call consent, or
         * connect directly.
         */
        void load() {
            // The key matches the id connect builds: marketplace calls use the listing id with a
            // prefix, others the persona id, so an accepted incoming call for this character is
            // claimed.
            String accepted = NativeIncomingCalls.consumeForPersona("marketplace".equals(target.scope)
                    ? "marketplace_listing_" + target.listingId : target.personaId);
            if (!accepted.isEmpty()) incomingId = accepted;
            connected = false;
            microphone.setEnabled(false);
            status.setText("连接中…");
            String url = NativePayloadProtection.s("") + Uri.encode(target.scope)
                    + "&persona_id=" + Uri.encode(target.personaId);
            api.get(url, response -> {
                if (!response.isSuccessful()) {
                    showUnavailable(response.message(""));
                    return;
                }
                // chat_available defaults to true, so a missing field does not block; allowed
                // below defaults to false, so a missing field does.
                if (!response.data.optBoolean("chat_available", true)) {
                    showUnavailable(
                            response.data.optString("chat_unavailable_message", "聊天余额不足，无法拨打语音电话，请充值后重试"));
                    return;
                }
                if (!response.data.optBoolean("allowed", false)) {
                    if (response.data.optBoolean("can_enable_call", false)) {
                        showEnableCallNotice(response.data);
                    } else {
                        showUnavailable(response.data.optString("unavailable_message", ""));
                    }
                    return;
                }
                // Falls back to 15 seconds of silence before automatic listening pauses.
                if (voiceInput != null) voiceInput.setIdleTimeoutSeconds(response.data.optInt("idle_timeout_seconds", 15));
                if (response.data.optBoolean("notice_required", false)) showFirstCallNotice(response.data.optString("notice", ""));
                else connect();
            });
        }

        /**
         * Shown when calls are not allowed yet but can be switched on; declining leaves the screen
         * unavailable, and accepting enables calls for this persona before connecting.
         */
        private void showEnableCallNotice(JSONObject policy) {
            status.setText("等待开启语音电话");
            String notice = policy.optString("notice", "");
            new AlertDialog.Builder(context)
                    .setTitle("开启该角色的语音电话")
                    .setMessage("管理员已允许自建和默认角色使用语音电话。\n\n" + notice)
                    .setCancelable(false)
                    .setNegativeButton("暂不开启", (dialog, which) ->
                            showUnavailable("该角色的语音电话未开启"))
                    .setPositiveButton("开启并拨打", (dialog, which) -> enablePersonaCall(policy))
                    .show();
        }

        /**
         * Sends the persona's voice settings with call_enabled forced on, taking the other values
         * from the policy; auto_play defaults to whatever voice_reply_enabled is, and the volume
         * defaults to 50.
         */
        private void enablePersonaCall(JSONObject policy) {
            status.setText("正在开启语音电话…");
            JSONObject payload = new JSONObject();
            try {
                boolean replyEnabled = policy.optBoolean("voice_reply_enabled", false);
                payload.put("enabled", replyEnabled);
                payload.put("auto_play", policy.optBoolean("auto_play", replyEnabled));
                payload.put("call_enabled", true);
                payload.put("voice_profile_id", policy.optInt("voice_profile_id", 0));
                payload.put("speech_rate", policy.optDouble("speech_rate", 1.0d));
                payload.put("volume", policy.optInt("volume", 50));
            } catch (Exception ignored) {
                showUnavailable("");
                return;
            }
            api.post(NativePayloadProtection.s("") + Uri.encode(target.personaId), payload, response -> {
                // The request counts as failed unless the server echoes call_enabled as true, even
                // on a successful status.
                if (!response.isSuccessful() || !response.data.optBoolean("call_enabled", false)) {
                    showUnavailable(response.message(""));
                    return;
                }
                // When the policy also requires consent, an acknowledgment is posted first and
                // connect runs only after it succeeds; any failure stops the call with the server
                // message.
                if (policy.optBoolean("notice_required", false)) {
                    api.post(NativePayloadProtection.s(""), new JSONObject(), noticeResponse -> {
                        if (!noticeResponse.isSuccessful()) {
                            showUnavailable(noticeResponse.message(""));
                            return;
                        }
                        connect();
                    });
                } else {
                    connect();
                }
            });
        }

        /** The accepted incoming call this screen took over, if any (NativeIncomingCalls.consumeForPersona). */
        private String incomingId = "";

        /**
         * Tears the call down: stops the realtime session, releases a claimed incoming call, bumps
         * the generation so in-flight callbacks are ignored, drops all pending handler work, then
         * stops speech output, listening and the background video.
         */
        void destroy() {
            NativeRealtimeCall.stop(this);
            // Only the screen of an accepted incoming call ends it; another screen closing for it does not.
            if (!incomingId.isEmpty()) NativeIncomingCalls.callEnded();
            exchangeGeneration++;
            replyActive = false;
            waitingReply = false;
            audioReadyGeneration = -1L;
            playbackStartedGeneration = -1L;
            connected = false;
            handler.removeCallbacksAndMessages(null);
            if (transcriptSequence != null) transcriptSequence.cancel();
            voice.cancel();
            if (voiceInput != null) voiceInput.stop();
            backgroundVideo.stopPlayback();
        }

        /**
         * Consent dialog for the first call; agreeing posts an acknowledgment and connects only if
         * it succeeds, and refusing marks the call cancelled.
         */
        private void showFirstCallNotice(String notice) {
            new AlertDialog.Builder(context)
                    .setTitle("开启语音电话")
                    .setMessage(notice)
                    .setCancelable(false)
                    .setNegativeButton("暂不开启", (dialog, which) -> showUnavailable("已取消本次通话"))
                    .setPositiveButton("同意并拨打", (dialog, which) -> api.post(NativePayloadProtection.s(""),
                            new JSONObject(), response -> {
                                if (!response.isSuccessful()) showUnavailable(response.message(""));
                                else connect();
                            }))
                    .show();
        }

        /**
         * Package-visible so the call machinery can report that the line is up; it is the point
         * where the microphone is enabled and automatic listening starts.
         */
        void markConnected() {
            connected = true;
            microphone.setEnabled(true);
            status.setText("已接通 · 正在自动聆听");
            if (voiceInput != null) voiceInput.start();
        }

        /**
         * Marks the call as not connected, so sendVoiceText ignores further input and
         * interruptReply stops resuming listening; the message goes to both the status line and a
         * long toast.
         */
        void showUnavailable(String message) {
            connected = false;
            microphone.setEnabled(false);
            if (voiceInput != null) voiceInput.stop();
            status.setText(message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        /**
         * Runs each time automatic voice input has put recognized text into the hidden field. Text
         * is read and the field cleared at once; empty text starts nothing.
         */
        private void sendVoiceText() {
            if (!connected) return;
            String text = hiddenInput.getText().toString().trim();
            hiddenInput.setText("");
            if (text.isEmpty()) return;

            // Cuts off any reply still playing before starting a new exchange, and listening
            // pauses so the reply is not picked up as new speech.
            interruptReply();
            if (voiceInput != null) voiceInput.pause();
            latestSent = text;
            latestMessageId = UUID.randomUUID().toString();
            marketplaceSessionRetryCount = 0;
            userText.setText("我：" + text);
            transcript.setText("");
            status.setText("对方正在思考…");
            microphone.setEnabled(false);
            // The generation is bumped before the timeout and request are posted, so both capture
            // the new value and any older exchange's callbacks turn stale.
            final long generation = ++exchangeGeneration;
            waitingReply = true;
            handler.postDelayed(() -> finishReplyTimeout(generation), REPLY_TIMEOUT_MS);
            if ("marketplace".equals(target.scope)) sendMarketplace(text, generation);
            else sendPersona(text, generation);
        }

        /**
         * Sends to the marketplace preview session identified by previewToken. On 410 it renews
         * the session once and resends, 402 ends the call for lack of balance, and other failures
         * end only this exchange.
         */
        private void sendMarketplace(String text, long generation) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("text", text);
                payload.put("voice_call", true);
            } catch (Exception ignored) {}
            api.post(NativePayloadProtection.s("") + Uri.encode(target.previewToken) + "/message", payload,
                    latestMessageId, response -> {
                        if (generation != exchangeGeneration) return;
                        if (!response.isSuccessful()) {
                            if (response.status == 410 && marketplaceSessionRetryCount < 1) {
                                marketplaceSessionRetryCount++;
                                renewMarketplaceSession(text, generation);
                                return;
                            }
                            if (response.status == 402) {
                                finishInsufficientBalance(response.message("聊天余额不足，无法继续通话，请充值后重试"));
                                return;
                            }
                            finishError(response.message("通话回复失败，请继续说一次"));
                            return;
                        }
                        String reply = response.data.optString("reply", "").trim();
                        // When the single reply field is empty, the entries of the replies array
                        // are concatenated instead.
                        if (reply.isEmpty()) reply = join(response.data.optJSONArray("replies"));
                        beginReply(reply, generation);
                    });
        }

        /**
         * Asks the listing for a new preview session and resends the same text under the same
         * generation; without a listing id there is nothing to renew, so the exchange ends with an
         * error.
         */
        private void renewMarketplaceSession(String text, long generation) {
            if (target.listingId.isEmpty()) {
                finishError("在线会话暂时不可用，请继续说一次");
                return;
            }
            status.setText("正在重新连接…");
            api.post(NativePayloadProtection.s("") + Uri.encode(target.listingId) + "/preview",
                    new JSONObject(), response -> {
                        if (generation != exchangeGeneration) return;
                        String renewedToken = response.data.optString("session_id", "").trim();
                        if (!response.isSuccessful() || renewedToken.isEmpty()) {
                            finishError(response.message("重新连接失败，请继续说一次"));
                            return;
                        }
                        target.previewToken = renewedToken;
                        sendMarketplace(text, generation);
                    });
        }

        /**
         * Posts the text to the persona's message list; a successful post does not carry the
         * reply, so polling begins immediately after it.
         */
        private void sendPersona(String text, long generation) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("text", text);
                payload.put("voice_call", true);
            } catch (Exception ignored) {}
            api.post(NativePayloadProtection.s("") + Uri.encode(target.personaId) + "/messages", payload, latestMessageId, response -> {
                if (generation != exchangeGeneration) return;
                if (!response.isSuccessful()) {
                    if (response.status == 402) {
                        finishInsufficientBalance(response.message("聊天余额不足，无法继续通话，请充值后重试"));
                        return;
                    }
                    finishError(response.message("通话回复失败，请继续说一次"));
                    return;
                }
                pollPersonaReply(generation, 0, "", 0);
            });
        }

        /**
         * Polls the recent message list until the reply after the sent text is complete. Attempts
         * 0 to 23 wait 120 ms and later ones 450 ms, so 24 fast polls cover 2.88 s; after attempt
         * 100 the exchange ends with an error.
         */
        private void pollPersonaReply(long generation, int attempt, String lastText, int stableCount) {
            if (generation != exchangeGeneration) return;
            if (attempt > 100) {
                finishError("回复时间较长，请继续说一次");
                return;
            }
            long delay = attempt < 24 ? 120L : 450L;
            handler.postDelayed(() -> api.get(NativePayloadProtection.s("") + Uri.encode(target.personaId)
                    + "/messages?rounds=8&include_voice_call=1&t=" + System.currentTimeMillis(), response -> {
                if (generation != exchangeGeneration) return;
                JSONArray messages = response.data.optJSONArray("messages");
                String reply = response.isSuccessful() ? assistantAfter(messages, latestSent) : "";
                // Counts how many polls in a row returned the same nonempty text; any change or
                // empty result resets it to zero.
                int nextStable = !reply.isEmpty() && reply.equals(lastText) ? stableCount + 1 : 0;
                // The reply is taken when the server flags it complete, or once the text stays
                // unchanged for five more polls: text first seen at attempt 3 and unchanged
                // through attempt 8 reaches a count of 5.
                boolean complete = !reply.isEmpty() && (assistantAfterComplete(messages, latestSent) || nextStable >= 5);
                if (complete) beginReply(reply, generation);
                else pollPersonaReply(generation, attempt + 1, reply, nextStable);
            }), delay);
        }

        /**
         * Switches from waiting to speaking: the transcript is bound to the full text at zero
         * progress, a synthesis timeout is armed, and synthesis starts. Empty text ends the
         * exchange with an error instead.
         */
        private void beginReply(String rawText, long generation) {
            String text = rawText == null ? "" : rawText.trim();
            if (generation != exchangeGeneration) return;
            if (text.isEmpty()) {
                finishError("没有收到清晰回复，请继续说一次");
                return;
            }
            waitingReply = false;
            replyActive = true;
            audioReadyGeneration = -1L;
            playbackStartedGeneration = -1L;
            if (voiceInput != null) voiceInput.pause();
            status.setText("对方正在说话 · 点击文字打断");
            pendingReplyText = text;
            if (transcriptSequence != null) transcriptSequence.cancel();
            transcriptReveal = new NativeCharacterReveal.TextState(transcript);
            transcriptReveal.bind(text, -1);
            transcriptReveal.setProgress(0d);

            handler.postDelayed(() -> finishSynthesisTimeout(generation, text), SYNTHESIS_TIMEOUT_MS);
            // The callbacks check the generation first; a stale onReady also cancels the voice
            // service so audio from an abandoned exchange does not play.
            voice.synthesize(target.personaId, text, latestMessageId, "voice_call", target.previewToken, target.scope, new NativeVoiceService.Callback() {
                @Override public void onReady(String audioUrl) {
                    if (generation != exchangeGeneration) {
                        voice.cancel();
                        return;
                    }
                    audioReadyGeneration = generation;
                    // Audio being ready disarms the synthesis timeout, and only now is the shorter
                    // playback-start timeout armed.
                    handler.postDelayed(() -> finishPlaybackStartTimeout(generation, text), PLAYBACK_START_TIMEOUT_MS);
                }
                @Override public void onPlaybackStarted(long durationMs) {
                    if (generation != exchangeGeneration) return;
                    playbackStartedGeneration = generation;
                    if (transcriptReveal != null) {
                        // The reveal is paced to the audio length, with a floor of 420 ms, so a
                        // very short clip still animates visibly.
                        transcriptSequence = new NativeCharacterReveal.Sequence(transcript,
                                Collections.singletonList(transcriptReveal), Math.max(420L, durationMs), 0.0d);
                    }
                }
                @Override public void onFailed(String message) {
                    if (generation != exchangeGeneration) return;
                    replyActive = false;
                    // Synthesis failed, so the whole reply text is shown at once and listening
                    // resumes with the failure message.
                    showTextFallback(text, message + " · 文字回复已保留");
                }
                @Override public void onPlaybackComplete() {
                    if (generation != exchangeGeneration) return;
                    replyActive = false;
                    if (transcriptSequence != null) transcriptSequence.finish();
                    resumeListening("已接通 · 正在自动聆听");
                }
            });
        }

        /**
         * Drops the character reveal and shows the complete reply text, then resumes listening
         * with the given status.
         */
        private void showTextFallback(String text, String message) {
            if (transcriptSequence != null) transcriptSequence.cancel();
            transcriptSequence = null;
            transcriptReveal = null;
            transcript.setText(text);
            transcript.setVisibility(View.VISIBLE);
            resumeListening(message);
        }

        /**
         * When connected and no reply is active this does nothing, so a tap while only waiting for
         * a reply has no effect. Otherwise it invalidates the exchange, stops speech, and resumes
         * listening only if still connected.
         */
        private void interruptReply() {
            if (!replyActive && connected) return;
            exchangeGeneration++;
            replyActive = false;
            waitingReply = false;
            audioReadyGeneration = -1L;
            playbackStartedGeneration = -1L;
            handler.removeCallbacksAndMessages(null); // 旧超时和旧轮询全部失效。
            if (transcriptSequence != null) transcriptSequence.cancel();
            transcriptSequence = null;
            voice.cancel();
            if (connected) resumeListening("已打断 · 正在自动聆听");
        }

        /**
         * Leaves the generation unchanged; a pending reply timeout for it still returns early
         * because waitingReply is now false.
         */
        private void finishError(String message) {
            waitingReply = false;
            replyActive = false;
            resumeListening(message + " · 正在继续聆听");
        }

        /**
         * Insufficient balance ends the whole call, not just this exchange: the message stays in
         * the transcript and showUnavailable disconnects and stops listening.
         */
        private void finishInsufficientBalance(String message) {
            exchangeGeneration++;
            waitingReply = false;
            replyActive = false;
            voice.cancel();
            transcript.setText(message);
            transcript.setVisibility(View.VISIBLE);
            showUnavailable(message);
        }

        /**
         * Acts only if the same exchange is still waiting for any reply text; once text has
         * arrived, the synthesis and playback timeouts take over.
         */
        private void finishReplyTimeout(long generation) {
            if (generation != exchangeGeneration || !waitingReply) return;
            exchangeGeneration++;
            waitingReply = false;
            replyActive = false;
            voice.cancel();
            resumeListening("回复超时，请再说一次 · 正在继续聆听");
        }

        /**
         * Skips when audio for this generation is already ready or the reply is no longer active;
         * otherwise speech is cancelled and the text is kept on screen.
         */
        private void finishSynthesisTimeout(long generation, String text) {
            if (generation != exchangeGeneration || !replyActive || audioReadyGeneration == generation) return;
            exchangeGeneration++;
            replyActive = false;
            waitingReply = false;
            voice.cancel();
            showTextFallback(text, "语音生成较慢，已保留文字 · 正在继续聆听");
        }

        /**
         * Same pattern as the synthesis timeout, keyed on playback having started for this
         * generation.
         */
        private void finishPlaybackStartTimeout(long generation, String text) {
            if (generation != exchangeGeneration || !replyActive || playbackStartedGeneration == generation) return;
            exchangeGeneration++;
            replyActive = false;
            waitingReply = false;
            voice.cancel();
            showTextFallback(text, "语音加载较慢，已保留文字 · 正在继续聆听");
        }

        /**
         * Every path that ends an exchange without ending the call comes through here to re-enable
         * the microphone and resume automatic listening.
         */
        private void resumeListening(String message) {
            microphone.setEnabled(true);
            if (voiceInput != null) voiceInput.resume();
            status.setText(message);
        }

        /**
         * Searches from the end for the most recent user message whose text exactly equals the
         * sent text, then joins the text of each following non-user message with newlines until
         * the next user message. Blank messages are skipped, and "" means no match or no reply
         * yet.
         */
        private static String assistantAfter(JSONArray messages, String expectedUserText) {
            if (messages == null) return "";
            int userIndex = -1;
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject message = messages.optJSONObject(i);
                if (message != null
                        && "user".equals(message.optString("role"))
                        && NativeMessageUtils.messageText(message).equals(expectedUserText)) {
                    userIndex = i;
                    break;
                }
            }
            if (userIndex < 0) return "";
            StringBuilder result = new StringBuilder();
            for (int i = userIndex + 1; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null || "user".equals(message.optString("role"))) break;
                String text = NativeMessageUtils.messageText(message).trim();
                if (text.isEmpty()) continue;
                if (result.length() > 0) result.append('\n');
                result.append(text);
            }
            return result.toString().trim();
        }

        /**
         * Finds the same user message as assistantAfter and reports whether at least one non-user
         * message follows it and whether the last of them is flagged is_last, falling back to
         * complete when is_last is absent.
         */
        private static boolean assistantAfterComplete(JSONArray messages, String expectedUserText) {
            if (messages == null) return false;
            int userIndex = -1;
            for (int i = messages.length() - 1; i >= 0; i--) {
                JSONObject message = messages.optJSONObject(i);
                if (message != null && "user".equals(message.optString("role"))
                        && NativeMessageUtils.messageText(message).equals(expectedUserText)) {
                    userIndex = i;
                    break;
                }
            }
            if (userIndex < 0) return false;
            boolean foundAssistant = false;
            boolean complete = false;
            for (int i = userIndex + 1; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message == null || "user".equals(message.optString("role"))) break;
                foundAssistant = true;
                complete = message.optBoolean("is_last", message.optBoolean("complete", false));
            }
            return foundAssistant && complete;
        }

        /**
         * Concatenates the entries with no separator and trims the result; a null array gives "".
         */
        private static String join(JSONArray values) {
            if (values == null) return "";
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < values.length(); i++) builder.append(values.optString(i, ""));
            return builder.toString().trim();
        }

        /**
         * Stops automatic listening first; markConnected starts it again once the line is up.
         * Marketplace calls need a listing id that is a positive integer without leading zeros, so
         * 42 passes while 042 or an empty id shows the unavailable state.
         */
        private void connect() {
            if (voiceInput != null) voiceInput.stop();
            String personaId;
            if ("marketplace".equals(target.scope)) {
                String listingId = target.listingId;
                if (listingId == null || !listingId.matches("[1-9][0-9]*")) {
                    showUnavailable("");
                    return;
                }
                personaId = "marketplace_listing_" + listingId;
            } else {
                personaId = target.personaId;
            }
            NativeRealtimeCall.start(this, api, context, personaId);
        }
    }

    /**
     * Builds the layered call layout and returns a Screen bound to it; the caller still has to
     * call load. Both the close button and the hang-up button call Actions.closeCall.
     */
    static Screen create(Context context, NativeApiClient api, NativeVoiceService voice, NativeVoiceInput.PermissionDelegate permissions, Target target, Actions actions) {
        FrameLayout root = new CallInsetFrame(context);
        root.setBackgroundColor(Color.rgb(10, 8, 15));
        // The touch listener consumes every touch, so taps never reach the views underneath the
        // call screen.
        root.setClickable(true); root.setFocusable(true); root.setOnTouchListener((view, event) -> true);

        ImageView background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        NativeBackgroundVideoView video = new NativeBackgroundVideoView(context);
        video.setVisibility(View.GONE);
        root.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Background loading starts here, before the scrim and controls are added, and completes
        // asynchronously.
        applyBackground(api, target, background, video);
        View scrim = new View(context);
        // Darkens toward the bottom so white status text and the buttons stay readable over any
        // background.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.argb(70, 0, 0, 0), Color.argb(60, 0, 0, 0), Color.argb(220, 8, 12, 24)
        }));
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView close = NativeUi.button(context, "×", 52);
        close.setTextSize(35); close.setBackground(NativeUi.ripple(context, Color.argb(110, 0, 0, 0), 24));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(NativeUi.dp(context, 52), NativeUi.dp(context, 52), Gravity.START | Gravity.TOP);
        closeParams.leftMargin = NativeUi.dp(context, 16); closeParams.topMargin = NativeUi.dp(context, 18);
        root.addView(close, closeParams);
        NativeUi.clickable(close, actions::closeCall);

        TextView title = NativeUi.text(context, target.name, 21, Color.WHITE, true);
        title.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 52), Gravity.TOP);
        titleParams.leftMargin = NativeUi.dp(context, 78); titleParams.rightMargin = NativeUi.dp(context, 78);
        titleParams.topMargin = NativeUi.dp(context, 18);
        root.addView(title, titleParams);

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL); textColumn.setGravity(Gravity.CENTER);
        TextView userText = NativeUi.text(context, "", 13, Color.argb(185, 255, 255, 255), false);
        userText.setGravity(Gravity.CENTER); textColumn.addView(userText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView transcript = NativeUi.text(context, "", 20, Color.WHITE, false);
        transcript.setGravity(Gravity.CENTER); transcript.setLineSpacing(0, 1.22f);
        transcript.setPadding(NativeUi.dp(context, 18), NativeUi.dp(context, 12), NativeUi.dp(context, 18), NativeUi.dp(context, 12));
        textColumn.addView(transcript, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        textParams.leftMargin = NativeUi.dp(context, 22); textParams.rightMargin = NativeUi.dp(context, 22);
        root.addView(textColumn, textParams);

        TextView status = NativeUi.text(context, "连接中…", 14, Color.WHITE, true); status.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 46), Gravity.BOTTOM);
        statusParams.leftMargin = NativeUi.dp(context, 18); statusParams.rightMargin = NativeUi.dp(context, 18);
        statusParams.bottomMargin = NativeUi.dp(context, 164);
        root.addView(status, statusParams);

        ImageView microphone = new ImageView(context);
        microphone.setImageResource(android.R.drawable.ic_btn_speak_now);
        microphone.setColorFilter(Color.WHITE);
        microphone.setContentDescription("自动监听");
        microphone.setPadding(NativeUi.dp(context, 20), NativeUi.dp(context, 20), NativeUi.dp(context, 20), NativeUi.dp(context, 20));
        microphone.setBackground(NativeUi.ripple(context, Color.rgb(40, 147, 118), 38));
        FrameLayout.LayoutParams micParams = new FrameLayout.LayoutParams(NativeUi.dp(context, 76), NativeUi.dp(context, 76),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // With horizontal centering, FrameLayout adds the left margin to the centered position, so
        // the negative margin places the microphone 104 dp left of centre and the hang-up button
        // 104 dp right of it.
        micParams.bottomMargin = NativeUi.dp(context, 78); micParams.leftMargin = -NativeUi.dp(context, 104);
        root.addView(microphone, micParams);

        ImageView decline = new ImageButton(context);
        decline.setImageResource(android.R.drawable.sym_action_call);
        decline.setRotation(135f);
        decline.setColorFilter(Color.WHITE);
        decline.setContentDescription("挂断");
        decline.setPadding(NativeUi.dp(context, 20), NativeUi.dp(context, 20), NativeUi.dp(context, 20), NativeUi.dp(context, 20));
        decline.setBackground(NativeUi.ripple(context, Color.rgb(247, 67, 72), 38));
        FrameLayout.LayoutParams declineParams = new FrameLayout.LayoutParams(NativeUi.dp(context, 76), NativeUi.dp(context, 76),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        declineParams.bottomMargin = NativeUi.dp(context, 78); declineParams.leftMargin = NativeUi.dp(context, 104);
        root.addView(decline, declineParams);
        NativeUi.clickable(decline, actions::closeCall);

        // Never shown; it only buffers the text recognized by automatic voice input until
        // sendVoiceText reads and clears it.
        EditText hiddenInput = new EditText(context); hiddenInput.setVisibility(View.GONE);
        root.addView(hiddenInput, new FrameLayout.LayoutParams(1, 1));

        Screen screen = new Screen(context, root, api, voice, target, status, transcript, userText, microphone, hiddenInput, video);
        NativeAutoVoiceInput auto = new NativeAutoVoiceInput(context, api, permissions);
        Runnable sendVoiceText = screen::sendVoiceText;
        // Listening state changes only rewrite the status line; recognized text reaches the screen
        // through the hidden field and the sendVoiceText runnable.
        auto.bind(microphone, hiddenInput, sendVoiceText, new NativeAutoVoiceInput.Listener() {
            @Override public void onListening() { status.setText("已接通 · 正在自动聆听"); }
            @Override public void onRecognizing() { status.setText("正在识别你说的话…"); }
            @Override public void onPaused() { status.setText(""); }
            @Override public void onIdleTimeout(int seconds) { status.setText("连续 " + seconds + " 秒无声，监听已暂停 · 点麦克风继续"); }
            @Override public void onError(String message) { status.setText(message); }
        });
        NativeRealtimeCall.bindMicrophone(microphone, screen, permissions);
        screen.setVoiceInput(auto);
        return screen;
    }

    /**
     * Does nothing for an empty URL or a failed decode, so the existing image stays in place.
     */
    private static void showStaticBackground(NativeApiClient api, ImageView background, String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) return;
        api.loadBitmap(imageUrl, bitmap -> {
            if (bitmap == null) return;
            background.setVisibility(View.VISIBLE);
            background.setImageBitmap(bitmap);
        });
    }

    /**
     * Shows a poster image at once, then downloads the video to a cache and plays it over the
     * image. Without a poster, one is requested from the video URL, for example a.mp4 becomes
     * a.mp4?surface=call and its poster a.mp4?surface=call&poster=1.
     */
    private static void playBackgroundVideo(NativeApiClient api, ImageView background,
            NativeBackgroundVideoView video, String videoUrl, String posterUrl) {
        videoUrl = appendQuery(videoUrl, "surface=call");
        posterUrl = posterUrl == null || posterUrl.isEmpty()
                ? appendQuery(videoUrl, "poster=1")
                : appendQuery(posterUrl, "surface=call");
        showStaticBackground(api, background, posterUrl);
        api.downloadCached(videoUrl, "persona-video-v1", ".mp4", cached -> {
            // Skips playback if the download finished after the screen left the window.
            if (cached == null || !video.isAttachedToWindow()) return;
            api.loadVideoFirstFrame(cached, firstFrame -> {
                if (firstFrame != null) background.setImageBitmap(firstFrame);
            });
            // The image is hidden once the video shows and brought back, with the video removed,
            // through the second callback.
            video.play(cached, () -> background.setVisibility(View.INVISIBLE),
                    () -> {
                        video.setVisibility(View.GONE);
                        background.setVisibility(View.VISIBLE);
                    });
        });
    }

    /**
     * Shows any known poster right away, then asks the server for the call-surface background
     * status and picks among a server video, a server image, the target's own video, or a fallback
     * image.
     */
    private static void applyBackground(NativeApiClient api, Target target, ImageView background, NativeBackgroundVideoView video) {
        if (!NativeCallModes.allowBackground(background)) return;
        // 通话背景使用竖版资源：先展示已有海报，再按状态加载背景资源。
        String poster = target.backgroundPosterUrl.isEmpty() ? target.backgroundUrl : target.backgroundPosterUrl;
        if (!poster.isEmpty()) showStaticBackground(api, background, poster);
        boolean marketplace = "marketplace".equals(target.scope) && !target.listingId.isEmpty();
        String status = marketplace
                ? "/persona-square/listings/" + Uri.encode(target.listingId) + "/background/status?surface=call&t=" + System.currentTimeMillis()
                : NativePayloadProtection.s("") + Uri.encode(target.personaId) + "/background/status?surface=call&t=" + System.currentTimeMillis();
        api.get(status, response -> {
            // With no poster the fallback is a portrait background endpoint for the listing or
            // persona; otherwise it is the poster already on screen.
            String fallback = poster.isEmpty()
                    ? marketplace
                    ? "/persona-square/listings/" + Uri.encode(target.listingId) + "/background?variant=portrait&surface=call"
                    : NativePayloadProtection.s("") + Uri.encode(target.personaId) + "/background?variant=portrait&surface=call"
                    : poster;
            if (response.isSuccessful() && response.data.optBoolean("has_background", false)) {
                // Prefers the portrait URL, then the generic background URL, then the fallback.
                String url = response.data.optString("background_portrait_url",
                        response.data.optString("background_url", fallback));
                if (response.data.optBoolean("background_portrait_is_video", false))
                    playBackgroundVideo(api, background, video, url, "");
                else showStaticBackground(api, background, url);
            } else if (target.backgroundIsVideo) {
                playBackgroundVideo(api, background, video, target.backgroundUrl, target.backgroundPosterUrl);
            } else {
                showStaticBackground(api, background, fallback);
            }
        });
    }

    /**
     * Adds the query with & when the URL already has a query string and with ? otherwise, so x?a=1
     * plus b=2 gives x?a=1&b=2.
     */
    private static String appendQuery(String url, String query) {
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
