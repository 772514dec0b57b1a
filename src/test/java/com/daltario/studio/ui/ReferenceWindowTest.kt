/*
 * Checks that the reference window shows a bitmap under its content description and reports the
 * colour under a long press through onPick. The bitmap is filled with one colour, so the picked
 * point, its centre, must give that colour back.
 */
package com.daltario.studio.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.IntSize
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReferenceWindowTest {
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun showsTheImageAndALongPressPicksItsColour() {
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        // picked starts at 0, which differs from the fill, so a callback that never fires fails
        // the assert.
        var picked = 0
        compose.setContent { ReferenceWindow(bmp, IntSize(1000, 1000), onPick = { picked = it }, onClose = {}) }
        compose.onNodeWithContentDescription("Referans görsel").performTouchInput { longClick(center) }
        compose.runOnIdle { assertEquals(0xFF336699.toInt(), picked) }
    }
}
