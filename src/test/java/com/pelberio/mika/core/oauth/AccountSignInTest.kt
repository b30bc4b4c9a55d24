package com.pelberio.mika.core.oauth

import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.oauth.OauthStubServer

/** The xAI device flow and the OpenRouter key flow against the loopback sign-in stand-in. */
class AccountSignInTest {
    private val http = OkHttpClient()

    private fun browser(url: String) {
        thread { http.newCall(Request.Builder().url(url).build()).execute().close() }
    }

    @Test
    fun xaiDeviceFlowSignsInAndRefreshes() = runBlocking {
        OauthStubServer("grok@example.org").use { stub ->
            val auth = XaiAuth(http, stub.url)
            var shown: DeviceChallenge? = null
            val session = auth.signIn(::browser) { shown = it }
            assertTrue(shown!!.userCode.isNotEmpty())
            assertEquals("xai", session.provider)
            assertEquals("grok@example.org", session.label)
            var stored: AccountSession? = session
            val tokens = AccountTokens("xAI", auth::refresh, { stored }, { _, after -> stored = after })
            val fresh = tokens.get(force = true)
            assertEquals(stored!!.accessToken, fresh)
            assertTrue(fresh != session.accessToken)
        }
    }

    @Test
    fun openRouterKeyFlowAndDecline() = runBlocking {
        OauthStubServer("x@example.org").use { stub ->
            var pageSaid: AccountSignInException? = AccountSignInException(AccountSignInFailure.Server)
            val key = OpenRouterAuth(http, stub.url).signInWithOpenRouter(::browser) { pageSaid = it }
            assertTrue(key.startsWith("sk-or-"))
            assertNull(pageSaid)
        }
        OauthStubServer("x@example.org", approve = false).use { stub ->
            val e = try { OpenRouterAuth(http, stub.url).signInWithOpenRouter(::browser) { }; null } catch (e: AccountSignInException) { e }
            assertEquals(AccountSignInFailure.Denied, e?.reason)
        }
    }
}
