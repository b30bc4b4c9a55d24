package com.pelberio.mika.task

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.pelberio.mika.cap.phone.shell.SharedShell
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The recovery ledger of running tasks: what a run changed on the phone that must be put back
 * (a stream's volume, a shell-side setting), kept on disk until the run ends ([endRun]). After a
 * process death, [recover] puts back what the dead runs left, the shell-side entries through the
 * shared phone helper.
 */
class TaskRecovery(context: Context, private val shell: SharedShell) {
    /** The Application holds the one instance. */
    interface Owner {
        val taskRecovery: TaskRecovery
    }

    @Serializable
    data class Entry(val run: String, val kind: String, val key: String, val value: String)

    private val app = context.applicationContext
    private val file = File(app.filesDir, "task-recovery.json")
    private val entries = mutableListOf<Entry>()

    init {
        entries += read()
    }

    /** Notes that run [run] set [key] and that [value] puts it back; the first note of a key is kept. */
    @Synchronized
    fun note(run: String, kind: String, key: String, value: String) {
        if (entries.any { it.run == run && it.kind == kind && it.key == key }) return
        entries += Entry(run, kind, key, value)
        write()
    }

    /** The run put back what it changed (or gave up on it): its entries leave the ledger. */
    @Synchronized
    fun endRun(run: String) {
        if (entries.removeAll { it.run == run }) write()
    }

    /** Puts back what runs of an earlier process left; called once at start, before any run. */
    suspend fun recover() {
        val left = synchronized(this) { entries.toList() }
        if (left.isEmpty()) return
        val audio = app.getSystemService(AudioManager::class.java)!!
        left.filter { it.kind == VOLUME }.forEach { e ->
            runCatching { audio.setStreamVolume(e.key.toInt(), e.value.toInt(), 0) }
                .onFailure { Log.w(TAG, "cannot restore stream ${e.key}", it) }
        }
        val commands = left.filter { it.kind == SHELL }
        if (commands.isNotEmpty()) {
            val binding = shell.acquire()
            try {
                val helper = withTimeoutOrNull(SHELL_WAIT_MS) { binding.await() }
                if (helper == null) {
                    Log.w(TAG, "phone helper not up; ${commands.size} settings left for the next start")
                    synchronized(this) { entries.removeAll { it.kind != SHELL && it in left } ; write() }
                    return
                }
                withContext(Dispatchers.IO) {
                    commands.forEach { e -> runCatching { helper.exec(e.value) }.onFailure { Log.w(TAG, "cannot restore ${e.key}", it) } }
                }
            } finally {
                shell.release()
            }
        }
        synchronized(this) {
            entries.removeAll { it in left }
            write()
        }
    }

    private fun read(): List<Entry> =
        runCatching { Json.decodeFromString(ListSerializer(Entry.serializer()), file.readText()) }.getOrDefault(emptyList())

    private fun write() {
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(Json.encodeToString(ListSerializer(Entry.serializer()), entries))
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }.onFailure { Log.w(TAG, "cannot write the recovery ledger", it) }
    }

    companion object {
        const val VOLUME = "volume"
        const val SHELL = "shell"
        private const val TAG = "MikaTaskRecovery"
        private const val SHELL_WAIT_MS = 30_000L
    }
}
