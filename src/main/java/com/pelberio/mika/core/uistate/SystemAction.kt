package com.pelberio.mika.core.uistate

/** A system page an app opens for the user (alarm clock, calendar…), filled in for them to save. */
sealed class SystemAction {
    data class SetAlarm(val hour: Int, val minute: Int, val message: String?) : SystemAction()

    data class AddCalendarEvent(
        val title: String,
        val startMs: Long,
        val endMs: Long,
        val allDay: Boolean,
        val location: String?,
        val description: String?,
    ) : SystemAction()
}
