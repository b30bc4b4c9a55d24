package com.pelberio.mika.settings

import com.pelberio.mika.core.assembly.CapabilityProvider
import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.settings.SelfConfig
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.put

/**
 * The general tool beside profile_edit while the user lets Mika change settings: its description lists
 * [SelfConfig.options] as they are now, and a call sets one through [SelfConfig.set]; a refusal carries set()'s message.
 */
class SelfConfigTool(private val config: SelfConfig) : AgentTool {
    override val verb = Verb.ProfileEdit
    override val risk = Risk.Read
    override val offScreen = true
    override val logged = true
    override val def: ToolDef
        get() = config.options().let { options ->
            ToolDef(
                "app_settings",
                "Changes one of the app's settings for the user, only when the user asks for it. The settings (key, name: value; choices):\n" +
                    options.joinToString("\n") { "- ${it.key}, ${it.label}: ${it.value}; ${it.choices.joinToString("/")}" },
                mapOf("key" to str("The setting.", enum = options.map { it.key }), "value" to str("Its new value, one of its choices.")),
                listOf("key", "value"),
            )
        }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val key = a.str("key")!!
        config.set(key, a.str("value")!!)?.let { return fail("setting_refused", it, retryable = false) }
        return ok { put("key", key); config.options().firstOrNull { it.key == key }?.let { put("value", it.value) } }
    }

    /** Opens the tool for a run while [on] (the settings switch) holds. */
    class Provider(private val on: () -> Boolean, private val config: SelfConfig) : CapabilityProvider {
        override val id = "settings"
        override fun open(spec: RunSpec): Capability? = if (!on()) null else object : Capability {
            override val id = "settings"
            override fun status() = CapabilityStatus.Available
            override fun tools() = listOf(SelfConfigTool(config))
            override fun sections(env: PromptEnv) = emptyList<String>()
        }
    }
}
