/*
 * Pointer handler for one palette swatch: a tap loads palette.colors[slot] into the shared
 * HsvState, and a long press asks PaletteStore to remove that slot from the palette at index.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PaletteTapHandler(
    private val store: PaletteStore,
    private val index: Int,
    private val slot: Int,
    private val hsv: HsvState,
    private val palette: Palette,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { store.removeColor(index, slot) },
            onTap = { hsv.set(palette.colors[slot]) }
        )
    }
}
