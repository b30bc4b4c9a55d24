package com.pelberio.mika.core.agent

import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.observation.ObsForm

/** One observation a tool result carries, read from its `<id>:<form>` tag. */
internal class ObsRead(val obsId: String, val form: ObsForm?)

/** The observations a tool result carries. */
internal val Part.ToolResult.reads: List<ObsRead>
    get() = tags.map { t -> ObsRead(t.substringBeforeLast(':'), ObsForm.entries.firstOrNull { it.name == t.substringAfterLast(':') }) }

/** The ids of the observations still shown in [messages]. */
internal fun visibleReads(messages: List<Message>): Set<String> =
    messages.flatMap { m -> m.parts.filterIsInstance<Part.ToolResult>().flatMap { r -> r.reads.map { it.obsId } } }.toSet()
