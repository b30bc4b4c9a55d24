package com.pelberio.mika.core.general

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.getFocus
import kotlinx.serialization.json.JsonObject

/**
 * Mixin for tools that act on a named screen: a `surface` argument is added to the
 * tool's schema when more than one surface exists; with a single surface the
 * definition stays unchanged.
 */
interface SurfaceAware : AgentTool {
    override fun aimAt(o: JsonObject): String? = argStr(o, "surface")

    @Throws(ArgError::class)
    fun checkSurface(a: Args, ctx: ToolContext) {
        // A missing surface passes; only a given id must match a known surface.
        val id = a.str("surface") ?: return
        if (getFocus(ctx).get(id) == null)
            throw ArgError("surface", "must be one of ${getFocus(ctx).surfaces.joinToString("|") { it.id }}")
    }

    override fun def(ctx: ToolContext): ToolDef {
        val ids = getFocus(ctx).surfaces.map { it.id }
        // With fewer than two surfaces the base definition is returned, so the schema offers no
        // surface argument.
        if (ids.size < 2) return def
        // The enum lists the surfaces present in this context, so it can differ between calls.
        return ToolDef(def.name, def.description, def.props + ("surface" to str(SURFACE_NOTE, enum = ids)), def.required)
    }

    companion object {
        const val SURFACE_NOTE = "Which screen this is about. Default: the screen your latest screen tool acted on."
    }
}
