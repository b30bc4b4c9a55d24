/*
 * Stand-in for the WeChat bot (iLink) HTTP API, for tests: a loopback server answering the calls
 * WechatApi makes (QR login, get updates, send message) from its own in-memory state. Tests point
 * WechatApi's defaultBaseUrl (and the account's baseUrl, which the login hands out) at [baseUrl],
 * queue owner messages with [incoming], confirm the QR scan with [confirmScan], and read what the
 * app sent from [sent]. The bot token it issues is its own random value, valid only here.
 */
package stubs.wechat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put

class WechatBotStandIn(val ownerId: String = "owner@im.wechat") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val token = UUID.randomUUID().toString()
    private val qrcode = UUID.randomUUID().toString()
    @Volatile private var scanned = false
    private val queue = CopyOnWriteArrayList<JsonObject>()
    private var cursor = 0

    /** Texts the app sent: (to user, text). */
    val sent = CopyOnWriteArrayList<Pair<String, String>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/ilink/bot/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, "{}") } }
        server.start()
    }

    /** The user confirmed the QR code on their phone. */
    fun confirmScan() {
        scanned = true
    }

    /** The owner sends [text] to the bot. */
    fun incoming(text: String, messageId: String = UUID.randomUUID().toString()) {
        queue += buildJsonObject {
            put("message_id", messageId)
            put("from_user_id", ownerId)
            put("to_user_id", "bot")
            put("message_type", 1)
            put("context_token", "ctx-$messageId")
            put("item_list", buildJsonArray { add(buildJsonObject { put("type", 1); put("text_item", buildJsonObject { put("text", text) }) }) })
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/ilink/bot/")
        val body = ex.requestBody.readBytes().decodeToString()
        val authorized = ex.requestHeaders.getFirst("Authorization") == "Bearer $token"
        when (path) {
            "get_bot_qrcode" -> reply(ex, 200, buildJsonObject {
                put("ret", 0); put("qrcode", qrcode); put("qrcode_img_content", "$baseUrl/qr/$qrcode")
            }.toString())
            "get_qrcode_status" -> reply(ex, 200, buildJsonObject {
                put("ret", 0)
                if (scanned && ex.requestURI.query?.contains(qrcode) == true) {
                    put("status", "confirmed"); put("bot_token", token); put("baseurl", baseUrl)
                    put("ilink_bot_id", "bot"); put("ilink_user_id", ownerId)
                } else {
                    put("status", "wait")
                }
            }.toString())
            "getupdates" -> {
                if (!authorized) return reply(ex, 401, "{}")
                val msgs = synchronized(this) { queue.drop(cursor).also { cursor = queue.size } }
                reply(ex, 200, buildJsonObject {
                    put("ret", 0); put("msgs", JsonArray(msgs)); put("get_updates_buf", "c${cursor}")
                }.toString())
            }
            "sendmessage" -> {
                if (!authorized) return reply(ex, 401, "{}")
                val msg = (Json.parseToJsonElement(body) as JsonObject)["msg"] as JsonObject
                val to = (msg["to_user_id"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                val text = ((((msg["item_list"] as JsonArray).first() as JsonObject)["text_item"] as JsonObject)["text"] as JsonPrimitive).content
                sent += to to text
                reply(ex, 200, """{"ret":0}""")
            }
            else -> reply(ex, 404, "{}")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
