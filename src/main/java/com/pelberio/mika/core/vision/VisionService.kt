package com.pelberio.mika.core.vision

/** The vision model as the screen tools use it. */
interface VisionService {
    /** Whether the model's boxes have been checked to land on what they name. */
    val groundingVerified: Boolean
    val ops: ImageOps

    suspend fun ask(system: String, question: String, images: List<ByteArray>): String

    /** Picture work the platform does (decoding PNGs needs the platform's image library). */
    interface ImageOps {
        /** The picture with a frame drawn around [rect] (0-999 coordinates: left, top, right, bottom). */
        fun drawFrame(png: ByteArray, rect: IntArray): ByteArray
        fun isMostlyBlack(png: ByteArray): Boolean
        /** A 64-bit average hash of the picture, to tell screenshots apart. */
        fun aHash(png: ByteArray): Long
    }
}
