/*
 * Draws a floating layers panel for a DrawingView and a second floating panel under it for the
 * active layer. The main panel holds a header with a layer count and an add button, an optional
 * multi-select action bar, a scrolling list of layer rows and a paper row. The second panel shows
 * either the menu or the settings of the active layer. LayersPanel keeps all UI state (open flags,
 * rename target, select mode, selected ids) in remembered Compose state and passes plain callbacks
 * to the stateless row, bar, menu and settings composables. Edits go to the view or to
 * onSendToReference and never change `layers` locally, so results appear only when the caller
 * recomposes with a new list and activeId.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerBlend
import com.daltario.studio.canvas.LayerInfo
import com.daltario.studio.canvas.Tool
import kotlin.math.roundToInt

/**
 * Grey used for secondary text and for icon tints on rows that are not highlighted.
 */
private val Muted = Color(0xFF9A9A9A)

/**
 * activeId may match no entry in layers; then `active` is null and the floating panel is never
 * shown. maxLayers only feeds the header text, and multiSelect only decides whether the
 * select-mode toggle is offered.
 */
@Composable
fun LayersPanel(
    view: DrawingView,
    layers: List<LayerInfo>,
    activeId: Int,
    maxLayers: Int,
    multiSelect: Boolean,
    fillColor: Int,
    paperColor: Int,
    paperVisible: Boolean,
    onSendToReference: (Int) -> Unit = {},
) {
    // menuOpen and settingsOpen are meant to be mutually exclusive; every handler that opens one
    // of them clears the other.
    var menuOpen by remember { mutableStateOf(false) }       // katman menüsü açık mı
    var settingsOpen by remember { mutableStateOf(false) }   // katman ayarları açık mı
    var renameLayer by remember { mutableStateOf<LayerInfo?>(null) }
    // Looked up again on each recomposition, so an open menu or settings panel always reflects the
    // current LayerInfo for activeId.
    val active = layers.firstOrNull { it.id == activeId }
    var selectMode by remember { mutableStateOf(false) }     // çoklu seçim modu
    var selectedIds by remember { mutableStateOf(emptySet<Int>()) }

    // Artık var olmayan katmanları seçimden çıkar.
    val alive = selectedIds.filter { sid -> layers.any { it.id == sid } }.toSet()
    // Writing state during composition causes another pass, and the size check stops that from
    // looping. With selected ids {3,5} and layer 5 deleted, alive is {3}, so the state is written
    // once; on the next pass both sets have size 1 and nothing is written.
    if (alive.size != selectedIds.size) selectedIds = alive
    // Select mode hides the floating panel without clearing menuOpen or settingsOpen. If either
    // flag was set, leaving select mode shows that panel again.
    val showFloating = !selectMode && active != null && (menuOpen || settingsOpen)

    Column(horizontalAlignment = Alignment.End) {
        // Katman listesi — yüzen panel.
        FloatingPanel(shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.width(250.dp).padding(6.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Katmanlar ${layers.size}/$maxLayers", Modifier.weight(1f), color = Muted,
                        fontSize = 12.sp)
                    // Entering and leaving select mode both start from an empty selection.
                    if (multiSelect) Text(
                        if (selectMode) "Bitti" else "Se\u00e7",
                        Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                            selectMode = !selectMode
                            selectedIds = emptySet()
                        }.padding(horizontal = 8.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 12.sp
                    )
                    // Adding a layer closes both floating panels.
                    ToolButton(false, onClick = { view.addLayer(); menuOpen = false; settingsOpen = false }) { Text("+") }
                }
                // Merge and delete clear the selection because the ids they used no longer match
                // the result. Show and hide keep it, so the same group can be toggled again.
                if (selectMode) MultiBar(
                    selectedIds.size,
                    onSelectAll = { selectedIds = layers.map { it.id }.toSet() },
                    onSelectNone = { selectedIds = emptySet() },
                    onMerge = {
                        view.mergeLayers(selectedIds.toList())
                        selectedIds = emptySet()
                    },
                    onShow = { selectedIds.forEach { view.setLayerVisible(it, true) } },
                    onHide = { selectedIds.forEach { view.setLayerVisible(it, false) } },
                    onDelete = {
                        selectedIds.forEach { view.deleteLayer(it) }
                        selectedIds = emptySet()
                    }
                )
                // The list is capped at 360dp and scrolls inside that height; the paper row below
                // stays outside the scroll.
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // asReversed draws the last element of layers at the top of the list. The
                    // highlight follows set membership in select mode and activeId otherwise.
                    layers.asReversed().forEach { layer ->
                        LayerRow(
                            view,
                            layer,
                            if (selectMode) layer.id in selectedIds else layer.id == activeId,
                            onClick = {
                                if (selectMode) {
                                    // Tapping a row in select mode toggles only its id; the view's
                                    // active layer is not changed.
                                    selectedIds = if (layer.id in selectedIds) selectedIds - layer.id
                                    else selectedIds + layer.id
                                } else if (layer.id == activeId) {
                                    // A second tap on the active row toggles its menu and closes
                                    // settings, so at most one floating panel is open.
                                    menuOpen = !menuOpen
                                    settingsOpen = false
                                } else {
                                    // Selecting another row keeps menuOpen as it is, so an open
                                    // menu follows the new active layer. The blend handler below
                                    // toggles settingsOpen even when it switches layers: with
                                    // settings open on layer A, tapping B's blend label selects B
                                    // and closes settings.
                                    view.selectLayer(layer.id)
                                }
                            },
                            onBlendClick = {
                                if (layer.id != activeId) view.selectLayer(layer.id)
                                settingsOpen = !settingsOpen
                                menuOpen = false
                            }
                        )
                    }
                }
                // The paper row is inside the floating panel but below the scrolling column, so it
                // is always visible.
                PaperRow(view, paperColor, fillColor, paperVisible)
            }
        }
        // Etkin katmanın menüsü ya da ayarları — listenin altında yüzen panel.
        if (showFloating && active != null) {
            // `active != null` is checked again here so it can be used as non-null inside the
            // lambdas below.
            FloatingPanel(
                modifier = Modifier.padding(top = 6.dp),
                shape = RoundedCornerShape(10.dp)
            ) {
                // When settingsOpen is true, settings are shown in place of the menu. onRename
                // closes the menu and stores this LayerInfo as the rename target; onClose clears
                // both flags.
                if (settingsOpen) LayerSettings(view, active)
                else LayerMenu(
                    view, active, fillColor,
                    onRename = {
                        menuOpen = false
                        renameLayer = active
                    },
                    onSetReference = { onSendToReference(active.id) },
                    onClose = {
                        menuOpen = false
                        settingsOpen = false
                    }
                )
            }
        }
    }

    // The dialog exists only while renameLayer is non-null. Its remembered text leaves composition
    // when the dialog closes, so each opening starts from that layer's stored name; the info.id
    // key also resets it if the target changes while the dialog is open. Kaydet passes newName to
    // the view exactly as typed.
    renameLayer?.let { info ->
        var newName by remember(info.id) { mutableStateOf(info.name) }
        AlertDialog(
            onDismissRequest = { renameLayer = null },
            title = { Text("Katman\u0131 yeniden adland\u0131r") },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    view.renameLayer(info.id, newName)
                    renameLayer = null
                }) { Text("Kaydet") }
            },
            dismissButton = {
                TextButton(onClick = { renameLayer = null }) { Text("\u0130ptal") }
            }
        )
    }
}

/**
 * Enablement depends on count. Merge needs at least two layers, show, hide and delete need at
 * least one, and select-all and select-none always work. With count = 1, only merge is disabled.
 */
@Composable
internal fun MultiBar(
    count: Int,
    onSelectAll: () -> Unit,
    onSelectNone: () -> Unit,
    onMerge: () -> Unit,
    onShow: () -> Unit,
    onHide: () -> Unit,
    onDelete: () -> Unit
) {
    // Üstte seçili katman sayacı, altında iki satır aksiyon chip'i.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "$count katman se\u00e7ili",
            modifier = Modifier.padding(start = 4.dp),
            color = Muted,
            fontSize = 12.sp
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top) {
            MultiBarChip("Birle\u015ftir", count >= 2, false, onMerge)
            MultiBarChip("T\u00fcm\u00fc", true, false, onSelectAll)
            MultiBarChip("Hi\u00e7biri", true, false, onSelectNone)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top) {
            MultiBarChip("G\u00f6ster", count > 0, false, onShow)
            MultiBarChip("Gizle", count > 0, false, onHide)
            MultiBarChip("Sil", count > 0, true, onDelete)
        }
    }
}

/**
 * A disabled chip is still drawn, in grey, and ignores taps. The grey takes precedence over the
 * warn red, so a disabled delete chip looks like every other disabled chip.
 */
@Composable
private fun MultiBarChip(
    text: String,
    enabled: Boolean,
    warn: Boolean,
    onClick: () -> Unit
) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(6.dp))
            .background(Color(0x22FFFFFF))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        color = when {
            !enabled -> Color(0xFF666666)
            warn -> Color(0xFFFF6B6B)
            else -> Color.White
        },
        fontSize = 12.sp
    )
}

/**
 * The whole row calls onClick. The blend label and the checkbox have their own clickables, which
 * take their taps first, so tapping them does not also trigger the row handler.
 */
@Composable
internal fun LayerRow(
    view: DrawingView,
    info: LayerInfo,
    selected: Boolean,
    onClick: () -> Unit,
    onBlendClick: () -> Unit
) {
    // When no thumbnail is available, the box shows only the checkerboard and its border.
    val img = rememberLayerThumb(view, info)
    val txt = Color(0xFFE0E0E0)
    Row(
        Modifier.fillMaxWidth().height(46.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) Accent else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Şeffaflık açıkça görünür olsun diye sabit dama zemin çizilir.
        Box(Modifier.size(52.dp, 38.dp).clip(RoundedCornerShape(4.dp))
            .drawBehind { checker() }
            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(4.dp))) {
            // Fit scales the thumbnail to fit inside the 38dp-high box without changing its aspect
            // ratio.
            if (img != null) Image(img, null, Modifier.fillMaxWidth().height(38.dp),
                contentScale = ContentScale.Fit)
        }
        Column(Modifier.weight(1f).padding(start = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(info.name, color = if (selected) Color.White else txt, fontSize = 12.sp,
                maxLines = 1)
            // Nitelik simgeleri: ıslak · kilit · alfa kilidi · kırpma maskesi.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // On the highlighted row every attribute icon turns white so it stays readable on
                // the accent background.
                if (info.wet) Icon(Icons.Filled.WaterDrop, null, Modifier.size(11.dp),
                    tint = if (selected) Color.White else Color(0xFF6FB2FF))
                if (info.locked) Icon(Icons.Filled.Lock, null, Modifier.size(11.dp),
                    tint = if (selected) Color.White else Muted)
                if (info.alphaLock) Text("\u03b1", color = if (selected) Color.White else Muted,
                    fontSize = 11.sp)
                if (info.clipping) Text("\u21b3", color = if (selected) Color.White else Muted,
                    fontSize = 11.sp)
            }
        }
        // Karışım modu göstergesi.
        Text(info.blend.short, Modifier.clip(RoundedCornerShape(4.dp))
            .clickable(onClick = onBlendClick).padding(horizontal = 8.dp, vertical = 6.dp),
            color = if (selected) Color.White else Muted, fontSize = 12.sp)
        // The new visibility is computed from info.visible as composed; the checkbox changes only
        // after the view reports the new state through `layers`.
        CheckBox(info.visible) { view.setLayerVisible(info.id, !info.visible) }
    }
}

/**
 * Tiles the draw area with s-sized squares that alternate by the parity of col + row, starting at
 * the top-left corner. The last row and column can extend past the edge and are cut off by the
 * clip applied before drawBehind. For 52×38 px with s = 5, the loops draw 11 columns (up to x =
 * 50) and 8 rows (up to y = 35).
 */
private fun DrawScope.checker() {
    val s = 5.dp.toPx()
    var row = 0
    while (row * s < size.height) {
        var col = 0
        while (col * s < size.width) {
            drawRect(Color(if ((col + row) % 2 == 0) 0xFF555555 else 0xFF3F3F3F),
                Offset(col * s, row * s),
                Size(s, s))
            col++
        }
        row++
    }
}

/**
 * The border is always drawn; the light fill and the check icon appear only when checked is true.
 * The icon is centered by contentAlignment.
 */
@Composable
internal fun CheckBox(checked: Boolean, onClick: () -> Unit) {
    // Küçük özel onay kutusu (~20dp).
    Box(
        Modifier.padding(horizontal = 4.dp).size(20.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (checked) Color(0xFFE6E6E6) else Color.Transparent)
            .border(1.5.dp, Color(0xFFBBBBBB), RoundedCornerShape(5.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (checked) Icon(Icons.Filled.Check, null, Modifier.size(14.dp),
            tint = Color(0xFF222222))
    }
}

/**
 * Katman menüsü: üstte yeniden adlandır / referansa gönder / kopyala /
 * alttakiyle birleştir / taşı-ölçekle / doldur / temizle, ayraçtan sonra
 * nitelikler (alfa kilidi, kırpma, kilit), alta da yukarı/aşağı/sil.
 * Yükseklik sınırı var — uzun listede kaydırılır.
 */
@Composable
internal fun LayerMenu(
    view: DrawingView,
    info: LayerInfo,
    fillColor: Int,
    onRename: () -> Unit,
    onSetReference: () -> Unit,
    onClose: () -> Unit
) {
    Column(
        Modifier.width(250.dp).heightIn(max = 300.dp)
            .verticalScroll(rememberScrollState()).padding(vertical = 4.dp)
    ) {
        // The menu does not close itself here; the onRename handler in LayersPanel closes it when
        // it opens the rename dialog.
        MItem("Yeniden adland\u0131r", onClick = { onRename() })
        // The reference callback runs before the panel closes, while info still refers to this
        // layer.
        MItem("Referansa g\u00f6nder") {
            onSetReference(); onClose()
        }
        MItem("Kopyala") {
            view.duplicateLayer(info.id); onClose()
        }
        MItem("Alttakiyle birle\u015ftir") {
            view.mergeDown(info.id); onClose()
        }
        // Görsel katman konumunu/boyutunu transform aracıyla düzenler.
        if (info.image) MItem("G\u00f6rseli ta\u015f\u0131 / \u00f6l\u00e7ekle") {
            view.setTool(Tool.TRANSFORM); onClose()
        }
        MItem("Katman\u0131 doldur") {
            // fillColor comes from LayersPanel's caller, not from this layer.
            view.fillLayer(info.id, fillColor); onClose()
        }
        MItem("Temizle") {
            view.clearLayer(info.id); onClose()
        }
        Box(Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .height(1.dp).background(Color(0x22FFFFFF)))
        // Each toggle sends the opposite of the value this LayerInfo held when composed. None of
        // the three toggles calls onClose.
        MItem("Alfa kilidi", checked = info.alphaLock) {
            view.setAlphaLock(info.id, !info.alphaLock)
        }   // menü açık kalır, çoklu dokunuş serbest
        MItem("K\u0131rpma maskesi", checked = info.clipping) {
            view.setClipping(info.id, !info.clipping)
        }
        MItem("Katman kilidi", checked = info.locked) {
            view.setLayerLocked(info.id, !info.locked)
        }
        Box(Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .height(1.dp).background(Color(0x22FFFFFF)))
        // Moves pass +1 and -1 and keep the menu open so a layer can be moved several steps in a
        // row.
        MItem("Yukar\u0131 ta\u015f\u0131") {
            view.moveLayer(info.id, 1)
        }
        MItem("A\u015fa\u011f\u0131 ta\u015f\u0131") {
            view.moveLayer(info.id, -1)
        }
        // Deleting closes the panel, so no panel is left open for a layer that is gone.
        MItem("Sil", warn = true) {
            view.deleteLayer(info.id); onClose()
        }
    }
}

/**
 * A check is drawn only when checked is true. Null (not a toggle) and false look the same.
 */
@Composable
private fun MItem(text: String, checked: Boolean? = null, warn: Boolean = false,
    onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(32.dp).clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, Modifier.weight(1f), color = if (warn) Color(0xFFFF6B6B)
            else Color.White, fontSize = 13.sp)
        if (checked == true) Icon(Icons.Filled.Check, null, Modifier.size(15.dp),
            tint = Color.White)
    }
}

/**
 * The settings panel is capped at 300dp and scrolls, because there is one row for each blend mode.
 */
@Composable
internal fun LayerSettings(view: DrawingView, info: LayerInfo) {
    Column(
        Modifier.width(250.dp).heightIn(max = 300.dp)
            .verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The opacity is shown as a rounded percentage: 0.375 gives 37.5, which roundToInt turns
        // into 38.
        Text("Opakl\u0131k %" + (info.opacity * 100).roundToInt(), color = Muted,
            fontSize = 13.sp)
        // Every value from the slider goes straight to setLayerOpacity. The label and slider
        // follow the value reported back in info.
        GradientSlider(info.opacity, listOf(Color(0xFF2A2A2A), Color(0xFFEDEDED)),
            { view.setLayerOpacity(info.id, it) }, Modifier.fillMaxWidth())

        Text("Kar\u0131\u015f\u0131m modu", color = Muted, fontSize = 13.sp)
        // There is one row for each LayerBlend entry, in declaration order. The current mode gets
        // a tinted background and a check. Tapping any row, including the current one, calls
        // setLayerBlend.
        LayerBlend.entries.forEach { bm ->
            Row(
                Modifier.fillMaxWidth().height(28.dp).clip(RoundedCornerShape(6.dp))
                    .background(if (info.blend == bm) Accent.copy(alpha = 0.35f) else Color.Transparent)
                    .clickable { view.setLayerBlend(info.id, bm) }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(bm.label, Modifier.weight(1f), fontSize = 13.sp)
                if (info.blend == bm) Icon(Icons.Filled.Check, null, Modifier.size(14.dp))
            }
        }
    }
}
