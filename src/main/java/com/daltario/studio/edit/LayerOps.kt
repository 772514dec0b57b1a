/*
 * Works on a layer's stroke list: it measures the drawn extent, pushes an Affine into every
 * stroke, and divides strokes by a Selection. Fills are read as run triples (row, left, right) in
 * FillShape.runs, with right exclusive, while freehand strokes are handled point by point.
 * transform hands fills to transformShape, and split hands freehand strokes to splitStroke. Both
 * build new Stroke objects rather than editing their inputs. Fill results always come back with
 * size 0, no eraser flag and opacity 1.
 */
package com.daltario.studio.edit

import com.daltario.studio.canvas.FillMask
import com.daltario.studio.canvas.FillShape
import com.daltario.studio.canvas.Stroke
import com.daltario.studio.canvas.StrokePoint
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object LayerOps {

    /**
     * Bounds `[minX,minY,maxX,maxY]` of a layer's drawn content: fill runs, non-eraser stroke
     * points (padded by 0.6× the stroke size) and the corners of the imported image
     * ([imgW]×[imgH]) mapped through [imgMatrix]. Null if the layer is empty.
     */
    fun contentBounds(strokes: List<Stroke>, imgW: Int, imgH: Int, imgMatrix: FloatArray?): FloatArray? {
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        // The flag is needed because the sentinels alone cannot tell an empty layer from a real
        // one; the method returns null when it was never set.
        var any = false
        fun add(x: Float, y: Float, pad: Float) {
            minX = min(minX, x - pad)
            minY = min(minY, y - pad)
            maxX = max(maxX, x + pad)
            maxY = max(maxY, y + pad)
            any = true
        }
        for (s in strokes) {
            s.fill?.let { fm ->
                val r = fm.shape.runs; val n = fm.shape.runCount
                // Each run adds its top-left corner (left,row) and bottom-right corner
                // (right,row+1), so the bounds cover whole pixels.
                for (q in 0 until n) { add(r[q * 3 + 1].toFloat(), r[q * 3].toFloat(), 0f); add(r[q * 3 + 2].toFloat(), r[q * 3].toFloat() + 1f, 0f) }
            } ?: run {
                if (!s.eraser) {
                    val pad = s.size * 0.6f
                    // Freehand points are padded by 0.6×size, so a stroke of size 10 adds 6 on
                    // every side.
                    for (p in s.points) add(p.x, p.y, pad)
                }
            }
        }
        if (imgMatrix != null && imgW > 0 && imgH > 0) {
            val m = imgMatrix
            // The array is read as a row-major 3×3 [m0 m1 m2; m3 m4 m5], so x' = m0·x + m1·y + m2,
            // which matches Affine's a, c, tx order.
            val ca = Affine(m[0], m[3], m[1], m[4], m[2], m[5])
            for (cc in listOf(0f to 0f, imgW.toFloat() to 0f, imgW.toFloat() to imgH.toFloat(), 0f to imgH.toFloat()))
                add(ca.applyX(cc.first, cc.second), ca.applyY(cc.first, cc.second), 0f)
        }
        return if (any) floatArrayOf(minX, minY, maxX, maxY) else null
    }

    // -------------------------------------------------------------------------
    // TRANSFORM — push a 2-D affine into a layer's stroke data.
    // -------------------------------------------------------------------------

    /**
     * Map the NEW layer's strokes: each stroke point through [t], widths scaled by the geometric
     * mean scale, vector fills resampled into the transformed layer raster ([docW]×[docH]).
     */
    fun transform(strokes: List<Stroke>, t: Affine, docW: Int, docH: Int): List<Stroke> {
        // Widths scale by the square root of |det|. For example, sx=4 and sy=1 give a factor of 2,
        // so a width of 3 becomes 6.
        val sf = t.scaleFactor()
        val out = ArrayList<Stroke>(strokes.size)
        for (s in strokes) {
            val fill = s.fill
            if (fill != null) {
                val shape = transformShape(fill.shape, t, docW, docH)
                if (shape != null)
                    // A fill whose resampled shape is null, because it is non-invertible or fully
                    // off the raster, is dropped from the output.
                    out.add(Stroke(s.color, 0f, false, 1f, FillMask(fill.color, shape, fill.mode)))
            } else {
                val ns = Stroke(s.color, s.size * sf, s.eraser, s.opacity, null,
                    brush = s.brush, seed = s.seed, alphaLock = s.alphaLock, cell = s.cell)
                ns.points.ensureCapacity(s.points.size)
                for (p in s.points)
                    // Only positions move; pressure, tilt and time are copied unchanged.
                    ns.points.add(StrokePoint(t.applyX(p.x, p.y), t.applyY(p.x, p.y),
                        p.pressure, p.tilt, p.time))
                out.add(ns)
            }
        }
        return out
    }

    /**
     * Map a fill shape through [t] by sampling each destination pixel centre through the inverse
     * of [t], bounded to the [docW]×[docH] raster. Null if [t] isn't invertible or nothing is covered.
     */
    fun transformShape(src: FillShape, t: Affine, docW: Int, docH: Int): FillShape? {
        val inv = t.invert() ?: return null
        val runs = src.runs; val n = src.runCount
        // The run scan below assumes runs are grouped by ascending row and ordered by left within
        // each row; both the row index and the binary search depend on this.
        if (n == 0) return null
        var minRow = Int.MAX_VALUE; var maxRow = 0
        var minLeft = Int.MAX_VALUE; var maxRight = 0
        for (q in 0 until n) {
            val b = q * 3
            minRow = minOf(minRow, runs[b]); maxRow = maxOf(maxRow, runs[b])
            minLeft = minOf(minLeft, runs[b + 1]); maxRight = maxOf(maxRight, runs[b + 2])
        }
        // Row → first run index (linear scan done once into a direct row index)
        val rowHi = maxRow + 2
        val rowFirst = IntArray(rowHi + 1) { -1 }
        for (q in 0 until n) {
            val r = runs[q * 3]
            if (rowFirst[r] == -1) rowFirst[r] = q
        }
        // Rows with no runs point at the next occupied row's start.
        rowFirst[rowHi] = n
        var nextStart = n
        for (r in rowHi - 1 downTo 0) {
            if (rowFirst[r] == -1) rowFirst[r] = nextStart else nextStart = rowFirst[r]
        }
        // Binary search of the source row's runs for column sx.
        fun inSource(sx: Int, sy: Int): Boolean {
            // Sampled rows outside the source rows count as not covered, which also guards the
            // rowFirst lookups.
            if (sy !in 0..maxRow) return false
            var lo = rowFirst[sy]; var hi = rowFirst[sy + 1] - 1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val b = mid * 3
                if (sx < runs[b + 1]) hi = mid - 1
                else if (sx < runs[b + 2]) return true
                else lo = mid + 1
            }
            return false
        }
        // The four corners of the source bounding box are pushed through t to get the destination
        // box.
        val corners = listOf(minLeft.toFloat(), maxRight.toFloat()).flatMap { x ->
            listOf(x to minRow.toFloat(), x to (maxRow + 1f))
        }
        var dMinX = Float.MAX_VALUE; var dMinY = Float.MAX_VALUE
        var dMaxX = -Float.MAX_VALUE; var dMaxY = -Float.MAX_VALUE
        for ((cx, cy) in corners) {
            val dx = t.applyX(cx, cy); val dy = t.applyY(cx, cy)
            dMinX = min(dMinX, dx); dMinY = min(dMinY, dy)
            dMaxX = max(dMaxX, dx); dMaxY = max(dMaxY, dy)
        }
        // The destination box is clipped to the document raster; a box lying wholly off-canvas
        // ends up with x1 < x0 or y1 < y0.
        val x0 = max(0, floor(dMinX).toInt()); val x1 = min(docW - 1, ceil(dMaxX).toInt())
        val y0 = max(0, floor(dMinY).toInt()); val y1 = min(docH - 1, ceil(dMaxY).toInt())
        if (x1 < x0 || y1 < y0) return null
        // destination → source must land in the source region for the pixel to be filled
        val out = IntList()
        for (dy in y0..y1) {
            var dx = x0
            while (dx <= x1) {
                // Each destination pixel centre is pulled back through inv and floored to a source
                // pixel. A pixel is filled only if that source pixel lies in a run.
                if (inSource(floor(inv.applyX(dx + 0.5f, dy + 0.5f)).toInt(), floor(inv.applyY(dx + 0.5f, dy + 0.5f)).toInt())) {
                    val s0 = dx; dx++
                    while (dx <= x1 && inSource(floor(inv.applyX(dx + 0.5f, dy + 0.5f)).toInt(), floor(inv.applyY(dx + 0.5f, dy + 0.5f)).toInt())) dx++
                    out.add(dy); out.add(s0); out.add(dx)
                } else dx++
            }
        }
        if (out.n == 0) return null
        // The result is trimmed to the used length, since the buffer usually has spare capacity.
        return FillShape(out.a.copyOf(out.n), out.n / 3)
    }

    // -------------------------------------------------------------------------
    // SPLIT — partition strokes on a region selection (inside / outside).
    // -------------------------------------------------------------------------

    /** Bucket [strokes] into (inside, outside) by [sel]. Freehand strokes split at the crossing
     *  midpoint; vector fills split per run. Freehand segments keep the stroke's eraser flag and opacity. */
    fun split(strokes: List<Stroke>, sel: Selection): Pair<List<Stroke>, List<Stroke>> {
        val inside = ArrayList<Stroke>(); val outside = ArrayList<Stroke>()
        for (s in strokes) {
            val fill = s.fill
            if (fill != null) {
                val insideRuns = IntList(); val outsideRuns = IntList()
                val r = fill.shape.runs; val n = fill.shape.runCount
                for (q in 0 until n) {
                    var x = r[q * 3 + 1]; val end = r[q * 3 + 2]; val row = r[q * 3]
                    while (x < end) {
                        // Each run is cut into maximal pieces of uniform membership. For example,
                        // run [0,10) with columns 3–5 selected gives outside [0,3), inside [3,6)
                        // and outside [6,10).
                        val ins = sel.contains(x, row); var e = x
                        while (e < end && sel.contains(e, row) == ins) e++
                        val dst = if (ins) insideRuns else outsideRuns          // [x,e) uniform
                        dst.add(row); dst.add(x); dst.add(e)
                        x = e
                    }
                }
                // Each side keeps the fill's colour and mode; a side that received no pieces adds
                // no stroke.
                if (insideRuns.n > 0) inside.add(Stroke(s.color, 0f, false, 1f, FillMask(fill.color, FillShape(insideRuns.a.copyOf(insideRuns.n), insideRuns.n / 3), fill.mode)))
                if (outsideRuns.n > 0) outside.add(Stroke(s.color, 0f, false, 1f, FillMask(fill.color, FillShape(outsideRuns.a.copyOf(outsideRuns.n), outsideRuns.n / 3), fill.mode)))
            } else splitStroke(s, sel, inside, outside)
        }
        return inside to outside
    }

    private fun splitStroke(s: Stroke, sel: Selection, inside: MutableList<Stroke>, outside: MutableList<Stroke>) {
        val pts = s.points
        if (pts.isEmpty()) return
        // Membership is tested per point on the pixel holding it, so a segment that crosses a thin
        // selection between two samples is not split.
        var curIn = pts[0].inside(sel)
        var seg = emptyCopy(s); seg.points.add(pts[0])
        for (i in 1 until pts.size) {
            val p = pts[i]; val inNow = p.inside(sel)
            if (inNow == curIn) { seg.points.add(p); continue }
            val a = pts[i - 1]
            // At a crossing, the midpoint is added to both pieces so they meet without a gap.
            // Pressure is averaged, while tilt and time come from the earlier point.
            val b = StrokePoint((a.x + p.x) / 2f, (a.y + p.y) / 2f, (a.pressure + p.pressure) / 2f, a.tilt, a.time)
            seg.points.add(b)
            (if (curIn) inside else outside).add(seg)
            // Because of this, every piece emitted after a crossing has at least two points; only
            // a one-point stroke yields a single-point piece.
            seg = emptyCopy(s); seg.points.add(b); seg.points.add(p)
            curIn = inNow
        }
        (if (curIn) inside else outside).add(seg)
    }

    private fun StrokePoint.inside(sel: Selection) = sel.contains(floor(x).toInt(), floor(y).toInt())

    /**
     * Copies every style field except the points and sets fill to null, so split pieces keep the
     * source's size, eraser flag, opacity and brush settings.
     */
    private fun emptyCopy(s: Stroke) = Stroke(s.color, s.size, s.eraser, s.opacity, null,
        brush = s.brush, seed = s.seed, alphaLock = s.alphaLock, cell = s.cell)

    private class IntList {
        // The list starts with space for 256 triples and doubles its capacity when full.
        var a = IntArray(768); var n = 0
        fun add(v: Int) { if (n == a.size) a = a.copyOf(n * 2); a[n++] = v }
    }
}
