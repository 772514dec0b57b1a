/*
 * Checks the colour panel against a shared HsvState and a PaletteStore. The value tab's hex field
 * and a tap in the history row both change hsv.argb, and the clear button empties the history. The
 * store is seeded with two colours before composition. The current tab lives in remembered state
 * and changes only through the tab callback.
 */
package com.daltario.studio.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorPanelTest {
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun controlsSetTheColourAndTheHistoryLoadsAndClears() {
        val hsv = HsvState()
        val store = PaletteStore(ctx)
        store.pushHistory(0xFFFF0000.toInt())
        // The second push is the newest, so it is shown first in the history row.
        store.pushHistory(0xFF0000FF.toInt())
        compose.setContent {
            var tab by remember { mutableStateOf(ColorTab.DISC) }
            ColorPanel(hsv, 0xFFFFFFFF.toInt(), {}, store, tab, { tab = it }, {}, {})
        }
        // The value tab's hex field sets the shared colour state.
        compose.onNodeWithText("Değer").performClick()
        // Six hex digits with no alpha load as an opaque colour, 0xFF00FF00.
        compose.onNode(hasSetTextAction()).performTextReplacement("00FF00")
        compose.runOnIdle { assertEquals(0xFF00FF00.toInt(), hsv.argb) }

        // The history row scrolls sideways, newest first; a tap loads the colour.
        compose.onAllNodes(hasParent(hasScrollAction()))[0].performClick()
        // Index 0 is the row's first child, the newest colour, which is the second one pushed.
        compose.runOnIdle { assertEquals(0xFF0000FF.toInt(), hsv.argb) }
        // The eraser button is the panel's only button: it clears the history.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Role)).performClick()
        compose.runOnIdle { assertTrue(store.history.isEmpty()) }
    }
}
