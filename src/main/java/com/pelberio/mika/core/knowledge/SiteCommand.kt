package com.pelberio.mika.core.knowledge

/** A site's shortcut command with its script body. */
data class SiteCommand(val site: String, val def: SiteCommandDef, val body: String)
