package com.pelberio.mika.core.cap.mcp

/**
 * Splits a command line into its words as a POSIX shell would for plain words: blanks separate,
 * single quotes keep everything, double quotes keep all but backslash escapes, a backslash
 * escapes the next character. Throws on an unclosed quote or an empty command.
 */
fun parseStdioCommand(command: String): List<String> {
    val out = ArrayList<String>()
    val word = StringBuilder()
    var inWord = false
    var i = 0
    while (i < command.length) {
        val c = command[i]
        when {
            c == '\'' -> {
                val end = command.indexOf('\'', i + 1)
                require(end >= 0) { "unclosed quote in command" }
                word.append(command, i + 1, end); inWord = true; i = end
            }
            c == '"' -> {
                i++
                while (true) {
                    require(i < command.length) { "unclosed quote in command" }
                    val d = command[i]
                    if (d == '"') break
                    if (d == '\\' && i + 1 < command.length && command[i + 1] in "\"\\$`") { word.append(command[i + 1]); i += 2; continue }
                    word.append(d); i++
                }
                inWord = true
            }
            c == '\\' && i + 1 < command.length -> { word.append(command[i + 1]); inWord = true; i++ }
            c.isWhitespace() -> if (inWord) { out += word.toString(); word.clear(); inWord = false }
            else -> { word.append(c); inWord = true }
        }
        i++
    }
    if (inWord) out += word.toString()
    require(out.isNotEmpty()) { "empty command" }
    return out
}
