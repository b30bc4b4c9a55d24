/*
 * Fetches the host's latest frame; callers treat a null result as no frame.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.web.WebStack

internal fun webFrame(stack: WebStack) = stack.host.latestFrame()
