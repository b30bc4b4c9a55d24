package com.pelberio.mika.core.run

import com.pelberio.mika.core.tool.HandBack as ToolHandBack

/** What the user sends into a running run. */
sealed class RunInput {
    data class Confirm(val approved: Boolean) : RunInput()
    data class Answer(val text: String) : RunInput()
    data class HandBack(val result: ToolHandBack) : RunInput()
    data class Steer(val text: String) : RunInput()
}
