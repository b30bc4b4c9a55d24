/*
 * Wraps the takeover's cancel call in a suspending top-level function.
 */
package com.pelberio.mika.task

import com.pelberio.mika.takeover.Takeover

suspend fun cancelTakeover(takeover: Takeover) {
    takeover.cancel()
}
