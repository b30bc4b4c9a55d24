package com.pelberio.mika.core.selfcheck

/** The checks of the phone self-check, in the order they run. */
enum class SelfCheck {
    DEVICE, PERMISSIONS, HELPER, VIRTUAL_DISPLAY, SCREEN_READING, APP_LAUNCH, ACTIONS, MAIN_SCREEN, STAYS_ALIVE,
    APP_COPIES, BROWSER, SANDBOX,
}
