package com.pelberio.mika.core.shell

/** Reads the "pair with code" dialog of the wireless-debugging settings. */
object PairingScreen {
    /** A code to pair with, and the port when the dialog showed it. */
    data class Attempt(val code: String, val port: Int?)

    private val CODE = Regex("^\\s*(\\d{3}\\s?\\d{3})\\s*$")
    private val HOST_PORT = Regex("(?:\\d{1,3}(?:\\.\\d{1,3}){3}|\\[[0-9a-fA-F:]+]):(\\d{2,5})")

    /** The code and port among a window's texts; null when it shows neither. */
    fun read(texts: List<String>): PairingScreenReading? {
        val code = texts.firstNotNullOfOrNull { CODE.find(it)?.groupValues?.get(1)?.let(PairingCode::normalize) }
        val port = texts.firstNotNullOfOrNull { t -> HOST_PORT.find(t)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..65535 } }
        if (code == null && port == null) return null
        return PairingScreenReading(code, port)
    }

    /**
     * Whether to pair with what [reading] shows: a code not [tried] yet, a port from the screen or
     * found by discovery, and a shell that is not already running.
     */
    fun attempt(reading: PairingScreenReading, portFound: Boolean, status: BuiltinShellStatus, tried: Set<String>): Attempt? {
        val code = reading.code ?: return null
        if (code in tried) return null
        if (status == BuiltinShellStatus.Running) return null
        if (reading.port == null && !portFound) return null
        return Attempt(code, reading.port)
    }
}
