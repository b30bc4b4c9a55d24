package com.pelberio.mika.core.agent

// Default that ignores the state callback.
private val stateListener: suspend ((TaskState) -> Unit) -> Unit = { }
