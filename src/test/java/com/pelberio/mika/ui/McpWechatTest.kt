package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.remote.RelayPairing
import com.pelberio.mika.core.wechat.WechatApi
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.ui.Ui.click
import com.pelberio.mika.ui.Ui.s
import com.pelberio.mika.ui.Ui.see
import com.pelberio.mika.ui.Ui.type
import okhttp3.OkHttpClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.mcp.HttpMcpStandIn
import stubs.wechat.WechatBotStandIn

/** Settings' outside links: an MCP server added, tested against the stand-in and saved, or switched off so runs skip it; computer access switched on; the relay's device access switched; WeChat bound by QR. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class McpWechatTest {
    @get:Rule val close = Ui.Close()

    private fun advanced() {
        Ui.mika()
        Ui.drawer(R.string.drawer_settings)
        click(s(R.string.settings_advanced))
    }

    @Test
    fun anMcpServerIsTestedAndSaved() {
        HttpMcpStandIn().use { mcp ->
            advanced()
            click(s(R.string.mcp_servers_title))
            click(s(R.string.mcp_servers_add))
            type(s(R.string.mcp_servers_name), "Notes")
            type(s(R.string.mcp_servers_url), mcp.url)
            click(s(R.string.providers_save)) // plain HTTP to a local server waits for the opt-in
            see("HTTP is only allowed for local/private servers after enabling it")
            assertTrue(Ui.app.mcpServers.servers.value.isEmpty())
            Ui.tick(s(R.string.mcp_servers_allow_local_http))
            click(s(R.string.mcp_servers_test))
            see("2 tools", 10000)
            click(s(R.string.providers_save))
            see("Notes")
            assertEquals(mcp.url, Ui.app.mcpServers.servers.value.single().url)
        }
    }

    @Test
    fun aServerSwitchedOffIsNotOfferedToRuns() {
        HttpMcpStandIn().use { mcp ->
            Ui.app.mcpServers.add(McpServerConfig(name = "Notes", url = mcp.url, allowLocalHttp = true)).getOrThrow()
            advanced()
            click(s(R.string.mcp_servers_title))
            Ui.tick("Notes")
            runBlocking { Ui.app.mcpServers.connections() }.use { assertTrue(it.connections.isEmpty() && it.failures.isEmpty()) }
        }
    }

    @Test
    fun computerAccessOverTheNetworkShowsItsConfig() {
        advanced()
        click(s(R.string.mcp_title))
        see("computer-status")
        click("computer-mcp")
        click("computer-network")
        click(s(R.string.mcp_network_enable_action))
        Ui.until(5000, "network access on") { Ui.app.mcp.settings.enabled.value }
        click(s(R.string.mcp_preview_config))
        see("computer-config-preview")
    }

    @Test
    fun thePairedRelaysDeviceAccessIsSwitched() {
        Ui.app.mcp.relaySettings.save(RelayPairing("https://relay.example/", "device-token"))
        advanced()
        click(s(R.string.mcp_title))
        click("computer-remote")
        Ui.tick(s(R.string.relay_device_access))
        assertTrue(Ui.app.mcp.relaySettings.config.value.deviceAccess)
    }

    @Test
    fun wechatIsBoundByScanningTheQr() {
        WechatBotStandIn().use { bot ->
            val api = WechatApi(OkHttpClient(), "1.0.2", bot.baseUrl)
            Ui.app.wechat.javaClass.getDeclaredField("api").apply { isAccessible = true }.set(Ui.app.wechat, api)
            Ui.mika()
            Ui.drawer(R.string.drawer_settings)
            click(s(R.string.wechat_title))
            see("wechat-status")
            click(s(R.string.wechat_bind))
            see("wechat-login", 10000)
            bot.confirmScan()
            see(s(R.string.wechat_status_connected), 15000)
            assertTrue(Ui.app.wechat.store.enabled())
        }
    }
}
