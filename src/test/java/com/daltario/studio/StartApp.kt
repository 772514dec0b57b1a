/*
 * Launches MainActivity as a user would and prints the texts on each screen it passes through,
 * with no assertions beyond the waits succeeding. show() walks every semantics tree from its root,
 * depth first, collecting each node's Text values and content descriptions, drops blank ones and
 * prints them as one line. The test runs splash, gallery, new-canvas dialog, editor and back to
 * the gallery in that order, each step waiting on text that only the next screen shows.
 */
package com.daltario.studio

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app as a user would, in Robolectric (its host here), and prints what each screen shows:
 * the splash, the gallery, a new canvas in the editor, and the gallery again.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class StartApp {
    /**
     * The empty rule attaches to the activity that ActivityScenario launches inside the test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun show(screen: String) {
        // Each root (the activity and any dialog window) is walked on its own, and its texts are
        // listed before its children's.
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) + n.children.flatMap(::walk)
            walk(root)
        }
        // Blank entries are dropped so empty labels don't add empty fields between the separators.
        println("== $screen: " + texts.filter { it.isNotBlank() }.joinToString(" | "))
    }
    /**
     * Waits up to 30 s, longer than in the assertion tests, for any node whose text contains the
     * string.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun start() {
        flatSliders(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use {
            // One frame is advanced before printing so the splash is captured before the gallery
            // replaces it.
            compose.mainClock.advanceTimeByFrame(); show("Splash")
            waitFor("New canvas"); show("Gallery")
            compose.onNodeWithText("New canvas").performClick(); show("New canvas dialog")
            // The editor is recognised by any text containing a percent sign.
            compose.onNodeWithText("Create").performClick(); waitFor("%"); show("Editor")
            // The back arrow returns to the gallery, which must now list the canvas just created.
            compose.onNodeWithText("←").performClick(); waitFor("Canvas 1"); show("Gallery")
        }
    }
}
