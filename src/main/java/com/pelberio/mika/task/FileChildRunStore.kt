/*
 * Keeps child run records in memory keyed by id and mirrors the whole set into one JSON file. The
 * constructor loads the file, save writes to disk before it updates memory, and get and all read
 * only the map; every public method synchronises on the instance.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.child.ChildPhase
import com.pelberio.mika.core.child.ChildRecord
import com.pelberio.mika.core.child.ChildRunStore

import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * [ChildRunStore] 的文件实现——整份 JSON 数组落单文件、写 tmp→fsync→rename，
 * 和 [FileOutboxStore] 同款骨架，只换持久化格式（kotlinx serialization
 * 自动序列化 [ChildRecord]，不手拼 JSON）。
 */
class FileChildRunStore(private val file: File) : ChildRunStore {

    /**
     * Insertion order is kept, so all() lists records in first-save order and re-saving an
     * existing id keeps its place.
     */
    private val records = LinkedHashMap<String, ChildRecord>()

    init {
        if (file.isFile) {
            val result = runCatching {
                Json.decodeFromString(ListSerializer(ChildRecord.serializer()), file.readText())
            }
            // Example: loading [A Running, B Done] leaves A as Unknown and B unchanged, and the
            // file is rewritten once; with no Running record the file is not touched.
            result.onSuccess { loaded ->
                loaded.forEach { r ->
                    // 残留的 Running 记录改记为 Unknown
                    records[r.id] = if (r.phase == ChildPhase.Running) r.copy(phase = ChildPhase.Unknown) else r
                }
                // 启动修正落盘一次
                if (loaded.any { it.phase == ChildPhase.Running }) persist(records)
            }
            // After a decode failure the store starts empty, and the original bytes stay beside it
            // under a .corrupt suffix.
            result.onFailure {
                // 保留损坏文件的副本
                file.copyTo(File(file.parentFile, file.name + ".corrupt"), overwrite = true)
            }
        }
    }

    @Synchronized
    override fun save(record: ChildRecord) {
        val next = LinkedHashMap(records).apply { put(record.id, record) }
        persist(next)          // 先落盘，落盘失败内存不脏
        records[record.id] = record
    }

    @Synchronized
    override fun get(id: String): ChildRecord? = records[id]

    @Synchronized
    override fun all(): List<ChildRecord> = records.values.toList()

    private fun persist(next: Map<String, ChildRecord>) {
        file.parentFile?.mkdirs()   // 首次落盘前保证目录存在
        // The temp file shares the target's directory and is synced before the rename replaces the
        // target; a failed rename throws.
        val tmp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(tmp).use {
            it.write(
                Json.encodeToString(ListSerializer(ChildRecord.serializer()), next.values.toList())
                    .toByteArray(),
            )
            it.fd.sync()
        }
        if (!tmp.renameTo(file)) error("child run store rename failed")
    }
}
