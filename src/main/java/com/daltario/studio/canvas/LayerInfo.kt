/*
 * Immutable snapshot of a layer's visibility, opacity, blend mode, lock flags and animation role,
 * with optional fields defaulted.
 */
package com.daltario.studio.canvas

data class LayerInfo(
    val id: Int,
    val name: String,
    val visible: Boolean,
    val opacity: Float,
    val blend: LayerBlend,
    val rev: Int,
    val locked: Boolean,
    val alphaLock: Boolean,
    val clipping: Boolean,
    val wet: Boolean = false,
    val image: Boolean = false,
    val role: AnimRole = AnimRole.FRAME,
    val hold: Int = 0,
)
