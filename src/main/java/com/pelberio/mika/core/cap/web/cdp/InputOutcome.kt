package com.pelberio.mika.core.cap.web.cdp

/** How one DevTools input gesture went. */
sealed class InputOutcome<out T> {
    data class Done<T>(val value: T) : InputOutcome<T>()
    /** Nothing reached the page; native input may carry the gesture instead. */
    data class NotSent(val error: Throwable) : InputOutcome<Nothing>()
    /** It failed after input may have reached the page; it must not be repeated. */
    data class Uncertain(val error: Throwable) : InputOutcome<Nothing>()
}
