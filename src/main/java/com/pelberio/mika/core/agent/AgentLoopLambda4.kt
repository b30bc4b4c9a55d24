package com.pelberio.mika.core.agent

// Default that accepts every input.
private val acceptAll: suspend (String) -> BeforeAccept.Accept = { BeforeAccept.Accept }
