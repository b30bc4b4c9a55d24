package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.access.PhoneNetworkProtection
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.session

/** Presses a navigation key: home, back, enter, delete, tab, or the arrows. */
object PressKey : PhoneTool {
    override val verb = Verb.PressKey
    override val label = "按键"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    private val KEYS = mapOf(
        "home" to 3, "back" to 4, "up" to 19, "down" to 20, "left" to 21, "right" to 22, "tab" to 61, "enter" to 66,
        "delete" to 67, "escape" to 111,
    )
    override val def = ToolDef(
        "phone_press_key", Prompts.tool("phone_press_key"),
        mapOf("key" to str("The key.", KEYS.keys.toList())),
        listOf("key"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val key = KEYS[a.str("key")!!.lowercase()] ?: throw ArgError("key", "must be one of ${KEYS.keys.joinToString()}")
        PhoneNetworkProtection.requireKey(key)
        return ctx.action(ctx.session.surface.screen.pressKey(key))
    }
}
