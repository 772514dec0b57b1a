/*
 * Checks that Text follows the language chosen in I18n, that templates translate their nested
 * phrases, and that load brings back the language saved by set. The @After hook restores the
 * source language, since I18n's language outlives a single test.
 */
package com.daltario.studio.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class I18nTest {
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun backToSource() = I18n.setForTest(Lang.TR)

    @Test
    fun textFollowsTheChosenLanguageAndLoadRemembersIt() {
        compose.setContent { Text("Renkler") }
        compose.onNodeWithText("Renkler").assertExists()
        // The already composed Text shows the new language without setContent being called again.
        I18n.set(ctx, Lang.EN)
        compose.onNodeWithText("Colors").assertExists()
        // A template with a nested phrase translates its placeholder too.
        assertEquals("Layer 3 copy", I18n.tr("Katman 3 kopya"))

        I18n.setForTest(Lang.RU)
        // setForTest changes only the current language and saves nothing, so load returns to the
        // EN saved by set.
        I18n.load(ctx)
        assertEquals(Lang.EN, I18n.lang)
    }
}
