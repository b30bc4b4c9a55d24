package com.pelberio.mika.core.selfcheck

/** What the user can do about a check that did not pass. */
enum class Advice {
    SetUpPhoneControl, TurnOnAccessibility, RestartAccessibility, AllowNotifications, AllowBattery, DisplayFailed,
    LaunchFailed, OpenedOnMainScreen, MainScreenChanged, FocusShared, SettingsInUse, ReadFailed, ActionFailed,
    BlankFrames, FramesStopped, NoWebView, WebFailed, SandboxUnsupported, SandboxNotPrepared, SandboxFailed, Error,
}
