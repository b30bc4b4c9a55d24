package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelRole
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.llm.ModelStubServer

/** The rules under model settings: what a probe tells apart, and keys that no longer open. */
class ProviderRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private class Xor(val k: Byte) : KeyCipher {
        override fun encrypt(plain: ByteArray) = ByteArray(plain.size) { (plain[it].toInt() xor k.toInt()).toByte() }
        override fun decrypt(sealed: ByteArray) = String(encrypt(sealed)).also { require(it.all { c -> c.code in 32..126 }) }.toByteArray()
    }

    @Test
    fun aProbeTellsAToolCallFromARefusedKeyAndAnUnreachableServer() = runBlocking {
        val key = UUID.randomUUID().toString()
        val store = ProviderStore(tmp.root, Xor(7))
        val caps = ProviderPresets.custom.capabilities
        val closedPort = ServerSocket(0).use { it.localPort }
        ModelStubServer(key).use { stub ->
            val kind = ProviderConfig.Kind.OpenAiCompat
            assertEquals(ProbeResult.ToolCalled, store.probe(kind, stub.url + "/v1", key, null, "stub-model", null, caps))
            assertTrue((store.probe(kind, stub.url + "/v1", "x$key", null, "stub-model", null, caps) as ProbeResult.Failed).error is ModelError.Auth)
            assertTrue((store.probe(kind, "http://127.0.0.1:$closedPort/v1", key, null, "stub-model", null, caps) as ProbeResult.Failed).error is ModelError.Network)
        }
    }

    @Test
    fun aKeySealedUnderAnotherKeyReadsAsUnsetButStaysKnownAndTheLightRoleFollowsMain() {
        val store = ProviderStore(tmp.root, Xor(7))
        val p = store.connect("Stub", ProviderConfig.Kind.OpenAiCompat, "https://llm.example/v1", "sk-test", listOf(ListedModel("m1")))
        assertTrue(store.use(ModelRole.Main, p.id, "m1", ProviderPresets.custom.capabilities))
        assertEquals("m1", store.configFor(ModelRole.Light)?.model)
        val reopened = ProviderStore(tmp.root, Xor(99))
        assertNull(reopened.providerKey(p.id))
        assertTrue(reopened.hasKey(p.id))
        assertEquals("m1", reopened.configFor(ModelRole.Main)?.model)
    }
}
