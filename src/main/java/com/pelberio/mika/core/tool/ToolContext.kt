package com.pelberio.mika.core.tool

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.uistate.Dwell
import com.pelberio.mika.core.uistate.Surface

/**
 * What a tool sees of its run: the [config], the screens (through [layer]), and the notes a call
 * leaves for the loop ([appOpened], [refusedPay], saved memories).
 */
class ToolContext(val config: ToolConfig, val dwell: Dwell? = null) {
    /** Set once by the dispatcher that owns this context. */
    lateinit var layer: SurfaceLayer

    /** The phone screen. */
    val phone: Surface get() = layer.get(Surface.PHONE) ?: error("no phone surface in this run")

    /** The web page, when the run has one. */
    val web: WebPort? get() = layer.get(Surface.WEB)?.screen as? WebPort

    /** The call opened an app or an app page. */
    var appOpened: Boolean = false

    /** The id of the call being run. */
    var callId: String? = null

    /** Lets a composite tool run sub-calls; set while such a call runs. */
    var actions: SubActions? = null

    /** A payment refusal the call ran into, told to the model once. */
    var refusedPay: String? = null

    private val saved = ArrayList<Change>()

    /** A screen the model was shown: its picture and, when the call read them, its elements' names. */
    class Frame(val png: ByteArray, val elementsText: String?)

    private val frames = LinkedHashMap<Int, Frame>()

    /** Keeps the screen shown to the model under frame number [id]; only the latest few are kept. */
    fun keepFrame(id: Int, png: ByteArray, elementsText: String?) {
        synchronized(frames) {
            frames[id] = Frame(png, elementsText)
            while (frames.size > KEPT_FRAMES) frames.remove(frames.keys.first())
        }
    }

    /** The screen shown under frame number [id], while it is still kept. */
    fun frame(id: Int): Frame? = synchronized(frames) { frames[id] }

    fun noteSaved(change: Change) {
        synchronized(saved) { saved += change }
    }

    /** The memories saved in this run so far. */
    fun saved(): List<Change> = synchronized(saved) { saved.toList() }

    private companion object {
        const val KEPT_FRAMES = 20
    }
}
