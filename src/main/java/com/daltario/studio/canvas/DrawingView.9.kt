package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

class DrawingView(context: Context) : View(context) {

    // ---- document & view ----
    var docW = 2048f; var docH = 1536f
    private val docRect = RectF(0f, 0f, docW, docH)
    private var gridLines: FloatArray? = null
    private var gridW = 0; private var gridH = 0
    private val paperPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint().apply { color = 0xFF2A2A2A.toInt() }

    private val viewMatrix = Matrix()
    private val cacheMatrix = Matrix()
    private val tmp = Matrix(); private val delta = Matrix()

    var pixelGrid = true; var paperColor = 0xFFFFFFFF.toInt()
    var paperVisible = true
    var pixelCell = 0
    var sampling = false
    var longPressPick = false; var onLayerPeeked: ((Int) -> Unit)? = null

    // ---- layers ----
    val layers = ArrayList<Layer>()
    private var liveBmp: Bitmap? = null
    private var checkerPath: Path? = null
    private var checkerFor = 0f
    var animCfg: AnimConfig = AnimConfig()
    private set
    private var animPlaying = false
    private val onionBeforeFilter = PorterDuffColorFilter(0x804D8CFF.toInt(),
        PorterDuff.Mode.SRC_ATOP)
    private val onionAfterFilter = PorterDuffColorFilter(0x80FF5577.toInt(),
        PorterDuff.Mode.SRC_ATOP)
    private var tfLayer: Layer? = null
    private var rfLayer: Layer? = null
    private var rfLive: Stroke? = null
    var tool: Tool? = null
    private var strokeLayer: Layer? = null
    private var cur: Stroke? = null
    private var curDrawn = 0

    private val pendingLayers = LinkedHashSet<Layer>()
    private var pendingSetsCache = false
    private fun rebuildLayerNow(l: Layer) {
        // Wet layers are drawn live and have no cached bitmap to rebuild.
        if (l.wet != null) { invalidate(); return }
        if (!bitmapWanted(l)) { freeBitmap(l); invalidate(); return }  // hidden = no memory
        if (canvasFor(l) == null) return
        l.bitmap!!.eraseColor(Color.TRANSPARENT)
        // vis is null before layout, when there is no visible region yet.
        val vis = if (width > 0 && height > 0) visibleDocRect(viewMatrix, width, height) else null
        canvasFor(l)?.let { cv ->
            cv.save()
            cv.concat(viewMatrix)
            cv.clipRect(docRect)
            drawLayerDoc(cv, l, vis)
            cv.restore()
        }
        invalidate()
    }

    // Doc-space bounds of one stroke, padded = damage region.
    private fun strokeBounds(s: Stroke): RectF {
        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE
        var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE
        for (p in s.points) {
            if (p.x < l) l = p.x; if (p.x > r) r = p.x
            if (p.y < t) t = p.y; if (p.y > b) b = p.y
        }
        // This happens only for a stroke with no points, which yields an empty rect.
        if (l > r) return RectF()
        // The pad grows with brush size. Size 10 gives 10 × 4 + 8 = 48 doc units on each side.
        val pad = s.size * 4f + 8f
        return RectF(l - pad, t - pad, r + pad, b + pad)
    }

    /** After an on-canvas tweak: redraw only the damaged region of one layer.
     *  Falls back to rebuilding the whole layer when the cache is stale or a rebuild is pending. */
    private fun rebuildRegion(l: Layer, r: RectF) {
        // A partial redraw at viewMatrix would not line up with the rest of a bitmap cached at
        // another matrix. Pending rebuilds would also overwrite it, so these cases rebuild the
        // whole layer.
        if (l.wet != null || l.bitmap == null || l in pendingLayers || pendingSetsCache
            || cacheMatrix != viewMatrix) { rebuildLayer(l); return }
        val cv = l.canvas ?: run { rebuildLayer(l); return }
        val box = RectF(r)
        // A box entirely outside the page has nothing to redraw.
        if (!box.intersect(docRect)) return
        cv.save()
        cv.concat(viewMatrix)
        cv.clipRect(docRect)
        cv.clipRect(box)
        // Only the clipped box is cleared, so everything outside it keeps its cached pixels.
        cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        drawLayerDoc(cv, l, box)
        cv.restore()
        invalidate()
    }

    /** One layer only: wet layers just repaint, uncached layers rebuild now, cached ones are scheduled. */
    private fun rebuildLayer(l: Layer) {
        if (l.wet != null) { invalidate(); return }
        if (l.bitmap == null) { rebuildLayerNow(l); return }
        scheduleRebuild(listOf(l), setsCache = false)
    }

    // Synchronous rebuild of every layer; afterwards the cache matches the current view.
    private fun rebuildAll() {
        // Pending async work is cancelled first so it cannot overwrite the fresh result.
        cancelRebuild()
        layers.forEach { rebuildLayerNow(it) }
        // Every bitmap now matches viewMatrix, so delta becomes the identity.
        cacheMatrix.set(viewMatrix)
        invalidate()
    }
    private fun rebuildAllAsync() {
        // Scheduling is used only when cached bitmaps exist to show meanwhile.
        if (layers.any { it.bitmap != null }) {
            scheduleRebuild(layers.toList(), setsCache = true)
        } else rebuildAll()   // no cached bitmaps to rebuild
    }

    private fun drawBackground(canvas: Canvas) {
        canvas.drawColor(0xFF202020.toInt())
        // Backdrop grid lines are cached and rebuilt only when the view size changes.
        if (gridLines == null || gridW != width || gridH != height) {
            // At density 3 the lines are 42 px apart.
            val step = 14f * resources.displayMetrics.density
            val pts = ArrayList<Float>()
            var x = step
            while (x < width) { pts += x; pts += 0f; pts += x; pts += height.toFloat(); x += step }
            var y = step
            while (y < height) { pts += 0f; pts += y; pts += width.toFloat(); pts += y; y += step }
            gridLines = pts.toFloatArray(); gridW = width; gridH = height
        }
        canvas.drawLines(gridLines!!, gridPaint)
    }

    private fun drawPaper(canvas: Canvas) {
        canvas.save(); canvas.concat(viewMatrix)
        if (paperVisible) {
            paperPaint.color = paperColor
            canvas.drawRect(docRect, paperPaint)
        } else {
            // Checker path is cached and rebuilt only when the doc size changes.
            if (checkerPath == null || checkerFor != docW * 100000f + docH) {
                val n = 64f
                val p = Path()
                val rows = kotlin.math.ceil(docH / n).toInt()
                for (j in 0 until rows) {
                    val cols = kotlin.math.ceil(docW / n).toInt()
                    for (i in 0 until cols) {
                        // Only cells where i + j is odd are added, over a light base fill. Cells
                        // on the last row and column are cut at the page edge.
                        if ((i + j) % 2 != 0) p.addRect(i * n, j * n, kotlin.math.min((i + 1) * n, docW), kotlin.math.min((j + 1) * n, docH), Path.Direction.CW)
                    }
                }
                checkerPath = p; checkerFor = docW * 100000f + docH
            }
            paperPaint.color = 0xFFE6E6E6.toInt(); canvas.drawRect(docRect, paperPaint)
            paperPaint.color = 0xFFCFCFCF.toInt(); canvas.drawPath(checkerPath!!, paperPaint)
        }
        canvas.restore()
    }

    // ---- rendering + interaction ----
    private val clipPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val layerPaint = Paint()
    private val cachePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    // Each PorterDuff mode maps to one reusable PorterDuffXfermode, cached instead of
    // allocated per draw pass.
    private val xfermodes = HashMap<PorterDuff.Mode, PorterDuffXfermode>()
    private fun xf(mode: PorterDuff.Mode): PorterDuffXfermode =
        xfermodes.getOrPut(mode) { PorterDuffXfermode(mode) }
    // Reused list for the clip-group pass in onDraw.
    private val group = ArrayList<Layer>()

    override fun onDraw(canvas: Canvas) {
        drawBackground(canvas)
        drawPaper(canvas)
        // Everything cached is the whole doc at cacheMatrix; viewMatrix may have moved
        // since. delta maps it into the current view.
        cacheMatrix.invert(tmp); delta.set(viewMatrix); delta.preConcat(tmp)
        if (animCfg.enabled) {
            drawAnimLayers(canvas)
        } else {
        // Clipping layers that follow a base are consumed with it. A hidden base therefore hides
        // its clipped layers too.
        var i = 0
        while (i < layers.size) {
            val l = layers[i]; i++
            group.clear()
            while (i < layers.size && layers[i].clipping) { group.add(layers[i]); i++ }
            if (l.visible) drawGroup(canvas, l, group)
        }
        }
        if (pixelCell > 0 && pixelGrid) drawPixelGrid(canvas)
        if (!sampling) drawLayerFlash(canvas)
        drawToolOverlay(canvas)
    }

    // Pixel-art grid: one line every pixelCell doc units, mapped to screen. Only drawn
    // once a cell measures at least 6 dp at the current zoom.
    private fun drawPixelGrid(canvas: Canvas) {
        // values[0] and values[3] form the x-axis column, so this is the zoom factor even under
        // rotation.
        viewMatrix.getValues(values); val scale = hypot(values[0], values[3])
        val cell = pixelCell.toFloat()
        // With density 2 and a cell of 1, the zoom must reach 12 before the grid appears.
        if (scale * cell < 6f * resources.displayMetrics.density) return
        val cols = (docW / cell).toInt(); val rows = (docH / cell).toInt()
        // A 2048 × 1536 doc with cell 8 needs 256 + 192 = 448 lines and is drawn. With cell 2 it
        // needs 1792 and is skipped.
        if (cols + rows > 1_200) return     // too dense to draw
        // Reused scratch buffer, grown only when needed.
        val need = (cols + rows + 2) * 4
        if (gridPts.size < need) gridPts = FloatArray(need)
        val pts = gridPts
        var n = 0
        for (cx in 0..cols) { val x = cx * cell; pts[n++] = x; pts[n++] = 0f; pts[n++] = x; pts[n++] = rows * cell }
        for (cy in 0..rows) { val y = cy * cell; pts[n++] = 0f; pts[n++] = y; pts[n++] = cols * cell; pts[n++] = y }
        // n floats hold n / 2 points.
        viewMatrix.mapPoints(pts, 0, pts, 0, n / 2)
        canvas.drawLines(pts, 0, n, pixelGridPaint)
    }
    private val pixelGridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0x55FFFFFF.toInt(); strokeWidth = 1f
    }
    private var gridPts = FloatArray(0)
    private val values = FloatArray(9)

    // Animation pass: background runs under everything, then onion ghosts of neighbouring
    // frames, then the displayed frame, then foreground runs.
    private fun drawAnimLayers(canvas: Canvas) {
        val runs = ArrayList<Pair<Layer, List<Layer>>>()
        var i = 0
        while (i < layers.size) {
            val l = layers[i]; i++
            val repl = ArrayList<Layer>()
            while (i < layers.size && layers[i].clipping) { repl.add(layers[i]); i++ }
            runs.add(l to repl)
        }
        val frames = frameLayers()
        val shown = displayFrame()
        val idx = frames.indexOf(shown)
        val conf = animCfg

        for ((base, repl) in runs) {
            if (base.role == AnimRole.BACKGROUND && base.visible) {
                drawGroup(canvas, base, repl)
            }
        }
        // Onion ghosts are drawn only while paused, and only when the displayed frame is among the
        // frame layers.
        if (!animPlaying && idx >= 0 && (conf.onionBefore > 0 || conf.onionAfter > 0)) {
        for ((base, repl) in runs) {
            // Frame layers get ghosts whether or not they are visible. Only the displayed frame is
            // excluded.
            if (base.role != AnimRole.FRAME || base === shown) continue
            val slot = frames.indexOf(base) - idx
            val dist = kotlin.math.abs(slot)
            val edge = if (slot < 0) conf.onionBefore else conf.onionAfter
            // An edge of 0 skips every frame on that side, so the division by edge above never
            // sees zero.
            if (dist < 1 || dist > edge) continue
            // Ghost opacity fades linearly from onionOpacity at distance 1 and never drops below
            // 0.05. With onionOpacity 0.5 and edge 3, distance 1 gives 0.5 and distance 3 gives
            // 0.5 × (1 − 2 × 0.55 / 3) ≈ 0.32.
            val opa = (conf.onionOpacity * (1f - (dist - 1) * 0.55f / edge)).coerceAtLeast(0.05f)
            drawGroup(canvas, base, repl, opa,
                if (conf.onionTint) { if (slot < 0) onionBeforeFilter else onionAfterFilter } else null)
        }
        }
        for ((base, repl) in runs) {
            if (base === shown && base.visible) drawGroup(canvas, base, repl)
        }
        for ((base, repl) in runs) {
            if (base.role == AnimRole.FOREGROUND && base.visible) {
                drawGroup(canvas, base, repl)
            }
        }
    }

    private fun drawGroup(canvas: Canvas, base: Layer, clipped: List<Layer>,
                          alphaMul: Float = 1f, filter: ColorFilter? = null) {
        // An offscreen group is only needed when opacity, blend, visible clipped bitmaps
        // or a tint affect the result.
        val anyVisibleBitmap = clipped.any { it.visible && it.bitmap != null }
        val needsGroup = base.opacity * alphaMul < 1f ||
            base.blend != LayerBlend.NORMAL || anyVisibleBitmap || filter != null
        val sc = if (needsGroup) {
            // Reused paint carries the group's alpha, blend mode and tint.
            layerPaint.alpha = (base.opacity * alphaMul * 255f).toInt().coerceIn(0, 255)
            layerPaint.xfermode = base.blend.mode?.let { xf(it) }
            layerPaint.colorFilter = filter
            // The tint is cleared from the shared paint right after use so the next group does not
            // inherit it.
            canvas.saveLayer(null, layerPaint).also { layerPaint.colorFilter = null }
        } else -1
        drawLayerContent(canvas, base)
        for (cl in clipped) {
            if (!cl.visible) continue
            clipPaint.alpha = (cl.opacity * 255f).toInt().coerceIn(0, 255)
            val c = canvas.saveLayer(null, clipPaint)
            drawLayerContent(canvas, cl)
            canvas.restoreToCount(c)
        }
        if (needsGroup) canvas.restoreToCount(sc)
    }

    private fun drawLayerContent(canvas: Canvas, l: Layer) {
        if (l.wet != null) {
            drawWet(canvas, l)
            return
        }
        val b = l.bitmap ?: return
        // The cached bitmap is drawn through delta; the layer being transformed also gets the
        // live transform matrix.
        canvas.save()
        // The live transform is concatenated first, so it acts on the screen-space result of
        // delta.
        if (tool == Tool.TRANSFORM && l === tfLayer) canvas.concat(tfScreenMatrix())
        canvas.concat(delta)
        canvas.drawBitmap(b, 0f, 0f, cachePaint)
        canvas.restore()
        // Live reform preview.
        if (tool == Tool.REFORM && l === rfLayer) rfLive?.let { drawReformStroke(canvas, it) }
        val s = cur
        // Strokes that don't stamp directly onto the layer show their live, uncommitted
        // segments here.
        if (s != null && l === strokeLayer && !isDirect(s)) {
            // A translucent stroke is drawn into its own layer, together with liveBmp.
            val live = liveBmp
            val layered = s.opacity < 1f
            // Drawing the translucent stroke in one layer applies its opacity once, so overlapping
            // segments do not darken each other.
            val sc = if (layered) canvas.saveLayerAlpha(null, (s.opacity * 255f).toInt().coerceIn(0, 255)) else -1
            if (layered && live != null) canvas.drawBitmap(live, 0f, 0f, null)
            // Live segments are in doc space: map through viewMatrix and clip to the page.
            canvas.save(); canvas.concat(viewMatrix); canvas.clipRect(docRect)
            // A single point is drawn as a dot. Otherwise only segments from curDrawn up to the
            // second-to-last point are drawn.
            if (s.points.size == 1) StrokeRenderer.drawDot(canvas, s) else StrokeRenderer.drawSegments(canvas, s, curDrawn, s.points.size - 2)
            canvas.restore()
            if (layered) canvas.restoreToCount(sc)
        }
    }

    // A stroke is "direct" if it stamps straight onto the layer bitmap: an eraser, or an
    // alpha-locked stroke.
    private fun isDirect(s: Stroke): Boolean = s.eraser || s.alphaLock

    // Palm rejection: a finger contact whose touchMajor exceeds about 20 mm counts as a palm.
    private val palmPx get() = 0.78740156f * resources.displayMetrics.xdpi   // 20 mm in px
    private fun isPalm(e: MotionEvent, idx: Int): Boolean = e.getTouchMajor(idx) > palmPx

    private fun fingerIndices(e: MotionEvent, exclude: Int): List<Int> {
        val out = ArrayList<Int>()
        for (i in 0 until e.pointerCount) {
            if (i == exclude) continue
            // Pen pointers and palms are never counted as fingers.
            if (isPen(e.getToolType(i)) || isPalm(e, i)) continue
            out += i
        }
        return out
    }

}
