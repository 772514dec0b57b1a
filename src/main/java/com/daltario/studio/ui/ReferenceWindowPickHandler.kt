/*
 * Turns touches on the reference image into colour picking, zoom, pan or moving the window, all
 * through the state objects passed in. A press held still until the long-press timeout starts
 * picking: pickPos, pickedColor and onPick are updated at each sampled point, and pickPos is
 * cleared when the finger lifts. Any other gesture goes to zooming and panning, which keeps zoom
 * in 1..8 and stores the image offset in tfx and tfy as fractions of the layout size. pickAt
 * reverses that same mapping to find the pixel, so the two must stay in step.
 */
package com.daltario.studio.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.IntSize

/**
 * Gesture handler for the reference window's image: a long press followed by a drag picks colours,
 * a pinch zooms, and a single-finger drag pans the zoomed image or moves the window.
 */
internal class ReferenceWindowPickHandler(
    private val bounds: IntSize,
    private val pickPos: MutableState<Offset?>,
    private val shown: Bitmap,
    private val onPick: (Int) -> Unit,
    private val tfx: androidx.compose.runtime.MutableFloatState,
    private val zoom: androidx.compose.runtime.MutableFloatState,
    private val tfy: androidx.compose.runtime.MutableFloatState,
    private val pickedColor: MutableState<Int?>,
    private val x: androidx.compose.runtime.MutableFloatState,
    private val y: androidx.compose.runtime.MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // Stays 0 only if the timeout expires while the one finger is still down within slop;
            // each exit through the loop's break sets it to 1.
            var cancelled = 0
            withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                // Lifting, moving past touch slop or adding a finger before the timeout rules out a long press.
                while (true) {
                    val ev = awaitPointerEvent()
                    val ch = ev.changes.firstOrNull { it.id == down.id }
                    if (ch == null || !ch.pressed || ev.changes.count { it.pressed } > 1 ||
                        (ch.position - down.position).getDistance() > viewConfiguration.touchSlop
                    ) {
                        cancelled = 1
                        break
                    }
                }
            }
            if (cancelled == 0) {
                pickPos.value = down.position
                pickAt(shown, onPick, tfx, zoom, tfy, pickedColor, down.position)
                val pointerId = down.id
                // Follows only the original pointer until it lifts, sampling a colour again at
                // every move.
                drag(pointerId) { ch ->
                    ch.consume()
                    pickPos.value = ch.position
                    pickAt(shown, onPick, tfx, zoom, tfy, pickedColor, ch.position)
                }
                pickPos.value = null
            } else {
                // If the finger already lifted while waiting for the long press, the gesture ends
                // with no pan or zoom.
                if (currentEvent.changes.none { it.pressed }) return@awaitEachGesture
                while (true) {
                    val ev = awaitPointerEvent()
                    val pressed = ev.changes.count { it.pressed }
                    if (pressed >= 2) {
                        transform(
                            zoom,
                            tfx,
                            tfy,
                            ev.calculateZoom(),
                            ev.calculatePan(),
                            ev.calculateCentroid(),
                        )
                    } else if (pressed == 1) {
                        val pan = ev.calculatePan()
                        if (zoom.floatValue > 1.01f) {
                            // Zoomed in: a single-finger drag pans the zoomed image
                            // (clamped inside transform) instead of moving the window.
                            transform(zoom, tfx, tfy, 1f, pan, Offset.Zero)
                        } else {
                            // Keeping max at 0 or more stops coerceIn from throwing when bounds
                            // are under 60 px; width 1080 gives maxX 1020.
                            val maxX = (bounds.width - 60f).coerceAtLeast(0f)
                            val maxY = (bounds.height - 60f).coerceAtLeast(0f)
                            x.floatValue = (x.floatValue + pan.x).coerceIn(0f, maxX)
                            y.floatValue = (y.floatValue + pan.y).coerceIn(0f, maxY)
                        }
                    }
                    // Moved changes are marked consumed so that handlers which honour consumption
                    // ignore them.
                    ev.changes.forEach { if (it.positionChanged()) it.consume() }
                    // The loop runs until every finger has lifted, so adding or dropping fingers
                    // mid-gesture switches between pinch and single-finger handling.
                    if (ev.changes.none { it.pressed }) break
                }
            }
        }
    }

    private fun PointerInputScope.transform(
        zoom: androidx.compose.runtime.MutableFloatState,
        tfx: androidx.compose.runtime.MutableFloatState,
        tfy: androidx.compose.runtime.MutableFloatState,
        gesZoom: Float, gesPan: Offset, gesCentroid: Offset,
    ) {
        // Flooring at 1 keeps the divisions below finite before layout gives a real size.
        val w = size.width.toFloat().coerceAtLeast(1f)
        val h = size.height.toFloat().coerceAtLeast(1f)
        val oldZoom = zoom.floatValue
        val newZoom = (oldZoom * gesZoom).coerceIn(1f, 8f)
        // Uses the ratio after clamping, so a pinch at the 1 or 8 limit scales nothing and only
        // pans.
        val dZoom = newZoom / oldZoom
        // Keeps the point under the centroid fixed: with w 1000, tfx 0, zoom 1 to 2 and centroid x
        // 500, panX is 500 - 500*2 = -500, so tfx is -0.5.
        val panX = gesCentroid.x - (gesCentroid.x - tfx.floatValue * w) * dZoom + gesPan.x
        val panY = gesCentroid.y - (gesCentroid.y - tfy.floatValue * h) * dZoom + gesPan.y
        zoom.floatValue = newZoom
        // Pan is clamped so you can't scroll past the picture edge.
        val lo = 1f - newZoom
        tfx.floatValue = (panX / w).coerceIn(lo, 0f)
        tfy.floatValue = (panY / h).coerceIn(lo, 0f)
    }

    private fun PointerInputScope.pickAt(
        bitmap: Bitmap,
        onPick: (Int) -> Unit,
        tfx: androidx.compose.runtime.MutableFloatState,
        zoom: androidx.compose.runtime.MutableFloatState,
        tfy: androidx.compose.runtime.MutableFloatState,
        pickedColor: MutableState<Int?>,
        pos: Offset,
    ) {
        val w = size.width.toFloat().coerceAtLeast(1f)
        val h = size.height.toFloat().coerceAtLeast(1f)
        // Undoes the offset and scale: with w 1000, tfx -0.5, zoom 2 and pos.x 500, (500 + 500) /
        // 2 gives 500, the middle of the unzoomed image.
        val unZoomedX = (pos.x - tfx.floatValue * w) / zoom.floatValue
        val unZoomedY = (pos.y - tfy.floatValue * h) / zoom.floatValue
        // The 0.9999 cap keeps px and py below the bitmap size, so getPixel stays in range even at
        // the far edge.
        val fx = (unZoomedX / w).coerceIn(0f, 0.9999f)
        val fy = (unZoomedY / h).coerceIn(0f, 0.9999f)
        val px = (fx * bitmap.width).toInt()
        val py = (fy * bitmap.height).toInt()
        // The OR forces full alpha, so a transparent pixel is reported as an opaque colour.
        val c = bitmap.getPixel(px, py) or 0xFF000000.toInt()
        pickedColor.value = c
        onPick(c)
    }
}
