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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.wechat.WechatBotStandIn

/** WeChat channel: QR login, an incoming message starts a run, the result goes back, turned off. */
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

    /** Unbinding while an update poll is still out: when that poll answers, the page's state stays off. */
    @Test
    fun unbindingWhileAPollIsOutLeavesTheStateOffNotConnected() = WechatBotStandIn().use { bot ->
        val app = mikaApp()
        val hold = AtomicBoolean(false)
        val inPoll = CountDownLatch(1)
        val answer = CountDownLatch(1)
        // The network holds the next update poll until the test lets it answer.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            if (hold.get() && chain.request().url.encodedPath.endsWith("getupdates")) { inPoll.countDown(); answer.await(10, TimeUnit.SECONDS) }
            chain.proceed(chain.request())
        }.build()
        val api = WechatApi(client, "1.0.2", bot.baseUrl)
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }
        app.wechat.field("api").set(app.wechat, api)
        app.wechat.field("channel").get(app.wechat).let { it.field("api").set(it, api) }
        val qr = offMain { app.wechat.startLogin() }
        bot.confirmScan()
        offMain { app.wechat.awaitLogin(qr.qrcode!!) }!!
        Robolectric.buildService(WechatService::class.java, app.started(WechatService::class.java)).create().startCommand(0, 1)
        until(what = "the poll loop") { app.wechat.state.value == WechatConnectionState.Connected }

        hold.set(true)
        assertTrue(inPoll.await(10, TimeUnit.SECONDS))
        val loop = app.wechat.field("loop").get(app.wechat) as Job
        app.wechat.unbind()
        answer.countDown()
        offMain { loop.join() }
        assertEquals(WechatConnectionState.Off, app.wechat.state.value)
    }
}
