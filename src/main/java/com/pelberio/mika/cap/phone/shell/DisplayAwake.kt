package com.pelberio.mika.cap.phone.shell

import java.lang.reflect.Method

/** Keeps displays awake by repeatedly poking user activity until stopped. */
internal class DisplayAwake(
  private val poke: (displayId: Int) -> Boolean,
  private val repeat: (Runnable) -> () -> Unit,
) {
  /**
   * Set once a poke fails and never cleared, so later starts do nothing.
   */
  @Volatile private var unavailable = false

  private val running = HashMap<Int, () -> Unit>()

  fun start(displayId: Int) {
    if (unavailable) return
    val cancel =
      repeat(
        Runnable {
          if (!poke(displayId)) giveUp()
        }
      )
    val previous = synchronized(running) { running.put(displayId, cancel) }
    // Starting a display again cancels its earlier repeat, outside the lock.
    previous?.invoke()
    // A poke may fail and give up between the check above and the put; stopping again keeps this
    // new repeat from outliving that.
    if (unavailable) stopAll()
  }

  fun stop(displayId: Int) {
    synchronized(running) { running.remove(displayId) }?.invoke()
  }

  fun stopAll() {
    val cancels =
      synchronized(running) {
        val current = running.values.toList()
        running.clear()
        current
      }
    cancels.forEach { it.invoke() }
  }

  private fun giveUp() {
    unavailable = true
    stopAll()
  }

  companion object {
    const val PERIOD_MS: Long = 4_000

    /** User-activity event type reported for touches. */
    const val EVENT_TOUCH: Int = 2

    /** Poking is needed when the flag is set and the display is not known to be in the default group. */
    fun needed(flags: Int, ownGroupFlag: Int, groupId: Int?): Boolean =
      (flags and ownGroupFlag) != 0 && (groupId == null || groupId != DEFAULT_DISPLAY_GROUP)

    // Finds the per-display userActivity(int, long, int, int) overload, if there is one.
    fun userActivityMethod(cls: Class<*>): Method? =
      cls.methods.firstOrNull {
        // Parameter types must match exactly, so other userActivity overloads are skipped.
        it.name == "userActivity" && it.parameterTypes.contentEquals(PER_DISPLAY)
      }

    private val PER_DISPLAY: Array<Class<*>> =
      arrayOf(
        Int::class.javaPrimitiveType!!,
        Long::class.javaPrimitiveType!!,
        Int::class.javaPrimitiveType!!,
        Int::class.javaPrimitiveType!!,
      )

    private const val DEFAULT_DISPLAY_GROUP = 0
  }
}
