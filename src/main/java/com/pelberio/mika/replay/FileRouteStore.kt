package com.pelberio.mika.replay

import android.content.Context
import com.pelberio.mika.core.replay.Route
import com.pelberio.mika.core.replay.RouteStore
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Recorded routes as one JSON list in `<dir>/routes.json`. */
class FileRouteStore(private val dir: File) : RouteStore {
    private val file = File(dir, "routes.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(Route.serializer())

    @Synchronized
    override fun all(): List<Route> = stored().orEmpty()

    /** The stored list; null while the file cannot be read. */
    private fun stored(): List<Route>? =
        if (!file.isFile) emptyList() else runCatching { json.decodeFromString(ser, file.readText()) }.getOrNull()

    @Synchronized
    override fun update(id: String, change: (Route) -> Route) {
        val all = all()
        if (all.none { it.id == id }) return
        save(all.map { if (it.id == id) change(it) else it })
    }

    /** Stores [route]; a route for the same goal is replaced by it. Declined while the stored list cannot be read. */
    @Synchronized
    fun putReplacing(route: Route) {
        val all = stored() ?: return
        save(all.filter { it.id != route.id && it.goal != route.goal } + route)
    }

    @Synchronized
    fun count(): Int = all().size

    /** Forgets every route. */
    @Synchronized
    fun clear() {
        file.delete()
    }

    private fun save(all: List<Route>) {
        dir.mkdirs()
        val text = json.encodeToString(ser, all)
        val tmp = File(dir, "routes.json.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(file)) { file.writeText(text); tmp.delete() }
    }

    /** The application publishes the one store. */
    interface Owner {
        val routes: FileRouteStore
    }

    companion object {
        fun create(context: Context): FileRouteStore = FileRouteStore(File(context.filesDir, "routes"))

        fun shared(context: Context): FileRouteStore = (context.applicationContext as Owner).routes
    }
}
