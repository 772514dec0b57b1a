package com.daltario.studio

import androidx.compose.runtime.MutableState
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Applies the project change off the main thread, then swaps the
// in-memory list for the store contents.
suspend fun duplicateAndReload(
    projects: ProjectStore,
    id: String,
    scope: CoroutineScope,
    listState: MutableState<List<ProjectMeta>>
) {
    // refresh is reached only after this IO block returns, so the reloaded list includes the
    // change; an exception here skips the refresh.
    withContext(Dispatchers.IO) { duplicateProject(projects, id) }
    refreshProjects(projects, listState)
}
