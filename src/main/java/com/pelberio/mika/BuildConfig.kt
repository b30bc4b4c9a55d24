package com.pelberio.mika

/** Build constants of the Mika part; it ships in the app's release build (cn.ka587.xingling.BuildConfig). */
object BuildConfig {
    const val DEBUG: Boolean = false
}
