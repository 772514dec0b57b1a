/*
 * Gives the drawing view equal pixel insets on all four sides. This waits until a view exists and
 * the root has a positive width. It runs again whenever the view or that width changes.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.daltario.studio.canvas.DrawingView

import kotlin.math.roundToInt

@Composable
internal fun insetsEffect(
    density: Density,
    viewState: MutableState<DrawingView?>,
    rootSize: MutableState<IntSize>
) {
    // 12dp inset on every side once the root has been measured.
    LaunchedEffect(viewState.value, rootSize.value.width) {
        val v = viewState.value ?: return@LaunchedEffect
        // A zero width means the root is not measured yet.
        if (rootSize.value.width <= 0) return@LaunchedEffect
        // At density 2.0, 12dp becomes 24 px.
        val pad = with(density) { 12.dp.toPx() }.roundToInt()
        v.setInsets(pad, pad, pad, pad)
    }
}
