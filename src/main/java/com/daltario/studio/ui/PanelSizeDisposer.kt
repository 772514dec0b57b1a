package com.daltario.studio.ui

import androidx.compose.runtime.DisposableEffectResult

/** Drops the panel's measured size from [PanelHost.sizes] when the panel leaves composition. */
class PanelSizeDisposer(private val host: PanelHost, private val id: String) : DisposableEffectResult {
    /**
     * Without this, sizes would keep stale entries for panels no longer shown.
     */
    override fun dispose() {
        host.sizes.remove(id)
    }
}
