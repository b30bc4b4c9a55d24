package com.pelberio.mika.core.shell

/** What one settings window showed: a pairing code and the pairing port, each when seen. */
data class PairingScreenReading(val code: String?, val port: Int?)
