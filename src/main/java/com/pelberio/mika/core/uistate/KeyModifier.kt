package com.pelberio.mika.core.uistate

/** A modifier key, with its DevTools bit and its Android meta state. */
enum class KeyModifier(val cdpBit: Int, val androidMeta: Int) {
    Alt(1, 0x02), Control(2, 0x1000), Meta(4, 0x10000), Shift(8, 0x01),
}
