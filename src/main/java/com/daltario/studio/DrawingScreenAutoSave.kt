/*
 * Autosaves the open drawing in the background, checking every ten seconds and saving only when
 * the dirty flag shows unsaved changes.
 */
package com.daltario.studio

import androidx.compose.runtime.MutableState
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import kotlinx.coroutines.delay

suspend fun drawingScreenAutoSave(dirty: MutableState<Boolean>, saving: MutableState<Boolean>, view: MutableState<DrawingView?>, projectMeta: MutableState<ProjectMeta>, projects: ProjectStore) {
    // Runs until the coroutine is cancelled; delay() throws on cancellation.
    while (true) {
        delay(10_000)
        // Skipping while saving.value is set keeps a second save from starting over one already
        // running.
        if (dirty.value && !saving.value) {
            saveProject(view, dirty, projectMeta, projects)
        }
    }
}
