package com.pelberio.mika.task

import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Keeps the apps a run opens quiet: each app is denied audio (its PLAY_AUDIO app-op) through the
 * helper [shell] when the run opens it, and given its own setting back when the user takes it
 * over ([release]) or the run ends ([restoreAll]). Every change is noted in the recovery ledger
 * first, so a process death still undoes it ([TaskRecovery.recover]).
 */
class AudioMute(
    private val shell: IMikaShell,
    private val recovery: TaskRecovery,
    private val runKey: String,
    /** Told the package whose sound could not be turned off. */
    private val onFailed: (String) -> Unit = {},
) {
    /** Package and user → the mode the app had before. */
    private val muted = LinkedHashMap<Pair<String, Int?>, String>()

    /** The run opened [packageName] (as [userId], null for the main user): turns its sound off. */
    fun opened(packageName: String, userId: Int?) {
        val key = packageName to userId
        synchronized(muted) { if (key in muted) return }
        val before = run("cmd appops get ${user(userId)}$packageName PLAY_AUDIO")
            ?.let { MODE.find(it)?.groupValues?.get(1) } ?: "default"
        recovery.note(runKey, TaskRecovery.SHELL, "$packageName/${userId ?: 0}", set(packageName, userId, before))
        if (run(set(packageName, userId, "ignore")) != null) {
            synchronized(muted) { muted[key] = before }
        } else {
            onFailed(packageName)
        }
    }

    /** Gives [packageName] its sound back for the user; false when that could not be done. */
    fun release(packageName: String, userId: Int?): Boolean {
        val before = synchronized(muted) { muted.remove(packageName to userId) } ?: return true
        return run(set(packageName, userId, before)) != null
    }

    /** Gives every app the run muted its sound back. */
    fun restoreAll() {
        val all = synchronized(muted) { muted.toMap().also { muted.clear() } }
        all.forEach { (key, before) -> run(set(key.first, key.second, before)) }
    }

    private fun user(userId: Int?) = if (userId != null) "--user $userId " else ""

    private fun set(packageName: String, userId: Int?, mode: String) =
        "cmd appops set ${user(userId)}$packageName PLAY_AUDIO $mode"

    private fun run(command: String): String? =
        runBlocking(Dispatchers.IO) { runCatching { shell.exec(command).orEmpty() }.getOrNull() }

    private companion object {
        val MODE = Regex("PLAY_AUDIO:\\s*(\\w+)")
    }
}
