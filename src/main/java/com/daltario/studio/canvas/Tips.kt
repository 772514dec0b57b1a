package com.daltario.studio.canvas

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.Random

/**
 * Procedural alpha-tip families. Every tip is baked at runtime into a
 * 128×128 ALPHA_8 Bitmap.
 *
 * Determinism: grain/bristles/splatter are seeded, so the same seeds always
 * bake the byte-identical bitmap.
 */
object Tips {
    /** Shared resolution of every bitmap tip. */
    private const val N = 128

    /** Bakes an N×N f(x, y, d) field (d = 0 at the tip's centre, 1 at its
     *  rim) into an ALPHA_8 bitmap — the single encoding path so every
     *  family below agrees on the 0..255 alpha convention and clamp. */
    private fun make(size: Int = N, f: (x: Int, y: Int, d: Float) -> Float): Bitmap {
        val a = ByteArray(size * size)
        // For 128 pixels c = 63.5, so d is 1 at the middle of each edge and about 1.41 in the
        // corners.
        val c = (size - 1) / 2f
        for (y in 0 until size) for (x in 0 until size) {
            val d = kotlin.math.hypot((x - c) / c, (y - c) / c)
            // Clamped before scaling so alpha stays within 0..255. 255 becomes byte -1, which has
            // the same 0xFF bits.
            a[y * size + x] = (f(x, y, d).coerceIn(0f, 1f) * 255f).toInt().toByte()
        }
        return Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8)
            .apply { copyPixelsFromBuffer(ByteBuffer.wrap(a)) }
    }

    /** Fades a tip to zero towards its rim (d = 1); `soft` is the width of
     *  the fade inside the rim. */
    private fun rim(d: Float, soft: Float = 0.1f): Float = ((1f - d) / soft).coerceIn(0f, 1f)
    private fun smooth(t: Float): Float {
        val v = t.coerceIn(0f, 1f)
        // Smoothstep on the clamped input, e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
        return v * v * (3f - 2f * v)
    }

    // ── the five mathematical families ────────────────────────────

    /** softRound(h): full alpha 1.0 out to radius h, then a smoothstep
     *  (t²(3−2t)) fall-off to 0 at the rim. */
    fun softRound(h: Float): Bitmap = make { _, _, d -> when {
            // Checked first so the rim is 0 even when h ≥ 1. The fall-off branch only runs when h
            // < d < 1, so 1 − h is never 0.
            d >= 1f -> 0f
            d <= h -> 1f
            else -> smooth((1f - d) / (1f - h))
        } }

    /** square(): constant alpha inside a square inset 4 pixels from each
     *  edge of the bake, 0 outside. */
    fun square(): Bitmap = make { x, y, _ ->
            if (x >= 4 && y >= 4 && x < N - 4 && y < N - 4) 1f else 0f
        }

    /** grain(seed, cells, threshold, soft): random values on a cells+1
     *  coarse grid, smoothly blended between nodes, mapped through
     *  smoothstep((noise − threshold) / soft + 0.5) — threshold sits at the
     *  middle of the transition band, soft scales the band's width. */
    fun grain(seed: Int, cells: Int, threshold: Number, soft: Number = 0.18): Bitmap {
        val t = threshold.toFloat()
        val s = soft.toFloat()
        val rnd = Random(seed.toLong())
        val grid = Array(cells + 1) { FloatArray(cells + 1) { rnd.nextFloat() } }
        return make { x, y, d ->
            val fx = x / (N - 1f) * cells
            val fy = y / (N - 1f) * cells
            // On the last pixel fx equals cells. The clamp keeps x0 + 1 inside the grid, with tx
            // then 1.
            val x0 = fx.toInt().coerceAtMost(cells - 1)
            val y0 = fy.toInt().coerceAtMost(cells - 1)
            val tx = smooth(fx - x0)
            val ty = smooth(fy - y0)
            val n = (grid[y0][x0] * (1f - tx) + grid[y0][x0 + 1] * tx) * (1f - ty) +
                (grid[y0 + 1][x0] * (1f - tx) + grid[y0 + 1][x0 + 1] * tx) * ty
            // Noise equal to the threshold maps to alpha 0.5.
            smooth((n - t) / s + 0.5f) * rim(d)
        }
    }

    /** bristles(seed, count, gaps): 'count' strand rows stacked along the
     *  vertical axis, each with its own random alpha; with chance `gaps` a
     *  strand is zeroed outright. */
    fun bristles(seed: Int, count: Int, gaps: Float = 0.2f): Bitmap {
        val rnd = Random(seed.toLong())
        // A gap strand draws one random number and a kept strand draws two, so changing gaps
        // changes every later strand.
        val strand = FloatArray(count) { if (rnd.nextFloat() < gaps) 0f else 0.4f + rnd.nextFloat() * 0.6f }
        // Integer division gives each strand an equal band of rows, e.g. 8 strands get 16 rows
        // each.
        return make { _, y, d -> val i = (y * count / N).coerceAtMost(count - 1); strand[i] * rim(d, 0.14f) }
    }

    /** splatter(seed, blobs): randomly placed smooth circular specks with
     *  radii 0.05-0.25 and a short edge ramp. Every blob lies well inside
     *  the tip, so no extra rim fade is applied. */
    fun splatter(seed: Int, blobs: Int = 9): Bitmap {
        val rnd = Random(seed.toLong())
        val bx = FloatArray(blobs)
        val by = FloatArray(blobs)
        val br = FloatArray(blobs)
        for (i in 0 until blobs) {
            // 6.2832 is about 2π. Centres lie within 0.65 and radii are at most 0.25, so blobs
            // reach at most 0.9.
            val ang = rnd.nextFloat() * 6.2832f
            val dist = rnd.nextFloat() * 0.65f
            bx[i] = kotlin.math.cos(ang) * dist
            by[i] = kotlin.math.sin(ang) * dist
            br[i] = 0.05f + rnd.nextFloat() * 0.2f
        }
        return make { x, y, _ ->
            val nx = (x - (N - 1) / 2f) / ((N - 1) / 2f)
            val ny = (y - (N - 1) / 2f) / ((N - 1) / 2f)
            var a = 0f
            for (i in 0 until blobs) {
                // Alpha is 1 within br − 0.05 of a centre and 0 from br on. Taking the max keeps
                // overlapping blobs from adding up.
                a = maxOf(a, smooth((br[i] - kotlin.math.hypot(nx - bx[i], ny - by[i])) / 0.05f))
            }
            a
        }
    }
}
