package com.daltario.studio

import androidx.compose.runtime.MutableState
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshProjects(projects: ProjectStore, list: MutableState<List<ProjectMeta>>) {
    // Reloads the project list on the IO dispatcher, then assigns it to the shared state that
    // observers read.
    list.value = withContext(Dispatchers.IO) { projects.list() }
}
