package com.pelberio.mika.core.uistate

/**
 * How a system action went: the input [result], the app that [handledBy] it, and for alarms whether
 * the next system alarm could be read ([alarmReadable]) and when it fires ([nextAlarmAfter]).
 */
data class SystemActionResult(
    val result: ActionResult,
    val handledBy: String? = null,
    val alarmReadable: Boolean = false,
    val nextAlarmAfter: Long? = null,
)
