package com.pelberio.mika.core.shell

/** The step setup is probably stuck on, and whether its state could not be read at all. */
data class SetupSuspect(val step: SetupStep, val unreadable: Boolean)
