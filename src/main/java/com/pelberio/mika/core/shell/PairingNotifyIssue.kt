package com.pelberio.mika.core.shell

/** Why the pairing-code notification would not show. */
enum class PairingNotifyIssue { NotificationsOff, ChannelOff }
