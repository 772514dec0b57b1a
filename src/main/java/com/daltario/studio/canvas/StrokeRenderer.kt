package com.daltario.studio.canvas

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

/**
 * Rendu des traits (tampons, union de Path, pixel art) et des aplats.
 * Les objets de dessin sont réutilisés par thread via des ThreadLocal.
 */
object StrokeRenderer {

    /**
     * Paint, Matrix and Path objects are mutable and shared by this object, so each thread gets
     * its own.
     */
    private val paintTL = ThreadLocal.withInitial<Paint> {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    }
    /** Paint de calque pour le verrou d'alpha (SRC_ATOP). */
    private val layerPaintTL = ThreadLocal.withInitial<Paint> { Paint() }
    private val matrixTL = ThreadLocal.withInitial<Matrix> { Matrix() }
    // Modes PorterDuff partagés.
    private val eraseMode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    private val dstOverMode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
    private val srcAtopMode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    /** Adoucit les angles des aplats. */
    private val smoothCorners = CornerPathEffect(1.2f)

    // Paint sans anticrénelage pour l'outil pixel.
    private val pixPaintTL = ThreadLocal.withInitial<Paint> {
        Paint().apply { isAntiAlias = false; isFilterBitmap = false; style = Paint.Style.FILL }
    }

    // Paths réutilisés par le rendu en union.
    private val unionOutTL = ThreadLocal.withInitial<Path> { Path() }    // union finale du trait
    private val unionRunTL = ThreadLocal.withInitial<Path> { Path() }    // run courant (centre)
    private val strokePaintTL = ThreadLocal.withInitial<Paint> {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
    }
    private val tmpOutTL = ThreadLocal.withInitial<Path> { Path() }

    private fun paint(): Paint = paintTL.get()

    /** Diamètre (px) d'un point selon la pression : courbe [Brush.sizeGamma], plancher [Brush.sizeMin]. */
    fun diameter(base: Float, pressure: Float, b: Brush): Float {
        // Example: gamma 2, pressure 0.5 gives a curve of 0.25. With sizeMin 0.2 the result is
        // base * (0.2 + 0.8 * 0.25) = 0.4 * base.
        val curve = pressure.coerceIn(0f, 1f).pow(b.sizeGamma)
        return base * (b.sizeMin + (1f - b.sizeMin) * curve)
    }

    /** Valeur pseudo-aléatoire déterministe dans [0, 1) pour un point et un canal. */
    private fun rnd(seed: Int, ix: Int, iy: Int, channel: Int): Float {
        var h = seed * -1640531535 + ix * 668265263 + iy * 374761393 + channel * 1274126177
        h = h xor (h ushr 13); h *= 1274126177; h = h xor (h ushr 16)
        // Keeps 24 bits and divides by 2^24, so the result is in [0, 1).
        return (h and 0xFFFFFF) / 16777216f
    }

    /** Opacité effective d'un point : flux atténué selon la pression
     *  (flowPressure 0 = opacité constante). */
    private fun flowAlpha(b: Brush, pressure: Float): Float =
        (b.flow * (1f - b.flowPressure * (1f - pressure.coerceIn(0f, 1f)))).coerceIn(0f, 1f)

    private fun setup(paint: Paint, s: Stroke, lockDirect: Boolean) {
        paint.pathEffect = null
        if (s.eraser) {
            paint.xfermode = eraseMode
            paint.color = Color.BLACK
        } else if (lockDirect && s.alphaLock) {
            // Verrou d'alpha : ne peint que là où des pixels existent déjà (SRC_ATOP).
            paint.xfermode = srcAtopMode
            paint.color = s.color
        } else {
            paint.xfermode = null
            paint.color = s.color
        }
    }

    /** Zone couverte par le trait (marge pour taille, halo et dispersion), limitée à [bounds]. */
    private fun strokeBounds(s: Stroke, bounds: RectF): RectF? {
        val pts = s.points
        if (pts.isEmpty()) return null
        var maxX = -Float.MAX_VALUE
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        for (pt in pts) {
            if (pt.x < minX) minX = pt.x
            if (pt.x > maxX) maxX = pt.x
            if (pt.y < minY) minY = pt.y
            if (pt.y > maxY) maxY = pt.y
        }
        val b = s.brush
        // Example with size 20, no glow, no scatter and cell 0: 20 * 0.5 * 1.15 + 6 = 17.5 px.
        val pad = s.size * 0.5f * max(1f, b.glow) * (b.scatter * 2f + 1f) * 1.15f + 6f + s.cell * 2f
        val r = RectF(minX - pad, minY - pad, maxX + pad, maxY + pad)
        // intersect shrinks r in place and returns false when r lies outside bounds.
        return if (r.intersect(bounds)) r else null
    }

    fun elementBounds(s: Stroke, bounds: RectF): RectF? {
        val fill = s.fill
        if (fill != null) {
            val r = RectF()
            fill.shape.path.computeBounds(r, true)
            // Grows the box by 3 px on each side to cover antialiasing and the corner path effect.
            r.inset(-3f, -3f)
            return if (r.intersect(bounds)) r else null
        }
        return strokeBounds(s, bounds)
    }

    /** Dessine un élément : aplat, trait à verrou d'alpha, trait semi-transparent (calque) ou trait direct. */
    fun drawElement(c: Canvas, s: Stroke, bounds: RectF) {
        val fill = s.fill
        if (fill != null) {
            val p = paint()
            p.color = fill.color
            p.xfermode = when (fill.mode) {
                FillMode.UNDER -> dstOverMode
                FillMode.ATOP -> srcAtopMode
                FillMode.OVER -> null
            }
            p.pathEffect = smoothCorners
            c.drawPath(fill.shape.path, p)
            p.pathEffect = null
            // The shared paint is reset so later users of paint() start without the fill's
            // effects.
            p.xfermode = null
            return
        }
        if (s.alphaLock && !s.eraser) {
            val lp = layerPaintTL.get()
            lp.xfermode = srcAtopMode
            lp.alpha = (s.opacity * 255f).toInt().coerceIn(0, 255)
            val r = strokeBounds(s, bounds) ?: return
            // The stroke is built in an offscreen layer, then composited once with SRC_ATOP and
            // the stroke opacity. Overlapping stamps therefore don't darken each other, and paint
            // lands only where pixels already exist. drawFull runs with lockDirect false, so
            // stamps inside the layer draw normally.
            val save = c.saveLayer(r, lp)
            drawFull(c, s)
            c.restoreToCount(save)
            lp.xfermode = null
        } else {
            // `!(opacity < 1f)` also catches NaN, so full or NaN opacity draws straight to the
            // canvas. The eraser always draws directly because its DST_OUT stamps would only clear
            // pixels inside a layer.
            if (!(s.opacity < 1f) || s.eraser) { drawFull(c, s); return }
            val r = strokeBounds(s, bounds) ?: return
            val save = c.saveLayerAlpha(r, (s.opacity * 255f).toInt().coerceIn(0, 255))
            drawFull(c, s)
            c.restoreToCount(save)
        }
    }

    /**
     * Dessine un tampon : un cercle si le pinceau n'a pas de pointe, sinon la bitmap de
     * pointe mise à l'échelle de [dia], aplatie par [Brush.roundness] et tournée de [angle].
     * Le caller a déjà positionné `p.color`.
     */
    private fun stamp(
        canvas: Canvas, p: Paint, b: Brush,
        x: Float, y: Float, dia: Float, angle: Float, alpha: Float,
    ) {
        // Setting alpha replaces the alpha of the colour set by the caller, so the flow alpha wins
        // over the colour's own alpha.
        p.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
        val tip = b.stampTip
        if (tip == null) { canvas.drawCircle(x, y, dia / 2f, p); return }
        val w = tip.width.toFloat()
        val h = tip.height.toFloat()
        val scale = dia / max(w, h)
        val m = matrixTL.get().apply { reset() }
        // Order matters: centre the tip on the origin, scale with Y flattened by roundness, rotate
        // about that centre, then move to (x, y). Example: a 64x32 tip with dia 16 gives scale
        // 0.25.
        m.postTranslate(-w / 2f, -h / 2f)
        m.postScale(scale, b.roundness * scale)
        if (angle != 0f) m.postRotate(angle)
        m.postTranslate(x, y)
        p.isFilterBitmap = true
        canvas.drawBitmap(tip, m, p)
    }

    /**
     * Halo : deux tampons élargis posés sous le trait (DST_OVER) à la couleur du trait,
     * puis, si [Brush.glowCore] > 0, un cœur à la couleur du trait et un centre éclairci
     * vers le blanc.
     */
    // Le halo n'est peint qu'une stamp sur [stride] (k = index de la stamp), avec un
    // alpha multiplié d'autant.
    private fun glowStamp(
        canvas: Canvas, p: Paint, s: Stroke, b: Brush,
        x: Float, y: Float, dia: Float, ang: Float, alpha: Float, stride: Int, k: Int,
    ) {
        val color = p.color
        if (k % stride == 0) {
            val ks = stride.toFloat()
            // DST_OVER places the halo beneath what is already painted, so it never covers the
            // stroke.
            p.xfermode = dstOverMode
            p.color = s.color
            // Only every stride-th stamp gets a halo, so its alpha is multiplied by the stride to
            // keep the same build-up, capped at 1.
            stamp(canvas, p, b, x, y, dia * b.glow, ang, (0.03f * alpha * ks).coerceAtMost(1f))
            stamp(canvas, p, b, x, y, b.glow * dia * 0.55f, ang, (0.06f * alpha * ks).coerceAtMost(1f))
            p.xfermode = null
        }
        if (b.glowCore > 0f) {
            p.color = s.color
            stamp(canvas, p, b, x, y, dia * b.glowCore, ang, alpha)
            val c = s.color
            // Each channel is moved 80% toward white. Example: 100 + (155 * 0.8).toInt() = 224.
            val rr = (c shr 16) and 0xFF; val gg = (c shr 8) and 0xFF; val bb = c and 0xFF
            p.color = Color.rgb(
                rr + ((255 - rr) * 0.8f).toInt(), gg + ((255 - gg) * 0.8f).toInt(), bb + ((255 - bb) * 0.8f).toInt(),
            )
            stamp(canvas, p, b, x, y, b.glowCore * dia * 0.45f, ang, alpha * 0.95f)
        }
        // The caller's colour is restored because the same Paint is reused for the next stamp.
        p.color = color
    }

    /** Point d'entrée commun à tous les tampons (halo sauf effaceur et verrou d'alpha). [stride]
     *  et [k] ne servent qu'au halo (cf. glowStamp). */
    private fun stampS(
        canvas: Canvas, p: Paint, s: Stroke, b: Brush,
        x: Float, y: Float, dia: Float, ang: Float, alpha: Float,
        stride: Int = 1, k: Int = 0,
    ) {
        // Eraser and alpha-lock strokes get no halo, since DST_OVER would paint outside the
        // existing pixels.
        if (b.glow > 0f && !s.eraser && !s.alphaLock) glowStamp(canvas, p, s, b, x, y, dia, ang, alpha, stride, k)
        else stamp(canvas, p, b, x, y, dia, ang, alpha)
    }

    // ── Pixel art ────────────────────────────────────────────────────────────
    // Blocs carrés alignés sur la grille floor(x/cell) ; le côté (en cellules) suit
    // le diamètre selon la pression.
    private fun pixCells(s: Stroke, pressure: Float): Int =
        max(1, Math.round(diameter(s.size, pressure, s.brush) / s.cell))

    private fun pixBlock(canvas: Canvas, p: Paint, cell: Float, cx: Int, cy: Int, n: Int) {
        // The block is centred on the cell. n=3 covers cx-1..cx+1. n=4 covers cx-1..cx+2, so even
        // sizes extend one cell right and down.
        val half = (n - 1) / 2
        val l = (cx - half) * cell
        val t = (cy - half) * cell
        val size = n * cell
        canvas.drawRect(l, t, l + size, t + size, p)
    }

    private fun pixelDot(canvas: Canvas, s: Stroke, index: Int, lockDirect: Boolean) {
        val pt = s.points.getOrNull(index) ?: return
        val p = pixPaintTL.get()
        setup(p, s, lockDirect)
        val cell = s.cell.toFloat()
        pixBlock(canvas, p, cell,
            Math.floor((pt.x / cell).toDouble()).toInt(),
            Math.floor((pt.y / cell).toDouble()).toInt(),
            pixCells(s, pt.pressure))
    }

    // Bresenham entre les cellules de points consécutifs ; chaque pas pose un bloc à
    // la taille de la pression locale.
    private fun pixelSegments(canvas: Canvas, s: Stroke, from: Int, to: Int, lockDirect: Boolean) {
        val pts = s.points
        val n = pts.size
        if (n < 2) return
        val p = pixPaintTL.get()
        setup(p, s, lockDirect)
        val cell = s.cell.toFloat()
        val i0 = max(from, 0)
        // Capped at n-2 because each segment also reads index i+1.
        val i1 = minOf(to, n - 2)
        var i = i0
        while (i <= i1) {
            val pa = pts[i]
            val pb = pts[i + 1]
            var x0 = Math.floor((pa.x / cell).toDouble()).toInt()
            var y0 = Math.floor((pa.y / cell).toDouble()).toInt()
            val x1 = Math.floor((pb.x / cell).toDouble()).toInt()
            val y1 = Math.floor((pb.y / cell).toDouble()).toInt()
            val dx = abs(x1 - x0); val dy = -abs(y1 - y0)
            val sx = if (x0 < x1) 1 else -1
            val sy = if (y0 < y1) 1 else -1
            var err = dx + dy
            val steps = maxOf(dx, -dy)
            var k = 0
            while (true) {
                // t interpolates pressure across the Bresenham steps. When both points share a
                // cell, steps is 0 and pb's pressure is used.
                val t = if (steps == 0) 1f else k.toFloat() / steps
                val pre = pa.pressure + (pb.pressure - pa.pressure) * t
                pixBlock(canvas, p, cell, x0, y0, pixCells(s, pre))
                if (x0 == x1 && y0 == y1) break
                val e2 = err shl 1
                // Standard all-octant Bresenham with dy kept negative. Both tests can pass in one
                // step, giving a diagonal move.
                if (e2 >= dy) { err += dy; x0 += sx }
                if (e2 <= dx) { err += dx; y0 += sy }
                if (++k > 200_000) break // borne de sécurité
            }
            i++
        }
    }

    // ── Dot ───────────────────────────────────────────────────────────────────

    fun drawDot(canvas: Canvas, s: Stroke, index: Int = 0, lockDirect: Boolean = false) {
        // Outil pixel
        if (s.cell > 0) { pixelDot(canvas, s, index, lockDirect); return }
        val pt = s.points.getOrNull(index) ?: return
        val b = s.brush
        val p = paint()
        setup(p, s, lockDirect)
        val dia = diameter(s.size, pt.pressure, b)
        // angleJitter 1 spreads the angle over ±180 degrees.
        val ang = b.angle + b.angleJitter * (rnd(s.seed, index, 0, 7) - 0.5f) * 360f
        stampS(canvas, p, s, b, pt.x, pt.y, dia, ang, flowAlpha(b, pt.pressure))
    }

    /** Redessine tout le trait. */
    fun drawFull(canvas: Canvas, s: Stroke, lockDirect: Boolean = false) {
        // With no points, drawSegments returns because n < 2.
        if (s.points.size == 1) { drawDot(canvas, s, 0, lockDirect); return }
        drawSegments(canvas, s, 0, s.points.size - 2, lockDirect)
    }

    // ── Union-path ────────────────────────────────────────────────────────────

    /** Un trait rond et simple (sans jitter, dispersion, halo, flux variable, avec un
     *  espacement serré, hors pixel art et aplat) peut être rendu en un seul Path rempli. */
    fun isUnionable(s: Stroke): Boolean {
        val b = s.brush
        return s.cell == 0 && s.fill == null && b.isPlainRound() &&
            b.sizeJitter == 0f && b.scatter == 0f && b.glow == 0f &&
            b.flow >= 0.999f && b.flowPressure == 0f && b.spacing <= 0.15f
    }

    /** Rend le trait comme une union de runs à diamètre constant : chaque run est une
     *  polyligne de centres (spline Catmull-Rom) élargie en stroke rond ; un changement
     *  de diamètre ferme le run et ajoute un raccord trapézoïdal ([taper]). Le tout est
     *  rempli en un seul drawPath. */
    private fun drawUnion(canvas: Canvas, s: Stroke, from: Int, to: Int, lockDirect: Boolean) {
        val pts = s.points
        val n = pts.size
        val b = s.brush
        val p = paint()
        setup(p, s, lockDirect)
        // Unionable strokes have flow of about 1, so the single fill uses full alpha. This also
        // overrides any alpha carried in s.color.
        p.alpha = 255
        val out = unionOutTL.get(); val run = unionRunTL.get(); val sp = strokePaintTL.get()
        out.rewind(); run.rewind()
        var runR = -1f; var runN = 0          // diamètre du run courant + nombre de points
        var lastX = 0f; var lastY = 0f; var lastR = 0f
        fun flush() {
            when (runN) {
                0 -> return
                // A run holding only its moveTo has no segment to widen, so it is added as a
                // circle.
                1 -> out.addCircle(lastX, lastY, runR / 2f, Path.Direction.CW)
                else -> { sp.strokeWidth = runR; tmpOutTL.get().let { tp -> tp.rewind()
                          sp.getFillPath(run, tp); out.addPath(tp) } }
            }
            run.rewind(); runN = 0
        }
        fun add(x: Float, y: Float, r: Float) {
            if (runN == 0) { runR = r; run.moveTo(x, y); runN = 1 }
            // nouveau run dès que le diamètre s'écarte au-delà de la tolérance
            else if (abs(r - runR) > runR * 0.002f + 0.005f) {
                // The previous point is captured before flush(), which resets the run. The taper
                // then bridges the old run's last circle to the new point.
                val fx = lastX; val fy = lastY; val fr = lastR
                flush(); taper(out, fx, fy, fr / 2f, x, y, r / 2f)
                runR = r; run.moveTo(x, y); runN = 1
            }
            else { run.lineTo(x, y); runN++ }
            lastX = x; lastY = y; lastR = r
        }
        var i = max(from, 0)
        val i1 = minOf(to, n - 2)
        while (i <= i1) {
            // At the stroke ends the endpoint is repeated as the outer control point.
            val p0 = pts[max(i - 1, 0)]; val p1 = pts[i]; val p2 = pts[i + 1]; val p3 = pts[minOf(i + 2, n - 1)]
            val seg = Math.hypot((p2.x - p1.x).toDouble(), (p2.y - p1.y).toDouble()).toFloat()
            val presAvg = (p1.pressure + p2.pressure) / 2f
            val diaAvg = diameter(s.size, presAvg, b)
            // Example: dia 4 gives step 2, dia 20 gives 3, and dia 1 gives 0.8.
            val step = (diaAvg * 0.5f).coerceIn(0.8f, 3f)
            val count = Math.ceil((seg / step).toDouble()).toInt().coerceAtLeast(1)
            // Catmull-Rom passes through p1 at t=0, which equals the previous segment's t=1 point.
            // Only the first segment starts at sub 0, so no point is added twice.
            var sub = if (i == 0) 0 else 1
            while (sub <= count) {
                val t = sub.toFloat() / count
                val cx = catmull(p0.x, p1.x, p2.x, p3.x, t)
                val cy = catmull(p0.y, p1.y, p2.y, p3.y, t)
                val pre = p1.pressure + (p2.pressure - p1.pressure) * t
                add(cx, cy, diameter(s.size, pre, b))
                sub++
            }
            i++
        }
        flush()
        canvas.drawPath(out, p)
        out.rewind()
    }

    /** Quadrilatère tangent aux deux cercles (x0,y0)/r0 et (x1,y1)/r1, parcouru toujours
     *  dans le même sens de rotation. */
    private fun taper(out: Path, x0: Float, y0: Float, r0: Float, x1: Float, y1: Float, r1: Float) {
        val dx = x1 - x0
        val dy = y1 - y0
        val len = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Coincident centres have no normal, so no quad is added.
        if (len < 0.0001f) return
        // normale unitaire au segment
        val nx = -dy / len
        val ny = dx / len
        val ax = x0 + nx * r0
        val ay = y0 + r0 * ny
        val bx = x1 + nx * r1
        val by = y1 + ny * r1
        val cx = x1 - nx * r1
        val cy = y1 - ny * r1
        val ex = x0 - nx * r0
        val ey = y0 - r0 * ny
        out.moveTo(ax, ay)
        // The sign of this cross product picks the traversal order, so every quad winds the same
        // way. Under the path's default non-zero fill, a quad traced the other way could cancel
        // coverage where it overlaps the runs.
        if ((bx - ax) * (cy - ay) - (by - ay) * (cx - ax) >= 0f) {
            out.lineTo(bx, by)
            out.lineTo(cx, cy)
            out.lineTo(ex, ey)
        } else {
            out.lineTo(ex, ey)
            out.lineTo(cx, cy)
            out.lineTo(bx, by)
        }
        out.close()
    }

    fun drawSegments(canvas: Canvas, s: Stroke, from: Int, to: Int, lockDirect: Boolean = false) {
        // Outil pixel
        if (s.cell > 0) { pixelSegments(canvas, s, from, to, lockDirect); return }
        val pts = s.points
        val n = pts.size
        if (n < 2) return
        if (isUnionable(s)) { drawUnion(canvas, s, from, to, lockDirect); return }
        val b = s.brush
        val p = paint()
        setup(p, s, lockDirect)
        var i = max(from, 0)
        val i1 = minOf(to, n - 2)
        while (i <= i1) {
            val p0 = pts[max(i - 1, 0)]
            val p1 = pts[i]
            val p2 = pts[i + 1]
            val p3 = pts[minOf(i + 2, n - 1)]
            val seg = Math.hypot((p2.x - p1.x).toDouble(), (p2.y - p1.y).toDouble()).toFloat()
            val presAvg = (p1.pressure + p2.pressure) / 2f
            val diaAvg = diameter(s.size, presAvg, b)
            // The 0.4 px floor bounds the stamp count for tiny diameters.
            val step = max(b.spacing * diaAvg, 0.4f)
            val count = Math.ceil((seg / step).toDouble()).toInt().coerceAtLeast(1)
            // Halo stride example: diaAvg 20, glow 2, step 2 gives 2.4, truncated to 2.
            val glowStride = if (b.glow > 0f) (diaAvg * 0.12f * b.glow / step).toInt().coerceIn(1, 12) else 1
            val segAngle = Math.toDegrees(Math.atan2((p2.y - p1.y).toDouble(), (p2.x - p1.x).toDouble())).toFloat()
            var sub = if (i == 0) 0 else 1
            while (sub <= count) {
                val t = sub.toFloat() / count
                var cx = catmull(p0.x, p1.x, p2.x, p3.x, t)
                var cy = catmull(p0.y, p1.y, p2.y, p3.y, t)
                val pre = p1.pressure + (p2.pressure - p1.pressure) * t
                var dia = diameter(s.size, pre, b)
                // rnd is keyed on seed, segment and sub-step, so a redraw reproduces the same
                // jitter. Each effect uses its own channel.
                if (b.sizeJitter > 0f) dia *= 1f - b.sizeJitter * rnd(s.seed, i, sub, 1)
                if (b.scatter > 0f) {
                    cx += (rnd(s.seed, i, sub, 2) - 0.5f) * 2f * b.scatter * dia
                    cy += (rnd(s.seed, i, sub, 3) - 0.5f) * 2f * b.scatter * dia
                }
                var ang = b.angle
                if (b.followStroke) ang += segAngle
                if (b.angleJitter > 0f) ang += (rnd(s.seed, i, sub, 4) - 0.5f) * 360f * b.angleJitter
                // sub is the halo counter, so the stride restarts at each segment.
                stampS(canvas, p, s, b, cx, cy, dia, ang, flowAlpha(b, pre) * (1f - b.opacityJitter * rnd(s.seed, i, sub, 5)), glowStride, sub)
                sub++
            }
            i++
        }
    }

    private fun catmull(a: Float, b: Float, c: Float, d: Float, t: Float): Float {
        val t2 = t * t
        val t3 = t2 * t
        // Uniform Catmull-Rom: it returns b at t=0 and c at t=1.
        return 0.5f * ((2f * b) + (-a + c) * t + (2f * a - 5f * b + 4f * c - d) * t2 + (-a + 3f * b - 3f * c + d) * t3)
    }
}
