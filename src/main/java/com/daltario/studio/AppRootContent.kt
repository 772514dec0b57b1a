/*
 * Draws the app's top-level screen from a Screen value and connects each screen's callbacks to
 * shared mutable state that the caller owns: the project list, the loaded palette and brush
 * stores, the current screen and the remaining demo time. Gallery actions change the ProjectStore,
 * and rename, delete and duplicate run in coroutines on the given scope. Opening a project first
 * shows the Opening screen and then hands the load to openProject. The editor is drawn only after
 * the palette and brush pair in loaded has been set, and going back refreshes the list before the
 * gallery returns.
 */
package com.daltario.studio

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltario.studio.canvas.BrushStore
import com.daltario.studio.project.DocData
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.CopyrightFooter
import com.daltario.studio.ui.DemoBadge
import com.daltario.studio.ui.DemoExpiredScreen
import com.daltario.studio.ui.GalleryScreen
import com.daltario.studio.ui.OpeningScreen
import com.daltario.studio.ui.PaletteStore
import com.daltario.studio.ui.SplashScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ana ekran gövdesini çizer (splash / süre dolumu / galeri / açılış / çizim). */
internal class AppRootContent(
    private val progress: State<Float>,
    private val status: MutableState<String>,
    private val projects: ProjectStore,
    private val scope: CoroutineScope,
    private val context: Context,
    private val imagePicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val list: MutableState<List<ProjectMeta>>,
    private val loaded: MutableState<Pair<PaletteStore, BrushStore>?>,
    private val screen: MutableState<Screen>,
    private val remaining: MutableState<Long>,
) {

    /**
     * The screen to draw comes in as the parameter s, not from screen.value, so the caller decides
     * which state this composition reflects.
     */
    @Composable
    operator fun invoke(s: Screen) {
        when (s) {
            // Reads progress and status through their value properties, so the splash recomposes
            // as loading advances.
            Screen.Splash -> SplashScreen(progress.value, status.value)
            Screen.Expired -> DemoExpiredScreen()
            Screen.Gallery -> {
                // The Box fills the screen so that the footer and the demo badge can be pinned to
                // the bottom corners with align, on top of the gallery.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // onCreate goes straight to the editor with a blank document and, unlike
                    // onOpen, does not check loaded first. If loaded is still null at that point,
                    // the Editor branch draws nothing.
                    GalleryScreen(
                        items = list.value,
                        projects = projects,
                        onOpen = { open(scope, loaded, screen, context, projects, it) },
                        onCreate = { name, w, h, raster ->
                            val meta = projects.create(name, w, h)
                            screen.value = Screen.Editor(meta, DocData.blank(w, h, 0, raster))
                        },
                        onImportImage = { imagePicker.launch(arrayOf("image/*")) },
                        onRename = { id, name -> scope.launch { renameAndRefresh(scope, projects, id, name, list) } },
                        onDelete = { id -> scope.launch { deleteAndReload(projects, id, scope, list) } },
                        onDuplicate = { id -> scope.launch { duplicateAndReload(projects, id, scope, list) } },
                    )
                    CopyrightFooter(Modifier.align(Alignment.BottomStart))
                    // Demo modunda kalan süre sayacı.
                    if (DemoGuard.enabled) {
                        // Reads remaining.value, so the badge recomposes as the counter changes.
                        // It appears only when DemoGuard.enabled is true.
                        DemoBadge(
                            remaining.value,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(12.dp),
                        )
                    }
                }
            }
            is Screen.Opening -> OpeningScreen(s.name)
            is Screen.Editor -> {
                val pair = loaded.value
                // While loaded is null, the Editor state shows nothing at all, not a placeholder.
                if (pair != null) {
                    val (palette, brushes) = pair
                    val meta = s.meta
                    val editorDoc = s.doc
                    DrawingScreen(
                        paletteStore = palette,
                        brushStore = brushes,
                        meta = meta,
                        startDoc = editorDoc,
                        projects = projects,
                        onBack = {
                            scope.launch {
                                // This runs before the screen switch inside the same coroutine, so
                                // the gallery appears with the refreshed project list.
                                refreshProjects(projects, list)
                                screen.value = Screen.Gallery
                            }
                        },
                    )
                }
            }
        }
    }
}

/** Opens [meta]: the opening screen at once, then the editor once the project has loaded. */
private fun open(
    scope: CoroutineScope, loaded: MutableState<Pair<PaletteStore, BrushStore>?>, screen: MutableState<Screen>,
    context: Context, projects: ProjectStore, meta: ProjectMeta,
) {
    // Does nothing until the brushes have been loaded.
    val brushes = loaded.value?.second ?: return
    // The screen is set synchronously before the coroutine starts, so the Opening screen shows at
    // once. openProject receives screen so that it can replace this state.
    screen.value = Screen.Opening(meta.name)
    scope.launch { openProject(meta, context, projects, brushes, screen) }
}
