package com.daltario.studio.ui

// ── Size presets: label with width × height ──
private class Preset(val label: String, val w: Int, val h: Int)
