package com.pelberio.mika.core.adb

/** A failed connection to adbd, with the [reason] it failed for. */
class AdbConnectionException(val reason: Reason, message: String, cause: Throwable? = null) : Exception(message, cause) {
    enum class Reason {
        /** The endpoint is not on this device. */
        NOT_LOCAL,
        /** adbd refused this client's key. */
        UNAUTHORIZED,
        /** The TLS handshake failed. */
        TLS_FAILED,
        /** Nothing answered. */
        CONNECT_FAILED,
        /** adbd answered something else than expected. */
        PROTOCOL,
    }
}
