/*
 * Checks ProjectStore, which keeps each project in its own folder, and DocData.fromImage. One test
 * saves a document holding every kind of layer content and loads it back field by field: strokes
 * with a fill, a placed image with a matrix, and a wet snapshot. Another walks through create,
 * list, rename, duplicate and delete. It uses short sleeps so that timestamps differ and the list
 * order can be checked. The last test checks how a new document is sized around an imported
 * bitmap.
 */
package com.daltario.studio.project

import android.graphics.Bitmap
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.FillMask
import com.daltario.studio.canvas.FillMode
import com.daltario.studio.canvas.FillShape
import com.daltario.studio.canvas.LayerBlend
import com.daltario.studio.canvas.LoopMode
import com.daltario.studio.canvas.Stroke
import com.daltario.studio.canvas.StrokePoint
import com.daltario.studio.canvas.WetSnapshot
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProjectStoreTest {
    private val store = ProjectStore(RuntimeEnvironment.getApplication())

    /**
     * Builds a layer with fixed settings: opacity 0.5, MULTIPLY blend, alphaLock on, and clipping
     * only for id 3. A layer with an image gets the name img_<id>.png.
     */
    private fun layer(id: Int, strokes: List<Stroke> = emptyList(), wet: WetPack? = null, img: Bitmap? = null,
                      m: FloatArray? = null, role: AnimRole = AnimRole.FRAME, hold: Int = 0) =
        LayerData(id, "L$id", true, 0.5f, LayerBlend.MULTIPLY, false, true, id == 3, strokes, wet, img,
            img?.let { "img_$id.png" }, m, role, hold)

    @Test fun savedProjectLoadsBackWhole() {
        val pen = Stroke(0xFF112233.toInt(), 7f, false, 0.8f, brush = Brush("pen", "Pen", "Ink"), seed = 9, cell = 4)
        pen.points.add(StrokePoint(1f, 2f, 0.5f, 0.25f, 0L)); pen.points.add(StrokePoint(3f, 4f, 1f, 0f, 0L))
        // The loaded runs are compared on their first six ints only, since the stored array may
        // come back longer.
        val fill = Stroke(0xFF00FF00.toInt(), 0f, false, fill = FillMask(0xFF00FF00.toInt(), FillShape(intArrayOf(2, 1, 5, 3, 0, 4), 2), FillMode.UNDER))
        val img = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { setPixel(1, 2, 0xFFFF0000.toInt()) }
        val matrix = floatArrayOf(2f, 0f, 5f, 0f, 2f, 6f, 0f, 0f, 1f)
        // Seven arrays of four shorts for a 2 x 2 wet area, where array k holds k*10 + index.
        // Array 6, compared after loading, is 60, 61, 62, 63.
        val wet = WetPack(2, 2, WetSnapshot(Array(7) { k -> ShortArray(4) { (k * 10 + it).toShort() } }))
        val anim = AnimConfig(true, 8, LoopMode.PING_PONG, 2, 1, 0.5f, false, true)
        val doc = DocData(64, 48, 0xFFEEEEEE.toInt(), false,
            listOf(layer(1, listOf(pen, fill), role = AnimRole.BACKGROUND, hold = 3), layer(2, img = img, m = matrix), layer(3, wet = wet)),
            1, 4, 2, anim, pixelCell = 8, raster = true)
        // save returns updated metadata, so the width is the document's 64, not the 10 given to
        // create. Saving also writes a thumbnail file.
        val meta = store.save(store.create("Deneme", 10, 10), doc)
        assertEquals(64, meta.w)
        assertTrue(store.thumbFile(meta.id).exists())

        // Brush ids are rebuilt through the lambda, so the loaded pen keeps the id pen.
        val back = store.load(meta) { Brush(it, it, "x") }
        assertEquals(listOf(64, 48, 0xFFEEEEEE.toInt(), 1, 4, 2, 8), listOf(back.docW, back.docH, back.paperColor, back.activeIndex, back.nameCounter, back.wetCounter, back.pixelCell))
        assertFalse(back.paperVisible); assertTrue(back.raster)
        assertEquals(anim, back.anim)
        val (l1, l2, l3) = back.layers
        assertEquals(listOf("L1", 0.5f, LayerBlend.MULTIPLY, true, false, AnimRole.BACKGROUND, 3),
            listOf(l1.name, l1.opacity, l1.blend, l1.alphaLock, l1.clipping, l1.role, l1.hold))
        assertTrue(l3.clipping)
        val (p, f) = l1.strokes
        assertEquals(listOf(0xFF112233.toInt(), 7f, 0.8f, "pen", 9, 4), listOf(p.color, p.size, p.opacity, p.brush.id, p.seed, p.cell))
        // x, y, pressure and tilt of both points must survive the round trip.
        assertEquals(listOf(1f, 2f, 0.5f, 0.25f, 3f, 4f, 1f, 0f), p.points.flatMap { listOf(it.x, it.y, it.pressure, it.tilt) })
        assertEquals(FillMode.UNDER, f.fill!!.mode)
        assertArrayEquals(intArrayOf(2, 1, 5, 3, 0, 4), f.fill!!.shape.runs.copyOf(6))
        assertEquals("img_2.png", l2.imageName)
        assertArrayEquals(matrix, l2.imageMatrix, 0f)
        // The image is read back from its PNG file, so size and the pixel set at (1, 2) must match
        // the original.
        assertEquals(listOf(4, 3, 0xFFFF0000.toInt()), listOf(l2.image!!.width, l2.image!!.height, l2.image!!.getPixel(1, 2)))
        assertEquals(listOf(2, 2), listOf(l3.wet!!.w, l3.wet!!.h))
        assertArrayEquals(wet.snap.arrays[6], l3.wet!!.snap.arrays[6])
    }

    @Test fun createRenameDuplicateDeleteAndList() {
        // list orders projects by their latest create or save, newest first. The sleeps keep each
        // step's timestamp distinct.
        val a = store.create("Bir", 100, 80); Thread.sleep(5)
        // A newline in the name becomes a space.
        val b = store.create("İki\nsatır", 50, 40)
        assertEquals("İki satır", b.name)
        assertEquals(listOf(b.id, a.id), store.list().map { it.id })
        // Saving a makes it the newest, so it moves ahead of b.
        Thread.sleep(5); store.save(a, DocData.blank(100, 80))
        assertEquals(listOf(a.id, b.id), store.list().map { it.id })

        store.rename(b.id, "Yeni")
        assertEquals("Yeni", store.list().single { it.id == b.id }.name)
        Thread.sleep(5)
        // The copy gets the name plus a suffix, its own folder holding the project file, and the
        // first place in the list as the newest project.
        val c = store.duplicate(a.id)!!
        assertEquals("Bir kopyası", c.name)
        assertTrue(File(store.dir(c.id), ProjectIO.FILE).exists())
        assertEquals(100, store.load(c) { Brush.ROUND }.docW)

        // delete removes the whole folder, and duplicating a deleted id returns null instead of
        // throwing.
        store.delete(a.id)
        assertFalse(store.dir(a.id).exists())
        assertEquals(listOf(c.id, b.id), store.list().map { it.id })
        assertNull(store.duplicate(a.id))
    }

    @Test fun newProjectFromImage() {
        val bmp = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)
        // An 800 x 600 bitmap with maxSide 400 scales by 0.5 to a 400 x 300 canvas. The layer
        // keeps the same bitmap object and carries the 0.5 scale in its matrix instead of holding
        // a resized copy.
        val doc = DocData.fromImage(bmp, maxSide = 400)
        assertEquals(listOf(400, 300), listOf(doc.docW, doc.docH))
        val l = doc.layers.single()
        assertTrue(l.image === bmp && l.imageName!!.startsWith("img_1_"))
        assertArrayEquals(floatArrayOf(0.5f, 0f, 0f, 0f, 0.5f, 0f, 0f, 0f, 1f), l.imageMatrix, 0f)
        // A narrow tall image keeps scale 1, so its full height fits the 256-wide canvas.
        val tall = DocData.fromImage(Bitmap.createBitmap(100, 2000, Bitmap.Config.ARGB_8888))
        // Index 4 of the row-major 3 x 3 matrix is the y scale, which stays 1 here.
        assertEquals(listOf(256, 2000, 1f), listOf(tall.docW, tall.docH, tall.layers.single().imageMatrix!![4]))
    }
}
