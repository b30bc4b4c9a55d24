/*
 * Pairs this phone with a bridge server, keeps the pairing and on/off state in PhoneBridgeVault,
 * and starts or stops PhoneBridgeService from that state. Pairing runs on a main-thread coroutine
 * scope and stores the returned device token and id with enabled set to false. Enabling is a
 * separate later step that needs the stored token and ready permissions. attachChatOrigin adds an
 * HMAC proof, keyed from the stored token, to chosen POST requests sent to the paired host. The
 * upgrade restore path restarts the service only when every stored precondition still holds.
 */
package com.pelberio.mika.bridge

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.UserManager
import android.util.Log
import android.widget.Toast
import com.pelberio.mika.core.bridge.BridgeTransport
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object PhoneLocalControl {
  /**
   * SupervisorJob keeps one failed pairing from cancelling later launches, and Main.immediate lets
   * the Toast and the Runnable run on the main thread.
   */
  private val pairingScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  @JvmStatic
  fun pairConfirmed(context: Context, url: String, code: String, complete: Runnable) {
    val app = context.applicationContext
    pairingScope.launch {
      val vault = PhoneBridgeVault(app)
      var paired = false
      try {
        // Give a still-running bridge service up to 20 short waits to stop before pairing.
        for (count in 0 until 20) {
          // The loop always makes 20 passes, but once the service reports stopped the remaining
          // passes skip the delay, so the wait is at most about two seconds.
          if (PhoneBridgeService.running) delay(100)
        }
        val clean = !PhoneBridgeService.running &&
          PhonePermissionSteps.ready(app) &&
          !vault.read().optBoolean("enabled")
        check(clean)
        val reply = BridgeTransport(url).post(
          "/v1/device/pair",
          null,
          buildJsonObject {
            put("pair_code", code)
            put("confirmed", true)
          },
        )
        // A new pairing clears connection, task_roles, receipts and active left by an earlier
        // pairing. getValue throws when the reply lacks a field, so in that case nothing is
        // written.
        vault.update {
          it.put("url", url)
            .put("device_token", reply.getValue("device_token").jsonPrimitive.content)
            .put("device_id", reply.getValue("device_id").jsonPrimitive.content)
            .put("enabled", false)
            .put("last_error", "")
          it.remove("connection")
          it.remove("task_roles")
          it.remove("receipts")
          it.remove("active")
        }
        paired = true
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        vault.update { it.put("last_error", "手机连接未完成，请在 MCP 手机控制中重试") }
        Toast.makeText(app, "手机连接未完成，请检查网络后重试", Toast.LENGTH_LONG).show()
      }
      if (paired) complete.run()
    }
  }

  @JvmStatic
  fun attachChatOrigin(context: Context, connection: HttpURLConnection) {
    // Any exception here is swallowed and the request goes out without proof headers; the returns
    // inside this inline lambda leave attachChatOrigin itself.
    runCatching {
      if (connection.requestMethod != "POST") return
      val sessionMessage = Regex("^/api/conversations/[^/]+/messages$")
      val path = connection.url.path
      // Matches posts such as /api/conversations/abc/messages and the listed operation-skill
      // endpoints; a path with an extra segment fails the regex.
      val pathAllowed = sessionMessage.matches(path) ||
        path == "/api/plugins/phone/operation-skills/catalog" ||
        path == "/api/plugins/phone/operation-skills/authorize" ||
        path == "/api/plugins/phone/operation-skills/library" ||
        path == "/api/plugins/phone/operation-skills/library-detail" ||
        path == "/api/plugins/phone/operation-skills/library-submit" ||
        path == "/api/plugins/phone/operation-skills/share-consent" ||
        path == "/api/plugins/phone/operation-skills/recommend"
      if (!pathAllowed) return
      val saved = PhoneBridgeVault(context).read()
      val base = URL(saved.optString("url"))
      if (base.protocol != connection.url.protocol ||
        !base.host.equals(connection.url.host, ignoreCase = true) ||
        port(base) != port(connection.url)
      ) return
      val secureHost = connection.url.host == "127.0.0.1" || connection.url.host == "localhost"
      if (connection.url.protocol != "https" && !secureHost) return
      val device = saved.optString("device_id").ifBlank { return }
      val token = saved.optString("device_token").ifBlank { return }
      val timestamp = System.currentTimeMillis().toString()
      val nonce = UUID.randomUUID().toString().replace("-", "")
      // The proof is an HMAC keyed with the hex SHA-256 of the device token.
      val tokenHash = hex(MessageDigest.getInstance("SHA-256").digest(token.toByteArray()))
      // The receiver must join the same six fields with newlines in this order, or the proof will
      // not match.
      val signedText = listOf("phone-chat-v1", "POST", connection.url.path, device, timestamp, nonce).joinToString("\n")
      val mac = Mac.getInstance("HmacSHA256").apply {
        init(SecretKeySpec(tokenHash.toByteArray(), "HmacSHA256"))
      }
      val proof = hex(mac.doFinal(signedText.toByteArray()))
      connection.setRequestProperty("X-Xingling-Phone-ID", device)
      connection.setRequestProperty("X-Xingling-Phone-Time", timestamp)
      connection.setRequestProperty("X-Xingling-Phone-Nonce", nonce)
      connection.setRequestProperty("X-Xingling-Phone-Proof", proof)
    }
  }

  /**
   * URL.port is -1 when no port is written, so the scheme default stands in, e.g. 443 for https.
   */
  private fun port(url: URL): Int = if (url.port >= 0) url.port else url.defaultPort
  /**
   * Masking with 0xff turns byte -1 into 255, printed as ff, so each byte gives exactly two
   * lowercase digits.
   */
  private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

  @JvmStatic
  fun currentDeviceId(context: Context): String =
    runCatching { PhoneBridgeVault(context).read().optString("device_id") }.getOrDefault("")

  @JvmStatic
  fun enabled(context: Context): Boolean = PhoneBridgeService.running &&
    runCatching { PhoneBridgeVault(context).read().optBoolean("enabled") }.getOrDefault(false)

  @JvmStatic
  fun status(context: Context): String = if (enabled(context)) "本机执行已开启 · 常驻通知可停止" else "本机执行未开启"

  @JvmStatic
  fun matchesOperationSkillBinding(context: Context, device: String, persona: String, generation: Long): Boolean {
    return runCatching {
      if (!PhoneBridgeService.running) return false
      val keyguard = context.getSystemService(KeyguardManager::class.java) ?: return false
      if (keyguard.isDeviceLocked) return false
      val state = PhoneBridgeVault(context).read()
      val bound = state.optJSONObject("connection") ?: return false
      state.optBoolean("enabled") &&
        state.optString("device_id") == device &&
        bound.optString("state") == "connected" &&
        bound.optString("persona_id") == persona &&
        generation > 0 &&
        bound.optLong("generation") == generation
    }.getOrDefault(false)
  }

  @JvmStatic
  fun restoreAfterUpgrade(context: Context): Boolean = attemptUpgradeRestore(context).started

  private fun logOutcome(result: UpgradeRestoreResult) = result.also {
    Log.i("XinglingPhoneUpgrade", it.name)
  }

  /**
   * Checks run in a fixed order and the first failure decides the logged result; e.g. an enabled,
   * paired vault with no connection object gives UNBOUND before notifications or permissions are
   * looked at. If startForegroundService throws, the result is START_RESTRICTED.
   */
  internal fun attemptUpgradeRestore(context: Context): UpgradeRestoreResult {
    val app = context.applicationContext
    val users = app.getSystemService(UserManager::class.java)
    if (users != null && !users.isUserUnlocked) {
      return logOutcome(UpgradeRestoreResult.LOCKED)
    }
    val vault = PhoneBridgeVault(app)
    val state = runCatching { vault.read() }.getOrElse {
      return logOutcome(UpgradeRestoreResult.VAULT_UNAVAILABLE)
    }
    if (!state.optBoolean("enabled")) return logOutcome(UpgradeRestoreResult.DISABLED)
    if (PhoneBridgeService.running) return logOutcome(UpgradeRestoreResult.ALREADY_RUNNING)
    if (state.optString("url").isBlank() || state.optString("device_token").isBlank() || state.optString("device_id").isBlank()) {
      return logOutcome(UpgradeRestoreResult.UNPAIRED)
    }
    val binding = state.optJSONObject("connection") ?: return logOutcome(UpgradeRestoreResult.UNBOUND)
    if (binding.optString("state") != "connected" || binding.optString("persona_id").isBlank()) {
      return logOutcome(UpgradeRestoreResult.UNBOUND)
    }
    if (!PhoneBridgeService.notificationsVisible(app)) {
      return logOutcome(UpgradeRestoreResult.NOTIFICATIONS_UNAVAILABLE)
    }
    if (!PhonePermissionSteps.ready(app)) return logOutcome(UpgradeRestoreResult.RUNTIME_PENDING)
    return runCatching {
      app.startForegroundService(Intent(app, PhoneBridgeService::class.java))
      logOutcome(UpgradeRestoreResult.START_REQUESTED)
    }.getOrElse { logOutcome(UpgradeRestoreResult.START_RESTRICTED) }
  }

  /**
   * started is true only for ALREADY_RUNNING and START_REQUESTED, which is what
   * restoreAfterUpgrade returns; retry is set only for RUNTIME_PENDING.
   */
  internal enum class UpgradeRestoreResult(val started: Boolean, val retry: Boolean = false) {
    LOCKED(false),
    VAULT_UNAVAILABLE(false),
    DISABLED(false),
    UNPAIRED(false),
    UNBOUND(false),
    RUNTIME_PENDING(false, true),
    NOTIFICATIONS_UNAVAILABLE(false),
    START_RESTRICTED(false),
    ALREADY_RUNNING(true),
    START_REQUESTED(true),
  }

  @JvmStatic
  fun enableConfirmed(context: Context): Boolean {
    if (!PhonePermissionSteps.ready(context) || !PhoneBridgeService.notificationsVisible(context)) return false
    val vault = PhoneBridgeVault(context)
    val saved = vault.read()
    if (saved.optString("device_token").isBlank()) return false
    return runCatching {
      PhoneKnowledgeSync.initializeOnConfirmedEnable(context)
      vault.update { it.put("enabled", true) }
      context.startForegroundService(Intent(context, PhoneBridgeService::class.java))
      true
    }.getOrElse {
      vault.update { it.put("enabled", false) }
      false
    }
  }

  @JvmStatic
  fun stop(context: Context) {
    // The flag is cleared before the stop action is sent, so enabled() reads false even while the
    // service is still shutting down.
    PhoneBridgeVault(context).update { it.put("enabled", false) }
    context.startService(Intent(context, PhoneBridgeService::class.java).setAction("xingling.phone.test.STOP"))
  }

  @JvmStatic
  fun show(context: Context) {
    // When running, offers only a stop dialog; otherwise shows the consent dialog whose confirm
    // button calls enableConfirmed and shows a toast if it returns false.
    if (enabled(context)) {
      AlertDialog.Builder(context)
        .setTitle("停止本机手机控制？")
        .setMessage("立即停止接收与执行任务，保留人设连接和聊天记忆。需要时可在此重新开启。")
        .setNegativeButton("取消", null)
        .setPositiveButton("停止本机执行") { _, _ -> stop(context) }
        .show()
      return
    }
    AlertDialog.Builder(context)
      .setTitle("允许当前连接人设操作本机？")
      .setMessage("仅在必要授权、账号插件和人设连接就绪后执行。页面文字或截图可能交给自动操作设置中选择的平台或自定义 API；未单独选择时跟随当前人设的服务商与模型。\n\n平台调用按当前星灵币规则计费，无限畅聊不免工具调用费用；自定义 API 由相应服务商计费。常驻通知可立即停止，敏感操作仍需确认。\n\n开启同时同步技能名称、类型、状态、版本与手机品牌型号至管理员后台；不上传技能正文、聊天或登录凭据，原先撤回的同步授权保持不变。")
      .setNegativeButton("取消", null)
      .setPositiveButton("开启本机执行") { _, _ ->
        if (!enableConfirmed(context)) {
          Toast.makeText(context, "请先完成按步骤授权和绑定当前手机", Toast.LENGTH_LONG).show()
        }
      }
      .show()
  }
}
