package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/**
 * Without the exact-alarm permission, triggers fall back to inexact alarms that may fire late. The user
 * is told once, the first time a trigger is scheduled without it.
 */
object ExactAlarmGuide {
    val TITLE: String get() = tr(R.string.exact_alarm_title)
    val BODY: String get() = tr(R.string.exact_alarm_body)

    /** Prompt only while exact alarms are not granted and the user was not prompted before. */
    fun shouldPrompt(granted: Boolean, prompted: Boolean): Boolean = !granted && !prompted
}
