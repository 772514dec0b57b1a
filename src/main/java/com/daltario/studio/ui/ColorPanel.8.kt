package com.daltario.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Thirteen stops from 0 to 360 degrees, so the first and last are both red and the sweep gradient
 * meets without a seam.
 */
private val hueColors = List(13) { Color.hsv(it * 30f, 1f, 1f) }

@Composable
fun DiscPicker(hsv: HsvState, size: Dp, harmony: Harmony? = null) {
    var px by remember { mutableStateOf(IntSize(1, 1)) }
    var region by remember { mutableIntStateOf(0) } // 0 = hue ring, 1 = saturation/value area

    // Maps a pointer position to hue (ring) or saturation/value (inner disc);
    // the region is chosen when a gesture starts and kept while dragging.
    fun applyPointer(o: Offset, start: Boolean) {
        // These sizes must match those in the draw block below, or touches will not line up with
        // what is drawn.
        val cx = px.width / 2f
        val cy = px.height / 2f
        val outer = min(px.width, px.height) / 2f
        val ringW = outer * 0.20f
        val triRadius = outer - ringW - outer * 0.07f
        val dx = o.x - cx
        val dy = o.y - cy
        val dist = hypot(dx, dy)
        // The region is fixed when a gesture starts, with a margin of 3.5% of the radius in favour
        // of the inner disc. For example, outer 100 gives ringW 20, triRadius 73 and a cutoff at
        // 76.5.
        val r = if (start) { if (dist > triRadius + outer * 0.035f) 0 else 1 } else region
        if (start) region = r
        if (r == 0) {
            // The y axis points down, so the angle grows clockwise. This matches the sweep
            // gradient and drawRingMarker, so the handle lands where the pointer is.
            val deg = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
            hsv.h = if (deg < 0f) deg + 360f else deg
        } else {
            // Points outside the disc are scaled back onto its edge, so dragging past it still
            // gives values in 0..1.
            val clampedDist = if (dist > triRadius) triRadius / dist else 1f
            val sx = dx * clampedDist
            val sy = dy * clampedDist
            hsv.s = ((sx / triRadius) + 1f) / 2f
            // Inverted so the top edge is value 1, matching the black overlay at 110 and the
            // handle at 133.
            hsv.v = 1f - ((sy / triRadius) + 1f) / 2f
        }
    }

    Canvas(
        Modifier
            .size(size)
            .onSizeChanged { px = it }
            .pointerInput(Unit) {
                detectTapGestures { o -> applyPointer(o, true) }
            }
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { o -> applyPointer(o, true) },
                    onDrag = { change, _ ->
                        change.consume()
                        applyPointer(change.position, false)
                    },
                )
            },
    ) {
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        val center = Offset(cx, cy)
        val outer = min(this.size.width, this.size.height) / 2f
        val ringW = outer * 0.20f
        val triRadius = outer - ringW - outer * 0.07f // small breathing gap
        // Hue ring — a proper annulus
        drawCircle(
            brush = Brush.sweepGradient(hueColors, center),
            radius = outer - ringW / 2f,
            style = Stroke(width = ringW),
        )
        // Saturation × value square within a circular clip
        val triClip = Path().apply {
            addOval(Rect(center, triRadius))
        }
        clipPath(triClip, ClipOp.Intersect) {
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(Color.White, Color.hsv(hsv.h, 1f, 1f)),
                    center.x - triRadius, center.x - triRadius + triRadius * 2,
                ),
                topLeft = center - Offset(triRadius, triRadius),
                size = Size(triRadius * 2, triRadius * 2),
            )
            // Transparent-to-black over the white-to-hue fill darkens toward the bottom, so the
            // top row shows full value.
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Black),
                    center.y - triRadius, center.y - triRadius + triRadius * 2,
                ),
                topLeft = center - Offset(triRadius, triRadius),
                size = Size(triRadius * 2, triRadius * 2),
            )
        }
        drawCircle(Color(0x66000000), triRadius, center, style = Stroke(1.5.dp.toPx()))

        // Harmony markers (secondary hints around the ring)
        if (harmony != null) {
            harmony.offsets.forEach { off ->
                if (off.toFloat() == 0f) return@forEach
                // Adding 360 keeps negative offsets positive before the modulo. For example, h 10
                // with offset -30 gives 340.
                val hh = (hsv.h + off.toFloat() + 360f) % 360f
                drawRingMarker(center, outer, ringW, hh, primary = false)
            }
        }
        // Ring handle (primary)
        drawRingMarker(center, outer, ringW, hsv.h, primary = true)
        // Saturation/value handle
        val tx = center.x + (hsv.s * 2f - 1f) * triRadius
        val ty = center.y + ((1f - hsv.v) * 2f - 1f) * triRadius
        val handle = Offset(tx, ty)
        drawCircle(Color.hsv(hsv.h, hsv.s, hsv.v), 11.dp.toPx(), handle)
        drawCircle(Color.White, 11.dp.toPx(), handle, style = Stroke(3.dp.toPx()))
        drawCircle(Color(0x88000000), 13.dp.toPx(), handle, style = Stroke(1.dp.toPx()))
    }
}

private fun DrawScope.drawRingMarker(c: Offset, outer: Float, ringW: Float, deg: Float, primary: Boolean) {
    val rad = Math.toRadians(deg.toDouble())
    val ringR = outer - ringW / 2f
    val p = Offset(c.x + ringR * cos(rad).toFloat(), c.y + ringR * sin(rad).toFloat())
    val r = ringW * if (primary) 0.42f else 0.30f
    drawCircle(Color.hsv(deg, 1f, 1f), r, p)
    drawCircle(Color.White, r, p, style = Stroke(3.dp.toPx()))
}
