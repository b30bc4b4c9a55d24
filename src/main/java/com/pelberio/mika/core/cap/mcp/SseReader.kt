package com.pelberio.mika.core.cap.mcp

import okio.BufferedSource

/** Reads server-sent events: each event's name and its data lines joined. */
internal class SseReader(private val source: BufferedSource) {
    data class Event(val name: String, val data: String)

    /** The next event, or null at the end of the stream. */
    fun next(): Event? {
        var name = "message"
        val data = StringBuilder()
        var any = false
        while (true) {
            val line = source.readUtf8Line() ?: return if (any) Event(name, data.toString()) else null
            if (line.isEmpty()) {
                if (any) return Event(name, data.toString())
                continue
            }
            if (line.startsWith(":")) continue
            val colon = line.indexOf(':')
            val field = if (colon < 0) line else line.substring(0, colon)
            val value = if (colon < 0) "" else line.substring(colon + 1).removePrefix(" ")
            when (field) {
                "event" -> { name = value; any = true }
                "data" -> { if (data.isNotEmpty()) data.append('\n'); data.append(value); any = true }
            }
        }
    }
}
