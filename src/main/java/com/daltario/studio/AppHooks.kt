package com.daltario.studio

/** Uygulamanın atadığı, dışarıdan tetiklenebilen geri çağırmalar. */
object AppHooks {
    /** Duraklatma isteği için. */
    @Volatile var onPause: (() -> Unit)? = null
    /** Kalem tuşu olayını (Long değeriyle) uygulamaya iletir. */
    @Volatile var onPenKey: ((Long) -> Unit)? = null
}
