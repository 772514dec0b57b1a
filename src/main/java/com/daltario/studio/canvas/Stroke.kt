/*
 * Holds a stroke's paint settings and growing point list, and tests whether the stroke could touch
 * a rectangle through a padded bounding box cached by point count.
 */
package com.daltario.studio.canvas

import android.graphics.RectF

/** A stroke and the points it has accumulated. */
class Stroke(
    val color: Int,
    val size: Float,
    val eraser: Boolean,
    val opacity: Float = 1f,
    val fill: FillMask? = null,
    val brush: Brush = Brush.ROUND,
    val seed: Int = 0,
    val alphaLock: Boolean = false,
    val cell: Int = 0,
) {
    val points = ArrayList<StrokePoint>()

    /** [n, minX, minY, maxX, maxY] inflated by size — rebuilt lazily whenever
     *  the point count changes. */
    @Volatile private var box: FloatArray? = null

    fun intersects(r: RectF): Boolean {
        val n = points.size
        if (n == 0) return false
        var cached = box
        // The box is rebuilt only when none exists yet or the point count differs from the count
        // stored in slot 0.
        if (cached == null || cached[0] != n.toFloat()) {
            var minX = Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            for (i in 0 until n) {
                val p = points[i]
                if (p.x < minX) minX = p.x
                if (p.x > maxX) maxX = p.x
                if (p.y < minY) minY = p.y
                if (p.y > maxY) maxY = p.y
            }
            // For size 10 the box grows by 48 on each side.
            val pad = size * 4f + 8f
            cached = floatArrayOf(n.toFloat(), minX - pad, minY - pad, maxX + pad, maxY + pad)
            box = cached
        }
        // Overlap is tested on both axes, and shared edges count as touching.
        return cached[1] <= r.right && cached[3] >= r.left &&
            cached[2] <= r.bottom && cached[4] >= r.top
    }
}
