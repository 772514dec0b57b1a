/*
 * Mirrors the platform makeText, so callers swap only the import and get translated text.
 */
package com.daltario.studio.ui

import android.content.Context

/** Drop-in for `android.widget.Toast` that passes the text through [I18n] first. */
object Toast {
    /**
     * These match the platform's duration values, so they pass straight through.
     */
    const val LENGTH_SHORT = 0
    const val LENGTH_LONG = 1
    fun makeText(ctx: Context, text: CharSequence, duration: Int): android.widget.Toast =
        android.widget.Toast.makeText(ctx, I18n.tr(text.toString()), duration)
}
