/*
 * Composables for an animation helper panel and a horizontal frame strip, both driving a
 * DrawingView. AnimPanel holds no state of its own. It reads the AnimConfig it is given and sends
 * every edit back as a copy through view.setAnimConfig, so a control only changes once the caller
 * passes in the new config. AnimTimeline orders the layers as background, frames, then foreground,
 * and numbers only the frame layers. It keeps the playing or selected tile scrolled into view and
 * draws each layer as a FrameTile. FrameTile selects a layer on the first tap and opens its
 * context menu on a second tap; while playback runs, tile taps and adding frames are turned off.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltario.studio.canvas.AnimConfig
import com.daltario.studio.canvas.AnimRole
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.LayerInfo
import com.daltario.studio.canvas.LoopMode
import kotlin.math.roundToInt

// Animation panel + frame timeline + frame tile composables.

private val Muted = Color(0xFF9A9A9A)
/**
 * Outlines the tile that is playing, and also colours the labels of background and foreground
 * layers when they are neither playing nor selected.
 */
private val PlayColor = Color(0xFFFFB02E)

val AnimIcon: ImageVector = Icons.Filled.Movie

/**
 * A toggle-like chip. When disabled, the dimmed text colour overrides the selected colour and
 * clicks are ignored, but the background and border still follow selected.
 */
@Composable
internal fun AChip(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Text(label,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) Accent.copy(alpha = 0.28f) else Color(0x18FFFFFF))
            .border(1.dp, if (selected) Accent else Color(0x22FFFFFF), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        color = if (!enabled) Color(0x55FFFFFF) else if (selected) Accent else Color.White,
        fontSize = 12.sp,
    )
}

/**
 * The minus button is disabled at min and the plus button at max, so the stepper only ever reports
 * value ± 1 inside that range. It does not clamp a value that arrives already out of range.
 */
@Composable
private fun Stepper(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Muted, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 4.dp))
        ToolButton(false, value > min, onClick = { onChange(value - 1) }, size = 32.dp) { DecrementIcon() }
        Text("$value", fontSize = 14.sp, modifier = Modifier.width(28.dp), textAlign = TextAlign.Center)
        ToolButton(false, value < max, onClick = { onChange(value + 1) }, size = 32.dp) { IncrementIcon() }
    }
}

// Tutma / çoğaltma / rol / sil, kareye basılınca açılan bağlam menüsünde (FrameTile).
@Composable
fun AnimPanel(
    view: DrawingView,
    cfg: AnimConfig,
    frameCount: Int,
    onGif: () -> Unit,
    onPngSeq: () -> Unit,
    onClose: () -> Unit,
) {
    // The panel is capped at 460dp tall and scrolls vertically, so the full set of enabled
    // controls stays reachable on short screens.
    Column(
        modifier = Modifier
            .width(330.dp)
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState())
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Animasyon yardımcısı", modifier = Modifier.weight(1f).padding(start = 4.dp), fontSize = 15.sp)
            ToolButton(false, onClick = onClose) { CloseIcon() }
        }
        // Animasyon açık/kapalı geçişi.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Flips only the enabled flag and keeps every other setting in the copied config. The
            // frame count is shown only while animation is on.
            AChip(if (cfg.enabled) "Açık" else "Kapalı", cfg.enabled,
                onClick = { view.setAnimConfig(cfg.copy(enabled = !cfg.enabled)) })
            Text(
                if (cfg.enabled) "$frameCount kare" else "Her katman bir kare olur",
                color = Muted, fontSize = 12.sp,
            )
        }
        // While animation is off, only this help text appears; all of the controls below are
        // hidden until it is switched on.
        if (!cfg.enabled) {
            Text(
                "Açınca altta kare şeridi çıkar: kare ekle, kopyala, soğan zarıyla önceki kareyi görerek çiz, oynat, GIF olarak kaydet.",
                color = Muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp),
            )
        } else {
        // Hız — değeri etikette, kaydırıcı altında.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Hız", color = Muted, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 4.dp))
            Text("${cfg.fps} kare/sn", fontSize = 12.sp)
        }
        // The slider produces floats and the config keeps an integer fps, so each drag step is
        // rounded: 23.6 becomes 24. Every step in a drag calls setAnimConfig again.
        Slider(value = cfg.fps.toFloat(), onValueChange = { view.setAnimConfig(cfg.copy(fps = it.roundToInt())) }, valueRange = 1f..60f)
        // Döngü seçimi.
        Text("Oynatma", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shows one chip per LoopMode entry, in declaration order; only the chip equal to
            // cfg.loop is shown as selected.
            LoopMode.entries.forEach { m ->
                AChip(m.label, cfg.loop == m, onClick = { view.setAnimConfig(cfg.copy(loop = m)) })
            }
        }
        // Soğan zarı — önceki/sonraki kare sayısı, opaklık ve renk.
        Text("Soğan zarı", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 2.dp))
        // Onion-skin counts before and after the current frame are limited to 0..5 by the stepper
        // bounds.
        Stepper("Önceki kare", cfg.onionBefore, 0, 5) { view.setAnimConfig(cfg.copy(onionBefore = it)) }
        Stepper("Sonraki kare", cfg.onionAfter, 0, 5) { view.setAnimConfig(cfg.copy(onionAfter = it)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Opaklık", color = Muted, fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 4.dp))
            // Shows opacity as a rounded percentage: 0.35 is displayed as %35.
            Text("%${(cfg.onionOpacity * 100).roundToInt()}", fontSize = 12.sp)
        }
        // The slider range keeps opacity set here between 0.05 and 0.9, so ghost frames never
        // become fully invisible or fully opaque from this control.
        Slider(value = cfg.onionOpacity, onValueChange = { view.setAnimConfig(cfg.copy(onionOpacity = it)) }, valueRange = 0.05f..0.9f)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            AChip("Renkli (önceki kırmızı, sonraki yeşil)", cfg.onionTint, onClick = { view.setAnimConfig(cfg.copy(onionTint = !cfg.onionTint)) })
        }
        Text("Çizim", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 2.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            AChip("Her çizgide yeni kare", cfg.autoNew, onClick = { view.setAnimConfig(cfg.copy(autoNew = !cfg.autoNew)) })
        }
        Text("Dışa aktar", color = Muted, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 2.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Both export chips are disabled while there are no frames.
            AChip("GIF", false, enabled = frameCount > 0, onClick = onGif)
            AChip("PNG dizisi", false, enabled = frameCount > 0, onClick = onPngSeq)
        }
        Text(
            "Kareye bir kez dokun: seç. Seçili kareye tekrar dokun: tutma süresi, kopyala, arka/ön plan, sil.",
            color = Muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp),
        )
        }
    }
}

// Kare şeridi: gezinme, oynatma, kareler ve kare ekle.
@Composable
fun AnimTimeline(
    view: DrawingView,
    layers: List<LayerInfo>,
    currentFrameId: Int,
    playFrameId: Int,
    playing: Boolean,
    modifier: Modifier = Modifier,
) {
    // Gösterim sırası: arka plan → kareler (zaman) → ön plan.
    val frames = remember(layers) {
        // Concatenates by role while keeping the relative order of layers within each role. It is
        // recomputed only when layers changes.
        layers.filter { it.role == AnimRole.BACKGROUND } +
            layers.filter { it.role == AnimRole.FRAME } +
            layers.filter { it.role == AnimRole.FOREGROUND }
    }
    val listState = rememberLazyListState()
    // Şerit sarmıyor — oynatma sırasında çalan kareyi, durunca seçili kareyi otomatik kaydır.
    val focus = if (playing) playFrameId else currentFrameId
    // Keyed on the focused id and the frame count, so the effect restarts, cancelling any running
    // scroll, whenever the focus moves or frames are added or removed. An id that is not in the
    // list causes no scroll.
    LaunchedEffect(focus, frames.size) {
        val i = frames.indexOfFirst { it.id == focus }
        if (i >= 0) listState.animateScrollToItem(i)
    }
    FloatingPanel(modifier = modifier, shape = RoundedCornerShape(16.dp)) {
        // Sarmıyor — çok karede şerit sağa kaydırılır.
        Row(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Frame stepping and the play/pause toggle remain enabled during playback, unlike tile
            // taps and adding a frame.
            ToolButton(false, onClick = { view.stepFrame(-1) }, size = 38.dp) { PreviousFrameIcon() }
            ToolButton(playing, onClick = { view.togglePlayback() }, size = 44.dp) { PlayPauseIcon(playing) }
            ToolButton(false, onClick = { view.stepFrame(1) }, size = 38.dp) { NextFrameIcon() }
            // A thin 1x36dp vertical divider between the transport buttons and the strip.
            Box(Modifier.padding(horizontal = 4.dp).size(1.dp, 36.dp).background(Color(0x33FFFFFF)))
            // With fill = false, the strip takes only the width its tiles need, up to the space
            // left inside the 640dp row, and scrolls beyond that.
            LazyRow(
                // Az karede yalnız içerik kadar yer al, çok karede sınırda kaydır.
                modifier = Modifier.weight(1f, fill = false),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Keying by layer id keeps each tile's remembered state, such as its open menu,
                // attached to the same layer when roles change and the list is reordered.
                items(frames.size, key = { frames[it].id }) { idx ->
                    val f = frames[idx]
                    // Sayı yalnız kareye için; arka/ön plan rol etiketiyle ayrışır.
                    val num = when (f.role) {
                        // Counts the FRAME layers up to and including this index, which gives a
                        // 1-based number among frames only. For [BG, F, F, FG], index 2 gets 2.
                        AnimRole.FRAME -> frames.subList(0, idx + 1).count { it.role == AnimRole.FRAME }
                        AnimRole.BACKGROUND -> 0
                        AnimRole.FOREGROUND -> 0
                    }
                    // A tile can be selected and playing at once; tiles cannot be clicked while
                    // playback runs.
                    FrameTile(
                        view, f, num,
                        selected = f.id == currentFrameId,
                        playing = playing && f.id == playFrameId,
                        enabled = !playing,
                    )
                }
            }
            // "+": yeni kare. Oynatma sürerken kapalı.
            ToolButton(false, onClick = { view.addFrame() }, enabled = !playing, size = 44.dp) { AddFrameIcon() }
        }
    }
}

@Composable
internal fun FrameTile(dv: DrawingView, f: LayerInfo, num: Int, selected: Boolean, playing: Boolean, enabled: Boolean) {
    // The thumbnail may be null, in which case the preview box shows only its grey background.
    val bmp = rememberLayerThumb(dv, f)
    // Menu visibility is local to each tile and survives recomposition because the strip keys
    // tiles by layer id.
    var menuOpen by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // Border priority is playing, then selected, then a faint default; both highlighted states
    // also use a 2dp border.
    val borderColor = if (playing) PlayColor else if (selected) Accent else Color(0x33FFFFFF)
    Box {
        // On tap, a frame opens its menu if it is dv.currentFrameId(), and a background or
        // foreground layer does so if it is dv.activeLayerId. Anything else is selected through
        // selectLayer. These values are read from the view at tap time, not from the selected
        // parameter.
        Column(
            modifier = Modifier
                .clip(shape)
                .background(if (selected) Accent.copy(alpha = 0.18f) else Color.Transparent)
                .clickable(enabled = enabled) {
                    // Seçili kareye (ya da etkin arka/ön plana) tekrar basınca menü açılır, yoksa seçilir.
                    if (f.id == dv.currentFrameId() && f.role == AnimRole.FRAME || (f.role != AnimRole.FRAME && f.id == dv.activeLayerId)) menuOpen = true else dv.selectLayer(f.id)
                }
                .padding(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Önizleme kutusu; tutma rozeti sağ üstte.
            Box(
                Modifier
                    .size(60.dp, 44.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color(0xFF3A3A3A))
                    .border(
                        if (selected || playing) 2.dp else 1.dp,
                        borderColor,
                        RoundedCornerShape(5.dp),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                bmp?.let {
                    // The image is fitted inside the 44dp-high box without cropping.
                    Image(it, null, Modifier.fillMaxWidth().height(44.dp), contentScale = ContentScale.Fit)
                }
                // hold counts extra frames of display time, so the badge shows hold + 1: a hold of
                // 2 shows ×3, and a hold of 0 shows no badge.
                if (f.hold > 0) {
                    Text(
                        "×${f.hold + 1}",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(2.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0xCC000000))
                            .padding(horizontal = 3.dp),
                        color = Color.White, fontSize = 10.sp,
                    )
                }
            }
            // Etiket: kare numarası (kareye) veya rol adı (arka/ön plan).
            val label = when (f.role) {
                AnimRole.FRAME -> "$num"
                AnimRole.BACKGROUND -> "Arka"
                AnimRole.FOREGROUND -> "Ön"
            }
            Text(
                label,
                color = when {
                    // Playing takes priority over selected for the label colour; background and
                    // foreground layers otherwise share PlayColor so they stand out from numbered
                    // frames.
                    playing -> PlayColor
                    selected -> Accent
                    f.role != AnimRole.FRAME -> PlayColor
                    else -> Muted
                },
                fontSize = 10.sp,
            )
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Hold, duplicate and role changes to background or foreground appear only for frame
            // layers; other roles get a single option to become a frame again.
            if (f.role == AnimRole.FRAME) {
                // Tutma süresi: −/sayı/+ (tıklanamaz satır, menüyü kapatmaz).
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Tutma", fontSize = 13.sp, modifier = Modifier.width(56.dp))
                    // The buttons are disabled at 0 and at 30, so hold set from this menu stays
                    // within 0..30. The row is not a menu item, so taps leave the menu open, and
                    // the count shown changes only when a new LayerInfo arrives.
                    ToolButton(false, onClick = { dv.setFrameHold(f.id, f.hold - 1) }, enabled = f.hold > 0, size = 32.dp) { HoldDecreaseIcon() }
                    Text("${f.hold + 1} kare", fontSize = 13.sp, modifier = Modifier.width(52.dp), textAlign = TextAlign.Center)
                    ToolButton(false, onClick = { dv.setFrameHold(f.id, f.hold + 1) }, enabled = f.hold < 30, size = 32.dp) { HoldIncreaseIcon() }
                }
                // Each menu action closes the menu before calling the view.
                DropdownMenuItem(
                    text = { Text("Bunu çoğalt", fontSize = 13.sp) },
                    onClick = { menuOpen = false; dv.duplicateFrame(f.id) },
                )
                // A role change moves the tile in the strip, because the timeline groups layers by
                // role: background layers go before all frames.
                DropdownMenuItem(
                    text = { Text("Arka plan yap") },
                    onClick = { menuOpen = false; dv.setLayerRole(f.id, AnimRole.BACKGROUND) },
                )
                // Foreground layers are grouped after all frames.
                DropdownMenuItem(
                    text = { Text("Ön plan yap") },
                    onClick = { menuOpen = false; dv.setLayerRole(f.id, AnimRole.FOREGROUND) },
                )
            } else {
                DropdownMenuItem(
                    text = { Text("Kare yap") },
                    onClick = { menuOpen = false; dv.setLayerRole(f.id, AnimRole.FRAME) },
                )
            }
            // Delete is offered for every role, not only frames.
            DropdownMenuItem(
                text = { Text("Kareyi sil") },
                onClick = { menuOpen = false; dv.deleteFrame(f.id) },
            )
        }
    }
}
