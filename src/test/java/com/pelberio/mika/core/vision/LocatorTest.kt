package com.pelberio.mika.core.vision

import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.screen.ScreenStandIn

/** Grounding a described element on a given screen snapshot with [Locator]. */
class LocatorTest {
    private val pay = UiElement("e1", listOf(100, 800, 900, 900), "button", "立即支付")
    private val shop = ScreenSnapshot("s1", "com.shop", listOf(pay, UiElement("e2", listOf(0, 0, 500, 100), "text", "购物车")), 1000, 1000)

    /** A vision model that marks [box] (with what it read there) and answers [confirm] when shown its frame. */
    private class Vision(val box: String, val confirm: String = "YES", override val groundingVerified: Boolean = true) : VisionService {
        val asked = mutableListOf<String>()
        override val ops = object : VisionService.ImageOps {
            override fun drawFrame(png: ByteArray, rect: IntArray) = png + rect.map { it.toByte() }
            override fun isMostlyBlack(png: ByteArray) = false
            override fun aHash(png: ByteArray) = png.fold(0L) { h, b -> h * 31 + b }
        }
        override suspend fun ask(system: String, question: String, images: List<ByteArray>): String {
            asked += question
            return if (question == "Yes or no?") confirm else box
        }
    }

    private fun locate(snap: ScreenSnapshot, vision: Vision, target: String, text: String?) =
        runBlocking { Locator(ScreenStandIn(snap), vision, LocateRegistry(), ScreenFamily.Phone).locate(target, text) }

    @Test
    fun describedElementIsFoundOnTheSnapshot() {
        val byTree = Vision("null")
        val found = locate(shop, byTree, "the pay button", "立即支付") as LocateResult.Found
        assertEquals("elements" to (500 to 850), found.via to (found.x to found.y))
        assertTrue(byTree.asked.isEmpty())

        val bySight = Vision("""{"bbox_2d":[100,800,900,900],"seen":"立即支付"}""")
        val seen = locate(shop, bySight, "the pay button", null) as LocateResult.Found
        assertEquals("vision" to (500 to 849), seen.via to (seen.x to seen.y))
        assertEquals(2, bySight.asked.size)
    }

    @Test
    fun unsafeOrDoubtfulAnswersAreNotUsed() {
        fun reason(snap: ScreenSnapshot, v: Vision, text: String?) = (locate(snap, v, "the pay button", text) as LocateResult.NotFound).reason
        val protectedScreen = Vision("""{"bbox_2d":[100,800,900,900]}""")
        assertEquals("protected_content", reason(shop.copy(protected = true), protectedScreen, null))
        assertTrue(protectedScreen.asked.isEmpty())
        assertEquals("name_mismatch", reason(shop, Vision("""{"bbox_2d":[0,0,500,100],"seen":"购物车"}"""), "确认"))
        assertEquals("not_found", reason(shop, Vision("""[1,2,3,4] [5,6,7,8]"""), null))
        assertEquals("not_confirmed", reason(shop, Vision("""{"bbox_2d":[100,800,900,900],"seen":"立即支付"}""", confirm = "No"), null))
        // Unverified grounding with no label to anchor it needs a second look that agrees.
        assertEquals("unverified_grounding", reason(shop, Vision("""{"bbox_2d":[100,800,900,900]}""", groundingVerified = false), null))
    }
}
