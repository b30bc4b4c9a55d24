package com.pelberio.mika.core.cap.web

/** The key codes that copy, cut or paste with Control or Meta; web_interact refuses them. */
val CLIPBOARD_KEYS: Set<String> = setOf("KeyC", "KeyX", "KeyV", "Insert")
