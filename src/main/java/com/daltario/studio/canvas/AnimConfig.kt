/*
 * Immutable animation playback and onion-skin settings with defaults; as a data class it is
 * changed by copying, and its companion holds fixed upper limits.
 */
package com.daltario.studio.canvas

/**
 * Animasyonun oynatma/onion-skin ayarları.
 */
data class AnimConfig(
    val enabled: Boolean = false,
    val fps: Int = 12,
    val loop: LoopMode = LoopMode.LOOP,
    val onionBefore: Int = 1,
    val onionAfter: Int = 0,
    val onionOpacity: Float = 0.35f,
    val onionTint: Boolean = true,
    /** Otomatik yeni kare ekleme. Default kapalı. */
    val autoNew: Boolean = false,
) {
    companion object {
        const val MAX_ONION = 5
        const val MAX_FPS = 60
    }
}
