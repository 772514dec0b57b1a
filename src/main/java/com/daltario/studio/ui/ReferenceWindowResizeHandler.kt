/*
 * Resizes the reference window with horizontal drags: each drag step adds its x change to w,
 * limited to between minW and the room right of x less an 8 px margin. For example, bounds 1080
 * and x 700 give maxW 372. maxW is floored at minW, so coerceIn always gets a valid range.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * Drag handle that resizes the reference window's width, keeping its right edge inside the bounds.
 */
internal class ReferenceWindowResizeHandler(
    private val bounds: IntSize,
    private val minW: Float,
    private val x: androidx.compose.runtime.MutableFloatState,
    private val w: androidx.compose.runtime.MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDrag = { change, drag ->
                change.consume()
                val maxW = (bounds.width - x.floatValue - 8f)
                    .coerceAtLeast(minW)
                w.floatValue = (w.floatValue + drag.x).coerceIn(minW, maxW)
            },
        )
    }
}
