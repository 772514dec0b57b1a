package com.daltario.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the cached composable lambdas of ToolPanels.kt.
internal object `ComposableSingletons$ToolPanelsKt` {
    /**
     * Each lambda captures nothing, so one instance per icon is reused across recompositions; the
     * first argument is its fixed group key.
     */
    internal val `lambda$585833140`: @Composable (() -> Unit) = composableLambdaInstance(
        585833140,
        false,
        @Composable {
            ToolIcon(Icons.Filled.Close, "Kapat")
        },
    ) as @Composable (() -> Unit)
    /**
     * Keys stay distinct from their siblings so each icon keeps its own group.
     */
    internal val `lambda$_954312764`: @Composable (() -> Unit) = composableLambdaInstance(
        -954312764,
        false,
        @Composable {
            ToolIcon(Icons.Filled.Refresh, "Sıfırla")
        },
    ) as @Composable (() -> Unit)
    internal val `lambda$_2073419269`: @Composable (() -> Unit) = composableLambdaInstance(
        -2073419269,
        false,
        @Composable {
            ToolIcon(Icons.Filled.Check, "Uygula")
        },
    ) as @Composable (() -> Unit)
}
