package com.pelberio.mika.core.memory

/** Where the profile entries are kept. */
interface ProfileBackend {
    fun read(): List<ProfileEntry>
    fun write(entries: List<ProfileEntry>)
}
