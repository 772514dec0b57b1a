/*
 * Tests DrawingView through synthetic touch events and its public editing API: strokes, undo
 * history, layers, selection, transform, fills, wet paint, animation frames, replay and document
 * capture. Each view sits in a Robolectric activity, measured and laid out at exactly 800×600, and
 * only then gets its document, so an 800×600 document fits at scale 0.96 with offsets (16, 12):
 * 800×0.96 = 768 leaves 16 on each side, 600×0.96 = 576 leaves 12. Touch helpers share one clock
 * that every move and lift advances by 16 ms. Results are read back through captureDoc, layerInfos
 * and historyLabels, and every view created is detached after the test.
 */
package com.daltario.studio.canvas

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.InputDevice
import android.view.MotionEvent
import android.view.MotionEvent.TOOL_TYPE_FINGER
import android.view.MotionEvent.TOOL_TYPE_STYLUS
import android.view.View.MeasureSpec
import android.view.ViewGroup
import com.daltario.studio.edit.LayerOps
import com.daltario.studio.project.DocData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives a laid-out DrawingView with touch events; an 800×600 document fits at scale 0.96, offset (16, 12). */
@RunWith(RobolectricTestRunner::class)
class DrawingViewTest {
    private val views = ArrayList<DrawingView>()
    /**
     * Created during construction, so every test starts from a blank 800×600 document.
     */
    private val v = newView()
    /**
     * Event time shared by all gestures in a test, and it only grows, so later gestures never go
     * back in time.
     */
    private var t = 1000L

    /**
     * Layout comes before applyDoc so the view already has its 800×600 size when the document is
     * fitted.
     */
    private fun newView(doc: DocData = DocData.blank(800, 600)): DrawingView {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = DrawingView(act)
        act.setContentView(view, ViewGroup.LayoutParams(800, 600))
        view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY)); view.layout(0, 0, 800, 600)
        view.applyDoc(doc)
        views += view
        return view
    }

    @After fun detach() = views.forEach { (it.parent as ViewGroup).removeView(it) }  // stops the wet engine

    /**
     * p holds x, y pairs, one pointer per pair, with ids 0..n-1, every pointer the same tool type
     * and pressure 1.
     */
    private fun touch(action: Int, tool: Int, vararg p: Float, view: DrawingView = v) {
        val n = p.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = tool } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = p[2 * it]; y = p[2 * it + 1]; pressure = 1f } }
        view.dispatchTouchEvent(MotionEvent.obtain(0L, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    /**
     * Down at the first pair, a move for each later pair and up at the last pair, 16 ms apart; a
     * two-pair drag is down, one move and up.
     */
    private fun drag(tool: Int, vararg p: Float) {
        touch(MotionEvent.ACTION_DOWN, tool, p[0], p[1])
        for (i in 2 until p.size step 2) { t += 16; touch(MotionEvent.ACTION_MOVE, tool, p[i], p[i + 1]) }
        t += 16; touch(MotionEvent.ACTION_UP, tool, p[p.size - 2], p[p.size - 1])
    }

    private fun pen(vararg p: Float) = drag(TOOL_TYPE_STYLUS, *p)
    /**
     * Strokes of the active layer only, taken from a fresh capture.
     */
    private fun strokes(view: DrawingView = v) = view.captureDoc().let { it.layers[it.activeIndex].strokes }
    private fun names(view: DrawingView = v) = view.layerInfos().map { it.name }
    /**
     * Up to 250 rounds of draining the main looper with a 20 ms sleep between them, about 5 s, for
     * results that arrive later.
     */
    private fun idle(until: () -> Boolean) {
        for (i in 0 until 250) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(20) }
    }

    @Test fun fingerStrokeIsOneStrokeAndOneUndoStep() {
        // Turned off so a finger draws; the other tests draw with the stylus.
        v.stylusOnly = false
        drag(TOOL_TYPE_FINGER, 100f, 100f, 150f, 120f, 200f, 160f)
        assertEquals(1, strokes().size)
        assertEquals(listOf("Fırça darbesi"), v.historyLabels())
        v.undo()
        assertEquals(0, strokes().size)
        assertTrue(v.canRedo)
        v.redo()
        assertEquals(1, strokes().size)
    }

    @Test fun twoFingerTapUndoes() {
        pen(100f, 100f, 200f, 200f)
        touch(MotionEvent.ACTION_DOWN, TOOL_TYPE_FINGER, 300f, 300f)
        // Shifting 1 left by 8 puts pointer index 1 into the action, so this is the second finger
        // going down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), TOOL_TYPE_FINGER, 300f, 300f, 400f, 300f)
        t += 100
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl 8), TOOL_TYPE_FINGER, 300f, 300f, 400f, 300f)
        touch(MotionEvent.ACTION_UP, TOOL_TYPE_FINGER, 300f, 300f)
        // The two-finger tap undid the pen stroke drawn first.
        assertEquals(0, strokes().size)
        assertTrue(v.canRedo)
    }

    @Test fun layersAddDuplicateMoveMergeDelete() {
        pen(100f, 100f, 200f, 200f)
        v.addLayer()
        pen(300f, 100f, 400f, 200f)
        v.duplicateLayer(v.activeLayerId)
        assertEquals(listOf("Katman 1", "Katman 2", "Katman 2 kopya"), names())
        val copy = v.activeLayerId
        // -1 moves the copy one place toward the start of the list, below "Katman 2".
        v.moveLayer(copy, -1)
        assertEquals(listOf("Katman 1", "Katman 2 kopya", "Katman 2"), names())
        // Merges the top layer into the copy beneath it; the result keeps the lower layer's name
        // and both strokes.
        v.mergeDown(v.layerInfos()[2].id)
        assertEquals(listOf("Katman 1", "Katman 2 kopya"), names())
        assertEquals(2, v.captureDoc().layers[1].strokes.size)
        // Deleting every layer and then the active one still leaves the bottom layer.
        v.deleteLayers(v.layerInfos().map { it.id })
        v.deleteLayer(v.activeLayerId)
        assertEquals(listOf("Katman 1"), names())
    }

    @Test fun rectSelectionDeleteClearsItCopyMakesALayer() {
        pen(100f, 100f, 150f, 150f, 200f, 200f)
        pen(500f, 100f, 550f, 150f, 600f, 200f)
        val src = v.activeLayerId
        v.setTool(Tool.SELECT); v.selShape = SelShape.RECT
        // A drag from (50, 50) to (300, 300) on screen is about (35, 40) to (296, 300) in the
        // document, enclosing the first stroke and none of the second.
        drag(TOOL_TYPE_FINGER, 50f, 50f, 150f, 150f, 300f, 300f)
        assertTrue(v.hasSelection)
        // Copy puts the selected content on a new layer and makes it active, so the active layer
        // holds one stroke.
        v.selectionAction(SelAction.COPY)
        assertEquals(2, v.layerInfos().size)
        assertEquals(1, strokes().size)
        v.selectLayer(src)
        v.selectionAction(SelAction.DELETE)
        // Only the second stroke remains on the source layer; its first point at screen x 500 is
        // (500 − 16) / 0.96 ≈ 504.2 in the document.
        assertEquals((500f - 16f) / 0.96f, strokes().single().points[0].x, 0.1f)
    }

    @Test fun transformDragMovesContentAndCommitsOnToolOff() {
        pen(200f, 150f, 300f, 250f, 400f, 350f)
        // Bounds are read as an array whose index 0 is x and index 1 is y.
        val before = LayerOps.contentBounds(strokes(), 0, 0, null)!!
        v.setTool(Tool.TRANSFORM)
        assertTrue(v.transformMode)
        // A 50-pixel horizontal drag on screen moves the content 50 / 0.96 ≈ 52.1 document units
        // in x and none in y.
        drag(TOOL_TYPE_FINGER, 300f, 250f, 320f, 250f, 350f, 250f)
        // Turning the tool off commits the move as one history step labelled as a transform.
        v.setTool(Tool.NONE)
        val after = LayerOps.contentBounds(strokes(), 0, 0, null)!!
        assertEquals(50f / 0.96f, after[0] - before[0], 0.1f)
        assertEquals(before[1], after[1], 0.1f)
        assertEquals("Dönüştür", v.historyLabels().last())
    }

    @Test fun colorDropFillsAnArea() {
        // The colour is passed with zero alpha but stored as opaque; the fill shows up only after
        // idling.
        v.colorDrop(300f, 300f, 0x00FF0000)
        idle { strokes().isNotEmpty() }
        assertEquals(0xFFFF0000.toInt(), strokes().single().fill!!.color)
        assertEquals(listOf("Dolgu"), v.historyLabels())
    }

    @Test fun captureThenApplyKeepsTheDocument() {
        pen(100f, 100f, 200f, 200f)
        val first = v.activeLayerId
        v.addLayer()
        pen(300f, 100f, 400f, 200f); pen(300f, 300f, 400f, 400f)
        v.selectLayer(first)
        v.setAnimConfig(AnimConfig(enabled = true, fps = 8, onionBefore = 2))
        // A second view built from the captured document must match layer ids, names, stroke
        // counts, active layer and animation settings.
        val w = newView(v.captureDoc())
        assertEquals(v.layerInfos().map { it.id to it.name }, w.layerInfos().map { it.id to it.name })
        assertEquals(listOf(1, 2), w.captureDoc().layers.map { it.strokes.size })
        assertEquals(first, w.activeLayerId)
        assertEquals(v.animConfig, w.animConfig)
        // After converting to raster, a view rebuilt from the capture is raster and every layer is
        // an image.
        v.convertToRaster()
        val r = newView(v.captureDoc())
        assertTrue(r.raster)
        assertTrue(r.layerInfos().all { it.image })
    }

    @Test fun wetStrokeChangesTheSimulationAndUndoRestoresIt() {
        v.brush = Brush("wb", "Suluboya", "Islak Boya", wet = WetSim.MODE_PAINT)
        pen(100f, 100f, 200f, 150f, 300f, 200f)
        assertTrue(v.layerInfos()[v.layerInfos().size - 1].wet)
        // Sums every value in the wet snapshot's arrays except the first one.
        fun paint() = v.captureDoc().layers.last().wet!!.snap.arrays.drop(1).sumOf { a -> a.sumOf { it.toLong() } }
        assertTrue(paint() > 0)
        assertEquals("Suluboya darbesi", v.historyLabels().last())
        v.undo()
        // Undo returns those arrays to all zeros.
        assertEquals(0L, paint())
    }

    @Test fun imageLayerGoesAboveTheActiveOne() {
        val bottom = v.activeLayerId
        v.addLayer()
        v.selectLayer(bottom)
        // The bottom layer is active, so the image layer goes in directly above it at index 1 and
        // becomes active.
        v.addImageLayer(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888))
        val infos = v.layerInfos()
        assertTrue(infos[1].image)
        assertEquals(infos[1].id, v.activeLayerId)
        assertNotNull(v.captureDoc().layers[1].imageName)
    }

    @Test fun addFrameIsCountedByFrameIds() {
        v.setAnimConfig(AnimConfig(enabled = true))
        v.addFrame()
        // With animation on, the existing layer plus the added one are two frames, and the new
        // frame is current.
        assertEquals(2, v.frameIds().size)
        assertEquals(v.activeLayerId, v.currentFrameId())
    }

    @Test fun replayRedrawsTheHistoryUpToThePosition() {
        pen(100f, 100f, 150f, 150f, 200f, 200f)
        pen(300f, 100f, 350f, 150f, 400f, 200f)
        // Starting a replay moves the history position back to 0; ten seconds of looper time play
        // it to the end with both strokes back.
        v.startReplay()
        assertTrue(v.replaying)
        assertEquals(0, v.historyPos)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(v.replaying)
        assertEquals(2, strokes().size)
    }

    // ---- rules the jobs rest on ----

    @Test fun historyNewStepDropsUndoneOnesAndJumpGoesBothWays() {
        // Three separate strokes, each a history step.
        repeat(3) { pen(100f + it * 100, 100f, 150f + it * 100, 200f) }
        v.jumpToHistory(1)
        assertEquals(1, strokes().size)
        v.jumpToHistory(3)
        assertEquals(3, strokes().size)
        // Undoing twice from position 3 leaves position 1; the new stroke drops both undone steps,
        // leaving 2 and nothing to redo.
        v.undo(); v.undo()
        pen(100f, 400f, 200f, 450f)
        assertEquals(2, v.historyCount)
        assertFalse(v.canRedo)
    }

    @Test fun undoOfDeleteLayersPutsEachBackWithTheActiveOne() {
        v.addLayer(); v.addLayer()
        val ids = v.layerInfos().map { it.id }
        // Deletes the first and third layers; undo puts both back in their places, with the third,
        // active before the deletion, active again.
        v.deleteLayers(listOf(ids[0], ids[2]))
        assertEquals(listOf(ids[1]), v.layerInfos().map { it.id })
        v.undo()
        assertEquals(ids, v.layerInfos().map { it.id })
        assertEquals(ids[2], v.activeLayerId)
    }

    @Test fun undoHistoryDropsTheOldestStepsPastTheByteLimit() {
        // A 4096×4096 ARGB layer is 4096 × 4096 × 4 = 67,108,864 bytes, 64 MiB, so each fill step
        // records 128 MiB and the second fill pushes the first step out.
        val big = newView(DocData.blank(4096, 4096, raster = true))
        big.fillLayer(big.activeLayerId, 0xFF0000)   // two 64 MiB patches a step
        big.fillLayer(big.activeLayerId, 0x00FF00)
        assertEquals(1, big.historyCount)
    }

    /**
     * The first capture after painting and the one after it share an image name but not the bitmap
     * object; a third capture returns the same object as the second, and painting again gives a
     * new name.
     */
    @Test fun captureRenamesAndCopiesOnlyARasterLayerPaintedSinceTheLastCapture() {
        v.convertToRaster()
        v.fillLayer(v.activeLayerId, 0xFF0000)
        val a = v.captureDoc().layers[0]
        val b = v.captureDoc().layers[0]
        assertEquals(a.imageName, b.imageName)
        assertNotSame(a.image, b.image)
        assertSame(b.image, v.captureDoc().layers[0].image)
        v.fillLayer(v.activeLayerId, 0x00FF00)
        assertNotEquals(b.imageName, v.captureDoc().layers[0].imageName)
    }
}
