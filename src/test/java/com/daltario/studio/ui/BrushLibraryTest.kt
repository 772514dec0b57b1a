/*
 * Checks the brush library panel: choosing a brush, choosing an eraser without touching the brush,
 * and deleting an imported brush. Before BrushStore is built, the test writes its storage
 * directly: a tip PNG in the brushes folder and a tab-separated index entry in shared preferences.
 * The store therefore starts with one imported brush. The eraser flag is Compose state, and
 * key(eraser) rebuilds the library when it flips.
 */
package com.daltario.studio.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.daltario.studio.canvas.BrushStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrushLibraryTest {
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun picksABrushAndAnEraserAndDeletesAnImportedBrush() {
        // An imported brush as BrushStore keeps one: a tip PNG and an index line.
        val dir = File(ctx.filesDir, "brushes").apply { mkdirs() }
        File(dir, "imp_1.png").outputStream().use {
            // A blank 8 x 8 bitmap is enough for a tip file.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // commit writes synchronously, so the store created next finds the entry.
        ctx.getSharedPreferences("DaltaRioStudio_brushes", Context.MODE_PRIVATE).edit()
            .putString("index", "imp_1\tBenim\t0.2\tAktarılan").commit()
        val store = BrushStore(ctx)
        var eraser by mutableStateOf(false)
        // The library opens afresh in eraser mode, on the eraser's category.
        compose.setContent { key(eraser) { BrushLibrary(store, eraser, onImport = {}) } }

        compose.onNodeWithText("Teknik Kalem").performClick()
        compose.runOnIdle { assertEquals("ink_tech", store.selected.id) }

        eraser = true
        compose.onNodeWithText("Yumuşak Silgi").performClick()
        compose.runOnIdle {
            assertEquals("er_soft", store.eraserSelected.id)
            // Picking an eraser sets only eraserSelected and leaves the brush choice as it was.
            assertEquals("ink_tech", store.selected.id)
        }

        // The imported brush is found by its category label. The delete icon and the confirm
        // button share one word, so a delete takes two taps.
        compose.onNodeWithText("Aktarılan").performClick()
        compose.onNodeWithContentDescription("Sil").performClick()
        compose.onNodeWithText("Sil").performClick()
        compose.runOnIdle { assertTrue(store.imported.isEmpty()) }
    }
}
