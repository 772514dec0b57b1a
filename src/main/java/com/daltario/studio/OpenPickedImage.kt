/*
 * Opens a picked image as a project by showing an opening screen, importing on the IO dispatcher,
 * then switching to the editor.
 */
package com.daltario.studio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openPickedImage(ctx: Context, screen: MutableState<Screen>, uri: Uri, projects: ProjectStore) {
    screen.value = Screen.Opening("Görsel")
    // A null import result counts as failure, while a non-null pair is split into document and
    // meta.
    withContext(Dispatchers.IO) {
        importImageProject(ctx, uri, projects)
    }?.let { (doc, meta) -> screen.value = Screen.Editor(meta, doc) }
        ?: run {
            // On failure the user sees a toast and is sent back to the gallery.
            Toast.makeText(ctx, "Görsel açılamadı", Toast.LENGTH_LONG).show()
            screen.value = Screen.Gallery
        }
}
