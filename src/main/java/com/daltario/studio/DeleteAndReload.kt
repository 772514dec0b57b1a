package com.daltario.studio

import androidx.compose.runtime.MutableState
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes the project off the main thread, then swaps the in-memory
// list for the store contents.
suspend fun deleteAndReload(
    projects: ProjectStore,
    id: String,
    scope: CoroutineScope,
    listState: MutableState<List<ProjectMeta>>
) {
    // The delete must finish before refresh, or the reloaded list could still show the project; a
    // throw skips the refresh.
    withContext(Dispatchers.IO) { deleteProject(projects, id) }
    refreshProjects(projects, listState)
}
