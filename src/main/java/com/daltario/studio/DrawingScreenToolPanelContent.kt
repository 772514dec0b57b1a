/*
 * Renders the drawing screen's tool panel as a composable function object built from the shared
 * brush, slot, color and popup state. In eraser mode it shows a height-capped, scrollable dock of
 * eraser brushes; otherwise it shows a dock of the first five tool slots. A tap in either dock
 * updates the selection and then closes the popup. When the brush library flag is set, a divider
 * and the library are added below the dock, with an import action that opens the document picker.
 */
package com.daltario.studio

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.ui.BrushDockList
import com.daltario.studio.ui.BrushLibrary
import com.daltario.studio.ui.HsvState
import com.daltario.studio.ui.ToolSlot

/**
 * Takes all of its state through the constructor, so the invoke body has no parameters and can be
 * passed as a plain composable lambda.
 */
internal class DrawingScreenToolPanelContent(
    private val store: BrushStore,
    private val rootHdp: Float,
    private val slots: SnapshotStateList<ToolSlot>,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val eraser: MutableState<Boolean>,
    private val popup: MutableState<Popup>,
    private val activeSlot: MutableIntState,
    private val hsv: HsvState,
    private val view: MutableState<DrawingView?>,
    private val sizeV: MutableFloatState,
    private val lastBrushSlot: MutableIntState,
    private val brushLibOpen: MutableState<Boolean>) :
    @Composable
    () -> Unit {
    @Composable
    override fun invoke() {
        // Switching between eraser and tool mode, or opening the library, changes the column's
        // height, and this modifier animates that change.
        Column(modifier = Modifier.animateContentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // Eraser mode lists the eraser brushes; otherwise the first five tool slots are shown
            if (eraser.value) {
                val eraserBrushes: List<Brush> = store.brushesIn("Silgi")
                // Scrollable list capped at half the root height, but never lower than 120dp
                val maxListHeight: Dp = maxOf((rootHdp / 2).dp, 120.dp)
                // The box sizes itself to its content up to the cap and scrolls beyond it; a root
                // height of 800dp gives a 400dp cap, while 200dp gives 100dp, which is raised to
                // 120dp.
                Box(modifier = Modifier.heightIn(max = maxListHeight).verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart) {
                    // This is -1 when the current eraser is not in the list, and then no dock
                    // entry is marked.
                    val selectedIndex: Int = eraserBrushes.indexOfFirst { it.id == store.eraserSelected.id }
                    // Keyed on eraserBrushes because the callback indexes into it; a stale list would
                    // map taps to the wrong brush.
                    BrushDockList(store, eraserBrushes, selectedIndex, remember<(Int) -> Unit>(store, eraserBrushes) {
                        { i ->
                            store.eraserSelected = eraserBrushes[i]
                            popup.value = Popup.NONE
                        }
                    })
                }
            } else {
                // Dock positions 0 to 4 match slot indices, so a tapped index can go straight to
                // selectSlot.
                val tools = slots.take(5).map { it.brush }
                // An active slot of 7, for example, lies outside the dock and yields -1, so no
                // dock entry is marked.
                val selected: Int = if (activeSlot.intValue < 5) activeSlot.intValue else -1
                BrushDockList(store, tools, selected, remember<(Int) -> Unit>(store) {
                    { index ->
                        selectSlot(slots, store, hsv, view, activeSlot, sizeV, eraser, lastBrushSlot, index)
                        popup.value = Popup.NONE
                    }
                })
            }
            if (brushLibOpen.value) {
                // A 1dp translucent white line separates the dock from the library.
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color(0x22FFFFFF)))
                BrushLibrary(
                    store,
                    eraser.value,
                    remember<() -> Unit>(picker) { { picker.launch(arrayOf("*/*")) } },
                    Modifier,
                    220.dp
                )
            }
        }
    }
}
