package com.pelberio.mika.core.observation

/** Whether an observation's text came from Mika and the user, or from outside content. */
enum class Trust { Trusted, Untrusted }
