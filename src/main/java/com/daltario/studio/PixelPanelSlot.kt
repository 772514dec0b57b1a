/*
 * Composes the pixel panel for a drawing view, passing the current cell size and grid visibility
 * from shared states, and closes the panel by setting the popup state to NONE.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.ui.PixelPanel

/**
 * Shows the pixel panel with the current cell size and grid setting.
 */
class PixelPanelSlot(
    private val view: DrawingView,
    private val pixelCellState: MutableIntState,
    private val pixelGridState: MutableState<Boolean>,
    private val popupState: MutableState<Popup>,
) {
    @Composable
    operator fun invoke() {
        PixelPanel(
            view = view,
            pixelSize = pixelCellState.intValue,
            gridVisible = pixelGridState.value,
            onClose = { popupState.value = Popup.NONE },
        )
    }
}
