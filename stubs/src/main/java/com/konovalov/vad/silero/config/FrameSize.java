/*
 * Stand-in for the Silero VAD library (com.konovalov.vad.silero), which Maven Central does not
 * serve. Only the members the app calls; written for this project from its callers.
 */
package com.konovalov.vad.silero.config;

/** Samples per frame handed to isSpeech. */
public enum FrameSize {
    FRAME_SIZE_256(256),
    FRAME_SIZE_512(512),
    FRAME_SIZE_768(768),
    FRAME_SIZE_1024(1024),
    FRAME_SIZE_1536(1536);

    private final int value;

    FrameSize(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
