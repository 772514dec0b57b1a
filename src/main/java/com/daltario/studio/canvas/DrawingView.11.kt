package com.daltario.studio.canvas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The editing surface. Handles drawing input and multi-finger gestures:
 *   - two-finger pinch/pan/rotate
 *   - two-finger tap = undo, three-finger tap = redo
 * viewMatrix maps doc coords → screen.
 */
class DrawingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var autoCorrect = 0f
    private var cur: Stroke? = null
    private var curDrawn = 0
    private var gesturePeak = 0
    private var gestureStart = 0L
    private var gestureTravel = 0f
    private var gesturing = false
    private var lastAng = 0f
    private var lastCx = 0f
    private var lastCy = 0f
    private var lastDist = 0f
    private var lastGestureRebuild = 0L
    private var lastRawP = 0f
    private var lastRawT = 0L
    private var lastRawTilt = 0f
    private var lastRawX = 0f
    private var lastRawY = 0f
    var onChanged: (() -> Unit)? = null
    var onColorUsed: ((Int) -> Unit)? = null
    var onInteract: (() -> Unit)? = null
    private var raster = false
    @Volatile private var rebuildBusy = false

    // Streamline filter state: first pass (slX/slY) and second pass (sl2X/sl2Y)
    private var sl2X = 0f
    private var sl2Y = 0f
    private var slP = 0f
    private var slT = 0L
    private var slX = 0f
    private var slY = 0f

    // Stabilizer state
    private var smX = 0f
    private var smY = 0f
    private var stabilizer = 0f
    var streamline = 0f
    private var strokeByPen = false
    @Volatile private var tiltX = 0f
    @Volatile private var tiltY = 0f
    private var userMoved = false
    private var wetLayerCur: Layer? = null
    private val docRect = RectF(0f, 0f, 2048f, 1536f)
    private var opLabel = ""
    private val wetRegistry = CopyOnWriteArrayList<Layer>()
    private val wake = Semaphore(0)
    private var animCfg = AnimConfig()
    private val viewMatrix = Matrix()
    private val cacheMatrix = Matrix()   // doc→screen used when caches were built
    private val inv = Matrix()
    private val values = FloatArray(9)
    private val pt = FloatArray(2)
    private var strokeId = -1
    private var strokeLayer: Layer = Layer()
    private val gestureStartMatrix = Matrix()

    // history
    private class Command(
        val undo: () -> Unit,
        val redo: () -> Unit,
        val bytes: Long = 0L,
    ) {
        var label: String = ""           // human-readable action
        // Set for vector strokes: the stroke and the layer it was added to.
        var stroke: Stroke? = null
        var strokeLayer: Layer? = null
    }

    companion object

    private fun appendPoint(e: MotionEvent, index: Int, h: Int) {
        val cur = this.cur ?: return
        var x: Float
        var y: Float
        val pressure: Float
        val tilt: Float
        val t: Long
        // h < 0: the current sample, otherwise historical sample h
        if (h < 0) {
            x = e.getX(index)
            y = e.getY(index)
            pressure = e.getPressure(index)
            tilt = e.getAxisValue(MotionEvent.AXIS_TILT, index)
            t = e.eventTime
        } else {
            x = e.getHistoricalX(index, h)
            y = e.getHistoricalY(index, h)
            pressure = e.getHistoricalPressure(index, h)
            tilt = e.getHistoricalAxisValue(MotionEvent.AXIS_TILT, index, h)
            t = e.getHistoricalEventTime(h)
        }
        // Touch input has no usable pressure, so non-pen strokes use a constant 0.7.
        var p = if (strokeByPen) pressure else 0.7f
        // The raw screen position is saved before any smoothing, so endStroke can pull the
        // smoothed line up to where the pen actually lifted.
        lastRawX = x
        lastRawY = y
        lastRawTilt = tilt
        lastRawT = t
        if (streamline > 0.01f) {
            // The first point seeds both filter passes at the pen position, so the stroke does not
            // start by sliding in from stale state.
            if (cur.points.isEmpty()) {
                slX = x
                slY = y
                slP = p
                slT = t
                sl2X = x
                sl2Y = y
            } else {
                streamStep(x, y, p, t)
                x = sl2X
                y = sl2Y
                p = slP
            }
        }
        // With streamline on, this holds the smoothed pressure, not the raw value.
        lastRawP = p
        if (stabilizer > 0.01f && cur.points.isNotEmpty()) {
            // At stabilizer 1 each sample moves only 8% of the way toward the pen.
            val follow = 1f - stabilizer * 0.92f
            x = (x - smX) * follow + smX
            smX = x
            y = (y - smY) * follow + smY
            smY = y
        } else {
            smX = x
            smY = y
        }
        pt[0] = x
        pt[1] = y
        // Smoothing is done in screen pixels; the point is stored in document coordinates through
        // inv.
        inv.mapPoints(pt)
        cur.points.add(StrokePoint(pt[0], pt[1], lastRawP, tilt, t))
    }

    // Two chained low-pass passes whose cutoff rises with pen speed and falls with streamline.
    private fun streamStep(x: Float, y: Float, rawP: Float, t: Long) {
        // Floor of 1 ms keeps the speed division finite when two samples share a timestamp.
        val dt = (t - slT).coerceAtLeast(1L) / 1000f
        val strength = streamline.coerceIn(0f, 1f)
        val speed = hypot(x - slX, y - slY) / dt
        val loose = 1f - strength
        // One-pole low-pass, alpha = dt / (RC + dt) with RC = 1 / (2π·fc) and fc = 9·loose³ + 0.12
        // + speed·0.0035 Hz. At streamline 0.5, rest and dt 16 ms: fc ≈ 1.245 Hz, RC ≈ 0.128 s,
        // alpha ≈ 0.11.
        val alpha = dt / (1f / ((9f * loose * loose * loose + 0.12f + speed * 0.0035f) * 6.2831855f) + dt)
        slX += (x - slX) * alpha
        slY += (y - slY) * alpha
        // The second pass follows the first pass, not the raw input, so sl2X/sl2Y lag further
        // behind than slX/slY.
        sl2X += (slX - sl2X) * alpha
        sl2Y += (slY - sl2Y) * alpha
        // Pressure uses a fixed blend factor rather than alpha. It ranges from 1 at streamline 0
        // down to 0.15 at streamline 1.
        slP += (rawP - slP) * (1f - strength * 0.85f).coerceIn(0.05f, 1f)
        slT = t
    }

    private fun endStroke() {
        opLabel = "F\u0131r\u00e7a darbesi"
        if (wetLayerCur != null) {
            endWetStroke()
            return
        }
        val cur = this.cur ?: return
        var cleaned = false
        if (streamline > 0.01f && cur.points.isNotEmpty()) {
            // Let the smoothed position catch up with the last raw pen position.
            viewMatrix.invert(inv)
            var t = lastRawT
            var i = 0
            // Replays the last raw position in 8 ms steps until the smoothed tail is within 1.5
            // px, capped at 90 steps (720 ms of simulated time).
            while (i < 90 && hypot(lastRawX - sl2X, lastRawY - sl2Y) > 1.5f) {
                t += 8L
                streamStep(lastRawX, lastRawY, lastRawP, t)
                pt[0] = sl2X
                pt[1] = sl2Y
                inv.mapPoints(pt)
                cur.points.add(StrokePoint(pt[0], pt[1], lastRawP, lastRawTilt, t))
                i++
            }
        }
        if ((stabilizer > 0.01f || streamline > 0.01f) && cur.points.isNotEmpty()) {
            viewMatrix.invert(inv)
            pt[0] = lastRawX
            pt[1] = lastRawY
            inv.mapPoints(pt)
            val last = cur.points.last()
            // The exact lift point is appended only if it is more than 0.5 document units from the
            // tail, so near-duplicate points are avoided.
            if (hypot(pt[0] - last.x, pt[1] - last.y) > 0.5f) {
                cur.points.add(StrokePoint(pt[0], pt[1], lastRawP, lastRawTilt, lastRawT))
            }
        }
        // Bounds are taken before cleaning and united with the bounds after it, so the rebuild
        // covers both the old and the new shape.
        val bounds = strokeBounds(cur)
        if (autoCorrect > 0.01f && !isDirect(cur) && cur.cell == 0 && cur.points.size >= 4) {
            viewMatrix.getValues(values)
            val scale = hypot(values[0], values[3]).coerceAtLeast(0.01f)
            cleaned = StrokeCleaner.clean(cur.points, autoCorrect, scale)
        }
        val layer = strokeLayer
        val size = cur.points.size
        val command = if (raster) bakeStroke(layer, cur) else null
        if (!raster) {
            layer.strokes.add(cur)
            layer.rev++
        }
        // Finish drawing what the live stroke has not drawn to the layer cache yet.
        if (cur.alphaLock) {
            rebuildLayer(layer)
        } else if (!cur.eraser) {
            if (cur.opacity < 1f) {
                val canvas = canvasFor(layer)
                if (canvas != null) {
                    canvas.save()
                    // The layer cache is drawn in screen space, so document coordinates go through
                    // the view transform.
                    canvas.concat(viewMatrix)
                    canvas.clipRect(docRect)
                    StrokeRenderer.drawElement(canvas, cur, docRect)
                    canvas.restore()
                }
            } else if (!cleaned) {
                if (size == 1) {
                    val canvas = canvasFor(layer)
                    if (canvas != null) {
                        canvas.save()
                        canvas.concat(viewMatrix)
                        canvas.clipRect(docRect)
                        StrokeRenderer.drawDot(canvas, cur)
                        canvas.restore()
                    }
                } else {
                    // Segment i joins points i and i+1, so the last one is size - 2. Segments from
                    // curDrawn onward were not drawn live yet.
                    val lastSegment = size - 2
                    if (curDrawn <= lastSegment) {
                        val canvas = canvasFor(layer)
                        if (canvas != null) {
                            canvas.save()
                            canvas.concat(viewMatrix)
                            canvas.clipRect(docRect)
                            StrokeRenderer.drawSegments(canvas, cur, curDrawn, lastSegment)
                            canvas.restore()
                        }
                    }
                }
            }
        }
        this.cur = null
        strokeId = -1
        val finalBounds = strokeBounds(cur)
        bounds.union(finalBounds)
        if (cleaned || size > 1 && StrokeRenderer.isUnionable(cur)) {
            rebuildRegion(layer, bounds)
        }
        if (raster) {
            if (command != null) commit(command)
        } else {
            val strokeCommand = Command(
                undo = {
                    layer.strokes.remove(cur)
                    layer.rev++
                    rebuildRegion(layer, finalBounds)
                },
                redo = {
                    layer.strokes.add(cur)
                    layer.rev++
                    rebuildRegion(layer, finalBounds)
                },
            )
            strokeCommand.stroke = cur
            strokeCommand.strokeLayer = layer
            commit(strokeCommand)
        }
        if (!cur.eraser) {
            onColorUsed?.invoke(cur.color)
        }
        if (animCfg.enabled && animCfg.autoNew && layer.role == AnimRole.FRAME && !cur.eraser) {
            addFrame()
        }
    }

    private fun cancelStroke() {
        if (wetLayerCur != null) {
            cancelWetStroke()
            return
        }
        val cur = this.cur
        this.cur = null
        strokeId = -1
        // If the stroke has points, only its area is redrawn. Otherwise the whole layer is
        // rebuilt.
        if (cur != null && cur.points.isNotEmpty()) {
            rebuildRegion(strokeLayer, strokeBounds(cur))
            return
        }
        rebuildLayer(strokeLayer)
    }

    private fun startGesture(e: MotionEvent, exclude: Int) {
        val fingers = fingerIndices(e, exclude)
        if (fingers.size < 2) return
        // Only the first call of a gesture records the start matrix. A finger added later only
        // resets the baseline below, so the view does not jump.
        if (!gesturing) {
            onInteract?.invoke()
            gesturing = true
            gestureStart = e.eventTime
            gestureStartMatrix.set(viewMatrix)
            gesturePeak = 0
            gestureTravel = 0f
        }
        gesturePeak = maxOf(gesturePeak, fingers.size)
        val m = measure(e, fingers)
        lastCx = m[0]
        lastCy = m[1]
        lastDist = m[2]
        lastAng = m[3]
    }

    // [centroid x, centroid y, distance and angle (degrees) between the first two fingers]
    private fun measure(e: MotionEvent, fingers: List<Int>): FloatArray {
        var sumX = 0f
        var sumY = 0f
        for (i in fingers) {
            sumX += e.getX(i)
            sumY += e.getY(i)
        }
        val dist = if (fingers.size >= 2)
            hypot(e.getX(fingers[0]) - e.getX(fingers[1]), e.getY(fingers[0]) - e.getY(fingers[1]))
        else 0f
        val angle = if (fingers.size >= 2)
            Math.toDegrees(
                atan2(
                    (e.getY(fingers[1]) - e.getY(fingers[0])).toDouble(),
                    (e.getX(fingers[1]) - e.getX(fingers[0])).toDouble()
                )
            ).toFloat()
        else 0f
        // Callers must pass at least one index or the centroid divides by zero. moveGesture
        // returns early on an empty list.
        return floatArrayOf(sumX / fingers.size, sumY / fingers.size, dist, angle)
    }

    private fun moveGesture(e: MotionEvent) {
        val fingers = fingerIndices(e, -1)
        if (fingers.isEmpty()) return
        val m = measure(e, fingers)
        // The rotation delta is wrapped into ±180° so that crossing the atan2 seam, for example
        // 179° to -179°, counts as 2° and not -358°.
        var dAng = if (lastDist > 0f && m[2] > 0f) m[3] - lastAng else 0f
        while (dAng > 180f) dAng -= 360f
        while (dAng < -180f) dAng += 360f
        // Rotation is weighted double against pixel movement when deciding whether the fingers
        // really moved.
        gestureTravel += abs(m[0] - lastCx) + abs(m[1] - lastCy) + abs(m[2] - lastDist) + abs(dAng) * 2f
        if (gestureTravel >= 24f) userMoved = true
        viewMatrix.postTranslate(m[0] - lastCx, m[1] - lastCy)
        if (lastDist > 0f && m[2] > 0f) {
            val ratio = m[2] / lastDist
            viewMatrix.getValues(values)
            val newScale = hypot(values[0], values[3]) * ratio
            // A step that would leave the 0.05 to 40 zoom range is dropped, while pan and rotation
            // still apply.
            if (newScale in 0.05f..40f) {
                viewMatrix.postScale(ratio, ratio, m[0], m[1])
            }
            if (dAng != 0f) {
                viewMatrix.postRotate(dAng, m[0], m[1])
            }
        }
        lastCx = m[0]
        lastCy = m[1]
        lastDist = m[2]
        lastAng = m[3]
        // Throttle cache rebuilds during the gesture to one per 90 ms.
        val now = System.nanoTime()
        // 90_000_000 ns is 90 ms. A new rebuild is not started while one is still running.
        if (!rebuildBusy && now - lastGestureRebuild > 90_000_000L) {
            lastGestureRebuild = now
            rebuildAllAsync()
        }
        invalidate()
    }

    private fun endGesture(tapTime: Long = -1L) {
        gesturing = false
        // A tap lasts under 350 ms and moves less than 30 travel units in total.
        val tap = tapTime >= 0L && tapTime - gestureStart < 350L && gestureTravel < 30f
        val twoFingerTap = tap && gesturePeak == 2
        val threeFingerTap = tap && gesturePeak >= 3
        if (twoFingerTap || threeFingerTap) {
            // Any small drift during the tap is undone, so undo or redo leaves the view where it
            // was.
            viewMatrix.set(gestureStartMatrix)
        }
        if (!twoFingerTap && !threeFingerTap) {
            snapRotation()
        }
        // Even after a tap, the caches are rebuilt if the restored matrix differs from the one
        // they were built with.
        if (!twoFingerTap && !threeFingerTap || viewMatrix != cacheMatrix) {
            rebuildAllAsync()
        }
        if (threeFingerTap) {
            if (canRedo) redo()
        } else if (twoFingerTap && canUndo) {
            undo()
        }
        onChanged?.invoke()
    }

    private fun isPen(type: Int): Boolean =
        type == MotionEvent.TOOL_TYPE_STYLUS || type == MotionEvent.TOOL_TYPE_ERASER

    private class Snap(
        val l: Layer,
        val rev: Int,
        val strokes: List<Stroke>,
        val image: Bitmap?,
        val imgM: Matrix,
        val spare: Bitmap?,
    )

    private class SnapHolder(var pre: WetSnapshot?, var post: WetSnapshot?)

    private inner class WetEngine : Thread("wet-sim") {
        @Volatile var running = true

        override fun run() {
            while (running) {
                var stepped = false
                for (layer in wetRegistry) {
                    val wet = layer.wet ?: continue
                    val pixels = layer.wetPixels ?: continue
                    val bitmaps = layer.wetBmp ?: continue
                    synchronized(wet) {
                        if (wet.active) {
                            // Stepping and rendering happen under the wet lock, so other code
                            // holding that lock sees a consistent simulation state.
                            wet.step(wetParams, tiltX, tiltY)
                            wet.render(pixels, wetParams)
                            // Render into the back buffer, then flip it to the front.
                            val back = 1 - layer.wetFront
                            // The back buffer is filled completely before wetFront flips, so
                            // readers of the front buffer never see a half-written frame.
                            bitmaps[back].setPixels(pixels, 0, wet.w, 0, 0, wet.w, wet.h)
                            layer.wetFront = back
                            stepped = true
                        }
                    }
                }
                if (stepped) postInvalidateOnAnimation()
                try {
                    if (stepped) {
                        // While any layer is active the loop runs at about 50 Hz.
                        Thread.sleep(20L)
                        continue
                    }
                    // Idle: wait for a wake-up, or poll again after 400 ms.
                    wake.tryAcquire(400L, TimeUnit.MILLISECONDS)
                    // Several wake signals that arrive while the loop is idle collapse into one
                    // pass.
                    wake.drainPermits()
                } catch (e: InterruptedException) {
                }
            }
        }
    }
}
