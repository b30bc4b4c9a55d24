/*
 * Models the timeline screen as loading, expired, or ready with its header and step rows.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

sealed interface TimelineUi {
    data object Loading : TimelineUi
    data object Expired : TimelineUi
    data class Ready(val header: TimelineHeader, val steps: List<TimelineStep>) : TimelineUi

    companion object {
        /**
         * A getter, so the string is looked up on every read rather than stored once.
         */
        val EXPIRED_TEXT: String get() = tr(R.string.timeline_expired)
    }
}
