package com.pelberio.mika.core.mcp

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Computer access over USB: the computer forwards a local port to the phone with adb and talks
 * MCP to 127.0.0.1. [script] is the helper a computer runs with `adb shell sh`, which switches
 * the USB mode on and prints the client configuration that [info] wrote.
 */
object McpUsb {
    /** The adb command that forwards the computer's [port] to the phone's. */
    fun forward(port: Int): String = "adb forward tcp:$port tcp:$port"

    fun url(port: Int): String = "http://127.0.0.1:$port/mcp"

    /** The client configuration for this boot: the URL, the bearer token, and the boot it holds for. */
    fun info(port: Int, token: String, bootId: String): String = buildJsonObject {
        putJsonObject("mcpServers") {
            putJsonObject("mika") {
                put("type", "http")
                put("url", url(port))
                putJsonObject("headers") { put("Authorization", "Bearer $token") }
            }
        }
        put("boot", bootId)
    }.toString()

    /**
     * The helper script. `sh <script>` starts USB access, waits up to ten seconds for [mcpConfig]
     * and prints it; `sh <script> off` stops it. [configFile], when present, may set PORT.
     */
    fun script(
        script: String,
        configFile: String,
        mcpConfig: String,
        component: String,
        actionOn: String,
        actionOff: String,
        port: Int,
    ): String = """
        |#!/system/bin/sh
        |# $script: computer access over USB.
        |PORT=$port
        |[ -f '$configFile' ] && . '$configFile'
        |if [ "${'$'}1" = "off" ]; then
        |  am start-foreground-service -n '$component' -a '$actionOff' >/dev/null 2>&1
        |  echo "USB access is off."
        |  exit 0
        |fi
        |rm -f '$mcpConfig'
        |am start-foreground-service -n '$component' -a '$actionOn' >/dev/null 2>&1 || exit 1
        |i=0
        |while [ ! -f '$mcpConfig' ] && [ ${'$'}i -lt 20 ]; do sleep 0.5; i=${'$'}((i + 1)); done
        |if [ ! -f '$mcpConfig' ]; then
        |  echo "The phone did not answer. Open the app and switch on USB access." >&2
        |  exit 1
        |fi
        |echo "Run on the computer: adb forward tcp:${'$'}PORT tcp:${'$'}PORT"
        |cat '$mcpConfig'
        |echo
        |""".trimMargin()
}
