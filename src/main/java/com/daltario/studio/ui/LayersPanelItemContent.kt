/*
 * Renders one layer row and maps its taps onto shared panel state. In multi mode a tap toggles the
 * layer's membership in picked. Otherwise a tap selects the layer, or toggles the menu if the
 * layer is already active.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo

/**
 * Katman listesindeki tek bir satırı ve dokunma davranışlarını çizer.
 */
internal class LayersPanelItemContent(
    val items: List<LayerInfo>,
    val view: DrawingView,
    val activeId: Int,
    val multi: MutableState<Boolean>,
    val picked: MutableState<Set<Int>>,
    val menuOpen: MutableState<Boolean>,
    val settingsOpen: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val info = items[i]
        // The highlight follows picked in multi mode and the active id otherwise.
        val selected = if (multi.value) picked.value.contains(info.id) else info.id == activeId
        val tap = tap@{
            if (multi.value) {
                // Toggle membership: with picked {1, 2}, tapping 2 gives {1} and tapping 3 gives
                // {1, 2, 3}. The view still selects the tapped layer.
                picked.value = if (picked.value.contains(info.id))
                    picked.value - info.id else picked.value + info.id
                view.selectLayer(info.id)
                return@tap
            }
            // Tapping the already active layer toggles its menu and closes settings instead of
            // selecting it again.
            if (info.id == activeId) {
                menuOpen.value = !menuOpen.value
                settingsOpen.value = false
                return@tap
            }
            view.selectLayer(info.id)
            menuOpen.value = false
            settingsOpen.value = false
        }
        // The blend label opens settings for another layer but toggles them on the active one; the
        // menu always closes.
        val blendClick = {
            view.selectLayer(info.id)
            settingsOpen.value = !settingsOpen.value || info.id != activeId
            menuOpen.value = false
        }
        LayerRow(view = view, info = info, selected = selected,
            onClick = tap, onBlendClick = blendClick)
    }
}
