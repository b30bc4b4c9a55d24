/*
 * Decides whether the front app has left target, and if so, whether target led there itself.
 */
package com.pelberio.mika.cap.phone.a11y

/**
 * 判断前台是否已从 target 切走: 切走则返回当前前台包名, 否则返回 null.
 */
internal object AppSwitch {
    data class Switch(val packageName: String, val byTarget: Boolean)

    fun switchedTo(
        target: String?,
        current: String?,
        sameTask: () -> Boolean,
        partOfTask: Set<String>,
        settingsPage: (String) -> Boolean,
        otherCopy: () -> Boolean = { false },
    ): Switch? = when {
        // 前台包名仍是 target: 只有换到了另一份(otherCopy)才算切走.
        target != null && current == target -> if (otherCopy()) Switch(current, byTarget = false) else null
        // A package in partOfTask never counts as switched; within the same task a settings page
        // yields null.
        target != null && current != null && current !in partOfTask ->
            // 不在同一任务里即切走; 同一任务里除设置页外视为由 target 带过去.
            if (!sameTask()) Switch(current, byTarget = false)
            else if (!settingsPage(current)) Switch(current, byTarget = true)
            else null
        else -> null
    }
}
