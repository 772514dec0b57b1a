package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

class DrawingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Called when the user starts a stroke. */
    private var onInteract: (() -> Unit)? = null

    /** Called with the layer's id after a long-press peek selects it. */
    private var onLayerPeeked: ((Int) -> Unit)? = null

    /** Called when the stylus button is pressed twice in quick succession. */
    var onPenDoubleTap: (() -> Unit)? = null

    var autoCorrect: Float = 0f

    private var stylusOnly: Boolean = true

    // Document size and its rectangle in document coordinates.
    private var docW = 2048f
    private var docH = 1536f
    /**
     * Must stay equal to 0, 0, docW, docH. Hit tests and stroke clipping read it.
     */
    private val docRect = RectF(0f, 0f, 2048f, 1536f)

    private var brush: Brush = Brush.ROUND
    private var eraserBrush: Brush = Brush.ROUND
    private var brushSize = 12f
    private var brushColor = 0xFF000000.toInt()
    private var brushOpacity = 1f
    private var eraser = false
    private var pixelCell = 0

    private val layers = ArrayList<Layer>()
    private lateinit var active: Layer

    private lateinit var tool: Tool
    private var toolPointer = MotionEvent.INVALID_POINTER_ID
    private var strokeId = MotionEvent.INVALID_POINTER_ID
    private lateinit var strokeLayer: Layer
    private var strokeByPen = false
    private var gesturing = false
    private var pickActive = false

    private val viewMatrix = Matrix()
    private val cacheMatrix = Matrix()
    /** Inverse of viewMatrix, refreshed at stroke start and on every move batch. */
    private val inv = Matrix()

    // Stroke in progress and how many of its segments are already rendered.
    private var cur: Stroke? = null
    private var curDrawn = 0
    private var wetLayerCur: Layer? = null
    // Offscreen buffer for translucent strokes while they are drawn.
    private var liveBmp: Bitmap? = null
    private var liveCanvas: Canvas? = null
    private val LIVE_CHUNK = 4

    private var longPressPick = false // parmak pipete basılı tutmayla gelir
    private val lpHandler = Handler(Looper.getMainLooper())
    private var lpId = -1
    private var lpPen = false
    private var lpX = 0f
    private var lpY = 0f
    private var lpIdSaved = MotionEvent.INVALID_POINTER_ID
    private val lpRun = Runnable { fireLongPress() }
    // Pen button double-tap: two presses within a short window fire
    // onPenDoubleTap. Some drivers only report buttonState flips, so the
    // generic motion event path listens too.
    private var lastPenBtnT = 0L
    private var lastBtnState = 0
    fun penButtonEvent(time: Long) {
        // A gap of 1 to 700 ms counts as a double tap, so two reports with the same eventTime
        // never pair up. Zero in lastPenBtnT means no press is pending, and a matched pair resets
        // it so a third press starts a new pair.
        if (lastPenBtnT != 0L && time - lastPenBtnT in 1..700L) {
            lastPenBtnT = 0L
            onPenDoubleTap?.invoke()
        } else lastPenBtnT = time
    }
    private fun trackPenButtons(e: MotionEvent) {
        val st = e.buttonState and (MotionEvent.BUTTON_STYLUS_PRIMARY or
            MotionEvent.BUTTON_STYLUS_SECONDARY)
        if (e.actionMasked == MotionEvent.ACTION_BUTTON_PRESS &&
            (e.actionButton and
                (MotionEvent.BUTTON_STYLUS_PRIMARY or MotionEvent.BUTTON_STYLUS_SECONDARY)) != 0) {
            lastBtnState = st; penButtonEvent(e.eventTime); return
        }
        // Only a rising edge (no stylus button held, then one held) counts as a press. The
        // ACTION_BUTTON_PRESS branch records the state first, so the flip that follows it is not
        // counted twice.
        if (st != 0 && lastBtnState == 0) { lastBtnState = st; penButtonEvent(e.eventTime); return }
        lastBtnState = st
    }
    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        if (isPen(e.getToolType(0))) trackPenButtons(e)
        return super.onGenericMotionEvent(e)
    }
    // Pen hold → layer peek; finger hold → hold-to-pick that follows the
    // holding finger. Armed only when no tool is active.
    private var holdPick = MotionEvent.INVALID_POINTER_ID
    private fun armLongPress(e: MotionEvent, index: Int, pen: Boolean) {
        cancelPickTimer()
        // Armed only with longPressPick on and no tool active.
        if (longPressPick && tool == Tool.NONE) {
            lpId = e.getPointerId(index); lpPen = pen
            lpX = e.getX(index); lpY = e.getY(index)
            // A pen must be held 650 ms, a finger 500 ms.
            lpHandler.postDelayed(lpRun, if (pen) 650L else 500L)
        }
    }
    /**
     * Resetting lpId stops a pending hold even if the runnable already ran.
     */
    private fun cancelPickTimer() { lpHandler.removeCallbacks(lpRun); lpId = -1 }
    private fun endHoldPick() {
        if (holdPick == MotionEvent.INVALID_POINTER_ID) return
        holdPick = MotionEvent.INVALID_POINTER_ID
        pickActive = false; invalidate()
    }
    private fun fireLongPress() {
        // lpId of -1 means the hold was cancelled or already fired.
        if (lpId == -1) return
        // The values are copied before lpId is reset, which marks the press as consumed.
        val wasPen = lpPen; val wx = lpX; val wy = lpY
        lpId = -1
        // A stroke or gesture started by the same touch is dropped, so the hold leaves no marks.
        if (strokeId != MotionEvent.INVALID_POINTER_ID) cancelStroke()
        if (gesturing) endGesture()
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        if (wasPen) peekLayerAt(wx, wy) else {
            // The hold follows the pointer recorded at the last single-pointer down.
            holdPick = lpIdSaved; pickAt(wx, wy); invalidate()
        }
    }

    /** Topmost visible layer with content (alpha above 12) at a screen point. */
    private fun layerAt(x: Float, y: Float): Layer? {
        val dp = docPoint(x, y)
        if (!docRect.contains(dp[0], dp[1])) return null
        // Walks from the last layer down, so the first hit is the topmost.
        for (i in layers.indices.reversed()) {
            val l = layers[i]
            if (!l.visible) continue
            val wet = l.wet
            if (wet != null) {
                val f = l.wetBmp?.get(l.wetFront) ?: continue
                // Wet frames have their own resolution, so document coordinates are scaled to it.
                // With docW 2048 and wet.w 1024, doc x 1000 reads column 500. Clamping keeps edge
                // points inside the frame.
                val px = (dp[0] * wet.w / docW).toInt().coerceIn(0, f.width - 1)
                val py = (dp[1] * wet.h / docH).toInt().coerceIn(0, f.height - 1)
                // The alpha channel must exceed 12 out of 255 to count as content.
                if ((f.getPixel(px, py) ushr 24) > 12) return l
            } else {
                val src = l.bitmap ?: continue
                peekPt[0] = dp[0]; peekPt[1] = dp[1]
                cacheMatrix.mapPoints(peekPt)           // doc → layer bitmap px
                val px = peekPt[0].toInt(); val py = peekPt[1].toInt()
                // A point outside this bitmap skips only this layer, so lower layers are still
                // tested.
                if (px < 0 || py < 0 || px >= src.width || py >= src.height) continue
                if ((src.getPixel(px, py) ushr 24) > 12) return l
            }
        }
        return null
    }

    private val peekPt = FloatArray(2)

    /** Long-press peek: select the topmost layer under the pen, flash its
     *  pixels with a ring at the touch point and show its name. */
    private fun peekLayerAt(x: Float, y: Float) {
        flushRebuild()   // apply any deferred rebuild before reading pixels
        val pickedLayer = layerAt(x, y)
        if (pickedLayer == null) { notice("Burada çizim yok"); return }
        selectLayer(pickedLayer.id)
        flashLayer = pickedLayer; flashStart = System.currentTimeMillis()
        flashX = x; flashY = y
        notice("Katman: ${pickedLayer.name}")
        onLayerPeeked?.invoke(pickedLayer.id)
        invalidate()
    }

    private var flashLayer: Layer? = null
    private var flashStart = 0L
    private var flashX = 0f; private var flashY = 0f
    private val flashPaint = Paint()
    private val flashRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private fun drawLayerFlash(canvas: Canvas) {
        val fl = flashLayer ?: return
        val t = System.currentTimeMillis() - flashStart
        if (t > 1600) { flashLayer = null; return }   // auto-dismiss, selection stays
        // Drops the flash if the layer was removed while it played.
        if (!layers.contains(fl)) { flashLayer = null; return }
        val dm = resources.displayMetrics.density
        // The pulse repeats every 530 ms. sin over 0..π rises and falls once, peaking at 0.75 ×
        // 255 = 191. At t = 265, phase is 0.5 and alpha is 191.
        val phase = (t % 530).toFloat() / 530f
        val pulse = kotlin.math.sin(phase * Math.PI).toFloat().coerceIn(0f, 1f)
        val alpha = (pulse * 0.75f * 255).toInt()
        // Redraw only this layer's own pixels through flashPaint at the pulse alpha.
        flashPaint.alpha = alpha
        val sc = canvas.saveLayer(null, flashPaint)
        drawLayerContent(canvas, fl)
        canvas.restoreToCount(sc)
        // Expanding ring at the touch point, fading out over the flash.
        flashRing.strokeWidth = 2.5f * dm
        // Over 1600 ms the ring fades from 255 to 0 and grows from 14 to 38 dp. At t = 800, alpha
        // is 127 and the radius is 26 dp.
        flashRing.alpha = ((1f - t / 1600f) * 255).toInt().coerceIn(0, 255)
        canvas.drawCircle(flashX, flashY, (14f + t / 1600f * 24f) * dm, flashRing)
        // Keeps frames coming until the 1600 ms cutoff clears flashLayer.
        postInvalidateOnAnimation()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Stylus button state changes feed the double-tap detector.
        if (isPen(e.getToolType(e.actionIndex.coerceAtLeast(0)))) trackPenButtons(e)
        // A touch down stops replay; replay swallows every event.
        if (replaying) {
            if (e.actionMasked == MotionEvent.ACTION_DOWN) stopReplay()
            return true
        }
        if (animPlaying) {
            if (e.actionMasked == MotionEvent.ACTION_DOWN) stopPlayback()
            return true
        }
        // Hold-to-pick routing: the holding finger keeps picking as it moves,
        // lifting it ends the hold, every other event is swallowed.
        if (holdPick != MotionEvent.INVALID_POINTER_ID) {
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // The holding pointer may be missing from this event; then nothing is picked.
                    val idx = e.findPointerIndex(holdPick)
                    if (idx >= 0) { pickAt(e.getX(idx), e.getY(idx)); invalidate() }
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { endHoldPick(); return true }
                MotionEvent.ACTION_POINTER_UP -> {
                    if (e.getPointerId(e.actionIndex) == holdPick) endHoldPick()
                    return true
                }
                else -> return true
            }
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = e.actionIndex
                val t = e.getToolType(idx)
                // A hold is armed only for a lone, non-palm pointer. An extra finger cancels it,
                // but an extra pen does not.
                if (e.pointerCount == 1 && !isPalm(e, idx)) {
                    lpIdSaved = e.getPointerId(idx)
                    armLongPress(e, idx, isPen(t))
                } else if (!isPen(t)) cancelPickTimer()
            }
            MotionEvent.ACTION_MOVE -> {
                if (lpId != -1) {
                    val i = e.findPointerIndex(lpId)
                    // Moving more than 7 dp from the start point, or losing the pointer, cancels
                    // the hold.
                    val slop = 7f * resources.displayMetrics.density
                    if (i < 0 || hypot((e.getX(i) - lpX).toDouble(),
                            (e.getY(i) - lpY).toDouble()).toFloat() > slop) cancelPickTimer()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> cancelPickTimer()
        }
        // Active tool session: captured before the drawing dispatch so no
        // tool gesture ever becomes a stroke.
        if (tool != Tool.NONE) {
            when (e.actionMasked) {
                // A tool session starts only from the first pointer, and only when no tool pointer
                // is already held.
                MotionEvent.ACTION_DOWN -> if (!isPalm(e, 0) && toolPointer == MotionEvent.INVALID_POINTER_ID) {
                    toolPointer = e.getPointerId(0); toolDown(e); return true
                }
                MotionEvent.ACTION_MOVE -> if (toolPointer != MotionEvent.INVALID_POINTER_ID) {
                    toolMove(e); return true
                }
                // ACTION_CANCEL is passed on as a flag so toolUp can abandon rather than commit.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (toolPointer != MotionEvent.INVALID_POINTER_ID) {
                    toolUp(e, e.actionMasked == MotionEvent.ACTION_CANCEL)
                    toolPointer = MotionEvent.INVALID_POINTER_ID
                    return true
                }
                // There is no return here, so after cancelling the tool this event continues to
                // the drawing dispatch.
                MotionEvent.ACTION_POINTER_DOWN -> if (toolPointer != MotionEvent.INVALID_POINTER_ID) {
                    toolCancel()
                }
            }
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = e.actionIndex
                val t = e.getToolType(idx)
                if (isPen(t)) {
                    if (gesturing) endGesture()
                    // A second pen down during a stroke is ignored.
                    if (strokeId == MotionEvent.INVALID_POINTER_ID)
                        beginStroke(e, idx, pen = true, eraserTool = t == MotionEvent.TOOL_TYPE_ERASER)
                } else if (!isPen(t) && !(strokeId != MotionEvent.INVALID_POINTER_ID && strokeByPen)) {
                    // Finger/palm while the pen is mid-stroke is rejected outright.
                    if (isPalm(e, idx)) { /* ignore */ } else {
                        val fingers = fingerIndices(e, -1).size
                        // In stylus-only mode every finger touch becomes a gesture.
                        if (stylusOnly) startGesture(e, -1)
                        else when {
                            fingers == 1 -> beginStroke(e, idx, pen = false, false)
                            else -> {
                                // a second finger turns a finger stroke into a gesture
                                if (strokeId != MotionEvent.INVALID_POINTER_ID) cancelStroke()
                                startGesture(e, -1)
                            }
                        }
                    }
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when {
                    strokeId != MotionEvent.INVALID_POINTER_ID -> {
                        // The stroke pointer may be absent from this event, so the index can be
                        // -1.
                        val idx = e.findPointerIndex(strokeId)
                        if (idx >= 0) addPoints(e, idx)
                    }
                    gesturing -> moveGesture(e)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val idx = e.actionIndex
                // A stroke ends only when its own pointer lifts.
                if (e.getPointerId(idx) == strokeId) {
                    endStroke()
                } else if (gesturing) {
                    val remaining = fingerIndices(e, idx)
                    // Down to one finger coming up → treat as a tap.
                    if (remaining.size < 2) endGesture(e.eventTime)
                    else startGesture(e, idx)   // remaining fingers re-anchor
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                if (strokeId != MotionEvent.INVALID_POINTER_ID) cancelStroke()
                if (gesturing) endGesture()
                return true
            }
        }
        return true
    }

    /** Starts a stroke on the active layer. Watercolor brushes draw on a wet
     *  layer, which is added when the active layer is not one. */
    private fun beginStroke(e: MotionEvent, index: Int, pen: Boolean, eraserTool: Boolean) {
        if (tool != Tool.NONE) return
        onInteract?.invoke()
        // Any deferred rebuild is applied before new ink lands on the layer.
        flushRebuild()
        val layer = active
        if (!layer.visible) { notice("Aktif katman gizli"); return }
        if (layer.locked) { notice("Katman kilitli"); return }
        val erasing = eraser || eraserTool
        // Erasing is refused on an alpha-locked layer. Non-erasing strokes carry the lock flag
        // instead.
        if (erasing && layer.alphaLock) { notice("Alfa kilidi açıkken silinemez"); return }
        val strokeBrush = if (erasing) eraserBrush else brush
        val wetBrush = !erasing && strokeBrush.wet != 0
        // A watercolor brush on a normal layer adds a wet layer, which becomes active and the
        // stroke target.
        val target = if (wetBrush && layer.wet == null) {
            addWetLayer()
            active
        } else layer
        // If no wet layer could be made, the stroke does not start.
        if (wetBrush && target.wet == null) return
        if (target.wet != null) {
            // A wet layer takes only wet brushes or the eraser.
            if (!wetBrush && !erasing) {
                notice("Suluboya katmanında yalnızca suluboya fırçaları çalışır")
                return
            }
            strokeLayer = target
            strokeId = e.getPointerId(index)
            strokeByPen = pen
            parent?.requestDisallowInterceptTouchEvent(true)
            requestUnbufferedDispatch(e)
            viewMatrix.invert(inv)
            beginWetStroke(target, strokeBrush, erasing)
            wetPoint(e.getX(index), e.getY(index), e.getPressure(index))
            invalidate()
            return
        }
        strokeLayer = layer
        strokeId = e.getPointerId(index)
        strokeByPen = pen
        // Erasers always draw at opacity 1. The nanoTime value, truncated to Int, gives each
        // stroke its own number.
        val stroke = Stroke(brushColor, brushSize, erasing, if (erasing) 1f else brushOpacity, null,
            if (erasing) eraserBrush else brush, System.nanoTime().toInt(),
            layer.alphaLock && !erasing, pixelCell)
        cur = stroke
        curDrawn = 0
        // Translucent strokes build up in the live buffer instead of the layer.
        if (!isDirect(stroke) && stroke.opacity < 1f) prepareLive()
        parent?.requestDisallowInterceptTouchEvent(true)
        requestUnbufferedDispatch(e)
        viewMatrix.invert(inv)
        appendPoint(e, index, -1)
        val started = cur!!
        // A direct stroke shows its first dot at once instead of waiting for a second point.
        if (isDirect(started)) {
            canvasFor(layer)?.let { c ->
                c.save()
                c.concat(viewMatrix)
                // Clipping keeps ink inside the document rectangle.
                c.clipRect(docRect)
                StrokeRenderer.drawDot(c, started, 0, true)
                c.restore()
            }
        }
        invalidate()
    }

    private var replaying = false
    private var animPlaying = false

    /** Clears the live buffer, or recreates it when the view size changed. */
    private fun prepareLive() {
        val bmp = liveBmp
        // A same-size buffer is reused and cleared to transparent.
        if (bmp != null && bmp.width == width && bmp.height == height) {
            bmp.eraseColor(0)
            return
        }
        // The old buffer is recycled before a new one replaces it.
        bmp?.recycle()
        // Needs a laid-out view, since createBitmap rejects a zero width or height.
        val created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        liveBmp = created
        liveCanvas = Canvas(created)
    }

    private fun addPoints(e: MotionEvent, index: Int) {
        if (wetLayerCur != null) { addWetPoints(e, index); return }
        val stroke = cur ?: return
        viewMatrix.invert(inv)
        // Batched samples are appended oldest first, then the current sample, keeping point order.
        for (h in 0 until e.historySize) appendPoint(e, index, h)
        appendPoint(e, index, -1)
        val size = stroke.points.size
        if (isDirect(stroke)) {
            // Direct strokes go straight to the layer, segment by segment.
            val last = size - 2
            if (size >= 2 && curDrawn <= last) {
                canvasFor(strokeLayer)?.let { c ->
                    c.save()
                    c.concat(viewMatrix)
                    c.clipRect(docRect)
                    StrokeRenderer.drawSegments(c, stroke, curDrawn, last, true)
                    c.restore()
                }
                curDrawn = size - 1
            }
        } else {
            // Other strokes are rendered in chunks of at least LIVE_CHUNK segments.
            val last = size - 3
            if (last >= curDrawn && last - curDrawn + 1 >= LIVE_CHUNK) {
                if (stroke.opacity >= 1f) {
                    canvasFor(strokeLayer)?.let { c ->
                        c.save()
                        c.concat(viewMatrix)
                        c.clipRect(docRect)
                        StrokeRenderer.drawSegments(c, stroke, curDrawn, last)
                        c.restore()
                    }
                } else {
                    liveCanvas?.let { c ->
                        c.save()
                        c.concat(viewMatrix)
                        c.clipRect(docRect)
                        StrokeRenderer.drawSegments(c, stroke, curDrawn, last)
                        c.restore()
                    }
                }
                curDrawn = size - 2
            }
        }
        invalidate()
    }

}
