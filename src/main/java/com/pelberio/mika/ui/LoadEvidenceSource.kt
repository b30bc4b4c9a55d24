/*
 * Runs evidenceSourceFor on Dispatchers.IO and resumes the caller with its result, so the caller
 * must be in a coroutine.
 */
package com.pelberio.mika.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds evidence off the main thread. */
internal suspend fun loadEvidenceSource(context: Context, runId: String): EvidenceSource =
    withContext(Dispatchers.IO) {
        evidenceSourceFor(context, runId)
    }
