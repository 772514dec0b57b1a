package com.daltario.studio.ui

// MARK: - i18n

/** Arayüz dilleri. */
enum class Lang(val code: String, val label: String) {
    /**
     * code holds the short language code. label names each language in that language.
     */
    TR("tr", "Türkçe"),
    EN("en", "English"),
    RU("ru", "Русский");
}
