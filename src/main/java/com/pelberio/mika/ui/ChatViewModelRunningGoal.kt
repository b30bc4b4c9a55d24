/*
 * Exposes the view model's runningGoal lookup as a plain function returning a nullable string.
 */
package com.pelberio.mika.ui

internal class ChatViewModelRunningGoal(
    private val viewModel: com.pelberio.mika.ui.ChatViewModel,
) : (String) -> String? {
    override fun invoke(goal: String): String? = viewModel.runningGoal(goal)
}
