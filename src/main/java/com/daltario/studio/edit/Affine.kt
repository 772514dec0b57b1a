/*
 * Holds a 2-D affine map as six coefficients and lets callers build, compose and invert such maps.
 * The companion's factories keep a chosen pivot point fixed. Maps are chained with then, which
 * applies the receiver first.
 */
package com.daltario.studio.edit

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 2-D affine transform: x' = a·x + c·y + tx ;  y' = b·x + d·y + ty.
 */
class Affine(val a: Float, val b: Float, val c: Float,
             val d: Float,  val tx: Float, val ty: Float) {

    fun applyX(x: Float, y: Float) = a * x + c * y + tx
    fun applyY(x: Float, y: Float) = b * x + d * y + ty
    fun apply(p: FloatArray) = floatArrayOf(applyX(p[0], p[1]), applyY(p[0], p[1]))

    /** This transform applied first, then [o]  ==  point→o(this(point)). */
    fun then(o: Affine) = Affine(
        o.a * a + o.c * b, a * o.b + b * o.d,
        o.a * c + o.c * d, o.b * c + o.d * d,
        o.a * tx + o.c * ty + o.tx,  o.b * tx + o.d * ty + o.ty,
    )

    /**
     * Zero means the map flattens the plane; a negative value means it mirrors.
     */
    fun det(): Float = a * d - b * c
    /** Geometric-mean |scale| — for scaling stroke widths under a rigid/scale transform. */
    fun scaleFactor(): Float = sqrt(abs(det()))

    /** Inverse, or null if non-invertible (det ≈ 0). */
    fun invert(): Affine? {
        val determinant = det()
        if (abs(determinant) < 1e-9f) return null
        // The 2×2 inverse is [d,−c;−b,a]/det, and the offsets are the old translation run back
        // through it. For example, translate(3,4) gives det 1 and offsets −3, −4.
        val ia = d / determinant;  val ib = -b / determinant
        val ic = -c / determinant; val id = a / determinant
        return Affine(ia, ib, ic, id,
            -(ia * tx + ic * ty),
            -(ib * tx + id * ty))
    }

    fun isIdentity(eps: Float = 1e-4f): Boolean = abs(a - 1f) < eps &&
        abs(d - 1f) < eps && abs(b) < eps &&
        abs(c) < eps && abs(tx) < eps && abs(ty) < eps

    companion object {
        val IDENTITY = Affine(1f, 0f, 0f, 1f, 0f, 0f)
        fun translate(dx: Float, dy: Float) = Affine(1f, 0f, 0f, 1f, dx, dy)
        /**
         * The offsets keep the pivot in place: px=10 and sx=2 give tx=−10, and 2·10−10=10.
         */
        fun scaleAbout(px: Float, py: Float, sx: Float, sy: Float) =
            Affine(sx, 0f, 0f, sy, px - sx * px, py - sy * py)
        fun rotateAbout(px: Float, py: Float, rad: Float): Affine {
            val c = cos(rad); val s = sin(rad)
            // With rad=π/2 about the origin, (1,0) maps to (0,1).
            return Affine(c, s, -s, c, px - (c * px - s * py), py - (s * px + c * py))
        }
        /**
         * Scale by [s] along the unit direction ([ux],[uy]), keeping ([ax],[ay]) fixed.
         */
        fun scaleAlong(ax: Float, ay: Float, ux: Float, uy: Float, s: Float): Affine {
            // The matrix is I + k·u·uᵀ, which stretches the component along u by s and leaves the
            // perpendicular one alone. For example, u=(1,0) and s=2 give m00=2, m01=0, m11=1; this
            // only holds when u is unit length.
            val k = s - 1f
            val m00 = 1f + k * ux * ux; val m01 = k * ux * uy
            val m11 = 1f + k * uy * uy
            return Affine(m00, m01, m01, m11,
                (ax - (m00 * ax + m01 * ay)),
                (ay - (m01 * ax + m11 * ay)))
        }
    }
}
