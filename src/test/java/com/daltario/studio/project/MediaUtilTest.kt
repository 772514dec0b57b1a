/*
 * Checks, under Robolectric, the two image helpers: saving a bitmap as a PNG through a MediaStore
 * insert on the content resolver, and decoding an image URI with downscaling. The shadow resolver
 * stands in for storage. A stream registered for the row URI receives the written bytes, and the
 * shadow records every insert and delete so the tests can read back the content values and the
 * cleanup. The written PNG is parsed with javax ImageIO, so the check does not rely on Android's
 * own decoder.
 */
package com.daltario.studio.project

import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MediaUtilTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun savePngStoresUnderPicturesDaltaRio() {
        val out = ByteArrayOutputStream()
        // The test relies on the first insert returning row 1 under the external images URI, so
        // the PNG bytes written to that URI land in out.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), out)
        val bmp = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888)
        assertTrue(MediaUtil.savePng(ctx, bmp, "resim"))
        // single() also fails if savePng inserted more than one row.
        val v = shadowOf(ctx.contentResolver).insertStatements.single().contentValues
        assertEquals(listOf("resim.png", "image/png", "Pictures/DaltaRio"), listOf(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
            v.getAsString(MediaStore.MediaColumns.MIME_TYPE), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)))
        val png = ImageIO.read(ByteArrayInputStream(out.toByteArray()))
        assertEquals(listOf(5, 3), listOf(png.width, png.height))
        // savePng must leave the caller's bitmap usable, so it must not recycle it.
        assertFalse(bmp.isRecycled)
    }

    /**
     * A stream that throws on every byte makes the PNG write fail. savePng must then return false
     * and delete the row it inserted, so no empty entry stays in the media store.
     */
    @Test fun aFailedPngWriteIsNotSavedAndLeavesNoEntry() {
        val uri = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
        shadowOf(ctx.contentResolver).registerOutputStream(uri, object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        assertFalse(MediaUtil.savePng(ctx, Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888), "resim"))
        assertEquals(uri, shadowOf(ctx.contentResolver).deleteStatements.single().uri)
    }

    @Test fun decodeImageScalesDownAndRefusesNonImages() {
        val big = tmp.newFile("big.png").also { ImageIO.write(BufferedImage(3000, 1500, BufferedImage.TYPE_INT_ARGB), "png", it) }
        // A 3000 x 1500 image with a limit of 1000 scales its longer side to 1000 and keeps the
        // 2:1 ratio, giving 1000 x 500. The result must also be a mutable ARGB_8888 bitmap.
        val bmp = MediaUtil.decodeImage(ctx, Uri.fromFile(big), 1000)!!
        assertEquals(listOf(1000, 500, Bitmap.Config.ARGB_8888, true), listOf(bmp.width, bmp.height, bmp.config, bmp.isMutable))

        // A file with a .png name but text content makes decodeImage return null rather than
        // throw.
        val text = tmp.newFile("notes.png").also { it.writeText("this is not an image") }
        assertNull(MediaUtil.decodeImage(ctx, Uri.fromFile(text), 1000))
    }
}
