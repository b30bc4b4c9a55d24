package com.pelberio.mika.capsule

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.VoiceSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Talk on the capsule: the hold-to-talk state behind the voice panel, where the finger aims, and
 * where the words go once the talk ends ([onSpoken]).
 */
class CapsuleTalk(
    private val context: Context,
    private val voice: () -> VoiceSource,
    private val scope: CoroutineScope,
    private val onSpoken: (CapsuleVoice.Drop, HoldToTalk.State) -> Unit,
) {
    val hold = HoldToTalk({ System.currentTimeMillis() })

    /** True while the voice panel is up. */
    var active by mutableStateOf(false)
        private set

    /** The talk was started by holding the capsule (not by a tap). */
    var byTouch by mutableStateOf(false)
        private set

    /** The finger is up (or the tap-started talk was sent): the words are being finished. */
    var released by mutableStateOf(false)
        private set

    /** Where releasing the finger now would send the words. */
    var aim by mutableStateOf(CapsuleVoice.Drop.Send)
        private set

    /** The panel's head line and the engine chip. */
    var title by mutableStateOf("")
    var engine by mutableStateOf("")

    /** The cancel and edit targets on screen, as the panel last placed them. */
    var cancelAt: Rect? = null
    var editAt: Rect? = null

    private var waiting: Job? = null

    /** The finger moved to (rawX, rawY): the aim follows the targets it is over. */
    fun move(rawX: Float, rawY: Float, slop: Int) {
        if (!active || released) return
        aim = CapsuleVoice.drop(rawX, rawY, cancelAt, editAt, slop)
        hold.armCancel(aim == CapsuleVoice.Drop.Cancel)
    }

    /** Ends the talk with the words going to [drop]; the result reaches [onSpoken] once it is in. */
    fun finish(drop: CapsuleVoice.Drop) {
        if (!active || released) return
        aim = drop
        released = true
        hold.armCancel(drop == CapsuleVoice.Drop.Cancel)
        hold.release()
        waiting?.cancel()
        waiting = scope.launch {
            val end = hold.state.first {
                it is HoldToTalk.State.Done || it is HoldToTalk.State.Problem || it is HoldToTalk.State.Idle
            }
            hold.reset()
            done()
            onSpoken(drop, end)
        }
    }

    /** Drops the talk without a result. */
    fun abort() {
        waiting?.cancel()
        waiting = null
        if (!active) return
        hold.dispose()
        done()
    }

    private fun done() {
        active = false
        released = false
        byTouch = false
        aim = CapsuleVoice.Drop.Send
    }
}
