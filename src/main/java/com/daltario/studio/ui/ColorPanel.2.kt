package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// Colour dock: the tab strip, the colour swatch row, the active tab body and the
// opacity slider row. An unknown tab falls back to the disc picker.
@Composable
fun ColorDock(
    hsv: HsvState,
    activeSlot: Int,
    onSwap: () -> Unit,
    store: PaletteStore,
    tab: ColorTab,
    onTab: (ColorTab) -> Unit,
    opacity: Float,
    onOpacity: (Float) -> Unit,
    onDragPos: (Offset?) -> Unit,
    onDrop: (Offset) -> Unit,
    onOpenFull: () -> Unit
) {
    val tabs = listOf(
        ColorTab.DISC to "Renk",
        ColorTab.PALETTES to "Palet",
        ColorTab.HARMONY to "Uyum"
    )
    // A tab outside this list falls back to the disc picker, so the underline and the body below
    // always show the same tab.
    val activeTabVal = if (tabs.any { it.first == tab }) tab else ColorTab.DISC

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tabs
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            tabs.forEach { (id, label) ->
                val on = id == activeTabVal
                Column(
                    Modifier.clickable { onTab(id) }.padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(label, fontSize = 14.sp, color = if (on) Color.White else studioMuted)
                    // Inactive tabs keep a zero-width underline rather than none, so every label
                    // column has the same height and the labels do not shift when the selection
                    // changes.
                    Box(
                        Modifier
                            .padding(top = 3.dp)
                            .width(if (on) 34.dp else 0.dp)
                            .height(2.dp)
                            .background(studioBlue)
                    )
                }
            }
            // This weighted spacer pushes the "Tümü" button to the far right of the strip.
            Box(Modifier.weight(1f))
            Text(
                "Tümü",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onOpenFull)
                    .padding(6.dp),
                fontSize = 12.sp,
                color = studioMuted
            )
        }

        // Current colour swatch, secondary colour swatch and drag hint
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Dragging this swatch reports the pointer position to onDragPos, and releasing it
            // passes the final offset to onDrop.
            ColorDropSwatch(
                color = Color(hsv.argb),
                size = 26.dp,
                borderColor = Color.White,
                shape = CircleShape,
                onClick = {},
                onDrag = onDragPos,
                onDrop = onDrop
            )
            // activeSlot is read as a packed ARGB Int and drawn directly as a colour; tapping it
            // calls onSwap.
            Box(
                Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Color(activeSlot))
                    .border(1.dp, Color(0x66FFFFFF), CircleShape)
                    .clickable(onClick = onSwap)
            )
            Text("Sürükle: alanı boya", fontSize = 11.sp, color = studioMuted)
        }

        // Active tab body
        Box(Modifier.fillMaxWidth().height(190.dp), contentAlignment = Alignment.TopStart) {
            when (activeTabVal) {
                // The body box has a fixed 190dp height, so the harmony and palette tabs scroll
                // inside it.
                ColorTab.HARMONY -> Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
                    HarmonyTab(hsv)
                }
                ColorTab.PALETTES -> Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
                    PalettesTab(store, hsv, 8)
                }
                else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The 180dp disc fits inside the 190dp body, so it is centred and does not
                    // scroll.
                    DiscPicker(hsv, 180.dp)
                }
            }
        }

        // Opacity gradient slider
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GradientSlider(
                value = opacity,
                colors = listOf(Color(0xFF3A3F4B), Color(hsv.argb)),
                onChange = onOpacity,
                modifier = Modifier.weight(1f)
            )
            // Opacity runs from 0 to 1 and is shown as a rounded percentage; for example, 0.456
            // shows as 46%.
            Text("${(opacity * 100).roundToInt()}%", fontSize = 12.sp, color = Color.White)
        }
    }
}
