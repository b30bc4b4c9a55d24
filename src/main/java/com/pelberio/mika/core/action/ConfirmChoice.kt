package com.pelberio.mika.core.action

/** The user's answer to a confirmation. */
enum class ConfirmChoice { Once, Deny }
