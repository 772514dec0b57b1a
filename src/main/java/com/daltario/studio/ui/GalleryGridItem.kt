/*
 * Emits one grid entry per project, each rendering a ProjectCard whose actions are bound to that
 * entry's ProjectMeta, with open and duplicate forwarded to the caller's callbacks.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore

// One ProjectCard per project; rename and delete only record the target project.
internal fun LazyGridScope.galleryGridItems(
    items: List<ProjectMeta>,
    store: ProjectStore,
    onOpen: (ProjectMeta) -> Unit,
    onDuplicate: (ProjectMeta) -> Unit,
    renameFor: MutableState<ProjectMeta?>,
    deleteFor: MutableState<ProjectMeta?>,
) {
    // Each bound lambda is remembered and rebuilt only when its keys change. Rename and delete are
    // keyed on meta alone, so they keep writing to the state holders captured when they were first
    // built.
    items(items) { meta ->
        ProjectCard(
            meta = meta,
            store = store,
            onOpen     = remember(onOpen, meta) { { onOpen(meta) } },
            onRename   = remember(meta) { { renameFor.value = meta } },
            onDuplicate = remember(onDuplicate, meta) { { onDuplicate(meta) } },
            onDelete   = remember(meta) { { deleteFor.value = meta } },
        )
    }
}
