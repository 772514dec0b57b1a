package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.daltario.studio.edit.Selection
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class DrawingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val layers = ArrayList<Layer>()
    private var nextId = 1
    private var nameCounter = 1
    private lateinit var active: Layer

    private var opLabel: String = ""

    var raster = false

    var tool = Tool.NONE
        private set
    private var toolPointer = -1
    private var toolDownX = 0f
    private var toolDownY = 0f
    private var toolMoved = false
    private var tfDown: FloatArray? = null
    private val viewMatrix = Matrix()
    private val inv = Matrix()
    private val values = FloatArray(9)
    private val pt = FloatArray(2)
    // -1: süren bir çizgi yok
    private var strokeId = -1
    // Reform: dokunulan çizgi katmandan alınır, sürüklemeyle canlı olarak yeniden şekillenir.
    private var rfLayer: Layer? = null
    private var rfIndex = 0
    private var rfLive: Stroke? = null
    private var rfOld: Stroke? = null
    private var rfX = 0f
    private var rfY = 0f
    private var rfTotal = 0f
    private var rfTol = 0f
    // Tutma konumu: 0 = orta, 1 = son uç, 2 = baş uç.
    private var rfMode = 0
    private var rfS0 = 0f
    private var rfStartX = 0f
    private var rfStartY = 0f
    private var rfBase: List<StrokePoint>? = null // orijinal referans şeridi (yoğunlaştırılmış)
    private var rfCum: FloatArray? = null
    private val rfWork = ArrayList<StrokePoint>() // canlı önizleme scratch'i (alloc yok)
    private var rfPRef = 0f
    // Aktif seçim ve çizilmekte olan ilkel/polygon
    var selection: Selection? = null
        private set
    var selShape = SelShape.LASSO
        set(v) { field = v; resetDraft(); notifyChanged() }
    var selOp = SelOp.REPLACE
        set(v) { field = v; notifyChanged() }
    private val lassoPts = ArrayList<Float>()
    private var dragStart: FloatArray? = null
    private var dragCur: FloatArray? = null
    private val polyPts = ArrayList<Float>()

    val polyCount get() = polyPts.size / 2
    val hasSelection get() = selection != null

    var onInteract: (() -> Unit)? = null
    // Animasyon: katman = kare, hold = tutma süresi. Oynatma yalnız önizler;
    // gösterilen kare onPlayFrame ile dışarı bildirilir.
    private var animCfg = AnimConfig()
    var onPlayFrame: ((Int) -> Unit)? = null
    private var animPlaying = false
    private var playLayer: Layer? = null
    private var playTick = 0
    private var playDir = 1
    private val playRunnable = object : Runnable {
        override fun run() { stepPlayback() }
    }

    fun startPlayback() {
        if (!animCfg.enabled || animPlaying) return
        // Playback does not start while a stroke is in progress.
        if (strokeId != -1) return
        val frames = frameLayers()
        if (frames.isEmpty()) return
        if (tool != Tool.NONE) setTool(Tool.NONE)
        val idx = frames.indexOf(displayFrame()).coerceAtLeast(0)
        // starts maps each tick to a frame index. indexOf finds the first tick of the shown frame,
        // or 0.
        val starts = Timeline.ticksOf(frames.map { it.hold })
        playTick = starts.indexOf(idx).coerceAtLeast(0)
        playDir = 1
        playLayer = frames[idx]
        animPlaying = true
        syncAnimBitmaps()
        onPlayFrame?.invoke(idx)
        notifyChanged()
        // Integer milliseconds per tick, e.g. 12 fps gives 83 ms.
        postDelayed(playRunnable, 1000L / animCfg.fps)
    }

    fun stopPlayback() {
        if (!animPlaying) return
        animPlaying = false
        removeCallbacks(playRunnable)
        // After playback, the last shown frame becomes the active layer if it still exists.
        playLayer?.let { if (layers.contains(it)) active = it }
        playLayer = null
        syncAnimBitmaps()
        notifyChanged()
    }

    fun togglePlayback() = if (animPlaying) stopPlayback() else startPlayback()

    private fun stepPlayback() {
        if (!animPlaying) return
        val frames = frameLayers()
        if (frames.isEmpty()) { stopPlayback(); return }
        val starts = Timeline.ticksOf(frames.map { it.hold })
        val step = Timeline.next(playTick, playDir, starts.size, animCfg.loop)
        playTick = step.tick.coerceIn(0, starts.size - 1)
        playDir = step.dir
        val idx = starts[playTick]
        playLayer = frames[idx]
        syncAnimBitmaps()
        onPlayFrame?.invoke(idx)
        val delay = 1000L / animCfg.fps
        // On a finished run, the last frame stays up for one more tick before stopping.
        if (step.done) postDelayed({ stopPlayback() }, delay) else postDelayed(playRunnable, delay)
    }

    /** Gösterilen kareden delta kadar ileri/geri gider; uçlarda başa/sona sarar. */
    fun stepFrame(delta: Int) {
        val frames = frameLayers()
        if (frames.isEmpty()) return
        if (animPlaying) stopPlayback()
        val cur = frames.indexOf(displayFrame()).coerceAtLeast(0)
        // Double modulo keeps the index in range for negative deltas, e.g. cur 0, delta -1, 5
        // frames: (-1 % 5 + 5) % 5 = 4.
        val next = ((cur + delta) % frames.size + frames.size) % frames.size
        selectLayer(frames[next].id)
    }

    fun addFrame() {
        opLabel = "Kare ekle"
        if (layers.size >= maxLayers) { notice("En fazla $maxLayers kare/katman"); return }
        if (animPlaying) stopPlayback()
        val l = Layer(nextId++, "Kare ${nameCounter++}")
        val prev = active
        // The new frame goes right after the shown frame, or at the end if none is shown.
        val idx = displayFrame()?.let { layers.indexOf(it) + 1 } ?: layers.size
        perform({
            layers.remove(l)
            // Undo falls back to the last layer if the previously active one is gone.
            active = if (!layers.contains(prev)) layers.last() else prev
        }, {
            layers.add(idx, l)
            active = l
        })
    }

    fun duplicateFrame(id: Int) { if (animPlaying) stopPlayback(); duplicateLayer(id) }
    fun deleteFrame(id: Int) { if (animPlaying) stopPlayback(); deleteLayer(id) }
    /** Kare ağırlığı (hold), 0..30 arası. */
    fun setFrameHold(id: Int, v: Int) {
        val f = find(id) ?: return
        // Clamped to 0..30. No undo step is recorded when the value is unchanged.
        val old = f.hold; val nw = v.coerceIn(0, 30)
        if (old != nw) perform({ f.hold = old }, { f.hold = nw })
    }
    fun setLayerRole(id: Int, r: AnimRole) {
        val f = find(id) ?: return
        val old = f.role; if (old == r) return
        if (animPlaying) stopPlayback()
        perform({ f.role = old }, { f.role = r })
    }

    private fun resetDraft() {
        lassoPts.clear()
        polyPts.clear()
        dragStart = null
        dragCur = null
    }

    fun setTool(t: Tool) {
        if (t == tool) return
        // Leaving the transform tool commits it before the switch.
        if (tool == Tool.TRANSFORM) commitTransform()
        tool = t
        toolPointer = -1
        resetDraft()
        // If the transform cannot begin, the tool falls back to NONE.
        if (t == Tool.TRANSFORM && !beginTransform()) tool = Tool.NONE
        notifyChanged()
    }

    /** Ekran noktasını belge koordinatına çevirir. */
    private fun docPoint(sx: Float, sy: Float): FloatArray {
        // The inverse is recomputed on each call so it follows the current pan and zoom.
        viewMatrix.invert(inv)
        pt[0] = sx; pt[1] = sy
        inv.mapPoints(pt)
        // Returns a fresh array because pt is shared scratch, and callers such as dragStart keep
        // the result.
        return floatArrayOf(pt[0], pt[1])
    }

    private fun toolDown(e: MotionEvent) {
        onInteract?.invoke()
        val x = e.getX(0)
        val y = e.getY(0)
        toolDownX = x
        toolDownY = y
        toolMoved = false
        val p = docPoint(x, y)
        when (tool) {
            Tool.SELECT -> when (selShape) {
                SelShape.LASSO -> {
                    lassoPts.clear()
                    lassoPts.add(p[0])
                    lassoPts.add(p[1])
                }
                SelShape.RECT, SelShape.ELLIPSE -> { dragStart = p; dragCur = p }
                else -> {}
            }
            Tool.TRANSFORM -> tfDown(x, y)
            Tool.PICKER -> pickAt(x, y)
            Tool.REFORM -> rfDown(x, y)
            else -> {}
        }
        invalidate()
    }

    private fun toolMove(e: MotionEvent) {
        // Moves from pointers other than the tracked one are ignored.
        val idx = e.findPointerIndex(toolPointer)
        if (idx < 0) return
        val x = e.getX(idx)
        val y = e.getY(idx)
        // The 10dp slop is measured in screen pixels from the down point.
        if (hypot(x - toolDownX, y - toolDownY) > resources.displayMetrics.density * 10f) toolMoved = true
        val p = docPoint(x, y)
        when (tool) {
            Tool.SELECT -> when (selShape) {
                SelShape.LASSO -> {
                    val n = lassoPts.size
                    // Çok yakın noktalar kementte atlanır.
                    if (n < 2 || hypot(p[0] - lassoPts[n - 2], p[1] - lassoPts[n - 1]) > 1.5f) {
                        lassoPts.add(p[0])
                        lassoPts.add(p[1])
                    }
                }
                SelShape.RECT, SelShape.ELLIPSE -> dragCur = p
                else -> {}
            }
            Tool.TRANSFORM -> tfMove(p)
            Tool.PICKER -> pickAt(x, y)
            Tool.REFORM -> rfMove(x, y)
            else -> {}
        }
        invalidate()
    }

    private fun rfDown(sx: Float, sy: Float) {
        // Cleared before any early return, so a refused touch leaves no reform state behind.
        rfLayer = null
        rfOld = null
        rfLive = null
        val l = active
        if (raster) { notice("Piksel tabanlı belgede çizgi şekillendirme yok"); return }
        if (l.wet != null) { notice("Suluboya katmanında kullanılamaz"); return }
        if (l.locked) { notice("Katman kilitli"); return }
        if (!l.visible) { notice("Aktif katman gizli"); return }
        flushRebuild()
        val p = docPoint(sx, sy)
        viewMatrix.getValues(values)
        // values[0] and values[3] are scale-x and skew-y, so their hypot is the zoom even under
        // rotation. The floor avoids dividing by zero.
        val scale = hypot(values[0], values[3]).coerceAtLeast(0.001f)
        // 26dp in document units, e.g. density 2 at zoom 2 gives 26 units.
        val tol = resources.displayMetrics.density * 26f / scale

        // Dokunulan noktaya en üstten başlayarak yakın olan ilk çizgiyi bul.
        var hit: Stroke? = null
        // Strokes are searched from the end of the list, so the topmost stroke wins.
        for (i in l.strokes.indices.reversed()) {
            val s = l.strokes[i]
            if (s.fill != null || s.eraser || s.points.size < 2) continue
            if (!s.intersects(RectF(p[0] - tol, p[1] - tol, p[0] + tol, p[1] + tol))) continue
            val pts = s.points
            var best = Float.MAX_VALUE
            for (j in 1 until pts.size) {
                val a = pts[j - 1]; val b = pts[j]
                val dx = b.x - a.x; val dy = b.y - a.y
                val len2 = dx * dx + dy * dy
                // t is clamped to the segment. A near-zero-length segment measures from its first
                // point.
                val t = if (len2 < 1e-6f) 0f else (((p[0] - a.x) * dx + (p[1] - a.y) * dy) / len2).coerceIn(0f, 1f)
                val d = hypot(p[0] - (a.x + dx * t), p[1] - (a.y + dy * t))
                if (d < best) best = d
            }
            // A hit lies within half the brush size plus the tolerance.
            if (best <= s.size * 0.5f + tol) { hit = s; break }
        }
        val s = hit ?: run { notice("Çizgi bulunamadı"); return }

        // Çizgiyi uzunluğuna göre seçilen aralıkla yoğunlaştır.
        var len = 0f
        for (i in 1 until s.points.size) {
            len += hypot(s.points[i].x - s.points[i - 1].x, s.points[i].y - s.points[i - 1].y)
        }
        // Aims for about 160 samples along the stroke, clamped to 2.5..10 units, e.g. length 800
        // gives spacing 5.
        val spacing = (len / 160f).coerceIn(2.5f, 10f)
        val dense = ArrayList<StrokePoint>(s.points.size + 64)
        for (i in s.points.indices) {
            val b = s.points[i]
            if (i > 0) {
                val a = s.points[i - 1]
                // A segment of length d gets n-1 evenly spaced inserted points; segments shorter
                // than twice the spacing get none, e.g. d 12, spacing 5: n 2, one midpoint.
                val n = (hypot(b.x - a.x, b.y - a.y) / spacing).toInt()
                for (k in 1 until n) {
                    val f = k.toFloat() / n
                    dense.add(StrokePoint(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f,
                        a.pressure + (b.pressure - a.pressure) * f, a.tilt, a.time))
                }
            }
            dense.add(b)
        }
        val cum = FloatArray(dense.size)
        for (i in 1 until dense.size) {
            cum[i] = cum[i - 1] + hypot(dense[i].x - dense[i - 1].x, dense[i].y - dense[i - 1].y)
        }
        var s0 = 0f
        var bestD = Float.MAX_VALUE
        for (i in dense.indices) {
            val d = hypot(dense[i].x - p[0], dense[i].y - p[1])
            if (d < bestD) { s0 = cum[i]; bestD = d }
        }
        rfBase = dense
        rfCum = cum
        rfTotal = cum.last()
        rfS0 = s0
        rfTol = tol
        // The end zone is the smaller of half the tolerance and 8% of the length. The start is
        // checked first, so on a very short stroke where both ends qualify, mode 2 wins.
        val edge = min(tol * 0.5f, rfTotal * 0.08f)
        rfMode = if (rfS0 <= edge) 2 else if (rfTotal - rfS0 <= edge) 1 else 0
        rfWork.clear()
        if (rfMode != 0) {
            // Tutulan uçtan yay uzunluğu.
            fun off(i: Int) = if (rfMode == 1) rfTotal - cum[i] else cum[i]
            val n = dense.size
            // Reach is at most 40% of the stroke, otherwise the larger of 1.5 tolerances and 30
            // units.
            val reach = min(rfTotal * 0.4f, max(tol * 1.5f, 30f))
            // The reference is the first point at or beyond reach, measured from the held end. It
            // defaults to the opposite end.
            var ref = if (rfMode == 1) 0 else n - 1
            var bestGap = Float.MAX_VALUE
            for (i in 0 until n) {
                val o = off(i)
                if (o >= reach) {
                    val g = o - reach
                    if (g < bestGap) { ref = i; bestGap = g }
                }
            }
            rfPRef = dense[ref].pressure
            // Uca yakın bölümde basınç referans değerin altına düşmez.
            val base = ArrayList<StrokePoint>(n)
            for (i in 0 until n) {
                var q = dense[i]
                // Within reach of the held end, pressure is raised to the reference value, so that
                // end's taper is flattened. rfBase keeps the original point order.
                if (off(i) < reach && q.pressure < rfPRef) q = StrokePoint(q.x, q.y, rfPRef, q.tilt, q.time)
                base.add(q)
            }
            rfBase = base
            // For mode 2 the working copy is reversed, so in both modes the held end is the last
            // point.
            if (rfMode == 2) rfWork.addAll(base.asReversed()) else rfWork.addAll(base)
        }
        rfStartX = p[0]
        rfStartY = p[1]
        rfX = sx
        rfY = sy
        rfLayer = l
        rfOld = s
        rfLive = s
        rfIndex = l.strokes.indexOf(s)
        // The stroke leaves the layer for the drag. rfOld keeps it, and rfIndex records its place
        // in the list.
        l.strokes.removeAt(rfIndex)
        l.rev++
        rebuildLayer(l)
        invalidate()
    }
}
