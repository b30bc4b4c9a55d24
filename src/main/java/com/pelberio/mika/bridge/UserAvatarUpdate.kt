/*
 * Loads the user avatar with a 10-second limit. It stores the result only if current(...) returns
 * true for the given context, role, generation and device.
 */
package com.pelberio.mika.bridge

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A timeout yields null, and that null still replaces userAvatar.value when the check passes.
 */
internal class UserAvatarUpdate(private val context: Context, private val role: String?, private val generation: Long, private val device: String, private val userAvatar: MutableState<Drawable?>) { suspend fun run() { val loaded = withTimeoutOrNull(10000L) { UserAvatarLoader().load() }; if (current(context, role, generation, device)) userAvatar.value = loaded } }
