/*
 * Drives the pixel, selection, transform and watercolour panels against a DrawingView and checks
 * the view state each control sets. Panels that take the view's values as parameters recompose
 * through an onChanged counter that the content reads. The transform test builds its own document
 * with one horizontal stroke. The watercolour test taps by coordinates because the slider carries
 * no text.
 */
package com.daltario.studio.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.LayerBlend
import com.daltario.studio.canvas.SelOp
import com.daltario.studio.canvas.SelShape
import com.daltario.studio.canvas.Stroke
import com.daltario.studio.canvas.StrokePoint
import com.daltario.studio.canvas.Tool
import com.daltario.studio.project.DocData
import com.daltario.studio.project.LayerData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolPanelsTest {
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun pixelPanelSetsTheCell() {
        val v = drawingView()
        var rev by mutableIntStateOf(0)
        v.onChanged = { rev++ }
        compose.setContent { rev; PixelPanel(v, v.pixelCell, v.pixelGrid, onClose = {}) }
        compose.onNodeWithText("Açık").performClick()
        // Turning pixel mode on gives a cell of 12, and a size button then replaces it.
        compose.runOnIdle { assertEquals(12, v.pixelCell) }
        compose.onNodeWithText("4 px").performClick()
        compose.runOnIdle { assertEquals(4, v.pixelCell) }
    }

    @Test
    fun selectionPanelSetsShapeAndOp() {
        val v = drawingView()
        var rev by mutableIntStateOf(0)
        v.onChanged = { rev++ }
        compose.setContent { rev; SelectionPanel(v, v.selShape, v.selOp, false, 0) }
        compose.onNodeWithText("Dikdörtgen").performClick()
        compose.onNodeWithText("Çıkar").performClick()
        compose.runOnIdle {
            assertEquals(SelShape.RECT, v.selShape)
            assertEquals(SelOp.SUBTRACT, v.selOp)
        }
    }

    @Test
    fun transformPanelFlipsAndApplies() {
        // A single horizontal stroke from (100, 100) to (200, 100).
        val line = Stroke(0xFF000000.toInt(), 4f, false).apply {
            points += StrokePoint(100f, 100f, 1f, 0f, 0L)
            points += StrokePoint(200f, 100f, 1f, 0f, 16L)
        }
        val v = drawingView(DocData(400, 300, -1, true, listOf(LayerData(1, "Katman 1", true, 1f, LayerBlend.NORMAL,
            false, false, false, listOf(line), null, null, null, null)), 0, 2, 1, AnimConfig(), 0, false))
        // The tool is set before the panel is shown. Applying ends the transform, and the tool
        // goes back to NONE.
        v.setTool(Tool.TRANSFORM)
        compose.setContent { TransformPanel(v, 5f, false, onStep = {}) }
        compose.onNodeWithText("Yatay çevir").performClick()
        compose.onNodeWithContentDescription("Uygula").performClick()
        compose.runOnIdle {
            assertEquals(Tool.NONE, v.tool)
            // The flip mirrors the stroke about its own centre, x = 150, so the first point moves
            // from 100 to 200. The 0.5 tolerance absorbs float error from the matrix.
            assertEquals(200f, v.captureDoc().layers[0].strokes[0].points[0].x, 0.5f)
        }
    }

    @Test
    fun watercolourPanelSetsWetParameters() {
        val v = drawingView()
        compose.setContent { WatercolorPanel(v, false, onTilt = {}) }
        // The wetness slider sits under its label; a tap at its right end sets it near 1.
        val label = compose.onNodeWithText("Islaklık").fetchSemanticsNode().boundsInRoot
        // right is the root's right edge in the touch scope, so the tap lands 20 px inside it and
        // 10 px below the label.
        compose.onRoot().performTouchInput { click(Offset(right - 20f, label.bottom + 10f)) }
        // Wetness follows the tap's position along the slider, so a tap near the right end gives
        // more than 0.9.
        compose.runOnIdle { assertTrue(v.wetParams.wetness > 0.9f) }
    }
}
