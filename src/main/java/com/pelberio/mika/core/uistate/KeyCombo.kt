package com.pelberio.mika.core.uistate

/** One key with its modifiers, as web_interact presses it. */
data class KeyCombo(val key: CdpKeys.Key, val modifiers: Set<KeyModifier> = emptySet()) {
    /** The modifiers as an Android meta state. */
    val androidMeta: Int get() = modifiers.fold(0) { m, k -> m or k.androidMeta }
    /** The modifiers as a DevTools modifier mask. */
    val cdpModifiers: Int get() = modifiers.fold(0) { m, k -> m or k.cdpBit }
}
