package com.daltario.studio

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.PaletteStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

// Splash sequence: load palettes, brush store, brush previews and projects on the
// default dispatcher, keep the splash up for a minimum time, then switch to the
// gallery or the expired screen.

internal suspend fun runSplash(
    ctx: Context,
    projects: ProjectStore,
    target: MutableFloatState,
    status: MutableState<String>,
    loaded: MutableState<Pair<PaletteStore, BrushStore>?>,
    list: MutableState<List<ProjectMeta>>,
    remaining: MutableState<Long>,
    screen: MutableState<Screen>,
) {
    // Monotonic clock, so wall-clock changes during loading can't stretch or cut the minimum
    // splash time.
    val t0 = android.os.SystemClock.elapsedRealtime()
    val (store, bstore, initialList) = withContext(Dispatchers.Default) {
        target.floatValue = .12f; status.value = "Renk paletleri"
        val palettes = PaletteStore(ctx)
        target.floatValue = .30f; status.value = "Fırça kitaplığı"
        val brushes = BrushStore(ctx)
        target.floatValue = .55f; status.value = "Fırça önizlemeleri"
        // Render previews for these builtin brushes.
        listOf("ink_studio", "sk_hb", "ab_soft", "dr_marker", "wb_paint", "er_hard")
            .forEach { id -> brushes.preview(brushes.builtins.first { it.id == id }) }
        target.floatValue = .80f; status.value = "Projeler"
        val projectList = projects.list()
        target.floatValue = .92f; status.value = "Hazırlanıyor"
        Triple(palettes, brushes, projectList)
    }
    val spent = android.os.SystemClock.elapsedRealtime() - t0
    // E.g. loading took 900 ms, so it waits 1300 ms more; past 2200 ms no wait is added.
    if (spent < 2200L) delay(2200L - spent)      // keep the splash up for at least 2.2 s
    target.floatValue = 1f; status.value = "Hazır"
    delay(400L)                                 // hold the finished bar briefly
    // Results are published only after both delays have passed.
    loaded.value = store to bstore
    list.value = initialList
    remaining.value = DemoGuard.remainingMs(ctx)
    screen.value = if (DemoGuard.expired(ctx)) Screen.Expired else Screen.Gallery
}
