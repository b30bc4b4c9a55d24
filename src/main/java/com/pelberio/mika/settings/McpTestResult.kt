package com.pelberio.mika.settings

/** MCP 测试连接的结果：服务器名、服务器下发的 instructions、工具名列表。 */
data class McpTestResult(
    val serverName: String?,
    val instructions: String?,
    val tools: List<String>,
)
