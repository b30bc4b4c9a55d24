package com.pelberio.mika.core.run

/** A message to hand to a channel peer. */
sealed class Delivery {
    abstract val id: String
    abstract val threadId: String
    abstract val text: String

    data class Result(
        override val id: String,
        override val threadId: String,
        override val text: String,
        val restored: Boolean = false,
        val title: String = "",
    ) : Delivery()

    data class Ask(
        override val id: String,
        override val threadId: String,
        val askId: String,
        val kind: Kind,
        override val text: String,
    ) : Delivery() {
        enum class Kind { Input, Confirmation, Takeover }
    }

    data class Progress(override val id: String, override val threadId: String, override val text: String) : Delivery()

    data class Notice(override val id: String, override val threadId: String, override val text: String) : Delivery()
}
