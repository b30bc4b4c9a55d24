package com.pelberio.mika.about

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.InetAddress
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The update check against a releases host on loopback (the URL is UpdateChecker's own parameter). */
class UpdateCheckerTest {
    private var status = 200
    private val host = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/latest") { x ->
            val body = """{"tag_name":"2.0.0","name":"Mika 2","body":"notes","published_at":"2026-12-01T00:00:00Z",
                "html_url":"https://releases.invalid/2.0.0","assets":[{"name":"mika-arm64.apk","browser_download_url":"https://releases.invalid/a.apk","size":12},
                {"name":"mika.apk","browser_download_url":"https://releases.invalid/u.apk","size":34}]}""".toByteArray()
            x.sendResponseHeaders(status, body.size.toLong()); x.responseBody.use { it.write(body) }
        }
        start()
    }
    private val cache = File(Files.createTempDirectory("upd").toFile(), "update-v1.json")
    private fun checker() = UpdateChecker(cache, "1.5.229", listOf("x86_64"), "http://${host.address.hostString}:${host.address.port}/latest")

    private fun UpdateChecker.checked(): UpdateState {
        checkInBackground()
        val end = System.currentTimeMillis() + 15_000
        while (state.value.status == CheckStatus.Checking && System.currentTimeMillis() < end) Thread.sleep(20)
        return state.value
    }

    @Test
    fun aNewerReleaseIsOfferedWithTheApkForTheDeviceAndKeptForTheNextStart() {
        val s = checker().checked()
        assertEquals(CheckStatus.Done, s.status)
        assertEquals("https://releases.invalid/u.apk", s.update?.downloadUrl) // no arm64 ABI: the universal APK
        assertEquals(1, s.manualRounds)
        assertEquals("2.0.0", checker().state.value.update?.version) // read back from the cache
        host.stop(0)
    }

    @Test
    fun aFailingHostMarksTheCheckFailedAndKeepsWhatWasKnown() {
        checker().checked()
        status = 500
        val s = checker().checked()
        assertEquals(CheckStatus.Failed, s.status)
        assertEquals("2.0.0", s.latest?.version)
        cache.delete()
        assertNull(checker().checked().latest)
        host.stop(0)
    }
}
