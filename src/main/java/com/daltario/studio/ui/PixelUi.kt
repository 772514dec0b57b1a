/*
 * Renders a 330 dp pixel-art settings panel for a DrawingView. It keeps no state of its own: the
 * mode, cell size and grid flag come in as pixelSize and gridVisible, and every tap goes to
 * view.setPixelMode. Chips therefore change their highlight only after the caller passes new
 * values back. The size row and grid chip appear only while pixelSize is above zero.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltario.studio.canvas.DrawingView

/**
 * Grey used for the captions and hint texts.
 */
private val Muted = Color(0xFF9A9A9A)
// Cell sizes offered (document pixels).
private val CELL_SIZES = listOf(2, 4, 6, 8, 12, 16, 24, 32, 48)

/** Small toggle-chip button used throughout the pixel panel. */
@Composable
private fun PChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // One shape serves both clip and border, so the tinted fill and the outline have the same
    // rounded corners.
    val shape = RoundedCornerShape(8.dp)
    // Modifier order matters here: clip comes before background so the tint is rounded, and
    // clickable wraps the padding so the whole padded chip responds to taps.
    Text(
        text = label,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) Accent.copy(alpha = 0.28f) else Color(0x18FFFFFF))
            .border(1.dp, if (selected) Accent else Color(0x22FFFFFF), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) Accent else Color.White,
        fontSize = 13.sp,
    )
}

@Composable
fun PixelPanel(
    view: DrawingView,
    pixelSize: Int,        // 0 = off, else cell edge in document pixels
    gridVisible: Boolean,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier.width(330.dp).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) takes the remaining width, which pushes the close button to the row's
            // end.
            Text("Piksel sanatı", modifier = Modifier.weight(1f).padding(start = 4.dp), fontSize = 15.sp)
            ToolButton(false, onClick = onClose) {
                Icon(Icons.Outlined.Close, contentDescription = null)
            }
        }

        // Mode: Off / On.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            PChip("Kapalı", pixelSize == 0) { view.setPixelMode(0) }
            // From off this starts at 12, so pixelSize 0 calls setPixelMode(12). While already on
            // it makes no call, so pixelSize 8 keeps its size.
            PChip("Açık", pixelSize > 0) {
                if (pixelSize == 0) view.setPixelMode(12)
            }
        }

        if (pixelSize > 0) {
            Text("Piksel boyutu", color = Muted, fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp))
            // Horizontal scrolling lets the nine size chips run past the panel width.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip is highlighted only when pixelSize equals its entry, so a size outside
                // CELL_SIZES, such as 10, highlights none.
                CELL_SIZES.forEach { n ->
                    PChip("$n px", pixelSize == n) { view.setPixelMode(n) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The current size is sent back with the flipped flag, so pixelSize 8 with
                // gridVisible true calls setPixelMode(8, false).
                PChip("Izgarayı göster", gridVisible) { view.setPixelMode(pixelSize, !gridVisible) }
            }
            Text(
                "Piksel sanatı: fırça ve silgi kare hücrelere oturur, kenar yumuşatması olmaz. " +
                    "Hücre boyutu belge pikselidir. Vektör ve piksel tabanlı projelerde çalışır.",
                color = Muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp),
            )
        } else {
            Text(
                "Açınca fırça ve silgi kare hücrelere oturur (piksel sanatı çizimi). " +
                    "Kapalıyken normal yumuşak fırça kullanılır.",
                color = Muted, fontSize = 11.sp, modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}
