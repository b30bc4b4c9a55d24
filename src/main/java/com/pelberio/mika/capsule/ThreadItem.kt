/*
 * Defines the item types for a thread: notes, user messages and answers. Each one carries a `key`
 * string as its identifier.
 */
package com.pelberio.mika.capsule

/**
 * 线程里的一项，以 [key] 标识。
 */
sealed interface ThreadItem {
    val key: String

    /** 系统提示，[kind] 标明其类别。 */
    data class Note(
        override val key: String,
        val text: String,
        val kind: CapsuleKind,
    ) : ThreadItem

    /**
     * `note` defaults to null when no extra note is attached.
     */
    data class User(
        override val key: String,
        val text: String,
        val note: String? = null,
    ) : ThreadItem

    /**
     * 这次回复。[streaming] = true 表示仍在生成；[cut] = true 表示中途被截断。
     */
    data class Answer(
        override val key: String,
        val text: String,
        val streaming: Boolean = false,
        val cut: Boolean = false,
    ) : ThreadItem
}
