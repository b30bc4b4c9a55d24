/*
 * Keeps each chat conversation on disk as a JSON array of turns with their attached files, plus
 * per-id sidecar files for title, pin time, page origin and branch origin, and one pointer file
 * naming the current chat. Most public methods hold the instance lock and read or rewrite whole
 * files through read and write; each successful change emits the id on changes, and delete also
 * emits on deletions. The in-memory deleted set is shared by the title, pin, page-origin and
 * current-pointer writers: once an id is deleted they refuse it until append or a branch onto that
 * id clears the tombstone. read returns null for an unparseable file, kept apart from an empty
 * list, so updates skip such a file and append moves it aside. Every id passes through safe()
 * before it becomes a file name.
 */
package com.pelberio.mika.chat

import android.content.Context
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.memory.NoteKind
import com.pelberio.mika.core.skills.SkillNote
import java.io.File
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * 对话持久留存：一个本地 JSON 文件 = 一段完整对话的全部回合。
 *
 * - 标题优先取已写入的标题文件，否则回落到首条用户消息（见 [list]）。
 * - 每次写入先写 .tmp 再改名替换。
 */
class ConversationStore(private val dir: File) {

    /** 默认目录：filesDir/conversations。 */
    constructor(context: Context) : this(File(context.filesDir, "conversations"))

    /**
     * 写入广播：改动会话文件或其侧车（标题 / 置顶 / 页面来源）的路径成功后发出会话 id。
     */
    private val _changes = MutableSharedFlow<String>(
        replay = 0, extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Nothing is replayed, so subscribers see only later emissions. With 64 buffered slots and
     * DROP_OLDEST, tryEmit never fails: a slow collector loses the oldest ids instead of blocking
     * a writer. write() emits here too, so append, updateTurn, stripMemory and branch copies all
     * show up.
     */
    val changes: SharedFlow<String> = _changes.asSharedFlow()

    /**
     * **真删**事件（仅 [delete] 发）—— 区别于 [changes] 的一般改动。
     */
    private val _deletions = MutableSharedFlow<String>(
        replay = 0, extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Same no-replay, drop-oldest policy with 16 slots; delete emits here right after emitting on
     * changes.
     */
    val deletions: SharedFlow<String> = _deletions.asSharedFlow()

    /** 当前会话指针，落盘到 current 文件。 */
    private val _current = MutableStateFlow(readCurrent())
    /**
     * Seeded from the pointer file when the store is built, so the current chat survives a
     * restart; only setCurrent changes it afterwards.
     */
    val current: StateFlow<CurrentChat?> = _current.asStateFlow()

    /** 已删会话 id：挡住删除后对该会话标题 / 置顶 / 页面来源 / 指针的写入。 */
    private val deleted = mutableSetOf<String>()

    /**
     * Only makes a random UUID and records nothing; a conversation file first appears when a turn
     * is appended or a branch is written under that id.
     */
    fun newConversation(): String = UUID.randomUUID().toString()

    fun currentChat(): CurrentChat? = _current.value

    /**
     * 写 current，**合法性校验收口在此**：删除赢并发——删过的会话不能复活成 Open（置 null）。
     * 磁盘失败也只影响下次启动，内存态照常转移（写 current 不发 changes）。
     */
    @Synchronized
    fun setCurrent(chat: CurrentChat?) {
        // The Open id is checked after safe(), the same form delete records, so Open("a/b") is
        // tested as "ab".
        val next = if (chat is CurrentChat.Open && chat.id.safe() in deleted) null else chat
        // An unchanged pointer returns early, so the file is not rewritten.
        if (next == _current.value) return
        dir.mkdirs()
        // Any IO failure is swallowed here, and the in-memory value still moves on below.
        runCatching {
            when (next) {
                null -> currentFile().delete()
                // The fresh marker is how readCurrent tells Fresh apart from an Open id.
                CurrentChat.Fresh -> currentFile().writeText(CURRENT_FRESH)
                is CurrentChat.Open -> currentFile().writeText(next.id.safe())
            }
        }
        _current.value = next
    }

    /** 读指针文件。缺(无 current 文件)→ null；"fresh" → Fresh；否则 safe 后非空 → Open（空指回 null）。 */
    private fun readCurrent(): CurrentChat? {
        val f = currentFile()
        if (!f.isFile) return null
        // A failed read becomes an empty string and so maps to null, the same as a missing file.
        val v = runCatching { f.readText().trim() }.getOrNull().orEmpty()
        return when {
            v.isEmpty() -> null
            v == CURRENT_FRESH -> CurrentChat.Fresh
            else -> v.safe().takeIf { it.isNotEmpty() }?.let { CurrentChat.Open(it) }
        }
    }

    /**
     * Returns false for a tombstoned id. Pinning stores the time as decimal text, which pinnedAt
     * parses back: at = 1234 writes "1234". Unpinning succeeds when the file is already gone.
     */
    fun setPinned(conversationId: String, pinned: Boolean, at: Long = System.currentTimeMillis()): Boolean = synchronized(this) {
        // 与 setCurrent 同阀：删除赢并发——删过的会话不再写置顶。
        if (conversationId.safe() in deleted) return false
        val f = pinFile(conversationId)
        val ok = if (pinned) {
            dir.mkdirs()
            runCatching { f.writeText(at.toString()) }.isSuccess
        } else {
            // No file means already unpinned; otherwise success follows the result of the delete.
            !f.exists() || f.delete()
        }
        if (ok) _changes.tryEmit(conversationId)
        ok
    }

    /** 写标题，**仅当尚无**（=未重命名）——首次响应定名、不覆盖用户重命名。 */
    fun setTitle(conversationId: String, title: String): Boolean = synchronized(this) {
        // Any non-blank stored title blocks this, but title() turns a blank file into null, so a
        // blank title file does not block.
        if (title(conversationId) != null) return false
        writeTitle(conversationId, title)
    }

    /** 重命名：无条件覆盖（用户显式改写，压过首次定名）。 */
    fun rename(conversationId: String, title: String): Boolean = synchronized(this) { writeTitle(conversationId, title) }

    /**
     * Callers already hold the lock. The title is trimmed, so "  Hi  " is stored as "Hi"; a blank
     * title returns false without touching the file.
     */
    private fun writeTitle(conversationId: String, title: String): Boolean {
        val t = title.trim()
        if (t.isEmpty()) return false
        // 删除赢并发——收口在此，首次定名（setTitle）与用户重命名（rename）同挡。
        if (conversationId.safe() in deleted) return false
        dir.mkdirs()
        val ok = runCatching { titleFile(conversationId).writeText(t) }.isSuccess
        if (ok) _changes.tryEmit(conversationId)
        return ok
    }

    /** 对话标题（已命名才有）。缺文件 / 空 → null（调用方再回落到首条消息）。 */
    fun title(conversationId: String): String? = synchronized(this) {
        // Missing, unreadable or blank title files all give null.
        runCatching {
            titleFile(conversationId).takeIf { it.isFile }?.readText()?.trim()
        }.getOrNull()?.ifEmpty { null }
    }

    /** 列出全部对话（仅含≥1 回合的），新近优先。 */
    fun list(): List<ConversationSummary> = synchronized(this) {
        // A missing dir makes listFiles return null, which ends as an empty list. Order follows
        // the .json file's modification time, which only write() changes, so renaming or pinning
        // does not reorder entries. Files that are unreadable or have no turns are skipped. Each
        // entry rereads the whole conversation and four sidecars.
        dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.sortedByDescending { it.lastModified() }
            ?.mapNotNull { f: File ->
                val id = f.name.removeSuffix(".json")
                // 标题优先用此刻的手动标题，首条消息作回落。
                turns(id).firstOrNull()?.let { first ->
                    ConversationSummary(
                        id,
                        title(id) ?: first.userText,
                        f.lastModified(),
                        pinnedAt(id),
                        pageOrigin(id),
                        branchOrigin(id),
                    )
                }
            }
            .orEmpty()
    }

    /**
     * Same data as records without the per-turn file lists.
     */
    @Synchronized
    fun turns(conversationId: String): List<Turn> = records(conversationId).map { it.first }

    /**
     * A missing file and an unparseable one both come back as an empty list here; only the private
     * read tells them apart.
     */
    @Synchronized
    fun records(conversationId: String): List<Pair<Turn, List<SharedFile>>> {
        val f = file(conversationId)
        if (!f.isFile) return emptyList()
        return read(f).orEmpty()
    }

    /**
     * 读一份会话文件的回合：不可识别则 null——与"没有文件"（空列表）**必须区分**。
     * 写路径拿到 null 不得直接覆盖原文件。
     */
    private fun read(f: File): List<Pair<Turn, List<SharedFile>>>? = try {
        (Json.parseToJsonElement(f.readText()) as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // A file that parses as JSON but is not an array also gives null, e.g. {}. Elements
            // that are not objects or lack userText or status are dropped silently. So are memory
            // notes with an unknown kind or no memoryId, and files lacking name, savedAs or uri. A
            // missing outcome becomes empty. Only parse failures map to null; an IOException from
            // readText propagates.
            Turn(
                userText = o.str("userText") ?: return@mapNotNull null,
                outcome = o.str("outcome").orEmpty(),
                status = o.str("status") ?: return@mapNotNull null,
                note = o.str("note"),
                runId = o.str("runId"),
                memoryNotes = o.objects("memoryNotes").mapNotNull { n ->
                    MemoryNote(
                        kind = NoteKind.entries.firstOrNull { it.name == n.str("kind") } ?: return@mapNotNull null,
                        memoryId = n.str("memoryId") ?: return@mapNotNull null,
                        undoToken = n.str("undoToken"),
                        pendingId = n.str("pendingId"),
                    )
                },
                usedMemory = o["usedMemory"]?.asStrings().orEmpty(),
                skillNotes = o.objects("skillNotes").map { n ->
                    SkillNote(
                        text = n.str("text").orEmpty(),
                        draftId = n.str("draftId"),
                        suspended = n.str("suspended"),
                    )
                },
                unconfirmed = o["unconfirmed"]?.asStrings().orEmpty(),
                result = o.str("result"),
                steers = o["steers"]?.asStrings().orEmpty(),
                interruptedReplies = (o["interruptedReplies"] as? JsonArray)
                    ?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }.orEmpty(),
                finishedReplies = (o["finishedReplies"] as? JsonArray)
                    ?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }.orEmpty(),
                groups = o["groups"]?.asStrings().orEmpty(),
                keptPage = o.str("keptPage"),
                keptPageClosed = o.str("keptPageClosed"),
            ) to ((o["files"] as? JsonArray)?.mapNotNull { i ->
                val fo = i as? JsonObject ?: return@mapNotNull null
                // write() stores size as a JSON number, and str() returns its text, so 123 reads
                // back as 123L. A missing or non-numeric size becomes 0.
                SharedFile(
                    name = fo.str("name") ?: return@mapNotNull null,
                    size = fo.str("size")?.toLongOrNull() ?: 0L,
                    savedAs = fo.str("savedAs") ?: return@mapNotNull null,
                    uri = fo.str("uri") ?: return@mapNotNull null,
                )
            }.orEmpty())
        }
    } catch (e: SerializationException) {
        null
    }

    /**
     * 置顶标记：对话[conversationId]的钉住时间戳（缺 = 没置顶）。
     */
    @Synchronized
    fun pinnedAt(conversationId: String): Long? = runCatching {
        // A missing file, an unreadable one or non-numeric content all mean not pinned.
        pinFile(conversationId).takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull()
    }.getOrNull()

    /** 页面对话来源。缺 = 不是页面对话。 */
    @Synchronized
    fun pageOrigin(conversationId: String): PageOrigin? = runCatching {
        // url and host are required or the origin is null; a missing title becomes empty.
        val f = pageFile(conversationId).takeIf { it.isFile } ?: return@runCatching null
        val o = Json.parseToJsonElement(f.readText()) as? JsonObject ?: return@runCatching null
        PageOrigin(o.str("url") ?: return@runCatching null, o.str("host") ?: return@runCatching null, o.str("title").orEmpty())
    }.getOrNull()

    /**
     * Same tombstone check as the other sidecar writers; the whole JSON object is rewritten each
     * time.
     */
    @Synchronized
    fun setPageOrigin(conversationId: String, origin: PageOrigin): Boolean {
        if (conversationId.safe() in deleted) return false
        dir.mkdirs()
        val ok = runCatching {
            pageFile(conversationId).writeText(
                buildJsonObject { put("url", origin.url); put("host", origin.host); put("title", origin.title) }.toString(),
            )
        }.isSuccess
        if (ok) _changes.tryEmit(conversationId)
        return ok
    }

    /**
     * 分支：把 [sourceId] 的前 [throughTurn]+1 轮复制为全新会话 [targetId]——新文件，原串不动（零覆写）。
     * 页面来源继承；源坏了（不可识别）拒。
     */
    @Synchronized
    fun branch(sourceId: String, targetId: String, throughTurn: Int, title: String? = null, origin: BranchOrigin? = null): Boolean =
        copyBranch(sourceId, targetId, throughTurn, inclusive = true, title, origin)

    /**
     * 分支到 [beforeTurn] 之前：复制前 [beforeTurn] 轮（不含该轮）为全新会话 [targetId]。
     * 页面来源同样继承。
     */
    @Synchronized
    fun branchBefore(sourceId: String, targetId: String, beforeTurn: Int, title: String? = null, origin: BranchOrigin? = null): Boolean =
        copyBranch(sourceId, targetId, beforeTurn, inclusive = false, title, origin)

    /**
     * The turn index is zero-based. With 5 turns and turn = 2, branch copies indices 0..2 (3
     * turns) and branchBefore copies 0..1 (2 turns). turn = 0 with branchBefore writes an empty
     * array, which list() hides. An index of 5 or more, or an existing target .json, refuses.
     */
    private fun copyBranch(
        sourceId: String, targetId: String, turn: Int, inclusive: Boolean,
        title: String?, origin: BranchOrigin?,
    ): Boolean {
        val src = file(sourceId)
        if (!src.isFile) return false
        val records = read(src) ?: return false        // 破损原件：拒，不写
        if (turn !in records.indices || file(targetId).exists()) return false
        // This clears before writeTitle and setPageOrigin run, so their tombstone checks do not
        // refuse the new target.
        deleted.remove(targetId.safe())               // 目标 id 重新启用：清掉它的删除墓碑
        write(targetId, records.take(if (inclusive) turn + 1 else turn))
        if (title != null) writeTitle(targetId, title)
        // The results of the title, page-origin and branch-marker writes are not checked; true
        // only means the turns were written.
        pageOrigin(sourceId)?.let { setPageOrigin(targetId, it) }
        if (origin != null) writeBranchOrigin(targetId, origin)
        return true
    }

    /** 分支标记（仅分支会话持有）。缺 = 非分支 / 旧数据。 */
    @Synchronized
    fun branchOrigin(conversationId: String): BranchOrigin? = runCatching {
        // Every field is required. turn must be zero or more, and after must read exactly "true"
        // or "false" (toBooleanStrictOrNull). put stores these as JSON primitives, and
        // contentOrNull returns their text.
        val f = branchFile(conversationId).takeIf { it.isFile } ?: return@runCatching null
        val o = Json.parseToJsonElement(f.readText()) as? JsonObject ?: return@runCatching null
        val parent = o.str("parent")?.takeIf { it.isNotEmpty() } ?: return@runCatching null
        val turn = (o["turn"] as? JsonPrimitive)?.contentOrNull?.toIntOrNull()?.takeIf { it >= 0 } ?: return@runCatching null
        val afterTurn = (o["after"] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull() ?: return@runCatching null
        val at = (o["at"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: return@runCatching null
        BranchOrigin(parent, turn, afterTurn, at)
    }.getOrNull()

    /** 写分支标记：tmp 写盘 + renameTo 替换，改名失败则直写目标文件。 */
    private fun writeBranchOrigin(conversationId: String, origin: BranchOrigin) {
        dir.mkdirs()
        val json = buildJsonObject {
            put("parent", origin.parentId); put("turn", origin.parentTurn); put("after", origin.afterTurn); put("at", origin.at)
        }
        val f = branchFile(conversationId)
        val tmp = File(dir, f.name + ".tmp")
        runCatching {
            tmp.writeText(json.toString())
            // If the rename fails, the content is written straight to the target and the tmp
            // removed. An exception anywhere is swallowed by runCatching.
            if (!tmp.renameTo(f)) { f.writeText(json.toString()); tmp.delete() }
        }
    }

    /**
     * 事后改某轮（按 [runId] 定位）并整文件重写；同一锁下串行化。
     */
    @Synchronized
    fun updateTurn(conversationId: String, runId: String, transform: (Turn) -> Turn) {
        // Each turn whose runId equals the argument is transformed, not just the first one. Turns
        // with a null runId never match. When nothing matches, write is not called, so nothing is
        // emitted.
        val f = file(conversationId)
        // 文件不在、不可识别或这条回合已不在——都不落盘。
        if (!f.isFile) return
        val records = read(f) ?: return
        if (records.none { it.first.runId == runId }) return
        write(conversationId, records.map { (t, files) -> (if (t.runId == runId) transform(t) else t) to files })
    }

    /** Keeps [summary] of a stopped run as its turn's note, which the turn then shows as its stop cause. */
    fun setStopSummary(conversationId: String, runId: String, summary: String) =
        updateTurn(conversationId, runId) { it.copy(note = summary) }

    /**
     * 忘掉记忆时把本机副本里的痕迹摘掉：usedMemory 与保存回执里的条目 id。整条卡片不删。
     */
    @Synchronized
    fun stripMemory(ids: Set<String>?) {
        // ids 为 null 时一律摘掉
        fun keep(id: String) = ids?.contains(id) == false
        // keep() is false for every id when ids is null, so everything is stripped. With ids =
        // {"m1"}, usedMemory ["m1","m2"] becomes ["m2"]. A file is rewritten, and so emitted, only
        // when the mapped list differs from what was read.
        dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.forEach { f ->
            read(f)?.let { records ->   // 破损者跳过不写
                val next = records.map { (t, files) ->
                    t.copy(
                        memoryNotes = t.memoryNotes.filter { keep(it.memoryId) },
                        usedMemory = t.usedMemory.filter { keep(it) },
                    ) to files
                }
                if (next != records) write(f.name.removeSuffix(".json"), next)
            }
        }
    }

    /** 追加一轮（重写整文件，tmp 改名替换），附带本轮的附件清单。 */
    fun append(conversationId: String, turn: Turn, files: List<SharedFile> = emptyList()) = synchronized(this) {
        // 追加 = 该会话重新启用：清删除墓碑。
        deleted.remove(conversationId.safe())
        // Missing file starts from an empty history. An unparseable one is renamed to
        // <id>.json.corrupt-<millis>, a name delete still matches by its "<id>.json." prefix. The
        // rename result is not checked.
        val f = file(conversationId)
        val prior = if (f.isFile) read(f) else emptyList()
        // 不可识别：原文件改名隔离保全现场，这一轮照常写新文件（只是新史）。
        if (prior == null) f.renameTo(File(dir, f.name + ".corrupt-${System.currentTimeMillis()}"))
        write(conversationId, (prior.orEmpty() + (turn to files)))
    }

    /** 数组取字符串列表（非数组 = 空，非字符串元素跳过）。 */
    private fun JsonElement.asStrings(): List<String> =
        (this as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()

    /**
     * The whole array is rebuilt on every call. Optional fields are left out when null or empty,
     * which matches read's defaults, so those round-trip unchanged.
     */
    private fun write(conversationId: String, all: List<Pair<Turn, List<SharedFile>>>) {
        dir.mkdirs()
        val json = buildJsonArray {
            for ((t, fs) in all) add(
                buildJsonObject {
                    put("userText", t.userText); put("outcome", t.outcome); put("status", t.status)
                    t.note?.let { put("note", it) }
                    t.runId?.let { put("runId", it) }
                    t.result?.let { put("result", it) }   // 未写 = 读取处为 null
                    if (t.memoryNotes.isNotEmpty()) put("memoryNotes", buildJsonArray {
                        for (n in t.memoryNotes) add(buildJsonObject {
                            put("kind", n.kind.name); put("memoryId", n.memoryId)
                            n.undoToken?.let { put("undoToken", it) }
                            n.pendingId?.let { put("pendingId", it) }
                        })
                    })
                    if (t.usedMemory.isNotEmpty()) put("usedMemory", buildJsonArray { t.usedMemory.forEach { add(it) } })
                    if (t.unconfirmed.isNotEmpty()) put("unconfirmed", buildJsonArray { t.unconfirmed.forEach { add(it) } })
                    if (t.steers.isNotEmpty()) put("steers", buildJsonArray { t.steers.forEach { add(it) } })
                    // 全为空串则不写（旧无字段 = 空）。
                    if (t.interruptedReplies.any { it.isNotEmpty() }) put("interruptedReplies",
                        buildJsonArray { t.interruptedReplies.forEach { add(it) } })
                    if (t.finishedReplies.any { it.isNotEmpty() }) put("finishedReplies",
                        buildJsonArray { t.finishedReplies.forEach { add(it) } })
                    if (t.groups.isNotEmpty()) put("groups", buildJsonArray { t.groups.forEach { add(it) } })
                    t.keptPage?.let { put("keptPage", it) }
                    t.keptPageClosed?.let { put("keptPageClosed", it) }
                    if (t.skillNotes.isNotEmpty()) put("skillNotes", buildJsonArray {
                        for (n in t.skillNotes) add(buildJsonObject {
                            put("text", n.text)
                            n.draftId?.let { put("draftId", it) }
                            n.suspended?.let { put("suspended", it) }   // 未写 = 读取处为 null
                        })
                    })
                    if (fs.isNotEmpty()) put("files", buildJsonArray {
                        for (f in fs) add(buildJsonObject {
                            // size goes out as a JSON number; read recovers it through its text
                            // form.
                            put("name", f.name); put("size", f.size); put("savedAs", f.savedAs); put("uri", f.uri)
                        })
                    })
                },
            )
        }
        // The tmp is named <id>.json.tmp, a name delete's prefix match also removes. Unlike
        // writeBranchOrigin, IO exceptions here reach the caller.
        val tmp = File(dir, file(conversationId).name + ".tmp")
        tmp.writeText(json.toString())
        // If the rename fails, the JSON is written straight to the target. After a successful
        // rename the delete below finds no tmp.
        if (!tmp.renameTo(file(conversationId))) file(conversationId).writeText(json.toString())
        tmp.delete()
        _changes.tryEmit(conversationId)
    }

    /**
     * Any primitive comes back as its text, so numbers and booleans read as strings; JSON null
     * gives null.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.objects(k: String): List<JsonObject> =
        (get(k) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

    /**
     * Every file for an id shares the safe() stem, which is how delete finds them all.
     */
    private fun file(id: String) = File(dir, "${id.safe()}.json")
    private fun titleFile(id: String) = File(dir, "${id.safe()}.title")
    private fun pinFile(id: String) = File(dir, "${id.safe()}.pin")
    private fun pageFile(id: String) = File(dir, "${id.safe()}.page")
    private fun branchFile(id: String) = File(dir, "${id.safe()}.branch")
    private fun currentFile() = File(dir, "current")

    /**
     * 真删会话：删对话文件及以其文件名加 "." 开头的文件（.tmp / .corrupt- 等）
     * + 同 id 的 .title / .pin / .page / .branch 侧车。
     * 发 [deletions] 让订阅方清理该会话附带的数据。
     */
    @Synchronized
    fun delete(conversationId: String) {
        // The tombstone is recorded first, so setCurrent and the sidecar writers refuse this id
        // from here on.
        deleted += conversationId.safe()
        val id = file(conversationId).name
        // id here is "<stem>.json", so the prefix test catches "<stem>.json.tmp" and
        // "<stem>.json.corrupt-…" along with the four sidecars.
        dir.listFiles { f ->
            f.isFile && (
                f.name == id || f.name.startsWith("$id.") ||
                    f.name == titleFile(conversationId).name ||
                    f.name == pinFile(conversationId).name ||
                    f.name == pageFile(conversationId).name ||
                    f.name == branchFile(conversationId).name
                )
        }?.forEach { it.delete() }
        // Runs under the same lock (synchronized is re-entrant) and clears the pointer only when
        // it names this conversation.
        if (_current.value == CurrentChat.Open(conversationId.safe())) setCurrent(null)   // 删过的不复活
        // Both events fire even when no file existed for the id.
        _changes.tryEmit(conversationId)
        _deletions.tryEmit(conversationId) // 真删事件
    }

    /** 会话 id 是自产 UUID，仍净化后再拼路径，防任何意外穿越。 */
    private fun String.safe() = filter { it.isLetterOrDigit() || it == '-' || it == '_' }

    /**
     * shared casts applicationContext to MikaApp, so it throws ClassCastException under any other
     * application class.
     */
    companion object {
        private const val CURRENT_FRESH = "fresh"   // current 指针文件里表示 Fresh 的值（非合法对话 id）

        /** 取组合根装配的共享实例。 */
        fun shared(context: Context): ConversationStore =
            (context.applicationContext as MikaApp).conversations
    }
}
