package com.pelberio.mika.core.trigger

/** A saved schedule: whether its alarm can fire on time, and whether the user was told if not. */
data class Scheduled(val onTime: Boolean, val userNotified: Boolean)
