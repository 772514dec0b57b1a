/*
 * Exports a short animation as a GIF through the content resolver and reads it back with the JDK's
 * GIF reader. The first test builds four layers, one of them a background, at 10 fps in ping-pong
 * loop mode with per-frame holds, captures the bytes written for the inserted image, and checks
 * the display name, the looping extension, the size and each frame's delay. The second feeds
 * GifWriter noise in 256 distinct colours, enough to fill its code table several times, and
 * compares every pixel read back, so any loss in colour mapping or in encoding after a table reset
 * shows up.
 */
package com.daltario.studio.project

import android.net.Uri
import android.provider.MediaStore
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.LayerBlend
import com.daltario.studio.canvas.LoopMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Random
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

@RunWith(RobolectricTestRunner::class)
class AnimExportTest {
    /**
     * The JDK's GIF reader pointed at the bytes in memory.
     */
    private fun reader(gif: ByteArray) = ImageIO.getImageReadersByFormatName("gif").next().apply {
        input = ImageIO.createImageInputStream(ByteArrayInputStream(gif))
    }

    @Test fun gifHasTimelineFramesAndDelays() {
        val ctx = RuntimeEnvironment.getApplication()
        val out = ByteArrayOutputStream()
        // Bytes written for the image row with id 1 under the external images URI are captured in
        // out.
        shadowOf(ctx.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), out)
        // A visible, full-opacity normal layer with no strokes, with the given animation role and
        // hold.
        fun layer(id: Int, role: AnimRole, hold: Int) = LayerData(id, "K$id", true, 1f, LayerBlend.NORMAL,
            false, false, false, emptyList(), null, null, null, null, role, hold)
        val doc = DocData(90, 60, -1, true,
            listOf(layer(1, AnimRole.FRAME, 0), layer(2, AnimRole.FRAME, 1), layer(9, AnimRole.BACKGROUND, 0), layer(3, AnimRole.FRAME, 2)),
            0, 4, 1, AnimConfig(fps = 10, loop = LoopMode.PING_PONG))

        assertTrue(AnimExport.exportGif(ctx, doc, "anim"))
        val values = shadowOf(ctx.contentResolver).insertStatements.single().contentValues
        assertEquals("anim.gif", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        val gif = out.toByteArray()
        // NETSCAPE2.0 is the GIF application extension that makes a viewer loop.
        assertTrue(String(gif, Charsets.ISO_8859_1).contains("NETSCAPE2.0"))
        val r = reader(gif)
        // The GIF is the document's 90×60 size.
        assertEquals(listOf(90, 60), listOf(r.getWidth(0), r.getHeight(0)))
        // ping-pong over holds 0,1,2 at 10 fps: frames 1,2,3,2 for 10,20,30,20 cs
        val delays = (0 until r.getNumImages(true)).map {
            // Each frame's delay sits in its GraphicControlExtension, in hundredths of a second.
            val gce = (r.getImageMetadata(it).getAsTree("javax_imageio_gif_image_1.0") as IIOMetadataNode)
                .getElementsByTagName("GraphicControlExtension").item(0) as IIOMetadataNode
            gce.getAttribute("delayTime").toInt()
        }
        // The background layer gives no frame; a hold h shows for h + 1 ticks of 100 ms, and
        // ping-pong returns through the middle frame without repeating the first.
        assertEquals(listOf(10, 20, 30, 20), delays)
    }

    @Test fun gifWriterEncodesEveryPixelPastTheCodeTableReset() {
        val w = 160; val h = 120
        // 256 colours on exact 5-bit bins, in noise that fills the 4096-code table several times
        val rnd = Random(1)
        val px = IntArray(w * h) { val k = rnd.nextInt(256); (0xFF shl 24) or ((k and 7) shl 21) or ((k shr 3 and 7) shl 13) or ((k shr 6) shl 6) }
        val out = ByteArrayOutputStream()
        GifWriter(out, w, h, false).apply { addFrame(px, 5); finish() }
        val img = reader(out.toByteArray()).read(0)
        // Every pixel must come back exactly, so any colour change or any decoding error after a
        // code-table reset fails on that pixel's index.
        for (i in px.indices) assertEquals("pixel $i", px[i], img.getRGB(i % w, i / w))
    }
}
