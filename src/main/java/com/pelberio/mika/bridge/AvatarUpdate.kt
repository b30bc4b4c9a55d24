/*
 * Loads the role avatar with a 10-second limit. It writes the result only if current(...) still
 * returns true for this context, role, generation and device.
 */
package com.pelberio.mika.bridge

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeoutOrNull

/**
 * On timeout, loaded is null, so a passing check clears avatar.value instead of keeping the old
 * image.
 */
internal class AvatarUpdate(private val role: String?, private val context: Context, private val generation: Long, private val device: String, private val avatar: MutableState<Drawable?>) { suspend fun run() { val loaded = withTimeoutOrNull(10000L) { AvatarLoader(role).load() }; if (current(context, role, generation, device)) avatar.value = loaded } }
