package com.pelberio.mika.core.agent

// Renders a user screen turn as text.
private fun loopAsText(turns: UserScreenTurns): suspend (String?) -> String? = turns::asText
