/*
 * Drives the animation and history panels through Compose UI tests against a real DrawingView
 * built on a blank document. The view reports edits through onChanged, which bumps an int state
 * read inside setContent, so each edit recomposes the panels with fresh layer info. Nodes are
 * found by label text or content description, and runOnIdle waits for recomposition before the
 * view's state is checked.
 */
package com.daltario.studio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import com.daltario.studio.canvas.AnimRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnimHistoryPanelTest {
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun animationPanelTurnsOnSetsFpsAndAddsAFrame() {
        val v = drawingView()
        var rev by mutableIntStateOf(0)
        v.onChanged = { rev++ }
        compose.setContent {
            // Reading rev here is what makes the content recompose after every onChanged; without
            // it the panels would keep the first layer list.
            rev
            val layers = v.layerInfos()
            Column {
                AnimTimeline(v, layers, v.currentFrameId(), -1, false)
                AnimPanel(v, v.animConfig, layers.count { it.role == AnimRole.FRAME }, {}, {}, {})
            }
        }
        // Tapping the off label switches animation on.
        compose.onNodeWithText("Kapalı").performClick()
        compose.runOnIdle { assertTrue(v.animConfig.enabled) }
        // The first slider is the speed.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(24f) }
        // A progress of 24 gives fps 24, so the slider value maps straight to frames per second.
        compose.runOnIdle { assertEquals(24, v.animConfig.fps) }
        compose.onNodeWithContentDescription("Kare ekle").performClick()
        // The blank document starts with one frame layer, so adding a frame gives two.
        compose.runOnIdle { assertEquals(2, v.layerInfos().count { it.role == AnimRole.FRAME }) }
    }

    @Test
    fun historyPanelListsUndoLabelsAndJumpsBack() {
        val v = drawingView()
        // Two edits put two labelled entries after the history's starting point.
        v.addLayer()
        v.duplicateLayer(v.activeLayerId)
        var rev by mutableIntStateOf(0)
        v.onChanged = { rev++ }
        compose.setContent { HistoryPanel(v, rev, onClose = {}) }
        compose.onNodeWithText("Katman ekle").assertExists()
        compose.onNodeWithText("Katmanı çoğalt").assertExists()
        // Tapping the starting entry undoes both edits: the position goes to 0 and one layer is
        // left.
        compose.onNodeWithText("Başlangıç").performClick()
        compose.runOnIdle {
            assertEquals(0, v.historyPos)
            assertEquals(1, v.layerInfos().size)
        }
    }
}
