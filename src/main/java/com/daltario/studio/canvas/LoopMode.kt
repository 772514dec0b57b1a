package com.daltario.studio.canvas

/** Playback loop modes with their display labels. */
enum class LoopMode(val label: String) {
    /**
     * Labels are the user-facing text shown for each mode.
     */
    LOOP("Döngü"),
    PING_PONG("İleri-geri"),
    ONE_SHOT("Tek sefer"),
}
