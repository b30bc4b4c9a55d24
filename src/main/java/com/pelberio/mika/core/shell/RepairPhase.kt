package com.pelberio.mika.core.shell

/** Where an accessibility repair stands. */
enum class RepairPhase { Idle, Pending, Repairing }
