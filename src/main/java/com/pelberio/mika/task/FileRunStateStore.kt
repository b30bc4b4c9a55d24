/*
 * Persists run records as one JSON array in a single file and serves reads from an
 * insertion-ordered in-memory map. The constructor reads the file once, and after that the file is
 * only written. save writes the whole map, with the new record merged in, through a synced
 * temporary file and a rename, and only then updates the map. Reads therefore never see a record
 * that failed to reach disk, and every public method synchronizes on the instance.
 */
package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class FileRunStateStore(private val file: File) : RunStore {
    /**
     * Keyed by run id; re-saving an existing id replaces the value but keeps its first position,
     * so all() returns runs in first-save order.
     */
    private val records = LinkedHashMap<RunId, StoredRun>()

    init {
        // An unreadable store is kept aside as "<name>.corrupt" and the store starts empty.
        if (file.isFile) runCatching {
            // A parse error, a non-array root or a missing required key (id, threadId, goal,
            // phase) throws into onFailure, while absent or JSON-null optional keys read as null.
            val array = Json.parseToJsonElement(file.readText()).jsonArray
            array.forEach { item ->
                val obj = item.jsonObject
                val id = RunId(obj.getValue("id").jsonPrimitive.content)
                // roundInProgress is true only for the exact content "true", so a missing or null
                // key reads false; runSucceeded accepts only "true" or "false", and anything else
                // becomes null.
                records[id] = StoredRun(
                    id = id,
                    threadId = obj.getValue("threadId").jsonPrimitive.content,
                    goal = obj.getValue("goal").jsonPrimitive.content,
                    phase = phase(obj.getValue("phase").jsonPrimitive.content),
                    reply = obj["reply"]?.jsonPrimitive?.contentOrNull,
                    deliveryId = obj["deliveryId"]?.jsonPrimitive?.contentOrNull,
                    roundInProgress = obj["roundInProgress"]?.jsonPrimitive?.content == "true",
                    triggerWindowKey = obj["triggerWindowKey"]?.jsonPrimitive?.contentOrNull,
                    runSucceeded = obj["runSucceeded"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull(),
                    channelPeer = channelPeer(obj),
                    channelMessageId = obj["channelMessageId"]?.jsonPrimitive?.contentOrNull,
                )
            }
        }.onFailure { cause ->
            Log.e("MikaRunStore", "run store could not be read; preserving damaged file", cause)
            file.copyTo(File(file.parentFile, "${file.name}.corrupt"), overwrite = true)
            // Records parsed before the failure are dropped, so a half-readable file yields an
            // empty store rather than a partial one.
            records.clear()
        }
    }

    @Synchronized override fun save(record: StoredRun) {
        // The merge happens on a copy so that a failed write or rename leaves records untouched.
        val candidate = LinkedHashMap(records).apply { put(record.id, record) }
        file.parentFile?.mkdirs()
        val json = JsonArray(
            candidate.values.map { record ->
                buildJsonObject {
                    put("id", record.id.value)
                    put("threadId", record.threadId)
                    put("goal", record.goal)
                    put("phase", phase(record.phase))
                    put("reply", record.reply)
                    put("deliveryId", record.deliveryId)
                    put("roundInProgress", record.roundInProgress)
                    put("triggerWindowKey", record.triggerWindowKey)
                    put("runSucceeded", record.runSucceeded)
                    /**
                     * A null peer omits the key entirely, which channelPeer() reads back as null.
                     */
                    record.channelPeer?.let { peer ->
                        put("channelPeer", buildJsonObject {
                            put("channelId", peer.channelId)
                            put("peerId", peer.peerId)
                            put("threadId", peer.threadId)
                        })
                    }
                    put("channelMessageId", record.channelMessageId)
                }
            }
        ).toString()
        // Written to a synced temporary file first, then renamed over the store.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.outputStream().use {
            it.write(json.toByteArray())
            // Syncing before the rename ensures the file that replaces the store holds flushed
            // bytes.
            it.fd.sync()
        }
        // A false rename throws IllegalStateException before the map update, so the caller sees
        // the failure and memory still matches the old file.
        check(temporary.renameTo(file)) { "run store rename failed" }
        records[record.id] = record
    }

    @Synchronized override fun get(id: RunId): StoredRun? = records[id]
    @Synchronized override fun all(): List<StoredRun> = records.values.toList()

    private fun channelPeer(objectValue: JsonObject): ChannelPeer? {
        // A missing key, JSON null or any non-object yields null, and an object lacking any of its
        // three fields is also read as null instead of failing the whole load.
        val peer = objectValue["channelPeer"] as? JsonObject ?: return null
        return kotlin.runCatching {
            ChannelPeer(
                channelId = peer.getValue("channelId").jsonPrimitive.content,
                peerId = peer.getValue("peerId").jsonPrimitive.content,
                threadId = peer.getValue("threadId").jsonPrimitive.content,
            )
        }.getOrNull()
    }

    // Unknown codes are read back as interrupted.
    private fun phase(value: String) = when (value) {
        "queued" -> RunPhase.Queued
        "preparing" -> RunPhase.Preparing
        "running" -> RunPhase.Running
        "waiting_user" -> RunPhase.WaitingUser
        "parked" -> RunPhase.Parked
        "paused" -> RunPhase.Paused
        "finishing" -> RunPhase.Finishing
        "aftercare" -> RunPhase.Aftercare
        "ended" -> RunPhase.Ended
        else -> RunPhase.Interrupted
    }

    /**
     * Every phase has a code, including "interrupted", which the reverse mapping reaches only
     * through its else branch.
     */
    private fun phase(phase: RunPhase) = when (phase) {
        RunPhase.Queued -> "queued"
        RunPhase.Preparing -> "preparing"
        RunPhase.Running -> "running"
        RunPhase.WaitingUser -> "waiting_user"
        RunPhase.Parked -> "parked"
        RunPhase.Paused -> "paused"
        RunPhase.Finishing -> "finishing"
        RunPhase.Aftercare -> "aftercare"
        RunPhase.Ended -> "ended"
        RunPhase.Interrupted -> "interrupted"
    }
}
