package com.daltario.studio

import com.daltario.studio.project.ProjectStore

// Drops a project from the store; the caller reloads the list
// to keep the in-memory list consistent with the store.
fun deleteProject(projects: ProjectStore, id: String) {
    // Runs on the calling thread; deleteAndReload moves it onto Dispatchers.IO.
    projects.delete(id)
}
