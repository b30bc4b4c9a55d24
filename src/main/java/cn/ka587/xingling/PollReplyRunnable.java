/*
 * Holds the arguments of one reply poll and passes them unchanged to the screen's pollReply when
 * run, so the call can be posted or scheduled as a Runnable.
 */
package cn.ka587.xingling;

import android.widget.TextView;

public final class PollReplyRunnable implements Runnable {
    public final NativeChatView.Screen screen;
    public final String requestId;
    public final long startedAt;
    public final int attempt;
    public final String label;
    public final int count;
    public final TextView view;
    public PollReplyRunnable(NativeChatView.Screen screen, String requestId, long startedAt, int attempt, String label, int count, TextView view) {
        this.screen = screen;
        this.requestId = requestId;
        this.startedAt = startedAt;
        this.attempt = attempt;
        this.label = label;
        this.count = count;
        this.view = view;
    }
    @Override
    public final void run() {
        // Every field is final, so each run of the same instance repeats the poll with identical
        // request id, start time, attempt, label, count and view.
        screen.pollReply(requestId, startedAt, attempt, label, count, view);
    }
}
