package cn.ka587.xingling;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.UUID;
import org.json.JSONObject;

/**
 * Native world-book screen logic. All work is posted to one main-looper handler, so the fields
 * below are only read and written on the UI thread.
 */
final class NativeStoryWorld {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * One screen instance. Stale async results are recognized by comparing against `stamp` (screen
     * loads) or `voiceToken` (voice lines), never by cancelling requests.
     */
    static final class Screen {
        private static final int MAX_INITIAL_LOAD_RETRIES = 2;
        private static final long LOAD_RETRY_STEP_MILLIS = 450L;
        private static final long VOICE_PLAY_TIMEOUT_MILLIS = 45_000L;
        /**
         * Covers the whole path of one voice line: request, polling, download and preparation.
         * Once a clip is prepared, it is replaced by a timeout sized to the clip's duration.
         */
        private static final long VOICE_CONTEXT_TIMEOUT_MILLIS = 95_000L;
        /**
         * Upper bound on remembered command/speaker keys in `voiced`. Once the set reaches 129
         * entries, the oldest key is evicted.
         */
        private static final int VOICE_HISTORY_CAP = 128;
        final Activity a;
        final NativeApiClient api;
        final ChatHost embedded;
        private WorldbookReplyActions replyActions;
        final FrameLayout window;
        LinearLayout body;
        final Palette p = new Palette();
        private final ArrayDeque<VoiceLine> voiceQueue;
        private final LinkedHashSet<String> voiced;
        private TextView voiceStatus;
        private MediaPlayer roundAudio;
        private String voiceFailure;
        private Runnable voiceTimeout;
        private String voiceAccount;
        private Runnable openingVoice;
        // Bumped for every voice line; callbacks holding an older token are stale.
        private int voiceToken;
        private boolean voiceInFlight;
        /**
         * Snapshot of everything needed to request one spoken line. It is taken at enqueue time,
         * so later changes to the run do not alter a queued line.
         */
        private static final class VoiceLine {
            final String persona;
            final String run;
            final int revision;
            final String command;
            final String speaker;

            VoiceLine(String persona, JSONObject run, JSONObject group,
                      String speaker) {
                this.persona = persona;
                this.run = run.optString("id");
                // The group's own revision wins. When the group has none, the run's revision is
                // used, and that defaults to 0 when the run has none either.
                revision = group.optInt(
                        "revision", run.optInt("revision"));
                command = group.optString("command_id");
                this.speaker = speaker;
            }
        }
        ChatHost managementHost;
        long storyDeadline;
        String settingsPerson;
        String standalonePersona;
        String storyPersona;
        String storySession;
        int storyBindingRevision;
        JSONObject playback;
        EditText legacyInput;
        boolean busy;
        boolean closed;
        int stamp;
        String historyRun;
        JSONObject activePlay;
        Runnable returnFromPlay;

        /**
         * The embedded host and the standalone persona go straight to play mode. Every other
         * persona gets the binding management page instead.
         */
        void play(String settingsPerson, Runnable back) {
            if (closed) {
                return;
            }
            this.settingsPerson = settingsPerson;
            if (embedded != null
                    || settingsPerson.equals(standalonePersona)) {
                fresh("\u4e16\u754c\u4e66\u6a21\u5f0f", back);
                loading(body, "\u6b63\u5728\u8bfb\u53d6\u5267\u60c5\u5b58\u6863\u2026");
                // Every async callback below compares against this stamp. A reply that arrives
                // after the screen was refreshed or closed is dropped.
                int expectedStamp = stamp;
                readPlay(settingsPerson, expectedStamp, 0, response -> {
                        body.removeAllViews();
                        if (!response.isSuccessful()) {
                                failure(body, response, "\u65e0\u6cd5\u8bfb\u53d6\u5b58\u6863",
                                        () -> play(settingsPerson, back));
                                return;
                        }
                        JSONObject data = response.data;
                        if (showCatalogWithoutRoleSave(data)) {
                                return;
                        }
                        boolean readOnly = data.optBoolean("read_only");
                        JSONObject binding = data.optJSONObject("binding");
                        JSONObject book = binding == null
                                ? null : binding.optJSONObject("book");
                        // A writable save with no bound book cannot be played. The embedded host
                        // is closed and sent to its management flow, and standalone shows the play
                        // view as is.
                        if (!readOnly && book == null) {
                                releaseStoryPresence();
                                if (embedded != null) {
                                        ChatHost host = embedded;
                                        close();
                                        toast("\u8bf7\u5148\u7ed1\u5b9a\u4e16\u754c\u4e66");
                                        host.manage();
                                } else {
                                        renderPlay(
                                                settingsPerson, back, response.data, false);
                                }
                                return;
                        }
                        if (storyExpired()) {
                                return;
                        }
                        // A non-empty `historyRun` pins the save the caller opened. If the server
                        // now returns a different run, the screen stops with an error. Once
                        // matched, it is cleared so later reloads skip the check.
                        if (!historyRun.isEmpty()) {
                                JSONObject historyRunData =
                                        response.data.optJSONObject("run");
                                if (historyRunData == null
                                        || !historyRun.equals(
                                                historyRunData.optString("id"))) {
                                        error("\u8fd9\u4e2a\u5267\u60c5\u5b58\u6863\u5df2\u53d8\u5316\uff0c"
                                                + "\u8fd4\u56de\u804a\u5929\u5217\u8868\u5237\u65b0\u540e\u91cd\u8bd5\u3002");
                                        return;
                                }
                                historyRun = "";
                        }
                        // True whenever the response carries a run object, independent of
                        // read-only.
                        boolean standaloneTransfer =
                                response.data.optJSONObject("run") != null;
                        // Read-only saves never enter presence, so any held session is released
                        // first.
                        if (readOnly) {
                                releaseStoryPresence();
                                renderPlay(settingsPerson, back,
                                        response.data, standaloneTransfer);
                                return;
                        }
                        // -1 marks a binding without a revision. It can only match a held session
                        // whose stored revision is also -1.
                        int revision = binding.optInt(
                                "revision", -1);
                        // The held presence session is reused only for the same persona and
                        // binding revision. Any change enters a new session instead.
                        if (settingsPerson.equals(storyPersona)
                                && revision == storyBindingRevision
                                && !storySession.isEmpty()) {
                                renderPlay(settingsPerson, back,
                                        response.data, standaloneTransfer);
                                return;
                        }
                        releaseStoryPresence();
                        loading(body, "\u6b63\u5728\u8fdb\u5165\u4e16\u754c\u4e66\u6a21\u5f0f\u2026",
                                WorldbookWorkspaceUi.LoadShape.CHAT);
                        // Each enter uses a fresh random session id. It becomes `storySession`
                        // only after the server grants time.
                        String session = UUID.randomUUID().toString();
                        api.post(personPath(settingsPerson) + "/presence",
                                json("action", "enter", "session_id", session,
                                        "revision", revision), presence -> {
                                        // When the enter succeeded but the screen moved on, the
                                        // session is exited again so it is not left held.
                                        if (!current(expectedStamp)) {
                                                // The screen moved on; give the entered session back.
                                                if (presence.isSuccessful()) {
                                                        api.post(personPath(settingsPerson)
                                                                        + "/presence",
                                                                json("action", "exit",
                                                                        "session_id", session),
                                                                value -> {
                                                                });
                                                }
                                                return;
                                        }
                                        body.removeAllViews();
                                        int seconds = presence.data.optInt(
                                                "remaining_seconds");
                                        // A successful reply with zero or negative remaining
                                        // seconds counts as a failure.
                                        if (!presence.isSuccessful() || seconds <= 0) {
                                                failure(body, presence,
                                                        "\u6682\u65f6\u65e0\u6cd5\u8fdb\u5165"
                                                                + "\u4e16\u754c\u4e66\u6a21\u5f0f",
                                                        () -> play(settingsPerson, back));
                                                return;
                                        }
                                        storySession = session;
                                        storyPersona = settingsPerson;
                                        storyBindingRevision = revision;
                                        // Granted time is capped at one hour. For example, 5000 s
                                        // becomes a deadline 3,600,000 ms ahead. `elapsedRealtime`
                                        // keeps the deadline immune to wall-clock changes.
                                        storyDeadline = SystemClock.elapsedRealtime()
                                                + Math.min(seconds, 3_600) * 1000L;
                                        renderPlay(settingsPerson, back,
                                                response.data, standaloneTransfer);
                                });
                });
                return;
            }
            fresh("\u4e16\u754c\u4e66\u7ed1\u5b9a", back);
            loading(body, "\u6b63\u5728\u8bfb\u53d6\u7ed1\u5b9a\u2026");
            int expectedStamp = stamp;
            api.get(personPath(settingsPerson) + "/binding", response -> {
                        if (!current(expectedStamp)) {
                                return;
                        }
                        body.removeAllViews();
                        JSONObject binding = response.data.optJSONObject("binding");
                        // A successful reply without a binding object is also shown as a failure.
                        if (!response.isSuccessful() || binding == null) {
                                failure(body, response, "\u65e0\u6cd5\u8bfb\u53d6\u7ed1\u5b9a",
                                        () -> play(settingsPerson, back));
                                return;
                        }
                        renderManagement(settingsPerson, back, binding,
                                binding.optJSONObject("book"));
                });
        }

        /**
         * Management page. Resume and unbind only appear when a book is bound, and select/change
         * is always shown.
         */
        private void renderManagement(String settingsPerson, Runnable back,
                JSONObject binding, JSONObject book) {
                fresh("\u4e16\u754c\u4e66\u7ed1\u5b9a", back);
                addSettingsButton();
                LinearLayout card = section();
                heading(card, book == null
                        ? "\u672a\u7ed1\u5b9a\u4e16\u754c\u4e66"
                        : "\u5df2\u7ed1\u5b9a\u300a" + book.optString("title") + "\u300b", 20);
                if (book != null) {
                        // Resume only exists when a management host was supplied. The host is read
                        // into a local before `close()` and entered afterwards.
                        if (managementHost != null) {
                                Button resume = button(a, p,
                                        "\u7ee7\u7eed\u6e38\u73a9", true, () -> {
                                                ChatHost host = managementHost;
                                                close();
                                                host.enter();
                                        });
                                card.addView(resume);
                        } else {
                                copy(card, "\u56de\u5230\u89d2\u8272\u804a\u5929\uff0c"
                                        + "\u70b9\u51fb\u9876\u90e8\u7684\u300c\u5bf9\u8bdd\u6a21\u5f0f"
                                        + "\u300d\u8fdb\u5165\u5267\u60c5\u3002", 14);
                        }
                        Button unbind = button(a, p, "\u89e3\u9664\u7ed1\u5b9a",
                                false, () -> confirmBinding(settingsPerson, null, back,
                                        null, binding));
                        card.addView(unbind);
                }
                Button select = button(a, p,
                        book == null ? "\u9009\u62e9\u4e16\u754c\u4e66" : "\u66f4\u6362\u4e16\u754c\u4e66",
                        book == null, () -> selectFor(settingsPerson, back));
                card.addView(select);
                gap(body, card, 12);
                Button saveButton = button(a, p, "\u5267\u60c5\u5b58\u6863",
                        false, () -> saves(settingsPerson, back, 1));
                body.addView(saveButton);
        }

        /**
         * Loads the play state, retrying only on 409 `story_home_busy`: at most 3 requests in
         * total. The stamp is checked both before sending and on reply.
         */
        private void readPlay(String settingsPerson, int expectedStamp,
                int retry, NativeApiClient.JsonCallback callback) {
                if (!current(expectedStamp)) {
                        return;
                }
                api.get(chatPath(settingsPerson, "/play"), result -> {
                        if (!current(expectedStamp)) {
                                return;
                        }
                        String code = result.data.optString("code");
                        // The story home is briefly busy; retry with a growing delay.
                        if (result.status == 409
                                && "story_home_busy".equals(code)
                                && retry < MAX_INITIAL_LOAD_RETRIES) {
                                // The first retry waits 450 ms and the second 900 ms. After that,
                                // the 409 reaches the callback unchanged.
                                UI.postDelayed(
                                        () -> readPlay(settingsPerson,
                                                expectedStamp, retry + 1, callback),
                                        LOAD_RETRY_STEP_MILLIS * (retry + 1));
                                return;
                        }
                        callback.onResult(result);
                });
        }

        /**
         * An explicit `reply_as` of narrator or character wins. Otherwise the reply mode is
         * character unless `can_talk` is false. An empty result disables composing in
         * `canCompose`.
         */
        private String replyMode(JSONObject run) {
                String value = run.optString("reply_as");
                if ("narrator".equals(value) || "character".equals(value)) {
                        return value;
                }
                return run.optBoolean("can_talk", true) ? "character" : "";
        }

        private void clearRound() {
                stopRoundVoice();
        }

        /**
         * Sound is off until a playback object says otherwise.
         */
        private boolean soundEnabled() {
                return playback != null && playback.optBoolean("sound", false);
        }

        private boolean backgroundEnabled() {
                return playback != null && playback.optBoolean(
                        "background", false);
        }

        /**
         * Ends the line only if it is still current and no player was created for it.
         */
        private void finishVoiceIfIdle(int token) {
                if (voiceToken == token && roundAudio == null) {
                        finishVoice(token);
                }
        }

        private void onRoundVoiceResponse(
                int token, NativeApiClient.Response response) {
                if (!voiceLive(token) || !response.isSuccessful()) {
                        finishVoice(token);
                        return;
                }
                readRoundVoice(response.data, token, 0);
        }

        /**
         * Ends the current line without cancelling `voiceTimeout` or updating the status text. The
         * token bump turns that timeout and any later player callbacks into no-ops.
         */
        private void finishVoice(int token) {
                if (voiceToken != token) {
                        return;
                }
                // Any later call or callback still holding `token` now fails the equality check,
                // so finishing twice does nothing.
                voiceToken += 1;
                voiceInFlight = false;
                releaseAudio();
                playNextVoice();
        }

        /**
         * The field is cleared before release, so `roundAudio == null` always means no live
         * player.
         */
        private void releaseAudio() {
                MediaPlayer player = roundAudio;
                roundAudio = null;
                if (player != null) {
                        player.release();
                }
        }

        private void cancelVoiceTimeout() {
                if (voiceTimeout != null) {
                        NativeStoryWorld.replyHandler().removeCallbacks(voiceTimeout);
                        voiceTimeout = null;
                }
        }

        /**
         * Plays a downloaded file for `token`. The file is always deleted, whether it plays, fails
         * or is stale.
         */
        private void playRoundFile(int token, File file) {
                if (!voiceLive(token) || file == null) {
                        if (file != null) {
                                file.delete();
                        }
                        finishVoice(token);
                        return;
                }
                // `MediaPlayer.setDataSource(FileDescriptor)` lets the caller close the descriptor
                // once it returns. That is why the stream can close and the file be deleted in
                // `finally`.
                try (FileInputStream input = new FileInputStream(file)) {
                        MediaPlayer player = new MediaPlayer();
                        roundAudio = player;
                        player.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        player.setDataSource(input.getFD());
                        player.setOnCompletionListener(value -> finishVoice(token));
                        // Returning true marks the error as handled, so `MediaPlayer` does not
                        // also call the completion listener.
                        player.setOnErrorListener((value, what, extra) -> {
                                finishVoice(token);
                                return true;
                        });
                        player.setOnPreparedListener(value -> {
                                if (voiceLive(token)) {
                                        value.start();
                                } else {
                                        finishVoice(token);
                                }
                        });
                        player.prepareAsync();
                        // This timeout is never cancelled. If the line already ended, the changed
                        // token makes it a no-op.
                        UI.postDelayed(() -> finishVoice(token), VOICE_PLAY_TIMEOUT_MILLIS);
                } catch (Exception error) {
                        finishVoice(token);
                } finally {
                        file.delete();
                }
        }

        /**
         * Hard stop for all voice work. Clearing `voiced` lets the same lines be voiced again, and
         * an empty `voiceAccount` makes `voiceLive` false for any reply still in flight.
         */
        final void stopRoundVoice() {
                if (openingVoice != null) {
                        UI.removeCallbacks(openingVoice);
                        openingVoice = null;
                }
                cancelVoiceTimeout();
                voiceToken += 1;
                voiceInFlight = false;
                voiceQueue.clear();
                voiced.clear();
                releaseAudio();
                voiceAccount = "";
                voiceFailure = "";
                showVoiceStatus("");
        }

        private boolean voiceVisible() {
                return window.isAttachedToWindow()
                        && window.getWindowVisibility() == View.VISIBLE
                        && window.isShown();
        }

        /**
         * A line keeps going only while it is current, the activity and screen are alive and
         * visible, sound is on, the story has not expired, and the worldbook session key still
         * matches the one captured when the line started.
         */
        private boolean voiceLive(int token) {
                return voiceToken == token
                        && !closed
                        && !a.isFinishing()
                        && !a.isDestroyed()
                        && voiceInFlight
                        && soundEnabled()
                        && voiceVisible()
                        && !voiceAccount.isEmpty()
                        && voiceAccount.equals(api.worldbookSessionKey())
                        && !storyExpired();
        }

        /**
         * An empty text hides the status view. Reply actions are refreshed because their layout
         * depends on it.
         */
        private void showVoiceStatus(String text) {
                if (voiceStatus == null) {
                        return;
                }
                voiceStatus.setText(text);
                voiceStatus.setVisibility(text.isEmpty()
                        ? View.GONE : View.VISIBLE);
                if (replyActions != null) {
                        replyActions.refreshVisibility();
                }
        }

        /**
         * Queues one spoken line. Lines are skipped when sound is off, no story session is held,
         * the text is blank, the speaker is the narrator, or the command id or speaker is empty.
         */
        private void enqueueVoice(String settingsPerson,
                JSONObject run, JSONObject group, JSONObject line) {
                String speaker = line.optString("speaker");
                if (!soundEnabled() || storySession.isEmpty()
                        || line.optString("text").trim().isEmpty()
                        || "narrator".equals(speaker)) {
                        return;
                }
                VoiceLine value = new VoiceLine(
                        settingsPerson, run, group, speaker);
                if (value.command.isEmpty() || value.speaker.isEmpty()) {
                        return;
                }
                // Each command/speaker pair is voiced once; the oldest keys are dropped.
                String key = value.command + ":" + value.speaker;
                if (!voiced.add(key)) {
                        return;
                }
                // `LinkedHashSet` iterates in insertion order, so the first element is the oldest
                // key.
                while (voiced.size() > VOICE_HISTORY_CAP) {
                        voiced.remove(voiced.iterator().next());
                }
                voiceQueue.addLast(value);
                playNextVoice();
        }

        /**
         * Polls a pending job. `polls` only counts, and the overall limit comes from the context
         * timeout.
         */
        private void fetchVoiceJob(int token, String path, int polls) {
                if (!voiceLive(token)) {
                        finishVoice(token);
                        return;
                }
                api.get(path, response -> {
                        if (response.isSuccessful()) {
                                readRoundVoice(response.data, token, polls + 1);
                        } else {
                                finishVoice(token);
                        }
                });
        }

        /**
         * Server states that mean the job may still produce audio. Any other state that is not
         * ready ends the line.
         */
        private static boolean voiceIsPending(String status) {
                return "reserved".equals(status)
                        || "queued".equals(status)
                        || "synthesizing".equals(status)
                        || "recovering".equals(status)
                        || "pending".equals(status)
                        || "running".equals(status);
        }

        /**
         * Plays at most one line at a time. `voiceInFlight` gates the queue, and `finishVoice`
         * calls back here for the next line.
         */
        private void playNextVoice() {
                if (voiceInFlight || voiceQueue.isEmpty() || closed
                        || storySession.isEmpty() || !soundEnabled()
                        || !voiceVisible()) {
                        return;
                }
                VoiceLine line = voiceQueue.removeFirst();
                int token = ++voiceToken;
                voiceInFlight = true;
                // The session key is captured at start. If it changes later, every callback for
                // this line stops.
                voiceAccount = api.worldbookSessionKey();
                // A line that cannot start is dropped silently. Each pass removes one line, so the
                // queue drains instead of looping.
                if (!voiceLive(token)) {
                        finishVoice(token, "");
                        return;
                }
                // Posted on the reply handler so `cancelVoiceTimeout` can remove it. It reports a
                // wait timeout if no clip starts in time.
                voiceTimeout = () -> finishVoice(
                        token, "\u89d2\u8272\u8bed\u97f3\u7b49\u5f85\u8d85\u65f6\u3002"
                                + "\u6587\u5b57\u5df2\u4fdd\u5b58\uff0c\u4e0b\u6761\u5bf9\u8bdd"
                                + "\u4f1a\u7ee7\u7eed\u5c1d\u8bd5\u3002");
                NativeStoryWorld.replyHandler().postDelayed(voiceTimeout, VOICE_CONTEXT_TIMEOUT_MILLIS);
                api.post(chatPath(line.persona, "/voice"), json(
                        "run_id", line.run,
                        "revision", line.revision,
                        "command_id", line.command,
                        "speaker", line.speaker,
                        "story_session_id", storySession), response -> {
                        // Stale replies are ignored here. The line is ended by the token bump that
                        // made it stale, or by the posted timeout.
                        if (!voiceLive(token)) {
                                return;
                        }
                        if (!response.isSuccessful()) {
                                // 402 gets its own message. Other failures use the server message,
                                // falling back to the given text.
                                finishVoice(token, response.status == 402
                                        ? "\u4f59\u989d\u4e0d\u8db3\uff0c"
                                                + "\u672a\u80fd\u751f\u6210\u89d2\u8272"
                                                + "\u8bed\u97f3\u3002"
                                        : response.message("\u89d2\u8272\u8bed\u97f3\u751f\u6210"
                                                + "\u5931\u8d25\uff0c\u6587\u5b57\u53ef\u6b63\u5e38"
                                                + "\u9605\u8bfb\u3002"));
                                return;
                        }
                        readRoundVoice(response.data, token, 0);
                });
        }

        private boolean canCompose() {
                JSONObject run = activePlay == null
                        ? null : activePlay.optJSONObject("run");
                return run != null && !run.optBoolean("ended")
                        && !run.optBoolean("pending")
                        && !replyMode(run).isEmpty();
        }

        /**
         * Ends the current line and keeps a non-empty failure text. An empty failure keeps the
         * previous text. The status appears only once the queue is empty, so earlier failures do
         * not flash between lines.
         */
        private void finishVoice(int token, String failure) {
                if (voiceToken != token) {
                        return;
                }
                cancelVoiceTimeout();
                voiceToken += 1;
                voiceInFlight = false;
                releaseAudio();
                if (!failure.isEmpty()) {
                        voiceFailure = failure;
                }
                if (voiceQueue.isEmpty()) {
                        showVoiceStatus(voiceFailure);
                }
                playNextVoice();
        }

        /**
         * Sending requires an open, idle screen, a run that has not ended and is not pending with
         * a usable reply mode, and an enabled input.
         */
        void sendChatText(EditText input) {
                if (closed || busy || !canCompose() || !input.isEnabled()) {
                        return;
                }
                talk(settingsPerson, returnFromPlay, activePlay,
                                activePlay.optJSONObject("run"), input);
        }

        private EditText editor() {
                return embedded == null ? legacyInput : embedded.input;
        }

        private void applyChatBar(View bar) {
                WorldbookGlassChrome.chatBar(a, bar, p);
        }

        /**
         * Handles a voice job reply in this order: missing voice, disabled, malformed id, ready,
         * pending, then anything else as failure.
         */
        private void readRoundVoice(
                JSONObject result, int token, int polls) {
                if (!voiceLive(token)) {
                        return;
                }
                String id = result.optString("job_id");
                String state = result.optString("status");
                if (("persona_voice_missing".equals(state)
                        || "role_voice_missing".equals(state))) {
                        String reason = "persona_voice_missing".equals(state)
                                ? "\u4e3b\u89d2\u8272\u5c1a\u672a\u8bbe\u7f6e\u97f3\u8272\uff0c"
                                        + "\u8bf7\u5230\u4eba\u8bbe\u97f3\u8272\u8bbe\u7f6e"
                                        + "\u9009\u62e9\u3002"
                                : "\u6b64\u89d2\u8272\u6ca1\u6709\u53ef\u7528\u97f3\u8272\uff0c"
                                        + "\u8bf7\u5728\u4e16\u754c\u4e66\u8bbe\u7f6e\u91cc"
                                        + "\u9009\u62e9\u3002";
                        finishVoice(token, reason);
                        return;
                }
                // `enabled` only ends the line when present and false. An absent key continues.
                if (result.has("enabled") && !result.optBoolean("enabled")) {
                        finishVoice(token, "");
                        return;
                }
                // The id goes into a URL path, so only 1–128 letters, digits, `_` or `-` are
                // accepted. This rules out extra segments or query text.
                if (!id.matches("[a-zA-Z0-9_-]{1,128}")) {
                        finishVoice(token, "\u8bed\u97f3\u670d\u52a1\u672a\u8fd4\u56de"
                                + "\u53ef\u64ad\u653e\u7684\u97f3\u9891\uff0c"
                                + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
                        return;
                }
                String path = "/api/voice/jobs/" + id;
                // Ready is trusted only when `audio_url` is exactly this job's audio path. A
                // mismatch is not pending, so it ends as a failure.
                if ("ready".equals(state)
                        && (path + "/audio").equals(
                                result.optString("audio_url"))) {
                        api.download(path + "/audio", "mp3", file -> {
                                // Stale downloads are deleted without finishing. Whatever made the
                                // token stale already handled the line.
                                if (!voiceLive(token)) {
                                        if (file != null) {
                                                file.delete();
                                        }
                                        return;
                                }
                                if (file == null) {
                                        finishVoice(token,
                                                "\u89d2\u8272\u8bed\u97f3\u4e0b\u8f7d"
                                                + "\u5931\u8d25\uff0c\u5df2\u4fdd\u7559"
                                                + "\u6587\u5b57\u3002");
                                        return;
                                }
                                try (FileInputStream input =
                                        new FileInputStream(file)) {
                                        MediaPlayer player = new MediaPlayer();
                                        roundAudio = player;
                                        player.setAudioAttributes(
                                                new AudioAttributes.Builder()
                                                        .setUsage(AudioAttributes
                                                                .USAGE_MEDIA)
                                                        .setContentType(
                                                                AudioAttributes
                                                                        .CONTENT_TYPE_SPEECH)
                                                        .build());
                                        player.setDataSource(input.getFD());
                                        player.setOnCompletionListener(value -> {
                                                if (voiceLive(token)) {
                                                        Log.d("WorldbookVoice",
                                                                "playback_complete");
                                                }
                                                finishVoice(token, "");
                                        });
                                        // Returning true keeps the completion listener from also
                                        // firing after an error.
                                        player.setOnErrorListener((value, what, extra) -> {
                                                finishVoice(token,
                                                        "\u8fd9\u6bb5\u89d2\u8272"
                                                        + "\u8bed\u97f3"
                                                        + "\u65e0\u6cd5\u64ad"
                                                        + "\u653e\uff0c"
                                                        + "\u5df2\u4fdd\u7559"
                                                        + "\u6587\u5b57\u3002");
                                                return true;
                                        });
                                        player.setOnPreparedListener(value -> {
                                                // A prepared player for a stale line is left for the
                                                // next `finishVoice` or `stopRoundVoice` to release.
                                                if (!voiceLive(token)) {
                                                        return;
                                                }
                                                try {
                                                        int duration =
                                                                value.getDuration();
                                                        // A zero or unknown duration is treated as an empty
                                                        // clip.
                                                        if (duration <= 0) {
                                                                finishVoice(token,
                                                                        "\u89d2\u8272\u8bed\u97f3\u4e3a\u7a7a\uff0c"
                                                                                + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
                                                                return;
                                                        }
                                                        value.start();
                                                        showVoiceStatus("");
                                                        Log.d("WorldbookVoice",
                                                                "playback_started duration_ms="
                                                                        + duration);
                                                        // Replace the wait timeout with one sized to the clip.
                                                        cancelVoiceTimeout();
                                                        voiceTimeout = () -> finishVoice(
                                                                token,
                                                                "\u89d2\u8272\u8bed\u97f3\u64ad\u653e\u4e2d\u65ad\uff0c"
                                                                        + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
                                                        // The clip length plus 8 s of slack. For example, a
                                                        // 12,000 ms clip times out after 20,000 ms.
                                                        NativeStoryWorld.replyHandler().postDelayed(voiceTimeout,
                                                                duration + 8_000L);
                                                } catch (RuntimeException ignored) {
                                                        finishVoice(token,
                                                                "\u89d2\u8272\u8bed\u97f3\u64ad\u653e\u5931\u8d25\uff0c"
                                                        + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
                                                }
                                        });
                                        player.prepareAsync();
                                } catch (Exception error) {
                                        finishVoice(token,
                                                "\u8fd9\u6bb5\u89d2\u8272\u8bed\u97f3\u65e0\u6cd5"
                                                + "\u64ad\u653e\uff0c\u5df2\u4fdd\u7559"
                                                + "\u6587\u5b57\u3002");
                                } finally {
                                        // Safe once `setDataSource` has returned, since the player
                                        // no longer needs the path or the caller's descriptor.
                                        file.delete();
                                }
                        });
                        return;
                }
                if (voiceIsPending(state)) {
                        pollVoice(path, token, polls);
                        return;
                }
                finishVoice(token,
                        "\u89d2\u8272\u8bed\u97f3\u672a\u5408\u6210\u6210\u529f\uff0c"
                                + "\u5df2\u4fdd\u7559\u6587\u5b57\u3002");
        }

    }
}
