package com.daltario.studio

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerBlend
import com.daltario.studio.canvas.LayerInfo
import com.daltario.studio.ui.StudioButton
import com.daltario.studio.ui.Text

/** Görünüm kutusu: yakınlaştırma yüzdesi (menüsünde sığdır / döndürmeyi sıfırla) ve aktif katmanın karışım modu. */
internal fun PanelStackContent(
    zoomMenu: MutableState<Boolean>,
    zoomPct: MutableIntState,
    view: MutableState<DrawingView?>,
    activeLayer: LayerInfo,
    blendMenu: MutableState<Boolean>,
    activeId: MutableIntState,
): @Composable () -> Unit = {
    Box {
        StudioButton(zoomMenu.value, size = 44.dp, onClick = { zoomMenu.value = true }) { Text("%${zoomPct.intValue}") }
        DropdownMenu(expanded = zoomMenu.value, onDismissRequest = { zoomMenu.value = false }) {
            DropdownMenuItem(text = { Text("Ekrana sığdır") }, onClick = { zoomMenu.value = false; view.value?.resetView() })
            DropdownMenuItem(text = { Text("Döndürmeyi sıfırla") }, onClick = { zoomMenu.value = false; view.value?.resetRotation() })
        }
    }
    Box {
        StudioButton(blendMenu.value, size = 44.dp, onClick = { blendMenu.value = true }) { Text(activeLayer.blend.short) }
        DropdownMenu(expanded = blendMenu.value, onDismissRequest = { blendMenu.value = false }) {
            LayerBlend.entries.forEach { b ->
                DropdownMenuItem(text = { Text(b.label) }, onClick = { blendMenu.value = false; view.value?.setLayerBlend(activeId.intValue, b) })
            }
        }
    }
}
