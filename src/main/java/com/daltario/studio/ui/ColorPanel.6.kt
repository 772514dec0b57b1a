package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

@Composable
private fun ValueTab(state: HsvState) {
    val color = state.argb
    // RGB sliders scale their 0..1 position to 0..255 with rounding (0.5 gives 128) and keep the
    // other two channels fixed.
    val r = android.graphics.Color.red(color)
    val g = android.graphics.Color.green(color)
    val b = android.graphics.Color.blue(color)

    // Hue is held in degrees but fed to the slider as 0..1, so 180 maps to 0.5.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // HSV (T = hue, D = saturation, P = brightness).
        LabeledSlider("T", state.h / 360f, hueColors,
            { state.h = it * 360f }, state.h.roundToInt().toString())
        // Track runs from grey to full saturation at the current hue and brightness.
        LabeledSlider("D", state.s,
            listOf(Color.hsv(state.h, 0f, state.v), Color.hsv(state.h, 1f, state.v)),
            { state.s = it }, (state.s * 100).roundToInt().toString())
        // Track runs from black to full brightness at the current hue and saturation.
        LabeledSlider("P", state.v,
            listOf(Color.Black, Color.hsv(state.h, state.s, 1f)),
            { state.v = it }, (state.v * 100).roundToInt().toString())
        // RGB.
        LabeledSlider("R", r / 255f, listOf(Color(0, g, b), Color(255, g, b)),
            { state.set(android.graphics.Color.rgb((it * 255).roundToInt(), g, b)) }, r.toString())
        LabeledSlider("G", g / 255f, listOf(Color(r, 0, b), Color(r, 255, b)),
            { state.set(android.graphics.Color.rgb(r, (it * 255).roundToInt(), b)) }, g.toString())
        LabeledSlider("B", b / 255f, listOf(Color(r, g, 0), Color(r, g, 255)),
            { state.set(android.graphics.Color.rgb(r, g, (it * 255).roundToInt())) }, b.toString())
        // Hex code.
        HexField(state)
    }
}

@Composable
private fun HexField(state: HsvState) {
    // Alpha is masked off and the value zero-padded to six digits, e.g. 0xFF00A0FF gives "00A0FF".
    val current = "%06X".format(state.argb and 0xFFFFFF)
    // Local edit buffer, re-synced whenever the colour changes elsewhere.
    val text = remember(current) { mutableStateOf(current) }
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Hex", color = Color(0xFF9A9A9A), fontSize = 14.sp)
        // Input is upper-cased, stripped to hex digits and cut to six; the colour is committed
        // only once all six are present, so partial typing never changes it, and alpha is always
        // forced opaque.
        BasicTextField(
            value = text.value,
            onValueChange = { raw ->
                val clean = raw.uppercase().filter { it in "0123456789ABCDEF" }.take(6)
                text.value = clean
                if (clean.length == 6) state.set(0xFF000000.toInt() or clean.toInt(16))
            },
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            singleLine = true,
            cursorBrush = SolidColor(Color.White),
            modifier = Modifier
                .width(120.dp)
                .background(trackColor, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}
