package com.pelberio.mika.core.uistate

/** How waiting for an app to come to the front ended. */
sealed class AppWait {
    data object Arrived : AppWait()
    data object TimedOut : AppWait()
    data class Stopped(val reason: String) : AppWait()
}
