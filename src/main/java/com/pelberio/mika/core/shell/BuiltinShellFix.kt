package com.pelberio.mika.core.shell

/** What the user can do about a failed built-in shell. */
enum class BuiltinShellFix { Retry, RePair, OpenWifi, OpenWirelessDebugging, RunUsbCommand }
