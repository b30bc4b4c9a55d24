package com.pelberio.mika.core.remote

/** The relay link: off, dialling, up, down (retrying), refused the token, or speaking another protocol. */
enum class RelayState { Off, Connecting, Online, Offline, Unauthorized, Incompatible }
