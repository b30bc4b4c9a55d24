package com.pelberio.mika.core.record

/** Where a run's record goes: its events, and the screen images they name by media id. */
interface RunSink {
    fun event(e: RunEvent)
    fun media(mediaId: Int, png: ByteArray)
}
