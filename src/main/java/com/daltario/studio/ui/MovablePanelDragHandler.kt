package com.daltario.studio.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag handler for a movable panel: starts from the panel's current pixel position and
 * moves it by the accumulated drag delta.
 */
class MovablePanelDragHandler(
    private val host: PanelHost,
    private val id: String,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Seeded from the panel's pixel position at each drag start, so moveTo gets absolute
        // coordinates and the panel never jumps to the touch point.
        var acc = Offset.Zero
        // Consuming each change keeps other gesture handlers from also reacting to the drag.
        detectDragGestures(
            onDragStart = { acc = host.px(id) },
            onDrag = { ch, d -> ch.consume(); acc += d; host.moveTo(id, acc.x, acc.y) },
        )
    }

}
