package com.daltario.studio

import android.content.Context
import androidx.compose.runtime.MutableState
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the project list off the main thread, then chooses the screen
// the demo gate allows: post-expiry lands on Expired.
suspend fun loadAndOpen(
    context: Context,
    projects: ProjectStore,
    listState: MutableState<List<ProjectMeta>>,
    screenState: MutableState<Screen>
) {
    val list = withContext(Dispatchers.IO) { loadProjects(projects) }
    // Set after withContext resumes on the caller's dispatcher, and before the screen switch, so
    // Gallery opens on the loaded list.
    listState.value = list
    screenState.value = if (DemoGuard.expired(context)) Screen.Expired else Screen.Gallery
}
