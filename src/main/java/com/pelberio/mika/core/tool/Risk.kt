package com.pelberio.mika.core.tool

/** How far a tool reaches: reading, changing the device, or acting outward. */
enum class Risk { Read, Write, External }
