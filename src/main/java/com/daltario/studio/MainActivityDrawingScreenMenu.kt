/*
 * Builds the rows of the drawing screen's overflow menu as a Compose extension on ColumnScope, so
 * a caller can place them inside a dropdown's column. All state it reads or writes comes in
 * through the constructor as MutableState holders and callbacks, and the class keeps none of its
 * own. Each row's click clears menuOpen, then changes one holder or passes work to the panel host,
 * the project store, I18n or a helper such as saveProject or exportPng. Some rows depend on state:
 * refBitmap decides whether the reference removal row appears, and isRaster chooses between a
 * checked status row and a conversion row.
 */
package com.daltario.studio

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.daltario.studio.canvas.DrawingView
import com.daltario.studio.project.ProjectMeta
import com.daltario.studio.project.ProjectStore
import com.daltario.studio.ui.I18n
import com.daltario.studio.ui.Lang
import com.daltario.studio.ui.PanelHost
import com.daltario.studio.ui.Text
import com.daltario.studio.ui.Toast

/** Üç nokta menü içeriği (panel sıfırlama, etiket kutuları, dil, proje/dışa aktarma/başvuru…). MainActivity parçası. */
internal class MainActivityDrawingScreenMenu(
    private val host: PanelHost,
    private val context: Context,
    private val onHome: () -> Unit,
    private val projects: ProjectStore,
    private val mainHandler: Handler,
    private val refPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val menuOpen: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val view: MutableState<DrawingView?>,
    private val projectMeta: MutableState<ProjectMeta>,
    private val dirty: MutableState<Boolean>,
    private val stylusOnly: MutableState<Boolean>,
    private val refBitmap: MutableState<Bitmap?>,
    private val showWheel: MutableState<Boolean>,
    private val isRaster: MutableState<Boolean>,
    private val showConvert: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
) {
    /**
     * Emits the rows in a fixed order on each composition. Each click lambda is wrapped in
     * remember, keyed on the captured constructor arguments that are not state holders, so the
     * same lambda instance is reused until one of those keys changes.
     */
    @Composable
    fun ColumnScope.Content() {
    // ⋮ Menü
    DropdownMenuItem(
        text = { ResetLabel() },
        onClick = remember(host) {
                {
                    // Every handler clears menuOpen, so the menu is marked closed whatever the
                    // action does next.
                    menuOpen.value = false
                    // Asks the host's store to put every box back in its default place.
                    host.store.resetAll()
                }
            }
    )
    // Kutuları taşı: düzenleme modunda her kutunun noktalı tutamağı çıkar.
    DropdownMenuItem(
        text = { Text("Kutuları düzenle") },
        onClick = { menuOpen.value = false; host.edit = true },
    )
    // Etiket kutularını çevir
    listOf(
        "tools" to "Araç çubuğunu çevir (dikey/yatay)",
        "brush" to "Fırça kutusunu çevir",
        "sliders" to "Sürgüleri çevir",
        "history" to "Geri al kutusunu çevir",
        "view" to "Yakınlaştırma kutusunu çevir"
    ).forEach { (key, label) ->
        DropdownMenuItem(
            text = { MenuLabel(label) },
            onClick = remember(host, key) {
                    {
                        // remember is called inside forEach, which keeps one slot per entry
                        // because the list order is fixed. The key argument ties each lambda to
                        // its own box name.
                        menuOpen.value = false
                        // Passes one of the five keys, tools, brush, sliders, history or view, to
                        // host.flip.
                        host.flip(key)
                    }
                }
        )
    }
    // Dil seçici
    Lang.entries.forEach { lang ->
        DropdownMenuItem(
            text = { LangLabel(lang) },
            onClick = remember(context, lang) {
                    {
                        // There is one row per Lang entry, and keying on lang keeps each lambda
                        // bound to its own language.
                        menuOpen.value = false
                        // Stores the chosen language through I18n with the context. LangCheck then
                        // marks the row whose value equals I18n.lang.
                        I18n.set(context, lang)
                    }
                },
            trailingIcon = { LangCheck(lang) },
        )
    }
    DropdownMenuItem(
        text = { HomeLabel() },
        onClick = remember(onHome, projects, mainHandler) {
                {
                    menuOpen.value = false
                    // exitToGallery receives the saving flag, the view, the metadata, the store
                    // and the handler along with onHome, so it can finish that work before it
                    // navigates.
                    exitToGallery(onHome, saving, view, projectMeta, projects, mainHandler)
                }
            }
    )
    DropdownMenuItem(
        text = { SaveLabel() },
        onClick = remember(context, projects) {
                {
                    menuOpen.value = false
                    // Runs directly in the click handler. The toast below is shown once
                    // saveProject returns, and its outcome is not checked.
                    saveProject(view, dirty, projectMeta, projects)
                    Toast.makeText(context, "Kaydedildi", Toast.LENGTH_SHORT).show()
                }
            }
    )
    DropdownMenuItem(
        text = { ExportLabel() },
        onClick = remember(context, mainHandler) {
                {
                    menuOpen.value = false
                    // The export helper also receives the main-thread handler along with the view
                    // and metadata.
                    exportPng(context, view, projectMeta, mainHandler)
                }
            }
    )
    // Yalnız kalemle çizim aç/kapat
    DropdownMenuItem(
        text = { StylusLabel() },
        onClick = remember {
                {
                    // Toggles the flag. StylusCheck reads the same state, so the check mark
                    // follows on the next recomposition.
                    stylusOnly.value = !stylusOnly.value
                    menuOpen.value = false
                }
            },
        trailingIcon = { StylusCheck(stylusOnly) }
    )
    // Başvuru resmi seç
    DropdownMenuItem(
        text = { ReferenceLabel() },
        onClick = remember(refPicker) {
                {
                    menuOpen.value = false
                    refPicker.launch(arrayOf("image/*"))
                }
            }
    )
    // This row is shown only while a reference bitmap is set. Setting it to null in the click
    // removes the row on the next recomposition.
    if (refBitmap.value != null) {
        DropdownMenuItem(
            text = { RemoveReferenceLabel() },
            onClick = remember {
                    {
                        menuOpen.value = false
                        refBitmap.value = null
                    }
                }
        )
    }
    DropdownMenuItem(
        text = { WheelLabel() },
        onClick = remember {
                {
                    // Uses the same toggle pattern as stylus mode, with WheelCheck mirroring
                    // showWheel.
                    showWheel.value = !showWheel.value
                    menuOpen.value = false
                }
            },
        trailingIcon = { WheelCheck(showWheel) }
    )
    DropdownMenuItem(
        text = { ResetViewLabel() },
        onClick = remember {
                {
                    menuOpen.value = false
                    // When view holds null, the call is skipped and nothing happens.
                    view.value?.resetView()
                }
            }
    )
    // Raster projects get a status row that only closes the menu and always shows a check. Other
    // projects get a row that sets showConvert instead.
    if (isRaster.value) {
        DropdownMenuItem(
            text = { RasterLabel() },
            onClick = remember {
                    {
                        menuOpen.value = false
                    }
                },
            trailingIcon = { RasterCheck() }
        )
    } else {
        DropdownMenuItem(
            text = { ConvertLabel() },
            onClick = remember {
                    {
                        menuOpen.value = false
                        showConvert.value = true
                    }
                }
        )
    }
    DropdownMenuItem(
        text = { AboutLabel() },
        onClick = remember {
                {
                    menuOpen.value = false
                    // Only raises the flag. Whatever code observes showAbout decides what is
                    // displayed.
                    showAbout.value = true
                }
            }
    )
    DropdownMenuItem(
        text = { ClearAllLabel() },
        onClick = remember {
                {
                    menuOpen.value = false
                    // Clears through the current DrawingView and is skipped when view holds null.
                    view.value?.clearAll()
                }
            }
    )
    }
}

// Menü satırlarının etiketleri; metinler I18n'den geçer, işaretler açık olan seçeneği gösterir.
@Composable private fun ResetLabel() = Text("Kutuları varsayılan yerine al")
@Composable private fun MenuLabel(label: String) = Text(label)
@Composable private fun LangLabel(lang: Lang) = Text(lang.label)
/**
 * Reads I18n.lang during composition, so exactly the entry equal to the current language gets the
 * check.
 */
@Composable private fun LangCheck(lang: Lang) = Check(I18n.lang == lang)
@Composable private fun HomeLabel() = Text("Ana menü")
@Composable private fun SaveLabel() = Text("Kaydet")
@Composable private fun ExportLabel() = Text("PNG olarak dışa aktar")
@Composable private fun StylusLabel() = Text("Sadece kalem modu")
@Composable private fun StylusCheck(state: MutableState<Boolean>) = Check(state.value)
@Composable private fun ReferenceLabel() = Text("Referans görsel")
@Composable private fun RemoveReferenceLabel() = Text("Referansı kapat")
@Composable private fun WheelLabel() = Text("Araç çarkı")
@Composable private fun WheelCheck(state: MutableState<Boolean>) = Check(state.value)
@Composable private fun ResetViewLabel() = Text("Görünümü sıfırla")
@Composable private fun RasterLabel() = Text("Piksel tabanlı proje")
/**
 * Always passes true, because this row is composed only when isRaster is set.
 */
@Composable private fun RasterCheck() = Check(true)
@Composable private fun ConvertLabel() = Text("Piksel tabanlıya çevir")
@Composable private fun AboutLabel() = Text("Hakkında")
@Composable private fun ClearAllLabel() = Text("Tüm katmanları temizle")
/**
 * When on is false, nothing is emitted and the trailing slot stays empty. The icon has a null
 * content description.
 */
@Composable private fun Check(on: Boolean) { if (on) Icon(Icons.Filled.Check, null) }
