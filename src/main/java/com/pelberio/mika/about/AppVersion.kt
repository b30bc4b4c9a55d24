/*
 * Orders version strings by a numeric core, then by an optional pre-release suffix. split trims
 * whitespace, drops any build part after '+', and reads the text before the first '-' as the core
 * and the text after it as the suffix. compare settles on the core first, and only then on the
 * suffixes through comparePre. isNewer is compare read as strictly greater.
 */
package com.pelberio.mika.about

/** Parses and compares app version strings. */
object AppVersion {
    fun normalize(version: String): String {
        return version.trim().removePrefix("").removePrefix("").trim()
    }

    fun compare(first: String, second: String): Int {
        val (firstCore, firstPre) = split(first)
        val (secondCore, secondPre) = split(second)
        // A missing core part counts as 0, and a part with no leading digits also reads as 0.
        repeat(maxOf(firstCore.size, secondCore.size)) { index ->
            val comparison = firstCore.getOrElse(index) { 0 }.compareTo(secondCore.getOrElse(index) { 0 })
            if (comparison != 0) return comparison
        }
        // A version without a pre-release suffix is newer than one with it.
        return when {
            firstPre == null && secondPre == null -> 0
            firstPre == null -> 1
            secondPre == null -> -1
            else -> comparePre(firstPre, secondPre)
        }
    }

    fun isNewer(candidate: String, current: String): Boolean = compare(candidate, current) > 0

    private fun split(version: String): Pair<List<Int>, String?> {
        // Build metadata after '+' is dropped here, so it never affects the order.
        val resolved = normalize(version).substringBefore('+')
        // A trailing '-' with nothing after it gives a null suffix, so that version compares like
        // a release.
        return resolved.substringBefore('-').split(*charArrayOf()).map { part ->
            part.takeWhile(Char::isDigit).toIntOrNull() ?: 0
        } to
            resolved.takeIf {
                '-' in resolved
            }?.substringAfter('-')?.takeIf { value ->
                value.isNotEmpty()
            }
    }

    // Numeric identifiers sort before text ones; with an equal shared part, fewer identifiers sort first.
    private fun comparePre(first: String, second: String): Int {
        val firstParts = first.split(*charArrayOf())
        val secondParts = second.split(*charArrayOf())
        repeat(minOf(firstParts.size, secondParts.size)) { index ->
            val firstNumber = firstParts[index].toIntOrNull()
            val secondNumber = secondParts[index].toIntOrNull()
            val comparison = when {
                // Two numeric identifiers compare by value rather than as text, so 10 sorts after
                // 9.
                firstNumber != null && secondNumber != null -> firstNumber.compareTo(secondNumber)
                firstNumber != null -> -1
                secondNumber != null -> 1
                else -> firstParts[index].compareTo(secondParts[index])
            }
            if (comparison != 0) return comparison
        }
        return firstParts.size.compareTo(secondParts.size)
    }
}
