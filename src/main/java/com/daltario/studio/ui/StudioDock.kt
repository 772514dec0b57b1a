/*
 * Shared Compose building blocks for the studio dock: a colour palette, a square toggle button, an
 * icon wrapper, a 0..1 slider, a value pill, titled section cards, and the brush and layer lists.
 * The lists only read the lists they are given and report choices through callbacks; the layer
 * list also calls DrawingView directly to select a layer or change its visibility. Layer
 * thumbnails come from rememberLayerThumb, which asks the view for a bitmap through a callback,
 * suspends until it arrives, and fetches again when a layer's id or rev changes. Brush thumbnails
 * come from BrushStore.preview and are cached per brush id.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltario.studio.canvas.Brush
import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo

import kotlinx.coroutines.suspendCancellableCoroutine

// Renkler + ikon + buton + slider + bölüm + fırça/katman satırı
val StudioBg = Color(0xFF0E1015)
val StudioPanel = Color(0xFF1A1D25)   // dock paneli
val StudioCard = Color(0xFF22262F)    // satır arka planı
val StudioLine = Color(0xFF2C313C)
val StudioBlue = Color(0xFF2F6BFF)    // mavi vurgu
val StudioMuted = Color(0xFF9AA3B2)

/** Yuvarlatılmış kare buton; seçiliyken mavi dolgu. */
@Composable
fun StudioButton(
    selected: Boolean,
    enabled: Boolean = true,
    size: Dp = 44.dp,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Disabled is checked first, so a selected but disabled button gets the dimmed tint. Its
    // background still turns blue, because the background depends only on selected.
    val tint = when {
        !enabled -> Color(0x55FFFFFF)
        selected -> Color.White
        else -> Color(0xFFD5DAE3)
    }
    // The tint is passed through LocalContentColor, so an Icon or Text inside content picks it up
    // without its own colour argument.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(12.dp))
            .background(if (selected) StudioBlue else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { CompositionLocalProvider(LocalContentColor provides tint) { content() } }
}

@Composable
fun StudioIcon(vector: ImageVector, contentDescription: String?, size: Dp = 22.dp) {
    Icon(vector, contentDescription, Modifier.size(size))
}

/** İnce, mavi dolgulu, topuzlu slider — 0..1 aralığında. */
@Composable
fun StudioSlider(
    value: Float,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 1 and is clamped to at least 1 on resize, so the divisions below never divide by
    // zero before the first layout or at zero width.
    var width by remember { mutableFloatStateOf(1f) }
    // Both pointerInput blocks are keyed on Unit and never restart, so they read the callback
    // through this state to always call the latest onChange.
    val onChangeState by rememberUpdatedState(onChange)
    Box(
        modifier
            .height(30.dp)
            .onSizeChanged { width = it.width.toFloat().coerceAtLeast(1f) }
            .pointerInput(Unit) {
                // A tap maps its x position straight to a fraction of the full width. For example,
                // a tap at 75 px on a 300 px slider reports 0.25.
                detectTapGestures { p -> onChangeState((p.x / width).coerceIn(0f, 1f)) }
            }
            .pointerInput(Unit) {
                // A drag reports its start point too, so a press that turns into a drag jumps the
                // value there before following the finger.
                detectHorizontalDragGestures(
                    onDragStart = { p -> onChangeState((p.x / width).coerceIn(0f, 1f)) },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        onChangeState((change.position.x / width).coerceIn(0f, 1f))
                    },
                )
            }
            .drawBehind {
                // On drawing, the knob centre is inset by its radius at both ends so the knob
                // never overhangs the track. For example, with knobR 18 px, width 300 px and value
                // 0.5, x = 18 + 264 * 0.5 = 150.
                val knobR = 9.dp.toPx()
                val cy = size.height / 2f
                val trackH = 4.dp.toPx()
                val trackW = size.width
                val x = knobR + (trackW - 2f * knobR) * value.coerceIn(0f, 1f)
                val trackColor = Color(0xFF3A3F4B)
                val r = trackH / 2f
                // The grey track spans the whole width, and the blue part then paints over it from
                // 0 to the knob centre.
                drawRoundRect(trackColor, Offset(0f, cy - r), Size(trackW, trackH), CornerRadius(r))
                // dolu parça sola kadar
                drawRoundRect(
                    StudioBlue, Offset(0f, cy - r), Size(x, trackH), CornerRadius(r),
                )
                // topuz: dış beyaz halka + mavi dolgu
                drawCircle(Color.White, knobR, Offset(x, cy))
                // The inner blue circle is 3 dp smaller than the white one, which leaves a 3 dp
                // white ring.
                drawCircle(StudioBlue, knobR - 3.dp.toPx(), Offset(x, cy))
            },
    )
}

@Composable
fun ValuePill(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(StudioCard)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 13.sp) }
}

/**
 * Panel card whose header row is shown only when title is not null. Within that row, the add
 * button appears only when onAdd is given, and content always follows below.
 */
@Composable
fun DockSection(
    title: String?,
    modifier: Modifier = Modifier,
    onAdd: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = StudioPanel,
        contentColor = Color.White,
    ) {
        Column(Modifier.fillMaxWidth()) {
            if (title != null) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) makes the title take the remaining width, which pushes the add
                    // button to the end of the row.
                    Text(
                        title, Modifier.weight(1f),
                        color = Color.White, fontSize = 15.sp,
                    )
                    if (onAdd != null) {
                        StudioButton(
                            false, size = 36.dp, onClick = onAdd,
                            content = { Icon(Icons.Filled.Add, "Yeni", Modifier.size(20.dp)) },
                        )
                    }
                }
            }
            // The content is drawn with no padding of its own, so each list adds its own inner
            // padding.
            content()
        }
    }
}

/** Bir slot için fırça listesi. */
@Composable
fun BrushDockList(
    store: BrushStore,
    slotBrushes: List<Brush>,
    activeIndex: Int,
    onPick: (Int) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One row per brush. activeIndex is compared by position, so a value outside the list's
        // range highlights nothing.
        slotBrushes.forEachIndexed { i, b ->
            val thumb = remember(b.id) { store.preview(b) }
            val on = i == activeIndex
            Row(
                Modifier.fillMaxWidth().height(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(StudioCard)
                    .let { if (on) it.border(2.dp, StudioBlue, RoundedCornerShape(10.dp)) else it }
                    .clickable { onPick(i) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Name and thumbnail split the row width 42 to 58, and the name is cut to one
                // line.
                Text(
                    b.name, Modifier.weight(0.42f),
                    color = Color.White, fontSize = 12.sp, maxLines = 1,
                )
                Image(
                    thumb, null,
                    Modifier.weight(0.58f).fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/** Katmanlar (üstten alta). Görünürlük + küçük önizleme + kilit. */
@Composable
fun LayerDockList(
    view: DrawingView,
    layers: List<LayerInfo>,
    activeId: Int,
    onTapActive: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Reversed so the last layer in the list appears at the top of the dock.
        for (info in layers.asReversed()) {
            val active = info.id == activeId
            val thumb = rememberLayerThumb(view, info)
            // Tapping the active row calls onTapActive, and tapping any other row selects that
            // layer in the view.
            Row(
                Modifier.fillMaxWidth().height(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (active) StudioBlue else StudioCard)
                    .clickable { if (active) onTapActive() else view.selectLayer(info.id) }
                    .padding(horizontal = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This clickable sits inside the row's clickable and takes the tap itself, so
                // toggling visibility does not also select the layer.
                Box(
                    Modifier.size(32.dp).clip(CircleShape)
                        .clickable { view.setLayerVisible(info.id, !info.visible) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (info.visible) Icons.Filled.Visibility else
                            Icons.Filled.VisibilityOff,
                        "Görünürlük", Modifier.size(20.dp), tint = Color.White,
                    )
                }
                Box(
                    Modifier.padding(start = 4.dp).size(width = 46.dp, height = 34.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0xFF3A3F4B)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The grey box stays empty until the first thumbnail arrives, because
                    // rememberLayerThumb returns null until then.
                    if (thumb != null) {
                        Image(
                            thumb, null, Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                Text(
                    info.name, Modifier.weight(1f).padding(start = 10.dp),
                    color = Color.White, fontSize = 13.sp, maxLines = 1,
                )
                // The lock icon only shows state; it has no click handler.
                if (info.locked) Icon(
                    Icons.Filled.Lock, null,
                    Modifier.padding(end = 6.dp).size(16.dp),
                    tint = Color(0xFFD5DAE3),
                )
            }
        }
    }
}

@Composable
fun rememberLayerThumb(
    view: DrawingView,
    info: LayerInfo,
): ImageBitmap? {
    // Keyed only on id, so when rev changes the old bitmap stays visible until the new one
    // replaces it. A different layer id starts again from null.
    var bm by remember(info.id) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts on a new id or rev, and then requests exactly one thumbnail for the current
    // revision.
    LaunchedEffect(info.id, info.rev) {
        // A new effect cancels the old one; LayerThumbResume drops a result that arrives after
        // cancellation instead of resuming a dead continuation.
        bm = suspendCancellableCoroutine { k -> view.layerThumbnailAsync(info.id, LayerThumbResume(k)) }
    }
    // Returns null until the view delivers the first thumbnail for this layer.
    return bm
}
