/*
 * Renders a compact panel for adjusting one of three brush settings (size, opacity or stabilizer),
 * picked by kind. PrecisionPopup chooses a label, chip list, step action and setter for that kind,
 * then passes the current slider value and setter to PrecisionSlider and the chip pills. Every
 * control reports its change through the caller's callback and never stores the value itself, so
 * the panel redraws only when the caller passes a new value back in. For size, the slider value
 * and chip values are slider positions in 0–1, not points.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

// Nokta değerini (1–200) slider konumuna (0–1) çevirir.
private fun vOfPts(pts: Float): Float = sqrt(((pts - 1f) / 199f).coerceIn(0f, 1f))

private val PanelBg = Color(0xF0D8D8D8)
private val TextDark = Color(0xFF2E2E2E)
private val Soft = Color(0xFF8E8E8E)
private val Bold = TextStyle(fontWeight = FontWeight.Bold)

/**
 * Kompakt ayar paneli: sayısal etiket, dokunmatik slider, ± adım düğmeleri
 * ve hızlı değer hapları.
 */
@Composable
fun PrecisionPopup(
    kind: PrecisionKind,
    sizeValue: Float,
    opacityValue: Float,
    stabilizerValue: Float,
    onSizeSet: (Float) -> Unit,
    onOpacitySet: (Float) -> Unit,
    onStabilizerSet: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Türe göre etiket, hızlı-değer haplarının listesi ve değer/ayar okuyucu.
    val label: String
    // These vals have no initializer, so every branch of the when below must assign all seven, or
    // the code will not compile. Adding a PrecisionKind constant means adding a full branch here.
    val chips: List<Pair<String, Float>>
    val chipSelected: (Float) -> Boolean
    val stepBy: (Int) -> Unit
    val value: Float
    val set: (Float) -> Unit
    val title: String

    when (kind) {
        PrecisionKind.SIZE -> {
            val pts = sizeOf(sizeValue)
            label = "%.1f pts".format(pts)
            chips = listOf(13f, 21f, 34f, 55f).map { "${it.roundToInt()} pts" to vOfPts(it) }
            // A chip counts as selected when its size is within half a point of the current size,
            // read through sizeOf.
            chipSelected = { v -> abs(sizeOf(v) - pts) < 0.5f }
            // Each step moves half a point, and the result is clamped to 1–200 before it is turned
            // back into a slider position. For example, 13.2 pts with + becomes 13.7 pts.
            stepBy = { d -> onSizeSet(vOfPts((pts + 0.5f * d).coerceIn(1f, 200f))) }
            value = sizeValue; set = onSizeSet; title = "Boyut"
        }
        PrecisionKind.OPACITY -> {
            label = "${(opacityValue * 100).roundToInt()}%"
            chips = listOf(25, 50, 75, 100).map { "$it%" to it / 100f }
            // The 0.005 tolerance is half a percent, so a chip highlights whenever the rounded
            // label shows its exact percentage.
            chipSelected = { v -> abs(v - opacityValue) < 0.005f }
            // Opacity steps by one percent and never drops below 0.02. At 0.02, pressing − gives
            // 0.01, which is clamped back to 0.02.
            stepBy = { d -> onOpacitySet((opacityValue + 0.01f * d).coerceIn(0.02f, 1f)) }
            value = opacityValue; set = onOpacitySet; title = "Opaklık"
        }
        PrecisionKind.STABILIZER -> {
            label = "${(stabilizerValue * 100).roundToInt()}%"
            chips = listOf(0, 25, 50, 75).map { "$it%" to it / 100f }
            chipSelected = { v -> abs(v - stabilizerValue) < 0.005f }
            // Unlike opacity, the stabilizer can be stepped all the way down to 0.
            stepBy = { d -> onStabilizerSet((stabilizerValue + 0.01f * d).coerceIn(0f, 1f)) }
            value = stabilizerValue; set = onStabilizerSet; title = "Sabitleyici"
        }
    }

    Column(
        modifier = modifier
            .width(292.dp)
            .shadow(8.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(PanelBg)
            .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Başlık satırı: [≋] Boyut ………… 13.2 pts
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Draws two rounded horizontal strokes at 28% and 72% of the height as a small icon.
            Canvas(Modifier.size(14.dp, 12.dp)) {
                listOf(0.28f, 0.72f).forEach { k ->
                    drawLine(
                        color = TextDark,
                        start = Offset(0f, size.height * k),
                        end = Offset(size.width, size.height * k),
                        strokeWidth = 2f.dp.toPx(),
                        cap = StrokeCap.Round,
                    )
                }
            }
            // weight(1f) lets the title take up the spare width, which pushes the value label to
            // the right edge.
            Text(
                title,
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                fontSize = 14.sp, color = TextDark, style = Bold,
            )
            Text(label, fontSize = 14.sp, color = Soft, style = Bold)
        }
        // − ──────────── ● ──────────── +
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            StepButton("−") { stepBy(-1) }
            // The chip values become tick marks, so each tick sits exactly where tapping that chip
            // would move the thumb.
            PrecisionSlider(value, chips.map { it.second }, set, modifier = Modifier.weight(1f))
            StepButton("+") { stepBy(1) }
        }
        // Hızlı değer hapları.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A tap sets the chip value directly. For size, that value is already a slider
            // position from vOfPts.
            chips.forEach { (chipLabel, v) ->
                val sel = chipSelected(v)
                Text(
                    chipLabel,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (sel) Color(0xFFF6F6F6) else Color.Transparent)
                        .clickable { set(v) }
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    fontSize = 13.sp,
                    color = if (sel) TextDark else Color(0xFF5A5A5A),
                    textAlign = TextAlign.Center,
                    style = if (sel) Bold else TextStyle.Default,
                )
            }
        }
    }
}

/**
 * Draws a 26dp circular button with a translucent dark fill and runs onClick on each tap.
 */
@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(Color(0x22000000))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 16.sp, color = TextDark, style = Bold)
    }
}

/**
 * Geniş dokunmatik slider: dokunma ve sürükleme değeri ayarlar,
 * hızlı değer noktaları işaretlenir.
 */
@Composable
private fun PrecisionSlider(
    value: Float,
    marks: List<Float>,
    onChange: (Float) -> Unit,
    modifier: Modifier,
) {
    // Starts at 1 and is replaced by the measured width once onSizeChanged runs.
    var widthPx by remember { mutableFloatStateOf(1f) }
    // Jest korutinini yeniden başlatmadan en güncel callback'i kullan.
    val currentChange by rememberUpdatedState(onChange)
    // Touches map onto the track inside the drawn 8dp inset, so the thumb lands under the finger.
    val padPx = with(LocalDensity.current) { 8.dp.toPx() }
    // Converts a touch x into a track fraction after removing the 8dp inset on each side. With a
    // 200px width and a 16px inset, x = 100 gives 84 / 168 = 0.5.
    fun at(x: Float) = ((x - padPx) / (widthPx - 2 * padPx)).coerceIn(0f, 1f)

    Box(
        modifier = modifier
            .height(30.dp)
            .onSizeChanged { widthPx = it.width.toFloat() }
            .pointerInput(Unit) {
                // The tap position is taken as a fraction of the track and clamped, so touches
                // past either end give 0 or 1.
                detectTapGestures { o -> currentChange(at(o.x)) }
            }
            .pointerInput(Unit) {
                // onDragStart reports the first touch point immediately, so the thumb jumps under
                // the finger before any movement.
                detectDragGestures(
                    onDragStart = { o -> currentChange(at(o.x)) },
                    onDrag = { c, _ ->
                        c.consume()
                        currentChange(at(c.position.x))
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val cy = size.height / 2f
            // This inset must match padPx above, or the thumb would drift away from the finger.
            val pad = 8.dp.toPx()
            val w = size.width - pad * 2
            // The value is clamped again here, so an out-of-range value still draws the thumb on
            // the track.
            val x = pad + w * value.coerceIn(0f, 1f)
            // Draws the full grey track first, then the dark filled part from the start up to the
            // thumb on top of it.
            drawLine(Color(0xFFB4B4B4), Offset(pad, cy), Offset(pad + w, cy), 2.dp.toPx(), StrokeCap.Round)
            drawLine(Color(0xFF3A3A3A), Offset(pad, cy), Offset(x, cy), 2.dp.toPx(), StrokeCap.Round)
            marks.forEach { m ->
                val mx = pad + w * m
                // Each mark is a vertical tick 12dp tall, centred on the track.
                drawLine(Color(0xFF8A8A8A), Offset(mx, cy - 6.dp.toPx()), Offset(mx, cy + 6.dp.toPx()), 1.2.dp.toPx())
            }
            // A larger translucent circle offset 1dp downward acts as the thumb's shadow.
            drawCircle(Color(0x33000000), 8.5.dp.toPx(), Offset(x, cy + 1.dp.toPx()))
            drawCircle(Color(0xFF262626), 7.dp.toPx(), Offset(x, cy))
            // Adds a thin white outline at 35% alpha around the dark thumb.
            drawCircle(Color.White.copy(alpha = 0.35f), 7.dp.toPx(), Offset(x, cy), style = Stroke(width = 1.dp.toPx()))
        }
    }
}
