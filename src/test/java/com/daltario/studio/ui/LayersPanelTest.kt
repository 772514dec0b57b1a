/*
 * Drives the layers panel against a DrawingView through add, hide, rename and delete, reading each
 * result back from layerInfos. onChanged bumps a state the content reads, so every view change
 * rebuilds the panel with fresh layers, active id and paper settings.
 */
package com.daltario.studio.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayersPanelTest {
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun addsHidesRenamesAndDeletesLayers() {
        val v = drawingView()
        var rev by mutableIntStateOf(0)
        v.onChanged = { rev++ }
        compose.setContent {
            rev
            LayersPanel(v, v.layerInfos(), v.activeLayerId, v.maxLayers, false, 0xFF000000.toInt(), v.paperColor, v.paperVisible)
        }
        // The new layer goes to the end of layerInfos and becomes active, which is why the later
        // tap on its row opens its menu.
        compose.onNodeWithText("+").performClick()
        compose.runOnIdle { assertEquals(2, v.layerInfos().size) }
        // The name is read after the add so that its row can be found by text.
        val added = v.layerInfos().last()

        // The row's last child is its visibility box.
        compose.onNodeWithText(added.name).onChildren().onLast().performClick()
        compose.runOnIdle { assertFalse(v.layerInfos().last().visible) }

        // Tapping the active row opens its menu.
        compose.onNodeWithText(added.name).performClick()
        compose.onNodeWithText("Yeniden adlandır").performClick()
        // The rename dialog's field is the only text field on screen; the confirm button then
        // commits the name.
        compose.onNode(hasSetTextAction()).performTextReplacement("Gökyüzü")
        compose.onNodeWithText("Kaydet").performClick()
        compose.runOnIdle { assertEquals("Gökyüzü", v.layerInfos().last().name) }

        compose.onNodeWithText("Gökyüzü").performClick()
        // The delete item can lie outside the menu's visible area, so it is scrolled into view
        // first. After deletion only the first layer remains.
        compose.onNodeWithText("Sil").performScrollTo().performClick()
        compose.runOnIdle { assertEquals(listOf("Katman 1"), v.layerInfos().map { it.name }) }
    }
}
