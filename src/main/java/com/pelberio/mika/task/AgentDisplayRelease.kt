/*
 * Function object that releases whichever AgentDisplay is passed in.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.display.AgentDisplay

internal object AgentDisplayRelease : (AgentDisplay) -> Unit {
    override fun invoke(disp: AgentDisplay) = disp.release()
}
