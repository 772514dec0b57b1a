package com.daltario.studio.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no value of its own. The caller must feed each reported fraction back in as value for the
 * thumb to move.
 */
@Composable
fun GradientSlider(
    value: Float,                // 0..1
    colors: List<Color>,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 1 rather than 0 so a touch before the first layout divides by 1 instead of 0.
    var widthPx by remember { mutableFloatStateOf(1f) }
    // Gesture handlers are keyed on Unit, so they read the latest callback through this state.
    val cb by rememberUpdatedState(onChange)

    Box(
        modifier = modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(14.dp))
            .onSizeChanged { widthPx = it.width.toFloat() }
            .drawBehind {
                drawRect(brush = Brush.horizontalGradient(colors))
                // Thumb position.
                val r = 14.dp.toPx()
                // Clamped so the full circle stays inside the clipped track. Near the ends the
                // thumb rests one radius in from the edge, not under the touch point. coerceIn
                // throws if the track is narrower than 28dp.
                val cx = (value.coerceIn(0f, 1f) * size.width).coerceIn(r, size.width - r)
                drawCircle(Color.White, radius = 11.dp.toPx(), center = Offset(cx, size.height / 2f),
                    style = Stroke(3.dp.toPx()))
            }
            .pointerInput(Unit) {
                // A touch is reported as a fraction of the width. For example, x = 50 on a 200px
                // track gives 0.25.
                detectTapGestures { pos -> cb((pos.x / widthPx).coerceIn(0f, 1f)) }
            }
            .pointerInput(Unit) {
                // The drag start also reports a value, so the thumb jumps to the finger. Consuming
                // each move keeps enclosing gesture handlers from acting on the drag.
                detectDragGestures(
                    onDragStart = { pos -> cb((pos.x / widthPx).coerceIn(0f, 1f)) },
                    onDrag = { change, _ ->
                        change.consume()
                        cb((change.position.x / widthPx).coerceIn(0f, 1f))
                    },
                )
            },
    )
}

@Composable
private fun LabeledSlider(
    label: String,
    value: Float,
    gradient: List<Color>,
    onValueChange: (Float) -> Unit,
    display: String,
) {
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Single-letter labels get a narrow column so those rows leave more width to the slider.
        Text(label, Modifier.width(if (label.length > 1) 68.dp else 18.dp),
            color = Color(0xFFB0B0B0), fontSize = 13.sp)
        GradientSlider(value, gradient, onValueChange, Modifier.weight(1f))
        Text(display, Modifier.width(40.dp), fontSize = 13.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.End)
    }
}
