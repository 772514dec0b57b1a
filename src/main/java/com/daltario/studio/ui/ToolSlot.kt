/*
 * Holds one tool slot's brush, size value and color as an Int.
 */
package com.daltario.studio.ui

import com.daltario.studio.canvas.Brush

data class ToolSlot(val brush: Brush, val sizeV: Float, val color: Int)
