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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * The colour-wheel panel, with Picker, Palettes and Harmony tabs.
 */
@Composable
fun ColorPanel(
    color: Int,
    onColorChange: (Int) -> Unit,
    recentColors: List<Int>,
    modifier: Modifier = Modifier
) {
    val hsv = remember { HsvState() }
    // hsv is remembered only once, so this re-syncs it whenever the caller passes a different
    // colour. Local edits that were never committed are replaced by the new value.
    LaunchedEffect(color) { hsv.set(color) }
    var tab by remember { mutableStateOf(ColorTab.PICKER) }
    val commit: () -> Unit = { onColorChange(hsv.toColor()) }

    Column(modifier = modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // --- Header: preview + hex + tabs ---
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(color))
                    .border(1.5.dp, Color(0xFFB0BEC5), RoundedCornerShape(8.dp))
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Colour Wheel", style = MaterialTheme.typography.titleMedium)
                // The mask drops the alpha byte so exactly six hex digits print, e.g. 0xFF3366CC
                // shows "#3366CC". Locale.US keeps the digits ASCII.
                Text(String.format(Locale.US, "#%06X", 0xFFFFFF and color), style = MaterialTheme.typography.labelMedium)
            }
        }
        // The index comes from the enum ordinal, so the order of ColorTab entries is the order of
        // the tabs.
        TabRow(selectedTabIndex = tab.ordinal) {
            ColorTab.entries.forEach { t ->
                Tab(selected = t == tab, onClick = { tab = t }, text = { Text(t.label) })
            }
        }

        when (tab) {
            ColorTab.PICKER -> PickerTab(hsv, recentColors, commit)
            ColorTab.PALETTES -> PaletteTab(color, onColorChange)
            ColorTab.HARMONY -> HarmonyTab(hsv)
        }
    }
}

// --------------------------------------------------------------------------
// Tab 3 — Harmony
// --------------------------------------------------------------------------

@Composable
private fun HarmonyTab(hsv: HsvState) {
    // This state lives only while the tab is shown and resets to complementary when the tab is
    // reopened.
    var harmony by remember { mutableStateOf(Harmony.COMPLEMENTARY) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            Harmony.entries.forEach { h ->
                FilterChip(
                    selected = h == harmony,
                    onClick = { harmony = h },
                    label = { Text(h.label) }
                )
            }
        }

        DiscPicker(hsv, size = 190.dp, harmony = harmony)

        // Derived swatches — tap to adopt.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Adding 360 before the modulo keeps negative offsets in range, because Kotlin's %
            // takes the dividend's sign. For example, h=30 with off=-150 gives 240, not -120. This
            // holds for offsets down to -360.
            harmony.offsets.forEach { off ->
                val hue = (hsv.h + off + 360f) % 360f
                // Only the hue rotates; saturation and value are copied from the current colour.
                val swatchHsv = FloatArray(3).also { it[0] = hue; it[1] = hsv.s; it[2] = hsv.v }
                val c = android.graphics.Color.HSVToColor(swatchHsv)
                // Tapping a swatch moves hsv to it, so the swatches and disc markers re-centre on
                // the new hue.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(Color(c))
                        .border(2.dp, Color.White, CircleShape)
                        .clickable { hsv.set(c) }
                )
            }
        }
    }
}
