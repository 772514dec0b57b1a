/*
 * Checks Selection's shape builders by which pixel centres they take in, including reversed
 * corners and degenerate shapes, then the set operations and run round-trips. Runs are triples of
 * row, first column and end column (exclusive); fromRuns must rebuild the same mask and clamp runs
 * that reach past the grid.
 */
package com.daltario.studio.edit

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SelectionTest {
    @Test fun shapesSamplePixelCentres() {
        // Corners may come in any order: centres from 1.5 to 4.5 lie between 1.2 and 4.6, and from
        // 0.5 to 2.5 between 0.4 and 2.6, giving columns 1..4 of rows 0..2.
        val r = Selection.rect(4.6f, 2.6f, 1.2f, 0.4f, 6, 4)
        assertArrayEquals(intArrayOf(0, 1, 5, 1, 1, 5, 2, 1, 5), r.runs())
        // triangle x + y <= 7.6: pixel centres with x + y <= 6
        val tri = Selection.fromPolygon(floatArrayOf(0f, 0f, 7.6f, 0f, 0f, 7.6f), 8, 8)
        // Pixels with x + y ≤ 6 number 7 + 6 + … + 1 = 28; (6, 0) has centre sum 7 and is inside,
        // (4, 3) has 8 and is not.
        assertEquals(28, tri.area())
        assertTrue(tri.contains(6, 0) && !tri.contains(4, 3))
        val e = Selection.ellipse(0f, 0f, 8f, 4f, 8, 4)
        // For pixel (0, 1) the centre (0.5, 1.5) gives (3.5/4)² + (0.5/2)² ≈ 0.83, inside; for (0,
        // 0) the sum is about 1.33, outside.
        assertTrue(e.contains(0, 1) && e.contains(7, 2) && !e.contains(0, 0) && !e.contains(7, 3))
        // A two-point polygon and a half-pixel-wide ellipse take in no pixel centre.
        assertTrue(Selection.fromPolygon(floatArrayOf(0f, 0f, 5f, 5f), 8, 8).isEmpty)
        assertTrue(Selection.ellipse(1f, 1f, 1.5f, 5f, 8, 8).isEmpty)
    }

    @Test fun unionSubtractInvertAndRuns() {
        val a = Selection.rect(0f, 0f, 4f, 1f, 6, 2)   // columns 0..3 of row 0
        val b = Selection.rect(2f, 0f, 6f, 2f, 6, 2)   // columns 2..5 of both rows
        assertArrayEquals(intArrayOf(0, 0, 6, 1, 2, 6), a.union(b).runs())
        assertArrayEquals(intArrayOf(0, 0, 2), a.subtract(b).runs())
        // Inverting a leaves columns 4..5 of row 0 and all of row 1.
        assertArrayEquals(intArrayOf(0, 4, 6, 1, 0, 6), a.inverted().runs())
        val u = a.union(b).runs()
        assertArrayEquals(a.union(b).mask, Selection.fromRuns(u, u.size / 3, 6, 2).mask)
        // The run on row 5 lies past the 2 rows and is dropped; row 1's −3..9 is clamped to 0..6,
        // giving area 6 with row 0 empty.
        val clamped = Selection.fromRuns(intArrayOf(5, 0, 6, 1, -3, 9), 2, 6, 2)
        assertEquals(6, clamped.area()); assertFalse(clamped.contains(0, 0))
    }
}
