/*
 * Reads a run's recorded events from RunStore and builds evidence from them, using
 * ConfirmationNotifier to turn package names into app labels.
 */
package com.pelberio.mika.ui

import android.content.Context
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.record.RunStore

internal fun evidenceSourceFor(context: Context, runId: String): EvidenceSource {
    val events = RunStore(context).events(runId)
    return evidenceSource(events) { packageName -> ConfirmationNotifier.appLabel(context, packageName) }
}
