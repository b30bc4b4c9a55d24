package com.pelberio.mika.cap.phone.setup

import android.app.NotificationManager

/** One pairing channel as it stands: its id, importance, and whether the user set that importance. */
data class ChannelSnapshot(val id: String, val importance: Int, val userSet: Boolean)

/** Which channel the pairing notice posts to, and whether it has to be made first. */
sealed class ChannelPlan {
    abstract val id: String

    /** Post to this existing channel. */
    data class Keep(override val id: String) : ChannelPlan()

    /** Make this channel (high importance), then post to it. */
    data class Create(override val id: String) : ChannelPlan()
}

/**
 * The pairing code prompt must pop up, so its channel is high importance. A channel the user turned
 * down stays as they set it; one that lost its importance otherwise is replaced under the next id.
 */
object PairingChannel {
    val IDS: List<String> = listOf("pairing_code", "pairing_code_2")

    fun plan(existing: List<ChannelSnapshot>): ChannelPlan {
        existing.firstOrNull { it.importance >= NotificationManager.IMPORTANCE_HIGH || it.userSet }
            ?.let { return ChannelPlan.Keep(it.id) }
        val fresh = IDS.firstOrNull { id -> existing.none { it.id == id } } ?: IDS.last()
        return ChannelPlan.Create(fresh)
    }
}
