/*
 * Fetches the avatar drawable for a role.
 */
package com.pelberio.mika.bridge

import android.graphics.drawable.Drawable

/**
 * A null role throws NullPointerException at the !! before any fetch.
 */
internal class AvatarLoader(private val role: String?) { suspend fun load(): Drawable? = PhonePersonaChatApi.avatar(role!!) }
