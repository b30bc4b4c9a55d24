package com.pelberio.mika.wechat

import android.content.Intent
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.wechat.WechatApi
import com.pelberio.mika.mikaApp
import com.pelberio.mika.started
import com.pelberio.mika.offMain
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.until
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.wechat.WechatBotStandIn

/** Issue 10, WeChat channel: QR login, an incoming message starts a run, the result goes back, turned off. */
@RunWith(RobolectricTestRunner::class)
class WechatChannelTest {
    @Test
    fun qrLoginThenAnOwnerMessageStartsARunItsResultIsSentBackAndTheChannelTurnsOff() = WechatBotStandIn().use { bot ->
        val app = mikaApp()
        // The login goes to the API's base URL (set here to the stand-in); the account it hands out names the stand-in for the rest.
        app.wechat.javaClass.getDeclaredField("api").apply { isAccessible = true }.set(app.wechat, WechatApi(OkHttpClient(), "1.0.2", bot.baseUrl))
        val qr = offMain { app.wechat.startLogin() }
        bot.confirmScan()
        val account = offMain { app.wechat.awaitLogin(qr.qrcode!!) }!!
        assertEquals(bot.ownerId, account.ownerId)

        val start = app.started(WechatService::class.java)
        val service = Robolectric.buildService(WechatService::class.java, start).create().startCommand(0, 1).get()
        until(what = "the poll loop") { app.wechat.state.value == WechatConnectionState.Connected }

        bot.incoming("明天的天气")
        val run = app.started { it.action == TaskService.ACTION_START_CHANNEL }
        assertEquals("明天的天气", run.getStringExtra("goal"))

        val peer = app.wechat.store.peer(bot.ownerId)
        val sent = offMain { app.wechat.channelFor(WechatChannel.ID)!!.send(peer, Delivery.Result("r1", peer.threadId, "明天晴")) }
        assertEquals(SendOutcome.Delivered, sent)
        assertEquals(listOf(bot.ownerId to "明天晴"), bot.sent.toList())

        service.onStartCommand(Intent(app, WechatService::class.java).setAction(WechatService.ACTION_TURN_OFF), 0, 2)
        assertFalse(app.wechat.store.enabled())
        assertEquals(WechatConnectionState.Off, app.wechat.state.value)
    }
}
