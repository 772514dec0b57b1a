/*
 * Draws the drawing screen's menu button and the dropdown it opens, working only through Compose
 * state holders handed in by the caller. Pressing the button sets menuOpen to true and resets
 * popup to Popup.NONE. The DropdownMenu is shown while menuOpen is true, and a dismiss sets it
 * back to false. The menu items come from MainActivityDrawingScreenMenu, which receives the same
 * holders. Writes it makes to menuOpen, saving, dirty and the other states therefore reach this
 * button and everything else that reads them.
 */
package com.daltario.studio

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.PanelHost
import com.daltario.studio.ui.StudioButton
import com.daltario.studio.ui.I18n

// Кнопка меню рисования и выпадающее меню с его пунктами.
internal class DrawingMenuContent(
    private val menuOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val popup: androidx.compose.runtime.MutableState<Popup>,
    private val host: PanelHost, private val context: Context,
    private val onHome: () -> Unit, private val projects: ProjectStore,
    private val mainHandler: android.os.Handler, private val refPicker: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    private val saving: androidx.compose.runtime.MutableState<Boolean>,
    private val view: androidx.compose.runtime.MutableState<DrawingView?>,
    private val projectMeta: androidx.compose.runtime.MutableState<ProjectMeta>,
    private val dirty: androidx.compose.runtime.MutableState<Boolean>,
    private val stylusOnly: androidx.compose.runtime.MutableState<Boolean>,
    private val refBitmap: androidx.compose.runtime.MutableState<Bitmap?>,
    private val showWheel: androidx.compose.runtime.MutableState<Boolean>,
    private val isRaster: androidx.compose.runtime.MutableState<Boolean>,
    private val showConvert: androidx.compose.runtime.MutableState<Boolean>,
    private val showAbout: androidx.compose.runtime.MutableState<Boolean>
) {

    /** Кнопка с отступом: нажатие открывает меню и закрывает всплывающую панель. */
                    @Composable
                    operator fun invoke(visible: Boolean) {
                        // The Box is the common parent, so the DropdownMenu is positioned against
                        // the button rather than elsewhere on screen.
                        Box(Modifier.padding(4.dp)) {
                            // Opening the menu also clears popup, so a floating panel and this
                            // menu are not open at the same time.
                            StudioButton(menuOpen.value, size = 46.dp, onClick = { menuOpen.value = true; popup.value = Popup.NONE }) {
                                // The icon is tinted with LocalContentColor.current, so it follows
                                // the content color set by enclosing composables. The translated
                                // label is used as its content description.
                                Image(painterResource(R.drawable.ic_save), I18n.tr("Menü"), Modifier.size(22.dp), colorFilter = ColorFilter.tint(LocalContentColor.current))
                            }
                            // Reading menuOpen.value here makes the menu recompose when it
                            // changes. A dismiss only closes the menu and leaves the other states
                            // unchanged.
                            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                                // The item content is built with the same state holders, including
                                // menuOpen itself.
                                MainActivityDrawingScreenMenu(host, context, onHome, projects, mainHandler, refPicker,
                                    menuOpen, saving, view, projectMeta, dirty, stylusOnly, refBitmap, showWheel, isRaster, showConvert, showAbout).run { Content() }
                            }
                        }
                    }
}
