/*
 * Builds the layers panel. LayersPanelContent lays out a header with a multi-select toggle and an
 * add button, an optional bulk-action bar, a scrollable layer list and the paper row.
 * LayerSubPanel shows either the settings or the menu for the active layer. They share panel state
 * through caller-owned MutableState objects (multi, menuOpen, settingsOpen, picked, renameFor), so
 * writing one recomposes every reader. Layer edits go to DrawingView, while layers, activeId and
 * the paper values are plain snapshots that change only when the caller builds the panel again.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo

/**
 * Gray used for inactive text: the multi toggle when it is off, and the paper row caption.
 */
private val Muted = Color(0xFF9A9A9A)

/**
 * Etkin katman için ya katman ayarlarını ya da katman menüsünü çizer.
 */
internal class LayerSubPanel(
    val view: DrawingView,
    val active: LayerInfo,
    val currentColor: Int,
    val onReference: (Int) -> Unit,
    val settingsOpen: MutableState<Boolean>,
    val renameFor: MutableState<LayerInfo?>,
    val menuOpen: MutableState<Boolean>,
) {

    // This is invoked like a composable function, so settingsOpen is read again on every
    // recomposition.
    @Composable
    operator fun invoke() {
        if (settingsOpen.value) {
            // Settings take precedence, so the menu stays hidden whenever settingsOpen is true,
            // even if menuOpen is also true.
            LayerSettings(view = view, info = active)
        } else {
            // Rename stores the active layer in renameFor and closes the menu, leaving the rename
            // UI to whatever reads renameFor. Set reference only reports the active id and leaves
            // the menu open.
            LayerMenu(
                view = view,
                info = active,
                fillColor = currentColor,
                onRename = { renameFor.value = active; menuOpen.value = false },
                onSetReference = { onReference(active.id) },
                onClose = { menuOpen.value = false },
            )
        }
    }
}

/**
 * Katman panelinin içeriği: başlık satırı (çoklu mod, katman ekle), çoklu seçim çubuğu,
 * katman listesi ve arka plan (paper) satırı.
 */
internal class LayersPanelContent(
    private val layers: List<LayerInfo>,
    private val view: DrawingView,
    private val subOpen: Boolean,
    private val activeId: Int,
    private val multi: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val settingsOpen: MutableState<Boolean>,
    private val picked: MutableState<Set<Int>>,
    private val paperColor: Int,
    private val currentColor: Int,
    private val paperVisible: Boolean,
) {
    /**
     * multi and picked are read during composition, so changing either recomposes the header, the
     * bar and the rows together.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .width(250.dp)
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
                // Başlık satırı
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Weight 1f pushes the toggle and the add button to the right edge of the
                    // header.
                    Text(
                        text = "Katmanlar",
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                    )
                    // Çoklu toggle
                    Text(
                        text = if (multi.value) "Çoklu ✓" else "Çoklu",
                        color = if (multi.value) Color.White else Muted,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (multi.value) Accent else Color.Transparent)
                            .clickable {
                                multi.value = !multi.value
                                // Switching mode in either direction closes both the layer menu
                                // and the layer settings.
                                menuOpen.value = false
                                settingsOpen.value = false
                                // Entering multi mode preselects the active layer, so active id 3
                                // gives {3}. Leaving the mode clears picked.
                                picked.value = if (multi.value) setOf(activeId) else emptySet()
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                    // Adds a layer through the view and closes the menu and settings. The new
                    // layer appears only once the panel is rebuilt with a fresh layers list.
                    ToolButton(false, onClick = {
                        view.addLayer()
                        menuOpen.value = false
                        settingsOpen.value = false
                    }) {
                        Text(text = "+")
                    }
                }

                // Çoklu modda seçim çubuğu: tümünü seç, temizle, birleştir, göster, gizle, sil.
                if (multi.value) {
                    // The count is read from picked, so it updates as soon as any row or bar
                    // action writes that set.
                    val count = picked.value.size
                    // The lambdas are positional and must follow MultiBar's order: select all,
                    // clear, merge, show, hide, delete. Select all takes ids from the layers
                    // snapshot. After a merge, picked becomes just the view's active layer id.
                    // After a delete, picked is empty, so it keeps no ids of removed layers.
                    MultiBar(
                        count,
                        { picked.value = layers.map { it.id }.toSet() },
                        { picked.value = emptySet() },
                        { view.mergeLayers(picked.value); picked.value = setOf(view.activeLayerId) },
                        { view.setLayersVisible(picked.value, true) },
                        { view.setLayersVisible(picked.value, false) },
                        { view.deleteLayers(picked.value); picked.value = emptySet() },
                    )
                }

                // The list height is capped at 150dp while a sub-panel is open and at 330dp
                // otherwise. Rows beyond the cap scroll.
                val listHeight = if (subOpen) 150.dp else 330.dp
                LazyColumn(
                    modifier = Modifier.heightIn(max = listHeight),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Son eklenen katman listenin en üstünde gösterilir.
                    val rows = layers.asReversed()
                    // Rows are keyed by layer id, so each row keeps its identity when layers are
                    // added, removed or reordered. i indexes the reversed list, so that same list
                    // goes to the row renderer: layers [A, B, C] display as C, B, A, and i = 0
                    // yields C.
                    items(rows.size, key = { rows[it].id }) { i ->
                        LayersPanelItemContent(
                            rows,
                            view = view,
                            activeId = activeId,
                            multi = multi,
                            picked = picked,
                            menuOpen = menuOpen,
                            settingsOpen = settingsOpen,
                        )(this, i)
                    }
                }

                // Small gap that separates the list from the paper row.
                Spacer(Modifier.height(4.dp))

                // The current drawing color is passed along so that tapping the swatch can apply
                // it to the paper.
                PaperRow(view, paperColor, currentColor, paperVisible)
            }
        }
}

// Arka plan (paper) satırı.
@Composable
internal fun PaperRow(view: DrawingView, paperColor: Int, currentColor: Int, paperVisible: Boolean) {
    // Both controls only call setPaper. The swatch applies the current color and keeps visibility,
    // and the checkbox flips visibility and keeps the paper color. The row shows the result only
    // when it is recomposed with new arguments.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
    // paper satırı: küçük swatch (tıklayınca mevcut renk) + yazı; işareti paper'ı gizler.
    Box(
        modifier = Modifier
            .size(56.dp, 28.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(paperColor))
            .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(6.dp))
            .clickable { view.setPaper(currentColor, paperVisible) },
    )
    // Weight 1f lets the caption take the free width, which pushes the checkbox to the right edge.
    Text(
        text = "Arka plan rengi",
        modifier = Modifier.weight(1f).padding(start = 12.dp),
        color = Muted,
        fontSize = 13.sp,
    )
    // The checkbox shows paperVisible, and a click sends its negation, so true becomes false.
    CheckBox(paperVisible, { view.setPaper(paperColor, !paperVisible) })
    }
}
