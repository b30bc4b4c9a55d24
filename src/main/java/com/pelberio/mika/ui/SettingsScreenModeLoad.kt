package com.pelberio.mika.ui

import com.pelberio.mika.cap.web.WebProxy

/** Loads the effective network mode. */
internal class SettingsScreenModeLoad {
    /**
     * Reads the mode from WebProxy directly; this class holds no state.
     */
    suspend operator fun invoke(): WebProxy.Mode = WebProxy.mode()
}
