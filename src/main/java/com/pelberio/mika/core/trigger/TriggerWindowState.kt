package com.pelberio.mika.core.trigger

/** How far one trigger window got: claimed, handed to a run, delivered, or left uncertain. */
enum class TriggerWindowState { Claimed, Dispatched, ActionDispatched, Delivered, Failed, Skipped, Unknown }
