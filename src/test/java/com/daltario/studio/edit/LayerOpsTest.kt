/*
 * Checks LayerOps on fills and strokes. A fill here is a list of runs, each a triple of row, first
 * column and end column (exclusive), and the helpers build fills and polylines from plain numbers.
 * split must cut fill runs and stroke polylines at the selection edge, returning inside and
 * outside pieces that keep the fill mode, stroke size and opacity. transform must map points,
 * scale stroke width and resample fill runs through the affine, and contentBounds must report the
 * result as left, top, right, bottom.
 */
package com.daltario.studio.edit

import com.daltario.studio.canvas.FillMask
import com.daltario.studio.canvas.FillMode
import com.daltario.studio.canvas.FillShape
import com.daltario.studio.canvas.Stroke
import com.daltario.studio.canvas.StrokePoint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayerOpsTest {
    /**
     * Each three values make one run, and the run count is the array size divided by 3.
     */
    private fun fill(vararg runs: Int) = Stroke(7, 0f, false, fill = FillMask(7, FillShape(runs, runs.size / 3), FillMode.ATOP))
    /**
     * Points taken as x, y pairs with pressure 1, size as given and opacity 0.5.
     */
    private fun line(size: Float, vararg xy: Float) = Stroke(1, size, false, 0.5f).apply {
        for (i in xy.indices step 2) points.add(StrokePoint(xy[i], xy[i + 1], 1f, 0f, 0L))
    }
    /**
     * Runs copied to runCount × 3 values, so any unused tail of the array is left out.
     */
    private fun Stroke.runs() = fill!!.shape.let { it.runs.copyOf(it.runCount * 3) }

    @Test fun splitCutsFillRunsAndStrokesAtTheSelectionEdge() {
        val sel = Selection.rect(3f, 0f, 6f, 2f, 10, 2)
        val (inside, outside) = LayerOps.split(listOf(fill(0, 0, 10, 1, 4, 5), line(2f, 1.5f, 0.5f, 2.5f, 0.5f, 3.5f, 0.5f, 5.5f, 0.5f, 7.5f, 0.5f)), sel)
        // The selection covers columns 3..5 of both rows, so row 0's 0..10 keeps 3..6 inside and
        // row 1's 4..5 is wholly inside.
        assertArrayEquals(intArrayOf(0, 3, 6, 1, 4, 5), inside[0].runs())
        // Outside, row 0 splits into 0..3 and 6..10.
        assertArrayEquals(intArrayOf(0, 0, 3, 0, 6, 10), outside[0].runs())
        assertEquals(FillMode.ATOP, inside[0].fill!!.mode)
        // The inside piece of the line starts exactly at the cut x = 3.
        assertEquals(listOf(3f, 3.5f, 5.5f, 6.5f), inside[1].points.map { it.x })
        assertEquals(listOf(listOf(1.5f, 2.5f, 3f), listOf(6.5f, 7.5f)), outside.drop(1).map { s -> s.points.map { it.x } })
        assertEquals(listOf(2f, 0.5f), listOf(inside[1].size, inside[1].opacity))
    }

    @Test fun transformMovesPointsScalesWidthsAndResamplesFills() {
        val t = Affine.scaleAbout(0f, 0f, 2f, 2f).then(Affine.translate(1f, 0f))
        val (f, s) = LayerOps.transform(listOf(fill(0, 0, 2, 1, 1, 2), line(3f, 1f, 1f)), t, 10, 10)
        // Pixel (0, 0) spans 0..1, doubled and shifted by 1 it spans x 1..3, y 0..2; so row 0's
        // columns 0..1 become rows 0 and 1 over columns 1..5, and row 1's column 1 becomes rows 2
        // and 3 over columns 3..5.
        assertArrayEquals(intArrayOf(0, 1, 5, 1, 1, 5, 2, 3, 5, 3, 3, 5), f.runs())
        // The point (1, 1) goes to (3, 2) and the width 3 doubles to 6.
        assertEquals(listOf(6f, 3f, 2f), listOf(s.size, s.points[0].x, s.points[0].y))
        assertArrayEquals(floatArrayOf(1f, 0f, 5f, 4f), LayerOps.contentBounds(listOf(f), 0, 0, null), 0f)
    }
}
