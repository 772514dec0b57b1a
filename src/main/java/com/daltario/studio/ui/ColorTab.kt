/*
 * Defines the colour panel's five tabs, each pairing a visible label with a Material filled icon;
 * the declaration order is the enum's ordinal order.
 */
package com.daltario.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Adjust
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.vector.ImageVector

// MARK: - Sekmeler

enum class ColorTab(val label: String, val icon: ImageVector) {
    DISC("Disk", Icons.Filled.Adjust),
    CLASSIC("Klasik", Icons.Filled.CropSquare),
    HARMONY("Uyum", Icons.Filled.Palette),
    VALUE("Değer", Icons.Filled.Tune),
    PALETTES("Paletler", Icons.Filled.Apps);

    /**
     * PICKER is a getter alias, so it always returns the same DISC constant.
     */
    companion object {
        /** The colour-wheel panel's name for the disc tab. */
        val PICKER get() = DISC
    }
}
