package com.daltario.studio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the cached composable lambdas of StudioDock.kt.
internal object `ComposableSingletons$StudioDockKt` {
    /**
     * Empty, capture-free content kept as one shared instance; false leaves it untracked.
     */
    internal val `lambda$422507420`: @Composable (() -> Unit) = composableLambdaInstance(
        422507420,
        false,
        @Composable { },
    ) as @Composable (() -> Unit)
}
