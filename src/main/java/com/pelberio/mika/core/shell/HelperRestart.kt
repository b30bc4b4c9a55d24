package com.pelberio.mika.core.shell

/** How the shell helper has to be started again after it stopped. */
enum class HelperRestart { None, Wireless, UsbCommand }
