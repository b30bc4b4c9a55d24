package com.pelberio.mika.core.cap.web

/** Why a page kept open after a task was closed; [wire] is its name in records. */
enum class KeptPageClose(val wire: String) { User("user"), AppExit("app_exit") }
