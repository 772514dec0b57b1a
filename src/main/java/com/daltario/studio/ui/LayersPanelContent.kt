package com.daltario.studio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo

/**
 * Etkin katman için ya katman ayarlarını ya da katman menüsünü çizer.
 */
private class LayersPanelContent(
    val view: DrawingView,
    val active: LayerInfo,
    val currentColor: Int,
    val onReference: (Int) -> Unit,
    val settingsOpen: MutableState<Boolean>,
    val renameFor: MutableState<LayerInfo?>,
    val menuOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        val active = active
        // Settings take precedence: while settingsOpen is true, the menu is never drawn, whatever
        // menuOpen holds.
        if (settingsOpen.value) {
            LayerSettings(view = view, info = active)
        } else {
            val renameFor1 = renameFor
            // Renaming stores the active layer in renameFor and closes the menu; referencing
            // passes only its id.
            LayerMenu(
                view = view,
                info = active,
                currentColor = currentColor,
                onRename = { renameFor1.value = active; menuOpen.value = false },
                onReference = { onReference(active.id) },
                onClose = { menuOpen.value = false },
            )
        }
    }
}
