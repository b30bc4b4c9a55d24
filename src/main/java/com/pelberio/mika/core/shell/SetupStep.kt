package com.pelberio.mika.core.shell

/** The steps of setting up phone control, in order. */
enum class SetupStep { DeveloperOptions, UsbDebugging, WirelessDebugging, PairingCode, Connect, Accessibility }
