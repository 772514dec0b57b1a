package com.daltario.studio

import android.graphics.Bitmap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Legacy graphics copies only 4-byte pixels from a buffer; the brush tips are ALPHA_8 masks.
 * Registered for every test in robolectric.properties.
 */
@Implements(Bitmap::class)
class Alpha8Bitmap : ShadowLegacyBitmap() {
    @Implementation
    override fun copyPixelsFromBuffer(src: Buffer) {
        if (config != Bitmap.Config.ALPHA_8) return super.copyPixelsFromBuffer(src)
        val b = src as ByteBuffer
        setPixels(IntArray(width * height) { (b.get().toInt() and 0xFF) shl 24 }, 0, width, 0, 0, width, height)
    }
}
