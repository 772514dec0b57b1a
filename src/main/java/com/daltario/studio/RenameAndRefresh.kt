package com.daltario.studio

import androidx.compose.runtime.MutableState
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

// ── Project rename / duplicate helpers ─────
// Rename runs on IO, then refreshes the project list.

internal suspend fun renameAndRefresh(
    scope: CoroutineScope,
    projects: ProjectStore,
    id: String,
    name: String,
    list: MutableState<List<ProjectMeta>>,
) {
    withContext(Dispatchers.IO) { projects.rename(id, name) }
    // Runs only after the rename finishes, so the refreshed list shows the new name; a failed
    // rename skips it.
    refreshProjects(projects, list)
}
