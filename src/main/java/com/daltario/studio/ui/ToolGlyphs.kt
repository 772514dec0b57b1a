package com.daltario.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composable

// The small glyphs of the panels' buttons; ToolButton tints them through LocalContentColor.
@Composable fun CloseGlyph() {
    ToolIcon(Icons.Filled.Close, "Kapat")
}
@Composable fun CheckGlyph() {
    ToolIcon(Icons.Filled.Check, "Uygula")
}
@Composable fun CloseIcon() = CloseGlyph()
@Composable fun DecrementIcon() = ToolIcon(Icons.Filled.Remove, "Azalt")
@Composable fun IncrementIcon() = ToolIcon(Icons.Filled.Add, "Artır")
@Composable fun HoldDecreaseIcon() = DecrementIcon()
@Composable fun HoldIncreaseIcon() = IncrementIcon()
@Composable fun PreviousFrameIcon() = ToolIcon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Önceki kare")
@Composable fun NextFrameIcon() = ToolIcon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Sonraki kare")
@Composable fun AddFrameIcon() = ToolIcon(Icons.Filled.Add, "Kare ekle")
