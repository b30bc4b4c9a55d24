package com.pelberio.mika.core.userscreen

/** Where the run finds the screens the user shared, by id. */
interface UserScreenSource {
    suspend fun screen(id: String): UserScreen?
    suspend fun image(id: String): ByteArray?
}
