/*
 * Shows a marketplace listing's opening line as an assistant bubble in the home feed and can also
 * voice it. One instance per screen lives in screen.homeFeedOpening, tied to a listing id and a
 * render generation. enter either reuses that instance or replaces it. suspend, voiceDisabled and
 * leave cancel audio, and leave also removes the bubble. request fetches the opening metadata,
 * updates the bubble and, when voice is audible, downloads and plays a recording. snapshotEpoch
 * and the per-attempt delivery URL make late callbacks from superseded requests or downloads do
 * nothing. A failed playback triggers at most one forced re-request.
 */
package cn.ka587.xingling;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class HomeFeedOpening {
    private static final String META = "/api/mobile/marketplace/listings/";
    private static final String RECORDING = "/api/voice/marketplace-opening/";
    private static final Pattern FILTERED =
            Pattern.compile("sp1-[0-9a-f]{32}");

    private final NativeMarketplaceView.Screen screen;
    private final int listing;
    private final long generation;
    /**
     * revision is the last opening version seen; playedRevision is the last one whose playback
     * actually started, which stops replays.
     */
    private String revision = "";
    private String delivery = "";
    private String playedRevision = "";
    private TextView bubble;
    private boolean attempted;
    private boolean loading;
    private boolean suspended;
    /**
     * Incremented on each request and on suspend; a response carrying an older epoch is ignored.
     */
    private long snapshotEpoch;

    private HomeFeedOpening(NativeMarketplaceView.Screen screen, int listing) {
        this.screen = screen;
        this.listing = listing;
        generation = screen.renderGeneration;
    }

    static void enter(NativeMarketplaceView.Screen screen, int listing) {
        if (!eligible(screen, listing)) return;
        HomeFeedOpening current = screen.homeFeedOpening;
        // For the same listing and render generation the instance is reused. It resumes if
        // suspended, or requests again if nothing was attempted yet and voice is now audible.
        if (current != null && current.listing == listing
                && current.generation == screen.renderGeneration) {
            if (current.suspended) {
                current.suspended = false;
                current.request(false);
            } else if (!current.loading && !current.attempted && current.audible()) {
                current.request(false);
            }
            return;
        }
        // Otherwise the old instance is torn down, bubble included, before a fresh one starts.
        leave(screen);
        current = new HomeFeedOpening(screen, listing);
        screen.homeFeedOpening = current;
        current.request(false);
    }

    static void resumed(NativeMarketplaceView.Screen screen) {
        enter(screen, screen.homeCurrentListingId());
    }

    static void voiceDisabled(NativeMarketplaceView.Screen screen) {
        HomeFeedOpening current = screen.homeFeedOpening;
        if (current == null) return;
        // Clearing these lets a later enter request and play the recording again once voice is
        // back.
        current.attempted = false;
        current.playedRevision = "";
        current.releaseDelivery();
    }

    static void suspend(NativeMarketplaceView.Screen screen) {
        HomeFeedOpening current = screen.homeFeedOpening;
        if (current == null) return;
        current.suspended = true;
        // Bumping the epoch makes any in-flight response return early.
        current.snapshotEpoch++;
        current.loading = false;
        current.releaseDelivery();
    }

    static void leave(NativeMarketplaceView.Screen screen) {
        HomeFeedOpening current = screen.homeFeedOpening;
        // Detached first, so callbacks from the old instance fail current().
        screen.homeFeedOpening = null;
        if (current == null) return;
        if (current.bubble != null) {
            screen.messages.removeView(current.bubble);
        }
        current.releaseDelivery();
    }

    private static boolean eligible(
            NativeMarketplaceView.Screen screen, int listing) {
        return listing > 0 && screen.visible && !screen.gridMode
                && screen.homeCurrentListingId() == listing
                && !HomeFeedTurn.hasTurn(screen, listing);
    }

    private boolean current() {
        return !suspended && screen.homeFeedOpening == this
                && screen.renderGeneration == generation
                && eligible(screen, listing);
    }

    private void request(boolean forceText) {
        loading = true;
        final long epoch = ++snapshotEpoch;
        screen.api.get(META + listing + "/opening", response -> {
            // A stale response returns before touching loading, so a newer request's flag stays
            // set.
            if (epoch != snapshotEpoch) return;
            loading = false;
            if (!current()) return;
            JSONObject data = response == null ? null : response.data;
            if (response == null || response.status != 200 || data == null
                    || !data.optBoolean("ok")
                    || data.optInt("id") != listing) {
                // A bad response removes the bubble and marks the attempt, so enter does not retry
                // it on its own.
                showText("");
                attempted = true;
                return;
            }
            String opening = data.optString("opening_text", "").trim();
            String changed = data.optString("opening_version", "");
            boolean versionChanged = !revision.equals(changed);
            revision = changed;
            showText(opening);
            if (!audible()) return;
            attempted = true;
            // Playback is skipped on a forced retry whose version did not change, for a version
            // already played, for empty text, for an empty version or one over 128 characters, and
            // when no recording exists.
            if ((forceText && !versionChanged) || changed.equals(playedRevision)
                    || opening.isEmpty() || changed.isEmpty()
                    || changed.length() > 128
                    || !data.optBoolean("has_recording")) return;
            // Plays only when the opening has neither a fullwidth nor an ASCII opening
            // parenthesis, unless the version matches FILTERED.
            if ((opening.indexOf('\uff08') < 0 && opening.indexOf('(') < 0)
                    || FILTERED.matcher(changed).matches()) {
                play(changed, forceText);
            }
        });
    }

    private void showText(String text) {
        if (text.isEmpty()) {
            if (bubble != null) screen.messages.removeView(bubble);
            bubble = null;
        } else if (bubble != null && bubble.getParent() == screen.messages) {
            if (!text.contentEquals(bubble.getText())) {
                bubble.setText(HomeProfileRestore.restyled(bubble, text));
            }
        } else {
            bubble = screen.homeAppendBubble("assistant", text);
        }
    }

    private boolean audible() {
        return screen.homeMarketplaceVoiceEnabled()
                && screen.root.isShown()
                && screen.root.getWindowVisibility() == View.VISIBLE;
    }

    private void play(String changed, boolean retried) {
        // The random home parameter makes every delivery URL unique, so comparing against delivery
        // identifies exactly one attempt.
        delivery = RECORDING + listing + "?v=" + Uri.encode(changed)
                + "&audience=account&home=" + UUID.randomUUID();
        String url = delivery;
        NativeChatAudioStore.download(screen.api, url, file -> {
            // A download for a superseded attempt evicts its file and stops.
            if (!url.equals(delivery)) {
                if (file != null) NativeChatAudioStore.evict(screen.api, url);
                return;
            }
            // If the view is no longer current or audible, the file is dropped and attempted is
            // cleared so a later enter can try again.
            if (!current() || !audible()) {
                release(url);
                attempted = false;
                return;
            }
            if (file == null) {
                failed(url, retried);
                return;
            }
            try {
                screen.voice.playPrepared(url, new NativeVoiceService.Callback() {
                    @Override public void onReady(String ignored) {}
                    @Override public void onPlaybackStarted(long durationMs) {
                        // playedRevision is recorded only when playback really starts for the live
                        // delivery.
                        if (url.equals(delivery) && current()) {
                            playedRevision = changed;
                        }
                    }
                    @Override public void onPlaybackComplete() { release(url); }
                    @Override public void onFailed(String error) {
                        failed(url, retried);
                    }
                });
            } catch (RuntimeException playbackFailure) {
                failed(url, retried);
            }
        });
    }

    private void failed(String url, boolean retried) {
        if (!url.equals(delivery)) return;
        release(url);
        // Retries once: the re-request passes forceText true, which reaches play as retried, so a
        // second failure does not loop.
        if (!retried && current() && audible()) request(true);
    }

    private void release(String url) {
        // Only the live delivery is cleared and evicted; calls for older URLs do nothing.
        if (!url.equals(delivery)) return;
        delivery = "";
        NativeChatAudioStore.evict(screen.api, url);
    }

    private void releaseDelivery() {
        if (!delivery.isEmpty()) release(delivery);
    }
}
