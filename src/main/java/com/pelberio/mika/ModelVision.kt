package com.pelberio.mika

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.uistate.toPx
import com.pelberio.mika.core.vision.VisionService
import java.io.ByteArrayOutputStream
import java.util.Base64

/** The run's [model], which sees images, as the screen tools' vision; its boxes count as checked when its settings say so. */
class ModelVision(private val model: ChatModel) : VisionService {
    override val groundingVerified get() = model.capabilities.groundingVerified
    override val ops: VisionService.ImageOps = AndroidImageOps

    override suspend fun ask(system: String, question: String, images: List<ByteArray>): String {
        val parts = images.map { Part.Image(Base64.getEncoder().encodeToString(it)) } + Part.Text(question)
        return model.complete(system, listOf(Message(Role.User, parts, Author.Mika)), emptyList())
            .parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
    }
}

/** Picture work with android.graphics. */
object AndroidImageOps : VisionService.ImageOps {
    override fun drawFrame(png: ByteArray, rect: IntArray): ByteArray {
        val b = decode(png).copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint().apply { style = Paint.Style.STROKE; color = Color.RED; strokeWidth = maxOf(3f, b.width / 200f) }
        Canvas(b).drawRect(rect[0].toPx(b.width).toFloat(), rect[1].toPx(b.height).toFloat(), rect[2].toPx(b.width).toFloat(), rect[3].toPx(b.height).toFloat(), paint)
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Nine in ten points of a 16x16 sampling are near black. */
    override fun isMostlyBlack(png: ByteArray) = grey(png, 16).count { it < 16 } >= 16 * 16 * 9 / 10

    /** One bit per point of the 8x8 grey picture: set when brighter than the mean. */
    override fun aHash(png: ByteArray): Long {
        val g = grey(png, 8)
        val mean = g.average()
        return g.foldIndexed(0L) { i, h, v -> if (v > mean) h or (1L shl i) else h }
    }

    private fun decode(png: ByteArray) = BitmapFactory.decodeByteArray(png, 0, png.size) ?: error("not a picture")

    /** The picture scaled to [side] x [side], as grey levels 0-255, row by row. */
    private fun grey(png: ByteArray, side: Int): IntArray {
        val small = Bitmap.createScaledBitmap(decode(png), side, side, true)
        return IntArray(side * side) { i -> small.getPixel(i % side, i / side).let { (Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114) / 1000 } }
    }
}
