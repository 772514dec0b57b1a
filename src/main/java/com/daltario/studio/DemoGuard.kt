package com.daltario.studio

import android.content.Context
import java.io.File

/**
 * Demo sürümü süre kapısı. Süreyi sunucu değil, cihazın KENDİ SAATİNDEN sayar.
 *
 * Demo sürümü belirli süre sonra çalışmayı durdurur.
 */
object DemoGuard {
    private const val PREFS = "demo_guard"
    private const val K_START = "s"   // ilk açılış anı (ms)
    private const val K_SEEN = "m"    // en geç görülen an (ms) — saat geri alma savunması
    private const val FILE = ".dg"

    val enabled: Boolean get() = true
    // 48 saat (172.800.000 ms).
    private val limitMs: Long get() = 172_800_000L

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)
    private fun readFile(ctx: Context): Pair<Long, Long>? = try {
        val p = file(ctx).readText().trim().split(',')
        p[0].toLong() to p[1].toLong()
    } catch (_: Throwable) { null }

    /** Kalan süre (ms). 0 → süresi dolmuş. Saati GERİYE alınca kalan HİÇ ARTMAZ:
     * çift depo (SharedPreferences + dosya), en geç görülen an saklanır — saat geri alınsa da
     * süre ilerlemeye devam eder; ilk açılış anına dokunulmaz. */
    @Synchronized fun remainingMs(ctx: Context): Long {
        if (!enabled) return Long.MAX_VALUE
        val now = System.currentTimeMillis()
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val fromFile = readFile(ctx)
        // İlk açılış = depoların en eski DEĞERİ (biri silinse bile saat geri alınamaz);
        // son görülen an = en yeni değer.
        val start = listOfNotNull(prefs.getLong(K_START, 0L).takeIf { it > 0L }, fromFile?.first).minOrNull() ?: now
        val lastSeen = maxOf(now, listOfNotNull(prefs.getLong(K_SEEN, 0L).takeIf { it > 0L }, fromFile?.second).maxOrNull() ?: 0L)
        prefs.edit().putLong(K_START, start).putLong(K_SEEN, lastSeen).apply()
        // A failed file write is ignored, because SharedPreferences still hold both values.
        runCatching { file(ctx).writeText("$start,$lastSeen") }
        // Remaining time is start + 48 h − last-seen, floored at 0.
        return (start + limitMs - lastSeen).coerceAtLeast(0L)
    }

    fun expired(ctx: Context): Boolean = enabled && remainingMs(ctx) <= 0L

    /** Ekran metni için saat:dakika. */
    fun format(ms: Long): String {
        // For example, 5,400,000 ms is 90 min, shown as "1 sa 30 dk". Anything under a minute
        // shows "0 dk".
        val m = ms / 60_000L
        val h = m / 60L; val r = m % 60L
        return (if (h > 0) "$h sa " else "") + "$r dk"
    }
}
