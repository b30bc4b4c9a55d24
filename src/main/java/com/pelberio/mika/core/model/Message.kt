package com.pelberio.mika.core.model

/** One history entry. [author] says who wrote a user-role message: the user or Mika itself. */
data class Message(
    val role: Role,
    val parts: List<Part>,
    val author: Author? = null,
)
