package com.pelberio.mika.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import com.pelberio.mika.ui.theme.MikaColors

/** One block of parsed Markdown, ready for [MarkdownText] to draw. */
sealed interface MdBlock {
    data class Para(val text: AnnotatedString) : MdBlock
    data class Heading(val level: Int, val text: AnnotatedString) : MdBlock
    data class Code(val code: String) : MdBlock
    data class Quote(val blocks: List<MdBlock>) : MdBlock
    /** A list; [start] is the first number of an ordered list, null for bullets. */
    data class ListBlock(val items: List<List<MdBlock>>, val start: Int?, val tight: Boolean) : MdBlock
    data class Table(val header: List<AnnotatedString>, val rows: List<List<AnnotatedString>>) : MdBlock
    data object Rule : MdBlock
}

/** A small Markdown parser: the blocks and inline marks that chat replies use. Pure Kotlin, no I/O. */
object MarkdownModel {
    /** The span styles inline marks get, from the palette. */
    data class Styles(val code: SpanStyle, val link: SpanStyle) {
        companion object {
            fun of(c: MikaColors): Styles = Styles(
                code = SpanStyle(fontFamily = FontFamily.Monospace, background = c.fill),
                link = SpanStyle(color = c.accent, textDecoration = TextDecoration.Underline),
            )
        }
    }

    private val FENCE = Regex("""^\s{0,3}(```|~~~)""")
    private val HEADING = Regex("""^\s{0,3}(#{1,6})\s+(.*?)\s*#*\s*$""")
    private val RULE = Regex("""^\s{0,3}([-*_])(\s*\1){2,}\s*$""")
    private val BULLET = Regex("""^(\s*)[-*+]\s+(.*)$""")
    private val ORDERED = Regex("""^(\s*)(\d{1,9})[.)]\s+(.*)$""")
    private val TABLE_SEP = Regex("""^\s*\|?\s*:?-{2,}:?\s*(\|\s*:?-{2,}:?\s*)*\|?\s*$""")

    fun parse(markdown: String, styles: Styles): List<MdBlock> =
        blocks(markdown.replace("\r\n", "\n").split('\n'), styles)

    private fun blocks(lines: List<String>, styles: Styles): List<MdBlock> {
        val out = mutableListOf<MdBlock>()
        var i = 0
        val para = mutableListOf<String>()
        fun flush() {
            if (para.isNotEmpty()) out += MdBlock.Para(inline(para.joinToString("\n") { it.trim() }, styles))
            para.clear()
        }
        while (i < lines.size) {
            val line = lines[i]
            when {
                line.isBlank() -> { flush(); i++ }
                FENCE.containsMatchIn(line) -> {
                    flush()
                    val fence = FENCE.find(line)!!.groupValues[1]
                    val code = mutableListOf<String>()
                    i++
                    while (i < lines.size && !lines[i].trimStart().startsWith(fence)) code += lines[i++]
                    i++ // the closing fence, when there is one
                    out += MdBlock.Code(code.joinToString("\n"))
                }
                HEADING.matches(line) -> {
                    flush()
                    val m = HEADING.find(line)!!
                    out += MdBlock.Heading(m.groupValues[1].length, inline(m.groupValues[2], styles))
                    i++
                }
                RULE.matches(line) -> { flush(); out += MdBlock.Rule; i++ }
                line.trimStart().startsWith(">") -> {
                    flush()
                    val quoted = mutableListOf<String>()
                    while (i < lines.size && lines[i].trimStart().startsWith(">")) {
                        quoted += lines[i].trimStart().removePrefix(">").removePrefix(" ")
                        i++
                    }
                    out += MdBlock.Quote(blocks(quoted, styles))
                }
                BULLET.matches(line) || ORDERED.matches(line) -> {
                    flush()
                    i = list(lines, i, styles, out)
                }
                line.contains('|') && i + 1 < lines.size && TABLE_SEP.matches(lines[i + 1]) -> {
                    flush()
                    val header = cells(line).map { inline(it, styles) }
                    i += 2
                    val rows = mutableListOf<List<AnnotatedString>>()
                    while (i < lines.size && lines[i].contains('|') && lines[i].isNotBlank()) {
                        val row = cells(lines[i]).map { inline(it, styles) }
                        // Short rows are padded and long ones cut, so every row has the header's width.
                        rows += List(header.size) { c -> row.getOrElse(c) { AnnotatedString("") } }
                        i++
                    }
                    out += MdBlock.Table(header, rows)
                }
                else -> { para += line; i++ }
            }
        }
        flush()
        return out
    }

    /** Reads one list starting at [from]; returns the index after it. */
    private fun list(lines: List<String>, from: Int, styles: Styles, out: MutableList<MdBlock>): Int {
        val first = lines[from]
        val ordered = ORDERED.find(first)
        val indent = (ordered?.groupValues?.get(1) ?: BULLET.find(first)!!.groupValues[1]).length
        val start = ordered?.groupValues?.get(2)?.toIntOrNull()
        val items = mutableListOf<MutableList<String>>()
        var tight = true
        var i = from
        while (i < lines.size) {
            val line = lines[i]
            val item = if (start != null) ORDERED.find(line)?.takeIf { it.groupValues[1].length == indent }?.groupValues?.get(3)
            else BULLET.find(line)?.takeIf { it.groupValues[1].length == indent }?.groupValues?.get(2)
            when {
                item != null -> { items += mutableListOf(item); i++ }
                line.isBlank() -> {
                    // A blank line inside a list makes it loose, when the list goes on after it.
                    val next = lines.getOrNull(i + 1)
                    val sibling = next != null && (if (start != null) ORDERED else BULLET).find(next)?.groupValues?.get(1)?.length == indent
                    if (next != null && next.isNotBlank() && ((next.length - next.trimStart().length) > indent || sibling)) {
                        tight = false; items.lastOrNull()?.add(""); i++
                    } else break
                }
                (line.length - line.trimStart().length) > indent && items.isNotEmpty() -> {
                    items.last() += line.drop(minOf(line.length - line.trimStart().length, indent + 2)); i++
                }
                else -> break
            }
        }
        out += MdBlock.ListBlock(items.map { blocks(it, styles) }, start, tight)
        return i
    }

    private fun cells(line: String): List<String> =
        line.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

    /** Inline marks: `code`, **bold**, *italic* / _italic_, ~~strike~~ and [links](url). */
    private fun inline(text: String, styles: Styles): AnnotatedString = buildAnnotatedString {
        var i = 0
        while (i < text.length) {
            val rest = text.substring(i)
            when {
                rest.startsWith("`") && rest.indexOf('`', 1) > 0 -> {
                    val end = rest.indexOf('`', 1)
                    withStyle(styles.code) { append(rest.substring(1, end)) }
                    i += end + 1
                }
                (rest.startsWith("**") || rest.startsWith("__")) && rest.indexOf(rest.take(2), 2) > 2 -> {
                    val end = rest.indexOf(rest.take(2), 2)
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(inline(rest.substring(2, end), styles)) }
                    i += end + 2
                }
                rest.startsWith("~~") && rest.indexOf("~~", 2) > 2 -> {
                    val end = rest.indexOf("~~", 2)
                    withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { append(inline(rest.substring(2, end), styles)) }
                    i += end + 2
                }
                (rest.startsWith("*") || rest.startsWith("_")) && rest.length > 2 && !rest[1].isWhitespace() &&
                    rest.indexOf(rest[0], 1) > 1 -> {
                    val end = rest.indexOf(rest[0], 1)
                    withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inline(rest.substring(1, end), styles)) }
                    i += end + 1
                }
                rest.startsWith("[") && LINK.find(rest)?.range?.first == 0 -> {
                    val m = LINK.find(rest)!!
                    val url = m.groupValues[2]
                    withLink(LinkAnnotation.Url(url, TextLinkStyles(styles.link))) { append(inline(m.groupValues[1], styles)) }
                    i += m.value.length
                }
                else -> { append(text[i]); i++ }
            }
        }
    }

    private val LINK = Regex("""\[([^\]]*)]\(([^)\s]+)(?:\s+"[^"]*")?\)""")

}
