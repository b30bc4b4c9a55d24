package com.pelberio.mika.core.run

/** Where a stored run stands in its life. */
enum class RunPhase { Queued, Preparing, Running, Paused, WaitingUser, Parked, Finishing, Aftercare, Ended, Interrupted }
