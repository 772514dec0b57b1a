/*
 * Checks that PaletteStore persists palettes and colour history: a second store on the same
 * context must load what the first one wrote. It also shows that a colour added twice is kept once
 * in a palette.
 */
package com.daltario.studio.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaletteStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aSavedPaletteAndTheHistorySurviveAReload() {
        val store = PaletteStore(ctx)
        store.newPalette()
        val i = store.palettes.lastIndex
        store.addColor(i, 0xFF123456.toInt())
        store.addColor(i, 0xFF123456.toInt())
        // History is newest first with no duplicates: 1 then 2 gives [2, 1], and pushing 1 again
        // moves it to the front, giving [1, 2].
        store.pushHistory(1); store.pushHistory(2); store.pushHistory(1)

        val again = PaletteStore(ctx)
        assertEquals(store.palettes.map { it.name }, again.palettes.map { it.name })
        assertEquals(listOf(0xFF123456.toInt()), again.palettes[i].colors)
        assertEquals(listOf(1, 2), again.history)
    }
}
