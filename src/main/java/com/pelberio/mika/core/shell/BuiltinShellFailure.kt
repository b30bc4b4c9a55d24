package com.pelberio.mika.core.shell

/** Why the built-in shell (wireless debugging to the phone itself) could not start. */
enum class BuiltinShellFailure {
    NoWifi, WifiNotAllowed, NotLocal, PairingWindowClosed, WrongCode, ConnectFailed, AuthorizationRevoked,
    KeyUnreadable, HelperStartFailed, UsbHelperStopped, Unknown,
}
