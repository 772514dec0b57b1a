/*
 * Composes the transform panel for a drawing view from the move-step and magnet states. The step
 * callback writes the new value back to the move-step state, which is read during composition, so
 * the panel receives that value on the next recomposition.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.ui.TransformPanel

/**
 * Shows the transform panel; changing the step writes it back to the move-step state.
 */
class TransformPanelSlot(
    private val view: DrawingView,
    private val moveStepState: MutableFloatState,
    private val magnetOnState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TransformPanel(
            view = view,
            moveStep = moveStepState.floatValue,
            magnetOn = magnetOnState.value,
            onStep = { v -> moveStepState.floatValue = v },
        )
    }
}
