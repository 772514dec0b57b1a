package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.daltario.studio.edit.Selection
import com.daltario.studio.project.DocData
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.ceil
import kotlin.math.floor

/** Birden çok katmanlı çizim görünümü. */
class DrawingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var animPlaying = false
        private set
    private var floatMove: Pair<Layer, Layer>? = null
    private var lastFrame: Layer? = null
    var onPlayFrame: ((Int) -> Unit)? = null
    private var pixelCell = 0
    private var playLayer: Layer? = null
    private var raster = false
    private var selection: Selection? = null
    private var transformMode = false
    private var userMoved = false
    private var docW = 2048f
    private var docH = 1536f
    private val docRect = RectF(0f, 0f, 2048f, 1536f)
    private var paperColor = -1
    private var paperVisible = true
    private val layers = ArrayList<Layer>()
    private var nextId = 1
    private var nameCounter = 1
    private lateinit var active: Layer
    private val undoStack = ArrayList<Command>()
    private val redoStack = ArrayList<Command>()
    private var opLabel = ""
    private val wetRegistry = CopyOnWriteArrayList<Layer>()
    private var wetCounter = 0
    private val snapHolders = ArrayList<SnapHolder>()
    private var animCfg = AnimConfig()
    private var tool = Tool.NONE
    private val viewMatrix = Matrix()
    private val cacheMatrix = Matrix()
    private var strokeLayer: Layer? = null

    /** Kayıtlı belgeyi yükler: eski katmanlar bırakılır, geçmiş temizlenir. */
    fun applyDoc(d: DocData) {
        // Playback stops first, so it never keeps running over layers that are about to be
        // discarded.
        stopPlayback()
        animCfg = d.anim
        pixelCell = d.pixelCell
        raster = d.raster
        lastFrame = null
        setDocSize(d.docW, d.docH)
        wetRegistry.clear()
        cancelRebuild()
        for (l in layers) {
            // Pixel memory of the old cache and spare bitmaps is released before the new document
            // allocates its own.
            l.bitmap?.recycle(); l.bitmap = null; l.canvas = null
            l.spare?.recycle(); l.spare = null
        }
        layers.clear()
        undoStack.clear(); redoStack.clear()
        snapHolders.clear()
        transformMode = false
        // Forcing the alpha byte to full makes the paper always opaque. For example, a saved
        // 0x00336699 becomes 0xff336699.
        paperColor = d.paperColor or 0xff000000.toInt()
        paperVisible = d.paperVisible
        nameCounter = d.nameCounter
        wetCounter = d.wetCounter
        // New ids start above the highest loaded id, so they never collide with saved ones. An
        // empty layer list starts at 1.
        nextId = (d.layers.maxOfOrNull { it.id } ?: 0) + 1
        for (ld in d.layers) {
            val l = Layer(ld.id, ld.name)
            l.visible = ld.visible
            l.opacity = ld.opacity
            l.blend = ld.blend
            l.locked = ld.locked
            l.alphaLock = ld.alphaLock
            l.clipping = ld.clipping
            l.role = ld.role
            l.hold = ld.hold
            l.strokes.addAll(ld.strokes)
            val m = ld.imageMatrix
            if (ld.image != null && m != null) {
                l.image = ld.image
                l.imageName = ld.imageName
                l.imageMatrix.setValues(m)
            }
            val wp = ld.wet
            if (wp != null) {
                initWet(l)
                val sim = l.wet!!
                // Boyut tutmuyorsa kayıtlı su durumu yüklenmez
                if (sim.w == wp.w && sim.h == wp.h) {
                    synchronized(sim) { sim.restore(wp.snap) }
                }
                l.blend = ld.blend
                renderWetNow(l)
            }
            layers.add(l)
        }
        // A document with no layers still gets one fresh layer, so `active` can always be assigned
        // below.
        if (layers.isEmpty()) layers.add(newLayer())
        // An out-of-range saved index falls back to the first or last layer instead of throwing.
        active = layers[d.activeIndex.coerceIn(0, layers.size - 1)]
        strokeLayer = active
        userMoved = false
        fitToView()
        rebuildAll()
        notifyChanged()
    }

    // --- Katmanlar ---

    fun convertToRaster() {
        if (raster) return
        if (animPlaying) stopPlayback()
        if (tool == Tool.TRANSFORM) setTool(Tool.NONE)
        flushRebuild(); cancelRebuild()
        for (l in layers) {
            // Wet layers keep their own state and are not flattened.
            if (l.wet != null) continue
            if (l.strokes.isEmpty() && l.image == null) continue
            val bmp = android.graphics.Bitmap.createBitmap(
                docW.toInt(), docH.toInt(), android.graphics.Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            cv.clipRect(docRect)
            drawLayerDoc(cv, l)
            // After baking, the layer's content exists only in the new full-document image, so the
            // strokes are dropped.
            l.strokes.clear()
            l.image = bmp
            l.imageName = newRasterName(l.id)
            l.imageMatrix.reset()
            l.rasterDirty = true
            l.rev++
        }
        raster = true
        undoStack.clear(); redoStack.clear()  // geçiş geri alınamaz
        rebuildAll()
        notifyChanged()
    }

    fun getAnimConfig(): AnimConfig = animCfg

    fun setAnimConfig(c: AnimConfig) {
        // Değerleri geçerli aralıklara sınırla
        val cc = c.copy(
            fps = c.fps.coerceIn(1, 60),
            onionBefore = c.onionBefore.coerceIn(0, 5),
            onionAfter = c.onionAfter.coerceIn(0, 5),
            onionOpacity = c.onionOpacity.coerceIn(0.05f, 0.9f),
        )
        if (!cc.enabled) stopPlayback()
        animCfg = cc
        if (tool == Tool.TRANSFORM) setTool(Tool.NONE)
        syncAnimBitmaps()
        notifyChanged()
    }

    /** Sıraya göre kare katmanları. */
    private fun frameLayers(): List<Layer> = layers.filter { it.role == AnimRole.FRAME }

    fun frameIds(): List<Int> = frameLayers().map { it.id }

    /** Şu an panelde gösterilen karenin id'si (-1 yoksa). */
    fun currentFrameId(): Int = displayFrame()?.id ?: -1

    /** Gösterilen kare: oynatımda çalan kare; değilse etkin katman (kareyse),
     *  hâlâ geçerliyse son gösterilen kare, yoksa ilk kare. */
    private fun displayFrame(): Layer? {
        // If playback has no current layer, selection falls through to the non-playing rules.
        if (animPlaying) playLayer?.let { return it }
        if (active.role == AnimRole.FRAME) { lastFrame = active; return active }
        val cand = lastFrame
        // The remembered frame may have been removed or had its role changed since, so it is
        // checked before reuse.
        val valid = cand?.takeIf { it in layers && it.role == AnimRole.FRAME }
        return valid ?: frameLayers().firstOrNull()
    }

    /** Bellekte bitmap'i olması gereken katmanlar. */
    private fun animNeeded(): Set<Layer> {
        val needed = HashSet<Layer>()
        // Kare olmayan katmanlar hep gerekli
        layers.filter { it.role != AnimRole.FRAME }.forEach { needed += it }
        needed += active
        val frames = frameLayers()
        if (animPlaying) {
            // Uzun animasyonlarda yalnız çalan kare ve sonraki üç kare tutulur
            if (frames.size <= 16) needed.addAll(frames)
            else {
                val i = frames.indexOf(playLayer).coerceAtLeast(0)
                // The kept window wraps around the end. With 20 frames playing at index 18, frames
                // 18, 19, 0 and 1 are kept. If `playLayer` is not found, the window starts at 0.
                for (k in 0 until 4) needed += frames[(i + k) % frames.size]
            }
        } else {
            val cur = displayFrame()
            if (cur != null) {
                needed += cur
                val i = frames.indexOf(cur)
                // `getOrNull` drops onion neighbours past either end. Unlike playback, these never
                // wrap.
                for (k in 1..animCfg.onionBefore) frames.getOrNull(i - k)?.let { needed += it }
                for (k in 1..animCfg.onionAfter) frames.getOrNull(i + k)?.let { needed += it }
            }
        }
        return needed
    }

    /** Bu katmanın önbellek bitmap'i gerekli mi? */
    private fun bitmapWanted(l: Layer): Boolean =
        !animCfg.enabled || l in animNeeded()

    private fun freeBitmap(l: Layer) {
        l.bitmap?.recycle(); l.bitmap = null; l.canvas = null
        l.spare?.recycle(); l.spare = null
    }

    private fun syncAnimBitmaps() {
        // Before layout the view has no size, so there is nothing to build.
        if (width <= 0 || height <= 0) return
        flushRebuild()
        // Görünüm matrisi değiştiyse hepsini yeniden inşa et
        if (cacheMatrix != viewMatrix) { rebuildAll(); return }
        // Animasyon kapalıysa tüm katmanlar gerekli
        val wanted = if (animCfg.enabled) animNeeded() else null
        for (l in layers) {
            // Wet layers are skipped, so they are never freed or rebuilt here.
            if (l.wet != null) continue
            if (wanted != null && l !in wanted) { if (l.bitmap != null) freeBitmap(l) }
            else if (l.bitmap == null) rebuildLayerNow(l)
        }
        invalidate()
    }

    private fun docIntRect(): Rect = Rect(0, 0, docW.toInt(), docH.toInt())

    private fun rectOf(r: RectF): Rect? {
        val i = Rect(
            floor(r.left.toDouble()).toInt(), floor(r.top.toDouble()).toInt(),
            ceil(r.right.toDouble()).toInt(), ceil(r.bottom.toDouble()).toInt()
        )
        // Bounds are rounded outward and clipped to the document. For example, 10.4..20.2 becomes
        // 10..21. An empty result gives null.
        return if (i.intersect(docIntRect()) && i.width() > 0 && i.height() > 0) i else null
    }

    private fun newRasterName(layerId: Int): String =
        "img_${layerId}_${System.nanoTime()}.png"

    /** Katmanın ham görseli yoksa boş belge boyutlu şeffaf bitmap üretir. */
    private fun ensureRaster(l: Layer): Bitmap {
        l.image?.let { return it }
        val b = Bitmap.createBitmap(docW.toInt(), docH.toInt(), Bitmap.Config.ARGB_8888)
        l.image = b
        l.imageName = newRasterName(l.id)
        l.imageMatrix.reset()
        return b
    }

    private fun crop(src: Bitmap, r: Rect): Bitmap {
        val out = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, -r.left.toFloat(), -r.top.toFloat(), null)
        return out
    }

    private fun putPatch(l: Layer, r: Rect, patch: Bitmap) {
        val b = ensureRaster(l)
        val cv = Canvas(b)
        // The rect is cleared first because `drawBitmap` blends over existing pixels. Without the
        // clear, transparent pixels in the patch would not restore erased areas.
        cv.save(); cv.clipRect(r); cv.drawColor(0, PorterDuff.Mode.CLEAR)
        cv.drawBitmap(patch, r.left.toFloat(), r.top.toFloat(), null); cv.restore()
        l.rev++; l.rasterDirty = true
        rebuildLayer(l)
    }

    /**
     * Ham bitmap üzerinde yerinde işlem için undo (yamalı — tüm kopya değil).
     * [rebuild]=false ise önbellek yeniden inşa edilmez.
     */
    private fun rasterOp(
        layer: Layer, r: Rect, rebuild: Boolean = true,
        mutate: (Canvas) -> Unit
    ): Command {
        val bmp = ensureRaster(layer)
        // Only the affected rect is copied before and after. The undo cost is the sum of both
        // crops, so a 100x50 rect costs 2 × 20000 bytes.
        val before = crop(bmp, r)
        val cv = Canvas(bmp)
        cv.save(); cv.clipRect(r); mutate(cv); cv.restore()
        val after = crop(bmp, r)
        layer.rev++; layer.rasterDirty = true
        if (rebuild) rebuildLayer(layer)
        return Command(
            { putPatch(layer, r, before) }, { putPatch(layer, r, after) },
            before.allocationByteCount.toLong() + after.allocationByteCount
        )
    }

    /** Vektör şeridi ham görsele işle: yama yakala, elementi oraya çiz. */
    private fun bakeStroke(layer: Layer, s: Stroke): Command? {
        val b = StrokeRenderer.elementBounds(s, docRect) ?: return null
        val r = rectOf(b) ?: return null
        return rasterOp(layer, r, rebuild = false) { cv ->
            StrokeRenderer.drawElement(cv, s, docRect)
        }
    }

    /** Alfa bbox (x1,y1,x2,y2); boşsa null. */
    private fun alphaBounds(bmp: Bitmap): FloatArray? {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w)
        var x1 = w; var y1 = h; var x2 = -1; var y2 = -1
        for (y in 0 until h) {
            bmp.getPixels(px, 0, w, 0, y, w, 1)
            var fx = -1; var lx = -1
            // `ushr 24` extracts the alpha byte. Any non-zero alpha counts as drawn.
            for (x in 0 until w) if (px[x] ushr 24 != 0) { if (fx < 0) fx = x; lx = x }
            if (fx >= 0) {
                if (fx < x1) x1 = fx
                if (lx > x2) x2 = lx
                if (y < y1) y1 = y
                y2 = y
            }
        }
        if (x2 < 0) return null
        // Right and bottom are exclusive, hence the +1. A single pixel at (5,7) gives 5,7,6,8.
        return floatArrayOf(x1.toFloat(), y1.toFloat(), (x2 + 1).toFloat(), (y2 + 1).toFloat())
    }

    // --- Seçim işlemleri (kopyala/kes/taşı/sil) ---

    private fun rasterSelectionOp(a: SelAction) {
        opLabel = "Seçim işlemi"
        val s = selection ?: return notice("Önce bir alan seç")
        val src = active
        if (src.locked) return notice("Katman kilitli")
        val img = src.image ?: return notice("Seçili alanda çizim yok")
        val spans = s.runs()
        val contour = Filler.contour(spans, spans.size / 3)
        val bb = RectF().also { contour.computeBounds(it, true) }
        val bRect = rectOf(bb) ?: return notice("Seçili alanda çizim yok")
        // Delete creates no layer, so it runs before the layer-limit check.
        if (a == SelAction.DELETE) {
            commit(rasterOp(src, bRect, rebuild = false) {
                it.clipPath(contour); it.drawColor(0, PorterDuff.Mode.CLEAR)
            })
            return
        }
        if (layers.size >= maxLayers) return notice("En fazla $maxLayers katman")
        // Kopya = seçili kısım; katmanın ham görseliyle maskele
        val copy = Bitmap.createBitmap(docW.toInt(), docH.toInt(), Bitmap.Config.ARGB_8888)
        val cv = Canvas(copy)
        cv.clipPath(contour)
        cv.drawBitmap(img, 0f, 0f, null)
        val nl = newLayer()
        nl.name = "${ when(a){ SelAction.COPY->"Kopya"; SelAction.CUT->"Kesilen"; else->"Taşınan" } } ${nameCounter - 1}"
        nl.image = copy; nl.imageName = newRasterName(nl.id); nl.rasterDirty = true
        // Copy leaves the source untouched, so it needs no erase command.
        val eraseCmd = if (a == SelAction.COPY) null else
            rasterOp(src, bRect, rebuild = false) {
                it.clipPath(contour); it.drawColor(0, PorterDuff.Mode.CLEAR)
            }
        // The position is taken before insertion, so the new layer sits directly above the source.
        val idx = layers.indexOf(src) + 1
        perform(
            { layers.remove(nl); eraseCmd?.undo(); active = src },
            { eraseCmd?.redo(); layers.add(idx, nl); active = nl; rebuildLayer(nl) }
        )
        if (a == SelAction.MOVE) {
            setSelection(null)
            floatMove = src to nl
            setTool(Tool.TRANSFORM)
            if (tool != Tool.TRANSFORM) commitTransform()  // başlatılamadıysa borcu kapat
        }
    }
}
