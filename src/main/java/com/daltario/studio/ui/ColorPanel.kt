package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Thirteen hues in 30° steps around the wheel; the last one wraps back to red.
private val hueColors: List<androidx.compose.ui.graphics.Color> =
    (0..12).map { i -> androidx.compose.ui.graphics.Color.hsv((i * 30f) % 360f, 1f, 1f) }

@Composable
fun ColorPanel(
    hsv: HsvState,
    selectedArgb: Int,
    onSwap: () -> Unit,
    store: PaletteStore,
    tab: ColorTab,
    onTab: (ColorTab) -> Unit,
    onDragPos: (Offset?) -> Unit,
    onDrop: (Offset) -> Unit,
) {
    Column(
        modifier = Modifier
            .width(300.dp)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Swatches.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Renkler", fontSize = 15.sp, modifier = Modifier.weight(1f))
            // This swatch always shows the live hsv colour; tapping does nothing, and drag
            // positions and the drop offset go straight to the caller.
            ColorDropSwatch(
                color = Color(hsv.argb),
                size = 30.dp, border = Color.White, shape = RoundedCornerShape(8.dp),
                onTap = {},
                onDragPos = onDragPos,
                onDrop = onDrop,
            )
            // This swatch shows selectedArgb, which can differ from the live hsv colour; tapping
            // it calls onSwap.
            Box(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(30.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(selectedArgb))
                    .border(1.dp, Color(0x66FFFFFF), RoundedCornerShape(8.dp))
                    .clickable(onClick = onSwap),
            )
        }

        // The fixed 280dp height keeps the history and tab rows in place whichever tab is shown,
        // so switching tabs never resizes the panel.
        val tabBox = Modifier
            .fillMaxWidth()
            .height(280.dp)

        Box(modifier = tabBox) {
            // Each ColorTab entry needs a branch here; a new entry shows nothing until it gets
            // one.
            when (tab) {
                ColorTab.DISC -> DiscTab(hsv)
                ColorTab.CLASSIC -> ClassicTab(hsv)
                ColorTab.HARMONY -> HarmonyTab(hsv)
                ColorTab.VALUE -> ValueTab(hsv)
                ColorTab.PALETTES -> PalettesTab(store, hsv)
            }
        }

        // History.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Geçmiş", fontSize = 13.sp, color = Color(0xFF9A9A9A), modifier = Modifier.weight(1f))
            // The eraser icon is the button's only content.
            TextButton(onClick = { store.clearHistory() }) { RubberEraser(12.dp, Ink) }
        }
        // Scrolling sideways keeps a long history on one 30dp line instead of wrapping.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Swatches follow the order of store.history; an empty history leaves the row blank
            // but still 30dp tall.
            for (argb in store.history) {
                // Tapping a history swatch loads that colour back into hsv.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(argb))
                        .border(1.dp, Color(0x44FFFFFF), RoundedCornerShape(6.dp))
                        .clickable { hsv.set(argb) },
                )
            }
        }

        // Tabs.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The declaration order of ColorTab.entries sets the left-to-right order of the tab
            // buttons.
            for (t in ColorTab.entries) {
                val sel = t == tab

                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onTab(t) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    Icon(t.icon, contentDescription = t.label, tint = if (sel) Accent else Color(0xFF9A9A9A))
                    Text(t.label, fontSize = 11.sp, color = if (sel) Accent else Color(0xFF9A9A9A))
                }
            }
        }
    }
}
