package com.pelberio.mika.core.tool

/** How a phone tool enters an app: on its own, or by opening another app's page. */
enum class Entry { Alone, Opens }
