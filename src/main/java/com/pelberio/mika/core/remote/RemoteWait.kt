package com.pelberio.mika.core.remote

/** The task after a wait, and whether its status changed during it. */
data class RemoteWait(val task: RemoteTask, val changed: Boolean)
