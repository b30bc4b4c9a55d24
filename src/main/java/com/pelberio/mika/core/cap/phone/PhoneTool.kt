package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.tool.AgentTool

/** A tool of the phone capability: it acts on the phone screen. */
interface PhoneTool : AgentTool {
    override val capability: String get() = "phone"
}
