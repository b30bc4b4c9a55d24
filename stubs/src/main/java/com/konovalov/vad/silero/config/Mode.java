/*
 * Stand-in for the Silero VAD library (com.konovalov.vad.silero), which Maven Central does not
 * serve. Only the members the app calls; written for this project from its callers.
 */
package com.konovalov.vad.silero.config;

/**
 * How readily a frame counts as speech. In this stand-in the mode is the margin, in dB, by which
 * a frame's level must exceed the tracked noise floor.
 */
public enum Mode {
    NORMAL(9.0),
    AGGRESSIVE(12.0),
    VERY_AGGRESSIVE(15.0);

    private final double marginDb;

    Mode(double marginDb) {
        this.marginDb = marginDb;
    }

    public double getMarginDb() {
        return marginDb;
    }
}
