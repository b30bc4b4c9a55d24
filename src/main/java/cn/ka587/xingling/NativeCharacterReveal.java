package cn.ka587.xingling;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Character-by-character text reveal. The whole text is always laid out, so the bubble keeps its
 * size; the part not yet revealed is transparent and the character being revealed fades in.
 */
final class NativeCharacterReveal {
    private NativeCharacterReveal() {
    }

    /** The reveal state of one TextView; progress counts code points. */
    static final class TextState {
        final TextView view;
        private String text = "";
        private int color;
        private double progress;

        TextState(TextView view) {
            this.view = view;
            this.color = view.getCurrentTextColor();
        }

        void bind(String text, int color) {
            this.text = text == null ? "" : text;
            this.color = color;
            render();
        }

        int total() {
            return text.codePointCount(0, text.length());
        }

        void setProgress(double progress) {
            this.progress = Math.max(0d, Math.min(total(), progress));
            render();
        }

        void finish() {
            setProgress(total());
        }

        private void render() {
            int total = total();
            int whole = (int) Math.floor(progress);
            if (whole >= total) {
                view.setText(text);
                view.setTextColor(color);
                return;
            }
            SpannableString spans = new SpannableString(text);
            int start = text.offsetByCodePoints(0, whole);
            int next = text.offsetByCodePoints(start, 1);
            int alpha = (int) Math.round(Color.alpha(color) * (progress - whole));
            spans.setSpan(new ForegroundColorSpan(color), 0, start,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new ForegroundColorSpan((alpha << 24) | (color & 0x00ffffff)),
                    start, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), next, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spans);
        }
    }

    /**
     * Reveals the states one after another over durationMs, starting startProgress code points in,
     * driven by the host view's frames.
     */
    static final class Sequence implements Runnable {
        private final TextView host;
        private final List<TextState> states;
        private final long durationMs;
        private final double startProgress;
        private final long startedAt = SystemClock.uptimeMillis();
        private boolean stopped;

        Sequence(TextView host, List<TextState> states, long durationMs, double startProgress) {
            this.host = host;
            this.states = new ArrayList<>(states);
            this.durationMs = Math.max(1L, durationMs);
            this.startProgress = Math.max(0d, startProgress);
            host.postOnAnimation(this);
        }

        @Override
        public void run() {
            if (stopped) return;
            int total = 0;
            for (TextState state : states) total += state.total();
            double fraction = Math.min(1d,
                    (SystemClock.uptimeMillis() - startedAt) / (double) durationMs);
            apply(startProgress + (total - startProgress) * fraction);
            if (fraction < 1d) host.postOnAnimation(this);
            else stopped = true;
        }

        private void apply(double progress) {
            double remaining = progress;
            for (TextState state : states) {
                double visible = Math.max(0d, Math.min(state.total(), remaining));
                state.setProgress(visible);
                remaining -= visible;
            }
        }

        /** Stops where it is. */
        void cancel() {
            stopped = true;
            host.removeCallbacks(this);
        }

        /** Stops and shows every state in full. */
        void finish() {
            cancel();
            for (TextState state : states) state.finish();
        }
    }
}
