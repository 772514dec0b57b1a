/*
 * Shows brush size and opacity controls in one of two layouts: a vertical column or a horizontal
 * row. Both layouts write slider positions into the same two shared states, sizeV and opacityV.
 * The size readout comes from the separate size argument, not from sizeV, so the caller must
 * derive it. Opacity writes are clamped in both layouts.
 */
package com.daltario.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltario.studio.ui.StudioSlider
import com.daltario.studio.ui.Text
import com.daltario.studio.ui.VerticalSlider

import kotlin.math.roundToInt

/**
 * sizeV holds the raw slider position, which VerticalSlider's label treats as 0..1; color is used
 * only by the vertical sliders.
 */
@Composable
internal fun BrushSizeContent(
    vertical: Boolean,
    size: Float,
    sizeV: MutableFloatState,
    opacityV: MutableFloatState,
    color: Int,
) {
    if (vertical) {
        Column(
            Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Rounds the pixel size, so 12.6 shows "13"; unlike the row layout, no " px" suffix is
            // added here.
            Text("${size.roundToInt()}", color = Color(0xFFD5DAE3), fontSize = 11.sp)
            VerticalSlider(
                value = sizeV.floatValue,
                onValueChange = { sizeV.floatValue = it },
                // slider position t maps quadratically onto 1..200 px
                label = { t -> "${(199f * t * t + 1f).roundToInt()} px" },
                height = 150.dp,
                color = color,
            )
            // An 8 dp gap plus the column's 6 dp spacing separates the size and opacity groups.
            Box(Modifier.height(8.dp))
            // The percent sign comes first: opacity 0.456 becomes 45.6, which shows as "%46".
            Text("%${(opacityV.floatValue * 100).roundToInt()}", color = Color(0xFFD5DAE3), fontSize = 11.sp)
            VerticalSlider(
                value = opacityV.floatValue,
                onValueChange = { opacityV.floatValue = it.coerceIn(0.02f, 1f) },
                label = { v -> "%${(v * 100).roundToInt()}" },
                height = 150.dp,
                color = color,
            )
        }
    } else {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The row layout's sliders get no label or color.
            StudioSlider(
                value = sizeV.floatValue,
                onChange = { sizeV.floatValue = it },
                modifier = Modifier.width(150.dp),
            )
            Text("${size.roundToInt()} px", color = Color(0xFFD5DAE3), fontSize = 12.sp)
            Box(Modifier.width(6.dp))
            StudioSlider(
                value = opacityV.floatValue,
                onChange = { opacityV.floatValue = it.coerceIn(0.02f, 1f) },
                modifier = Modifier.width(150.dp),
            )
            Text("%${(opacityV.floatValue * 100).roundToInt()}", color = Color(0xFFD5DAE3), fontSize = 12.sp)
        }
    }
}
