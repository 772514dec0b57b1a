/*
 * Forwards a project id to the store's duplicate call on the caller's dispatcher, returning its
 * nullable metadata.
 */
package com.daltario.studio

import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore

internal suspend fun duplicateProject(projects: ProjectStore, id: String): ProjectMeta? =
    projects.duplicate(id)
