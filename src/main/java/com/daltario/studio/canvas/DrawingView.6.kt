package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.daltario.studio.edit.Affine
import com.daltario.studio.edit.Selection
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot

/**
 * The drawing surface.
 */
class DrawingView(context: Context) : View(context) {

    companion object

    var tool: Tool = Tool.PEN

    val layers = LayerModel()

    private var docW = 2048f; private var docH = 1536f
    private val docRect = RectF(0f, 0f, 2048f, 1536f)
    private var active: Layer = layers.active
    private var dragStart: FloatArray? = null
    private var dragCur: FloatArray? = null
    private var toolMoved = false

    // Selection
    private var selection: Selection? = null
    private var selPath: Path? = null          // cached marching-ants contour of `selection`
    var selShape: SelShape = SelShape.RECT
    var selOp: SelOp = SelOp.REPLACE
    private val lassoPts = ArrayList<Float>()
    private val polyPts = ArrayList<Float>()
    private var toolPointer = -1

    // Selection transform.
    private var tfM: Affine? = null          // current live transform
    private var tfStartM: Affine? = null     // matrix at drag start
    private var tfHandle = -1                // -1 = no handle dragged

    private val viewMatrix = Matrix()
    private val values = FloatArray(9)

    // Yeniden form aracı: seçilen çizginin canlı önizlemesi.
    private val rfRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val rfHi = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFF22D3EE.toInt()
        strokeCap = Paint.Cap.ROUND
    }
    private val rfPath = Path()
    private var rfLayer: Layer? = null
    private var rfIndex = 0
    private var rfOld: Stroke? = null
    private var rfLive: Stroke? = null
    private var rfMode = 0          // 0 = orta çekim, 1 = son nokta çek, 2 = ilk nokta çek
    private var rfX = 0f            // rozet konumu (ekran)
    private var rfY = 0f
    private var rfStartX = 0f       // seçim anında imlecin belge konumu
    private var rfStartY = 0f
    private var rfBase: List<StrokePoint> = emptyList()
    private var rfCum = FloatArray(0)   // rfBase boyunca birikimli uzaklık
    private var rfS0 = 0f               // seçilen noktanın yayı
    private var rfTotal = 1f
    private var rfTol = 0f
    private var rfPRef = 4f             // yeni noktaların basıncı
    private val rfWork = ArrayList<StrokePoint>()  // uç modunda budanan çalışma izi

    // Eyedropper
    var onColorPicked: ((Int) -> Unit)? = null
    private var pickActive = false
    private var pickColor = 0
    private var pickX = 0f
    private var pickY = 0f
    private var sampling = false
    private val sampleBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private val sampleCanvas = Canvas(sampleBmp)
    private val pickFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pickRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFFFFFFF.toInt()
    }
    private val pickShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x66000000
    }

    /**
     * Kalem hareketinden canlı form üretir. Uç modlarında çekilen uç yeni noktalar ekler,
     * orta çekimde seçilen noktanın çevresi kosinüs ağırlığıyla kaydırılır.
     */
    private fun rfMove(sx: Float, sy: Float) {
        val old = rfOld ?: return
        rfX = sx; rfY = sy
        val p = docPoint(sx, sy)
        val dx = p[0] - rfStartX; val dy = p[1] - rfStartY
        val base = rfBase
        val out = ArrayList<StrokePoint>(base.size + 16)
        if (rfMode != 0) {
            val anchor = if (rfMode == 1) base.last() else base.first()
            val cx = anchor.x + dx; val cy = anchor.y + dy
            // Prune threshold is the larger of 0.9 × stroke size and 0.35 × tolerance; for size 10
            // and tolerance 40, 14 wins over 9.
            val budT = (old.size * 0.9f).let { maxOf(it, rfTol * 0.35f) }
            // Uca yaklaşırken geride kalan son parçaları buda.
            while (rfWork.size >= 2) {
                val a = rfWork[rfWork.size - 2]; val b = rfWork[rfWork.size - 1]
                val abx = b.x - a.x; val aby = b.y - a.y
                val len2 = abx * abx + aby * aby
                // A zero-length last segment would divide by zero in the projection, so it is
                // dropped first.
                if (len2 < 1e-6f) { rfWork.removeAt(rfWork.size - 1); continue }
                val t = ((cx - a.x) * abx + (cy - a.y) * aby) / len2
                val devAct = hypot(cx - (a.x + abx * t), cy - (a.y + aby * t))
                if (t < 1f && devAct < budT) rfWork.removeAt(rfWork.size - 1) else break
            }
            // Yeni nokta yalnız yeterince uzaktaysa eklenir.
            val gap = maxOf(3f, old.size * 0.35f)
            if (hypot(cx - rfWork.last().x, cy - rfWork.last().y) >= gap)
                rfWork.add(StrokePoint(cx, cy, rfPRef, anchor.tilt, anchor.time))
            out.addAll(rfWork)
            val lastOut = out.last()
            if (hypot(cx - lastOut.x, cy - lastOut.y) > 0.5f)
                out.add(StrokePoint(cx, cy, rfPRef, anchor.tilt, anchor.time))
            // Guarantees at least two points, so the preview always has a segment.
            if (out.size < 2) out.add(StrokePoint(cx + 0.1f, cy, rfPRef, anchor.tilt, anchor.time))
            // In first-point mode the path was built from the first point outward; reversing
            // restores the stroke's original direction.
            if (rfMode == 2) out.reverse()
        } else {
            // Orta çekim: seçilen noktanın çevresindeki pencere kaydırılır, uçlar sabit kalır.
            val window = maxOf(rfTotal * 0.35f, rfTol * 3f)
            for (i in base.indices) {
                val du = abs(rfCum[i] - rfS0)
                val u = du / window
                // Cosine falloff: g is 1 at the grabbed arc position, 0.5 at half the window and 0
                // from one window away. With total 200 and tolerance 10 the window is 70, so a
                // point 35 along moves half the drag.
                val g = if (u >= 1f) 0f else (cos(u * Math.PI.toFloat()) + 1f) * 0.5f
                val pt = base[i]
                out.add(
                    if (g <= 0f) pt
                    else StrokePoint(pt.x + dx * g, pt.y + dy * g, pt.pressure, pt.tilt, pt.time)
                )
            }
        }
        // The live stroke copies every style field from the original and takes only the new
        // points, so reshaping never changes colour, size, brush or seed.
        rfLive = Stroke(
            old.color, old.size, old.eraser, old.opacity, null,
            old.brush, old.seed, old.alphaLock, old.cell,
        ).apply { points.addAll(out) }
        invalidate()
    }

    private fun rfUp(cancel: Boolean) {
        val lay = rfLayer
        val old = rfOld
        val live = rfLive
        // Fields are cleared before the early returns, so a second call does nothing.
        rfLayer = null; rfOld = null; rfLive = null
        if (lay == null || old == null) return
        // Clamped because the layer's stroke count may differ from when the index was taken.
        val idx = rfIndex.coerceIn(0, lay.strokes.size)
        if (cancel || live == null || live === old) {
            // Cancelled or unchanged: the original goes back at its index and no undo entry is
            // recorded.
            lay.strokes.add(idx, old); lay.rev++; rebuildLayer(lay); return
        }
        lay.strokes.add(idx, live); lay.rev++; rebuildLayer(lay)
        val v = this
        commit(Command(
            {
                // Undo and redo look the stroke up each time instead of reusing idx, since later
                // edits can shift its position; if it is gone, only the layer is rebuilt.
                val k = lay.strokes.indexOf(live)
                if (k >= 0) lay.strokes[k] = old
                lay.rev++; v.rebuildLayer(lay)
            },
            {
                val k = lay.strokes.indexOf(old)
                if (k >= 0) lay.strokes[k] = live
                lay.rev++; v.rebuildLayer(lay)
            },
        ))
    }

    /** Draws the live reform stroke and a thin guide line along its points (constant screen width). */
    private fun drawReformStroke(canvas: Canvas, s: Stroke) {
        canvas.save()
        canvas.concat(viewMatrix)
        canvas.clipRect(docRect)
        StrokeRenderer.drawElement(canvas, s, docRect)
        viewMatrix.getValues(values)
        // Length of the matrix's x basis, which stays the zoom factor under rotation; clamped to
        // avoid dividing by zero.
        val scale = hypot(values[0], values[3]).coerceAtLeast(0.001f)
        // Divides by zoom so the guide stays 1.5 dp on screen: density 2 at zoom 4 gives 0.75
        // document units.
        rfHi.strokeWidth = resources.displayMetrics.density * 1.5f / scale
        rfPath.reset()
        for (i in s.points.indices) {
            val pt = s.points[i]
            if (i == 0) rfPath.moveTo(pt.x, pt.y) else rfPath.lineTo(pt.x, pt.y)
        }
        canvas.drawPath(rfPath, rfHi)
        canvas.restore()
    }

    private fun drawReformOverlay(canvas: Canvas, d: Float) {
        if (rfOld == null) return
        rfRing.strokeWidth = 2f * d
        canvas.drawCircle(rfX, rfY, 14f * d, rfRing)
        canvas.drawCircle(rfX, rfY, 3f * d, rfRing)
    }

    private fun pickAt(x: Float, y: Float) {
        pickX = x; pickY = y
        val doc = docPoint(x, y)
        if (!docRect.contains(doc[0], doc[1])) return
        // Render what the user sees into a 1×1 bitmap under (x, y).
        sampleBmp.eraseColor(0)
        // Shifting by (-x, -y) makes the touched screen pixel land on the bitmap's only pixel.
        sampleCanvas.save(); sampleCanvas.translate(-x, -y)
        sampling = true
        // The flag is reset in finally so a throwing onDraw cannot leave later draws in sampling
        // mode.
        try { onDraw(sampleCanvas) } finally { sampling = false; sampleCanvas.restore() }
        // Alpha is forced to opaque; an uncovered spot, erased to 0, reads as black.
        val c = sampleBmp.getPixel(0, 0) or 0xFF000000.toInt()
        pickColor = c; pickActive = true
        onColorPicked?.invoke(c)
    }

    /** Eyedropper loupe — a swatch of the picked colour above the touch point (below it near
     *  the top edge), plus a small ring at the point itself. */
    private fun drawPickerLoupe(canvas: Canvas, d: Float) {
        if (!pickActive) return
        val r = 22f * d
        val cx = pickX
        var cy = pickY - 64f * d
        // Flips the swatch below the finger when it would cross the top edge.
        if (cy < r + 4f * d) cy = pickY + 64f * d
        pickFill.color = pickColor
        pickRing.strokeWidth = 3f * d
        pickShadow.strokeWidth = 5.5f * d
        canvas.drawCircle(cx, cy, r, pickFill)
        // The wider dark stroke under the white ring keeps the ring visible on light colours.
        canvas.drawCircle(cx, cy, r, pickShadow)
        canvas.drawCircle(cx, cy, r, pickRing)
        pickRing.strokeWidth = 2f * d
        canvas.drawCircle(pickX, pickY, 6f * d, pickShadow)
        canvas.drawCircle(pickX, pickY, 6f * d, pickRing)
    }

    private fun toolUp(e: MotionEvent, cancel: Boolean) {
        if (tool == Tool.REFORM) { rfUp(cancel); invalidate(); return }
        if (tool == Tool.PICKER) {
            pickActive = false
            if (!cancel) {
                // Only a completed pick leaves the picker; a cancel keeps the tool active.
                tool = Tool.NONE
            }
            invalidate(); return
        }
        val docW = docW.toInt(); val docH = docH.toInt()
        // Transform ends before the cancel check, so an up event never resets a transform.
        if (tool == Tool.TRANSFORM) { tfHandle = -1; invalidate(); return }
        if (cancel) { resetDraft(); invalidate(); return }
        val i = e.actionIndex
        when (selShape) {
            SelShape.LASSO -> {
                // Six floats mean three (x, y) vertices, the fewest that enclose an area.
                if (lassoPts.size >= 6) applySelection(Selection.fromPolygon(lassoPts.toFloatArray(), docW, docH))
                lassoPts.clear()
            }
            SelShape.RECT -> {
                val a = dragStart; val b = dragCur
                // Drags of 2 units or less on either axis count as taps and make no selection.
                if (a != null && b != null && Math.abs(a[0] - b[0]) > 2 && Math.abs(a[1] - b[1]) > 2) {
                    applySelection(Selection.rect(a[0], a[1], b[0], b[1], docW, docH))
                }
                dragStart = null; dragCur = null
            }
            SelShape.ELLIPSE -> {
                val a = dragStart; val b = dragCur
                if (a != null && b != null && Math.abs(a[0] - b[0]) > 2 && Math.abs(a[1] - b[1]) > 2) {
                    applySelection(Selection.ellipse(a[0], a[1], b[0], b[1], docW, docH))
                }
                dragStart = null; dragCur = null
            }
            SelShape.POLY -> {
                // Tap to add a vertex; tap near the first vertex to close.
                if (!toolMoved) {
                    val doc = docPoint(e.getX(i), e.getY(i))
                    if (polyPts.size >= 6) {
                        val first = floatArrayOf(polyPts[0], polyPts[1]).also { viewMatrix.mapPoints(it) }
                        // The close test runs in screen space, so the 30 dp radius holds at any
                        // zoom.
                        if (hypot(first[0] - e.getX(i), first[1] - e.getY(i)) < resources.displayMetrics.density * 30f) {
                            closePolygon(); invalidate(); return
                        }
                    }
                    polyPts.add(doc[0]); polyPts.add(doc[1]); notifyChanged()
                }
            }
            SelShape.WAND -> if (!toolMoved) { val doc = docPoint(e.getX(i), e.getY(i)); wand(doc) }
        }
        invalidate()
    }

    private fun toolCancel() {
        toolPointer = -1
        pickActive = false
        if (tool == Tool.REFORM) { rfUp(cancel = true); invalidate(); return }
        // Cancelling a transform restores the matrix from the start of the drag.
        if (tool == Tool.TRANSFORM) { tfM = tfStartM; tfHandle = -1 }
        else { lassoPts.clear(); dragStart = null; dragCur = null }
        invalidate()
    }

    /** Close the in-progress polygon. */
    fun closePolygon() {
        val poly = polyPts
        if (poly.size >= 6) applySelection(Selection.fromPolygon(poly.toFloatArray(), docW.toInt(), docH.toInt()))
        poly.clear(); notifyChanged()
    }

    private fun applySelection(s: Selection?) {
        val cur = selection
        val res = when (selOp) {
            SelOp.REPLACE -> s
            SelOp.ADD -> if (cur == null) s else if (s == null) cur else cur.union(s)
            // Subtracting from nothing leaves no selection.
            SelOp.SUBTRACT -> if (cur == null || s == null) cur else cur.subtract(s)
        }
        setSelection(res)
        // Each commit resets back to REPLACE.
        selOp = SelOp.REPLACE
    }

    private fun setSelection(s: Selection?) {
        // Empty selections are stored as null, so other code only needs a null check.
        selection = if (s == null || s.isEmpty) null else s
        // The run array holds three values per run, hence size / 3.
        selPath = selection?.let { val r = it.runs(); Filler.contour(r, r.size / 3) }
        notifyChanged()
    }

    private fun wand(p: FloatArray) {
        if (active.wet != null) { notice("Suluboya katmanında sihirli değnek çalışmaz"); return }
        val w = docW.toInt(); val h = docH.toInt()
        val sx = p[0].toInt(); val sy = p[1].toInt()
        if (sx < 0 || sy < 0 || sx >= w || sy >= h) return
        // The stroke list and image matrix are copied so the background thread does not see edits
        // made meanwhile.
        val strokes = ArrayList(active.strokes)
        val img = active.image; val imgM = Matrix(active.imageMatrix)
        // Flood-fill the flattened layer off the UI thread.
        Thread {
            var res: Selection? = null
            try {
                val px = Filler.render(strokes, w, h) { c -> if (img != null) c.drawBitmap(img, imgM, null) }
                Filler.region(px, w, h, sx, sy, 0, false, true)?.let {
                    res = Selection.fromRuns(it.shape.runs, it.shape.runCount, w, h)
                }
            } catch (_: Throwable) { /* no region: reported below */ }
            // The result is applied on the UI thread; a failure or no region shows a notice
            // instead.
            post { res?.let { applySelection(it) } ?: notice("Alan bulunamadı") }
        }.start()
    }

    /** Runs a selection menu action: invert, clear, or edit the selected content. */
    fun selectionAction(a: SelAction) {
        when (a) {
            // With nothing selected, invert starts from the whole canvas.
            SelAction.INVERT -> setSelection((selection ?: Selection.all(docW.toInt(), docH.toInt())).inverted())
            SelAction.CLEAR -> setSelection(null)
            else -> editSelectedContent(a)
        }
    }

}
