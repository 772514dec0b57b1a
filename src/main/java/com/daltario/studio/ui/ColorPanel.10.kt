package com.daltario.studio.ui

// Rethrows the given throwable unchanged.
private fun rethrow(thrown: Throwable): Nothing = throw thrown
