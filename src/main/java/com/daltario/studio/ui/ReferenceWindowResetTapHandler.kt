/*
 * Returns a reference window's view to its default on each tap by writing to three float states
 * that the caller owns: zoom goes back to 1, and both pan offsets go back to 0.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap to reset a reference window's zoom and pan. */
internal class ReferenceWindowResetTapHandler(
    private val zoom: MutableFloatState,
    private val tfx: MutableFloatState,
    private val tfy: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // All three are written in one callback, so zoom and pan reset together. A tap when they
        // are already at 1, 0 and 0 leaves the values unchanged.
        detectTapGestures(onTap = { zoom.floatValue = 1f; tfx.floatValue = 0f; tfy.floatValue = 0f })
    }
}
