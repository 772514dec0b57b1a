package com.daltario.studio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.project.DocData
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.I18n
import com.daltario.studio.ui.Lang
import com.daltario.studio.ui.PaletteStore
import com.daltario.studio.ui.PanelLayoutStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** The editor as the app builds it (DrawingScreen on a project made with ProjectStore), driven as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class DrawingScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val act get() = compose.activity
    private lateinit var store: ProjectStore
    private lateinit var meta: ProjectMeta
    private var back = false
    private var t = 1000L

    private fun open(doc: DocData = DocData.blank(800, 600)) {
        flatSliders(act)
        store = ProjectStore(act); meta = store.create("Deneme", doc.docW, doc.docH)
        act.setContent { DrawingScreen(PaletteStore(act), BrushStore(act), meta, doc, store) { back = true } }
        compose.waitForIdle()
    }
    private fun view(): DrawingView = findDrawingView(act.window.decorView)!!
    private fun touch(action: Int, tool: Int, x: Float, y: Float) {
        val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = tool })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f })
        view().dispatchTouchEvent(MotionEvent.obtain(0L, t, action, 1, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }
    private fun stroke(tool: Int = MotionEvent.TOOL_TYPE_FINGER) {
        touch(MotionEvent.ACTION_DOWN, tool, 500f, 400f)
        for (i in 1..4) { t += 16; touch(MotionEvent.ACTION_MOVE, tool, 500f + 40 * i, 400f + 20 * i) }
        t += 16; touch(MotionEvent.ACTION_UP, tool, 660f, 480f)
        compose.waitForIdle()
    }
    private fun strokes() = view().captureDoc().let { it.layers[it.activeIndex].strokes }
    private fun until(what: String, cond: () -> Boolean) {
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out: $what")
    }
    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(item).performScrollTo().performClick(); compose.waitForIdle()
    }
    private fun savedStrokes() = store.load(store.list().single(), BrushStore(act)::byId).layers[0].strokes.size

    @Test fun saveFromTheDockWritesTheDrawing() {
        open(); stroke()
        click("💾")
        until("saved") { runCatching { savedStrokes() == 1 }.getOrDefault(false) }
    }

    @Test fun backToTheGallerySavesFirst() {
        open(); stroke()
        click("←")
        until("back") { back }
        assertEquals(1, savedStrokes())
    }

    @Test fun autosaveSavesADirtyProject() {
        open(); stroke()
        compose.mainClock.advanceTimeBy(10_500)
        until("autosaved") { runCatching { savedStrokes() == 1 }.getOrDefault(false) }
    }

    @Test fun exportPngStoresAFileUnderPicturesDaltaRio() {
        val out = ByteArrayOutputStream()
        shadowOf(act.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), out)
        open(); stroke()
        click("⬇")
        until("exported") { out.size() > 0 && ShadowToast.shownToastCount() == 2 } // "exporting", then the result
        val v = shadowOf(act.contentResolver).insertStatements.single().contentValues
        assertEquals("Pictures/DaltaRio", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("Deneme_"))
    }

    @Test fun brushAndEraserSlotsSetTheViewsBrushAndEraser() {
        open()
        compose.onNodeWithContentDescription("Eraser").performClick(); compose.waitForIdle()
        assertTrue(view().eraser)
        assertEquals("er_hard", view().eraserBrush.id)
        compose.onNodeWithContentDescription("Brush").performClick(); compose.waitForIdle()
        assertFalse(view().eraser)
        assertEquals("ink_studio", view().brush.id)
    }

    @Test fun aColourDropFillsTheCanvas() {
        open()
        val layers = compose.onNodeWithContentDescription("Layers").getBoundsInRoot()
        val density = act.resources.displayMetrics.density
        val swatch = Offset((layers.right + 29.dp).value * density, (layers.top + layers.bottom).value / 2 * density)
        compose.onRoot().performTouchInput {
            down(swatch)
            for (i in 1..10) moveTo(swatch + (Offset(900f, 600f) - swatch) * (i / 10f))
            up()
        }
        until("filled") { strokes().any { it.fill != null } }
    }

    @Test fun theLanguageItemSwitchesTheScreenToEnglish() {
        I18n.setForTest(Lang.TR)
        open()
        compose.onNodeWithContentDescription("Menü").performClick()
        click("English")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Save").assertExists()
    }

    @Test fun theConvertDialogTurnsAVectorProjectIntoRaster() {
        open(); stroke()
        menu("Convert to pixel-based")
        click("Convert")
        assertTrue(view().raster)
        assertTrue(view().captureDoc().layers[0].image != null)
    }

    @Test fun clearAllEmptiesTheLayers() {
        open(); stroke()
        menu("Clear all layers")
        assertEquals(0, strokes().size)
    }

    @Test fun theToolWheelUndoes() {
        open(); stroke()
        compose.onNodeWithContentDescription("Undo").performClick(); compose.waitForIdle()
        assertEquals(0, strokes().size)
    }

    @Test fun theWheelGripGrowsTheWheelAndAHubDragFollowsTheFinger() {
        open()
        val d = act.resources.displayMetrics.density
        fun undo() = compose.onNodeWithContentDescription("Undo").getBoundsInRoot()
        fun drag(from: Offset, by: Offset) = compose.onRoot().performTouchInput {
            down(from * d); for (i in 1..10) moveTo((from + by * (i / 10f)) * d); up()
        }.also { compose.waitForIdle() }
        drag(Offset(316f, 266f), Offset(60f, 60f)) // the grip, at the wheel's bottom right
        val s = (undo().right - undo().left).value / 34f
        assertTrue("scale $s", s in 1.1f..1.6f)
        val x0 = undo().left.value
        drag(Offset(56f + s * 201f, 40f + s * 107f), Offset(120f, 0f)) // the hub, right of the colour swatch
        // The finger moves 120 dp; touch slop takes the first part of it.
        assertEquals(105f, undo().left.value - x0, 10f)
    }

    @Test fun aPickedImageBecomesAnImageLayer() {
        val png = File(act.cacheDir, "ref.png").also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB), "png", it) }
        open()
        click("📥")
        val sa = shadowOf(act)
        val req = sa.nextStartedActivityForResult
        sa.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        until("image layer") { view().layerInfos().any { it.image } }
        assertEquals(2, view().layerInfos().size)
    }

    @Test fun stylusOnlyModeIgnoresAFingerStroke() {
        open()
        click("☝")
        stroke()
        assertEquals(0, strokes().size)
        stroke(MotionEvent.TOOL_TYPE_STYLUS)
        assertEquals(1, strokes().size)
    }

    @Test fun pausingTheAppSavesTheDrawing() {
        open(); stroke()
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        until("saved on pause") { runCatching { savedStrokes() == 1 }.getOrDefault(false) }
    }

    @Test fun twoStylusButtonPressesToggleTheEraser() {
        open()
        for (time in listOf(1000L, 1200L)) act.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STYLUS_BUTTON_PRIMARY, 0))
        compose.waitForIdle()
        assertTrue(view().eraser)
    }

    @Test fun theLayoutEditorsHandleMovesABox() {
        open()
        menu("Arrange boxes")
        compose.onNodeWithText("Tap a box's dotted handle").assertExists()
        val before = PanelLayoutStore(act)["full"]
        compose.onNodeWithContentDescription("Hide interface").performTouchInput { down(center); moveBy(Offset(-300f, -200f)); up() }
        compose.waitForIdle()
        assertTrue(PanelLayoutStore(act)["full"].fx < before.fx)
        compose.onNodeWithText("Done", substring = true).performClick()
        compose.onNodeWithText("Done", substring = true).assertDoesNotExist()
    }

    @Test fun theSmoothingPanelSetsStreamLineOnTheView() {
        open()
        click("〰")
        val label = compose.onNodeWithText("StreamLine").getBoundsInRoot()
        val density = act.resources.displayMetrics.density
        compose.onRoot().performTouchInput { down(Offset((label.left + 192.dp).value * density, (label.bottom + 21.dp).value * density)); up() }
        compose.waitForIdle()
        assertEquals(0.75f, view().streamline, 0.02f)
    }

    @Test fun theFrameStripAddsAFrameAndPlays() {
        open()
        click("🎬")
        click("Off")
        compose.onNodeWithContentDescription("Kare ekle").performClick(); compose.waitForIdle()
        assertEquals(2, view().frameIds().size)
        compose.onNodeWithContentDescription("Oynat").performClick(); compose.waitForIdle()
        assertTrue(view().animPlaying)
    }

    @Test fun theLayersPanelHidesThePaper() {
        open()
        compose.onNodeWithContentDescription("Layers").performClick(); compose.waitForIdle()
        val label = compose.onNodeWithText("Background color").getBoundsInRoot()
        val density = act.resources.displayMetrics.density
        compose.onRoot().performTouchInput { down(Offset((label.right + 14.dp).value * density, (label.top + label.bottom).value / 2 * density)); up() }
        compose.waitForIdle()
        assertFalse(view().paperVisible)
    }
}
