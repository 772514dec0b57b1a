package com.daltario.studio.canvas

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap
import java.awt.image.BufferedImage
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import javax.imageio.ImageIO

/** Legacy graphics copies only 4-byte pixels from a buffer; brush previews are ALPHA_8 masks. */
@Implements(Bitmap::class)
class Alpha8BufferBitmap : ShadowLegacyBitmap() {
    @Implementation
    override fun copyPixelsFromBuffer(src: Buffer) {
        if (config != Bitmap.Config.ALPHA_8) return super.copyPixelsFromBuffer(src)
        val b = src as ByteBuffer
        setPixels(IntArray(width * height) { (b.get().toInt() and 0xFF) shl 24 }, 0, width, 0, 0, width, height)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Alpha8BufferBitmap::class])
class BrushStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun importsListsAndDeletesPngBrush() {
        val png = tmp.newFile("Kalem.png")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB).apply { setRGB(10, 10, 0x80000000.toInt()) }, "png", png)
        val store = BrushStore(ctx)
        var msg: String? = null
        store.importUri(Uri.fromFile(png)) { msg = it }
        val until = System.currentTimeMillis() + 10_000
        while (msg == null && System.currentTimeMillis() < until) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("1 fırça eklendi", msg)

        assertEquals("Kalem", store.categories().first())
        val b = store.brushesIn("Kalem").single()
        assertEquals(listOf(40, 30), listOf(b.tip!!.width, b.tip!!.height))
        assertEquals(b.id, BrushStore(ctx).byId(b.id).id)

        store.deleteBrush(b.id)
        assertTrue(store.importedCategories().isEmpty())
        assertFalse(File(ctx.filesDir, "brushes/${b.id}.png").exists())
        assertTrue(BrushStore(ctx).imported.isEmpty())
    }
}
