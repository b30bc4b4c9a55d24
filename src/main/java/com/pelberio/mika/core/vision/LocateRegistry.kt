package com.pelberio.mika.core.vision

/**
 * Points located by sight, kept so a later tap can name them: each gets a ref (`@v1`, `@v2`…) in a
 * snapshot id tied to the screenshot's hash, so a tap on a changed screen can be refused.
 */
class LocateRegistry(private val keep: Int = 16) {
    data class Point(val x: Int, val y: Int, val hash: Long)

    private val points = LinkedHashMap<String, Point>()
    private var seq = 0

    /** Keeps ([x], [y]) seen on the screenshot with [hash]; its ref and snapshot id. */
    @Synchronized
    fun put(x: Int, y: Int, hash: Long): Pair<String, String> {
        val ref = "@v${++seq}"
        points[ref] = Point(x, y, hash)
        while (points.size > keep) points.remove(points.keys.first())
        return ref to snapshotIdOf(hash)
    }

    /** The point [ref] names in [snapshotId], if it is still kept. */
    @Synchronized
    fun get(ref: String, snapshotId: String): Point? = points[ref]?.takeIf { snapshotIdOf(it.hash) == snapshotId }

    private fun snapshotIdOf(hash: Long) = "v" + java.lang.Long.toHexString(hash)
}
