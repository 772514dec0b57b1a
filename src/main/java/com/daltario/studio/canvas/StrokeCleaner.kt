package com.daltario.studio.canvas

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Turns a wobbly hand-drawn line into a cleaner one. Three passes:
 *
 *  1. RESAMPLE by arc length at an interval derived from the jitter
 *     tolerance, so tremor below it stops mattering.
 *  2. CORNER DETECTION — sharp turns split the line into stretches.
 *  3. SMOOTHING — a Gaussian filter applied within each stretch, so nothing
 *     bleeds across a corner. Pressure is smoothed with the same kernel.
 *
 * The stroke is edited in place.
 */
object StrokeCleaner {

    /**
     * @param pts     the stroke, canvas px (rewritten in place)
     * @param amount  0 = gentle, 1 = aggressive (more noise forgiven, fewer
     *                points kept)
     * @param zoom    current viewport scale — tolerance converts to canvas px
     * @return true when the stroke actually changed
     */
    fun clean(pts: ArrayList<StrokePoint>, amount: Float, zoom: Float): Boolean {
        val n0 = pts.size
        // Fewer than four points are left untouched and reported as unchanged.
        if (n0 < 4) return false
        val a = amount.coerceIn(0f, 1f)
        // Amount 0 at zoom 1 forgives 1.5 px; amount 1 at zoom 2 forgives 8.75 px.
        val tol = (1.5f + 16f * a) / zoom // jitter forgiveness, canvas px

        // Total path length; a line shorter than a couple of tolerances has
        // nothing to clean.
        var total = 0f
        for (i in 1 until n0) {
            total += hypot((pts[i].x - pts[i - 1].x).toDouble(),
                (pts[i].y - pts[i - 1].y).toDouble()).toFloat()
        }
        if (total < tol * 2f) return false

        // ---- 1. resample by arc length ------------------------------------
        val step = max(max(tol / 3f, 0.5f), total / 4000f)
        val n = max(2, kotlin.math.ceil(total / step).toInt() + 1)
        // Too few samples leave no room for corners or smoothing.
        if (n < 5) return false
        val x = FloatArray(n)
        val y = FloatArray(n)
        val pr = FloatArray(n)
        run {
            var acc = 0f
            var seg = 1
            var segLen = hypot((pts[1].x - pts[0].x).toDouble(),
                (pts[1].y - pts[0].y).toDouble()).toFloat()
            for (k in 0 until n) {
                // The last sample is pinned to the full length so float rounding never drops the
                // original end point.
                val target = if (k == n - 1) total else min(k * step, total)
                // Targets only increase, so the segment cursor moves forward once over the whole
                // stroke.
                while (seg < n0 - 1 && target > acc + segLen) {
                    acc += segLen
                    seg++
                    segLen = hypot((pts[seg].x - pts[seg - 1].x).toDouble(),
                        (pts[seg].y - pts[seg - 1].y).toDouble()).toFloat()
                }
                // A zero-length segment yields its start point instead of dividing by zero.
                val t = if (segLen <= 0f) 0f else ((target - acc) / segLen).coerceIn(0f, 1f)
                val p0 = pts[seg - 1]
                val p1 = pts[seg]
                x[k] = p0.x + (p1.x - p0.x) * t
                y[k] = p0.y + (p1.y - p0.y) * t
                pr[k] = p0.pressure + (p1.pressure - p0.pressure) * t
            }
        }

        // ---- 2. corner detection (turn angle at k, with a wider stride so
        //         single-point noise bumps don't read as corners) -----------
        val kc = max(2, (tol * 1.5f / step).roundToInt())
        val turn = FloatArray(n)
        for (k in kc until n - kc) {
            val ax = x[k] - x[k - kc]
            val ay = y[k] - y[k - kc]
            val bx = x[k + kc] - x[k]
            val by = y[k + kc] - y[k]
            val la = hypot(ax.toDouble(), ay.toDouble()).toFloat()
            // This is the product of both lengths; the clamp below keeps float drift from pushing
            // acos outside its domain.
            val lenProd = hypot(bx.toDouble(), by.toDouble()).toFloat() * la
            if (lenProd > 0f) turn[k] = Math.toDegrees(
                Math.acos(((ax * bx + ay * by) / lenProd).coerceIn(-1f, 1f).toDouble())
            ).toFloat()
        }
        // Corner vertices (local maxima above the threshold), sorted by index.
        val corners = ArrayList<Int>()
        // Both ends are always corners, so the stretches cover the whole line.
        corners.add(0)
        var k = kc
        while (k < n - kc) {
            if (turn[k] > 60f) {
                // strongest turn within the next kc samples
                var best = k
                // Keeps the search inside the range where turn angles were computed.
                val lim = min(k + kc, n - kc - 1)
                var j = k
                while (j <= lim) { if (turn[j] > turn[best]) best = j; j++ }
                corners.add(best)
                // Skipping a stride after a corner turns one bend into exactly one corner.
                k = best + kc
            } else k++
        }
        corners.add(n - 1)

        // ---- 3. Gaussian smoothing per stretch between corners ------------
        val fx = FloatArray(n)
        val fy = FloatArray(n)
        val sigma = max(tol / step, 0.6f)
        // sigma is in samples; tol/step = 3 gives r = 8.
        val r = kotlin.math.ceil(2.5f * sigma).toInt().coerceAtLeast(1)
        val kernel = FloatArray(r + 1) { d ->
            kotlin.math.exp((-(d * d) / (sigma * 2f * sigma)).toDouble()).toFloat()
        }
        for (c in 0 until corners.size - 1) {
            val s0 = corners[c]
            val s1 = corners[c + 1]
            val span = s1 - s0
            // A stretch with no interior samples is copied unchanged.
            if (span < 2) {
                for (p in s0..s1) { fx[p] = x[p]; fy[p] = y[p] }
                continue
            }
            for (p in s0..s1) {
                // Corner vertices stay where they are.
                if (p == s0 || p == s1) {
                    fx[p] = x[p]; fy[p] = y[p]; continue
                }
                var sx = x[p] * kernel[0]
                var sy = y[p] * kernel[0]
                var wsum = kernel[0]
                for (d in 1..r) {
                    val w = kernel[d]
                    // Samples beyond an end of the stretch are mirrored
                    // through that end point, so the line keeps heading the
                    // same way instead of pulling toward the corner.
                    val ahead = p + d
                    if (ahead <= s1) {
                        sx += x[ahead] * w; sy += y[ahead] * w
                    } else {
                        // Index 2·s1 − ahead, clamped to the stretch; the sample is then reflected
                        // through the end point.
                        var m = s1 - (ahead - s1)
                        if (m < s0) m = s0
                        sx += (x[s1] * 2f - x[m]) * w; sy += (y[s1] * 2f - y[m]) * w
                    }
                    val behind = p - d
                    if (behind >= s0) {
                        sx += x[behind] * w; sy += y[behind] * w
                    } else {
                        var m = s0 - behind + s0
                        if (m > s1) m = s1
                        sx += (x[s0] * 2f - x[m]) * w; sy += (y[s0] * 2f - y[m]) * w
                    }
                    // Both sides always contribute, so every tap is weighted twice.
                    wsum += w * 2f
                }
                fx[p] = sx / wsum; fy[p] = sy / wsum
            }
        }
        // Pressure: same kernel over the whole stroke, clamped at its ends.
        val fp = FloatArray(n)
        for (p in 0 until n) {
            var ps = pr[p] * kernel[0]; var ws = kernel[0]
            for (d in 1..r) {
                ps += kernel[d] * (pr[min(p + d, n - 1)] + pr[max(p - d, 0)])
                ws += kernel[d] * 2f
            }
            fp[p] = ps / ws
        }

        // ---- write back, interpolating time across the original span ------
        val t0 = pts[0].time
        val t1 = pts[n0 - 1].time
        // The first point's tilt is applied to every new point.
        val tilt = pts[0].tilt
        pts.clear()
        for (q in 0 until n) {
            // Pressure stays within 0..1; time is spread evenly from the first to the last
            // original time.
            pts.add(StrokePoint(fx[q], fy[q], fp[q].coerceIn(0f, 1f), tilt,
                t0 + ((t1 - t0) * (q.toFloat() / (n - 1))).toLong()))
        }
        return true
    }
}
