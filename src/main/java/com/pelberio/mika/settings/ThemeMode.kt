package com.pelberio.mika.settings

/** The app's appearance: following the system, or always light or dark. */
enum class ThemeMode { System, Light, Dark }
