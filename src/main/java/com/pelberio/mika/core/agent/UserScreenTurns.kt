package com.pelberio.mika.core.agent

import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import java.util.concurrent.CancellationException

/**
 * Turns a message that carries a shared user screen into text the model can take: the words, and
 * a line naming the screen by id, app and size of its text, so the model can open it with
 * view_user_screen. Each screen found is handed to [seen].
 */
class UserScreenTurns(
    private val screen: (suspend (String) -> UserScreen?)?,
    private val seen: (UserScreen) -> Unit,
) {
    suspend fun asText(text: String?): String? {
        if (text == null) return null
        val parsed = UserScreenMessage.parse(text)
        val id = parsed.id ?: return text
        val found = try {
            screen?.invoke(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        found?.let(seen)
        val line = if (found == null) "[Screen id $id: no longer available]"
        else "[Screen id $id shared by the user: ${found.app}, ${found.lines.size} lines of text]"
        return listOf(parsed.words, line).filter { it.isNotBlank() }.joinToString("\n")
    }
}
