package com.pelberio.mika.core.chatgpt

import com.pelberio.mika.core.model.ModelError
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.oauth.OauthStubServer

/** The ChatGPT browser sign-in, token refresh and sign-out against the loopback authorization stand-in. */
class SignInWithChatGptTest {
    private val http = OkHttpClient()

    /** The "browser": opens the page, which approves and redirects back to the app. */
    private fun browser(url: String) {
        thread { http.newCall(Request.Builder().url(url).build()).execute().close() }
    }

    @Test
    fun signInRefreshAndRevoke() = runBlocking {
        OauthStubServer("user@example.org").use { stub ->
            val auth = ChatGptAuth(http, stub.url)
            var savedClient: String? = null
            var pageSaid: SignInException? = SignInException(SignInFailure.Server)
            val session = signInWithChatGpt(auth, ChatGptAuth.newHostId(), null, null, ::browser, { savedClient = it }, { pageSaid = it })
            assertNull(pageSaid)
            assertEquals(savedClient, session.clientId)
            assertEquals("user@example.org", session.email)
            assertTrue(session.signedIn)

            var stored: ChatGptSession? = ChatGptSession.fromJson(session.toJson())
            val tokens = ChatGptTokens(auth, read = { stored }, save = { stored = it })
            assertEquals(session.accessToken, tokens.get(force = false))
            assertNotEquals(session.accessToken, tokens.get(force = true))

            assertTrue(auth.revoke(stored!!.clientId, stored!!.refreshToken))
            val expired = try { tokens.get(force = true); null } catch (e: ModelError.SignInExpired) { e }
            assertEquals("ChatGPT", expired?.account)
            assertTrue(stored?.signedIn == false)
        }
    }

    @Test
    fun declinedSignInIsDenied() = runBlocking {
        OauthStubServer("user@example.org", approve = false).use { stub ->
            var pageSaid: SignInException? = null
            val e = try {
                signInWithChatGpt(ChatGptAuth(http, stub.url), ChatGptAuth.newHostId(), null, null, ::browser, { }, { pageSaid = it })
                null
            } catch (e: SignInException) { e }
            assertEquals(SignInFailure.Denied, e?.reason)
            assertEquals("access_denied", e?.code)
            assertEquals(e, pageSaid)
        }
    }
}
