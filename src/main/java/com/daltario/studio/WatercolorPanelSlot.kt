package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.ui.WatercolorPanel

/**
 * Shows the watercolor panel; toggling tilt writes it back to the tilt state.
 */
class WatercolorPanelSlot(
    private val view: DrawingView,
    private val tiltOnState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Tilt is read from and written to the same state, so the toggle shows its new value on
        // the next recomposition.
        WatercolorPanel(
            view = view,
            tiltEnabled = tiltOnState.value,
            onTilt = { v -> tiltOnState.value = v },
        )
    }
}
