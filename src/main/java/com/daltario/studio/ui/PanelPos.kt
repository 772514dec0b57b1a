/*
 * Immutable value holding a panel's fx, fy position and vertical flag.
 */
package com.daltario.studio.ui

data class PanelPos(val fx: Float, val fy: Float, val vertical: Boolean)
