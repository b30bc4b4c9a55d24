package com.pelberio.mika.core.remote

/** The wall clock the remote host counts failures and activity by. */
internal fun defaultClock(): Long = System.currentTimeMillis()
