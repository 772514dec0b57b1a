/*
 * Holds a row-major byte mask where index y*w+x is a pixel and any nonzero byte means selected.
 * The set operations build a new Selection element by element and read the other mask by this
 * mask's indices, so both must share dimensions. The companion builders sample rectangles,
 * ellipses and polygons at pixel centres. runs and fromRuns turn the mask into row spans and back.
 */
package com.daltario.studio.edit

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Rasterised selections — a boolean mask over canvas pixels.
 */
class Selection(val w: Int, val h: Int, val mask: ByteArray) {
    /**
     * Coordinates outside the canvas return false instead of indexing past the mask.
     */
    fun contains(x: Int, y: Int): Boolean =
        x in 0 until w && y in 0 until h && mask[y * w + x].toInt() != 0

    val isEmpty: Boolean get() = mask.all { it.toInt() == 0 }

    fun union(o: Selection) = Selection(w, h, ByteArray(mask.size) { i ->
        if (mask[i].toInt() != 0 || o.mask[i].toInt() != 0) 1 else 0 })

    fun subtract(o: Selection) = Selection(w, h, ByteArray(mask.size) { i ->
        if (mask[i].toInt() != 0 && o.mask[i].toInt() == 0) 1 else 0 })

    fun inverted() = Selection(w, h, ByteArray(mask.size) { i ->
        if (mask[i].toInt() == 0) 1 else 0 })

    fun area(): Int { var n = 0; for (b in mask) if (b.toInt() != 0) n++; return n }

    /**
     * Compresses the mask into horizontal spans: [y, x0, x1, y, x0, x1, ...].
     */
    fun runs(): IntArray {
        // Output grows as flat triples, starting with room for 256 spans and doubling when full;
        // the final copyOf trims it to the used length.
        var out = IntArray(256 * 3)
        var n = 0
        fun add(v: Int) {
            if (n == out.size) out = out.copyOf(n * 2)
            out[n++] = v
        }
        for (y in 0 until h) {
            val row = y * w
            var x = 0
            while (x < w) {
                if (mask[row + x].toInt() == 0) { x++; continue }
                val x0 = x
                // The span end is exclusive: a row 0,1,1,0 at y=0 yields 0,1,3.
                while (x < w && mask[row + x].toInt() != 0) x++
                add(y); add(x0); add(x)
            }
        }
        return out.copyOf(n)
    }

    companion object {
        /**
         * Rebuilds a mask from [runs] output. Clamps to bounds.
         */
        fun fromRuns(runs: IntArray, count: Int, w: Int, h: Int): Selection {
            val mask = ByteArray(w * h)
            // count is the number of spans, so a full runs() array gives runs.size / 3.
            for (i in 0 until count) {
                val r = i * 3
                val y = runs[r]
                // Rows outside the canvas are skipped and x is clamped, so a span with x0 >= x1
                // after clamping writes nothing.
                if (y !in 0 until h) continue
                val x0 = runs[r + 1].coerceAtLeast(0)
                val x1 = runs[r + 2].coerceAtMost(w)
                for (x in x0 until x1) mask[y * w + x] = 1
            }
            return Selection(w, h, mask)
        }

        fun all(w: Int, h: Int) = Selection(w, h, ByteArray(w * h) { 1 })

        /** Polygon scan-convert (even-odd rule), pixel-centre sampled. */
        fun fromPolygon(pts: FloatArray, w: Int, h: Int): Selection {
            val mask = ByteArray(w * h)
            val n = pts.size / 2
            if (n < 3) return Selection(w, h, mask)
            var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
            for (i in 0 until n) { minY = minOf(minY, pts[i * 2 + 1]); maxY = maxOf(maxY, pts[i * 2 + 1]) }
            // Only rows the polygon can reach inside the canvas are scanned.
            val y0 = max(0, floor(minY).toInt()); val y1 = min(h - 1, ceil(maxY).toInt())
            val xs = FloatArray(n)
            for (y in y0..y1) {
                val sy = y + 0.5f
                var cnt = 0
                for (i in 0 until n) {
                    val j = (i + 1) % n
                    val ay = pts[i * 2 + 1]; val by = pts[j * 2 + 1]
                    // The half-open test counts a vertex lying on the sample line once, and
                    // horizontal edges never match, so the division below never divides by zero.
                    if ((ay <= sy && by > sy) || (by <= sy && ay > sy)) {
                        val t = (sy - ay) / (by - ay)
                        xs[cnt++] = pts[i * 2] + t * (pts[j * 2] - pts[i * 2])
                    }
                }
                // insertion sort (n is small)
                for (i in 1 until cnt) {
                    val v = xs[i]; var k = i - 1
                    while (k >= 0 && xs[k] > v) { xs[k + 1] = xs[k]; k-- }
                    xs[k + 1] = v
                }
                var i = 0
                // Crossings pair off in sorted order, even-odd; a leftover odd crossing fills
                // nothing.
                while (i + 1 < cnt) {
                    // A pixel is filled when its centre x+0.5 lies between the crossings:
                    // crossings 2.0 and 5.0 give pixels 2 to 4, centres 2.5 to 4.5.
                    val xa = max(0, ceil(xs[i] - 0.5f).toInt())
                    val xb = min(w - 1, floor(xs[i + 1] - 0.5f).toInt())
                    for (x in xa..xb) mask[y * w + x] = 1
                    i += 2
                }
            }
            return Selection(w, h, mask)
        }

        /** Axis-aligned rectangle between two corners, pixel-centre sampled. */
        fun rect(xa: Float, ya: Float, xb: Float, yb: Float, w: Int, h: Int): Selection {
            val mask = ByteArray(w * h)
            // Corner order does not matter; xa=1.2, xb=3.7 gives left=ceil(0.7)=1 and
            // right=floor(3.2)=3, so centres 1.5, 2.5 and 3.5 are in.
            val left = max(0, ceil(min(xa, xb) - 0.5f).toInt())
            val right = min(w - 1, floor(max(xa, xb) - 0.5f).toInt())
            val top = max(0, ceil(min(ya, yb) - 0.5f).toInt())
            val bottom = min(h - 1, floor(max(ya, yb) - 0.5f).toInt())
            for (y in top..bottom) for (x in left..right) mask[y * w + x] = 1
            return Selection(w, h, mask)
        }

        fun ellipse(xa: Float, ya: Float, xb: Float, yb: Float, w: Int, h: Int): Selection {
            val mask = ByteArray(w * h)
            val cx = (xa + xb) / 2f; val cy = (ya + yb) / 2f
            val rx = abs(xb - xa) / 2f; val ry = abs(yb - ya) / 2f
            // A radius under half a pixel on either axis yields an empty selection.
            if (rx < 0.5f || ry < 0.5f) return Selection(w, h, mask)
            val left = max(0, floor(cx - rx).toInt()); val right = min(w - 1, ceil(cx + rx).toInt())
            val top = max(0, floor(cy - ry).toInt()); val bottom = min(h - 1, ceil(cy + ry).toInt())
            for (y in top..bottom) {
                val dy = (y + 0.5f - cy) / ry
                for (x in left..right) {
                    val dx = (x + 0.5f - cx) / rx
                    // Offsets are scaled by the radii, so the test is the unit circle: with
                    // rx=ry=2 and the centre at 2,2, pixel 3,3 has dx=dy=0.75, sum 1.125, and
                    // stays out.
                    if (dx * dx + dy * dy <= 1f) mask[y * w + x] = 1
                }
            }
            return Selection(w, h, mask)
        }
    }
}
