package com.daltario.studio

import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore

// Reads the project list from the store.
fun loadProjects(projects: ProjectStore): List<ProjectMeta> = projects.list()
