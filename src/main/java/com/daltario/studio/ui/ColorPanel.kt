/*
 * Builds colour-picking screens in Jetpack Compose around one shared HsvState. Each panel variant
 * (the three ColorPanel overloads and ColorDock) picks a tab body: the hue disc, the
 * saturation/value square, harmony swatches, channel sliders with a hex field, palettes,
 * favourites or recent colours. Every body reads the state's h, s, v or argb and writes back
 * through the same fields, or through set and setArgb, so the next recomposition redraws every
 * view from one source. Gesture code turns pointer positions into degrees or 0..1 fractions, using
 * sizes captured by onSizeChanged that start at 1 so nothing divides by zero. Colours leave only
 * through caller callbacks (onColorChange, onDrop, onSwap, onOpacity) or through direct calls on
 * PaletteStore and FavoriteStore.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.Black
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceIn

// Thirteen hues in 30° steps around the wheel; the last one wraps back to red.
private val hueColors: List<Color> =
    (0..12).map { i -> Color.hsv((i * 30f) % 360f, 1f, 1f) }

/**
 * Studio side panel: a header with two swatches, a body fixed at 280dp for the current tab, a
 * scrolling history row and a tab strip. The caller owns the tab; a click only reports it through
 * onTab, so nothing changes until the caller passes a new tab back in.
 */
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
            // The live colour can only be dragged out. Its onTap is empty, so a plain tap does
            // nothing, and releasing a drag hands the root-coordinate drop point to onDrop.
            ColorDropSwatch(
                color = Color(hsv.argb),
                size = 30.dp, borderColor = Color.White, shape = RoundedCornerShape(8.dp),
                onTap = {},
                onDragPos = onDragPos,
                onDrop = onDrop,
            )
            // The second swatch shows selectedArgb rather than anything derived from hsv. Tapping
            // it only calls onSwap; the caller decides what swapping means.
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

        // A fixed height keeps the history row and tab strip in the same place, however tall the
        // current tab's content is.
        val tabBox = Modifier
            .fillMaxWidth()
            .height(280.dp)

        Box(modifier = tabBox) {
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
            // Clears the store's history. The button shows an eraser icon instead of text.
            TextButton(onClick = { store.clearHistory() }) { RubberEraser(12.dp, Ink) }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Entries appear in the order store.history yields them. A tap loads the colour into
            // the shared HsvState and does not report it to any caller.
            for (argb in store.history) {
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
            // One icon-and-label cell for each ColorTab entry, in declaration order. Only the cell
            // equal to the current tab is tinted with Accent.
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
    // The dock offers only these three tabs, with labels held locally rather than taken from
    // ColorTab.label.
    val tabs = listOf(
        ColorTab.DISC to "Renk",
        ColorTab.PALETTES to "Palet",
        ColorTab.HARMONY to "Uyum"
    )
    // Any other tab the caller passes, such as CLASSIC, is shown as DISC for both the underline
    // and the body. onTab is not called, so the caller's value stays as it was.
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
                    Text(label, fontSize = 14.sp, color = if (on) Color.White else StudioMuted)
                    // Inactive tabs keep a zero-width underline of the same 2dp height, so
                    // switching tabs does not shift the labels vertically.
                    Box(
                        Modifier
                            .padding(top = 3.dp)
                            .width(if (on) 34.dp else 0.dp)
                            .height(2.dp)
                            .background(StudioBlue)
                    )
                }
            }
            // The weighted empty box takes the leftover width and pushes "Tümü" to the far end of
            // the row.
            Box(Modifier.weight(1f))
            Text(
                "Tümü",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onOpenFull)
                    .padding(6.dp),
                fontSize = 12.sp,
                color = StudioMuted
            )
        }

        // Current colour swatch, secondary colour swatch and drag hint
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Same drag-to-drop swatch as the side panel, drawn as a circle; taps are ignored here
            // too.
            ColorDropSwatch(
                color = Color(hsv.argb),
                size = 26.dp,
                borderColor = Color.White,
                shape = CircleShape,
                onTap = {},
                onDragPos = onDragPos,
                onDrop = onDrop
            )
            // activeSlot is passed straight to Color() as an ARGB value; tapping only calls
            // onSwap.
            Box(
                Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(Color(activeSlot))
                    .border(1.dp, Color(0x66FFFFFF), CircleShape)
                    .clickable(onClick = onSwap)
            )
            Text("Sürükle: alanı boya", fontSize = 11.sp, color = StudioMuted)
        }

        // Active tab body
        Box(Modifier.fillMaxWidth().height(190.dp), contentAlignment = Alignment.TopStart) {
            // Harmony and palettes scroll inside the fixed 190dp box. Every other tab gets the
            // 180dp disc, which fits that height without scrolling.
            when (activeTabVal) {
                ColorTab.HARMONY -> Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
                    HarmonyTab(hsv)
                }
                ColorTab.PALETTES -> Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
                    // Eight cells per row so the palette grid fits the dock's width.
                    PalettesTab(store, hsv, 8)
                }
                else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    DiscPicker(hsv, 180.dp)
                }
            }
        }

        // Opacity gradient slider
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The track runs from dark grey to the current colour. The dock does not hold opacity:
            // it shows the value passed in and forwards each new 0..1 fraction to onOpacity.
            GradientSlider(
                value = opacity,
                colors = listOf(Color(0xFF3A3F4B), Color(hsv.argb)),
                onChange = onOpacity,
                modifier = Modifier.weight(1f)
            )
            // Percentage shown rounded, for example 0.456 → 45.6 → "46%".
            Text("${(opacity * 100).roundToInt()}%", fontSize = 12.sp, color = Color.White)
        }
    }
}

// A swatch showing the given colour. Dragging fires onDragPos with the live pointer
// position; onDrop fires with that same finger position when released. Also fires onTap.
@Composable
fun ColorDropSwatch(
    color: Color,
    size: Dp,
    borderColor: Color,
    shape: Shape,
    onTap: () -> Unit,
    onDragPos: (Offset?) -> Unit,
    onDrop: (Offset) -> Unit,
    /** elevated swatches look 3D (gradient fill, shadowed); others stay flat */
    elevated: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Refreshed on every layout pass. Drag offsets are local to the swatch, so adding origin turns
    // them into root coordinates; for example, origin (100, 200) plus local (10, 5) gives (110,
    // 205).
    var origin by remember { mutableStateOf(Offset.Zero) }   // swatch top-left, in root coords
    var last by remember { mutableStateOf(Offset.Zero) }     // last finger pos, in root coords
    // The pointerInput blocks are keyed on Unit and never restart. These updated-state wrappers
    // make the handlers call the latest lambdas instead of those from the first composition.
    val onTap by rememberUpdatedState(onTap)
    val onDragPos by rememberUpdatedState(onDragPos)
    val onDrop by rememberUpdatedState(onDrop)

    // Shadow comes before clip so the shadow is not cut away. Border comes after the background so
    // the outline is painted over the fill.
    Box(
        modifier = modifier
            .size(size)
            .then(
                if (elevated) Modifier.shadow(5.dp, shape)
                else Modifier
            )
            .clip(shape)
            .then(
                if (elevated) {
                    // Solid fill with a soft top highlight instead of flat paint.
                    Modifier.background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                lerp(color, Color.White, 0.18f),
                                lerp(color, Color.Black, 0.10f),
                            )
                        )
                    )
                } else {
                    // A flat swatch is a single solid fill with a 2dp border.
                    Modifier.background(color)
                }
            )
            .border(if (elevated) 3.dp else 2.dp, borderColor, shape)
            .onGloballyPositioned { origin = it.positionInRoot() }
            .pointerInput(Unit) { detectTapGestures { onTap() } }
            .pointerInput(Unit) {
                // On release, onDragPos(null) goes out first so the caller can clear any hover
                // preview, then onDrop receives the last tracked position. A cancelled drag only
                // clears and never drops.
                detectDragGestures(
                    onDragStart = { off ->
                        last = origin + off
                        onDragPos(last)
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        last = origin + change.position
                        onDragPos(last)
                    },
                    onDragEnd = { onDragPos(null); onDrop(last) },
                    onDragCancel = { onDragPos(null) },
                )
            }
    )
}

// The DISC tab body: a centred disc picker.
@Composable
private fun DiscTab(state: HsvState) {
    // The 260dp disc sits inside the 280dp tab box of the first ColorPanel.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        DiscPicker(hsv = state, size = 260.dp)
    }
}

/**
 * A saturation/value square plus hue, saturation and brightness sliders, all writing straight into
 * hsv. sqSize starts at 1×1, so a touch before the first measure gives huge fractions that
 * coerceIn pins to 0 or 1.
 */
@Composable private fun ClassicTab(hsv: HsvState) {
    var sqSize by remember { mutableStateOf(IntSize(1, 1)) }
    // Maps a position inside the square to saturation (x) and value (y).
    fun setSV(p: Offset) {
        // For example, with a 300px width, x = 75 gives s = 0.25; with a 130px height, y = 26
        // gives v = 0.8. Drags past the edges clamp to the nearest edge.
        hsv.s = (p.x / sqSize.width).coerceIn(0f, 1f)
        hsv.v = (1f - p.y / sqSize.height).coerceIn(0f, 1f)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(
            Modifier.fillMaxWidth().height(130.dp).clip(RoundedCornerShape(12.dp))
                .onSizeChanged { sqSize = it }
                .drawBehind {
                    // Two layers: white to the pure hue across, then transparent to black downward
                    // on top, so the bottom edge is black for any hue. The marker position below
                    // is the inverse of setSV.
                    drawRect(Brush.horizontalGradient(listOf(White, Color.hsv(hsv.h, 1f, 1f))))
                    drawRect(Brush.verticalGradient(listOf(Color.Transparent, Black)))
                    val x = hsv.s * size.width
                    val y = (1f - hsv.v) * size.height
                    // A white ring with a thin black ring outside it keeps the marker visible on
                    // both light and dark parts of the square.
                    drawCircle(White, 11.dp.toPx(), Offset(x, y), style = Stroke(3.dp.toPx()))
                    drawCircle(Black, 12.5.dp.toPx(), Offset(x, y), style = Stroke(1.dp.toPx()))
                }
                .pointerInput(Unit) { detectTapGestures { setSV(it) } }
                .pointerInput(Unit) {
                    // onDragStart applies the start point at once, so the marker jumps to the
                    // finger before any movement.
                    detectDragGestures(onDragStart = { setSV(it) }) { ch, _ -> ch.consume(); setSV(ch.position) }
                },
        )
        // The slider's 0..1 value is scaled to degrees, for example 0.5 → 180°. The saturation
        // track runs from grey to full colour at the current v; the brightness track runs up from
        // black.
        LabeledSlider("Ton", hsv.h / 360f, hueColors, { hsv.h = it * 360f }, "${hsv.h.roundToInt()}°")
        LabeledSlider("Doygunluk", hsv.s, listOf(Color.hsv(hsv.h, 0f, hsv.v), Color.hsv(hsv.h, 1f, hsv.v)), { hsv.s = it },
            "${(hsv.s * 100).roundToInt()}")
        LabeledSlider("Parlaklık", hsv.v, listOf(Black, Color.hsv(hsv.h, hsv.s, 1f)), { hsv.v = it },
            "${(hsv.v * 100).roundToInt()}")
    }
}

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
    // Local state survives recomposition. LaunchedEffect reloads it each time the caller's colour
    // changes, which overwrites unsaved edits here. Because effects run after composition, the
    // first frame draws whatever HsvState() starts with.
    val hsv = remember { HsvState() }
    LaunchedEffect(color) { hsv.set(color) }
    var tab by remember { mutableStateOf(ColorTab.PICKER) }
    // Only the picker tab's Apply button runs commit. Edits in the classic, harmony or value tabs
    // stay local until Apply is pressed; tapping a palette colour reports it directly.
    val commit: () -> Unit = { onColorChange(hsv.toColor()) }

    Column(modifier = modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // --- Header: preview + hex + tabs ---
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The preview shows the caller's colour, not the local hsv, so it lags until the edit
            // is committed.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(color))
                    .border(1.5.dp, Color(0xFFB0BEC5), RoundedCornerShape(8.dp))
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Colour Wheel", style = MaterialTheme.typography.titleMedium)
                // The mask drops alpha, for example 0x80FF8800 → "#FF8800". Locale.US keeps the
                // digits ASCII.
                Text(String.format(Locale.US, "#%06X", 0xFFFFFF and color), style = MaterialTheme.typography.labelMedium)
            }
        }
        // The index comes from the ordinal, which lines up because the tabs below are emitted in
        // entries order.
        TabRow(selectedTabIndex = tab.ordinal) {
            ColorTab.entries.forEach { t ->
                Tab(selected = t == tab, onClick = { tab = t }, text = { Text(t.label) })
            }
        }

        // Every entry not listed, DISC and VALUE included, falls to ValueTab.
        when (tab) {
            ColorTab.PICKER -> PickerTab(hsv, recentColors, commit)
            ColorTab.PALETTES -> PaletteTab(color, onColorChange)
            ColorTab.HARMONY -> HarmonyTab(hsv)
            ColorTab.CLASSIC -> ClassicTab(hsv)
            else -> ValueTab(hsv)
        }
    }
}

// Tab 1 — Picker: the disc and the recent colours; Apply hands the colour back.
@Composable
private fun PickerTab(hsv: HsvState, recentColors: List<Int>, commit: () -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Changes on the disc and recent-colour taps stay in hsv until Apply runs commit.
        DiscPicker(hsv, size = 190.dp)
        RecentSwatches(recentColors, hsv)
        TextButton(onClick = commit) { Text("Uygula") }
    }
}

// Tab 2 — Palettes: the quick palette; a tap hands the colour back at once.
@Composable
private fun PaletteTab(color: Int, onColorChange: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The ring highlights only an exact integer match with color, alpha included.
        for (c in quickPalette) Box(
            Modifier.size(26.dp).clip(CircleShape).background(Color(c))
                .border(2.dp, if (c == color) Accent else Color(0x44FFFFFF), CircleShape)
                .clickable { onColorChange(c) },
        )
    }
}

// Recently used colours in one scrolling row; a tap loads one into the state.
@Composable
private fun RecentSwatches(recentColors: List<Int>, state: HsvState) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A tap only loads the colour into state; it is not reported anywhere.
        for (argb in recentColors) Box(
            Modifier.size(26.dp).clip(RoundedCornerShape(6.dp)).background(Color(argb))
                .border(1.dp, Color(0x44FFFFFF), RoundedCornerShape(6.dp)).clickable { state.set(argb) },
        )
    }
}

// Favourite colours: tap loads one, long press drops it, the + cell adds the current colour.
@Composable
private fun FavoritesTab(favorites: FavoriteStore?, state: HsvState, perRow: Int) {
    // A null store renders nothing at all, not even the add cell.
    if (favorites == null) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A trailing null marks the "+" cell, and the list is split into rows of perRow. For
        // example, 7 favourites with perRow 3 give 8 cells in rows of 3, 3 and 2. A perRow of zero
        // or less makes chunked throw.
        for (row in (favorites.colors + null).chunked(perRow)) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (c in row) Box(
                Modifier.size(26.dp).clip(RoundedCornerShape(6.dp))
                    .border(1.dp, Color(0x88FFFFFF), RoundedCornerShape(6.dp))
                    .then(
                        if (c == null) Modifier.clickable { favorites.add(state.argb) }
                        else Modifier.background(Color(c)).pointerInput(c) {
                            // Keyed on c, so the detector restarts when this cell's colour changes
                            // and never acts on a stale value.
                            detectTapGestures(onTap = { state.set(c) }, onLongPress = { favorites.remove(c) })
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) { if (c == null) Text("+", color = Color(0xFFB0B0B0), fontSize = 16.sp) }
        }
    }
}

// --------------------------------------------------------------------------
// Tab 3 — Harmony
// --------------------------------------------------------------------------

@Composable
private fun HarmonyTab(hsv: HsvState) {
    // The chosen harmony is local and resets to COMPLEMENTARY whenever this composable leaves the
    // composition.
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

        // Passing the harmony makes the disc draw a secondary marker for each non-zero offset.
        DiscPicker(hsv, size = 190.dp, harmony = harmony)

        // Derived swatches — tap to adopt.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            harmony.offsets.forEach { off ->
                val hue = (hsv.h + off + 360f) % 360f
                val swatchHsv = FloatArray(3).also { it[0] = hue; it[1] = hsv.s; it[2] = hsv.v }
                // The platform conversion returns an opaque colour from the current s and v. A tap
                // adopts it, so its hue becomes the main hue.
                val c = android.graphics.Color.HSVToColor(swatchHsv)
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

@Composable
private fun ValueTab(state: HsvState) {
    // RGB channels are taken from the current argb on each composition. The sliders below rebuild
    // a colour with the other two channels held fixed.
    val color = state.argb
    val r = android.graphics.Color.red(color)
    val g = android.graphics.Color.green(color)
    val b = android.graphics.Color.blue(color)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // HSV (T = hue, D = saturation, P = brightness).
        LabeledSlider("T", state.h / 360f, hueColors,
            { state.h = it * 360f }, state.h.roundToInt().toString())
        // Same saturation and brightness tracks as the classic tab, labelled with single letters.
        LabeledSlider("D", state.s,
            listOf(Color.hsv(state.h, 0f, state.v), Color.hsv(state.h, 1f, state.v)),
            { state.s = it }, (state.s * 100).roundToInt().toString())
        LabeledSlider("P", state.v,
            listOf(Color.Black, Color.hsv(state.h, state.s, 1f)),
            { state.v = it }, (state.v * 100).roundToInt().toString())
        // RGB.
        LabeledSlider("R", r / 255f, listOf(Color(0, g, b), Color(255, g, b)),
            { state.set(android.graphics.Color.rgb((it * 255).roundToInt(), g, b)) }, r.toString())
        // Each channel slider goes through state.set with Color.rgb, so alpha becomes opaque and
        // the HSV fields are recomputed. For example, 0.5 × 255 = 127.5 rounds to 128.
        LabeledSlider("G", g / 255f, listOf(Color(r, 0, b), Color(r, 255, b)),
            { state.set(android.graphics.Color.rgb(r, (it * 255).roundToInt(), b)) }, g.toString())
        LabeledSlider("B", b / 255f, listOf(Color(r, g, 0), Color(r, g, 255)),
            { state.set(android.graphics.Color.rgb(r, g, (it * 255).roundToInt())) }, b.toString())
        // Hex code.
        HexField(state)
    }
}

@Composable
private fun HexField(state: HsvState) {
    // Six uppercase digits without alpha, for example 0xFF1A2B3C → "1A2B3C".
    val current = "%06X".format(state.argb and 0xFFFFFF)
    // Local edit buffer, re-synced whenever the colour changes elsewhere.
    val text = remember(current) { mutableStateOf(current) }
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Hex", color = Color(0xFF9A9A9A), fontSize = 14.sp)
        // Input is uppercased, stripped of non-hex characters and cut to six, so "#1a2b3c" becomes
        // "1A2B3C". Only a full six digits is applied, with alpha forced to FF. A partial entry
        // stays in the buffer until the colour changes elsewhere and replaces it.
        BasicTextField(
            value = text.value,
            onValueChange = { raw ->
                val clean = raw.uppercase().filter { it in "0123456789ABCDEF" }.take(6)
                text.value = clean
                if (clean.length == 6) state.set(0xFF000000.toInt() or clean.toInt(16))
            },
            textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
            singleLine = true,
            cursorBrush = SolidColor(Color.White),
            modifier = Modifier
                .width(120.dp)
                .background(TrackColor, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
    }
}

/**
 * A chip-switched variant for a caller-owned state. Each mode writes into state directly, and
 * missing stores degrade to an empty view or a message.
 */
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
        // Mode 2 and any unlisted value both show the recent colours.
        when (mode.intValue) {
            0 -> ClassicTab(state)
            1 -> HexField(state)
            3 -> FavoritesTab(favorites, state, perRow)
            // Without a palette store, a notice appears instead of the grid.
            4 -> if (palette != null) PalettesTab(palette, state, perRow)
                 else Text("Palet deposu yok", color = Color(0xFF8A8A92))
            else -> RecentSwatches(recentColors, state)
        }
    }
}

@Composable
private fun PalettesTab(store: PaletteStore, state: HsvState, perRow: Int = 10) {
    // The selected palette index is local, and the clamp below handles lists that have shrunk
    // since.
    val sel = remember { mutableIntStateOf(0) }
    val palettes = store.palettes
    // Keeps the index valid after a deletion made elsewhere. With no palettes at all, lastIndex is
    // -1 and coerceIn throws, so at least one palette must exist.
    val idx = sel.intValue.coerceIn(0, palettes.lastIndex)
    val pal = palettes[idx]
    // 30 rengin altındayken ekleme (+) hücresi gösterilir.
    val canAdd = pal.colors.size < PaletteStore.MAX_COLORS
    // Cell count for the grid, for example 12 colours plus the add cell gives 13.
    val cells = pal.colors.size + (if (canAdd) 1 else 0)
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Palet sekme çubuğu (yatay).
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            palettes.forEachIndexed { i, p ->
                FilterChip(
                    selected = i == idx, onClick = { sel.intValue = i }, label = { Text(p.name) },
                )
            }
            FilterChip(
                selected = false, onClick = { store.newPalette(); sel.intValue = store.palettes.lastIndex }, label = { Text("+ Yeni") },
            )
        }
        // Renk ızgarası: seçili rengi ekle, dokun = seç/ata, uzun bas = sil.
        val boxSize = 26.dp
        // Ceiling division: 13 cells with perRow 10 gives (13 + 9) / 10 = 2 rows.
        val rows = (cells + perRow - 1) / perRow
        for (ri in 0 until rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (col in 0 until perRow) {
                    // Cells past the colours and the add cell become Spacers, so every row stays
                    // aligned to the same columns.
                    val i = ri * perRow + col
                    if (i < pal.colors.size) {
                        Box(
                            modifier = Modifier
                                .size(boxSize)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(pal.colors[i]))
                                .border(1.dp, Color(0x44FFFFFF), RoundedCornerShape(6.dp))
                                .pointerInput(idx, pal.colors) {
                                    detectTapGestures(
                                        onTap = { state.setArgb(pal.colors[i]) },
                                        onLongPress = { store.removeColor(idx, i) },
                                    )
                                },
                        )
                    } else if (i == pal.colors.size && canAdd) {
                        Box(
                            modifier = Modifier
                                .size(boxSize)
                                .clip(RoundedCornerShape(6.dp))
                                .border(1.dp, Color(0x88FFFFFF), RoundedCornerShape(6.dp))
                                .clickable { store.addColor(idx, state.rgb()) },
                            contentAlignment = Alignment.Center,
                        ) { Text("+", color = Color(0xFFB0B0B0), fontSize = 16.sp) }
                    } else {
                        // Filler keeps the last row the same width as full rows.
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
            if (palettes.size > 1) {
                TextButton(
                    onClick = { store.deletePalette(idx); sel.intValue = 0 },
                ) { Text("Paleti sil") }
            }
        }
    }
}

/**
 * A hue ring around a clipped saturation/value square, with optional harmony markers. px starts at
 * 1×1 until measured. region remembers which part the current gesture started on.
 */
@Composable
fun DiscPicker(hsv: HsvState, size: Dp, harmony: Harmony? = null) {
    var px by remember { mutableStateOf(IntSize(1, 1)) }
    var region by remember { mutableIntStateOf(0) } // 0 = hue ring, 1 = saturation/value area

    // Maps a pointer position to hue (ring) or saturation/value (inner disc);
    // the region is chosen when a gesture starts and kept while dragging.
    fun applyPointer(o: Offset, start: Boolean) {
        // This geometry must match the drawing block below. Changing a ratio in only one place
        // makes touches miss the drawn ring or disc.
        val cx = px.width / 2f
        val cy = px.height / 2f
        val outer = min(px.width, px.height) / 2f
        val ringW = outer * 0.20f
        val discRadius = outer - ringW - outer * 0.07f
        val dx = o.x - cx
        val dy = o.y - cy
        val dist = hypot(dx, dy)
        // The region is fixed when a gesture starts, with a margin of 3.5% of the radius in favour
        // of the inner disc. For example, outer 100 gives ringW 20, discRadius 73 and a cutoff at
        // 76.5.
        val r = if (start) { if (dist > discRadius + outer * 0.035f) 0 else 1 } else region
        if (start) region = r
        if (r == 0) {
            // Screen y points down, so angles run clockwise from the right; atan2 returns
            // -180..180, which is shifted to 0..360. For example, a point straight above the
            // centre gives -90 → 270.
            val deg = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
            hsv.h = if (deg < 0f) deg + 360f else deg
        } else {
            // Points beyond the disc are pulled onto its edge; for example, dist 146 with
            // discRadius 73 scales by 0.5. Then -radius..radius maps to 0..1, so the left edge
            // gives s = 0 and the top edge gives v = 1.
            val edgeScale = if (dist > discRadius) discRadius / dist else 1f
            val sx = dx * edgeScale
            val sy = dy * edgeScale
            hsv.s = ((sx / discRadius) + 1f) / 2f
            hsv.v = 1f - ((sy / discRadius) + 1f) / 2f
        }
    }

    Canvas(
        Modifier
            .size(size)
            .onSizeChanged { px = it }
            .pointerInput(Unit) {
                // A tap counts as a new gesture, so the region is chosen again from the tap point.
                detectTapGestures { o -> applyPointer(o, true) }
            }
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { o -> applyPointer(o, true) },
                    onDrag = { change, _ ->
                        change.consume()
                        applyPointer(change.position, false)
                    },
                )
            },
    ) {
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        val center = Offset(cx, cy)
        val outer = min(this.size.width, this.size.height) / 2f
        val ringW = outer * 0.20f
        // Same ratios as applyPointer: a ring 20% of the radius wide and a 7% gap before the disc.
        val discRadius = outer - ringW - outer * 0.07f // small breathing gap
        // Hue ring — a proper annulus
        drawCircle(
            brush = Brush.sweepGradient(hueColors, center),
            radius = outer - ringW / 2f,
            style = Stroke(width = ringW),
        )
        // Saturation × value square within a circular clip
        val discClip = Path().apply {
            addOval(Rect(center, discRadius))
        }
        // Both gradients are drawn over the disc's bounding square, and the clip cuts them to the
        // circle.
        clipPath(discClip, ClipOp.Intersect) {
            drawRect(
                brush = Brush.horizontalGradient(
                    listOf(Color.White, Color.hsv(hsv.h, 1f, 1f)),
                    center.x - discRadius, center.x - discRadius + discRadius * 2,
                ),
                topLeft = center - Offset(discRadius, discRadius),
                size = Size(discRadius * 2, discRadius * 2),
            )
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Transparent, Color.Black),
                    center.y - discRadius, center.y - discRadius + discRadius * 2,
                ),
                topLeft = center - Offset(discRadius, discRadius),
                size = Size(discRadius * 2, discRadius * 2),
            )
        }
        drawCircle(Color(0x66000000), discRadius, center, style = Stroke(1.5.dp.toPx()))

        // Harmony markers (secondary hints around the ring)
        if (harmony != null) {
            // Offset 0 is skipped because the primary marker already marks the current hue.
            harmony.offsets.forEach { off ->
                if (off.toFloat() == 0f) return@forEach
                val hh = (hsv.h + off.toFloat() + 360f) % 360f
                drawRingMarker(center, outer, ringW, hh, primary = false)
            }
        }
        // Ring handle (primary)
        drawRingMarker(center, outer, ringW, hsv.h, primary = true)
        // Saturation/value handle
        val tx = center.x + (hsv.s * 2f - 1f) * discRadius
        val ty = center.y + ((1f - hsv.v) * 2f - 1f) * discRadius
        val handle = Offset(tx, ty)
        drawCircle(Color.hsv(hsv.h, hsv.s, hsv.v), 11.dp.toPx(), handle)
        drawCircle(Color.White, 11.dp.toPx(), handle, style = Stroke(3.dp.toPx()))
        drawCircle(Color(0x88000000), 13.dp.toPx(), handle, style = Stroke(1.dp.toPx()))
    }
}

/**
 * Uses the same clockwise-from-right angle as applyPointer, so the marker sits under the finger on
 * the ring's centre line. For example, ringW 20 gives radius 8.4 for the primary marker and 6 for
 * a secondary one.
 */
private fun DrawScope.drawRingMarker(c: Offset, outer: Float, ringW: Float, deg: Float, primary: Boolean) {
    val rad = Math.toRadians(deg.toDouble())
    val ringR = outer - ringW / 2f
    val p = Offset(c.x + ringR * cos(rad).toFloat(), c.y + ringR * sin(rad).toFloat())
    val r = ringW * if (primary) 0.42f else 0.30f
    drawCircle(Color.hsv(deg, 1f, 1f), r, p)
    drawCircle(Color.White, r, p, style = Stroke(3.dp.toPx()))
}

@Composable
fun GradientSlider(
    value: Float,                // 0..1
    colors: List<Color>,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 1 so a touch before the first measure still divides safely, with the result
    // clamped to 0..1.
    var widthPx by remember { mutableFloatStateOf(1f) }
    // Gesture handlers are keyed on Unit, so they read the latest callback through this state.
    val cb by rememberUpdatedState(onChange)

    Box(
        modifier = modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Color(0x55FFFFFF), RoundedCornerShape(14.dp))
            .onSizeChanged { widthPx = it.width.toFloat() }
            .drawBehind {
                drawRect(brush = Brush.horizontalGradient(colors))
                // Thumb position.
                val r = 14.dp.toPx()
                // The thumb centre stays at least r from each end so it is not cut by the rounded
                // clip. For example, r = 42px draws value 0 at x = 42. Touches map across the full
                // width, so near the ends the drawn thumb sits inward of the finger.
                val cx = (value.coerceIn(0f, 1f) * size.width).coerceIn(r, size.width - r)
                drawCircle(Color.White, radius = 11.dp.toPx(), center = Offset(cx, size.height / 2f),
                    style = Stroke(3.dp.toPx()))
            }
            .pointerInput(Unit) {
                // The position becomes a fraction of the width, for example x 150 of 300 → 0.5.
                detectTapGestures { pos -> cb((pos.x / widthPx).coerceIn(0f, 1f)) }
            }
            .pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { pos -> cb((pos.x / widthPx).coerceIn(0f, 1f)) },
                    onDrag = { change, _ ->
                        change.consume()
                        cb((change.position.x / widthPx).coerceIn(0f, 1f))
                    },
                )
            },
    )
}

@Composable
private fun LabeledSlider(
    label: String,
    value: Float,
    gradient: List<Color>,
    onValueChange: (Float) -> Unit,
    display: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Word labels get 68dp and single-letter labels 18dp, so rows of the same kind line up.
        Text(label, Modifier.width(if (label.length > 1) 68.dp else 18.dp),
            color = Color(0xFFB0B0B0), fontSize = 13.sp)
        GradientSlider(value, gradient, onValueChange, Modifier.weight(1f))
        // Fixed-width, right-aligned readout so the sliders in a column keep equal lengths.
        Text(display, Modifier.width(40.dp), fontSize = 13.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.End)
    }
}

// Rethrows the given throwable unchanged.
private fun rethrow(thrown: Throwable): Nothing = throw thrown
