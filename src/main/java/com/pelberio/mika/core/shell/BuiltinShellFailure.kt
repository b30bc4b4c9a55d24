package com.pelberio.mika.core.shell

/** Why the built-in shell (wireless debugging to the phone itself) could not start. */
enum class BuiltinShellFailure {
    NoWifi, WifiNotAllowed, NotLocal, PairingWindowClosed, WrongCode, ConnectFailed, AuthorizationRevoked,
    KeyUnreadable, HelperStartFailed, UsbHelperStopped, Unknown,
    ;

    /** The failure happened while pairing, so the pairing code is asked for again. */
    val duringPairing: Boolean get() = this == PairingWindowClosed || this == WrongCode
}
