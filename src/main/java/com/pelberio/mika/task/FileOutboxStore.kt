/*
 * Persists outbound deliveries, each with its peer and delivery state, as one JSON array of flat
 * objects in a single file, keyed by delivery id in an insertion-ordered map. The constructor
 * rebuilds records field by field, choosing the Delivery subtype from the kind field; save updates
 * the map and rewrites the whole array through a synced temporary file and a rename. Reads and
 * saves synchronise on the instance, so all() returns a snapshot list.
 */
package com.pelberio.mika.task

import android.util.Log

import com.pelberio.mika.R
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.DeliveryRecord
import com.pelberio.mika.core.run.DeliveryState
import com.pelberio.mika.core.run.OutboxStore
import com.pelberio.mika.i18n.tr

import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * [OutboxStore] 的文件实现——整份 JSON 数组落单文件、写 tmp→fsync→rename。
 */
class FileOutboxStore(private val file: File) : OutboxStore {

    private val records = LinkedHashMap<String, DeliveryRecord>()

    init {
        if (file.isFile) {
            runCatching {
                for (obj in Json.parseToJsonElement(file.readText()).jsonArray) {
                    val o = obj.jsonObject
                    val id = o.getValue("id").jsonPrimitive.content
                    // threadId is stored once per object and feeds both the peer and the delivery.
                    val threadId = o.getValue("threadId").jsonPrimitive.content
                    val peer = ChannelPeer(
                        channelId = o.getValue("channelId").jsonPrimitive.content,
                        peerId = o.getValue("peerId").jsonPrimitive.content,
                        threadId = threadId,
                    )
                    // A missing or null text reads as an empty string instead of failing the load.
                    val text = o["text"]?.jsonPrimitive?.contentOrNull ?: ""
                    // Unknown kind strings fall through to Notice, while a missing required field
                    // such as askId, or an enum name that valueOf does not know, throws and fails
                    // the whole load.
                    val delivery: Delivery = when (o.getValue("kind").jsonPrimitive.content) {
                        "result" -> Delivery.Result(
                            id = id,
                            threadId = threadId,
                            text = text,
                            restored = o["restored"]?.jsonPrimitive?.content == "true",
                            // title 缺失时退到通知标题串
                            title = o["title"]?.jsonPrimitive?.contentOrNull ?: tr(R.string.notif_result_title),
                        )
                        "ask" -> Delivery.Ask(
                            id = id,
                            threadId = threadId,
                            askId = o.getValue("askId").jsonPrimitive.content,
                            kind = Delivery.Ask.Kind.valueOf(o.getValue("askKind").jsonPrimitive.content),
                            text = text,
                        )
                        "progress" -> Delivery.Progress(id, threadId, text)
                        else -> Delivery.Notice(id, threadId, text)
                    }
                    val state = DeliveryState.valueOf(o.getValue("state").jsonPrimitive.content)
                    records[id] = DeliveryRecord(peer, delivery, state)
                }
            }.onFailure {
                Log.e(TAG, "outbox could not be read; preserving damaged file", it)
                file.copyTo(File(file.parentFile, file.name + ".corrupt"), overwrite = true)
                // Records added before the failing entry are dropped, so a partly read file never
                // leaves a partial outbox; the store starts empty.
                records.clear()
            }
        }
    }

    @Synchronized
    override fun get(id: String): DeliveryRecord? = records[id]

    @Synchronized
    override fun all(): List<DeliveryRecord> = records.values.toList()

    @Synchronized
    override fun save(record: DeliveryRecord) {
        records[record.delivery.id] = record   // 内存先行；落盘失败时记录仍留在内存，下次落盘一并写出
        file.parentFile?.mkdirs()   // 首次落盘前保证目录存在
        // Every save serialises all records, not only the changed one, so the file always holds
        // the full current set.
        val arr = JsonArray(
            records.values.map { rec ->
                val d = rec.delivery
                buildJsonObject {
                    put("id", d.id)
                    put("threadId", d.threadId)
                    put("channelId", rec.peer.channelId)
                    put("peerId", rec.peer.peerId)
                    put("state", rec.state.name)
                    // Each subtype writes kind plus only its own fields, using the names the
                    // loader reads back.
                    when (d) {
                        is Delivery.Result -> {
                            put("kind", "result")
                            put("text", d.text)
                            // restored is written as a JSON boolean, whose primitive content reads
                            // back as "true" or "false", matching the comparison in the loader.
                            put("restored", d.restored)
                            put("title", d.title)
                        }
                        is Delivery.Ask -> {
                            put("kind", "ask")
                            put("askId", d.askId)
                            put("askKind", d.kind.name)
                            put("text", d.text)
                        }
                        is Delivery.Progress -> {
                            put("kind", "progress")
                            put("text", d.text)
                        }
                        is Delivery.Notice -> {
                            put("kind", "notice")
                            put("text", d.text)
                        }
                    }
                }
            },
        )
        // The temp file shares the target's directory and is synced before the rename replaces the
        // target; a failed rename throws after the in-memory map has already changed.
        val tmp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(tmp).use {
            it.write(arr.toString().toByteArray())
            it.fd.sync()
        }
        if (!tmp.renameTo(file)) error("outbox rename failed")
    }

    private companion object { const val TAG = "MikaOutbox" }
}
