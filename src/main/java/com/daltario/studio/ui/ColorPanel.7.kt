package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColorPanel(
    state: HsvState,
    recentColors: List<Int> = emptyList(),
    palette: PaletteStore? = null,
    favorites: FavoriteStore? = null,
    perRow: Int = 10,
) {
    val mode = remember { mutableIntStateOf(0) } // 0 renk karesi, 1 hex, 2 son, 3 favoriler, 4 paletler
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = mode.intValue == 0, onClick = { mode.intValue = 0 }, label = { Text("Renk karesi") })
            FilterChip(selected = mode.intValue == 1, onClick = { mode.intValue = 1 }, label = { Text("Hex") })
            FilterChip(selected = mode.intValue == 2, onClick = { mode.intValue = 2 }, label = { Text("Son kullanılanlar") })
            FilterChip(selected = mode.intValue == 3, onClick = { mode.intValue = 3 }, label = { Text("Favoriler") })
            FilterChip(selected = mode.intValue == 4, onClick = { mode.intValue = 4 }, label = { Text("Paletler") })
        }
        // Mode 2 and any other value fall through to the recent-colors list.
        when (mode.intValue) {
            0 -> HsvPicker(state)
            1 -> HexField(state)
            3 -> FavoritesTab(favorites, state, perRow)
            4 -> if (palette != null) PalettesTab(palette, state, perRow)
                 else Text("Palet deposu yok", color = Color(0xFF8A8A92))
            else -> RecentSwatches(recentColors, state)
        }
    }
}

@Composable
private fun PalettesTab(store: PaletteStore, state: HsvState, perRow: Int = 10) {
    val sel = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val palettes = store.palettes
    // The selection is clamped because it can outlive the palette it pointed at, for example after
    // a palette is deleted. coerceIn(0, -1) throws on an empty list, so store.palettes must hold
    // at least one palette.
    val idx = sel.intValue.coerceIn(0, palettes.lastIndex)
    val pal = palettes[idx]
    // 30 rengin altındayken ekleme (+) hücresi gösterilir.
    val canAdd = pal.colors.size < 30
    val cells = pal.colors.size + (if (canAdd) 1 else 0)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Palet sekme çubuğu (yatay).
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            palettes.forEachIndexed { i, p ->
                androidx.compose.material3.FilterChip(
                    selected = i == idx, onClick = { sel.intValue = i }, label = { Text(p.name) },
                )
            }
            // The index is read from store.palettes after newPalette(), not from the palettes
            // value captured above, whose lastIndex would be one short.
            androidx.compose.material3.FilterChip(
                selected = false, onClick = { store.newPalette(); sel.intValue = store.palettes.lastIndex }, label = { Text("+ Yeni") },
            )
        }
        // Renk ızgarası: seçili rengi ekle, dokun = seç/ata, uzun bas = sil.
        val boxSize = 26.dp
        // This is ceiling division, so perRow must be greater than zero. For example, 12 colors
        // plus the add cell make 13 cells, which need 2 rows of 10.
        val rows = (cells + perRow - 1) / perRow
        for (ri in 0 until rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (b in 0 until perRow) {
                    val i = ri * perRow + b
                    if (i < pal.colors.size) {
                        Box(
                            modifier = Modifier
                                .size(boxSize)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(pal.colors[i]))
                                .border(1.dp, Color(0x44FFFFFF), RoundedCornerShape(6.dp))
                                .pointerInput(idx, pal.colors) {
                                    // The tap handlers capture i and the color list, so
                                    // pointerInput is keyed on idx and pal.colors to restart them
                                    // whenever either changes.
                                    detectTapGestures(
                                        onTap = { state.setArgb(pal.colors[i]) },
                                        onLongPress = { store.removeColor(idx, i) },
                                    )
                                },
                        )
                    } else if (i == pal.colors.size && canAdd) {
                        // The add cell sits directly after the last color and appears only while
                        // the palette has fewer than 30 colors.
                        Box(
                            modifier = Modifier
                                .size(boxSize)
                                .clip(RoundedCornerShape(6.dp))
                                .border(1.dp, Color(0x88FFFFFF), RoundedCornerShape(6.dp))
                                .clickable { store.addColor(idx, state.rgb()) },
                            contentAlignment = Alignment.Center,
                        ) { Text("+", color = Color(0xFFB0B0B0), fontSize = 16.sp) }
                    } else {
                        // The last row is padded with empty spacers so the columns stay aligned,
                        // which is 7 spacers in the 13-cell example.
                        Spacer(Modifier.size(boxSize))
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Dokun: renk seç · Boş kareye dokun: rengi ekle · Uzun bas: sil",
                modifier = Modifier.weight(1f),
                color = Color(0xFF9A9A9A),
                fontSize = 11.sp,
            )
            // Deleting is offered only while more than one palette exists, so the list stays
            // non-empty for the clamp above. The selection then goes back to the first palette.
            if (palettes.size > 1) {
                androidx.compose.material3.TextButton(
                    onClick = { store.deletePalette(idx); sel.intValue = 0 },
                ) { Text("Paleti sil") }
            }
        }
    }
}
