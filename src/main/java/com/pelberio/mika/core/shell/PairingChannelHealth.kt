package com.pelberio.mika.core.shell

/** Whether the notification channel that takes the pairing code can show. */
enum class PairingChannelHealth { Ready, Blocked }
