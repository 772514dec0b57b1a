/*
 * Shows the pause glyph labelled "Durdur" while playing, otherwise the play glyph labelled
 * "Oynat", both drawn through ToolIcon.
 */
package com.daltario.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.runtime.Composable

/** A play/pause toggle glyph. */
@Composable fun PlayPauseIcon(playing: Boolean) {
    ToolIcon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing) "Durdur" else "Oynat")
}
