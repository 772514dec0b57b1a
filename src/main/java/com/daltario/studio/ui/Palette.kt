package com.daltario.studio.ui

/**
 * Adı ve renkleriyle bir renk paleti.
 */
class Palette(
    val name: String,
    val colors: List<Int>,
)
