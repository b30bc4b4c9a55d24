package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.tool.AgentTool

/** A tool of the web capability: it acts on the web page. */
interface WebTool : AgentTool {
    override val capability: String get() = "web"
}
