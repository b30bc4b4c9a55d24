package com.pelberio.mika.settings

/** Mika's accessibility service: running, switched on but not bound by the system, or off. */
enum class AccessibilityState { On, EnabledNotRunning, Off }
