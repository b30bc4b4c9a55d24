package com.pelberio.mika.cap.phone.shell

import android.content.Intent
import android.provider.AlarmClock
import android.provider.CalendarContract
import com.pelberio.mika.core.uistate.SystemAction

/**
 * A [SystemAction] as the system intent that opens it filled in: the alarm clock's set-alarm page or the
 * calendar's insert page. The user saves it there.
 */
object SystemIntents {
    /** What to send: the intent action with its extras and, for the calendar, its data uri. */
    data class Spec(val action: String, val extras: Map<String, Any>, val data: String? = null)

    /** An activity that answers a spec; [system] when it is part of the system image. */
    data class Handler(val packageName: String, val className: String, val system: Boolean)

    fun spec(action: SystemAction): Spec = when (action) {
        is SystemAction.SetAlarm -> Spec(
            AlarmClock.ACTION_SET_ALARM,
            buildMap {
                put(AlarmClock.EXTRA_HOUR, action.hour)
                put(AlarmClock.EXTRA_MINUTES, action.minute)
                action.message?.let { put(AlarmClock.EXTRA_MESSAGE, it) }
            },
        )
        is SystemAction.AddCalendarEvent -> Spec(
            Intent.ACTION_INSERT,
            buildMap {
                put(CalendarContract.Events.TITLE, action.title)
                put(CalendarContract.EXTRA_EVENT_BEGIN_TIME, action.startMs)
                put(CalendarContract.EXTRA_EVENT_END_TIME, action.endMs)
                put(CalendarContract.EXTRA_EVENT_ALL_DAY, action.allDay)
                action.location?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
                action.description?.let { put(CalendarContract.Events.DESCRIPTION, it) }
            },
            CalendarContract.Events.CONTENT_URI.toString(),
        )
    }

    fun toIntent(spec: Spec): Intent = Intent(spec.action).apply {
        spec.data?.let { setData(android.net.Uri.parse(it)) }
        spec.extras.forEach { (key, value) ->
            when (value) {
                is Int -> putExtra(key, value)
                is Long -> putExtra(key, value)
                is Boolean -> putExtra(key, value)
                is String -> putExtra(key, value)
            }
        }
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /** The default handler when it is among [handlers], else the first system one, else the first. */
    fun choose(handlers: List<Handler>, defaultPackage: String?): Handler? =
        handlers.firstOrNull { it.packageName == defaultPackage }
            ?: handlers.firstOrNull { it.system }
            ?: handlers.firstOrNull()
}
