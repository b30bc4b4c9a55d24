package com.pelberio.mika.wechat

import com.pelberio.mika.core.run.ChannelInput
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.wechat.WechatAccount
import com.pelberio.mika.core.wechat.WechatApi
import com.pelberio.mika.settings.KeyCipher
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.wechat.WechatBotStandIn

/** The rules under the WeChat channel: an unacknowledged message comes again, a channel turned off sends nothing. */
class WechatRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private val plain = object : KeyCipher {
        override fun encrypt(plain: ByteArray) = plain.reversedArray()
        override fun decrypt(sealed: ByteArray) = sealed.reversedArray()
    }

    @Test
    fun aMessageIsHandedOnUntilItsRunAcknowledgesItAndAChannelTurnedOffRefusesToSend() = WechatBotStandIn().use { bot ->
        runBlocking {
            val api = WechatApi(OkHttpClient(), "1.0.2", bot.baseUrl)
            val qr = api.startLogin().qrcode!!
            bot.confirmScan()
            val s = api.pollLogin(qr)
            val store = WechatStore(tmp.root, plain)
            store.saveAccount(WechatAccount(s.botToken!!, s.baseUrl!!, s.userId!!, s.botId))
            store.setEnabled(true)
            val channel = WechatChannel(store, api) {}
            val got = mutableListOf<String>()
            channel.start { input -> if (input is ChannelInput.Text) got += input.text }

            bot.incoming("查快递", messageId = "m1")
            channel.pollOnce()
            channel.pollOnce()
            assertEquals(listOf("查快递", "查快递"), got)
            channel.acknowledge("m1")
            channel.pollOnce()
            assertEquals(2, got.size)
            // The journal survives a restart of the store.
            assertEquals(emptyList<PendingWechatMessage>(), WechatStore(tmp.root, plain).pending())

            val peer = store.peer(bot.ownerId)
            store.setEnabled(false)
            assertEquals(SendOutcome.Failed("channel off", retryable = false), channel.send(peer, Delivery.Result("r1", peer.threadId, "到了")))
            assertEquals(0, bot.sent.size)
        }
    }
}
