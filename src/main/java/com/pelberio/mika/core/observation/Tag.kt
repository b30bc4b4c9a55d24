package com.pelberio.mika.core.observation

/** The tag a tool result carries for this observation: `<id>:<form>`. */
val Observation.tag: String get() = "$id:${kind.form.name}"
