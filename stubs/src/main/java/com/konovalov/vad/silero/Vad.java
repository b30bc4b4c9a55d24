/*
 * Stand-in for the Silero VAD library (com.konovalov.vad.silero), which Maven Central does not
 * serve. Only the members the app calls; written for this project from its callers. It holds no
 * neural model: VadSilero decides speech from the energy of the samples it is given.
 */
package com.konovalov.vad.silero;

import android.content.Context;

import com.konovalov.vad.silero.config.FrameSize;
import com.konovalov.vad.silero.config.Mode;
import com.konovalov.vad.silero.config.SampleRate;

/** Entry point: Vad.builder()...build(). */
public final class Vad {
    private Vad() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Context context;
        private SampleRate sampleRate = SampleRate.SAMPLE_RATE_16K;
        private FrameSize frameSize = FrameSize.FRAME_SIZE_512;
        private Mode mode = Mode.NORMAL;
        private int speechDurationMs = 50;
        private int silenceDurationMs = 300;

        Builder() {
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSampleRate(SampleRate sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setFrameSize(FrameSize frameSize) {
            this.frameSize = frameSize;
            return this;
        }

        public Builder setMode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setSpeechDurationMs(int speechDurationMs) {
            this.speechDurationMs = Math.max(0, speechDurationMs);
            return this;
        }

        public Builder setSilenceDurationMs(int silenceDurationMs) {
            this.silenceDurationMs = Math.max(0, silenceDurationMs);
            return this;
        }

        public VadSilero build() {
            return new VadSilero(context, sampleRate, frameSize, mode,
                    speechDurationMs, silenceDurationMs);
        }
    }
}
