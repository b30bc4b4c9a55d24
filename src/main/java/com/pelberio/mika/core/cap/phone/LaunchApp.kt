package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.access.PhoneNetworkProtection
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Entry
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.JsonObject

/** Opens an app by its package name (from phone_list_apps). */
object LaunchApp : PhoneTool {
    override val verb = Verb.LaunchApp
    override val label = "打开 App"
    override val risk = Risk.Write
    override val entry = Entry.Opens
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef(
        "phone_launch_app", Prompts.tool("phone_launch_app"),
        mapOf(
            "package" to str("The app's package name, from phone_list_apps."),
            "cold" to bool("Start the app afresh instead of bringing it back (default false)."),
        ),
        listOf("package"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val pkg = a.str("package", max = 200)!!
        if (!PACKAGE_NAME_RE.matches(pkg)) throw ArgError("package", "must be a package name such as com.example.app")
        PhoneNetworkProtection.requireApp(pkg)
        val r = ctx.session.surface.screen.openApp(pkg, a.bool("cold", false))
        if (r is ActionResult.Ok) ctx.appOpened = true
        return ctx.action(r)
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = argStr(o, "package")
}
