/*
 * Starts two coroutines in the given scope: one loads the role's avatar and the other loads the
 * user's avatar, and each writes its own state holder.
 */
package com.pelberio.mika.bridge

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The two launches are separate, so a slow or timed-out load does not delay the other.
 * UserAvatarUpdate takes context before role, unlike AvatarUpdate.
 */
internal class AvatarLoadLauncher(private val role: String?, private val context: Context, private val generation: Long, private val device: String, private val avatar: MutableState<Drawable?>, private val userAvatar: MutableState<Drawable?>) { fun launchIn(scope: CoroutineScope) { scope.launch { AvatarUpdate(role, context, generation, device, avatar).run() }; scope.launch { UserAvatarUpdate(context, role, generation, device, userAvatar).run() } } }
