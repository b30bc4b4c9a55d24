package com.pelberio.mika.core.tool

import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * One tool call's result: [content] goes to the model, [record] to the run log. [frame] is the
 * screen after the call, [image] a picture the tool itself produced; [images] are attached to the
 * model's view of the result.
 */
data class ToolExecution(
    val content: JsonObject,
    val changed: Boolean? = null,
    val outcome: Outcome? = null,
    val frame: ByteArray? = null,
    val images: List<ByteArray> = emptyList(),
    val record: JsonObject = content,
    val screenElements: JsonArray? = null,
    val observations: List<Observation> = emptyList(),
    val image: ByteArray? = null,
    val waitMs: Long = 0L,
    val place: Place? = null,
) {
    fun with(
        content: JsonObject = this.content,
        waitMs: Long = this.waitMs,
        record: JsonObject = this.record,
    ): ToolExecution = copy(content = content, waitMs = waitMs, record = record)
}
