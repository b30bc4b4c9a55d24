/*
 * Stand-in for the Silero VAD library (com.konovalov.vad.silero), which Maven Central does not
 * serve. Only the members the app calls; written for this project from its callers.
 */
package com.konovalov.vad.silero.config;

/** Input sample rates, in Hz. */
public enum SampleRate {
    SAMPLE_RATE_8K(8000),
    SAMPLE_RATE_16K(16000);

    private final int value;

    SampleRate(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
