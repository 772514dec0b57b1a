/*
 * Loads a saved project on the IO dispatcher and switches to the editor with the loaded document.
 * If loading throws, it shows a toast and returns to the gallery.
 */
package com.daltario.studio

import android.content.Context
import androidx.compose.runtime.MutableState
import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openProject(
    meta: ProjectMeta,
    ctx: Context,
    projects: ProjectStore,
    brushes: BrushStore,
    screen: MutableState<Screen>,
) {
    withContext(Dispatchers.IO) {
        // runCatching turns any exception from load into a failed result; brushes are looked up by
        // id through the brush store.
        val result = runCatching { projects.load(meta, brushes::byId) }
        if (result.isSuccess) result.getOrNull() else null
    }?.let { doc -> screen.value = Screen.Editor(meta, doc) }
        ?: run {
            Toast.makeText(ctx, "Proje açılamadı", Toast.LENGTH_LONG).show()
            screen.value = Screen.Gallery
        }
}
