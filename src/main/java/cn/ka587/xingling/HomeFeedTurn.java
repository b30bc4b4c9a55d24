/*
 * Static helpers that manage one chat turn in a marketplace Screen's home feed: rebuilding the
 * last user message and its answer, and revealing a server answer either at once or in step with
 * synthesized speech. accept drops replies that are no longer current, then either shows the
 * segments directly or creates an AudioReveal, stores it in screen.homeAudioReveal and starts
 * synthesis with it as the callback. That field is the shared state. begin and leave cancel the
 * reveal so its text never shows, while hide, pause and voiceDisabled run it at once so the text
 * appears without waiting for audio.
 */
package cn.ka587.xingling;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import cn.ka587.xingling.NativeMarketplaceView.Screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeFeedTurn {
    private static final long MAX_TEXT_WAIT_MS = 1250L;
    private static final long AUDIO_LEAD_MS = 90L;
    /**
     * All reveal scheduling goes through this one main-looper handler, so removeCallbacks on it
     * clears both the deadline post and any queued callback posts.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private HomeFeedTurn() {}

    static void begin(Screen screen) {
        screen.voice.cancel();
        leave(screen);
    }

    static void leave(Screen screen) {
        HomeFeedOpening.leave(screen);
        // cancel drops the reveal without showing its text, unlike settle, which runs it.
        if (screen.homeAudioReveal != null) screen.homeAudioReveal.cancel();
        HomeProfileRestore.begin(screen.messages);
    }

    static void hide(Screen screen) {
        HomeFeedOpening.leave(screen);
        settle(screen);
    }

    static void pause(Screen screen) {
        HomeFeedOpening.suspend(screen);
        settle(screen);
    }

    private static void settle(Screen screen) {
        // Running the reveal shows the pending answer now instead of after audio; run does nothing
        // if this reveal is no longer the screen's active one.
        if (screen.homeAudioReveal != null) screen.homeAudioReveal.run();
        HomeProfileRestore.settle(screen.messages);
    }

    static void voiceDisabled(Screen screen) {
        HomeFeedOpening.voiceDisabled(screen);
        if (screen.homeAudioReveal != null) screen.homeAudioReveal.run();
    }

    /** Newest queued message for the listing, else the active one if it belongs to the listing. */
    private static Screen.PendingPreviewMessage latestPending(Screen screen, int listingId) {
        for (Iterator<Screen.PendingPreviewMessage> it = screen.outgoingMessages.descendingIterator(); it.hasNext();) {
            Screen.PendingPreviewMessage pending = it.next();
            if (pending.listingId == listingId) return pending;
        }
        Screen.PendingPreviewMessage active = screen.activeMessage;
        return active != null && active.listingId == listingId ? active : null;
    }

    private static JSONArray history(Screen screen, int listingId) {
        JSONObject session = screen.sessions.get(listingId);
        return session == null ? null : session.optJSONArray("messages");
    }

    /**
     * True once any view in the message list is tagged user, or a message for this listing is
     * queued or in flight; the view scan does not check the listing.
     */
    static boolean hasTurn(Screen screen, int listingId) {
        for (int i = 0; i < screen.messages.getChildCount(); i++) {
            if ("user".equals(screen.messages.getChildAt(i).getTag())) return true;
        }
        return latestPending(screen, listingId) != null;
    }

    static void restore(Screen screen) {
        int listingId = screen.homeCurrentListingId();
        if (listingId <= 0) return;
        Screen.PendingPreviewMessage pending = latestPending(screen, listingId);
        if (pending != null) {
            screen.intro.setVisibility(View.GONE);
            screen.homeAppendBubble("user", pending.text);
            if (pending.waiting.getParent() == null) screen.messages.addView(pending.waiting);
            return;
        }
        JSONArray messages = history(screen, listingId);
        if (messages == null) return;
        List<String> segments = new ArrayList<>();
        // Walks the history backwards, gathering assistant replies until it reaches the most
        // recent user message, so only the last turn is rebuilt. Example: user hi, assistant a,
        // assistant b collects b then a, which reverse to a, b under the hi bubble.
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            String role = message.optString("role");
            String content = message.optString("content", "").trim();
            if ("user".equals(role)) {
                // An empty latest user message ends the restore with nothing shown, even if
                // replies follow it.
                if (content.isEmpty()) return;
                screen.intro.setVisibility(View.GONE);
                screen.homeAppendBubble("user", content);
                if (!segments.isEmpty()) {
                    Collections.reverse(segments);
                    TextView bubble = screen.homeAppendBubble("assistant", "");
                    HomeProfileRestore.restoreAnswer(screen.messages, bubble, segments);
                }
                return;
            }
            if ("assistant".equals(role) && !message.optBoolean("fixed_opening") && !content.isEmpty()) {
                segments.add(content);
            }
        }
    }

    /**
     * A reply applies only while the same listing is shown and HomeProfileRestore still treats
     * this waiting view as current.
     */
    private static boolean current(Screen screen, Screen.PendingPreviewMessage pending) {
        return screen.homeCurrentListingId() == pending.listingId
                && HomeProfileRestore.isCurrent(screen.messages, pending.waiting);
    }

    static void accept(Screen screen,
            Screen.PendingPreviewMessage pending,
            JSONObject response,
            List<String> segments) {
        if (!current(screen, pending)) return;
        if (segments.isEmpty()) {
            screen.messages.removeView(pending.waiting);
            return;
        }
        // When the feed is not on screen or voice is off, the text is shown directly with no
        // audio.
        if (!screen.visible || screen.gridMode || !screen.root.isShown()
                || screen.root.getWindowVisibility() != View.VISIBLE
                || !screen.homeMarketplaceVoiceEnabled()) {
            HomeProfileRestore.answer(screen.messages, pending.waiting, segments);
            return;
        }
        String speech = HomeReplyText.speech(segments);
        if (speech.isEmpty()) {
            HomeProfileRestore.answer(screen.messages, pending.waiting, segments);
            return;
        }
        AudioReveal reveal = new AudioReveal(screen, pending, segments);
        // Storing the reveal makes it the active one; an earlier reveal's run then returns early
        // because its identity check fails.
        screen.homeAudioReveal = reveal;
        // Fallback post: without an earlier playback callback, the text shows at the deadline,
        // 1250 ms after the reveal was built.
        MAIN.postAtTime(reveal, reveal.deadline);
        try {
            screen.voice.synthesize(
                    response.optString("voice_persona_id", "marketplace_default"),
                    speech,
                    "native-market-" + pending.listingId + "-" + UUID.randomUUID(),
                    "marketplace_message",
                    response.optString("token", ""),
                    "marketplace",
                    reveal);
        } catch (RuntimeException error) {
            reveal.run();
        }
    }

    /** Reveals the answer text once playback fails, completes, starts, or the deadline passes. */
    static final class AudioReveal implements Runnable, NativeVoiceService.Callback {
        private final Screen screen;
        private final Screen.PendingPreviewMessage pending;
        private final List<String> segments;
        private final long deadline = SystemClock.uptimeMillis() + MAX_TEXT_WAIT_MS;

        AudioReveal(Screen screen,
                Screen.PendingPreviewMessage pending,
                List<String> segments) {
            this.screen = screen;
            this.pending = pending;
            this.segments = segments;
        }

        /**
         * Removes every queued post of this runnable and clears the screen field only if it still
         * points here, so a newer reveal is never cleared.
         */
        void cancel() {
            MAIN.removeCallbacks(this);
            if (screen.homeAudioReveal == this) screen.homeAudioReveal = null;
        }

        @Override
        public void run() {
            if (screen.homeAudioReveal != this) return;
            cancel();
            if (current(screen, pending)) {
                HomeProfileRestore.answer(screen.messages, pending.waiting, segments);
            }
        }

        @Override public void onReady(String originalText) {}

        @Override
        public void onFailed(String status) {
            MAIN.post(this);
        }

        @Override
        public void onPlaybackComplete() {
            MAIN.post(this);
        }

        @Override
        public void onPlaybackStarted(long durationMs) {
            // Replaces the deadline post with an earlier one. Example: playback starting 400 ms
            // after construction shows the text at 490 ms; starting at 1200 ms, min(1250, 1290)
            // keeps it at 1250 ms.
            MAIN.post(() -> {
                if (screen.homeAudioReveal != this) return;
                MAIN.removeCallbacks(this);
                // Reveal shortly after audio starts, but never later than the deadline.
                MAIN.postAtTime(this, Math.min(deadline, SystemClock.uptimeMillis() + AUDIO_LEAD_MS));
            });
        }
    }
}
