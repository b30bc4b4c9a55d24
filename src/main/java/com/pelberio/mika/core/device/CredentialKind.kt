package com.pelberio.mika.core.device

/** The lock screen credential: a numeric PIN or a password. */
enum class CredentialKind { Pin, Password }
