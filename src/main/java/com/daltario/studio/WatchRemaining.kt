package com.daltario.studio

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

// Poll the remaining demo time every 30 s, switching the gallery to the expired
// screen once it hits zero. Only runs while the demo guard is enabled.
internal suspend fun watchRemaining(
    ctx: Context,
    remaining: MutableState<Long>,
    screen: MutableState<Screen>,
) {
    if (!DemoGuard.enabled) return
    while (true) {
        remaining.value = withContext(Dispatchers.IO) { DemoGuard.remainingMs(ctx) }
        // Only the gallery is replaced; other screens stay put. Zero or negative counts as
        // expired.
        if (remaining.value <= 0 && screen.value is Screen.Gallery)
            screen.value = Screen.Expired
        delay(30_000L)
        // Rechecked after each wait, so disabling stops polling within 30 s.
        if (!DemoGuard.enabled) break
    }
}
