/*
 * Stand-in for the Silero VAD library (com.konovalov.vad.silero), which Maven Central does not
 * serve. Only the members the app calls; written for this project from its callers. It holds no
 * neural model: speech is decided from the energy of the 16-bit samples given to isSpeech.
 */
package com.konovalov.vad.silero;

import android.content.Context;

import com.konovalov.vad.silero.config.FrameSize;
import com.konovalov.vad.silero.config.Mode;
import com.konovalov.vad.silero.config.SampleRate;

/**
 * Energy detector. A frame is loud when its RMS level is the mode's margin above a noise floor
 * that follows quiet frames quickly and loud frames slowly, and above an absolute minimum. Speech
 * starts after speechDurationMs of loud frames and ends after silenceDurationMs of quiet ones.
 */
public final class VadSilero implements AutoCloseable {
    /** Frames quieter than this (dBFS) never count as speech. */
    private static final double MIN_SPEECH_DB = -50.0;
    private static final double INITIAL_FLOOR_DB = -60.0;

    private final int sampleRate;
    private final double marginDb;
    private final int speechDurationMs;
    private final int silenceDurationMs;
    private double noiseFloorDb = INITIAL_FLOOR_DB;
    private double loudMs;
    private double quietMs;
    private boolean speaking;
    private boolean closed;

    VadSilero(Context context, SampleRate sampleRate, FrameSize frameSize, Mode mode,
              int speechDurationMs, int silenceDurationMs) {
        this.sampleRate = sampleRate.getValue();
        this.marginDb = mode.getMarginDb();
        this.speechDurationMs = speechDurationMs;
        this.silenceDurationMs = silenceDurationMs;
    }

    public boolean isSpeech(short[] audio) {
        if (closed) throw new IllegalStateException("VAD is closed");
        if (audio == null || audio.length == 0) return speaking;
        double sum = 0;
        for (short sample : audio) sum += (double) sample * sample;
        double rms = Math.sqrt(sum / audio.length) / 32768.0;
        double levelDb = rms <= 0 ? -120.0 : 20.0 * Math.log10(rms);
        boolean loud = levelDb >= MIN_SPEECH_DB && levelDb >= noiseFloorDb + marginDb;
        // The floor drops to quieter frames quickly and rises slowly, so speech does not lift it.
        if (levelDb < noiseFloorDb) {
            noiseFloorDb += (levelDb - noiseFloorDb) * 0.5;
        } else if (!loud) {
            noiseFloorDb += (levelDb - noiseFloorDb) * 0.05;
        } else {
            noiseFloorDb += (levelDb - noiseFloorDb) * 0.005;
        }
        double frameMs = audio.length * 1000.0 / sampleRate;
        if (loud) {
            loudMs += frameMs;
            quietMs = 0;
            if (!speaking && loudMs >= speechDurationMs) speaking = true;
        } else {
            quietMs += frameMs;
            loudMs = 0;
            if (speaking && quietMs >= silenceDurationMs) speaking = false;
        }
        return speaking;
    }

    @Override
    public void close() {
        closed = true;
    }
}
