package com.daltario.studio.ui

/**
 * Yasal bildirim metinleri.
 */
object Legal {
    /**
     * These are compile-time constants, so the text is inlined wherever callers compile.
     */
    const val COPYRIGHT = "© 2026 Pastel Sketch Works. Tüm hakları saklıdır."
    const val NOTICE = "Pastel Sketch Works ve logosu ticari markadır. " +
            "İzinsiz kopyalanamaz, çoğaltılamaz, dağıtılamaz ve " +
            "tersine mühendislik yapılamaz."
}
