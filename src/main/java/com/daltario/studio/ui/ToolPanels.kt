/*
 * Composable panels and icons for the selection and transform tools, which read their state from
 * parameters and send every change to a DrawingView. They keep no selection or transform state of
 * their own. Chips and tiles write straight to the view's properties or call its methods.
 * Highlights only move when the caller recomposes with new values for shape, op, moveStep or
 * magnetOn. Chip is the shared toggle-style label and Tile is the shared icon button. The two
 * icons are drawn on an 18dp canvas in dp-based coordinates.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.canvas.SelAction
import com.daltario.studio.canvas.SelOp
import com.daltario.studio.canvas.SelShape
import com.daltario.studio.canvas.Tool

/* --------------------------------------------------------------------- */
/* Seçim ve dönüşüm araç panelleri + ikonlar                              */
/* --------------------------------------------------------------------- */

private val Muted = Color(0xFF9A9A9A)

/** Serbest çizim (kement) ikonu: kesikli oval + ucunda ip ve düğüm. */
@Composable
fun LassoIcon() {
  // The tint follows the surrounding content color, so the icon matches whatever color the
  // enclosing button sets.
  val tint = LocalContentColor.current
  Canvas(Modifier.size(18.dp)) {
    // Multiplying by density turns dp numbers into pixels: the oval spans x 1.5 to 16.5 and y 2 to
    // 12 inside the 18dp box.
    val s = density
    val stroke = 1.7f * s
    drawOval(
        color = tint,
        topLeft = Offset(1.5f * s, 2f * s),
        size = Size(15f * s, 10f * s),
        style = Stroke(
            width = stroke,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.5f * s, 2.5f * s)),
        ),
    )
    // The rope starts at (6, 12) on the oval's bottom edge and runs down-left to (4, 16), where
    // the knot circle of radius 1.6 sits.
    drawLine(tint, Offset(6f * s, 12f * s), Offset(4f * s, 16f * s), stroke, cap = StrokeCap.Round)
    drawCircle(tint, 1.6f * s, Offset(3.6f * s, 16.4f * s))
  }
}

/** Dönüşüm ikonu: yuvarlak köşeli çerçeve + köşe düğümleri. */
@Composable
fun TransformIcon() {
  val tint = LocalContentColor.current
  Canvas(Modifier.size(18.dp)) {
    val s = density
    drawRoundRect(
        color = tint,
        topLeft = Offset(3.5f * s, 3.5f * s),
        size = Size(11f * s, 11f * s),
        cornerRadius = CornerRadius(1f * s, 1f * s),
        style = Stroke(1.5f * s),
    )
    // The handles sit exactly on the frame corners: 14.5 is 3.5 plus the frame size of 11.
    for ((x, y) in listOf(3.5f to 3.5f, 14.5f to 3.5f, 14.5f to 14.5f, 3.5f to 14.5f)) {
      // The filled disc is drawn first to hide the frame stroke under each handle, then the ring
      // is drawn on top; swapping the order would show the frame line through the handle.
      drawCircle(Color(0xFF1C1C1E), 2.6f * s, Offset(x * s, y * s))
      drawCircle(tint, 2.6f * s, Offset(x * s, y * s), style = Stroke(1.4f * s))
    }
  }
}

/**
 * A disabled chip only greys its text and blocks clicks; its background and border still follow
 * selected.
 */
@Composable
private fun Chip(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
  val shape = RoundedCornerShape(8.dp)
  Text(
      label,
      modifier = Modifier
          .clip(shape)
          .background(if (selected) Accent.copy(alpha = 0.28f) else Color(0x18FFFFFF))
          .border(1.dp, if (selected) Accent else Color(0x22FFFFFF), shape)
          .clickable(enabled = enabled, onClick = onClick)
          .padding(horizontal = 11.dp, vertical = 7.dp),
      color = when { !enabled -> Color(0x55FFFFFF); selected -> Accent; else -> Color.White },
      fontSize = 12.sp,
  )
}

/** Etiketli ikon kutucuğu: hızlı işlemler (kopyala/kes/sil/taşı, yansıt). */
@Composable
private fun Tile(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    rotation: Float = 0f,
    onClick: () -> Unit,
) {
  // Clipping before clickable keeps the press ripple inside the rounded corners. Because padding
  // comes before width, the 52dp applies to the content, making the tile 72dp wide overall.
  Column(
      Modifier
          .clip(RoundedCornerShape(10.dp))
          .clickable(enabled = enabled, onClick = onClick)
          .padding(horizontal = 10.dp, vertical = 6.dp)
          .width(52.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The label doubles as the accessibility description; rotation turns only the icon, not the
    // text.
    Icon(
        icon,
        contentDescription = label,
        modifier = Modifier.size(22.dp).rotate(rotation),
        tint = if (enabled) Color.White else Color(0x55FFFFFF),
    )
    Text(label, color = if (enabled) Color.White else Color(0x55FFFFFF), fontSize = 11.sp, textAlign = TextAlign.Center, maxLines = 1)
  }
}

/** Seçim araç paneli: şekil, birleşim modu ve seçim işlemleri. */
@Composable
fun SelectionPanel(view: DrawingView, shape: SelShape, op: SelOp, enabled: Boolean, pointCount: Int) {
  // The chips write view.selShape and view.selOp directly, but their highlight comes from the
  // shape and op parameters. The caller has to pass the view's new values back in for the
  // highlight to move.
  Column(Modifier.width(350.dp).padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Seçim", Modifier.weight(1f).padding(start = 4.dp), fontSize = 15.sp)
      // Closing the panel clears the active tool instead of only hiding the panel.
      ToolButton(false, onClick = { view.setTool(Tool.NONE) }, content = { CloseGlyph() })
    }
    // Seçim şekilleri: kement, çokgen, dikdörtgen, elips + sihirli değnek.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      Chip("Kement", shape == SelShape.LASSO) { view.selShape = SelShape.LASSO }
      Chip("Çokgen", shape == SelShape.POLY) { view.selShape = SelShape.POLY }
      Chip("Dikdörtgen", shape == SelShape.RECT) { view.selShape = SelShape.RECT }
      Chip("Elips", shape == SelShape.ELLIPSE) { view.selShape = SelShape.ELLIPSE }
      Chip("Sihirli değnek", shape == SelShape.WAND) { view.selShape = SelShape.WAND }
    }
    // Seçili şeklin nasıl çizileceğini yazıyla söyle.
    Text(
        when (shape) {
          SelShape.LASSO -> "Serbest çiz; bırakınca çizgi otomatik kapanır"
          SelShape.POLY -> "Köşelere dokun; ilk noktaya dokunarak kapat"
          SelShape.RECT, SelShape.ELLIPSE -> "Sürükleyerek alan çiz"
          SelShape.WAND -> "Dokunduğun renk ya da alan seçilir"
        },
        Modifier.padding(horizontal = 4.dp),
        color = Muted,
        fontSize = 11.sp,
    )
    // Çokgeni kapatma düğmesi; üçten az köşe kapatmaya yetmez.
    if (shape == SelShape.POLY && pointCount >= 3) {
      Chip("Çokgeni kapat", false) { view.closePolygon() }
    }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // Ekle/Çıkar birleşim modunu açıp kapatır; tekrar tıklayınca değiştir moduna döner.
      Chip("Ekle", op == SelOp.ADD) { view.selOp = if (op == SelOp.ADD) SelOp.REPLACE else SelOp.ADD }
      // Add and Subtract exclude each other. With op ADD, tapping Subtract switches straight to
      // SUBTRACT, and tapping it again returns to REPLACE.
      Chip("Çıkar", op == SelOp.SUBTRACT) { view.selOp = if (op == SelOp.SUBTRACT) SelOp.REPLACE else SelOp.SUBTRACT }
      // Invert stays clickable even when enabled is false; Clear and the action tiles below are
      // gated by that flag.
      Chip("Ters seç", false) { view.selectionAction(SelAction.INVERT) }
      Chip("Temizle", false, enabled) { view.selectionAction(SelAction.CLEAR) }
    }
    // Seçim üzerindeki işlemler (ikonlu).
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
      // One enabled flag turns Copy, Cut, Delete and Move on or off together.
      Tile(Icons.Filled.ContentCopy, "Kopyala", enabled) { view.selectionAction(SelAction.COPY) }
      Tile(Icons.Filled.ContentCut, "Kes", enabled) { view.selectionAction(SelAction.CUT) }
      Tile(Icons.Filled.Delete, "Sil", enabled) { view.selectionAction(SelAction.DELETE) }
      Tile(Icons.Filled.OpenWith, "Taşı", enabled) { view.selectionAction(SelAction.MOVE) }
    }
  }
}

/** Dönüşüm araç paneli: sıfırla/uygula, yansıt, adımla kaydır, mıknatıs ve kullanım ipucu. */
@Composable
fun TransformPanel(view: DrawingView, moveStep: Float, magnetOn: Boolean, onStep: (Float) -> Unit) {
  // The panel's only local state is its scroll position. moveStep is owned by the caller and
  // changed through onStep, while the other actions go to the view.
  Column(Modifier.width(320.dp).padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Dönüşüm", Modifier.weight(1f).padding(start = 4.dp), fontSize = 15.sp)
      // The close glyph resets the transform and the highlighted check applies it, so leaving the
      // panel goes through one of these two calls.
      ToolButton(false, onClick = { view.transformReset() }, content = { CloseGlyph() })
      ToolButton(true, onClick = { view.transformApply() }, content = { CheckGlyph() })
    }
    // Yansıt — etiketli büyük kutucuklar.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // true selects the horizontal flip. The vertical tile reuses the same icon, turned 90
      // degrees.
      Tile(Icons.Filled.Flip, "Yatay çevir") { view.transformFlip(true) }
      Tile(Icons.Filled.Flip, "Dikey çevir", rotation = 90f) { view.transformFlip(false) }
    }
    // Taşıma mesafesi: adım seçimi; oklar seçili nesneyi o kadar kaydırır.
    Text("Taşıma mesafesi", Modifier.padding(start = 4.dp), color = Muted, fontSize = 12.sp)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
      // The highlight needs exact float equality with moveStep, so a step outside this list, such
      // as 2f, highlights no chip.
      for (st in listOf(1f, 5f, 10f, 50f)) Chip("${st.toInt()} px", moveStep == st) { onStep(st) }
      // y grows downward on screen, so Up sends a negative y. With step 10, Left calls
      // transformNudge(-10, 0) and Down calls transformNudge(0, 10).
      ToolButton(false, onClick = { view.transformNudge(-moveStep, 0f) }) { ToolIcon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Sola") }
      ToolButton(false, onClick = { view.transformNudge(0f, -moveStep) }) { ToolIcon(Icons.Filled.KeyboardArrowUp, "Yukarı") }
      ToolButton(false, onClick = { view.transformNudge(0f, moveStep) }) { ToolIcon(Icons.Filled.KeyboardArrowDown, "Aşağı") }
      ToolButton(false, onClick = { view.transformNudge(moveStep, 0f) }) { ToolIcon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Sağa") }
    }
    // Panel açılınca mıknatıs kapalı başlar.
    LaunchedEffect(Unit) { view.tfMagnet = false }
    // The new value is computed from the magnetOn parameter, not read from the view, so magnetOn
    // must mirror view.tfMagnet or a tap may write the same value again.
    Chip(if (magnetOn) "Mıknatıs açık: düz çizgi + 15° döndürme" else "Mıknatıs kapalı (serbest)", magnetOn) { view.tfMagnet = !magnetOn }
    // The straight-line explanation appears only while the magnet is on.
    if (magnetOn) Text(
        "Mıknatıs açıkken nesneyi sağa/sola/yukarı/aşağı kaydırınca (ya da 45° çapraza) düz çizgide gider; sarı çizgi kılavuzdur.",
        Modifier.padding(horizontal = 4.dp), color = Muted, fontSize = 11.sp,
    )
    // This gesture guide is shown whatever the magnet state is.
    Text(
        "Köşe: orantılı büyüt/küçült · Kenar: genişlet (karşıya geçirirsen yansıtır) · Üstteki daire: döndür · Dışından sürükle: taşı",
        Modifier.padding(horizontal = 4.dp),
        color = Muted,
        fontSize = 11.sp,
    )
  }
}
