package com.pelberio.mika.core.memory

/** What a run did to a memory: saved a new one, strengthened one it had, or proposed one for approval. */
@Suppress("EnumEntryName")
enum class NoteKind { saved, strengthened, pending }
