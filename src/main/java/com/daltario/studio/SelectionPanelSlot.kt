/*
 * Composes the selection panel for a drawing view from shared states that hold the selection
 * shape, the selection operation, whether a selection exists and the polygon point count.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.SelOp
import com.daltario.studio.canvas.SelShape
import com.daltario.studio.ui.SelectionPanel

/**
 * Shows the selection panel for the given view, reading the current selection state.
 */
class SelectionPanelSlot(
    private val view: DrawingView,
    private val selShapeState: MutableState<SelShape>,
    private val selOpState: MutableState<SelOp>,
    private val hasSelState: MutableState<Boolean>,
    private val polyNState: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // The panel's enabled flag comes from the has-selection state, so it follows whether a
        // selection currently exists.
        SelectionPanel(
            view = view,
            shape = selShapeState.value,
            op = selOpState.value,
            enabled = hasSelState.value,
            pointCount = polyNState.intValue,
        )
    }
}
