package com.pelberio.mika.capsule

import androidx.compose.ui.geometry.Rect
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

/** Where spoken words go, and the lines the capsule shows about them. */
object CapsuleVoice {
    enum class Drop {
        /** Straight to the card that is asking, or into the card's input. */
        Send,
        Cancel,
        /** Into the card's input to be edited first. */
        Edit,
    }

    /** The target under (x, y), each widened by [slop]; anywhere else sends. */
    fun drop(x: Float, y: Float, cancelAt: Rect?, editAt: Rect?, slop: Int): Drop = when {
        cancelAt?.inflate(slop.toFloat())?.contains(androidx.compose.ui.geometry.Offset(x, y)) == true -> Drop.Cancel
        editAt?.inflate(slop.toFloat())?.contains(androidx.compose.ui.geometry.Offset(x, y)) == true -> Drop.Edit
        else -> Drop.Send
    }

    /** The note shown once spoken words went to a card. */
    fun sent(kind: CardInputKind, text: String): String = when (kind) {
        CardInputKind.Answer -> tr(R.string.capsule_note_answered, text)
        CardInputKind.Message -> tr(R.string.capsule_note_sent, text)
    }

    /** The voice panel's head line for the card the words would go to. */
    fun title(card: CardView?): String {
        val input = card?.let(CapsuleCards::input)
        return when {
            input?.kind == CardInputKind.Answer && !input.prompt.isNullOrBlank() -> input.prompt
            card != null && CapsuleCards.conversationOf(card) != null -> tr(R.string.capsule_talk_continue)
            else -> tr(R.string.capsule_talk_new)
        }
    }
}
