package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

import com.daltario.studio.edit.Affine

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Multi-layer canvas with a pan/zoom/rotate viewport. Also draws the selection
 * draft and the free-transform box.
 */
class DrawingView(context: Context) : View(context) {

    // ── document / layers ──────────────────────────────────────────────────
    var docW = 2048f; private set
    var docH = 1536f; private set
    private val docRect = RectF(0f, 0f, docW, docH)

    var onChanged: (() -> Unit)? = null

    private val layers = ArrayList<Layer>()

    // Selection draft: the shape being drawn, its lasso/polygon points and the
    // drag corners (doc space).
    private var selShape = SelShape.RECT
    private val lassoPts = ArrayList<Float>()
    private val polyPts = ArrayList<Float>()
    private var dragStart: FloatArray? = null
    private var dragCur: FloatArray? = null

    private val antWhite = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFFFFFFFF.toInt()
        pathEffect = DashPathEffect(floatArrayOf(6f, 6f), 0f)
    }
    private val antDark = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF111417.toInt()
        pathEffect = DashPathEffect(floatArrayOf(6f, 6f), 3f)
    }
    private val boxLine = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF2A6BFF.toInt()
    }
    private val handleFill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        .apply { color = 0xFFFFFFFF.toInt() }
    private val handleLine = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.STROKE; color = 0xFF2A6BFF.toInt()
    }
    private val rotFill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        .apply { color = 0xF0FF9100.toInt() }
    /** Reused path for overlay drawing. */
    private val scratchPath = Path()
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        style = Paint.Style.STROKE
    }

    // Free-transform state: current and drag-start transforms, the handle being
    // dragged and the rotation guide angle (radians).
    private var tfM = Affine()
    private var tfStartM = Affine()
    private var tfHandle = -1
    private var tfGuide = Float.NaN

    // Doc → view transform (pan/zoom/rotate).
    private val viewMatrix = Matrix()
    private val cacheMatrix = Matrix()   // view transform layer raster caches are built for
    private var userMoved = false
    private var insetL = 0; private var insetT = 0; private var insetR = 0; private var insetB = 0

    /** Insets (px) reserving screen edges so the document fits between them. */
    fun setInsets(l: Int, t: Int, r: Int, b: Int) {
        insetL = l; insetT = t; insetR = r; insetB = b
        // A user's pan, zoom or rotation is kept; only an untouched view is refit.
        if (!userMoved && width > 0) { fitToView(); rebuildAll() }
    }

    fun zoomPercent(): Int {
        viewMatrix.getValues(values)
        // The hypotenuse of scaleX and skewY gives the scale whatever the rotation. For example,
        // scale 2 rotated 30° stores 1.732 and 1.0, and hypot gives 2, so this returns 200.
        return Math.round(Math.hypot(values[0].toDouble(), values[3].toDouble()).toFloat() * 100f)
    }

    /** Rotation of the document in view, degrees clockwise (0 = upright). */
    fun viewAngle(): Float {
        viewMatrix.getValues(values)
        return Math.toDegrees(Math.atan2(values[3].toDouble(), values[0].toDouble())).toFloat()
    }

    fun resetRotation() {
        // Below 0.01° the view already counts as upright, so nothing changes and no listeners
        // fire.
        val a = viewAngle(); if (abs(a) < 0.01f) return
        // Rotating about the view center keeps what is on screen in place.
        viewMatrix.postRotate(-a, width / 2f, height / 2f)
        userMoved = true
        rebuildAll()
        onChanged?.invoke()
    }

    /** Snaps the view rotation to the nearest right angle when it is within 4°. */
    private fun snapRotation() {
        val a = viewAngle()
        // Offset from the nearest multiple of 90°. For example, a = 93 gives off = 3, which snaps
        // to 90, while a = -47 gives off = 43 and is left alone.
        val off = a - Math.round(a / 90f) * 90f
        val mag = abs(off)
        // The 0.01° floor skips rotations too small to matter.
        if (0.01f <= mag && mag <= 4f) viewMatrix.postRotate(-off, width / 2f, height / 2f)
    }

    fun resetView() {
        userMoved = false
        fitToView()
        rebuildAll()
    }

    // ── perf caches / incremental raster machinery ─────────────────────────
    private val values = FloatArray(9)

    // Background re-rasterization worker. Rebuilds always render at the
    // current visible projection and are tagged with the generation that
    // requested them, so a stale bitmap cannot be adopted.
    private val rebuildExec: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var rebuildBusy = false
    private var rebuildGen = 0
    private val pendingLayers = LinkedHashSet<Layer>()
    private var pendingSetsCache = false   // a rebuild also updates cacheMatrix

    private val rebuildPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)

    // Band-parallel rasterization: a rebuild splits its bitmap into horizontal
    // bands clipped to their Y range, all bands sampling the same snapshot.
    private val bandExec = Executors.newFixedThreadPool(4)

    private fun drawDraft(canvas: Canvas, d: Float) {
        val p = scratchPath; p.reset()
        when (selShape) {
            // A lasso needs at least two points (four floats), a polygon at least one.
            SelShape.LASSO -> if (lassoPts.size >= 4) addPolyline(p, lassoPts, true)
            SelShape.RECT, SelShape.ELLIPSE -> {
                val s = dragStart; val c = dragCur
                if (s != null && c != null) {
                    // Both corners are mapped to view space first, so under rotation the draft is
                    // aligned to the screen, not to the document axes.
                    val a = floatArrayOf(s[0], s[1]); viewMatrix.mapPoints(a)
                    val b = floatArrayOf(c[0], c[1]); viewMatrix.mapPoints(b)
                    val r = RectF(min(a[0], b[0]), min(a[1], b[1]), max(a[0], b[0]), max(a[1], b[1]))
                    if (selShape == SelShape.RECT) p.addRect(r, Path.Direction.CW)
                    else p.addOval(r, Path.Direction.CW)
                }
            }
            SelShape.POLY -> if (polyPts.size >= 2) addPolyline(p, polyPts, false)
            SelShape.WAND -> { /* no draft shape */ }
        }
        antWhite.strokeWidth = 1.7f * d; antDark.strokeWidth = 1.7f * d
        // The dark dash is rebuilt at the scaled length on every draw.
        antDark.pathEffect = DashPathEffect(floatArrayOf(6f * d, 6f * d), 0f)
        canvas.drawPath(p, antWhite); canvas.drawPath(p, antDark)
        if (selShape == SelShape.POLY) {
            // Anchor dots, the first point's one larger.
            for (i in 0 until polyPts.size / 2) {
                val pt = floatArrayOf(polyPts[i * 2], polyPts[i * 2 + 1]); viewMatrix.mapPoints(pt)
                canvas.drawCircle(pt[0], pt[1], (if (i == 0) 8f else 5f) * d, handleFill)
                canvas.drawCircle(pt[0], pt[1], (if (i == 0) 8f else 5f) * d,
                    handleLine.apply { strokeWidth = 2f * d })
            }
        }
    }

    private fun addPolyline(p: Path, pts: List<Float>, close: Boolean) {
        for (i in 0 until pts.size / 2) {
            val pt = floatArrayOf(pts[i * 2], pts[i * 2 + 1]); viewMatrix.mapPoints(pt)
            if (i == 0) p.moveTo(pt[0], pt[1]) else p.lineTo(pt[0], pt[1])
        }
        if (close) p.close()
    }

    private fun drawTransformBox(canvas: Canvas, d: Float) {
        val corners = intArrayOf(0, 2, 4, 6).map { handleScreen(it, tfM) }
        val sq = scratchPath; sq.reset()
        sq.moveTo(corners[0][0], corners[0][1])
        for (i in 1 until 4) sq.lineTo(corners[i][0], corners[i][1])
        sq.close()
        // Guide line through the drag-start center while handle 9 is active.
        if (tfHandle == 9 && !tfGuide.isNaN() && !tfGuide.isInfinite()) {
            val cs = centerScreen(tfStartM)
            val ca = cos(tfGuide); val sa = sin(tfGuide)
            guidePaint.strokeWidth = 1.4f * d
            // A 4000 px reach on each side lets the line run past any screen edge.
            canvas.drawLine(cs[0] - ca * 4000f, cs[1] - sa * 4000f,
                            cs[0] + ca * 4000f, cs[1] + sa * 4000f, guidePaint)
        }
        boxLine.strokeWidth = 1.6f * d
        boxLine.pathEffect = DashPathEffect(floatArrayOf(7f * d, 5f * d), 0f)
        canvas.drawPath(sq, boxLine)
        // Rotate handle on a stem from the top-edge midpoint.
        val topMid = handleScreen(1, tfM)
        val knob = rotateHandleScreen(tfM)
        boxLine.pathEffect = null
        canvas.drawLine(topMid[0], topMid[1], knob[0], knob[1], boxLine)
        canvas.drawCircle(knob[0], knob[1], 13f * d, rotFill)
        // The ring color is borrowed for the white arc and restored afterwards, since later
        // handles use this paint.
        handleLine.strokeWidth = 2f * d; val hc = handleLine.color
        handleLine.color = 0xFFFFFFFF.toInt()
        canvas.drawArc(RectF(knob[0] - 6f * d, knob[1] - 6f * d, knob[0] + 6f * d, knob[1] + 6f * d),
            -60f, 270f, false, handleLine)
        handleLine.color = hc
        // Handles: filled dots with rings (rotated screen positions).
        for (i in 0 until 8) {
            val s = handleScreen(i, tfM)
            canvas.drawCircle(s[0], s[1], 7f * d, handleFill)
            canvas.drawCircle(s[0], s[1], 7f * d, handleLine.apply { strokeWidth = 2f * d })
        }
        // Rotation center crosshair.
        val c = centerScreen(tfM)
        canvas.drawCircle(c[0], c[1], 6f * d, handleLine)
        canvas.drawLine(c[0] - 10f * d, c[1], c[0] + 10f * d, c[1], handleLine)
        canvas.drawLine(c[0], c[1] - 10f * d, c[0], c[1] + 10f * d, handleLine)
    }

    private fun fitToView() {
        if (width <= 0 || height <= 0) return
        val w = (width - insetL - insetR).toFloat(); val ht = (height - insetT - insetB).toFloat()
        // The 0.96 factor leaves a 2% margin on each side. For example, a 1080×1920 view without
        // insets and the 2048×1536 document gives min(0.527, 1.25) × 0.96 ≈ 0.506.
        val s = min(w / docW, ht / docH) * 0.96f
        viewMatrix.reset()
        viewMatrix.postScale(s, s)
        // Centers the scaled document within the inset area on both axes.
        viewMatrix.postTranslate(insetL + (w - docW * s) / 2f, insetT + (ht - docH * s) / 2f)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w <= 0 || h <= 0) return
        // Bitmaps sized for the old view no longer match and are dropped. canvasFor and rebuilds
        // recreate them at the new size.
        layers.forEach { l -> l.bitmap?.recycle(); l.bitmap = null; l.canvas = null
            l.spare?.recycle(); l.spare = null }
        // The first layout always fits. Later resizes keep a user-set view.
        if (oldw == 0 || !userMoved) fitToView()
        rebuildAll()
    }

    private fun canvasFor(l: Layer): Canvas? {
        if (width <= 0 || height <= 0) return null
        // Flushing first cancels any in-flight rebuild and rasterizes synchronously. Otherwise a
        // background result could later replace the bitmap this caller is about to draw into,
        // losing that drawing.
        if (pendingLayers.isNotEmpty() || pendingSetsCache) flushRebuild()
        if (l.bitmap == null) {
            val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            l.bitmap = b; l.canvas = Canvas(b)
        }
        return l.canvas
    }

    /** Runs [block] with [l]'s bitmap canvas positioned in document space (clipped to doc bounds). */
    private inline fun withDocCanvas(l: Layer, block: Canvas.() -> Unit) {
        val c = canvasFor(l) ?: return
        // save and restore keep the view transform and doc clip from leaking into later uses of
        // the layer canvas.
        c.save(); c.concat(viewMatrix); c.clipRect(docRect); c.block(); c.restore()
    }

    /**
     * Bumping the generation makes any in-flight worker drop its results, both in its loop and
     * when it posts back.
     */
    private fun cancelRebuild() { rebuildGen++; pendingLayers.clear(); pendingSetsCache = false }

    /** Cancels any background rebuild and rasterizes whatever is still
     *  pending synchronously. */
    private fun flushRebuild() {
        if (pendingLayers.isEmpty() && !pendingSetsCache) return
        // The pending state is copied before cancelRebuild clears it.
        val layersNow = ArrayList(pendingLayers)
        val setsCache = pendingSetsCache
        cancelRebuild()
        layersNow.forEach { rebuildLayerNow(it) }
        if (setsCache) cacheMatrix.set(viewMatrix)
        invalidate()
    }

    /** Queues [targets] for a background re-raster at the current view
     *  projection, rendered band-parallel. */
    private fun scheduleRebuild(targets: List<Layer>, setsCache: Boolean) {
        val w = width; val h = height
        if (w <= 0 || h <= 0) return
        // Layers with a non-null wet value are never queued.
        pendingLayers.addAll(targets.filter { it.wet == null && bitmapWanted(it) })
        if (setsCache) pendingSetsCache = true
        if (pendingLayers.isEmpty() && !pendingSetsCache) { invalidate(); return }   // nothing to rebuild
        val gen = ++rebuildGen
        // Snapshot what the worker reads.
        val vm = Matrix(viewMatrix)
        val dr = RectF(docRect)
        visibleDocRect(vm, w, h)
        // Each snapshot copies the stroke list and image matrix, so later edits on the main thread
        // never reach the worker. The layer's spare bitmap is handed over and nulled here, so the
        // main thread cannot recycle it while the worker draws into it.
        val snaps = pendingLayers.map { l ->
            Snap(l, l.rev, ArrayList(l.strokes), l.image, Matrix(l.imageMatrix),
                l.spare.also { l.spare = null })   // the worker takes the spare bitmap over
        }
        val wantSets = pendingSetsCache
        rebuildBusy = true
        rebuildExec.execute {
            val bitmaps = ArrayList<Bitmap>(snaps.size)
            var ok = true
            try {
                for (s in snaps) {
                    if (gen != rebuildGen) { ok = false; break }   // superseded: skip the rest
                    // A spare is reused only when it is still live, mutable and exactly w×h.
                    // Otherwise it is recycled and a fresh bitmap is allocated.
                    val recycled = s.spare?.takeIf { !it.isRecycled && it.isMutable
                        && it.width == w && it.height == h }
                    if (recycled != null) recycled.eraseColor(Color.TRANSPARENT)
                    else s.spare?.recycle()
                    val b = recycled ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    bitmaps += b
                    renderBands(b, w, h, vm, dr, s)
                }
            } catch (e: Throwable) { ok = false }
            // Results are installed (or discarded) on the main thread.
            post {
                rebuildBusy = false
                if (!ok || gen != rebuildGen) {
                    bitmaps.forEach(Bitmap::recycle)
                    // Only a failure in the current generation drains the pending set. A newer
                    // generation already owns those layers.
                    if (gen == rebuildGen) flushRebuild()   // drain; stale gens are already covered
                    return@post
                }
                // World guard: the install must still describe the
                // document that was snapshotted. Otherwise install is
                // dropped and the pending set re-rastered synchronously.
                val consistent = w == width && h == height &&
                    snaps.all { s -> layers.contains(s.l) && s.l.rev == s.rev
                        && s.l.wet == null && s.l.image === s.image &&
                        s.l.imageMatrix == s.imgM }
                if (!consistent) {
                    bitmaps.forEach(Bitmap::recycle)
                    flushRebuild()
                    return@post
                }
                // The outgoing bitmap becomes the layer's spare for the next rebuild, and any
                // older spare is recycled, so each layer holds at most two bitmaps here.
                snaps.forEachIndexed { i, s ->
                    s.l.spare?.recycle()
                    s.l.spare = s.l.bitmap
                    s.l.bitmap = bitmaps[i]; s.l.canvas = Canvas(bitmaps[i])
                }
                pendingLayers.clear(); pendingSetsCache = false
                if (wantSets) cacheMatrix.set(vm)
                invalidate()
            }
        }
    }

    /** Renders [s] into [b] through [vm], split into clipped horizontal bands
     *  rendered in parallel. Every band sees the same stroke list. */
    private fun renderBands(b: Bitmap, w: Int, h: Int, vm: Matrix, dr: RectF, s: Snap) {
        val inv = Matrix(); val invertible = vm.invert(inv)
        // Splitting pays off only for tall views with many strokes. Otherwise a single band runs
        // inline on the worker.
        val wide = h >= 400 && s.strokes.size >= 30
        val n = if (wide) 4 else 1
        val done = CountDownLatch(n)
        val err = AtomicReference<Throwable?>(null)
        fun band(j: Int) {
            // Bounds come from integer division, so adjacent bands share an edge with no gap. For
            // example, h = 1000 and n = 4 gives rows 0–250, 250–500, 500–750 and 750–1000.
            val y0 = (j * h.toLong() / n).toFloat(); val y1 = ((j + 1) * h.toLong() / n).toFloat()
            try {
                val c = Canvas(b)
                // The band clip is set in view pixels before the view matrix is concatenated, so
                // bands split on pixel rows whatever the rotation.
                c.clipRect(0f, y0, w.toFloat(), y1)
                c.concat(vm); c.clipRect(dr)
                // Document-space cull rect for this band (bounds of the band
                // mapped by the inverse matrix).
                val docBand = RectF(0f, y0, w.toFloat(), y1)
                if (invertible) inv.mapRect(docBand) else docBand.set(
                    -1e9f, -1e9f, 1e9f, 1e9f)
                s.image?.let { c.drawBitmap(it, s.imgM, rebuildPaint) }
                // Filled shapes always draw; other strokes only when their
                // bounds meet the band.
                for (e in s.strokes) {
                    if (e.fill != null || e.intersects(docBand)) StrokeRenderer.drawElement(c, e, dr)
                }
            } catch (e: Throwable) { err.compareAndSet(null, e) }
            finally { done.countDown() }
        }
        // Submit bands 0..n-2 to the workers, run the last inline so the
        // caller helps instead of idling.
        for (j in 0 until n - 1) bandExec.execute { band(j) }
        // Every band must count down, even on failure, or await would block forever. Waiting here
        // keeps the bitmap from being returned while other threads still draw into it.
        band(n - 1)
        done.await()
        // Only the first band error is kept and rethrown.
        err.get()?.let { throw it }   // surfaces to the caller's try/catch
    }

    /** Document-space bounds of the [w]×[h] view area, or an unbounded rect
     *  when [vm] cannot be inverted. */
    private fun visibleDocRect(vm: Matrix, w: Int, h: Int): RectF {
        val r = RectF(0f, 0f, w.toFloat(), h.toFloat())
        val inv = Matrix()
        if (vm.invert(inv)) {
            inv.mapRect(r)
            return r
        }
        r.set(-1e9f, -1e9f, 1e9f, 1e9f)
        return r
    }

}
