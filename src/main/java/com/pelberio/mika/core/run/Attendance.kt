package com.pelberio.mika.core.run

/** Whether a person watches the run: on the phone, reachable through a channel, or nobody. */
enum class Attendance { Attended, Reachable, Unattended }
