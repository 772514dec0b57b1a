package com.daltario.studio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Keyed on Unit, so recomposition leaves the hook set.
 */
@Composable
internal fun OnPauseDisposable() {
    // Clears the pause hook when this leaves the composition.
    DisposableEffect(Unit) { onDispose { AppHooks.onPause = null } }
}
