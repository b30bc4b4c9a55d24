package com.pelberio.mika.core.shell

/** What the built-in shell may keep in order for the user, each only with their consent. */
enum class RecoveryCapability { Accessibility, BatteryWhitelist, RestoreAfterReboot, AutoWirelessDebugging }
