package com.pelberio.mika.core.run

/** Where a run came from and who is there to answer it. */
data class RunProvenance(
    val origin: RunOrigin = RunOrigin.Ui,
    val attendance: Attendance = Attendance.Attended,
)
