/*
 * Stand-in for the account sign-in services, for tests only: a small OAuth 2.0 authorization
 * server on the loopback interface. It publishes its metadata (RFC 8414), registers public
 * clients (RFC 7591), runs the authorization-code flow with PKCE S256 (RFC 7636, loopback
 * redirects on any port as RFC 8252 asks), the device flow (RFC 8628), refresh and revocation
 * (RFC 7009), and OpenRouter's published PKCE key flow (`/auth`, `/api/v1/auth/keys`).
 *
 * It holds no fixed credential: every code, token and key is random, issued on the request that
 * earned it and checked against what it issued. Whoever opens the authorization or verification
 * page stands for the user; with [approve] false the user declines.
 */
package stubs.oauth

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class OauthStubServer(private val email: String, private val approve: Boolean = true) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "oauth-stub").apply { isDaemon = true } }
    private val rng = SecureRandom()

    val url: String = "http://${server.inetAddress.hostAddress}:${server.localPort}"

    private class Grant(val clientId: String, val redirect: String?, val challenge: String)
    private class Device(val clientId: String, val userCode: String, @Volatile var approved: Boolean? = null)

    private val clients = ConcurrentHashMap<String, List<String>>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val refresh = ConcurrentHashMap<String, String>() // refresh token → client id

    /** Refresh tokens currently valid. */
    val liveRefreshTokens: Set<String> get() = refresh.keys

    init {
        pool.execute {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (e: Exception) { break }
                pool.execute { s.use { serve(it) } }
            }
        }
    }

    override fun close() {
        server.close()
        pool.shutdownNow()
    }

    private fun random() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(rng::nextBytes))

    private fun serve(s: Socket) {
        val input = s.getInputStream().buffered()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) { val b = input.read(); if (b < 0) return; head.append(b.toChar()) }
        val lines = head.lines().filter { it.isNotBlank() }
        val (method, target) = lines.first().split(' ').let { it[0] to it[1] }
        val length = lines.drop(1).firstOrNull { it.startsWith("content-length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
        val body = String(input.readNBytes(length))
        val path = target.substringBefore('?')
        val query = form(target.substringAfter('?', ""))
        val out = s.getOutputStream()
        fun reply(status: Int, json: JsonObject? = null, location: String? = null) {
            val text = json?.toString() ?: ""
            out.write(("HTTP/1.1 $status X\r\nContent-Type: application/json\r\nContent-Length: ${text.toByteArray().size}\r\n" +
                (location?.let { "Location: $it\r\n" } ?: "") + "Connection: close\r\n\r\n$text").toByteArray())
            out.flush()
        }
        fun error(status: Int, code: String) = reply(status, buildJsonObject { put("error", code) })
        when {
            path == "/.well-known/oauth-authorization-server" -> reply(200, buildJsonObject {
                put("issuer", url)
                put("authorization_endpoint", "$url/authorize"); put("token_endpoint", "$url/token")
                put("registration_endpoint", "$url/register"); put("revocation_endpoint", "$url/revoke")
                put("device_authorization_endpoint", "$url/device")
            })
            path == "/register" && method == "POST" -> {
                val o = Json.parseToJsonElement(body).jsonObject
                val id = random()
                clients[id] = o["redirect_uris"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                reply(201, buildJsonObject { put("client_id", id) })
            }
            path == "/authorize" -> {
                val client = query["client_id"]
                val redirect = query["redirect_uri"].orEmpty()
                if (client == null || clients[client]?.any { sameRedirect(it, redirect) } != true) return error(400, "invalid_client")
                if (query["code_challenge_method"] != "S256") return error(400, "invalid_request")
                val back = if (approve) {
                    val code = random()
                    codes[code] = Grant(client, redirect, query["code_challenge"].orEmpty())
                    "code=$code"
                } else "error=access_denied"
                reply(302, location = "$redirect?$back&state=${enc(query["state"].orEmpty())}")
            }
            path == "/auth" -> { // OpenRouter: approval sends the browser to callback_url with a code
                val callback = query["callback_url"].orEmpty()
                if (!approve) return reply(302, location = "$callback?error=access_denied")
                val code = random()
                codes[code] = Grant("", null, query["code_challenge"].orEmpty())
                reply(302, location = "$callback?code=$code")
            }
            path == "/api/v1/auth/keys" && method == "POST" -> {
                val o = Json.parseToJsonElement(body).jsonObject
                val grant = codes.remove(o["code"]?.jsonPrimitive?.content) ?: return error(403, "invalid_code")
                if (s256(o["code_verifier"]?.jsonPrimitive?.content.orEmpty()) != grant.challenge) return error(403, "invalid_verifier")
                reply(200, buildJsonObject { put("key", "sk-or-" + random()) })
            }
            path == "/device" && method == "POST" -> {
                val f = form(body)
                val client = f["client_id"]?.takeIf { clients.containsKey(it) } ?: return error(401, "invalid_client")
                val code = random()
                val user = random().take(8).uppercase()
                devices[code] = Device(client, user)
                reply(200, buildJsonObject {
                    put("device_code", code); put("user_code", user)
                    put("verification_uri", "$url/verify"); put("verification_uri_complete", "$url/verify?user_code=$user")
                    put("expires_in", 60); put("interval", 1)
                })
            }
            path == "/verify" -> {
                val d = devices.values.firstOrNull { it.userCode == query["user_code"] } ?: return error(404, "unknown_code")
                d.approved = approve
                reply(200, buildJsonObject { put("approved", approve) })
            }
            path == "/token" && method == "POST" -> token(form(body), ::reply, ::error)
            path == "/revoke" && method == "POST" -> { refresh.remove(form(body)["token"]); reply(200) }
            else -> error(404, "not_found")
        }
    }

    private fun token(f: Map<String, String>, reply: (Int, JsonObject?, String?) -> Unit, error: (Int, String) -> Unit) {
        val client = f["client_id"].orEmpty()
        when (f["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(f["code"]) ?: return error(400, "invalid_grant")
                if (grant.clientId != client || grant.redirect != f["redirect_uri"]) return error(400, "invalid_grant")
                if (s256(f["code_verifier"].orEmpty()) != grant.challenge) return error(400, "invalid_grant")
                reply(200, tokens(client), null)
            }
            "refresh_token" -> {
                if (refresh.remove(f["refresh_token"]) != client) return error(400, "invalid_grant")
                reply(200, tokens(client), null)
            }
            "urn:ietf:params:oauth:grant-type:device_code" -> {
                val d = devices[f["device_code"]]?.takeIf { it.clientId == client } ?: return error(400, "invalid_grant")
                when (d.approved) {
                    null -> error(400, "authorization_pending")
                    false -> { devices.remove(f["device_code"]); error(400, "access_denied") }
                    true -> { devices.remove(f["device_code"]); reply(200, tokens(client), null) }
                }
            }
            else -> error(400, "unsupported_grant_type")
        }
    }

    private fun tokens(client: String): JsonObject {
        val r = random()
        refresh[r] = client
        val claims = buildJsonObject { put("email", email); put("sub", random()) }.toString()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val idToken = b64.encodeToString("""{"alg":"none"}""".toByteArray()) + "." + b64.encodeToString(claims.toByteArray()) + "."
        return buildJsonObject {
            put("access_token", random()); put("refresh_token", r); put("token_type", "Bearer")
            put("expires_in", 3600); put("id_token", idToken)
        }
    }

    /** Loopback redirects match on everything but the port (RFC 8252 §7.3). */
    private fun sameRedirect(registered: String, asked: String): Boolean {
        val a = runCatching { URI(registered) }.getOrNull() ?: return false
        val b = runCatching { URI(asked) }.getOrNull() ?: return false
        val loopback = b.host == "localhost" || b.host == "127.0.0.1"
        return a.scheme == b.scheme && a.host == b.host && a.path == b.path && (loopback || a.port == b.port)
    }

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun form(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}
