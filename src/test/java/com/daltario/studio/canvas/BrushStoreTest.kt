/*
 * Imports a 40×30 PNG as a brush through BrushStore, then checks the category taken from the file
 * name, the tip size, that a fresh BrushStore finds the brush by id, and that deleting it removes
 * the category, the stored PNG and the persisted entry. The import reports back through a
 * callback, so the test pumps the main looper until the message arrives.
 */
package com.daltario.studio.canvas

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
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class BrushStoreTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun importsListsAndDeletesPngBrush() {
        val png = tmp.newFile("Kalem.png")
        // One half-transparent black pixel, so the tip image is not fully empty.
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB).apply { setRGB(10, 10, 0x80000000.toInt()) }, "png", png)
        val store = BrushStore(ctx)
        var msg: String? = null
        store.importUri(Uri.fromFile(png)) { msg = it }
        val until = System.currentTimeMillis() + 10_000
        // Sleeps and drains the main looper for up to 10 s, since the callback only runs once the
        // looper is idled.
        while (msg == null && System.currentTimeMillis() < until) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("1 fırça eklendi", msg)

        assertEquals("Kalem", store.categories().first())
        val b = store.brushesIn("Kalem").single()
        assertEquals(listOf(40, 30), listOf(b.tip!!.width, b.tip!!.height))
        // A new store built on the same context resolves the id, so the import persists beyond the
        // instance that made it.
        assertEquals(b.id, BrushStore(ctx).byId(b.id).id)

        store.deleteBrush(b.id)
        assertTrue(store.importedCategories().isEmpty())
        // Deleting must also remove the tip PNG from the app's brushes directory.
        assertFalse(File(ctx.filesDir, "brushes/${b.id}.png").exists())
        assertTrue(BrushStore(ctx).imported.isEmpty())
    }
}
