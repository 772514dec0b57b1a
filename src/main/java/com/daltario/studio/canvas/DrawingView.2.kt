package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.view.View

class DrawingView(context: Context) : View(context) {

    // ---- document ----
    private var raster = false
    private var docW = 2048f
    private var docH = 1536f
    private val docRect = RectF(0f, 0f, 2048f, 1536f)
    private var opLabel: String? = null
    private var animPlaying = false

    // ---- layers ----
    private val layers = ArrayList<Layer>()
    private var active: Layer? = null

    // ---- tools / brush ----
    private var tool = Tool.BRUSH

    /**
     * The merged layers keep their order in `layers`, not the order of `ids`, so the lowest
     * selected layer becomes the base that receives the result.
     */
    fun mergeLayers(ids: Collection<Int>) {
        opLabel = "Katmanları birleştir"
        val origs = layers.filter { it.id in ids }
        if (origs.size < 2) { notice("Birleştirmek için en az 2 katman seç"); return }
        if (origs.any { it.wet != null }) { notice("Suluboya katmanları birleştirilemez"); return }
        if (origs.any { it.locked }) { notice("Kilitli katman birleştirilemez"); return }
        if (animPlaying) stopPlayback()
        if (tool == Tool.TRANSFORM) setTool(Tool.NONE)
        // Pending rebuild work is settled before base state is captured for undo.
        flushRebuild(); cancelRebuild()
        val base = origs.first()
        val rest = origs.drop(1)
        // Original indices are recorded while every layer is still in the list, so undo can put
        // each one back in place.
        val restIdx = rest.map { it to layers.indexOf(it) }
        val keepActive = active
        // Base state is copied before any change, so undo can restore it exactly.
        val bStrokes = ArrayList(base.strokes)
        val bImg = base.image; val bImgName = base.imageName; val bImgMat = Matrix(base.imageMatrix)
        val bOp = base.opacity; val bBlend = base.blend; val bDirty = base.rasterDirty
        // Tüm katmanlar görünür, normal karışımlı, tam opak ve bitmap'siz ise ve kırpma,
        // silgi ya da alfa kilidi yoksa vektör olarak birleşir; aksi halde bitmap'e çizilir.
        val vectorOk = !raster && origs.all { l ->
            l.visible && l.image == null && l.blend == LayerBlend.NORMAL && l.opacity >= 1f
        } && rest.all { !it.clipping && it.strokes.none { s -> s.eraser || s.alphaLock } }

        val uStrokes = ArrayList<Stroke>()
        var uBmp: Bitmap? = null; var uName: String? = null
        if (vectorOk) {
            for (l in origs) uStrokes.addAll(l.strokes)
        } else {
            val bmp = Bitmap.createBitmap(docW.toInt(), docH.toInt(), Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp); c.clipRect(docRect)
            // Kırpma grupları: taban katman kendi katmanına çizilir, ardından gelen
            // kırpılan katmanlar SRC_ATOP ile onun üstüne çizilir.
            var ii = 0
            // A clipping layer that opens the selection, or follows a hidden base, never gets its
            // own group: it either becomes a base itself or is skipped with that base.
            while (ii < origs.size) {
                val b = origs[ii]; ii++
                val clips = ArrayList<Layer>()
                while (ii < origs.size && origs[ii].clipping) { clips.add(origs[ii]); ii++ }
                // Clips are collected before this check, so a hidden base also drops every layer
                // clipped to it.
                if (!b.visible) continue
                val bp = android.graphics.Paint().apply {
                    // Opacity is scaled to a paint alpha, for example 0.5 gives 127. Clamping
                    // keeps out-of-range values within 0 to 255.
                    alpha = (b.opacity * 255f).toInt().coerceIn(0, 255)
                    xfermode = b.blend.mode?.let { android.graphics.PorterDuffXfermode(it) }
                }
                val sc = c.saveLayer(null, bp); drawLayerDoc(c, b)
                for (cl in clips) if (cl.visible) {
                    val cp = android.graphics.Paint().apply {
                        xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_ATOP)
                        alpha = (cl.opacity * 255f).toInt().coerceIn(0, 255)
                    }
                    val cc = c.saveLayer(null, cp); drawLayerDoc(c, cl); c.restoreToCount(cc)
                }
                c.restoreToCount(sc)
            }
            uBmp = bmp; uName = newRasterName(base.id)
        }

        fun restoreMerged() {
            base.strokes.clear(); base.strokes.addAll(bStrokes)
            base.image = bImg; base.imageName = bImgName
            base.imageMatrix.set(bImgMat); base.opacity = bOp; base.blend = bBlend
            base.rasterDirty = bDirty
            base.rev++
            for ((l, idx) in restIdx) layers.add(idx.coerceAtMost(layers.size), l)
            for (l in rest) rebuildLayer(l)
            rebuildLayer(base)
            // The previous active layer is kept only if it is back in the list; otherwise the base
            // is used.
            active = if (layers.contains(keepActive)) keepActive else base
        }
        fun applyMerge() {
            base.strokes.clear()
            base.strokes.addAll(uStrokes)
            base.image = uBmp; base.imageName = uName; base.imageMatrix.reset()
            if (uBmp != null) base.rasterDirty = true
            // The merged bitmap already carries opacity and blend, so the base is reset to avoid
            // applying them twice.
            base.opacity = 1f; base.blend = LayerBlend.NORMAL; base.rev++
            layers.removeAll(rest.toSet()); active = base; rebuildLayer(base)
        }
        perform(undo = ::restoreMerged, redo = ::applyMerge)
    }

    fun clearLayer(id: Int) {
        opLabel = "Katmanı temizle"
        val l = find(id) ?: return
        if (l.locked) { notice("Katman kilitli"); return }
        val wet = l.wet
        if (wet != null) {
            // The snapshot is taken under the layer's lock so undo restores a consistent state.
            val before = synchronized(wet) { wet.snapshot() }
            perform(redo = {
                synchronized(wet) { wet.clear() }; l.rev++; renderWetNow(l)
            }, undo = { restoreWet(l, before) })
            return
        }
        if (raster) {
            // A raster layer with no image has nothing to clear, so no undo entry is recorded.
            if (l.image == null) return
            commit(rasterOp(l, docIntRect()) { c -> c.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR) })
        } else {
            if (l.strokes.isEmpty()) return
            val snapshot = ArrayList(l.strokes)
            perform(
                redo = { l.strokes.clear(); l.rev++; rebuildLayer(l) },
                undo = { l.strokes.addAll(snapshot); l.rev++; rebuildLayer(l) }
            )
        }
    }

    fun clearAll() {
        opLabel = "Hepsini temizle"
        if (raster) {
            val cmds = layers.filter { !it.locked && it.wet == null && it.image != null }.map { l ->
                rasterOp(l, docIntRect()) { c -> c.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR) }
            }
            val wetSnaps = layers.filter { !it.locked && it.wet != null }.map { l ->
                val wm = l.wet!!; val snap = synchronized(wm) { wm.snapshot() }; l to snap
            }
            if (cmds.isNotEmpty() || wetSnaps.isNotEmpty()) {
                // Wet layers are cleared here before the commit, and the redo closure repeats the
                // same clear.
                wetSnaps.forEach { (l, _) ->
                    val wm = l.wet!!; synchronized(wm) { wm.clear() }; l.rev++; renderWetNow(l)
                }
                commit(Command(undo = {
                    cmds.forEach { it.undo() }; wetSnaps.forEach { (l, s) -> restoreWet(l, s) }
                }, redo = {
                    cmds.forEach { it.redo() }
                    wetSnaps.forEach { (l, _) -> val wm = l.wet!!; synchronized(wm) { wm.clear() }; l.rev++; renderWetNow(l) }
                }, bytes = cmds.sumOf { it.bytes }))
            }
            return
        }
        val per = layers.filter { !it.locked && it.wet == null }.map { it to ArrayList(it.strokes) }
        val wetSnaps = layers.filter { !it.locked && it.wet != null }.map { l ->
            val wm = l.wet!!; val snap = synchronized(wm) { wm.snapshot() }; l to snap
        }
        // Any unlocked wet layer still records an entry, even if it is already empty.
        if (per.all { it.second.isEmpty() } && wetSnaps.isEmpty()) return
        perform(
            redo = {
                per.forEach { (l, _) -> l.strokes.clear(); l.rev++; rebuildLayer(l) }
                wetSnaps.forEach { (l, _) -> val wm = l.wet!!; synchronized(wm) { wm.clear() }; l.rev++; renderWetNow(l) }
            },
            undo = {
                per.forEach { (l, s) -> l.strokes.clear(); l.strokes.addAll(s); l.rev++; rebuildLayer(l) }
                wetSnaps.forEach { (l, s) -> restoreWet(l, s) }
            }
        )
    }

    fun fillLayer(id: Int, argb: Int) {
        opLabel = "Katmanı doldur"
        val l = find(id) ?: return
        if (l.locked) { notice("Katman kilitli"); return }
        // With alpha lock on, the fill is drawn ATOP, so transparent areas stay transparent.
        val mode = if (l.alphaLock) FillMode.ATOP else FillMode.OVER
        // The alpha is forced to full, for example 0x00FF0000 becomes 0xFFFF0000.
        val al = (argb or 0xFF000000.toInt())
        val fill = Stroke(al, 0f, false, 1f,
            fill = FillMask(al, Filler.fullShape(docW.toInt(), docH.toInt()), mode))
        if (raster) {
            commit(rasterOp(l, docIntRect()) { c -> StrokeRenderer.drawElement(c, fill, docRect) })
            onColorUsed?.invoke(al)
        } else {
            perform(
                undo = { l.strokes.remove(fill); l.rev++; rebuildLayer(l) },
                redo = { l.strokes.add(fill); l.rev++; rebuildLayer(l) }
            )
            onColorUsed?.invoke(al)
        }
    }

    // ---- layer ops ----
    fun renameLayer(id: Int, name: String) {
        // A blank name keeps the current one.
        find(id)?.let { it.name = name.ifBlank { it.name }; notifyChanged() }
    }
    fun setLayerVisible(id: Int, v: Boolean) { find(id)?.let { it.visible = v; notifyChanged() } }
    fun setLayerOpacity(id: Int, v: Float) { find(id)?.let { it.opacity = v.coerceIn(0f, 1f); notifyChanged() } }
    fun setLayerBlend(id: Int, b: LayerBlend) { find(id)?.let { it.blend = b; notifyChanged() } }
    fun setLayerLocked(id: Int, v: Boolean) { find(id)?.let { it.locked = v; notifyChanged() } }
    fun setAlphaLock(id: Int, v: Boolean) { find(id)?.let { it.alphaLock = v; notifyChanged() } }

    // ---- callbacks ----
    var onColorUsed: ((Int) -> Unit)? = null

}
