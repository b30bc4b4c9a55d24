/*
 * Presses back until left() confirms leaving, returning false once either the tries or maxPresses
 * budget is spent.
 */
package com.pelberio.mika.selfcheck

// 反复按返回键,直到 left() 报告已离开返回 true。
// 键盘未升起时的按压计入 tries;键盘升起时的按压只受 maxPresses 限制。
object BackPresses {
    suspend fun until(
        tries: Int,
        maxPresses: Int,
        keyboardUp: suspend () -> Boolean,
        press: suspend () -> Unit,
        left: suspend () -> Boolean,
    ): Boolean {
        var presses = 0
        var presses2 = 0
        // With tries 2 and maxPresses 5, three presses with the keyboard up followed by two
        // without it use up both budgets, and left() is still checked after the fifth press.
        while (presses2 < tries && presses < maxPresses) {
            // 按之前先记下键盘是否升起
            val keyboardWasUp = keyboardUp()
            press()
            presses++
            if (left()) return true
            if (!keyboardWasUp) presses2++
        }
        return false
    }
}
