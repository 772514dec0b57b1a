/*
 * Builds a Compose settings panel that edits the wet-paint parameters of a DrawingView. Each
 * slider keeps a remembered local float, seeded once from view.wetParams. Every change is written
 * both to that local state and directly into the shared params object, so the view reads new
 * values without any extra callback. Tilt toggling is reported upward through onTilt. Three
 * buttons call addWetLayer, dryActive and rewetActive on the view.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltario.studio.canvas.DrawingView

private val Muted = Color(0xFF9A9A9A)
/**
 * The two colors are passed to every GradientSlider as its track colors.
 */
private val WaterTrack = listOf(Color(0xFFE8F3FF), Color(0xFF3D8BFF))

@Composable
fun WatercolorPanel(view: DrawingView, tiltEnabled: Boolean, onTilt: (Boolean) -> Unit) {
    val p = view.wetParams
    // remember has no key, so these values are read from wetParams only on first composition. If
    // the params change elsewhere, the sliders keep showing their old numbers.
    val wet = remember { mutableFloatStateOf(p.wetness) }
    val pig = remember { mutableFloatStateOf(p.pigment) }
    val flo = remember { mutableFloatStateOf(p.flow) }
    val dry = remember { mutableFloatStateOf(p.dry) }
    val gra = remember { mutableFloatStateOf(p.granulation) }
    val edg = remember { mutableFloatStateOf(p.edge) }
    val tilt = remember { mutableFloatStateOf(p.tilt) }

    Column(Modifier.width(280.dp).padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text("Suluboya", fontSize = 15.sp)
        Text(
            "Islak boya fırçaları suluboya katmanında çalışır; yoksa ilk darbede otomatik açılır.",
            fontSize = 11.sp, color = Muted
        )
        // Setting the local state makes the label and slider recompose. The second assignment is
        // what the view actually uses.
        Param("Islaklık", wet.floatValue) { wet.floatValue = it; p.wetness = it }
        Param("Pigment", pig.floatValue) { pig.floatValue = it; p.pigment = it }
        Param("Yayılma (kanama)", flo.floatValue) { flo.floatValue = it; p.flow = it }
        Param("Kuruma hızı", dry.floatValue) { dry.floatValue = it; p.dry = it }
        Param("Granülasyon", gra.floatValue) { gra.floatValue = it; p.granulation = it }
        Param("Kenar koyulaşması", edg.floatValue) { edg.floatValue = it; p.edge = it }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Eğime göre akış", fontSize = 13.sp)
                Text("Tableti yatırınca boya akar", fontSize = 11.sp, color = Muted)
            }
            Switch(checked = tiltEnabled, onCheckedChange = onTilt)
        }
        // The strength slider is shown only while tiltEnabled is true. Hiding it leaves p.tilt
        // unchanged.
        if (tiltEnabled) {
            Param("Eğim şiddeti", tilt.floatValue) { tilt.floatValue = it; p.tilt = it }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PanelButton("Katman ekle", Modifier.weight(1f)) { view.addWetLayer() }
            PanelButton("Kurut", Modifier.weight(1f)) { view.dryActive() }
            PanelButton("Islat", Modifier.weight(1f)) { view.rewetActive() }
        }
    }
}

@Composable
private fun Param(label: String, value: Float, onChange: (Float) -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth()) {
            Text(label, fontSize = 12.sp, color = Muted, modifier = Modifier.weight(1f))
            // The value is shown as a truncated whole percent. For example, 0.456 × 100 = 45.6,
            // and toInt gives 45.
            Text((value * 100).toInt().toString(), fontSize = 12.sp, color = Muted)
        }
        GradientSlider(value, WaterTrack, onChange, Modifier.fillMaxWidth())
    }
}

@Composable
private fun PanelButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    // Modifier order matters here. clip comes before background, so the fill gets rounded corners.
    // clickable wraps the height and padding, so the tap area covers the whole 32dp box. The top
    // padding of 7dp pushes the label down inside that box.
    Text(
        label,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0x18FFFFFF))
            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .height(32.dp)
            .padding(top = 7.dp)
    )
}
