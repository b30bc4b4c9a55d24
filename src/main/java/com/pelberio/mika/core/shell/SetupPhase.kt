package com.pelberio.mika.core.shell

/** Where phone setup stands as a whole. */
enum class SetupPhase { Steps, Connecting, Done, Failed }
