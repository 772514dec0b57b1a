/*
 * Draws a panel stack whose visibility the caller chooses, holding the zoom, view, layer,
 * blend-menu and active-id state it hands to the stack's content.
 */
package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo
import com.daltario.studio.ui.PanelStack

/**
 * Implementing a composable function type lets an instance be passed anywhere a plain composable
 * lambda taking the visibility flag is expected.
 */
internal class DrawingScreenPanelStackBody(
    private val zoomMenu: MutableState<Boolean>,
    private val zoomPct: MutableIntState,
    private val view: MutableState<DrawingView?>,
    private val activeLayer: LayerInfo,
    private val blendMenu: MutableState<Boolean>,
    private val activeId: MutableIntState) : @Composable (Boolean) -> Unit {
    @Composable
    override fun invoke(visible: Boolean) {
        // Each call builds fresh content from the same state holders, so the content reads their
        // current values.
        PanelStack(visible, 8.dp, PanelStackContent(zoomMenu, zoomPct, view, activeLayer, blendMenu, activeId))
    }
}
