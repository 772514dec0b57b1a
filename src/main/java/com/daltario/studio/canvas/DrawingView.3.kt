package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.View
import com.daltario.studio.ui.Toast
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import kotlin.math.ln
import kotlin.math.max

class DrawingView @JvmOverloads constructor(
    context: Context,
) : View(context) {
    // ---- document --------------------------------------------------------------------------

    private var docW = 2048f
    private var docH = 1536f
    private val docRect = RectF(0f, 0f, 2048f, 1536f)

    /** The sheet colour, drawn behind exported layers when visible. */
    private var paperColor = 0xFFFFFFFF.toInt()
    private var paperVisible = true

    private var raster = false

    /** Called with the colour of each fill / recolor. */
    private var onColorUsed: ((Int) -> Unit)? = null

    // ---- layers ------------------------------------------------------------------------------

    private val layers = ArrayList<Layer>()
    private var nextId = 1
    private lateinit var active: Layer
    private var opLabel: String? = null

    // ---- notices -------------------------------------------------------------------------------

    private var lastNotice = 0L

    // ---- tilt flow (accelerometer) -----------------------------------------------------------

    var tiltFlow = false
        set(value) {
            field = value
            updateSensor()
        }

    /**
     * Volatile so a reader on another thread sees the latest sensor value.
     */
    @Volatile
    private var tiltX = 0f

    @Volatile
    private var tiltY = 0f

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Accelerometer x and y axes, in m/s².
            tiltX = event.values[0]
            tiltY = event.values[1]
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    // ---- animation preview ---------------------------------------------------------------------

    /** True while the animation preview is playing. */
    private var animPlaying = false

    private val playRunnable = Runnable {
        // Does nothing once playback stops. It is also removed on detach.
        if (animPlaying) invalidate()
    }

    // ---- wet paint ---------------------------------------------------------------------------

    val wetParams = WetParams()

    private val wake = Semaphore(0)

    // ---- view ----------------------------------------------------------------------------------

    private val viewMatrix = Matrix()

    // ---- threading ---------------------------------------------------------------------------

    // Offscreen thumbnails rendered off-UI; results posted back on the main thread.
    private val thumbExec: ExecutorService = Executors.newFixedThreadPool(3) { r ->
        Thread(r, "layer-thumbs").apply { isDaemon = true }
    }

    // ---- wet-paint engine ----------------------------------------------------------------------

    private val wetRegistry = CopyOnWriteArrayList<Layer>()
    private var wetCounter = 0
    private var engine: WetEngine? = null

    // ---- pooled paints + scratch matrices (no per-frame alloc) ----------------------------------

    private val inv = Matrix()
    private val pt = FloatArray(2)
    private val wetPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val rebuildPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    // ====================================================================================
    // Layer properties, paper
    // ====================================================================================

    fun setClipping(id: Int, v: Boolean) {
        find(id)?.let { it.clipping = v; notifyChanged() }
    }

    /** Sheet colour / visibility. Not part of undo. */
    fun setPaper(color: Int, visible: Boolean) {
        paperColor = color or 0xFF000000.toInt()
        paperVisible = visible
        notifyChanged()
    }

    // ----- layer thumbnails / export -------------------------------------------------------

    /**
     * Asynchronous layer thumbnail: wet layers resolve synchronously through [layerThumbnail];
     * the image and strokes of other layers are redrawn offscreen and the result is posted
     * back on the UI thread.
     */
    fun layerThumbnailAsync(id: Int, done: (Bitmap) -> Unit) {
        val layer = find(id) ?: return
        if (layer.wet != null) {  // wet layers draw their front buffer synchronously
            done(layerThumbnail(id))
            return
        }
        val tw = 160
        // For example, 160 * 1536 / 2048 = 120 rows. The minimum of 1 avoids a zero-height bitmap.
        val th = (tw * docH / docW).toInt().coerceAtLeast(1)
        // Copy the strokes and the matrix on the calling thread, so later edits to the layer don't
        // reach the worker.
        val strokes = ArrayList(layer.strokes)
        val image = layer.image
        val mtx = Matrix(layer.imageMatrix)
        val s = tw.toFloat() / docW
        val drawBounds = RectF(docRect)
        thumbExec.execute {
            val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
            try {
                val c = Canvas(bmp)
                c.scale(s, s)
                if (image != null) c.drawBitmap(image, mtx, rebuildPaint)
                for (st in strokes) {
                    StrokeRenderer.drawElement(c, st, drawBounds)
                }
            } catch (_: Throwable) { /* publish what we have */ }
            // done is always posted, even after a drawing error, with whatever was drawn.
            post { done(bmp) }
        }
    }

    /** Exportable bitmap of one layer (wet front buffer / image / vector), on doc paper. */
    fun layerToBitmap(id: Int, maxSide: Int = 2048): Bitmap? {
        val layer = find(id) ?: return null
        // Never upscales. For example, maxSide 1024 on 2048x1536 gives s = 0.5 and a 1024x768
        // output.
        val s = minOf(1f, maxSide.toFloat() / maxOf(docW, docH))
        val w = (docW * s).toInt().coerceAtLeast(1)
        val h = (docH * s).toInt().coerceAtLeast(1)
        val own = try {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) { return null }
        // If the second allocation fails, the first is recycled before returning null.
        val out = try {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) {
            own.recycle()
            return null
        }
        val c = Canvas(out)
        val wet = layer.wet
        val bmps = layer.wetBmp
        if (wet != null && bmps != null) {
            // The wet front buffer, at sim resolution, is stretched to the full output size.
            c.drawBitmap(
                bmps[layer.wetFront], null, Rect(0, 0, w, h), null
            )
        } else {
            c.scale(s, s)
            // Clip so content outside the sheet stays out of the export.
            c.clipRect(docRect)
            drawLayerDoc(c, layer)
        }
        // Bake over the sheet colour.
        val sheet = Canvas(own)
        // A hidden paper still bakes onto opaque white.
        sheet.drawColor(if (paperVisible) paperColor else 0xFFFFFFFF.toInt())
        sheet.drawBitmap(out, 0f, 0f, Paint().apply {
            // Opacity is applied once, when compositing onto the sheet. For example, 0.5 gives
            // alpha 127.
            alpha = (layer.opacity * 255f).toInt().coerceIn(0, 255)
        })
        out.recycle()
        return own
    }

    /** Layer preview rasterized to the panel's thumbnail width (160 px). */
    fun layerThumbnail(id: Int): Bitmap {
        val tw = 160
        val th = (tw * docH / docW).toInt()
        val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
        val layer = find(id) ?: return bmp
        val c = Canvas(bmp)
        val wet = layer.wet
        val bmps = layer.wetBmp
        if (wet != null && bmps != null) {
            c.drawBitmap(bmps[layer.wetFront], null, Rect(0, 0, tw, th), null)
        } else {
            val s = tw.toFloat() / docW
            c.scale(s, s)
            drawLayerDoc(c, layer)
        }
        return bmp
    }

    fun colorDrop(screenX: Float, screenY: Float, argb: Int) {
        val layer = active
        // Hidden or locked layers are rejected before any work is done.
        if (!layer.visible) { notice("Aktif katman gizli"); return }
        if (layer.locked) { notice("Katman kilitli"); return }
        // Map the screen point into document pixels through the inverse view matrix.
        viewMatrix.invert(inv)
        pt[0] = screenX; pt[1] = screenY
        inv.mapPoints(pt)
        val x = pt[0].toInt(); val y = pt[1].toInt()
        val bw = docW.toInt(); val bh = docH.toInt()
        if (x < 0 || y < 0 || x >= bw || y >= bh) {
            notice("Damlayı kâğıdın üzerine bırak"); return
        }
        // Snapshot what the fill reads; the flood fill runs off the UI thread.
        val strokes = layer.strokes
        val snap = ArrayList(strokes)
        val image = layer.image
        val matrix = Matrix(layer.imageMatrix)
        // The fill colour is always forced fully opaque. setPaper does the same.
        val target = argb or 0xFF000000.toInt()
        val alphaLock = layer.alphaLock
        Thread {
            var recolor: Stroke? = null
            var fillResult: FillMask? = null
            var failed = false
            try {
                val under = Filler.render(snap, bw, bh) {
                    if (image != null) it.drawBitmap(image, matrix, null)
                }
                // under is row-major at document size. The bounds check above keeps y * bw + x in
                // range.
                val sampled = under[y * bw + x]
                // Walk the strokes newest first, so the topmost fill that contains the point wins.
                val hit = snap.asReversed().firstOrNull { st ->
                    st.fill?.shape?.contains(x, y) == true
                }
                // Recolor only when the sampled pixel still matches that fill's colour, meaning
                // nothing drawn on top covers it there. Otherwise fall through to a new fill.
                if (hit != null && Filler.similar(sampled, hit.fill!!.color)) {
                    recolor = hit
                } else if (alphaLock && (sampled ushr 24) <= 40) {
                    failed = true  // alpha lock: a transparent pixel can't take paint
                } else {
                    val region = Filler.region(under, bw, bh, x, y, target, alphaLock)
                    fillResult = region
                    region?.shape?.path  // build the path here, off the UI thread
                }
            } catch (e: Throwable) {
                failed = true
            }
            // Results are applied on the UI thread. Any exception also sets failed and shows the
            // alpha-lock notice.
            post {
                val rec = recolor
                val fr = fillResult
                when {
                    rec != null -> applyRecolor(layer, rec, target)
                    fr != null -> applyFill(layer, fr, target)
                    failed -> notice("Alfa kilidi açıkken boş alan boyanamaz")
                    else -> notice("Boyanacak alan bulunamadı")
                }
            }
        }.start()
    }

    /** Commit a bucket fill as a shape-mask stroke with its own undo entry. */
    private fun applyFill(layer: Layer, mask: FillMask, color: Int) {
        opLabel = "Dolgu"
        flushRebuild()
        val el = Stroke(color, 0f, false, 1f, mask)
        // In raster mode, a non-wet layer gets the fill baked into its pixels through rasterOp and
        // no stroke is added. With empty bounds nothing is committed, but the colour is still
        // reported.
        if (raster && layer.wet == null) {
            val b = StrokeRenderer.elementBounds(el, docRect)
            val rect = if (b != null) rectOf(b) else null
            if (rect != null) {
                commit(rasterOp(layer, rect) { c ->
                    StrokeRenderer.drawElement(c, el, docRect)
                })
            }
            onColorUsed?.invoke(color)
            return
        }
        layer.strokes.add(el)
        layer.rev++
        canvasFor(layer)?.let { c ->
            c.save()
            c.concat(viewMatrix)
            c.clipRect(docRect)
            StrokeRenderer.drawElement(c, el, docRect)
            c.restore()
        }
        // The first lambda removes the stroke and the second re-adds it. Each bumps rev and
        // rebuilds.
        commit(Command({
            layer.strokes.remove(el); layer.rev++; rebuildLayer(layer)
        }, {
            layer.strokes.add(el); layer.rev++; rebuildLayer(layer)
        }))
        onColorUsed?.invoke(color)
    }

    /** Swap a fill stroke for one of [color] under a "Yeniden renklendir" history entry. */
    private fun applyRecolor(layer: Layer, old: Stroke, color: Int) {
        opLabel = "Yeniden renklendir"
        val idx = layer.strokes.indexOf(old)
        val om = old.fill
        // A stroke that is gone, is not a fill, or already has this colour leaves no history
        // entry.
        if (om == null || idx < 0 || om.color == color) return
        val mask = FillMask(color, om.shape, om.mode)
        val el = Stroke(color, 0f, false, 1f, mask)
        // Both directions find the stroke by indexOf at run time. If it is missing, the swap is
        // skipped but the layer is still rebuilt.
        perform({
            val i = layer.strokes.indexOf(el)
            if (i >= 0) layer.strokes[i] = old
            layer.rev++; rebuildLayer(layer)
        }, {
            val i = layer.strokes.indexOf(old)
            if (i >= 0) layer.strokes[i] = el
            layer.rev++; rebuildLayer(layer)
        })
        onColorUsed?.invoke(color)
    }

    /** Short toast, at most one every 1.2 s. */
    private fun notice(msg: String) {
        val now = System.currentTimeMillis()
        // Messages within 1200 ms of the last shown one are dropped, not queued.
        if (now - lastNotice < 1200) return
        lastNotice = now
        Toast.makeText(context, msg, 0).show()
    }

    // ====================================================================================
    // Sensor + lifecycle
    // ====================================================================================

    private fun updateSensor() {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Unregister first so repeated calls never register the listener twice.
        sm.unregisterListener(sensorListener)
        if (tiltFlow && isAttachedToWindow) {
            val a = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            if (a != null) sm.registerListener(sensorListener, a, SensorManager.SENSOR_DELAY_GAME)
        } else {
            // Zero the tilt when it is off or detached, so no stale reading is left behind.
            tiltX = 0f; tiltY = 0f
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateSensor()
        // The engine is restarted on reattach only when wet layers exist.
        if (wetRegistry.isNotEmpty()) ensureEngine()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .unregisterListener(sensorListener)
        stopEngine()
        animPlaying = false
        removeCallbacks(playRunnable)
    }

    // ====================================================================================
    // Wet-paint engine + tiny math
    // ====================================================================================

    private fun ensureEngine() {
        if (engine == null && isAttachedToWindow) {
            engine = WetEngine().apply { start() }
        }
    }

    private fun stopEngine() {
        // Releasing wake lets anything blocked on it proceed, after running has been cleared.
        engine?.running = false
        wake.release()
        engine = null
    }

    /** Turn [layer] into a wet layer: fresh sim sized to the document + its buffers. */
    private fun initWet(layer: Layer) {
        // For example, ceil(2048 / 3) = 683 and 1536 / 3 = 512, so the sim covers the whole
        // document.
        val scale = 3  // sim at a third of the document resolution
        val sim = WetSim(
            Math.ceil((docW / scale).toDouble()).toInt(),
            Math.ceil((docH / scale).toDouble()).toInt(),
        )
        val px = IntArray(sim.n)
        sim.render(px, wetParams)
        layer.wet = sim
        layer.wetPixels = px
        layer.blend = LayerBlend.MULTIPLY
        // Both buffers are seeded with the initial render, so either can be front.
        layer.wetBmp = Array(2) { _ ->
            Bitmap.createBitmap(sim.w, sim.h, Bitmap.Config.ARGB_8888).also {
                it.setPixels(px, 0, sim.w, 0, 0, sim.w, sim.h)
            }
        }
        wetRegistry.add(layer)
        ensureEngine()
    }

    private fun renderWetNow(l: Layer) {
        val sim = l.wet ?: return
        val px = l.wetPixels ?: return
        val bmps = l.wetBmp ?: return
        synchronized(sim) {
            sim.render(px, wetParams)
            // Render into the back buffer, then flip wetFront, all under the sim lock. A reader
            // drawing bmps[wetFront] then always gets a finished frame, never one that is half
            // written.
            val back = 1 - l.wetFront
            bmps[back].setPixels(px, 0, sim.w, 0, 0, sim.w, sim.h)
            l.wetFront = back
        }
        invalidate()
        wake.release()
    }

    // ----- per-layer wet actions (need a wet layer selected) --------------------------------

    fun addWetLayer() {
        opLabel = "Suluboya katmanı"
        if (layers.size >= maxLayers) { notice("En fazla $maxLayers katman"); return }
        // At most two wet layers.
        if (layers.count { it.wet != null } >= 2) {
            notice("En fazla 2 suluboya katmanı"); return
        }
        val layer = Layer(nextId++, "Suluboya ${wetCounter++}")
        initWet(layer)
        // The new layer goes directly above the active one.
        val above = layers.indexOf(active) + 1
        val prevActive = active
        perform({
            layers.remove(layer)
            // Undo reselects the previous active layer if it still exists, else the last layer.
            active = if (layers.contains(prevActive)) prevActive else layers.last()
        }, {
            layers.add(above, layer)
            active = layer
        })
    }

    /** Dries the active wet layer. */
    fun dryActive() = wetOp { it.dryAll() }

    /** Re-wets the active wet layer. */
    fun rewetActive() = wetOp { it.wetAll(0.8f, 0.6f) }

    private fun wetOp(op: (WetSim) -> Unit) {
        val layer = active
        val sim = layer.wet
        if (sim == null) { notice("Aktif katman suluboya katmanı değil"); return }
        // Snapshots before and after the op become the undo and redo states. Each is taken under
        // the sim lock so it is never read mid-step.
        val pre = synchronized(sim) { sim.snapshot() }
        synchronized(sim) { op(sim) }
        val post = synchronized(sim) { sim.snapshot() }
        layer.rev++
        commitWet(layer, pre, post)
        renderWetNow(layer)
    }

    private fun drawWet(canvas: Canvas, l: Layer) {
        val sim = l.wet ?: return
        val bmps = l.wetBmp ?: return
        canvas.save()
        canvas.concat(viewMatrix)
        canvas.clipRect(docRect)
        // Scale the sim-sized bitmap up to document size. For example, 2048 / 683 is about 3.0.
        canvas.scale(docW / sim.w, docH / sim.h)
        canvas.drawBitmap(bmps[l.wetFront], 0f, 0f, wetPaint)
        canvas.restore()
    }

    /** Absorbance of a channel value: -ln(c / 255), with c / 255 floored at 0.04. */
    private fun absorb(c: Int): Float {
        // The 0.04 floor keeps the log finite. c = 255 gives 0, and the maximum is -ln(0.04),
        // about 3.22.
        return -ln(max(c / 255f, 0.04f))
    }
}
