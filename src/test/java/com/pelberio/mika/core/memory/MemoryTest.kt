package com.pelberio.mika.core.memory

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.StopReason
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.tool.ToolDispatcherTest.Phone
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.memory.RunProfileRuntime
import com.pelberio.mika.mikaApp
import com.pelberio.mika.settings.MemorySettings
import com.pelberio.mika.ui.MemoryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Memory: saved by the memory tools, searched, extracted after a run ([MemoryStore], [MemoryIndex], [MemoryExtractor]) and recorded into the profile. */
@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    private var saved: List<MemoryItem> = emptyList()
    private var ids = 0
    private fun store(max: Int = MemoryStore.MAX_ITEMS) = MemoryStore(object : MemoryPersistence {
        override fun load() = saved
        override fun save(items: List<MemoryItem>) { saved = items }
    }, { 1_000L }, { "m${++ids}" }, max)

    private val said = MemorySource("user_said", "")

    @Test
    fun saveSearchAndExtractAfterARun() = runBlocking {
        val store = store()
        val tools = Phone().dispatcher(RunSpec(RunId("r1"), "点外卖 不要香菜"), store)
        val save = tools.executeRead(Part.ToolCall("c1", "memory_save", """{"kind":"preference","content":"用户点外卖不要香菜","quote":"点外卖 不要香菜"}"""), 1)
        assertEquals(JsonPrimitive(true), save.content["ok"])
        val found = tools.executeRead(Part.ToolCall("c2", "memory_search", """{"query":"香菜"}"""), 2)
        assertTrue(found.content["memories"].toString().contains("用户点外卖不要香菜"))

        // The model proposes two memories; only the one quoting the user is kept.
        val model = object : ChatModel {
            override val name = "extractor"
            override val capabilities = Capabilities(toolCalls = false, vision = false, contextTokens = 8_000, reasoning = false)
            override suspend fun complete(system: String, messages: List<Message>, tools: List<ToolSpec>) = ModelReply(listOf(Part.Text(
                """[{"kind":"fact","content":"The user lives in Hangzhou.","quote":"I live in Hangzhou"},
                   {"kind":"fact","content":"The user has a cat.","quote":"I have two dogs"}]""")), StopReason.EndTurn)
        }
        val changes = MemoryExtractor(model, autoApprove = false).extract(listOf("I live in Hangzhou now"), emptyList(), store) { MemorySource("extracted", it) }
        assertEquals(listOf("The user lives in Hangzhou." to MemoryStatus.pending), changes.map { it.item.content to it.item.status })
        // Pending items are not searched until approved.
        assertTrue(MemoryIndex(store.items.value).search("Hangzhou").isEmpty())
        assertTrue(store.approve(changes.single().item.id))
        assertEquals("The user lives in Hangzhou.", MemoryIndex(store.items.value).search("hangzhou").first().first.content)
    }

    @Test
    fun saveRefusesWhatTheQuoteDoesNotSayButNotTheThirdPerson() = runBlocking {
        suspend fun save(said: String, content: String) = Phone().dispatcher(RunSpec(RunId("r1"), said), store())
            .executeRead(Part.ToolCall("c1", "memory_save", """{"kind":"preference","content":"$content","quote":"$said"}"""), 1).content["error"]
        assertEquals(JsonPrimitive("content_not_from_user"), save("我喜欢喝绿茶", "用户讨厌红茶和咖啡"))
        assertEquals(null, save("I live in Hangzhou and like green tea", "The user lives in Hangzhou and likes green tea."))
    }

    @Test
    fun theRunProfileRecorderKeepsTheActiveMemoryInTheProfile() = runBlocking {
        val app = mikaApp()
        RunProfileRuntime::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val memory = MemoryRuntime.of(app)
        val home = memory.store().add(MemoryKind.fact, "The user lives in Hangzhou.", emptyList(), said).getOrThrow()
        memory.store().add(MemoryKind.preference, "用户点外卖不要香菜", emptyList(), said)
        memory.store().putPending(MemoryKind.fact, "The user has a cat.", emptyList(), said)
        RunProfileRuntime.of(app).recorder.recordAndReflect()
        assertEquals(listOf("fact" to "The user lives in Hangzhou.", "preference" to "用户点外卖不要香菜"), memory.profile().pairs())
        // A forgotten memory leaves the profile with the next run.
        memory.store().forget(home.item.id)
        RunProfileRuntime.of(app).recorder.recordAndReflect()
        assertEquals(listOf("preference" to "用户点外卖不要香菜"), memory.profile().pairs())
    }

    @Test
    fun storeRefusesSecretsAndOverflowAndMergesRepeats() {
        val store = store(max = 2)
        fun code(content: String) = (store.add(MemoryKind.fact, content, emptyList(), said).exceptionOrNull() as? MemoryRejected)?.code
        assertEquals("sensitive", code("密码是 hunter22"))
        assertEquals("sensitive", code("card 6222020200112233445"))
        assertEquals("too_long", code("x".repeat(201)))
        val first = store.add(MemoryKind.fact, "Likes tea.", listOf("tea"), said).getOrThrow()
        val again = store.add(MemoryKind.fact, "likes TEA", listOf("drink"), said).getOrThrow()
        assertEquals(NoteKind.strengthened to 2, again.kind to again.item.strength)
        assertEquals(listOf("tea", "drink"), again.item.keywords)
        store.add(MemoryKind.fact, "Has a cat.", emptyList(), said).getOrThrow()
        assertEquals("memory_full", code("Has a dog."))
        assertTrue(store.undo(again.undoToken!!))
        assertEquals(listOf("Likes tea." to 1, "Has a cat." to 1), saved.map { it.content to it.strength })
        assertEquals(first.item.id, saved.first().id)
    }

    @Test
    fun aRefusedEditKeepsTheMemory() {
        val store = store()
        val skills = object : PersonalSkills {
            override fun list() = emptyList<PersonalSkill>()
            override fun update(name: String, change: (PersonalSkill) -> PersonalSkill?) = null
            override fun putPending(id: String, skill: PersonalSkill) {}
            override fun approve(id: String) = false
            override fun remove(name: String) {}
        }
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val vm = MemoryViewModel(store, MemorySettings(File("no-memory-settings.json")), skills, scope)
        val item = store.add(MemoryKind.fact, "Likes tea.", listOf("tea"), said).getOrThrow().item
        vm.edit(item.id, "密码是 hunter22", emptyList())
        scope.cancel()
        assertEquals(listOf("Likes tea." to listOf("tea")), store.items.value.map { it.content to it.keywords })
    }

    @Test
    fun searchRanksKeywordsAboveContent() {
        val store = store()
        store.add(MemoryKind.fact, "用户住在杭州", emptyList(), said)
        store.add(MemoryKind.preference, "用户喜欢安静的地方", listOf("杭州"), said)
        store.add(MemoryKind.fact, "The user runs daily", emptyList(), said)
        val hits = MemoryIndex(store.items.value).search("杭州")
        assertEquals(listOf("用户喜欢安静的地方", "用户住在杭州"), hits.map { it.first.content })
    }
}
