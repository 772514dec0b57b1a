/*
 * Draws the dock's brush, eraser and layers buttons and a color swatch, and changes the shared
 * Compose state passed into the constructor. The brush and eraser handlers call selectSlot: the
 * brush passes the remembered lastBrushSlot and the eraser passes slot 5. Both then set popup to
 * NONE and decide whether the dock is shown. The layers button and the swatch touch other states:
 * layersOpen and menuOpen for the first, and popup and dropPos for the second.
 */
package com.daltario.studio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.daltario.studio.ui.StudioButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Layers
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.daltario.studio.ui.I18n
import com.daltario.studio.ui.StudioBlue

/**
 * color is a plain Int fixed when the object is built, unlike the state fields, so the swatch
 * shows a new color only on a new instance.
 */
class DockButtonsContent(
    private val brushes: com.daltario.studio.canvas.BrushStore,
    private val showDock: MutableState<Boolean>,
    private val eraser: MutableState<Boolean>,
    private val lastBrushSlot: androidx.compose.runtime.MutableIntState,
    private val slots: androidx.compose.runtime.snapshots.SnapshotStateList<com.daltario.studio.ui.ToolSlot>,
    private val hsv: com.daltario.studio.ui.HsvState,
    private val view: MutableState<com.daltario.studio.canvas.DrawingView?>,
    private val activeSlot: androidx.compose.runtime.MutableIntState,
    private val sizeV: androidx.compose.runtime.MutableFloatState,
    private val popup: MutableState<Popup>,
    private val toolState: MutableState<com.daltario.studio.canvas.Tool>,
    private val layersOpen: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val color: Int,
    private val onDrop: (Offset?) -> Unit,
    private val dropPos: MutableState<Offset?>,
) {
    @androidx.compose.runtime.Composable
    fun Content() {
// Coming from the eraser, this reselects the last brush slot and keeps the dock open; otherwise it
// toggles the dock.
StudioButton(showDock.value, size = 44.dp,
    onClick = {
        val wasEraser = eraser.value
        if (eraser.value) selectSlot(slots, brushes, hsv, view, activeSlot, sizeV, eraser, lastBrushSlot, lastBrushSlot.value)
        popup.value = Popup.NONE; showDock.value = wasEraser || !showDock.value
    }
) { com.daltario.studio.ui.StudioIcon(Icons.Filled.Edit, I18n.tr("Fırça")) }
// The eraser is shown as selected only when the eraser flag is set and no tool is active. For
// example, eraser true with any tool other than Tool.NONE shows it unselected.
val eraserActive = eraser.value && toolState.value == com.daltario.studio.canvas.Tool.NONE
// The handler checks the state again at tap time. Tapping the eraser while it is already active
// toggles the dock, and any other tap selects slot 5 and opens the dock.
StudioButton(eraserActive, size = 44.dp,
    onClick = {
        val wasActive = eraser.value && toolState.value == com.daltario.studio.canvas.Tool.NONE
        selectSlot(slots, brushes, hsv, view, activeSlot, sizeV, eraser, lastBrushSlot, 5)
        popup.value = Popup.NONE
        showDock.value = if (wasActive) !showDock.value else true
    }
) { Box(Modifier.semantics { contentDescription = I18n.tr("Silgi") }) { com.daltario.studio.ui.EraserIcon() } }
// Opening or closing layers also closes the menu, but popup and dock visibility are left as they
// are.
StudioButton(layersOpen.value, size = 44.dp,
    onClick = { layersOpen.value = !layersOpen.value; menuOpen.value = false }
) { com.daltario.studio.ui.StudioIcon(Icons.Filled.Layers, I18n.tr("Katmanlar")) }
Box(Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
    // The border turns blue while the color popup is open. Dragging writes each position into
    // dropPos, and the drop hands a possibly null Offset to onDrop.
    com.daltario.studio.ui.ColorDropSwatch(
        color = Color(color),
        size = 34.dp,
        borderColor = if (popup.value == Popup.COLOR) StudioBlue else Color.White,
        shape = CircleShape,
        onTap = { togglePopup(popup, menuOpen, showDock, Popup.COLOR) },
        onDragPos = { dropPos.value = it },
        onDrop = onDrop,
    )
}
    }
}
