/*
 * Fetches the user's avatar drawable; it takes no inputs.
 */
package com.pelberio.mika.bridge

import android.graphics.drawable.Drawable

internal class UserAvatarLoader { suspend fun load(): Drawable? = PhonePersonaChatApi.userAvatar() }
