/*
 * Voice playback callback that reveals a pending preview reply in step with audio, acting only
 * while the screen still shows the listing the reply belongs to. A failure times the reveal from
 * an estimate, playback start uses the reported duration, and completion finishes every reveal
 * state.
 */
package cn.ka587.xingling;

import java.util.List;

class RevealCallback implements NativeVoiceService.Callback {
    final NativeMarketplaceView.Screen screen;
    final NativeMarketplaceView.Screen.PendingPreviewMessage pending;
    final List replySegments;

    RevealCallback(NativeMarketplaceView.Screen screen,
                   NativeMarketplaceView.Screen.PendingPreviewMessage pending,
                   List replySegments) {
        this.screen = screen;
        this.pending = pending;
        this.replySegments = replySegments;
    }

    @Override
    public void onFailed(String reason) {
        if (screen.currentListingId() == pending.listingId) {
            // Without audio, the reveal is timed from the screen's estimate for the reply
            // segments.
            screen.revealReplySegments(pending, screen.estimatedRevealDuration(replySegments), true);
        }
    }

    @Override
    public void onPlaybackStarted(long durationMs) {
        if (screen.currentListingId() == pending.listingId) {
            screen.revealReplySegments(pending, durationMs, true);
        }
    }

    @Override
    public void onPlaybackComplete() {
        if (screen.currentListingId() != pending.listingId) return;
        // revealSequence may be null; the reply reveals are finished in either case.
        if (pending.revealSequence != null) pending.revealSequence.finish();
        // Once playback ends, show whatever part of the reply is still hidden.
        for (NativeCharacterReveal.TextState state : pending.replyReveals) state.finish();
    }

    /**
     * Ready needs no action here.
     */
    @Override public void onReady(String reason) {}
}
