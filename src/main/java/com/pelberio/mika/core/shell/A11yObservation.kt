package com.pelberio.mika.core.shell

/** The accessibility service as seen: [enabled] in settings, [connected] running. */
data class A11yObservation(val enabled: Boolean, val connected: Boolean) {
    /** Enabled in settings but not running. */
    val stuck: Boolean get() = enabled && !connected
}
