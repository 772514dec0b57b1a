/*
 * Composes the color panel from the HSV state, the palette store and shared states. Tab changes
 * and drag positions are written back to their states, while drops go to the callback supplied by
 * the caller.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import com.daltario.studio.ui.ColorPanel
import com.daltario.studio.ui.ColorTab
import com.daltario.studio.ui.HsvState
import com.daltario.studio.ui.PaletteStore

/**
 * Shows the color panel; the swap action exchanges the current and the secondary color.
 */
class ColorPanelSlot(
    private val hsv: HsvState,
    private val store: PaletteStore,
    private val onDrop: (Offset) -> Unit,
    private val secondaryState: MutableIntState,
    private val colorTabState: MutableState<ColorTab>,
    private val dropPosState: MutableState<Offset?>,
) {
    @Composable
    operator fun invoke(z: Boolean) {
        // The swap keeps the current ARGB in a temporary before setting the HSV state to the
        // secondary color, so the secondary then receives the old current color; without the
        // temporary both would end up equal.
        ColorPanel(
            hsv = hsv,
            selectedArgb = secondaryState.intValue,
            onSwap = {
                val tmp = hsv.argb; hsv.set(secondaryState.intValue); secondaryState.intValue = tmp
            },
            store = store,
            tab = colorTabState.value,
            onTab = { t -> colorTabState.value = t },
            onDragPos = { off -> dropPosState.value = off },
            onDrop = onDrop,
        )
    }
}
