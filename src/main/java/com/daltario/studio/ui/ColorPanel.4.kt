package com.daltario.studio.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.Black
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Hues 0, 60 … 360; the seventh stop wraps back to red so the track spans the whole circle.
 */
private val hueColors = List(7) { Color.hsv(it * 60f, 1f, 1f) }

@Composable private fun ClassicTab(hsv: HsvState) {
    // Starts at 1x1, not zero, so setSV never divides by zero before the first layout reports a
    // size.
    var sqSize by remember { mutableStateOf(IntSize(1, 1)) }
    // Maps a position inside the square to saturation (x) and value (y).
    fun setSV(p: Offset) {
        // Drags can leave the box, so both results are clamped; y is flipped so the top edge is
        // value 1.
        hsv.s = (p.x / sqSize.width).coerceIn(0f, 1f)
        hsv.v = (1f - p.y / sqSize.height).coerceIn(0f, 1f)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(
            Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(12.dp))
                .onSizeChanged { sqSize = it }
                .drawBehind {
                    drawRect(Brush.horizontalGradient(listOf(White, Color.hsv(hsv.h, 1f, 1f))))
                    // Must follow the white-to-hue layer so the bottom darkens to black.
                    drawRect(Brush.verticalGradient(listOf(Color.Transparent, Black)))
                    val x = hsv.s * size.width
                    val y = (1f - hsv.v) * size.height
                    drawCircle(White, 11.dp.toPx(), Offset(x, y), style = Stroke(3.dp.toPx()))
                    // A black ring outside the white one keeps the marker visible on light and
                    // dark areas.
                    drawCircle(Black, 12.5.dp.toPx(), Offset(x, y), style = Stroke(1.dp.toPx()))
                }
                .pointerInput(Unit) { detectTapGestures { setSV(it) } }
                .pointerInput(Unit) {
                    // Consuming each change keeps enclosing scrollables from taking the drag.
                    detectDragGestures(onDragStart = { setSV(it) }) { ch, _ -> ch.consume(); setSV(ch.position) }
                },
        )
        LabeledSlider("Ton", hsv.h / 360f, hueColors, { hsv.h = it * 360f }, "${hsv.h.roundToInt()}°")
        LabeledSlider("Doygunluk", hsv.s, listOf(Color.hsv(hsv.h, 0f, hsv.v), Color.hsv(hsv.h, 1f, hsv.v)), { hsv.s = it },
            "${(hsv.s * 100).roundToInt()}")
        LabeledSlider("Parlaklık", hsv.v, listOf(Black, Color.hsv(hsv.h, hsv.s, 1f)), { hsv.v = it },
            "${(hsv.v * 100).roundToInt()}")
    }
}
