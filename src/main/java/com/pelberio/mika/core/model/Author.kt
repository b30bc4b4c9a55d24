package com.pelberio.mika.core.model

/** Who wrote a message: the person, or Mika (tool results, notices, replays). */
enum class Author { User, Mika }
