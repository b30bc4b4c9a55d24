package com.pelberio.mika.core.eval

/** The words put before a goal that arrives through a channel, by channel. */
val CHANNEL_PREFIX: Map<String, String> = mapOf(
    "wechat" to "[WeChat] ",
    "mcp" to "[MCP] ",
)

/** The app capabilities a task may name as {app:capability}. */
val APP_CAPABILITIES: Set<String> = setOf(
    "browser", "calendar", "clock", "contacts", "files", "gallery", "maps", "messages", "notes", "settings",
)

/** The probes a task may read before and after a run. */
val PROBE_ALLOWLIST: Set<String> = setOf(
    "alarms", "calendar_events", "clipboard", "foreground_app", "notes_latest", "time",
)
