package com.daltario.studio.ui

// ── Size presets: label with width × height ──
internal class Preset(val label: String, val w: Int, val h: Int)

internal val presets = listOf(
    Preset("Yatay 4:3", 2048, 1536), Preset("Kare", 2048, 2048),
    Preset("Dikey 3:4", 1536, 2048), Preset("Dikey HD", 1080, 1920),
)
