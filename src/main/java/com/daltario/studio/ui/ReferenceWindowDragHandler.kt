package com.daltario.studio.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/** Drags a reference window, keeping its position inside the [bounds] size less a 60px margin. */
internal class ReferenceWindowDragHandler(
    private val bounds: IntSize,
    private val x: MutableFloatState,
    private val y: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Bounds of 1080x1920 keep x in 0..1020. The floor at 0 stops coerceIn throwing when a side is under 60.
        detectDragGestures(onDrag = { change, delta ->
            change.consume()
            x.floatValue = (x.floatValue + delta.x)
                .coerceIn(0f, (bounds.width - 60f).coerceAtLeast(0f))
            y.floatValue = (y.floatValue + delta.y)
                .coerceIn(0f, (bounds.height - 60f).coerceAtLeast(0f))
        })
    }
}
