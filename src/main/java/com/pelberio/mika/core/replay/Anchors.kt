package com.pelberio.mika.core.replay

import kotlinx.serialization.Serializable

/** What identifies a screen for a route step: the app in front and some texts shown on it. */
@Serializable
data class Anchors(val packageName: String?, val texts: List<String>)
