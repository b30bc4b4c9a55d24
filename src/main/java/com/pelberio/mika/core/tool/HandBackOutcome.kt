package com.pelberio.mika.core.tool

/** How the user ended a takeover. */
@Suppress("EnumEntryName")
enum class HandBackOutcome { complete, skipped, timeout }
